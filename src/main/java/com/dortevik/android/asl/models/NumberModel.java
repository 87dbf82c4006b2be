package com.dortevik.android.asl.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One phone number or e-mail address of a contact, with its label (for example "Mobile" or
 * "Work").
 */
public class NumberModel implements Parcelable {
	/**
	 * 0 for a phone number, 1 for an e-mail address.
	 */
	private int mType;
	private String mNumber;
	private String mLabel;

	public NumberModel() {
		//EMPTY
	}

	/**
	 * The number, or the address for an e-mail entry; empty when none was set.
	 */
	public String getNumber() {
		return mNumber != null ? mNumber : "";
	}

	public void setNumber(String number) {
		this.mNumber = number;
	}

	public String getLabel() {
		return mLabel != null ? mLabel : "";
	}

	public void setLabel(String label) {
		this.mLabel = label;
	}

	/**
	 * 0 for a phone number, 1 for an e-mail address.
	 */
	public int getType() {
		return mType;
	}

	public void setType(int type) {
		this.mType = type;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(mType);
		parcel.writeString(mNumber);
		parcel.writeString(mLabel);
	}

	public static final Parcelable.Creator<NumberModel> CREATOR = new Parcelable.Creator<NumberModel>() {
		public NumberModel createFromParcel(Parcel in) {
			return new NumberModel(in);
		}

		public NumberModel[] newArray(int size) {
			return new NumberModel[size];
		}
	};

	private NumberModel(Parcel in) {
		mType = in.readInt();
		mNumber = in.readString();
		mLabel = in.readString();
	}

}

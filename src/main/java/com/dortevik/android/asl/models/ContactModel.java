/*
 * Holds one contact's identity (numeric id and lookup key), its name parts, organization, ringtone
 * string and a list of NumberModel entries, and carries them between Android components as a
 * Parcelable. The lookup key, name and organization getters turn null into "", while the given
 * name, family name and ringtone getters return the raw field, which may be null. getSortKey
 * derives a one-character section key from the display name. writeToParcel and the private Parcel
 * constructor must handle the fields in exactly the same order, or every later field is read from
 * the wrong position.
 */
package com.dortevik.android.asl.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

public class ContactModel implements Parcelable {
	public static final String RESTRICTED_NUMBER = "Restricted";
	public static final String ANONYMOUS_NUMBER = "0000000000";
	
	private long mContactId;
	private String mLookUpKey;
	private String mName;
	private String mGivenName;
	private String mFamilyName;
	private String mOrganization;
	private String mRingtoneUriString;
	/**
	 * Starts as an empty list, so getNumbers returns null only if setNumbers was given null.
	 */
	private ArrayList<NumberModel> mNumbers = new ArrayList<NumberModel>();

	public ContactModel() {
		//EMPTY
	}
	
	public long getContactId() {
		return mContactId;
	}
	
	public void setContactId(long contactId) {
		this.mContactId = contactId;
	}
	
	public String getLookupKey() {
		return mLookUpKey != null ? mLookUpKey : "";
	}
	
	public void setLookupKey(String lookUpKey) {
		this.mLookUpKey = lookUpKey;
	}
	
	public String getName() {
		return mName != null ? mName : "";
	}
	
	public void setName(String name) {
		this.mName = name;
	}
	
	public String getOrganization() { 
		return mOrganization != null ? mOrganization : "";
	}
	
	public void setOrganization(String organization) {
		this.mOrganization = organization;
	}
	
	/**
	 * Returns the stored list itself, so any change a caller makes to it changes this contact.
	 */
	public ArrayList<NumberModel> getNumbers() {
		return mNumbers;
	}
	
	public void setNumbers(ArrayList<NumberModel> numbers) {
		this.mNumbers = numbers;
	}
	
	public String getFamilyName() {
		return mFamilyName;
	}
	
	public void setFamilyName(String familyName) {
		this.mFamilyName = familyName;
	}
	
	public String getGivenName() {
		return mGivenName;
	}
	
	public void setGivenName(String givenName) {
		this.mGivenName = givenName;
	}
	
	public String getRingtone() {
		return mRingtoneUriString;
	}
	
	public void setRingtone(String ringtoneUriString) {
		this.mRingtoneUriString = ringtoneUriString;
	}
	
	/**
	 * Uses "#" unless the name's first character is a letter, which is then upper-cased. For
	 * example "anna" gives "A", while "3M", "" and null all give "#".
	 */
	public String getSortKey() {
		String sortKey = "#";
		
		if (!TextUtils.isEmpty(mName)) {
			char firstLetter = mName.charAt(0);
			if (Character.isLetter(firstLetter)) {
				sortKey = String.valueOf(firstLetter).toUpperCase();
			}
		}
		
		return sortKey;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeLong(mContactId);
		parcel.writeString(mLookUpKey);
		parcel.writeString(mName);
		parcel.writeString(mGivenName);
		parcel.writeString(mFamilyName);
		parcel.writeString(mOrganization);
		
		// The number list sits between the organization and the ringtone in the parcel, and the
		// constructor below reads it at that same point.
		parcel.writeTypedList(mNumbers);
		
		parcel.writeString(mRingtoneUriString);
	}
	
	public static final Parcelable.Creator<ContactModel> CREATOR = new Parcelable.Creator<ContactModel>() {
		public ContactModel createFromParcel(Parcel in) {
			return new ContactModel(in);
		}

		public ContactModel[] newArray(int size) {
			return new ContactModel[size];
		}
	};

	private ContactModel(Parcel in) {
		mContactId = in.readLong();
		mLookUpKey = in.readString();
		mName = in.readString();
		mGivenName = in.readString();
		mFamilyName = in.readString();
		mOrganization = in.readString();
		
		// A fresh list is created first because readTypedList fills the list it is given rather
		// than returning a new one.
		mNumbers = new ArrayList<NumberModel>();
		in.readTypedList(mNumbers, NumberModel.CREATOR);
		
		mRingtoneUriString = in.readString();
	}

}

package com.dortevik.android.asl.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The part of the app config the user is shown: the store address of a newer app and the message
 * offering it.
 */
public class ConfigInfo implements Parcelable {
	private String mAppUrl;
	private String mAlertMessage;

	public ConfigInfo(String appUrl, String alertMessage) {
		this.mAppUrl = appUrl;
		this.mAlertMessage = alertMessage;
	}

	public String getAppUrl() {
		return mAppUrl;
	}

	public String getAlertMessage() {
		return mAlertMessage;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(mAppUrl);
		parcel.writeString(mAlertMessage);
	}

	public static final Parcelable.Creator<ConfigInfo> CREATOR = new Parcelable.Creator<ConfigInfo>() {
		public ConfigInfo createFromParcel(Parcel in) {
			return new ConfigInfo(in.readString(), in.readString());
		}

		public ConfigInfo[] newArray(int size) {
			return new ConfigInfo[size];
		}
	};
}

/*
 * Reports the outcome of a login as two code-and-message pairs, one for SIP and one for web
 * authentication. 200, 401 and 503 are the HTTP status numbers, while 600 to 603 lie above the
 * HTTP range and are defined here. The constructor used decides the defaults: SIP-only sets the
 * web code to 0 and the web message to "", and web-only leaves the SIP code at 0 and the SIP
 * message null. The object is parcelled as four values in a fixed order.
 */
package com.dortevik.android.asl.models;

import android.os.Parcel;
import android.os.Parcelable;

public class LoginResult implements Parcelable {
	public final static int AUTH_CODE_OK = 200;
	public final static int AUTH_CODE_UNAUTHORIZED = 401;
	public final static int AUTH_CODE_MAINTENANCE = 503;
	public final static int AUTH_CODE_NO_CONNECTION = 600;
	public final static int AUTH_CODE_NOT_PRIMARY = 601;
	public final static int AUTH_CODE_FAILED_TO_ENABLE = 602;
	public final static int AUTH_CODE_OTHER_ERROR = 603;
	
	private int mSipAuthCode;
	private String mSipAuthStatusMessage;
	private int mWebAuthCode;
	private String mWebAuthStatusMessage;
	public final static String NOTIFICATION_EXTRA_DATA = "NOTIFICATION_EXTRA_DATA";

	public LoginResult(int sipAuthCode, String sipStatusMessage) {
		this.mSipAuthCode = sipAuthCode;
		this.mSipAuthStatusMessage = sipStatusMessage;
		this.mWebAuthCode = 0;
		this.mWebAuthStatusMessage = "";
	}

	public LoginResult(int sipAuthCode, String sipStatusMessage, int webAuthCode,
			String webAuthStatusMessage) {
		this.mSipAuthCode = sipAuthCode;
		this.mSipAuthStatusMessage = sipStatusMessage;
		this.mWebAuthCode = webAuthCode;
		this.mWebAuthStatusMessage = webAuthStatusMessage;
	}

	/**
	 * The argument order (String, int) is the reverse of the SIP-only constructor, which is what
	 * tells the two overloads apart. Here the SIP message stays null rather than "".
	 */
	public LoginResult(String webAuthStatusMessage, int webAuthCode) {
		this.mWebAuthCode = webAuthCode;
		this.mWebAuthStatusMessage = webAuthStatusMessage;
	}

	public int getSipAuthCode() {
		return mSipAuthCode;
	}

	public String getSipAuthMessage() {
		return mSipAuthStatusMessage;
	}

	public int getWebAuthCode() {
		return mWebAuthCode;
	}

	public String getWebAuthMessage() {
		return mWebAuthStatusMessage;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mSipAuthCode);
		dest.writeString(mSipAuthStatusMessage);
		dest.writeInt(mWebAuthCode);
		dest.writeString(mWebAuthStatusMessage);
	}

	/**
	 * The Creator is declared with a raw type, so callers of createFromParcel get an unchecked
	 * result; the annotation only silences that warning.
	 */
	@SuppressWarnings("rawtypes")
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public LoginResult createFromParcel(Parcel in) {
			return new LoginResult(in);
		}

		public LoginResult[] newArray(int size) {
			return new LoginResult[size];
		}
	};

	/**
	 * Reads SIP code, SIP message, web code and web message, the same order writeToParcel writes
	 * them.
	 */
	public LoginResult(Parcel source) {
		mSipAuthCode = source.readInt();
		mSipAuthStatusMessage = source.readString();
		mWebAuthCode = source.readInt();
		mWebAuthStatusMessage = source.readString();
	}
}

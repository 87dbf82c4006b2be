/*
 * Carries the data for an incoming-call notification, namely the caller number, account id and
 * call start time, between Android components as a Parcelable. writeToParcel and the Parcel
 * constructor both use the order string, long, long, and the two must stay in step. Unlike the
 * account and voicemail models, it has no storage mapping.
 */
package com.dortevik.android.asl.models.notifications;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Model for notification data of Incoming Call notifications.
 */
public class IncomingCallNotification implements Parcelable {

    /**
     * Key string constant, which this class itself never reads.
     */
    public static final String NOTIFICATION_EXTRA_DATA = "INCOMING_CALL_NOTIFICATION_EXTRA_DATA";

    private String callerNum;
    private long accountID;
    private long callStart;

    /**
     * Reads in the same order writeToParcel writes. callerNum comes back null if it was written as
     * null.
     */
    public IncomingCallNotification(Parcel parcel) {
        callerNum = parcel.readString();
        accountID = parcel.readLong();
        callStart = parcel.readLong();
    }

    public IncomingCallNotification() {}

    public String getCallerNum() {
        return callerNum;
    }

    public void setCallerNum(String callerNum) {
        this.callerNum = callerNum;
    }

    public long getAccountID() {
        return accountID;
    }

    public void setAccountID(long accountID) {
        this.accountID = accountID;
    }

    public long getCallStart() {
        return callStart;
    }

    public void setCallStart(long callStart) {
        this.callStart = callStart;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(callerNum);
        parcel.writeLong(accountID);
        parcel.writeLong(callStart);
    }
    
    /**
     * Declared with the raw Creator type. Android calls createFromParcel to rebuild instances
     * through the Parcel constructor.
     */
    public static final Creator CREATOR = new Creator() {

        @Override
        public IncomingCallNotification createFromParcel(Parcel parcel) {
            return new IncomingCallNotification(parcel);
        }

        @Override
        public IncomingCallNotification[] newArray(int i) {
            return new IncomingCallNotification[i];
        }
    };
}

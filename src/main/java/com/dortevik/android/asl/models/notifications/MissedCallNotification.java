/*
 * Carries a missed call's caller number, account id and call time as a Parcelable for passing
 * between Android components. The field order in writeToParcel (string, long, long) matches the
 * Parcel constructor and must stay that way. Like the incoming-call notification, it has no
 * storage mapping.
 */
package com.dortevik.android.asl.models.notifications;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Model for notification data of Missed Calls notifications.
 */
public class MissedCallNotification implements Parcelable {

    /**
     * Key string constant, which is not read anywhere in this class.
     */
    public static final String NOTIFICATION_EXTRA_DATA = "MISSED_CALL_NOTIFICATION_EXTRA_DATA";

    private String callerNum;
    private long accountID;
    private long callTime;

    /**
     * Mirrors the order of writeToParcel. A null callerNum round-trips as null.
     */
    public MissedCallNotification(Parcel parcel) {
        callerNum = parcel.readString();
        accountID = parcel.readLong();
        callTime = parcel.readLong();
    }

    public MissedCallNotification() {}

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

    public long getCallTime() {
        return callTime;
    }

    public void setCallTime(long callTime) {
        this.callTime = callTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(callerNum);
        parcel.writeLong(accountID);
        parcel.writeLong(callTime);
    }
    
    /**
     * Declared with the raw Creator type. Unparceling goes through the Parcel constructor above.
     */
    public static final Creator CREATOR = new Creator() {

        @Override
        public MissedCallNotification createFromParcel(Parcel parcel) {
            return new MissedCallNotification(parcel);
        }

        @Override
        public MissedCallNotification[] newArray(int i) {
            return new MissedCallNotification[i];
        }
    };
}

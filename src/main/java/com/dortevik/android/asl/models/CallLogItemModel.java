/*
 * Holds one call log entry: start and end times in milliseconds, a type string, caller and callee
 * numbers, the account, and display fields for the remote party. Through ModelInterface it reports
 * SQLITE_DB storage under the namespace "calllogs". The @Mapping annotations pair seven of its
 * fields with upper-case names and mark ID as the id. It also implements Parcelable, so
 * writeToParcel and the private Parcel constructor must handle all eleven fields in one identical
 * order.
 */
package com.dortevik.android.asl.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Date;

/**
 * CallLog model represents call logs for the user. Implementation of {@link ModelInterface}
 * and {@link Parcelable} interfaces.
 */

public class CallLogItemModel implements ModelInterface, Parcelable {

    /**
     * Namespace of the current model. Used for db operations
     */
    private static final String CALLLOG_NAMESPCAE = "calllogs";

    public static final String TYPE_ALL = "all";

    /**
     * setType accepts any string; nothing in this class limits type to these three values or to
     * TYPE_ALL.
     */
    public static final String TYPE_INCOMING = "incoming";
    public static final String TYPE_MISSED = "missed";
    public static final String TYPE_OUTGOING = "outgoing";

    public static final String FILTER_FIELD_ACCOUNT = "ACCOUNT";
    public static final String FILTER_FIELD_CALL_TYPE = "CALL_TYPE";
    public static final String FILTER_FIELD_CALL_CALLEE = "CALLEE_NUM";
    public static final String FILTER_FIELD_CALL_CALLER = "CALLER_NUM";

    @Mapping(id = true, name = "ID")
    private int id;
    @Mapping(name = "CALL_START")
    private long callStart = 0;
    @Mapping(name = "CALL_END")
    private long callEnd = 0;
    @Mapping(name = "CALL_TYPE")
    private String type;
    @Mapping(name = "CALLER_NUM")
    private String callerNumber;
    @Mapping(name = "CALLEE_NUM")
    private String calleeNumber;

    @Mapping(name = "ACCOUNT")
    private String loginName;

    private String remoteName;
    private String label;

    private String lookUpKey;

    private String name;


    public CallLogItemModel() {
    }

    /**
     * Reads values in exactly the order writeToParcel writes them; swapping two reads in either
     * method shifts the later fields, for example putting the callee number into callerNumber.
     */
    private CallLogItemModel(Parcel in) {
        id = in.readInt();
        callStart = in.readLong();
        callEnd = in.readLong();
        type = in.readString();
        callerNumber = in.readString();
        calleeNumber = in.readString();
        loginName = in.readString();
        remoteName = in.readString();
        label = in.readString();
        lookUpKey = in.readString();
        name = in.readString();
    }

    @Override
    public ModelStorageType getStorageType() {
        return ModelStorageType.SQLITE_DB;
    }

    @Override
    public String getNamespace() {
        return CALLLOG_NAMESPCAE;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getCallStart() {
        return callStart;
    }

    /**
     * Wraps callStart as a Date for the same instant; the default time zone of
     * Calendar.getInstance does not change the millisecond value, and the default 0 gives the
     * epoch.
     */
    public Date getCallStartDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(callStart);
        return calendar.getTime();
    }

    public void setCallStart(long callStart) {
        this.callStart = callStart;
    }

    public long getCallEnd() {
        return callEnd;
    }

    public void setCallEnd(long callEnd) {
        this.callEnd = callEnd;
    }

    public String getCallerNumber() {
        return callerNumber;
    }

    public void setCallerNumber(String callerNumber) {
        this.callerNumber = callerNumber;
    }

    public String getCalleeNumber() {
        return calleeNumber;
    }

    public void setCalleeNumber(String calleeNumber) {
        this.calleeNumber = calleeNumber;
    }

    /**
     * Plain difference of the two timestamps: a start of 1000 and an end of 61000 give 60000.
     * While callEnd is still at its default 0 and callStart is set, the result is negative.
     */
    public long getCallDuration() {
        return callEnd - callStart;
    }

    public String getRemoteName() {
        return remoteName;
    }

    public void setRemoteName(String remoteName) {
        this.remoteName = remoteName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLookUpKey() {
        return lookUpKey;
    }

    public void setLookUpKey(String lookUpKey) {
        this.lookUpKey = lookUpKey;
    }

    /**
     * 0 tells Android the parcel holds no special objects such as file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this exact public static field named CREATOR to rebuild instances from a
     * Parcel.
     */
    public static final Parcelable.Creator<CallLogItemModel> CREATOR = new Parcelable.Creator<CallLogItemModel>() {
        @Override
        public CallLogItemModel createFromParcel(Parcel in) {
            return new CallLogItemModel(in);
        }

        @Override
        public CallLogItemModel[] newArray(int size) {
            return new CallLogItemModel[size];
        }
    };

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    /**
     * Writes all eleven fields in the order the Parcel constructor reads them; null strings are
     * accepted by writeString and read back as null. The flag argument is not used.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flag) {
        parcel.writeInt(id);
        parcel.writeLong(callStart);
        parcel.writeLong(callEnd);
        parcel.writeString(type);
        parcel.writeString(callerNumber);
        parcel.writeString(calleeNumber);
        parcel.writeString(loginName);
        parcel.writeString(remoteName);
        parcel.writeString(label);
        parcel.writeString(lookUpKey);
        parcel.writeString(name);
    }
}

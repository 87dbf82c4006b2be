/*
 * Holds one account's system calling preferences (ten-digit dialing, a call-waiting indicator flag
 * and a time zone) as a record that reports SQLite storage under the "system_preferences"
 * namespace and can travel through an Android Parcel. Each field carries a @Mapping key, with ID
 * flagged as the id, and FILTER_ACCOUNT repeats the key of the account field so callers can filter
 * records by account. writeToParcel and the Parcel constructor must list the fields in the same
 * order, because a Parcel is read back by position.
 */
package com.dortevik.android.asl.models.accountprefs;

import android.os.Parcel;
import android.os.Parcelable;

import com.dortevik.android.asl.models.Mapping;
import com.dortevik.android.asl.models.ModelInterface;
import com.dortevik.android.asl.models.ModelStorageType;

public class SystemPreferencesModel implements ModelInterface, Parcelable {

    public static final String FILTER_ACCOUNT = "ACCOUNT_ID";

    @Mapping(id = true, name = "ID")
    private int id;

    @Mapping(name = "TEN_DIGITS_DIALING")
    boolean tenDigitsDialing;

    @Mapping(name = "CALL_WAITING_INDICATOR")
    boolean callWaitingIndicator;

    @Mapping(name = "TIME_ZONE")
    String timeZone;

    @Mapping(name = "ACCOUNT_ID")
    String accountID = "";

    public SystemPreferencesModel() {
        // noop
    }

    /**
     * Reads in exactly the order writeToParcel writes: the int id, two flag bytes, then the two
     * strings. Reordering either side shifts every later value into the wrong field.
     */
    public SystemPreferencesModel(Parcel in) {
        id = in.readInt();
        // Any nonzero byte counts as true, and writeToParcel only ever writes 1 or 0.
        tenDigitsDialing = in.readByte() != 0;
        callWaitingIndicator = in.readByte() != 0;
        timeZone = in.readString();
        accountID = in.readString();
    }

    /**
     * Copies field by field. The strings are shared references, which causes no trouble because
     * String is immutable.
     */
    public SystemPreferencesModel(SystemPreferencesModel source) {
        id = source.id;
        tenDigitsDialing = source.tenDigitsDialing;
        callWaitingIndicator = source.callWaitingIndicator;
        timeZone = source.timeZone;
        accountID = source.accountID;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isTenDigitsDialing() {
        return tenDigitsDialing;
    }

    public void setTenDigitsDialing(boolean tenDigitsDialing) {
        this.tenDigitsDialing = tenDigitsDialing;
    }

    public boolean isCallWaitingIndicator() {
        return callWaitingIndicator;
    }

    public void setCallWaitingIndicator(boolean callWaitingIndicator) {
        this.callWaitingIndicator = callWaitingIndicator;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    @Override
    public ModelStorageType getStorageType() {
        return ModelStorageType.SQLITE_DB;
    }

    @Override
    public String getNamespace() {
        return "system_preferences";
    }

    public String getAccountID() {
        return accountID;
    }

    public void setAccountID(String accountID) {
        this.accountID = accountID;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        // Each boolean goes out as a single byte, so true becomes 1 and false becomes 0.
        parcel.writeByte((byte) (tenDigitsDialing ? 1 : 0));
        parcel.writeByte((byte) (callWaitingIndicator ? 1 : 0));
        // writeString accepts null, so a timeZone that was never set comes back as null through
        // readString.
        parcel.writeString(timeZone);
        parcel.writeString(accountID);
    }

    /**
     * Lets Android rebuild instances from a Parcel through the Parcel constructor and size arrays
     * of them.
     */
    public static final Parcelable.Creator<SystemPreferencesModel> CREATOR
            = new Parcelable.Creator<SystemPreferencesModel>() {
        @Override
        public SystemPreferencesModel createFromParcel(Parcel in) {
            return new SystemPreferencesModel(in);
        }

        @Override
        public SystemPreferencesModel[] newArray(int size) {
            return new SystemPreferencesModel[size];
        }
    };
}

/*
 * Holds one account's voicemail preferences, a pickup time and a monitoring flag, as a record
 * stored in SQLite under "voicemail_preferences" that can also pass through an Android Parcel.
 * Fields are tagged with @Mapping keys, ID is marked as the id, and FILTER_ACCOUNT reuses the
 * account field's key for filtering. The Parcel constructor and writeToParcel must keep one shared
 * field order: int id, int pickup time, one flag byte, then the account string.
 */
package com.dortevik.android.asl.models.accountprefs;

import android.os.Parcel;
import android.os.Parcelable;

import com.dortevik.android.asl.models.Mapping;
import com.dortevik.android.asl.models.ModelInterface;
import com.dortevik.android.asl.models.ModelStorageType;

/**
 * Model for storing voicemail preferences
 */
public class VoicemailPreferencesModel implements ModelInterface, Parcelable {

    public static final String FILTER_ACCOUNT = "ACCOUNT_ID";

    @Mapping(id = true, name = "ID")
    private int id;

    @Mapping(name = "PICKUP_TIME")
    int pickupTime;

    @Mapping(name = "VOICEMAIL_MONITORING")
    boolean voicemailMonitoring;

    @Mapping(name = "ACCOUNT_ID")
    String accountID = "";

    public VoicemailPreferencesModel() {
        // noop
    }

    /**
     * Reads by position, mirroring writeToParcel. Any mismatch in order or type corrupts every
     * field that follows.
     */
    public VoicemailPreferencesModel(Parcel in) {
        id = in.readInt();
        pickupTime = in.readInt();
        // Nonzero means true, and writeToParcel writes only 1 for true and 0 for false.
        voicemailMonitoring = in.readByte() != 0;
        accountID = in.readString();
    }

    /**
     * Copies each field. accountID ends up sharing the same immutable String.
     */
    public VoicemailPreferencesModel(VoicemailPreferencesModel source) {
        id = source.id;
        pickupTime = source.pickupTime;
        voicemailMonitoring = source.voicemailMonitoring;
        accountID = source.accountID;
    }

    /** Record id */
    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }

    /** Pickup time */
    public int getPickupTime() {
        return pickupTime;
    }
    public void setPickupTime(int pickupTime) {
        this.pickupTime = pickupTime;
    }

    /** Voicemail Monitoring */
    public boolean isVoicemailMonitoring() {
        return voicemailMonitoring;
    }
    public void setVoicemailMonitoring(boolean voicemailMonitoring) {
        this.voicemailMonitoring = voicemailMonitoring;
    }

    public String getAccountID() {
        return accountID;
    }

    public void setAccountID(String accountID) {
        this.accountID = accountID;
    }

    @Override
    public ModelStorageType getStorageType() {
        return ModelStorageType.SQLITE_DB;
    }

    @Override
    public String getNamespace() {
        return "voicemail_preferences";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeInt(pickupTime);
        // The flag travels as a single byte, while pickupTime before it takes a full int.
        parcel.writeByte((byte) (voicemailMonitoring ? 1 : 0));
        parcel.writeString(accountID);
    }

    /**
     * Rebuilds instances through the Parcel constructor when Android unparcels them.
     */
    public static final Creator<VoicemailPreferencesModel> CREATOR
            = new Creator<VoicemailPreferencesModel>() {
        @Override
        public VoicemailPreferencesModel createFromParcel(Parcel in) {
            return new VoicemailPreferencesModel(in);
        }

        @Override
        public VoicemailPreferencesModel[] newArray(int size) {
            return new VoicemailPreferencesModel[size];
        }
    };
}

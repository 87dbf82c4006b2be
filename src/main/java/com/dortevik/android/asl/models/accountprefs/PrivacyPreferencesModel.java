/*
 * Holds one account's privacy settings: whether outbound caller ID is blocked and which outbound
 * caller ID number is used, and whether anonymous calls are blocked and how they are treated. Each
 * field maps to a column through Mapping, and the model reports SQLite storage under
 * "privacy_preferences". It can be copied field by field or sent through a Parcel, where booleans
 * travel as bytes in a fixed field order shared by writer and reader.
 */
package com.dortevik.android.asl.models.accountprefs;

import android.os.Parcel;
import android.os.Parcelable;

import com.dortevik.android.asl.models.Mapping;
import com.dortevik.android.asl.models.ModelInterface;
import com.dortevik.android.asl.models.ModelStorageType;

public class PrivacyPreferencesModel implements ModelInterface, Parcelable {

    public static final String FILTER_ACCOUNT = "ACCOUNT_ID";

    @Mapping(id = true, name = "ID")
    private int id;
    @Mapping(name = "BLOCK_OUTBOUND_CID")
    private boolean blockOutboundCallerID;
    @Mapping(name = "OUTBOUND_CID_NUMBER")
    private String outboundCallerIDNumber;
    @Mapping(name = "BLOCK_ANONYMOUS")
    private boolean blockAnonymousCall;
    @Mapping(name = "ANONYMOUS_TREATMENT")
    private String anonymousCallTreatment;
    /**
     * Defaults to "" so a model built with the no-argument constructor has a non-null account
     * value.
     */
    @Mapping(name = FILTER_ACCOUNT)
    String accountID = "";

    public PrivacyPreferencesModel() {

    }

    /**
     * Reads id, the outbound caller ID flag and number, the anonymous-call flag and treatment,
     * then accountID, the order writeToParcel uses. A nonzero byte means true.
     */
    public PrivacyPreferencesModel(Parcel in) {
        id = in.readInt();
        blockOutboundCallerID = in.readByte() != 0;
        outboundCallerIDNumber = in.readString();
        blockAnonymousCall = in.readByte() != 0;
        anonymousCallTreatment = in.readString();
        accountID = in.readString();
    }

    /**
     * Copies each field from the source. Strings are immutable, so the copy and the original can
     * be changed separately.
     */
    public PrivacyPreferencesModel(PrivacyPreferencesModel privacyPreferencesModel) {
        this.id = privacyPreferencesModel.id;
        this.blockOutboundCallerID = privacyPreferencesModel.blockOutboundCallerID;
        this.outboundCallerIDNumber = privacyPreferencesModel.outboundCallerIDNumber;
        this.blockAnonymousCall = privacyPreferencesModel.blockAnonymousCall;
        this.anonymousCallTreatment = privacyPreferencesModel.anonymousCallTreatment;
        this.accountID = privacyPreferencesModel.accountID;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isBlockOutboundCallerID() {
        return blockOutboundCallerID;
    }

    public void setBlockOutboundCallerID(boolean blockOutboundCallerID) {
        this.blockOutboundCallerID = blockOutboundCallerID;
    }

    public String getOutboundCallerIDNumber() {
        return outboundCallerIDNumber;
    }

    public void setOutboundCallerIDNumber(String outboundCallerIDNumber) {
        this.outboundCallerIDNumber = outboundCallerIDNumber;
    }

    public boolean isBlockAnonymousCall() {
        return blockAnonymousCall;
    }

    public void setBlockAnonymousCall(boolean blockAnonymousCall) {
        this.blockAnonymousCall = blockAnonymousCall;
    }

    public String getAnonymousCallTreatment() {
        return anonymousCallTreatment;
    }

    public void setAnonymousCallTreatment(String anonymousCallTreatment) {
        this.anonymousCallTreatment = anonymousCallTreatment;
    }

    @Override
    public ModelStorageType getStorageType() {
        return ModelStorageType.SQLITE_DB;
    }

    @Override
    public String getNamespace() {
        return "privacy_preferences";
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
        // The writing order must match the Parcel constructor. Adding a field here without a read
        // at the same position shifts every later value when the parcel is read back.
        parcel.writeInt(id);
        parcel.writeByte((byte) (blockOutboundCallerID ? 1 : 0));
        parcel.writeString(outboundCallerIDNumber);
        parcel.writeByte((byte) (blockAnonymousCall ? 1 : 0));
        parcel.writeString(anonymousCallTreatment);
        parcel.writeString(accountID);
    }

    public static final Parcelable.Creator<PrivacyPreferencesModel> CREATOR = new Parcelable.Creator<PrivacyPreferencesModel>() {

        @Override
        public PrivacyPreferencesModel createFromParcel(Parcel parcel) {
            return new PrivacyPreferencesModel(parcel);
        }

        @Override
        public PrivacyPreferencesModel[] newArray(int i) {
            return new PrivacyPreferencesModel[i];
        }
    };
}

/*
 * Holds one account's call forwarding settings for a number: which targets ring (home phone,
 * mobile app, an external number), the external number itself, an extended-prompt flag, a
 * conditional forward mode and a nest state. The MODE_ and NEST_ constants are the string values
 * for conditionalForward and nestState, but the setters accept any string. The model reports
 * SQLite storage under "callforwarding_preferences". In the Parcel format accountID comes before
 * nestState, which differs from the order the fields are declared, so the reader and the writer
 * must keep that order.
 */
package com.dortevik.android.asl.models.accountprefs;

import android.os.Parcel;
import android.os.Parcelable;

import com.dortevik.android.asl.models.Mapping;
import com.dortevik.android.asl.models.ModelInterface;
import com.dortevik.android.asl.models.ModelStorageType;

public class CallForwardingPreferencesModel implements ModelInterface, Parcelable {

    public static final String FILTER_ACCOUNT = "ACCOUNT_ID";
    /**
     * Equal to the NUMBER column name on the number field, but written as a separate literal, so
     * the two must be changed together.
     */
    public static final String FILTER_NUMBER = "NUMBER";

    /**
     * Values meant for nestState. Nothing in this class checks nestState against them.
     */
    public static final String NEST_AWAY = "away";
    public static final String NEST_AUTO_AWAY = "auto_away";
    public static final String NEST_BOTH = "both";
    /**
     * Values for conditionalForward, matching the comment on that field. MODE_ALWAYS stores
     * "multi_ring", not "always".
     */
    public static final String MODE_DISABLED = "disabled";
    public static final String MODE_ALWAYS = "multi_ring";
    public static final String MODE_NET_OUTAGE = "network_outage";

    @Mapping(id = true, name = "ID")
    private int id;

    @Mapping(name = "NUMBER")
    private String number;

    @Mapping(name = "RING_HOME_PHONE")
    private boolean ringHomePhone;
    @Mapping(name = "RING_MOBILE_APP")
    private boolean ringMobileApp;
    @Mapping(name = "RING_EXTERNAL_NUMBER")
    private boolean ringExternalNumber;
    @Mapping(name = "EXTERNAL_NUMBER")
    private String externalNumber;
    @Mapping(name = "EXTENDED_PROMPT")
    private boolean extendedPrompt;

    @Mapping(name = "CONDITIONAL_FORWARD")
    // values: disabled, multi_ring, network_outage
    private String conditionalForward;

    @Mapping(name = "NEST_STATUS")
    private String nestState;

    /**
     * Defaults to "" so a new model has a non-null account value.
     */
    @Mapping(name = FILTER_ACCOUNT)
    String accountID  = "";

    public CallForwardingPreferencesModel() {

    }

    /**
     * The order is id, number, the three ring flags, the external number, the extended-prompt
     * flag, the conditional forward mode, accountID and nestState. Booleans are read back as true
     * for any nonzero byte.
     */
    public CallForwardingPreferencesModel(Parcel in) {
        id = in.readInt();
        number = in.readString();
        ringHomePhone = in.readByte() != 0;
        ringMobileApp = in.readByte() != 0;
        ringExternalNumber = in.readByte() != 0;
        externalNumber = in.readString();
        extendedPrompt = in.readByte() != 0;
        conditionalForward = in.readString();
        accountID = in.readString();
        nestState = in.readString();
    }

    /**
     * Copies each field from the source. Because all fields are primitives or immutable strings,
     * the copy can be edited without changing the original.
     */
    public CallForwardingPreferencesModel(CallForwardingPreferencesModel
                                                  callForwardingPreferences) {
      this.id = callForwardingPreferences.id;
      this.number = callForwardingPreferences.number;
      this.ringHomePhone = callForwardingPreferences.ringHomePhone;
      this.ringMobileApp = callForwardingPreferences.ringMobileApp;
      this.ringExternalNumber = callForwardingPreferences.ringExternalNumber;
      this.externalNumber = callForwardingPreferences.externalNumber;
      this.extendedPrompt = callForwardingPreferences.extendedPrompt;
      this.conditionalForward = callForwardingPreferences.conditionalForward;
      this.accountID = callForwardingPreferences.accountID;
      this.nestState = callForwardingPreferences.nestState;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isRingHomePhone() {
        return ringHomePhone;
    }

    public void setRingHomePhone(boolean ringHomePhone) {
        this.ringHomePhone = ringHomePhone;
    }

    public boolean isRingMobileApp() {
        return ringMobileApp;
    }

    public void setRingMobileApp(boolean ringMobileApp) {
        this.ringMobileApp = ringMobileApp;
    }

    public boolean isRingExternalNumber() {
        return ringExternalNumber;
    }

    public void setRingExternalNumber(boolean ringExternalNumber) {
        this.ringExternalNumber = ringExternalNumber;
    }

    public String getExternalNumber() {
        return externalNumber;
    }

    public void setExternalNumber(String externalNumber) {
        this.externalNumber = externalNumber;
    }

    public boolean isExtendedPrompt() {
        return extendedPrompt;
    }

    public void setExtendedPrompt(boolean extendedPrompt) {
        this.extendedPrompt = extendedPrompt;
    }

    public String getConditionalForward() {
        return conditionalForward;
    }

    /**
     * Stores the value as given, including null or a string that matches none of the MODE_
     * constants.
     */
    public void setConditionalForward(String conditionalForward) {
        this.conditionalForward = conditionalForward;
    }

    public String getAccountID() {
        return accountID;
    }

    public void setAccountID(String accountID) {
        this.accountID = accountID;
    }

    public String getNestState() {
        return nestState;
    }

    /**
     * Likewise unchecked, so values other than the NEST_ constants are kept as they are.
     */
    public void setNestState(String nestState) {
        this.nestState = nestState;
    }

    @Override
    public ModelStorageType getStorageType() {
        return ModelStorageType.SQLITE_DB;
    }

    @Override
    public String getNamespace() {
        return "callforwarding_preferences";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each boolean is written as byte 1 or 0. nestState is written last, after accountID, and the
     * Parcel constructor reads it back in that position.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeString(number);
        parcel.writeByte((byte) (ringHomePhone ? 1 : 0));
        parcel.writeByte((byte) (ringMobileApp ? 1 : 0));
        parcel.writeByte((byte) (ringExternalNumber ? 1 : 0));
        parcel.writeString(externalNumber);
        parcel.writeByte((byte) (extendedPrompt ? 1 : 0));
        parcel.writeString(conditionalForward);
        parcel.writeString(accountID);
        parcel.writeString(nestState);
    }

    public static final Parcelable.Creator<CallForwardingPreferencesModel> CREATOR = new Parcelable.Creator<CallForwardingPreferencesModel>() {

        @Override
        public CallForwardingPreferencesModel createFromParcel(Parcel parcel) {
            return new CallForwardingPreferencesModel(parcel);
        }

        @Override
        public CallForwardingPreferencesModel[] newArray(int size) {
            return new CallForwardingPreferencesModel[size];
        }
    };
}

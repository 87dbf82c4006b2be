/*
 * Holds one account's blacklist settings: an enabled flag and a treatment string for each of three
 * blacklists (community, expanded and personal), plus a row id and the account id. Each field's
 * Mapping annotation gives its column name, and the model reports SQLite storage under the
 * "blacklist_preferences" namespace. The class can be copied field by field or sent through a
 * Parcel, where each boolean travels as a byte and every field is written and read in one fixed
 * order.
 */
package com.dortevik.android.asl.models.accountprefs;

import android.os.Parcel;
import android.os.Parcelable;

import com.dortevik.android.asl.models.Mapping;
import com.dortevik.android.asl.models.ModelInterface;
import com.dortevik.android.asl.models.ModelStorageType;

public class BlacklistsPreferencesModel implements ModelInterface, Parcelable {

    /**
     * This string is both the column name of accountID and a public key that callers can filter
     * on, so changing it changes both.
     */
    public static final String FILTER_ACCOUNT = "ACCOUNT_ID";
    @Mapping(id = true, name = "ID")
    private int id;

    @Mapping(name = "COMMUNITY_BLACKLIST_ENABLED")
    private boolean communityBlacklistEnabled;
    @Mapping(name = "COMMUNITY_BLACKLIST_TREATMENT")
    private String communityBlacklistTreatment;

    @Mapping(name = "EXPANDED_BLACKLIST_ENABLED")
    private boolean expandedBlacklistEnabled;
    @Mapping(name = "EXPANDED_BLACKLIST_TREATMENT")
    private String expandedBlacklistTreatment;

    @Mapping(name = "PERSONAL_BLACKLIST_ENABLED")
    private boolean personalBlacklistEnabled;
    @Mapping(name = "PERSONAL_BLACKLIST_TREATMENT")
    private String personalBlacklistTreatment;

    /**
     * Package-private with a default of "", so a model built with the no-argument constructor has
     * a non-null account value.
     */
    @Mapping(name = FILTER_ACCOUNT)
    String accountID  = "";

    public BlacklistsPreferencesModel() {

    }
    /**
     * Reads the fields in the order writeToParcel writes them: id, then the community, expanded
     * and personal flag and treatment pairs, then accountID. Any nonzero byte is read as true.
     */
    public BlacklistsPreferencesModel(Parcel in) {
        id = in.readInt();
        communityBlacklistEnabled = in.readByte() != 0;
        communityBlacklistTreatment = in.readString();
        expandedBlacklistEnabled = in.readByte() != 0;
        expandedBlacklistTreatment = in.readString();
        personalBlacklistEnabled = in.readByte() != 0;
        personalBlacklistTreatment = in.readString();
        accountID = in.readString();
    }

    /**
     * Copies each field from the source. The strings are immutable, so later setter calls on
     * either object do not affect the other.
     */
    public BlacklistsPreferencesModel(BlacklistsPreferencesModel blacklistsPreferences) {
        this.id = blacklistsPreferences.id;
        this.communityBlacklistEnabled = blacklistsPreferences.communityBlacklistEnabled;
        this.communityBlacklistTreatment = blacklistsPreferences.communityBlacklistTreatment;
        this.expandedBlacklistEnabled = blacklistsPreferences.expandedBlacklistEnabled;
        this.expandedBlacklistTreatment = blacklistsPreferences.expandedBlacklistTreatment;
        this.personalBlacklistEnabled = blacklistsPreferences.personalBlacklistEnabled;
        this.personalBlacklistTreatment = blacklistsPreferences.personalBlacklistTreatment;
        this.accountID = blacklistsPreferences.accountID;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isCommunityBlacklistEnabled() {
        return communityBlacklistEnabled;
    }

    public void setCommunityBlacklistEnabled(boolean communityBlacklistEnabled) {
        this.communityBlacklistEnabled = communityBlacklistEnabled;
    }

    public String getCommunityBlacklistTreatment() {
        return communityBlacklistTreatment;
    }

    public void setCommunityBlacklistTreatment(String communityBlacklistTreatment) {
        this.communityBlacklistTreatment = communityBlacklistTreatment;
    }

    public boolean isExpandedBlacklistEnabled() {
        return expandedBlacklistEnabled;
    }

    public void setExpandedBlacklistEnabled(boolean expandedBlacklistEnabled) {
        this.expandedBlacklistEnabled = expandedBlacklistEnabled;
    }

    public String getExpandedBlacklistTreatment() {
        return expandedBlacklistTreatment;
    }

    public void setExpandedBlacklistTreatment(String expandedBlacklistTreatment) {
        this.expandedBlacklistTreatment = expandedBlacklistTreatment;
    }

    public boolean isPersonalBlacklistEnabled() {
        return personalBlacklistEnabled;
    }

    public void setPersonalBlacklistEnabled(boolean personalBlacklistEnabled) {
        this.personalBlacklistEnabled = personalBlacklistEnabled;
    }

    public String getPersonalBlacklistTreatment() {
        return personalBlacklistTreatment;
    }

    public void setPersonalBlacklistTreatment(String personalBlacklistTreatment) {
        this.personalBlacklistTreatment = personalBlacklistTreatment;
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

    /**
     * This namespace string is what ties the model to its stored data, so changing it makes the
     * model point somewhere else.
     */
    @Override
    public String getNamespace() {
        return "blacklist_preferences";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Each boolean is written as byte 1 or 0 directly before its treatment string. Any field
        // added here needs a read at the same position in the Parcel constructor.
        parcel.writeInt(id);
        parcel.writeByte((byte) (communityBlacklistEnabled ? 1 : 0));
        parcel.writeString(communityBlacklistTreatment);
        parcel.writeByte((byte) (expandedBlacklistEnabled ? 1 : 0));
        parcel.writeString(expandedBlacklistTreatment);
        parcel.writeByte((byte) (personalBlacklistEnabled ? 1 : 0));
        parcel.writeString(personalBlacklistTreatment);
        parcel.writeString(accountID);
    }

    public static final Parcelable.Creator<BlacklistsPreferencesModel> CREATOR = new Parcelable.Creator<BlacklistsPreferencesModel>() {

        @Override
        public BlacklistsPreferencesModel createFromParcel(Parcel parcel) {
            return new BlacklistsPreferencesModel(parcel);
        }

        @Override
        public BlacklistsPreferencesModel[] newArray(int i) {
            return new BlacklistsPreferencesModel[i];
        }
    };
}

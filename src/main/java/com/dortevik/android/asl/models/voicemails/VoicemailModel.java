/*
 * Represents one voicemail message: sender details, a new flag, duration, arrival timestamp, audio
 * URL, the owning folder and the account. It is stored in SQLite under "voicemails" and can be
 * passed as a Parcelable. Each persisted field has a @Mapping key, ID is the id field, and the
 * three FILTER_ constants repeat the keys for folder name, web id and account login. Thirteen
 * values cross the Parcel in one fixed order, shared by the private Parcel constructor and
 * writeToParcel, and the new flag travels as an int rather than a byte.
 */
package com.dortevik.android.asl.models.voicemails;

import android.os.Parcel;
import android.os.Parcelable;

import com.dortevik.android.asl.models.Mapping;
import com.dortevik.android.asl.models.ModelInterface;
import com.dortevik.android.asl.models.ModelStorageType;

/**
 * Model for storing voicemails data.
 */
public class VoicemailModel implements ModelInterface, Parcelable {

    public static final String FILTER_FOLDER_NAME = "FOLDER_NAME";
    /**
     * Equals the key of voicemailWebId.
     */
    public static final String FILTER_WEB_ID_NAME = "WEB_ID";
    /**
     * Equals the key of accountLogin.
     */
    public static final String FILTER_ACCOUNT_LOGIN = "ACCOUNT_LOGIN";

    /** Local SQLite storage specific properties */

    /* Unique row id in local storage. */
    private static final int INVALID_VOICEMAIL_ID = -1;
    /**
     * Stays at INVALID_VOICEMAIL_ID (-1) until setId or unparceling gives it another value.
     */
    @Mapping(id = true, name = "ID")
    private int id = INVALID_VOICEMAIL_ID;

    /** Voicemail specific properties */

    /* Id for voicemail record */
    @Mapping(name = "WEB_ID")
    private String voicemailWebId;

    /* Name of remote contact who left voicemail */
    @Mapping(name = "REMOTE_NAME")
    private String remoteName;

    /* Voicemail is new if true */
    @Mapping(name = "IS_NEW")
    private boolean isNew;

    /* Duration of voice message */
    @Mapping(name = "DURATION")
    private String duration;

    /* Phone number who left voicemail */
    @Mapping(name = "REMOTE_NUMBER")
    private String remoteNumber;

    /* Timestamp when voicemail arrived */
    @Mapping(name = "DATE")
    private long date;

    /* URL pointing to voicemail audio */
    @Mapping(name = "URL")
    private String url;

    /* Folder name that contain voicemail */
    @Mapping(name = "FOLDER_NAME")
    private String folderName;

    /* Visible sender name */
    @Mapping(name = "SENDER_VISIBLE_NAME")
    private String visibleSenderName;

    /* Sender lookup key for contacts */
    @Mapping(name = "SENDER_LOOKUP_KEY")
    private String senderLookupKey;

    /* Sender contact type */
    @Mapping(name = "SENDER_CONTACT_TYPE")
    private String senderContactType;

    /** Filter properties */

    @Mapping(name = "ACCOUNT_LOGIN")
    private String accountLogin;

    public VoicemailModel() {}

    /**
     * Private, so only CREATOR unpacks parcels. It reads the id, web id, remote name, new flag,
     * duration, remote number and date, then the six remaining strings, in the same sequence
     * writeToParcel uses.
     */
    private VoicemailModel(Parcel in) {
        id = in.readInt();
        // Each readString returns null where null was written, so unset string fields stay null
        // after a round trip.
        voicemailWebId = in.readString();
        remoteName = in.readString();
        // Only an exact 1 reads as true. writeToParcel writes 1 for true and 0 for false, so a
        // round trip keeps the flag.
        isNew = in.readInt() == 1;
        duration = in.readString();
        remoteNumber = in.readString();
        // date is the only long in the parcel. Reading it with any other width would misalign
        // every string after it.
        date = in.readLong();
        url = in.readString();
        folderName = in.readString();
        visibleSenderName = in.readString();
        senderLookupKey = in.readString();
        senderContactType = in.readString();
        accountLogin = in.readString();
    }

    public String getRemoteName() {
        return remoteName;
    }

    public void setRemoteName(String remoteName) {
        this.remoteName = remoteName;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    /** Getters and setters for voicemail items properties */

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getWebId() {
        return voicemailWebId;
    }

    public void setWebId(String id) {
        this.voicemailWebId = id;
    }

    public boolean getIsNew() {
        return isNew;
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getRemoteNumber() {
        return remoteNumber;
    }

    public void setRemoteNumber(String remoteNumber) {
        this.remoteNumber = remoteNumber;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVisibleSenderName(String senderName) {
        visibleSenderName = senderName;
    }

    public String getVisibleSenderName() {
        return visibleSenderName;
    }

    public void setSenderLookupKey(String lookupKey) {
        senderLookupKey = lookupKey;
    }

    public String getSenderLookupKey() {
        return senderLookupKey;
    }

    public void setSenderContactType(String type) {
        senderContactType = type;
    }

    public String getSenderContactType() {
        return senderContactType;
    }

    public void setAccountLogin(String account) {
        accountLogin = account;
    }

    public String getAccountLogin() {
        return accountLogin;
    }

    @Override
    public ModelStorageType getStorageType() {
        return ModelStorageType.SQLITE_DB;
    }

    @Override
    public String getNamespace() {
        return "voicemails";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The order here defines the parcel layout. An added field needs its write here and its
        // read in the Parcel constructor at the same position.
        parcel.writeInt(id);
        parcel.writeString(voicemailWebId);
        parcel.writeString(remoteName);
        // The flag is written as a full int, for example true as 1, and the reader compares it
        // with == 1.
        parcel.writeInt(isNew ? 1 : 0);
        parcel.writeString(duration);
        parcel.writeString(remoteNumber);
        parcel.writeLong(date);
        parcel.writeString(url);
        parcel.writeString(folderName);
        parcel.writeString(visibleSenderName);
        parcel.writeString(senderLookupKey);
        parcel.writeString(senderContactType);
        parcel.writeString(accountLogin);
    }

    /**
     * Unparcels through the private constructor and sizes arrays for parcelled collections.
     */
    public static final Parcelable.Creator<VoicemailModel> CREATOR = new Parcelable.Creator<VoicemailModel>() {

        @Override
        public VoicemailModel createFromParcel(Parcel parcel) {
            return new VoicemailModel(parcel);
        }

        @Override
        public VoicemailModel[] newArray(int i) {
            return new VoicemailModel[i];
        }
    };
}

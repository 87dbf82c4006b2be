/*
 * Describes one voicemail folder for an account: its name, total and new message counts, and the
 * next page to load. It is stored in SQLite under "folders" and can be passed as a Parcelable.
 * @Mapping keys tag each field, and the FILTER_ constants repeat the keys of name and accountLogin
 * so callers can select folders by them. The Parcel constructor and writeToParcel share a field
 * order that differs from the declaration order, with page written after name.
 */
package com.dortevik.android.asl.models.voicemails;

import android.os.Parcel;
import android.os.Parcelable;

import com.dortevik.android.asl.models.Mapping;
import com.dortevik.android.asl.models.ModelInterface;
import com.dortevik.android.asl.models.ModelStorageType;

/**
 * Model for storing folder data.
 */
public class FolderModel implements ModelInterface, Parcelable {

    public static final String FILTER_FOLDER_NAME = "NAME";
    public static final String FILTER_ACCOUNT_LOGIN = "ACCOUNT_LOGIN";

    /**
     * Sentinel for a folder without a local row id. Every new instance starts with this id.
     */
    private static final int INVALID_FOLDER_ID = -1;
    /**
     * New instances start paging from page 0.
     */
    private static final int FIRST_PAGE = 0;

    /** Local SQLite storage specific properties */

    /* Unique row id in local storage. */
    @Mapping(id = true, name = "ID")
    private int id = INVALID_FOLDER_ID;

    /* Page number to load next voicemails items in folder. */
    @Mapping(name = "CURRENT_PAGE")
    private int page = FIRST_PAGE;

    /* Folder specific properties */

    /* Amount of new items in the folder */
    @Mapping(name = "NEW_MESSAGES_COUNT")
    private int newMessages;

    /* Total items in the folder */
    @Mapping(name = "MESSAGES_COUNT")
    private int messages;

    /* Folder name */
    @Mapping(name = "NAME")
    private String name;

    /** Filter properties */

    @Mapping(name = "ACCOUNT_LOGIN")
    private String accountLogin;

    public FolderModel() {}

    /**
     * Private, so parcels are unpacked only through CREATOR. It reads the int id, two int counts,
     * name, page, then accountLogin, exactly as writeToParcel writes them.
     */
    private FolderModel(Parcel in) {
        id = in.readInt();
        newMessages = in.readInt();
        messages = in.readInt();
        name = in.readString();
        // page comes after name both here and in writeToParcel. Moving it on only one side would
        // swap values between fields.
        page = in.readInt();
        accountLogin = in.readString();
    }

    /** New messages count */
    public int getNewMessages() {
        return newMessages;
    }

    public void setNewMessages(int newMessages) {
        this.newMessages = newMessages;
    }

    /** Total messages count */
    public int getMessages() {
        return messages;
    }

    public void setMessages(int messages) {
        this.messages = messages;
    }

    /** Folder name */
    public String getName() {
        return name;
    }

    public void setName(String folderName) {
        this.name = folderName;
    }

    /** Current folder page */
    public int getCurrentPage() {
        return page;
    }

    /** Account login */
    public void setAccountLogin(String account) {
        accountLogin = account;
    }

    public String getAccountLogin() {
        return accountLogin;
    }

    /**
     * Sets the CURRENT_PAGE field. Nothing here bounds the value, so a negative number is stored
     * as given.
     */
    public void setCurrentPage(int currentPage) {
        page = currentPage;
    }

    @Override
    public ModelStorageType getStorageType() {
        return ModelStorageType.SQLITE_DB;
    }

    @Override
    public String getNamespace() {
        return "folders";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeInt(newMessages);
        parcel.writeInt(messages);
        parcel.writeString(name);
        parcel.writeInt(page);
        parcel.writeString(accountLogin);
    }

    /**
     * Builds instances from a Parcel through the private constructor.
     */
    public static final Parcelable.Creator<FolderModel> CREATOR = new Parcelable.Creator<FolderModel>() {
        @Override
        public FolderModel createFromParcel(Parcel in) {
            return new FolderModel(in);
        }

        @Override
        public FolderModel[] newArray(int size) {
            return new FolderModel[size];
        }
    };
}

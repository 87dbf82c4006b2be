package com.dortevik.android.asl.managers.interfaces;

import com.dortevik.android.asl.models.voicemails.FolderModel;
import com.dortevik.android.asl.models.voicemails.VoicemailModel;

import java.util.ArrayList;

/**
 * Voicemail access in two forms: synchronous methods return results directly, and the Async
 * variants return nothing and report through INotificationManager with the result under
 * NotificationType.EXTRA_DATA.
 */
public interface IVoicemailManager {

    /**
     * Folder names are compared as these exact strings, and their case differs: "INBOX" versus
     * "Trash".
     */
    final static String INBOX = "INBOX";
    final static String TRASH = "Trash";
    /**
     * Bundle key carrying a folder name alongside voicemail notifications.
     */
    static String EXTRA_DATA_FOLDER_NAME = "extra_data_folder_name";
    static String EXTRA_NEED_REFRESH = "extra_need_refresh";

    /**
     * Number of messages to be downloaded at once
     */
    int DOWNLOAD_COUNT = 10;

    /**
     * Get list of VM folders asynchronously Notifications will be
     * INotificationManager.NotificationType#VOICEMAIL_GET_FOLDERS INotificationManager.NotificationType#VOICEMAIL_FOLDERS_NETWORK_ERROR
     * Valid and meaningful data is in bundle extra_data As a result there will be ArrayList<FolderModel>
     */
    void getFoldersAsync();

    /**
     * Get currently used folder name snapshot
     *
     * @return current folder name
     */
    String getCurrentFolder();

    /**
     * Check whether all messages in current folder are downloaded
     *
     * @return true if all messages in current folder are downloaded
     */
    boolean isCurrentFolderFullLoaded();

    /**
     * Get all folders synchronously
     *
     * @return folder list
     */
    ArrayList<FolderModel> getFolders();

    /**
     * Get cached voicemail folders asynchronously. ArrayList<FolderModel> will be in the bundle extra_data for
     * notification INotificationManager.NotificationType#VOICEMAIL_GET_CACHED_FOLDERS
     */
    void getCachedFoldersAsync();

    /**
     * Get cached voicemail folders synchronously
     */
    ArrayList<FolderModel> getCachedFolders();

    /**
     * Get latest voicemails asynchronously. ArrayList<VoicemailModel> will be in the bundle extra_data for notification
     * INotificationManager.NotificationType#VOICEMAIL_GET
     */
    void getNewVoicemailsAsync();

    /**
     * Get latest voicemails synchronously
     */
    ArrayList<VoicemailModel> getNewVoicemails();

    /**
     * Load next batch of voicemails asynchronously. ArrayList<VoicemailModel> will be in the bundle extra_data for notification
     * INotificationManager.NotificationType#VOICEMAIL_GET_NEXT
     */
    void loadNextVoicemailsAsync();

    /**
     * Get new VMs on selected folder. The same all as getNewVoicemailsAsync but with folder selection.
     */
    void getNewVoicemailsInFolderAsync(String folderName);

    /**
     * Get download url for given voicemail id asynchronously. String filePlayUrl will be in the bundle extra_data for notification
     * INotificationManager.NotificationType#VOICEMAIL_GET_DOWNLOAD_URL
     */
    void getVoicemailUrlForDownloadAsync(String uid);

    /**
     * Empty trash asynchronously. Notifications about success will have
     * INotificationManager.NotificationType#VOICEMAIL_EMPTY_TRASH INotificationManager.NotificationType#VOICEMAIL_EMPTY_TRASH_NETWORK_ERROR
     */
    void emptyTrashAsync();

    /**
     * Empty trash synchronously
     */
    boolean emptyTrash();

    /**
     * Get download url for given voicemail id synchronously
     */
    String getVoicemailUrlForDownload(String uid);

    /**
     * Get VM from cache for given folder asynchronously. As a result notification INotificationManager.NotificationType#VOICEMAIL_GET_CACHED with data in extra data
     * will be sent;
     */
    void getCachedMessagesInFolderAsync(String folderName);

    /**
     * Get VM from cache for current folder asynchronously As a result notification INotificationManager.NotificationType#VOICEMAIL_GET_CACHED with data in extra data
     * will be sent;
     */
    void getCachedMessagesAsync();

    /**
     * Get VM from cache for current folder synchronously And returns list of VMs;
     */
    ArrayList<VoicemailModel> getCachedMessages();

    /**
     * Delete voice mail asynchronously. Notification INotificationManager.NotificationType#VOICEMAIL_DELETE will be
     * sent with data with specified messages which should be deleted.
     */
    void deleteVoicemailsAsync(ArrayList<VoicemailModel> vms);

    /**
     * Delete voice mail synchronously.
     *
     * @param vms list of VM models needed to be deleted
     * @return result of deleting
     */
    boolean deleteVoicemails(ArrayList<VoicemailModel> vms);

    /**
     * Move specified voicemails into another folder Notification INotificationManager.NotificationType#VOICEMAIL_MOVE will be sent in method
     * moveAsync is called
     */
    void moveVoicemailsAsync(ArrayList<VoicemailModel> vms, String folderName);

    /**
     * Move specified voicemails into another folder
     *
     * @return result of the operation
     */
    boolean moveVoicemails(ArrayList<VoicemailModel> vms, String folderName);

    /**
     * Mark specified voicemails as new Notification INotificationManager.NotificationType#VOICEMAIL_MARK_AS_NEW_OR_HEARD will be sent in method
     * markAsNewAsync is called
     *
     * @param newOrHeard - true means as new, false means as heard
     */
    void markAsNewAsync(ArrayList<VoicemailModel> vms, boolean newOrHeard);

    /**
     * Mark specified voicemails as new
     *
     * @param newOrHeard - true means as new, false means as heard
     */
    boolean markAsNew(ArrayList<VoicemailModel> vms, boolean newOrHeard);

}

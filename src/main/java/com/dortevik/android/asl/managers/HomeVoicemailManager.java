/*
 * Manages voicemails and voicemail folders for the home service. It fetches them from the web API,
 * caches them in model storage scoped to the current account's login, and reports each outcome by
 * posting a typed notification with a Bundle. Most operations come in pairs: a blocking method
 * that returns its result and posts error notifications, and an Async method that runs the
 * blocking one as a task and posts its result. State shared across calls is the selected folder
 * name and end-of-list flag held here, plus each folder's current page stored on its folder row in
 * the database. Paging expects a first-page load through getNewVoicemailsInFolderAsync, which
 * stores page 0, before loadNextVoicemailsFromWeb asks for page 1, 2 and so on.
 */
package com.dortevik.android.asl.managers;

import android.content.Context;
import android.os.Bundle;

import com.dortevik.android.asl.managers.converters.HomeVoicemailConverter;
import com.dortevik.android.asl.managers.interfaces.IAccountManager;
import com.dortevik.android.asl.managers.interfaces.INotificationManager;
import com.dortevik.android.asl.models.AccountModel;
import com.dortevik.android.asl.models.ModelInterface;
import com.dortevik.android.asl.models.voicemails.FolderModel;
import com.dortevik.android.asl.models.voicemails.VoicemailModel;
import com.dortevik.android.asl.models.webapi.HomeVoicemailFoldersModel;
import com.dortevik.android.asl.models.webapi.HomeVoicemailMessagesModel;
import com.dortevik.android.asl.network.exceptions.NetworkException;
import com.dortevik.android.asl.utils.ASLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Inherits release, performTaskAsync and performTaskIndependently from VoicemailManager, and
 * passes the context straight up.
 */
class HomeVoicemailManager extends VoicemailManager {
    public HomeVoicemailManager(Context context) {
        super(context);
    }

    @Override
    public ArrayList<VoicemailModel> getNewVoicemails() {
        // Refreshes the selected folder, which is INBOX until something selects another, from the
        // field initializer or after release.
        return getNewVoicemailsInFolder(mCurrentFolder);
    }

    @Override
    public void getNewVoicemailsAsync() {
        getNewVoicemailsInFolderAsync(mCurrentFolder);
    }

    /**
     * Fetches page FIRST_PAGE of DOWNLOAD_COUNT messages for folderName and returns them
     * converted, or null when the request threw; it writes nothing to the database. The folder is
     * selected and mIsFullLoaded cleared first, even if the request then fails, so later paging
     * and setCurrentPage calls target this folder.
     */
    public ArrayList<VoicemailModel> getNewVoicemailsInFolder(String folderName) {
        mCurrentFolder = folderName;
        mIsFullLoaded = false;
        ArrayList<VoicemailModel> result = null;
        // Managers are looked up by name and cast to concrete classes, so the "web_api",
        // "notification" and "model_storage" registrations must be HomeWebAPIManager,
        // NotificationManager and ModelStorageManager.
        ServiceManager serviceManager = ServiceManager.getInstance();
        HomeWebAPIManager webAPIManager = (HomeWebAPIManager) serviceManager.getManager("web_api");
        NotificationManager notificationManager = (NotificationManager) serviceManager.getManager("notification");

        HomeVoicemailMessagesModel messagesWebModel = null;

        try {
            // A NetworkException posts VOICEMAIL_GET_NETWORK_ERROR with the exception message
            // under "data"; an IOException posts VOICEMAIL_GET_IO_ERROR with no bundle. Either way
            // messagesWebModel stays null and null is returned.
            messagesWebModel = webAPIManager.getVoicemailsInFolder(folderName, FIRST_PAGE, DOWNLOAD_COUNT);
        } catch (NetworkException ex) {
            ASLog.e("Network error occurred during voicemail retrieve procedure.", ex);
            Bundle errorBundle = new Bundle();
            errorBundle.putString("data", ex.getMessage());
            notificationManager.postNotification(INotificationManager.NotificationType.VOICEMAIL_GET_NETWORK_ERROR, errorBundle);
        } catch (IOException ex) {
            notificationManager.postNotification(INotificationManager.NotificationType.VOICEMAIL_GET_IO_ERROR);
            ASLog.e("Connection error occurred during voicemail retrieve procedure.", ex);
        }

        if (messagesWebModel != null) {
            result = HomeVoicemailConverter.convertVoicemailWebToAslModel(folderName, messagesWebModel);
        }

        return result;
    }

    @Override
    public void getNewVoicemailsInFolderAsync(final String folderName) {

        // Runs under VOICEMAILS_GET_TASK_ID; when the fetch fails the whole block is skipped, so
        // the error notification from the blocking call is the only thing posted.
        performTaskAsync(VOICEMAILS_GET_TASK_ID, new Runnable() {

            @Override
            public void run() {

                ArrayList<VoicemailModel> result = getNewVoicemailsInFolder(folderName);
                if (result != null) {
                    // Clear local DB for current folder before save first page.
                    clearAllMessagesInFolderFromDb(folderName);

                    // Inserting the fresh first page right after clearing the folder leaves the
                    // cache with only this page for the folder; rows from earlier next-page loads
                    // are gone and paging rebuilds them.
                    ModelStorageManager storageManager = (ModelStorageManager) ServiceManager.getInstance().getManager("model_storage");
                    storageManager.insertData(result);

                    // Current page set to FIRST_PAGE (0) because the first page is loaded.
                    setCurrentPage(FIRST_PAGE);

                    // Sorts newest first because Long.compare(rhs, lhs) reverses the date order:
                    // dates 100 and 200 come out as 200, 100. The sort runs after the insert, so
                    // it only orders the posted list.
                    Collections.sort(result, new Comparator<VoicemailModel>() {
                        @Override
                        public int compare(VoicemailModel lhs, VoicemailModel rhs) {
                            return Long.compare(rhs.getDate(), lhs.getDate());
                        }
                    });

                    Bundle voicemailBundle = new Bundle();
                    voicemailBundle.putString("extra_data_folder_name", folderName);
                    voicemailBundle.putParcelableArrayList("data", result);
                    NotificationManager notificationManager = (NotificationManager) ServiceManager.getInstance().getManager("notification");
                    notificationManager.postNotification(INotificationManager.NotificationType.VOICEMAIL_GET, voicemailBundle);
                }
            }
        });
    }

    // Method gets next page of voicemails messages from current folder and saves them to DB.
    public ArrayList<VoicemailModel> loadNextVoicemailsFromWeb() {
        // Returns an empty list when there is no account, when the end was already reached, when
        // the request failed, or when the server sent an empty page. Otherwise it returns the
        // whole converted page sorted newest first, including items that were already cached and
        // so not stored again.
        ArrayList<VoicemailModel> result = new ArrayList<>();

        // Worked example: with page 2 stored on the folder row, pageToLoad is 3. With no account
        // getCurrentPage returns -1, so pageToLoad is 0 and the check below exits. With an account
        // but no row for the folder it returns FIRST_PAGE, giving page 1.
        int pageToLoad = getCurrentPage() + 1;
        if (pageToLoad == FIRST_PAGE) {
            // No current account, so no page can be loaded. Return empty result.
            return result;
        }

        HomeVoicemailMessagesModel webMessagesModel = null;
        ServiceManager serviceManager = ServiceManager.getInstance();
        HomeWebAPIManager webAPIManager = (HomeWebAPIManager) serviceManager.getManager("web_api");
        NotificationManager notificationManager = (NotificationManager) serviceManager.getManager("notification");
        ModelStorageManager storageManager = (ModelStorageManager) serviceManager.getManager("model_storage");

        // The same map later serves as the duplicate lookup key: ACCOUNT_LOGIN from createFilter
        // plus a WEB_ID overwritten for each item.
        HashMap<String, String> filters = createFilter(FILTER_TYPE_VOICEMAIL);
        if (filters.isEmpty()) {
            return result;
        }

        // Ask for next messages only if it is not the end of list.
        if (!mIsFullLoaded) {
            // Once an empty page has set mIsFullLoaded, no request is made and an empty list comes
            // back. The flag stays set until a first-page load, a cached load, a folder fallback
            // in getFoldersAsync, or release clears it.
            try {
                webMessagesModel = webAPIManager.getVoicemailsInFolder(mCurrentFolder, pageToLoad, DOWNLOAD_COUNT);
            } catch (NetworkException ex) {
                // Errors post the _NEXT_ notification variants and leave the stored page
                // unchanged, so a retry asks for the same pageToLoad.
                ASLog.e("Network error occurred during voicemail retrieve procedure.", ex);
                Bundle errorBundle = new Bundle();
                errorBundle.putString("data", ex.getMessage());
                notificationManager.postNotification(INotificationManager.NotificationType.VOICEMAIL_GET_NEXT_NETWORK_ERROR, errorBundle);
            } catch (IOException ex) {
                notificationManager.postNotification(INotificationManager.NotificationType.VOICEMAIL_GET_NEXT_IO_ERROR);
                ASLog.e("Connection error occurred during voicemail retrieve procedure.", ex);
            }

            if (webMessagesModel != null) {
                List<HomeVoicemailMessagesModel.HomeVoicemailMessage> webMessages = webMessagesModel.getMessages();
                if (webMessages != null) {
                    // If received list of voicemails is empty it means the end of list was reached.
                    if (webMessages.isEmpty()) {
                        // An empty page ends paging but does not advance the stored page.
                        mIsFullLoaded = true;
                    } else {
                        // Each converted item is looked up in the cache by account and WEB_ID, and
                        // only items with no match are stored. Overlapping pages therefore add no
                        // duplicate rows, while the returned list still holds every item of the
                        // page.
                        result = HomeVoicemailConverter.convertVoicemailWebToAslModel(mCurrentFolder, webMessagesModel);
                        for (int i = 0; i < result.size(); i++) {
                            VoicemailModel curItem = result.get(i);
                            filters.put("WEB_ID", curItem.getWebId());
                            ArrayList<ModelInterface> previousVoicemailsWithSameId = storageManager.getCollectionFiltered(new VoicemailModel(), filters);
                            // Store only voicemails that are not already saved with the same web id.
                            if (previousVoicemailsWithSameId.isEmpty()) {
                                storageManager.storeData(curItem);
                            }
                        }

                        // Current page is increased when next pages are loaded.
                        setCurrentPage(pageToLoad);
                    }
                    // Also runs on the empty list left when the server sent an empty page.
                    Collections.sort(result, new Comparator<VoicemailModel>() {
                        @Override
                        public int compare(VoicemailModel lhs, VoicemailModel rhs) {
                            return Long.compare(rhs.getDate(), lhs.getDate());
                        }
                    });
                }
            }
        }

        return result;
    }

    @Override
    public void loadNextVoicemailsAsync() {
        // Runs without a task id, unlike the first-page load.
        performTaskAsync(new Runnable() {
            @Override
            public void run() {
                ArrayList<VoicemailModel> voicemails = loadNextVoicemailsFromWeb();
                // The list is posted under VOICEMAIL_GET_NEXT even when empty, which happens on
                // failure, at the end of the list, or with no account. In those cases it comes
                // alongside any error notification the blocking call already posted.
                if (voicemails != null) {
                    Bundle voicemailBundle = new Bundle();
                    voicemailBundle.putString("extra_data_folder_name", mCurrentFolder);
                    voicemailBundle.putParcelableArrayList("data", voicemails);
                    NotificationManager notificationManager = (NotificationManager) ServiceManager.getInstance().getManager("notification");
                    notificationManager.postNotification(INotificationManager.NotificationType.VOICEMAIL_GET_NEXT, voicemailBundle);
                }
            }
        });
    }

    @Override
    public ArrayList<VoicemailModel> getCachedMessages() {
        // Reads the cache for the selected folder; like getCachedMessagesInFolder, it also clears
        // mIsFullLoaded.
        return getCachedMessagesInFolder(mCurrentFolder);
    }

    @Override
    public void getCachedMessagesAsync() {
        getCachedMessagesInFolderAsync(mCurrentFolder);
    }

    @Override
    public String getVoicemailUrlForDownload(String uri) {
        // Asks the web API for a download URL for uri and returns it, or null on any failure. Only
        // a NetworkException posts VOICEMAIL_GET_DOWNLOAD_URL_NETWORK_ERROR; an IOException is
        // only logged.
        String downloadUrl = null;
        ServiceManager serviceManager = ServiceManager.getInstance();
        HomeWebAPIManager webAPIManager = (HomeWebAPIManager) serviceManager.getManager("web_api");
        NotificationManager notificationManager = (NotificationManager) serviceManager.getManager("notification");
        try {
            downloadUrl = webAPIManager.getVoicemailUrlForDownload(uri);
        } catch (IOException e) {
            ASLog.e("Connection error occurred during voicemail URL for download retrieve procedure.", e);
        } catch (NetworkException e) {
            ASLog.e("Network error occurred during voicemail URL for download retrieve procedure.", e);
            Bundle errorBundle = new Bundle();
            errorBundle.putString("data", e.getMessage());
            notificationManager.postNotification(INotificationManager.NotificationType.VOICEMAIL_GET_DOWNLOAD_URL_NETWORK_ERROR, errorBundle);
        }
        return downloadUrl;
    }

    @Override
    public void getVoicemailUrlForDownloadAsync(final String uri) {
        // Posts VOICEMAIL_GET_DOWNLOAD_URL with the URL under "data" only when one was obtained; a
        // failed lookup posts nothing from this task.
        performTaskAsync(VOICEMAILS_URL_GET_TASK_ID, new Runnable() {
            @Override
            public void run() {
                String url = getVoicemailUrlForDownload(uri);
                if (url != null) {
                    Bundle urlBundle = new Bundle();
                    urlBundle.putString("data", url);
                    NotificationManager notificationManager = (NotificationManager) ServiceManager.getInstance().getManager("notification");
                    notificationManager.postNotification(INotificationManager.NotificationType.VOICEMAIL_GET_DOWNLOAD_URL, urlBundle);
                }
            }

        });
    }

    @Override
    public boolean markAsNew(ArrayList<VoicemailModel> messages, boolean isNew) {
        // The server is updated first, and the cached rows are changed only after that call
        // returns, so a failed call leaves the cache as it was. Returns false with no account or
        // after either exception; only a NetworkException posts
        // VOICEMAIL_MARK_AS_HEARD_NETWORK_ERROR.
        boolean isSuccess = false;
        ServiceManager serviceManager = ServiceManager.getInstance();
        HomeWebAPIManager webAPIManager = (HomeWebAPIManager) serviceManager.getManager("web_api");
        NotificationManager notificationManager = (NotificationManager) serviceManager.getManager("notification");
        ModelStorageManager storageManager = (ModelStorageManager) ServiceManager.getInstance().getManager("model_storage");

        HashMap<String, String> filters = createFilter(FILTER_TYPE_VOICEMAIL);
        if (filters.isEmpty()) {
            return isSuccess;
        }

        try {
            webAPIManager.markAsNew(messages, isNew);
            isSuccess = true;
            for (VoicemailModel model : messages) {
                filters.put("WEB_ID", model.getWebId());
                // Every cached row in this account with the same WEB_ID is updated, whatever
                // folder it is in; a message with no cached row is simply skipped.
                ArrayList<ModelInterface> items = storageManager.getCollectionFiltered(new VoicemailModel(), filters);
                for (ModelInterface itemRaw : items) {
                    VoicemailModel item = (VoicemailModel) itemRaw;
                    item.setIsNew(isNew);
                    storageManager.storeData(item);
                }
            }
        } catch (IOException e) {
            ASLog.e("Connection error occurred during mark voicemail as new or read.", e);
        } catch (NetworkException e) {
            ASLog.e("Network error occurred during mark voicemail as new or read.", e);
            Bundle errorBundle = new Bundle();
            errorBundle.putString("data", e.getMessage());
            notificationManager.postNotification(INotificationManager.NotificationType.VOICEMAIL_MARK_AS_HEARD_NETWORK_ERROR, errorBundle);
        }

        return isSuccess;
    }

    @Override
    public void markAsNewAsync(final ArrayList<VoicemailModel> messages, final boolean isNew) {
        performTaskAsync(VOICEMAILS_MARK_AS_NEW_TASK_ID, new Runnable() {
            @Override
            public void run() {
                // Posts VOICEMAIL_MARK_AS_NEW_OR_HEARD only on success; any failure notification
                // comes from markAsNew.
                boolean isSuccess = markAsNew(messages, isNew);
                if (isSuccess) {
                    NotificationManager notificationManager = (NotificationManager) ServiceManager.getInstance()
                            .getManager("notification");
                    notificationManager.postNotification(INotificationManager.NotificationType.VOICEMAIL_MARK_AS_NEW_OR_HEARD);
                }
            }
        });
    }

    /**
     * Selects folderName and clears mIsFullLoaded before the account check, so the selection
     * changes even when no account exists and an empty list is returned.
     */
    public ArrayList<VoicemailModel> getCachedMessagesInFolder(String folderName) {
        mCurrentFolder = folderName;
        mIsFullLoaded = false;
        ModelStorageManager storageManager = (ModelStorageManager) ServiceManager.getInstance().getManager("model_storage");
        ArrayList<VoicemailModel> result = new ArrayList<VoicemailModel>();

        HashMap<String, String> filters = createFilter(FILTER_TYPE_VOICEMAIL);
        if (filters.isEmpty()) {
            return result;
        }
        // FOLDER_NAME narrows the account filter to this folder; rows come back in storage order
        // and are sorted newest first below.
        filters.put("FOLDER_NAME", folderName);

        ArrayList<ModelInterface> items = storageManager.getCollectionFiltered(new VoicemailModel(), filters);
        for (ModelInterface itemRaw : items) {
            VoicemailModel item = (VoicemailModel) itemRaw;
            result.add(item);
        }
        Collections.sort(result, new Comparator<VoicemailModel>() {
            @Override
            public int compare(VoicemailModel lhs, VoicemailModel rhs) {
                return Long.compare(rhs.getDate(), lhs.getDate());
            }
        });

        return result;
    }

    @Override
    public void getCachedMessagesInFolderAsync(final String folderName) {
        // Uses performTaskIndependently, with no task id, and posts VOICEMAIL_GET_CACHED even for
        // an empty list.
        performTaskIndependently(new Runnable() {
            @Override
            public void run() {
                ArrayList<VoicemailModel> voicemails = getCachedMessagesInFolder(folderName);
                Bundle voicemailBundle = new Bundle();
                voicemailBundle.putString("extra_data_folder_name", folderName);
                voicemailBundle.putParcelableArrayList("data", voicemails);
                NotificationManager notificationManager = (NotificationManager) ServiceManager.getInstance().getManager("notification");
                notificationManager.postNotification(INotificationManager.NotificationType.VOICEMAIL_GET_CACHED, voicemailBundle);
            }
        });
    }

    @Override
    public ArrayList<FolderModel> getFolders() {
        // Fetches the folder list from the web API and, on either exception, falls back to the
        // cached folders instead of returning nothing. Only a NetworkException posts
        // VOICEMAIL_FOLDERS_NETWORK_ERROR.
        HomeVoicemailFoldersModel foldersWebModel = null;
        ServiceManager serviceManager = ServiceManager.getInstance();
        HomeWebAPIManager webAPIManager = (HomeWebAPIManager) serviceManager.getManager("web_api");
        NotificationManager notificationManager = (NotificationManager) serviceManager.getManager("notification");
        ModelStorageManager storageManager = (ModelStorageManager) serviceManager.getManager("model_storage");

        try {
            foldersWebModel = webAPIManager.getVoicemailFolders();
        } catch (NetworkException ex) {
            ASLog.e("Network error occurred during voicemail folders retrieve procedure.", ex);
            Bundle errorBundle = new Bundle();
            errorBundle.putString("data", ex.getMessage());
            notificationManager.postNotification(INotificationManager.NotificationType.VOICEMAIL_FOLDERS_NETWORK_ERROR, errorBundle);
        } catch (IOException ex) {
            ASLog.e("Connection error occurred during voicemail folders retrieve procedure.", ex);
        }

        ArrayList<FolderModel> result;
        if (foldersWebModel == null) {
            result = getCachedFolders();
        } else {
            result = HomeVoicemailConverter.convertFolderWebToAslModel(foldersWebModel);
            // The page is kept on the folder row, so each folder's stored page is carried over to
            // its fresh row before this account's folder rows are replaced; paging goes on where
            // it was.
            for (FolderModel cached : getCachedFolders()) {
                // Names are matched exactly and case-sensitively. A folder that is new on the
                // server keeps whatever page the converter gave it, and a cached folder no longer
                // on the server is dropped by the delete below.
                for (FolderModel folder : result) {
                    if (folder.getName().equals(cached.getName())) {
                        folder.setCurrentPage(cached.getCurrentPage());
                    }
                }
            }
            // Deletes every folder row of the current account before inserting the fresh list, so
            // the stored folders match what the server just returned for this account.
            storageManager.deleteByIDs(new FolderModel(), storageManager.getFilteredIDs(new FolderModel(), createFilter(FILTER_TYPE_FOLDER)));
            storageManager.insertData(result);
        }

        // Puts INBOX first and Trash last, ignoring case, and orders the rest alphabetically
        // ignoring case. For example, Work, trash, Archive, inbox sorts to inbox, Archive, Work,
        // trash. The cached fallback is already in this order.
        Collections.sort(result, new Comparator<FolderModel>() {
            @Override
            public int compare(FolderModel lhs, FolderModel rhs) {
                return lhs.getName().equalsIgnoreCase("INBOX") || rhs.getName().equalsIgnoreCase("Trash") ? -1 :
                       lhs.getName().equalsIgnoreCase("Trash") || rhs.getName().equalsIgnoreCase("INBOX") ? 1 :
                       lhs.getName().compareToIgnoreCase(rhs.getName());
            }
        });

        return result;
    }

    @Override
    public void getFoldersAsync() {
        performTaskAsync(FOLDERS_GET_TASK_ID, new Runnable() {
            @Override
            public void run() {
                ArrayList<FolderModel> folders = getFolders();
                Bundle foldersBundle = new Bundle();
                foldersBundle.putParcelableArrayList("data", folders);
                NotificationManager notificationManager = (NotificationManager) ServiceManager.getInstance().getManager("notification");

                // Looks for the selected folder by exact name in the refreshed list; an empty list
                // counts as not found.
                boolean currentFolderExists = false;
                for (FolderModel folder : folders) {
                    currentFolderExists = folder.getName().equals(mCurrentFolder);
                    if (currentFolderExists) {
                        break;
                    }
                }

                // Inbox should be default folder if current folder not exists in folders list.
                if (!currentFolderExists) {
                    // Falling back to INBOX also drops the old folder's end-of-list state, and the
                    // bundle is flagged with extra_need_refresh.
                    mCurrentFolder = "INBOX";
                    mIsFullLoaded = false;
                    foldersBundle.putBoolean("extra_need_refresh", true);
                }

                notificationManager.postNotification(INotificationManager.NotificationType.VOICEMAIL_GET_FOLDERS, foldersBundle);
            }
        });
    }


    @Override
    public ArrayList<FolderModel> getCachedFolders() {
        // Returns the account's stored folder rows, sorted the same way as getFolders, or an empty
        // list when no account is current; it makes no network request.
        ArrayList<FolderModel> result = new ArrayList<FolderModel>();
        ModelStorageManager storageManager = (ModelStorageManager) ServiceManager.getInstance().getManager("model_storage");
        HashMap<String, String> filters = createFilter(FILTER_TYPE_FOLDER);
        if (!filters.isEmpty()) {
            ArrayList<ModelInterface> items = storageManager.getCollectionFiltered(new FolderModel(), filters);
            for (ModelInterface itemRaw : items) {
                FolderModel item = (FolderModel) itemRaw;
                result.add(item);
            }
            Collections.sort(result, new Comparator<FolderModel>() {
                @Override
                public int compare(FolderModel lhs, FolderModel rhs) {
                    return lhs.getName().equalsIgnoreCase("INBOX") || rhs.getName().equalsIgnoreCase("Trash") ? -1 :
                           lhs.getName().equalsIgnoreCase("Trash") || rhs.getName().equalsIgnoreCase("INBOX") ? 1 :
                           lhs.getName().compareToIgnoreCase(rhs.getName());
                }
            });
        }

        return result;
    }

    @Override
    public void getCachedFoldersAsync() {
        // Posts VOICEMAIL_GET_CACHED_FOLDERS every time, even with an empty list.
        performTaskAsync(FOLDERS_CACHE_GET_TASK_ID, new Runnable() {
            @Override
            public void run() {
                ArrayList<FolderModel> folders = getCachedFolders();
                Bundle foldersBundle = new Bundle();
                foldersBundle.putParcelableArrayList("data", folders);
                NotificationManager notificationManager = (NotificationManager) ServiceManager.getInstance().getManager("notification");
                notificationManager.postNotification(INotificationManager.NotificationType.VOICEMAIL_GET_CACHED_FOLDERS, foldersBundle);
            }
        });
    }

    @Override
    public boolean deleteVoicemails(ArrayList<VoicemailModel> messages) {
        // Deletes on the server first, then removes the cached rows with each message's WEB_ID in
        // this account, so a failed request leaves the cache untouched. Only a NetworkException
        // posts VOICEMAIL_DELETE_NETWORK_ERROR; an IOException is logged and false returned.
        boolean isSuccess = false;
        ServiceManager serviceManager = ServiceManager.getInstance();
        HomeWebAPIManager webAPIManager = (HomeWebAPIManager) serviceManager.getManager("web_api");
        NotificationManager notificationManager = (NotificationManager) serviceManager.getManager("notification");
        ModelStorageManager storageManager = (ModelStorageManager) serviceManager.getManager("model_storage");

        HashMap<String, String> filters = createFilter(FILTER_TYPE_VOICEMAIL);
        if (filters.isEmpty()) {
            return isSuccess;
        }

        try {
            webAPIManager.deleteVoicemails(messages);
            isSuccess = true;
            for (VoicemailModel model : messages) {
                filters.put("WEB_ID", model.getWebId());
                // IDs are collected for the current account and WEB_ID only, so another account's
                // copy of the same web id is kept.
                ArrayList<Integer> ids = storageManager.getFilteredIDs(new VoicemailModel(), filters);
                storageManager.deleteByIDs(new VoicemailModel(), ids);
            }
        } catch (NetworkException e) {
            ASLog.e("Network error occurred during voicemail deleting.", e);
            Bundle errorBundle = new Bundle();
            errorBundle.putString("data", e.getMessage());
            notificationManager.postNotification(INotificationManager.NotificationType.VOICEMAIL_DELETE_NETWORK_ERROR, errorBundle);
        } catch (IOException e) {
            ASLog.e("Connection error occurred during voicemail deleting.", e);
        }

        return isSuccess;
    }

    @Override
    public void deleteVoicemailsAsync(final ArrayList<VoicemailModel> messages) {
        // Runs without a task id and posts VOICEMAIL_DELETE only when deleteVoicemails succeeded.
        performTaskAsync(new Runnable() {

            @Override
            public void run() {
                boolean isSuccess = deleteVoicemails(messages);
                if (isSuccess) {
                    NotificationManager notificationManager = (NotificationManager) ServiceManager.getInstance()
                            .getManager("notification");
                    notificationManager.postNotification(INotificationManager.NotificationType.VOICEMAIL_DELETE);
                }
            }
        });
    }

    @Override
    public boolean moveVoicemails(ArrayList<VoicemailModel> messages, String toFolder) {
        // After the server move succeeds, each cached row with the message's WEB_ID gets toFolder
        // as its folder name. A later cache read of toFolder then includes it, and a read of the
        // old folder does not. Only a NetworkException posts VOICEMAIL_MOVE_NETWORK_ERROR.
        boolean isSuccess = false;
        ServiceManager serviceManager = ServiceManager.getInstance();
        HomeWebAPIManager webAPIManager = (HomeWebAPIManager) serviceManager.getManager("web_api");
        NotificationManager notificationManager = (NotificationManager) serviceManager.getManager("notification");
        ModelStorageManager storageManager = (ModelStorageManager) serviceManager.getManager("model_storage");

        HashMap<String, String> filters = createFilter(FILTER_TYPE_VOICEMAIL);
        if (filters.isEmpty()) {
            return isSuccess;
        }

        try {
            webAPIManager.moveVoicemails(messages, toFolder);
            isSuccess = true;
            for (VoicemailModel model : messages) {
                filters.put("WEB_ID", model.getWebId());
                ArrayList<ModelInterface> items = storageManager.getCollectionFiltered(new VoicemailModel(), filters);
                for (ModelInterface itemRaw : items) {
                    VoicemailModel item = (VoicemailModel) itemRaw;
                    item.setFolderName(toFolder);
                    storageManager.storeData(item);
                }
            }
        } catch (NetworkException e) {
            ASLog.e("Network error occurred during voicemail moving.", e);
            Bundle errorBundle = new Bundle();
            errorBundle.putString("data", e.getMessage());
            notificationManager.postNotification(INotificationManager.NotificationType.VOICEMAIL_MOVE_NETWORK_ERROR, errorBundle);
        } catch (IOException e) {
            ASLog.e("Connection error occurred during voicemail moving.", e);
        }
        return isSuccess;
    }

    @Override
    public void moveVoicemailsAsync(final ArrayList<VoicemailModel> messages, final String toFolder) {
        // Runs without a task id and posts VOICEMAIL_MOVE only on success.
        performTaskAsync(new Runnable() {
            @Override
            public void run() {
                boolean isSuccess = moveVoicemails(messages, toFolder);
                if (isSuccess) {
                    NotificationManager notificationManager = (NotificationManager) ServiceManager.getInstance()
                            .getManager("notification");
                    notificationManager.postNotification(INotificationManager.NotificationType.VOICEMAIL_MOVE);
                }
            }
        });
    }

    @Override
    public boolean emptyTrash() {
        // Scopes the cache by account only through clearAllMessagesInFolderFromDb and
        // setCurrentPage. With no account, the server Trash is emptied, the cache is left alone,
        // and true is still returned.
        boolean isSuccess = false;
        ServiceManager serviceManager = ServiceManager.getInstance();
        HomeWebAPIManager webAPIManager = (HomeWebAPIManager) serviceManager.getManager("web_api");
        NotificationManager notificationManager = (NotificationManager) serviceManager.getManager("notification");
        ModelStorageManager manager = (ModelStorageManager) serviceManager.getManager("model_storage");
        try {
            webAPIManager.emptyTrash();
            isSuccess = true;

            // Clears Trash in the cache, then resets the page of mCurrentFolder only when it is
            // Trash; another folder's page is left, and Trash's page is reset by its next load.
            clearAllMessagesInFolderFromDb("Trash");
            if ("Trash".equals(mCurrentFolder)) {
                setCurrentPage(FIRST_PAGE);
            }
        } catch (NetworkException e) {
            ASLog.e("Network error occurred during empty trash request.", e);
            Bundle errorBundle = new Bundle();
            errorBundle.putString("data", e.getMessage());
            notificationManager.postNotification(INotificationManager.NotificationType.VOICEMAIL_EMPTY_TRASH_NETWORK_ERROR, errorBundle);
        } catch (IOException e) {
            ASLog.e("Connection error occurred during empty trash request.", e);
        }

        return isSuccess;
    }

    @Override
    public void emptyTrashAsync() {
        performTaskAsync(TRASH_EMPTY_TASK_ID, new Runnable() {

            @Override
            public void run() {
                // Posts VOICEMAIL_EMPTY_TRASH only on success; a network failure was already
                // reported by emptyTrash.
                boolean isSuccess = emptyTrash();
                if (isSuccess) {
                    NotificationManager notificationManager = (NotificationManager) ServiceManager.getInstance()
                            .getManager("notification");
                    notificationManager.postNotification(INotificationManager.NotificationType.VOICEMAIL_EMPTY_TRASH);
                }
            }
        });
    }

    @Override
    public String getCurrentFolder() {
        return mCurrentFolder;
    }

    @Override
    public boolean isCurrentFolderFullLoaded() {
        // Logs at debug level each time the flag is found set; the flag itself is not changed.
        if (mIsFullLoaded) {
            ASLog.d("Full loaded");
        }
        return mIsFullLoaded;
    }

    @Override
    public void release() {
        // Parent cleanup runs first, then the selection and end-of-list flag return to their field
        // defaults. Pages stored on folder rows in the database are not touched.
        super.release();
        mCurrentFolder = "INBOX";
        mIsFullLoaded = false;
    }

    private int getCurrentPage() {
        // Reads the page stored on the selected folder's row for this account. Returns -1 with no
        // account, which loadNextVoicemailsFromWeb turns into page 0 and treats as nothing to
        // load. Returns FIRST_PAGE when no row has that name; if several match, the first one
        // returned is used.
        int pageNum = FIRST_PAGE;
        HashMap<String, String> filters = createFilter(FILTER_TYPE_FOLDER);
        if (filters.isEmpty()) {
            pageNum = -1;
        } else {
            filters.put("NAME", mCurrentFolder);
            ModelStorageManager storageManager = (ModelStorageManager) ServiceManager.getInstance().getManager("model_storage");
            ArrayList<ModelInterface> queryResult = storageManager.getCollectionFiltered(new FolderModel(), filters);
            if (!queryResult.isEmpty()) {
                FolderModel folder = (FolderModel) queryResult.get(0);
                pageNum = folder.getCurrentPage();
            }
        }

        return pageNum;
    }

    private void setCurrentPage(int page) {
        // Writes page onto the selected folder's row, so callers must select the folder first.
        // With no account it does nothing; with no matching row it only logs an error and the page
        // is lost.
        HashMap<String, String> filters = createFilter(FILTER_TYPE_FOLDER);
        if (!filters.isEmpty()) {
            filters.put("NAME", mCurrentFolder);
            ModelStorageManager storageManager = (ModelStorageManager) ServiceManager.getInstance().getManager("model_storage");
            ArrayList<ModelInterface> queryResult = storageManager.getCollectionFiltered(new FolderModel(), filters);
            if (!queryResult.isEmpty()) {
                FolderModel folder = (FolderModel) queryResult.get(0);
                folder.setCurrentPage(page);
                storageManager.storeData(folder);
            } else {
                ASLog.e("Failed to set current page for folder with name " + mCurrentFolder + ". Folder doesn't exist in DB");
            }
        }
    }

    private void clearAllMessagesInFolderFromDb(String folderName) {
        // Deletes the cached messages of folderName for the current account only. Other accounts'
        // rows are kept, and with no account nothing is deleted.
        ModelStorageManager storageManager = (ModelStorageManager) ServiceManager.getInstance().getManager("model_storage");
        HashMap<String, String> filters = createFilter(FILTER_TYPE_VOICEMAIL);
        if (!filters.isEmpty()) {
            filters.put("FOLDER_NAME", folderName);
            ArrayList<Integer> ids = storageManager.getFilteredIDs(new VoicemailModel(), filters);
            storageManager.deleteByIDs(new VoicemailModel(), ids);
        }
    }

    private HashMap<String, String> createFilter(int filterType) {
        // Builds the account scope for storage queries; both known types map ACCOUNT_LOGIN to the
        // current login. The map is empty when no account is current or the type is unknown, and
        // callers treat empty as a reason to stop. A new map is built on each call, so callers may
        // add keys such as WEB_ID, NAME or FOLDER_NAME.
        HashMap<String, String> filter = new HashMap<String, String>();
        IAccountManager accManager = (IAccountManager) ServiceManager.getInstance().getManager("account");
        AccountModel currentAccount = accManager.getCurrentAccount();
        if (currentAccount != null) {
            String login = currentAccount.getLogin();
            switch (filterType) {
                case FILTER_TYPE_FOLDER:
                    filter.put("ACCOUNT_LOGIN", login);
                    break;
                case FILTER_TYPE_VOICEMAIL:
                    filter.put("ACCOUNT_LOGIN", login);
                    break;
                default:
                    break;
            }
        }
        return filter;
    }

    /**
     * Selected folder name, read by paging, cached reads and notifications. It is changed by
     * getNewVoicemailsInFolder, getCachedMessagesInFolder, the INBOX fallback in getFoldersAsync
     * and release.
     */
    private String mCurrentFolder = "INBOX";
    /**
     * Set once a next-page request gets an empty page, and blocks further next-page requests until
     * something clears it.
     */
    private boolean mIsFullLoaded = false;

    /**
     * Task ids passed to performTaskAsync; each entry point that uses one has its own value.
     */
    private static final int VOICEMAILS_GET_TASK_ID         = 1;
    private static final int VOICEMAILS_URL_GET_TASK_ID     = 2;
    private static final int VOICEMAILS_MARK_AS_NEW_TASK_ID = 3;
    private static final int FOLDERS_GET_TASK_ID            = 5;
    private static final int FOLDERS_CACHE_GET_TASK_ID      = 6;
    private static final int TRASH_EMPTY_TASK_ID            = 7;

    /**
     * Filter kinds for createFilter; both produce the same ACCOUNT_LOGIN key.
     */
    private static final int FILTER_TYPE_FOLDER   = 1;
    private static final int FILTER_TYPE_VOICEMAIL = 2;
    /**
     * Pages count from zero: the first-page load stores this value, and each next-page load
     * requests the stored page plus one.
     */
    private static final int FIRST_PAGE = 0;

}

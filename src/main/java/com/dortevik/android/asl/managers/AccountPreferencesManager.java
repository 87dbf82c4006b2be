/*
 * Serves the signed-in account's voicemail, blacklist, call forwarding, privacy and system
 * settings by reading and writing them through the web API manager and mirroring each result into
 * model storage as an offline cache. Each blocking getter fetches from the web API, converts with
 * AccountPreferencesConverter, stamps the account login, stores the model and returns it, and
 * falls back to the stored copy when the web call throws; the Local getters read storage only. The
 * Async variants hand a Runnable to the base class's performTaskAsync under a task ID; the
 * Runnable calls the blocking method and posts the outcome through the notification manager, with
 * any payload under the bundle key "data". Collaborators are looked up by name from ServiceManager
 * on every call, and the class declares no instance fields, so every method reads the current
 * account afresh.
 */
package com.dortevik.android.asl.managers;

import android.content.Context;
import android.os.Bundle;

import com.dortevik.android.asl.managers.converters.AccountPreferencesConverter;
import com.dortevik.android.asl.managers.interfaces.IAccountPreferencesManager;
import com.dortevik.android.asl.managers.interfaces.INotificationManager;
import com.dortevik.android.asl.models.ModelInterface;
import com.dortevik.android.asl.models.accountprefs.BlacklistsPreferencesModel;
import com.dortevik.android.asl.models.accountprefs.CallForwardingPreferencesModel;
import com.dortevik.android.asl.models.accountprefs.PrivacyPreferencesModel;
import com.dortevik.android.asl.models.accountprefs.SystemPreferencesModel;
import com.dortevik.android.asl.models.accountprefs.VoicemailPreferencesModel;
import com.dortevik.android.asl.models.webapi.HomeBlacklistModel;
import com.dortevik.android.asl.models.webapi.HomeCallforwardingListModel;
import com.dortevik.android.asl.models.webapi.HomePrivacyModel;
import com.dortevik.android.asl.models.webapi.HomeSystemSettingsModel;
import com.dortevik.android.asl.models.webapi.HomeVoicemailSettingsModel;
import com.dortevik.android.asl.network.exceptions.NetworkException;
import com.dortevik.android.asl.utils.ASLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache rows are written under the ACCOUNT_ID condition alone, except call forwarding rows, which
 * add a NUMBER condition so that each forwarded number of one account is stored as its own row.
 */
public class AccountPreferencesManager extends AbsManager implements IAccountPreferencesManager {
    // Async tasks identifiers.
    private static final int VOICEMAILS_UPDATE_TASK_ID = 1;
    private static final int BLACKLIST_UPDATE_TASK_ID = 2;
    private static final int CALLFORWARD_UPDATE_TASK_ID = 3;
    private static final int PRIVACY_UPDATE_TASK_ID = 4;
    private static final int SYSTEM_UPDATE_TASK_ID = 5;

    /**
     * Read task IDs sit ten above the update ID for the same area (voicemail 1 and 11, system 5
     * and 15); 16 and 17 have no matching update task in this class.
     */
    private static final int VOICEMAILS_GET_TASK_ID = 11;
    private static final int BLACKLIST_GET_TASK_ID = 12;
    private static final int CALLFORWARD_GET_TASK_ID = 13;
    private static final int PRIVACY_GET_TASK_ID = 14;
    private static final int SYSTEM_GET_TASK_ID = 15;
    private static final int ALL_CALLFORWARD_GET_TASK_ID = 16;
    private static final int PRIVACY_NUMBERS_GET_TASK_ID = 17;

    /**
     * Only passes the context to AbsManager; the web API, storage, notification and account
     * managers are resolved later, inside each method that needs them.
     */
    public AccountPreferencesManager(Context context) {
        super(context);
    }


    /**
     * Returns fresh settings when the web call succeeds and otherwise the cached copy, which
     * getVoicemailPreferencesLocal replaces with a newly constructed model when nothing is stored,
     * so both the success path and the exception paths hand the caller a model, and the return
     * value alone does not show whether it came from the network.
     */
    @Override
    public VoicemailPreferencesModel getVoicemailPreferences() {
        // Looked up before the try so that the NetworkException handler has it at hand for the
        // error notification.
        NotificationManager notificationManager =
                (NotificationManager) ServiceManager.getInstance().getManager("notification");
        // Read once up front for the model's account ID; the storage conditions built by
        // getConditions look the login up again on their own.
        String accountNum = getCurrentAccountNumber();
        VoicemailPreferencesModel voicemailPreferencesModel;

        try {
            HomeWebAPIManager webAPIManager = (HomeWebAPIManager) ServiceManager.getInstance().getManager("web_api");
            HomeVoicemailSettingsModel webModel = webAPIManager.getVoicemailSettings();
            voicemailPreferencesModel = AccountPreferencesConverter.getVoicemailPreferencesModelFromWebModel(webModel);
            // Stamped before storing so that the cached model carries the account it belongs to,
            // next to the ACCOUNT_ID condition handed to storage.
            voicemailPreferencesModel.setAccountID(accountNum);
            // Storing runs only after both the fetch and the conversion have returned, so a failed
            // fetch leaves the previously cached row in place for the fallback below.
            storeModelLocal(voicemailPreferencesModel, getConditions("ACCOUNT_ID"));
            return voicemailPreferencesModel;
        } catch (NetworkException ex) {
            ASLog.e("Can't receive data from WebAPI. Using local cache.", ex);
            notificationManager.postNotification(INotificationManager.NotificationType.ACCOUNT_PREFERENCES_VOICEMAIL_ERROR);
        } catch (IOException ex) {
            ASLog.e("Can't receive data from WebAPI. Using local cache.", ex);
        }
        // Reached only through one of the two catch blocks, since the try block returns on
        // success.
        voicemailPreferencesModel = getVoicemailPreferencesLocal();
        return voicemailPreferencesModel;
    }

    /**
     * Runs getVoicemailPreferences inside the task registered under VOICEMAILS_GET_TASK_ID and
     * reports its outcome as a notification instead of a return value.
     */
    @Override
    public void getVoicemailPreferencesAsync() {
        performTaskAsync(VOICEMAILS_GET_TASK_ID, new Runnable() {
            @Override
            public void run() {
                VoicemailPreferencesModel model = getVoicemailPreferences();
                Bundle voicemailPrefBundle = new Bundle();
                // The model is stored as a Parcelable under "data"; every async getter and every
                // save notification in this class uses that key for its payload.
                voicemailPrefBundle.putParcelable("data", model);
                NotificationManager notificationManager =
                        (NotificationManager) ServiceManager.getInstance().
                                getManager("notification");
                // VOICEMAIL_RECEIVED is posted whether the model came from the network or from the
                // cache, so a network failure produces an error notification first and then this
                // one.
                notificationManager
                        .postNotification
                                (
                                        INotificationManager.NotificationType.
                                                ACCOUNT_PREFERENCES_VOICEMAIL_RECEIVED,
                                        voicemailPrefBundle
                                );
            }
        });
    }

    /**
     * Reads storage only: no network access and no notifications, which is why the error handlers
     * elsewhere use it to build their payloads.
     */
    @Override
    public VoicemailPreferencesModel getVoicemailPreferencesLocal() {
        String accountNum = getCurrentAccountNumber();
        ModelStorageManager storageManager =
                (ModelStorageManager) ServiceManager.getInstance().
                        getManager("model_storage");
        // Only rows stored for the current account's login match, so after an account switch a
        // different cached row, or none, comes back.
        Map<String, String> filter = new HashMap<String, String>();
        filter.put("ACCOUNT_ID", accountNum);
        ArrayList<ModelInterface> results =
                storageManager.getCollectionFiltered
                        (
                                new VoicemailPreferencesModel(),
                                filter
                        );
        // With several matches the first one is taken; with none a newly constructed
        // VoicemailPreferencesModel is returned and nothing is written to storage for it.
        return results.size() > 0 ?
                (VoicemailPreferencesModel) results.get(0) : new VoicemailPreferencesModel();
    }

    /**
     * Same fetch, cache and fallback flow as getVoicemailPreferences, with one extra path: when
     * the converter yields null, the method neither stores nor notifies and falls through to the
     * cached copy.
     */
    @Override
    public BlacklistsPreferencesModel getBlacklistsPreferences() {
        NotificationManager notificationManager =
                (NotificationManager) ServiceManager.getInstance().
                        getManager("notification");
        String accountNum = getCurrentAccountNumber();
        BlacklistsPreferencesModel blacklistPreferencesModel;
        try {
            HomeWebAPIManager webAPIManager = (HomeWebAPIManager) ServiceManager.getInstance().
                    getManager("web_api");
            HomeBlacklistModel webModel = webAPIManager.getBlacklistSettings();
            blacklistPreferencesModel = AccountPreferencesConverter.
                    getBlacklistPreferencesModelFromWebModel(webModel);
            // A null conversion skips the store, so the existing cached row is not overwritten by
            // an empty result.
            if (blacklistPreferencesModel != null) {
                blacklistPreferencesModel.setAccountID(accountNum);
                storeModelLocal(blacklistPreferencesModel, getConditions("ACCOUNT_ID"));
                return blacklistPreferencesModel;
            }
        } catch (NetworkException ex) {
            // Only the NetworkException branch posts BLACKLISTS_ERROR; the IOException branch
            // below just logs before the same fallback.
            ASLog.e("Can't receive data from WebAPI. Using local cache.", ex);
            notificationManager.postNotification(INotificationManager.NotificationType.ACCOUNT_PREFERENCES_BLACKLISTS_ERROR);
        } catch (IOException ex) {
            ASLog.e("Can't receive data from WebAPI. Using local cache.", ex);
        }
        blacklistPreferencesModel = getBlacklistsPreferencesLocal();
        return blacklistPreferencesModel;
    }

    /**
     * Wraps getBlacklistsPreferences in the task under BLACKLIST_GET_TASK_ID and posts
     * BLACKLISTS_RECEIVED with the resulting model, fresh or cached, under "data".
     */
    @Override
    public void getBlacklistsPreferencesAsync() {
        performTaskAsync(BLACKLIST_GET_TASK_ID, new Runnable() {
            @Override
            public void run() {
                BlacklistsPreferencesModel model = getBlacklistsPreferences();
                Bundle blacklistPrefBundle = new Bundle();
                blacklistPrefBundle.putParcelable("data", model);
                NotificationManager notificationManager =
                        (NotificationManager) ServiceManager.getInstance().
                                getManager("notification");
                notificationManager
                        .postNotification
                                (
                                        INotificationManager.NotificationType.
                                                ACCOUNT_PREFERENCES_BLACKLISTS_RECEIVED,
                                        blacklistPrefBundle
                                );
            }
        });
    }

    /**
     * Returns the first stored blacklist row for the current account, or a new empty
     * BlacklistsPreferencesModel when none exists.
     */
    @Override
    public BlacklistsPreferencesModel getBlacklistsPreferencesLocal() {
        String accountNum = getCurrentAccountNumber();
        ModelStorageManager storageManager =
                (ModelStorageManager) ServiceManager.getInstance().
                        getManager("model_storage");
        Map<String, String> filter = new HashMap<String, String>();
        filter.put("ACCOUNT_ID", accountNum);
        ArrayList<ModelInterface> results =
                storageManager.getCollectionFiltered
                        (
                                new BlacklistsPreferencesModel(),
                                filter
                        );
        return results.size() > 0 ?
                (BlacklistsPreferencesModel) results.get(0) : new BlacklistsPreferencesModel();
    }

    /**
     * Fetches the whole call forwarding list from the web API and lets the converter pick out the
     * entry for number; when the converter returns null the method skips caching, posts nothing
     * and returns the stored row for that number instead.
     */
    @Override
    public CallForwardingPreferencesModel getCallForwardingPreferences(final String number) {
        NotificationManager notificationManager =
                (NotificationManager) ServiceManager.getInstance().
                        getManager("notification");
        String accountNum = getCurrentAccountNumber();
        CallForwardingPreferencesModel callForwardingPreferencesModel;
        try {
            HomeWebAPIManager webAPIManager = (HomeWebAPIManager) ServiceManager.getInstance().getManager("web_api");
            HomeCallforwardingListModel webModel = webAPIManager.getCallforwardingSettings();
            callForwardingPreferencesModel = AccountPreferencesConverter.getCallForwardingPreferencesFromWebModel(webModel, number);
            if (callForwardingPreferencesModel != null) {
                callForwardingPreferencesModel.setAccountID(accountNum);
                // The NUMBER condition comes from the converted model, not from the number
                // argument, so the row is filed under whatever number the converter put on the
                // model.
                storeModelLocal(callForwardingPreferencesModel, getCallForwardConditions(callForwardingPreferencesModel));
                return callForwardingPreferencesModel;
            }
        } catch (NetworkException ex) {
            ASLog.e("Can't receive data from WebAPI. Using local cache.", ex);
            // Shares CALL_FORWARDING_ERROR with getAllCallForwardingPreferences, so the error type
            // alone does not tell which of the two requests failed.
            notificationManager.postNotification(INotificationManager.NotificationType.ACCOUNT_PREFERENCES_CALL_FORWARDING_ERROR);
        } catch (IOException ex) {
            ASLog.e("Can't receive data from WebAPI. Using local cache.", ex);
        }
        // The fallback is filtered by the same account and number, so it looks only for the cached
        // entry of the number asked for.
        callForwardingPreferencesModel = getCallForwardingPreferencesLocal(number);
        return callForwardingPreferencesModel;
    }

    /**
     * number is captured by the anonymous Runnable, which is why the parameter is final.
     */
    @Override
    public void getCallForwardingPreferencesAsync(final String number) {
        performTaskAsync(CALLFORWARD_GET_TASK_ID, new Runnable() {
            @Override
            public void run() {
                CallForwardingPreferencesModel model = getCallForwardingPreferences(number);
                Bundle cfPrefBundle = new Bundle();
                cfPrefBundle.putParcelable("data", model);
                NotificationManager notificationManager =
                        (NotificationManager) ServiceManager.getInstance().
                                getManager("notification");
                // Posts CALL_FORWARDING_RECEIVED with a single model;
                // getAllCallForwardingPreferencesAsync posts the same type with a list under the
                // same key, so a listener has to check what "data" actually holds.
                notificationManager
                        .postNotification
                                (
                                        INotificationManager.NotificationType.
                                                ACCOUNT_PREFERENCES_CALL_FORWARDING_RECEIVED,
                                        cfPrefBundle
                                );
            }
        });
    }

    /**
     * Both conditions must match; an empty result yields a new CallForwardingPreferencesModel
     * rather than null.
     */
    @Override
    public CallForwardingPreferencesModel getCallForwardingPreferencesLocal(final String number) {
        String accountNum = getCurrentAccountNumber();
        ModelStorageManager storageManager =
                (ModelStorageManager) ServiceManager.getInstance().
                        getManager("model_storage");
        Map<String, String> filter = new HashMap<String, String>();
        filter.put("ACCOUNT_ID", accountNum);
        filter.put("NUMBER", number);
        ArrayList<ModelInterface> results =
                storageManager.getCollectionFiltered
                        (
                                new CallForwardingPreferencesModel(),
                                filter
                        );
        return results.size() > 0 ?
                (CallForwardingPreferencesModel) results.get(0) : new CallForwardingPreferencesModel();
    }

    /**
     * Converts the full web list into one model per forwarded number, stamps each with the login
     * and caches each under its own ACCOUNT_ID plus NUMBER conditions before returning the whole
     * list.
     */
    @Override
    public List<CallForwardingPreferencesModel> getAllCallForwardingPreferences() {
        NotificationManager notificationManager =
                (NotificationManager) ServiceManager.getInstance().
                        getManager("notification");
        String accountNum = getCurrentAccountNumber();
        List<CallForwardingPreferencesModel> allCallForwardingPreferencesModel;
        try {
            HomeWebAPIManager webAPIManager = (HomeWebAPIManager) ServiceManager.getInstance().
                    getManager("web_api");
            HomeCallforwardingListModel webModel = webAPIManager.getCallforwardingSettings();
            allCallForwardingPreferencesModel = AccountPreferencesConverter.getAllCallForwardingPreferencesFromWebModel(webModel);
            if (allCallForwardingPreferencesModel != null) {
                // Each entry is written separately: for a list of two numbers the loop makes two
                // storeModelLocal calls with two distinct condition maps.
                for (CallForwardingPreferencesModel apModel : allCallForwardingPreferencesModel) {
                    apModel.setAccountID(accountNum);
                    storeModelLocal(apModel, getCallForwardConditions(apModel));
                }
                // A non-null but empty converted list returns here as an empty list; only a null
                // list falls through to the cache.
                return allCallForwardingPreferencesModel;
            }
        } catch (NetworkException ex) {
            ASLog.e("Can't receive data from WebAPI. Using local cache.", ex);
            notificationManager.postNotification(INotificationManager.NotificationType.ACCOUNT_PREFERENCES_CALL_FORWARDING_ERROR);
        } catch (IOException ex) {
            ASLog.e("Can't receive data from WebAPI. Using local cache.", ex);
        }
        // The fallback comes from storage filtered by account only, so it holds every cached
        // number for this account and is empty when nothing has been cached yet.
        allCallForwardingPreferencesModel = getAllCallForwardingPreferencesLocal();
        return allCallForwardingPreferencesModel;
    }

    /**
     * Runs in the task under ALL_CALLFORWARD_GET_TASK_ID and reuses the single-entry RECEIVED
     * notification type for the whole list.
     */
    @Override
    public void getAllCallForwardingPreferencesAsync() {
        performTaskAsync(ALL_CALLFORWARD_GET_TASK_ID, new Runnable() {
            @Override
            public void run() {
                // getAllCallForwardingPreferences is declared to return a List, and the cast to
                // ArrayList is what putParcelableArrayList requires.
                ArrayList<CallForwardingPreferencesModel> collection = (ArrayList<CallForwardingPreferencesModel>) getAllCallForwardingPreferences();
                Bundle cfPrefBundle = new Bundle();
                cfPrefBundle.putParcelableArrayList("data", collection);
                NotificationManager notificationManager =
                        (NotificationManager) ServiceManager.getInstance().
                                getManager("notification");
                notificationManager
                        .postNotification
                                (
                                        INotificationManager.NotificationType.
                                                ACCOUNT_PREFERENCES_CALL_FORWARDING_RECEIVED,
                                        cfPrefBundle
                                );
            }
        });
    }

    /**
     * Unlike the single-item local getters, returns the storage result itself, so no match gives
     * an empty list rather than a blank model.
     */
    @Override
    public ArrayList<CallForwardingPreferencesModel> getAllCallForwardingPreferencesLocal() {
        String accountNum = getCurrentAccountNumber();
        ModelStorageManager storageManager =
                (ModelStorageManager) ServiceManager.getInstance().
                        getManager("model_storage");
        Map<String, String> filter = new HashMap<String, String>();
        filter.put("ACCOUNT_ID", accountNum);
        ArrayList<ModelInterface> results =
                storageManager.getCollectionFiltered
                        (
                                new CallForwardingPreferencesModel(),
                                filter
                        );
        // The cast through ArrayList<?> reinterprets the same list without copying or checking its
        // elements; it relies on storage returning only CallForwardingPreferencesModel items for
        // that prototype.
        return (ArrayList<CallForwardingPreferencesModel>) (ArrayList<?>) results;
    }

    /**
     * Same fetch, cache and fallback flow as getVoicemailPreferences; a NetworkException posts
     * PRIVACY_ERROR and an IOException only logs.
     */
    @Override
    public PrivacyPreferencesModel getPrivacyPreferences() {
        NotificationManager notificationManager =
                (NotificationManager) ServiceManager.getInstance().
                        getManager("notification");
        String accountNum = getCurrentAccountNumber();
        PrivacyPreferencesModel privacyPreferencesModel;
        try {
            HomeWebAPIManager webAPIManager = (HomeWebAPIManager) ServiceManager.getInstance().
                    getManager("web_api");
            HomePrivacyModel webModel = webAPIManager.getPrivacy();
            privacyPreferencesModel = AccountPreferencesConverter.
                    getPrivacyPreferencesModelFromWebModel(webModel);
            // The account ID is set on the converted model before it is stored, as in every other
            // getter.
            privacyPreferencesModel.setAccountID(accountNum);
            storeModelLocal(privacyPreferencesModel, getConditions("ACCOUNT_ID"));
            return privacyPreferencesModel;
        } catch (NetworkException ex) {
            ASLog.e("Can't receive data from WebAPI. Using local cache.", ex);
            notificationManager.postNotification(INotificationManager.NotificationType.ACCOUNT_PREFERENCES_PRIVACY_ERROR);
        } catch (IOException ex) {
            ASLog.e("Can't receive data from WebAPI. Using local cache.", ex);
        }
        privacyPreferencesModel = getPrivacyPreferencesLocal();
        return privacyPreferencesModel;
    }

    /**
     * Wraps getPrivacyPreferences in the task under PRIVACY_GET_TASK_ID and posts PRIVACY_RECEIVED
     * with the resulting model under "data".
     */
    @Override
    public void getPrivacyPreferencesAsync() {
        performTaskAsync(PRIVACY_GET_TASK_ID, new Runnable() {
            @Override
            public void run() {
                PrivacyPreferencesModel model = getPrivacyPreferences();
                Bundle privacyPrefBundle = new Bundle();
                privacyPrefBundle.putParcelable("data", model);
                NotificationManager notificationManager =
                        (NotificationManager) ServiceManager.getInstance().
                                getManager("notification");
                notificationManager
                        .postNotification
                                (
                                        INotificationManager.NotificationType.
                                                ACCOUNT_PREFERENCES_PRIVACY_RECEIVED,
                                        privacyPrefBundle
                                );
            }
        });
    }

    /**
     * Returns the first stored privacy row for the current account, or a new
     * PrivacyPreferencesModel when none exists; getPrivacyNumbers also reads its fallback from
     * here.
     */
    @Override
    public PrivacyPreferencesModel getPrivacyPreferencesLocal() {
        String accountNum = getCurrentAccountNumber();
        ModelStorageManager storageManager =
                (ModelStorageManager) ServiceManager.getInstance().
                        getManager("model_storage");
        Map<String, String> filter = new HashMap<String, String>();
        filter.put("ACCOUNT_ID", accountNum);
        ArrayList<ModelInterface> results =
                storageManager.getCollectionFiltered
                        (
                                new PrivacyPreferencesModel(),
                                filter
                        );
        return results.size() > 0 ?
                (PrivacyPreferencesModel) results.get(0) : new PrivacyPreferencesModel();
    }

    /**
     * Collects the phone numbers returned by the web API's getPrivacyNumbers as plain strings. On
     * a null response, a NetworkException or an IOException it instead appends the outbound caller
     * ID from the cached privacy model, so the fallback result holds the locally known number.
     * Nothing here is written to storage.
     */
    private ArrayList<String> getPrivacyNumbers() {
        // Resolved before the try, while the notification manager is looked up only inside the
        // NetworkException handler that needs it.
        HomeWebAPIManager webAPIManager = (HomeWebAPIManager) ServiceManager.getInstance().
                getManager("web_api");
        ArrayList<String> result = new ArrayList<String>();
        try {
            HomePrivacyModel.HomePrivacyNumbersModel numbersModel = webAPIManager.getPrivacyNumbers();
            if (numbersModel != null) {
                // Keeps only each entry's phone number string, in the order the response lists
                // them.
                for (HomePrivacyModel.HomePrivacyNumbersModel.PhoneNumber number
                        : numbersModel.getPhoneNumbers()) {
                    result.add(number.getPhoneNumber());
                }
                // A non-null response with no phone numbers still returns here, giving an empty
                // list with no fallback.
                return result;
            }
        } catch (NetworkException e) {
            ASLog.e("Can't receive data from WebAPI. Using local cache.", e);
            NotificationManager notificationManager =
                    (NotificationManager) ServiceManager.getInstance().
                            getManager("notification");
            // Reuses PRIVACY_ERROR, the same type getPrivacyPreferences posts, so listeners cannot
            // tell from the type which privacy request failed.
            notificationManager.postNotification(INotificationManager.NotificationType.ACCOUNT_PREFERENCES_PRIVACY_ERROR);
        } catch (IOException e) {
            ASLog.e("Can't receive data from WebAPI. Using local cache.", e);
        }

        // Reached on a null response or either exception; when nothing is cached,
        // getPrivacyPreferencesLocal returns a newly constructed model and the appended value is
        // whatever that model reports.
        result.add(getPrivacyPreferencesLocal().getOutboundCallerIDNumber());
        return result;

    }

    /**
     * Posts PRIVACY_GET_NUMBERS with the strings under "data" via putStringArrayList, the only
     * async getter here whose payload is strings rather than Parcelables.
     */
    @Override
    public void getPrivacyNumbersAsync() {
        performTaskAsync(PRIVACY_NUMBERS_GET_TASK_ID, new Runnable() {
            @Override
            public void run() {
                ArrayList<String> numbers = getPrivacyNumbers();
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("data", numbers);
                NotificationManager notificationManager =
                        (NotificationManager) ServiceManager.getInstance().
                                getManager("notification");
                notificationManager
                        .postNotification
                                (
                                        INotificationManager.NotificationType.
                                                ACCOUNT_PREFERENCES_PRIVACY_GET_NUMBERS,
                                        bundle
                                );
            }
        });
    }

    /**
     * Same fetch, cache and fallback flow as getVoicemailPreferences; a NetworkException posts
     * SYSTEM_ERROR and an IOException only logs.
     */
    @Override
    public SystemPreferencesModel getSystemPreferences() {
        NotificationManager notificationManager =
                (NotificationManager) ServiceManager.getInstance().
                        getManager("notification");
        String accountNum = getCurrentAccountNumber();
        SystemPreferencesModel systemPreferencesModel;
        try {
            HomeWebAPIManager webAPIManager = (HomeWebAPIManager) ServiceManager.getInstance().
                    getManager("web_api");
            HomeSystemSettingsModel webModel = webAPIManager.getSystemSettings();
            systemPreferencesModel = AccountPreferencesConverter.
                    getSystemPreferencesModelFromWebModel(webModel);
            systemPreferencesModel.setAccountID(accountNum);
            storeModelLocal(systemPreferencesModel, getConditions("ACCOUNT_ID"));
            return systemPreferencesModel;
        } catch (NetworkException ex) {
            ASLog.e("Can't receive data from WebAPI. Using local cache.", ex);
            notificationManager.postNotification(INotificationManager.NotificationType.ACCOUNT_PREFERENCES_SYSTEM_ERROR);
        } catch (IOException ex) {
            ASLog.e("Can't receive data from WebAPI. Using local cache.", ex);
        }
        systemPreferencesModel = getSystemPreferencesLocal();
        return systemPreferencesModel;
    }

    /**
     * Wraps getSystemPreferences in the task under SYSTEM_GET_TASK_ID and posts SYSTEM_RECEIVED
     * with the resulting model under "data".
     */
    @Override
    public void getSystemPreferencesAsync() {
        performTaskAsync(SYSTEM_GET_TASK_ID, new Runnable() {
            @Override
            public void run() {
                SystemPreferencesModel model = getSystemPreferences();
                Bundle systemPrefBundle = new Bundle();
                systemPrefBundle.putParcelable("data", model);
                NotificationManager notificationManager =
                        (NotificationManager) ServiceManager.getInstance().
                                getManager("notification");
                notificationManager
                        .postNotification
                                (
                                        INotificationManager.NotificationType.
                                                ACCOUNT_PREFERENCES_SYSTEM_RECEIVED,
                                        systemPrefBundle
                                );
            }
        });
    }

    /**
     * Returns the first stored system settings row for the current account, or a new
     * SystemPreferencesModel when none exists.
     */
    @Override
    public SystemPreferencesModel getSystemPreferencesLocal() {
        String accountNum = getCurrentAccountNumber();
        ModelStorageManager storageManager =
                (ModelStorageManager) ServiceManager.getInstance().
                        getManager("model_storage");
        Map<String, String> filter = new HashMap<String, String>();
        filter.put("ACCOUNT_ID", accountNum);
        ArrayList<ModelInterface> results =
                storageManager.getCollectionFiltered
                        (
                                new SystemPreferencesModel(),
                                filter
                        );
        return results.size() > 0 ?
                (SystemPreferencesModel) results.get(0) : new SystemPreferencesModel();
    }

    /**
     * Pushes an edited voicemail model to the web API and, only once that call returns, caches it
     * and posts VOICEMAIL_SAVED without a payload. The caller's model is changed in place by
     * setAccountID.
     */
    @Override
    public void updateVoicemailPreferences(final VoicemailPreferencesModel model) {
        NotificationManager notificationManager =
                (NotificationManager) ServiceManager.getInstance()
                        .getManager("notification");
        String accountNum = getCurrentAccountNumber();
        // Created before the try because both catch blocks fill it with the cached model.
        Bundle prefBundle = new Bundle();
        try {
            HomeWebAPIManager webAPIManager =
                    (HomeWebAPIManager) ServiceManager.getInstance().
                            getManager("web_api");
            model.setAccountID(accountNum);
            HomeVoicemailSettingsModel voicemailSettings =
                    AccountPreferencesConverter.getWebModelFromVoicemailPreferences(model);
            // A null conversion skips the web call, the cache write and every notification, so
            // listeners hear nothing back for that update.
            if (voicemailSettings != null) {
                webAPIManager.setVoicemailSettings(voicemailSettings);
                // Caching after the web call means a failed save leaves the previously cached copy
                // as it was.
                storeModelLocal(model, getConditions("ACCOUNT_ID"));
                notificationManager
                        .postNotification
                                (
                                        INotificationManager.NotificationType.
                                                ACCOUNT_PREFERENCES_VOICEMAIL_SAVED
                                );
            }
        } catch (NetworkException ex) {
            ASLog.e("Can't save data to WebAPI.", ex);
            // Because storing was skipped, the model sent here is the last cached version, not the
            // edit that failed to save.
            prefBundle.putParcelable("data", getVoicemailPreferencesLocal());
            notificationManager
                    .postNotification
                            (
                                    INotificationManager.NotificationType.
                                            ACCOUNT_PREFERENCES_VOICEMAIL_SAVE_ERROR,
                                    prefBundle
                            );
        } catch (IOException ex) {
            // An IOException maps to VOICEMAIL_IO_ERROR, a separate type from the network
            // SAVE_ERROR, with the same cached payload.
            ASLog.e("Can't save data to WebAPI.", ex);
            prefBundle.putParcelable("data", getVoicemailPreferencesLocal());
            notificationManager
                    .postNotification
                            (
                                    INotificationManager.NotificationType.
                                            ACCOUNT_PREFERENCES_VOICEMAIL_IO_ERROR,
                                    prefBundle
                            );
        }
    }

    /**
     * Captures model for the task under VOICEMAILS_UPDATE_TASK_ID; the outcome arrives only as the
     * notifications updateVoicemailPreferences posts.
     */
    @Override
    public void updateVoicemailPreferencesAsync(final VoicemailPreferencesModel model) {
        performTaskAsync(VOICEMAILS_UPDATE_TASK_ID, new Runnable() {
            @Override
            public void run() {
                updateVoicemailPreferences(model);
            }
        });
    }

    /**
     * Sends only the list taken from the converted web model through setBlacklistSettings, then
     * caches the whole model and posts BLACKLISTS_SAVED; the converted model is used directly,
     * with no null branch around it.
     */
    @Override
    public void updateBlacklistsPreferences(final BlacklistsPreferencesModel model) {
        NotificationManager notificationManager =
                (NotificationManager) ServiceManager.getInstance()
                        .getManager("notification");
        String accountNum = getCurrentAccountNumber();
        Bundle prefBundle = new Bundle();
        try {
            HomeWebAPIManager webAPIManager =
                    (HomeWebAPIManager) ServiceManager.getInstance().
                            getManager("web_api");
            model.setAccountID(accountNum);
            HomeBlacklistModel blacklistSettings =
                    AccountPreferencesConverter.
                            getWebModelFromBlacklistsPreferences(model);

            // The web call takes the value of getBlacklist() rather than the whole
            // HomeBlacklistModel.
            webAPIManager.
                    setBlacklistSettings(blacklistSettings.getBlacklist());

            // Runs only after setBlacklistSettings returns, so a failed save leaves the cached
            // blacklist row unchanged.
            storeModelLocal(model, getConditions("ACCOUNT_ID"));
            notificationManager
                    .postNotification
                            (
                                    INotificationManager.NotificationType.
                                            ACCOUNT_PREFERENCES_BLACKLISTS_SAVED
                            );
        } catch (NetworkException ex) {
            ASLog.e("Can't save data to WebAPI.", ex);
            // The payload is the cached blacklist, which at this point still holds the last
            // successfully stored version.
            prefBundle.putParcelable("data", getBlacklistsPreferencesLocal());
            notificationManager
                    .postNotification
                            (
                                    INotificationManager.NotificationType.
                                            ACCOUNT_PREFERENCES_BLACKLISTS_SAVE_ERROR,
                                    prefBundle
                            );
        } catch (IOException ex) {
            // An IOException maps to BLACKLISTS_IO_ERROR, distinct from the network SAVE_ERROR,
            // with the same cached payload.
            ASLog.e("Can't save data to WebAPI.", ex);
            prefBundle.putParcelable("data", getBlacklistsPreferencesLocal());
            notificationManager
                    .postNotification
                            (
                                    INotificationManager.NotificationType.
                                            ACCOUNT_PREFERENCES_BLACKLISTS_IO_ERROR,
                                    prefBundle
                            );
        }
    }

    /**
     * Captures model for the task under BLACKLIST_UPDATE_TASK_ID; the outcome arrives only as
     * notifications.
     */
    @Override
    public void updateBlacklistsPreferencesAsync(final BlacklistsPreferencesModel model) {
        performTaskAsync(BLACKLIST_UPDATE_TASK_ID, new Runnable() {
            @Override
            public void run() {
                updateBlacklistsPreferences(model);
            }
        });
    }

    /**
     * Converts the single entry to the web format, sends it, then caches it under its ACCOUNT_ID
     * plus NUMBER conditions and posts CALL_FORWARDING_SAVED without a payload.
     */
    @Override
    public void updateCallForwardingPreferences(final CallForwardingPreferencesModel model) {
        NotificationManager notificationManager =
                (NotificationManager) ServiceManager.getInstance()
                        .getManager("notification");
        String accountNum = getCurrentAccountNumber();
        Bundle prefBundle = new Bundle();
        try {
            HomeWebAPIManager webAPIManager =
                    (HomeWebAPIManager) ServiceManager.getInstance().
                            getManager("web_api");
            model.setAccountID(accountNum);
            webAPIManager.setCallforwardingSettings
                    (
                            AccountPreferencesConverter.
                                    getWebModelFromCallForwardingPreferences(model)
                    );
            // Keyed by the model's own number, so saving one forwarded number does not touch the
            // cached rows of other numbers.
            storeModelLocal(model, getCallForwardConditions(model));
            notificationManager
                    .postNotification
                            (
                                    INotificationManager.NotificationType.
                                            ACCOUNT_PREFERENCES_CALL_FORWARDING_SAVED
                            );
        } catch (NetworkException ex) {
            ASLog.e("Can't save data to WebAPI.", ex);
            // Error payloads carry every cached call forwarding entry for the account as a
            // Parcelable list, not only the entry being saved.
            prefBundle.putParcelableArrayList("data", getAllCallForwardingPreferencesLocal());
            notificationManager
                    .postNotification
                            (
                                    INotificationManager.NotificationType.
                                            ACCOUNT_PREFERENCES_CALL_FORWARDING_SAVE_ERROR,
                                    prefBundle
                            );
        } catch (IOException ex) {
            // An IOException maps to CALL_FORWARDING_IO_ERROR with the same full cached list as
            // the network error.
            ASLog.e("Can't save data to WebAPI.", ex);
            prefBundle.putParcelableArrayList("data", getAllCallForwardingPreferencesLocal());
            notificationManager
                    .postNotification
                            (
                                    INotificationManager.NotificationType.
                                            ACCOUNT_PREFERENCES_CALL_FORWARDING_IO_ERROR,
                                    prefBundle
                            );
        }
    }

    /**
     * Captures model for the task under CALLFORWARD_UPDATE_TASK_ID; the outcome arrives only as
     * notifications.
     */
    @Override
    public void updateCallForwardingPreferencesAsync(final CallForwardingPreferencesModel model) {
        performTaskAsync(CALLFORWARD_UPDATE_TASK_ID, new Runnable() {
            @Override
            public void run() {
                updateCallForwardingPreferences(model);
            }
        });
    }

    /**
     * Same save flow as updateVoicemailPreferences: set the account ID, convert, send, cache and
     * post PRIVACY_SAVED, with the cached model attached to either error notification.
     */
    @Override
    public void updatePrivacyPreferences(final PrivacyPreferencesModel model) {
        NotificationManager notificationManager =
                (NotificationManager) ServiceManager.getInstance()
                        .getManager("notification");
        String accountNum = getCurrentAccountNumber();
        Bundle prefBundle = new Bundle();
        try {
            HomeWebAPIManager webAPIManager =
                    (HomeWebAPIManager) ServiceManager.getInstance().
                            getManager("web_api");
            model.setAccountID(accountNum);
            HomePrivacyModel homeModel =
                    AccountPreferencesConverter.getWebModelPrivacyPreferences(model);
            // A null conversion skips the web call, the cache write and all notifications.
            if (homeModel != null) {
                webAPIManager.setPrivacy(homeModel);
                storeModelLocal(model, getConditions("ACCOUNT_ID"));
                notificationManager
                        .postNotification
                                (
                                        INotificationManager.NotificationType.
                                                ACCOUNT_PREFERENCES_PRIVACY_SAVED
                                );
            }
        } catch (NetworkException ex) {
            ASLog.e("Can't save data to WebAPI.", ex);
            // The payload is the cached privacy model, still holding the last stored settings
            // since storing was skipped.
            prefBundle.putParcelable("data", getPrivacyPreferencesLocal());
            notificationManager
                    .postNotification
                            (
                                    INotificationManager.NotificationType.
                                            ACCOUNT_PREFERENCES_PRIVACY_SAVE_ERROR,
                                    prefBundle
                            );
        } catch (IOException ex) {
            // An IOException maps to PRIVACY_IO_ERROR with the same cached payload.
            ASLog.e("Can't save data to WebAPI.", ex);
            prefBundle.putParcelable("data", getPrivacyPreferencesLocal());
            notificationManager
                    .postNotification
                            (
                                    INotificationManager.NotificationType.
                                            ACCOUNT_PREFERENCES_PRIVACY_IO_ERROR,
                                    prefBundle
                            );
        }
    }

    /**
     * Captures model for the task under PRIVACY_UPDATE_TASK_ID; the outcome arrives only as
     * notifications.
     */
    @Override
    public void updatePrivacyPreferencesAsync(final PrivacyPreferencesModel model) {
        performTaskAsync(PRIVACY_UPDATE_TASK_ID, new Runnable() {
            @Override
            public void run() {
                updatePrivacyPreferences(model);
            }
        });
    }

    /**
     * On success the saved model is echoed back under "data" with SYSTEM_SAVED. A
     * NetworkException or an IOException posts SYSTEM_SAVE_ERROR, and that error carries no
     * bundle.
     */
    @Override
    public void updateSystemPreferences(final SystemPreferencesModel model) {
        NotificationManager notificationManager =
                (NotificationManager) ServiceManager.getInstance()
                        .getManager("notification");
        String accountNum = getCurrentAccountNumber();
        try {
            HomeWebAPIManager webAPIManager =
                    (HomeWebAPIManager) ServiceManager.getInstance().
                            getManager("web_api");
            // The account ID is set on the caller's object, so the model echoed back on success
            // carries it as well.
            model.setAccountID(accountNum);
            webAPIManager.setSystemSettings
                    (
                            AccountPreferencesConverter.getWebModelSystemPreferences(model)
                    );
            // Runs only after setSystemSettings returns, so neither error branch has changed the
            // cached row.
            storeModelLocal(model, getConditions("ACCOUNT_ID"));
            // The bundle is built only on the success path and wraps the same object the caller
            // passed in.
            Bundle prefBundle = new Bundle();
            prefBundle.putParcelable("data", model);
            notificationManager
                    .postNotification
                            (
                                    INotificationManager.NotificationType.
                                            ACCOUNT_PREFERENCES_SYSTEM_SAVED,
                                    prefBundle
                            );
        } catch (NetworkException ex) {
            ASLog.e("Can't save data to WebAPI.", ex);
            notificationManager
                    .postNotification
                            (
                                    INotificationManager.NotificationType.
                                            ACCOUNT_PREFERENCES_SYSTEM_SAVE_ERROR
                            );
        } catch (IOException ex) {
            ASLog.e("Can't save data to WebAPI.", ex);
            notificationManager
                    .postNotification
                            (
                                    INotificationManager.NotificationType.
                                            ACCOUNT_PREFERENCES_SYSTEM_SAVE_ERROR
                            );
        }
    }

    /**
     * Captures model for the task under SYSTEM_UPDATE_TASK_ID; the outcome arrives only as
     * notifications.
     */
    @Override
    public void updateSystemPreferencesAsync(final SystemPreferencesModel model) {
        performTaskAsync(SYSTEM_UPDATE_TASK_ID, new Runnable() {
            @Override
            public void run() {
                updateSystemPreferences(model);
            }
        });
    }

    /**
     * The only write path to model storage in this class; conditions are passed to storeData
     * unchanged, built by getConditions or getCallForwardConditions.
     */
    private void storeModelLocal(ModelInterface model, Map<String, String> conditions) {
        ModelStorageManager storageManager = (ModelStorageManager) ServiceManager.getInstance().
                getManager("model_storage");
        storageManager.storeData(model, conditions);
    }

    /**
     * Resolves the login of the current account on each call; every account ID and every storage
     * key in this class comes from here, so values follow whichever account AccountManager reports
     * at that moment.
     */
    private String getCurrentAccountNumber() {
        AccountManager accManager = (AccountManager) ServiceManager.getInstance()
                .getManager("account");
        return accManager.getCurrentAccount().getLogin();
    }

    /**
     * filter is used as the condition key and the value is looked up afresh: with a current login
     * of 12345, getConditions("ACCOUNT_ID") yields {ACCOUNT_ID=12345}.
     */
    private Map<String, String> getConditions(String filter) {
        Map<String, String> conditions = new HashMap<>();
        conditions.put(filter, getCurrentAccountNumber());
        return conditions;
    }

    /**
     * Builds the two-part key for call forwarding rows: for account 12345 and a model whose number
     * is 5551000 it yields {ACCOUNT_ID=12345, NUMBER=5551000}, the same pair of keys
     * getCallForwardingPreferencesLocal filters on.
     */
    private Map<String, String> getCallForwardConditions(CallForwardingPreferencesModel model) {
        Map<String, String> conditions = new HashMap<>();
        conditions.put("ACCOUNT_ID", getCurrentAccountNumber());
        conditions.put("NUMBER", model.getNumber());
        return conditions;
    }
}

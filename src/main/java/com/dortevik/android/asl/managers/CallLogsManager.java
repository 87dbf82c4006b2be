/*
 * Keeps mobile and home call logs in memory, one list per type. It fetches them from the web API,
 * stores them per account through the model storage manager, and adds a name, label and lookup key
 * to each entry from a contact cache. Asynchronous callers use getCallsAsync, which runs getCalls
 * on a background task and posts the result as a notification; if the web request fails, it falls
 * back to whatever is cached. The contact cache is filled from CONTACT_GET_LIST notifications,
 * which this manager requests itself when it is built and again on every CONTACT_UPDATED. Missed
 * call counters live in preferences, and each change is announced as SYNC_COUNTERS_UPDATED.
 */
package com.dortevik.android.asl.managers;

import android.content.Context;
import android.os.Bundle;

import com.dortevik.android.asl.managers.converters.HomeCallLogConverter;
import com.dortevik.android.asl.managers.interfaces.IAccountManager;
import com.dortevik.android.asl.managers.interfaces.ICallLogsManager;
import com.dortevik.android.asl.managers.interfaces.IContactsManager;
import com.dortevik.android.asl.managers.interfaces.INotificationManager;
import com.dortevik.android.asl.models.AccountModel;
import com.dortevik.android.asl.models.CallLogItemModel;
import com.dortevik.android.asl.models.ContactModel;
import com.dortevik.android.asl.models.ModelInterface;
import com.dortevik.android.asl.models.NumberModel;
import com.dortevik.android.asl.models.webapi.HomeCallLogsModel;
import com.dortevik.android.asl.network.exceptions.NetworkException;
import com.dortevik.android.asl.utils.ASLog;
import com.dortevik.android.asl.utils.SystemUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class CallLogsManager extends AbsManager implements ICallLogsManager, INotificationManager.NotificationObserver {
    /**
     * Task id passed to performTaskAsync for every call log fetch that getCallsAsync starts.
     */
    private static final int CALL_LOGS_GET_TASK_ID = 0;

    /**
     * Values tried one at a time, in this order, as the second argument of the web API getCallLogs
     * request, until one returns a non-null model.
     */
    private static final String[] CALLLOGS_PERIOD = {"10", "30", "60"};

    /**
     * Sorting used when a caller gives none: newest call start first.
     */
    private static final SortBy DEFAULT_SORT_BY = SortBy.TIME;
    private static final SortDirection DEFAULT_SORT_DIRECTION = SortDirection.DESC;

    /**
     * Contacts keyed by the first formatted form of each of their numbers; rebuilt in full on
     * every contact list notification and read whenever call logs are enriched.
     */
    private HashMap<String, ContactModel> mCachedContacts = new HashMap<>();

    /**
     * Last sorted web result for each call log type. An empty list counts as no cache, so getCalls
     * goes to the web for that type.
     */
    private ArrayList<CallLogItemModel> mMobileCachedCallLogs = new ArrayList<>();
    private ArrayList<CallLogItemModel> mHomeCachedCallLogs = new ArrayList<>();
    /**
     * Time sent to checkNewCallLogs before a mobile fetch; null means the next mobile fetch
     * requests logs without checking first.
     */
    private String mLatestCallogsTime;

    // --------------------------------------------------------------------------------
    // CallLogsManager 'structors.
    // --------------------------------------------------------------------------------

    public CallLogsManager(Context context) {
        super(context);
        // Observers are registered before the contact request, so the CONTACT_GET_LIST reply can
        // reach onNotificationReceived and fill mCachedContacts.
        registerObservers();
        getContacts();
    }

    private void getContacts() {
        // This only starts the async load; the contacts arrive later as a CONTACT_GET_LIST
        // notification.
        IContactsManager contactsManager = (IContactsManager) ServiceManager.getInstance().getManager("contacts");
        contactsManager.getContactsAsync();
    }

    // --------------------------------------------------------------------------------
    // CallLogsManager private methods.
    // --------------------------------------------------------------------------------

    private void registerObservers() {
        INotificationManager notificationManager = (INotificationManager) ServiceManager.getInstance()
                .getManager("notification");

        notificationManager.registerObserver(INotificationManager.NotificationType.CONTACT_UPDATED, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.CONTACT_GET_LIST, this);
    }

    // --------------------------------------------------------------------------------
    // CallLogsManager public methods.
    // --------------------------------------------------------------------------------

    @Override
    public void clearAllCalls() {
        ModelStorageManager manager = (ModelStorageManager) ServiceManager.getInstance().getManager("model_storage");
        // The empty template selects the stored model type, so every call log row for every
        // account is wiped.
        manager.clearAll(new CallLogItemModel());
    }

    @Override
    public void removeCallByID(int id) {
        ModelStorageManager manager = (ModelStorageManager) ServiceManager.getInstance().getManager("model_storage");
        // A fresh CallLogItemModel is passed only as the model type template for the deletion.
        manager.deleteByID(new CallLogItemModel(), id);
    }

    @Override
    public void removeCall(CallLogItemModel model) {
        ModelStorageManager manager = (ModelStorageManager) ServiceManager.getInstance().getManager("model_storage");
        manager.deleteByID(model, model.getId());
    }

    @Override
    public void removeModelsByIDs(ArrayList<Integer> IDs, CallLogItemModel template) {
        ModelStorageManager manager = (ModelStorageManager) ServiceManager.getInstance().getManager("model_storage");
        manager.deleteByIDs(template, IDs);
    }

    @Override
    public void getCallsAsync(final SortBy sortBy, final SortDirection sortDirection, final CallLogType callLogType,
                              final String callType, final boolean fromWebOnly) {
        // The fetch runs off the calling thread. Results never come back directly and reach only
        // observers of the type-specific notification.
        performTaskAsync(CALL_LOGS_GET_TASK_ID, new Runnable() {
            @Override
            public void run() {
                NotificationManager notificationManager =
                        (NotificationManager) ServiceManager.getInstance().getManager("notification");

                ArrayList<CallLogItemModel> callsResult;
                try {
                    callsResult = getCalls(sortBy, sortDirection, callLogType, callType, fromWebOnly);
                } catch (NetworkException ex) {
                    ASLog.e("Network error occurred during call logs retrieve procedure.", ex);
                    notificationManager.postNotification(INotificationManager.NotificationType.CALL_LOGS_NETWORK_ERROR);
                    callsResult = filterAndAddContactInfo(callLogType, callType);
                } catch (IOException ex) {
                    ASLog.e("Connection error occurred during call logs retrieve procedure.", ex);
                    notificationManager.postNotification(INotificationManager.NotificationType.CALL_LOGS_NETWORK_ERROR);
                    callsResult = filterAndAddContactInfo(callLogType, callType);
                }
                Bundle data = new Bundle();
                data.putParcelableArrayList("data", callsResult);
                // Posted on success and on fallback alike, as CALL_LOGS_GET_MOBILE or
                // CALL_LOGS_GET_HOME depending on callLogType.
                notificationManager.postNotification(getNotificationType(callLogType), data);
            }
        });
    }

    ArrayList<CallLogItemModel> getCalls(SortBy sortBy, SortDirection sortDirection,
                                         CallLogType callLogType, String callType, boolean fromWebOnly)
            throws NetworkException, IOException {
        ArrayList<CallLogItemModel> callsResult;

        // fromWebOnly forces a web fetch even when a cache exists; otherwise a non-empty cache
        // wins. Example: HOME with three cached entries and fromWebOnly false returns those three,
        // filtered by callType, with no network call. sortBy and sortDirection are then ignored,
        // because the cache keeps the order of its last fetch.
        if (fromWebOnly) {
            callsResult = updateCallLogsFromWebServer(sortBy, sortDirection, callLogType, callType);
        } else {
            if ((callLogType == CallLogType.MOBILE && !mMobileCachedCallLogs.isEmpty())
                    || (callLogType == CallLogType.HOME && !mHomeCachedCallLogs.isEmpty())) {
                callsResult = filterAndAddContactInfo(callLogType, callType);
            } else {
                callsResult = updateCallLogsFromWebServer(sortBy, sortDirection, callLogType, callType);
            }
        }

        return callsResult;
    }

    private ArrayList<CallLogItemModel> updateCallLogsFromWebServer(SortBy sortBy, SortDirection sortDirection,
                                                                    CallLogType callLogType, String callType)
            throws IOException, NetworkException {
        ArrayList<CallLogItemModel> callWebResult = getCallLogsFromWebServer(callLogType);
        // A null web result (no current account, no server model, or no new mobile records) leaves
        // the previous cache in place. The return value is then the old cache filtered by
        // callType.
        if (callWebResult != null) {
            switch (callLogType) {
                case MOBILE:
                    // The sorted list replaces the cache, so an empty converted result empties it.
                    mMobileCachedCallLogs = sortResult(callWebResult, sortBy, sortDirection);
                    break;
                case HOME:
                    mHomeCachedCallLogs = sortResult(callWebResult, sortBy, sortDirection);
                    break;
            }
        }
        return filterAndAddContactInfo(callLogType, callType);
    }

    @Override
    public void getCallsAsync(CallLogType callLogType, String callType, boolean fromWebOnly) {
        getCallsAsync(DEFAULT_SORT_BY, DEFAULT_SORT_DIRECTION, callLogType, callType, fromWebOnly);
    }

    boolean addCallLogsForAccount(ArrayList<CallLogItemModel> calLogs, String login) {
        boolean callLogsAdded = false;

        // An empty list returns false and leaves the account's stored rows untouched.
        if (!calLogs.isEmpty()) {
            ModelStorageManager manager =
                    (ModelStorageManager) ServiceManager.getInstance().getManager("model_storage");

            // Old rows for this login are removed before the insert, so each account keeps only
            // its latest fetched set.
            clearCallLogsByAccountId(login);
            int size = calLogs.size();
            for (int i = 0; i < size; i++) {
                CallLogItemModel item = calLogs.get(i);
                // Items are tagged in place with the login, which changes the caller's list
                // objects as well.
                item.setLoginName(login);
            }

            callLogsAdded = manager.insertData(calLogs);
        }

        return callLogsAdded;
    }

    private void clearCallLogsByAccountId(String login) {
        ModelStorageManager manager = (ModelStorageManager) ServiceManager.getInstance().getManager("model_storage");
        // Obtain call logs records IDs filtered by account name.
        Map<String, String> condition = new HashMap<>();
        // Selects every stored call log whose ACCOUNT value equals login.
        condition.put("ACCOUNT", login);
        ArrayList<Integer> IDs = manager.getFilteredIDs(new CallLogItemModel(), condition);
        // Delete call logs records filtered by records IDs.
        removeModelsByIDs(IDs, new CallLogItemModel());
    }

    @Override
    public ArrayList<CallLogItemModel> getCallsByCallerNum(String callNum, SortBy sortBy,
                                                           SortDirection sortDirection) {
        ArrayList<CallLogItemModel> answer = new ArrayList<>();
        ModelStorageManager manager = (ModelStorageManager) ServiceManager.getInstance().getManager("model_storage");

        Map<String, String> condition = new HashMap<>();
        // Exact match on the stored caller number; the matches are then sorted in memory by
        // sortResult.
        condition.put("CALLER_NUM", callNum);

        ArrayList<ModelInterface> tmpCollection = manager.getCollectionFiltered(new CallLogItemModel(), condition);
        for (ModelInterface itemRaw : tmpCollection) {
            CallLogItemModel item = (CallLogItemModel) itemRaw;
            answer.add(item);
        }

        return sortResult(answer, sortBy, sortDirection);
    }

    @Override
    public ArrayList<CallLogItemModel> getCallsByCalleeNum(String callNum, SortBy sortBy,
                                                           SortDirection sortDirection) {
        ArrayList<CallLogItemModel> answer = new ArrayList<>();
        ModelStorageManager manager = (ModelStorageManager) ServiceManager.getInstance().getManager("model_storage");

        Map<String, String> condition = new HashMap<>();
        // Same as getCallsByCallerNum, but matching the callee number column.
        condition.put("CALLEE_NUM", callNum);

        ArrayList<ModelInterface> tmpCollection = manager.getCollectionFiltered(new CallLogItemModel(), condition);
        for (ModelInterface itemRaw : tmpCollection) {
            CallLogItemModel item = (CallLogItemModel) itemRaw;
            answer.add(item);
        }

        return sortResult(answer, sortBy, sortDirection);
    }

    @Override
    public ArrayList<CallLogItemModel> getCallsByCallerNum(String callNum) {
        return getCallsByCallerNum(callNum, DEFAULT_SORT_BY, DEFAULT_SORT_DIRECTION);
    }

    @Override
    public ArrayList<CallLogItemModel> getCallsByCalleeNum(String callNum) {
        return getCallsByCalleeNum(callNum, DEFAULT_SORT_BY, DEFAULT_SORT_DIRECTION);
    }

    @Override
    public int getMissedCallsCount() {
        PreferencesManager manager = (PreferencesManager) ServiceManager.getInstance().getManager("preference");
        // A missing key reads as 0, so a count removed by release reports no missed calls.
        return manager.getInteger("calls_count", 0);
    }

    @Override
    public void resetMissedCallsCount() {
        /**
         * Reset missed called counter and synchronize it with stored sync counter.
         */
        setMissedCalls(0);
        PreferencesManager manager = (PreferencesManager) ServiceManager.getInstance().getManager("preference");
        int syncCount = manager.getInteger("calls_sync_count", 0);
        // Marks every synced call as viewed by copying the sync counter into the viewed counter.
        manager.putInteger("calls_viewed_count", syncCount);
    }

    @Override
    public void setMissedCalls(int number) {
        PreferencesManager manager = (PreferencesManager) ServiceManager.getInstance().getManager("preference");

        int currentVal = manager.getInteger("calls_count", 0);

        // Writes and notifies only when the value changes. With 3 stored, setMissedCalls(3) does
        // nothing, while setMissedCalls(0) stores 0 and posts one notification.
        if (currentVal != number) {
            manager.putInteger("calls_count", number);

            NotificationManager notificationManager =
                    (NotificationManager) ServiceManager.getInstance().getManager("notification");

            Bundle data = new Bundle();
            data.putInt("calls_count", number);
            // The current cur_vm_count preference is sent too, so observers get both counters in
            // one bundle.
            data.putInt("cur_vm_count", manager.getInteger("cur_vm_count", 0));

            notificationManager.postNotification(INotificationManager.NotificationType.SYNC_COUNTERS_UPDATED, data);
        }
    }

    @Override
    void release() {
        super.release();
        INotificationManager notificationManager = (INotificationManager) ServiceManager.getInstance()
                .getManager("notification");
        // Unregisters exactly the two types registered in registerObservers. The calls_count
        // preference is then dropped, so getMissedCallsCount reads 0 afterwards.
        notificationManager.unregisterObserver(INotificationManager.NotificationType.CONTACT_UPDATED, this);
        notificationManager.unregisterObserver(INotificationManager.NotificationType.CONTACT_GET_LIST, this);
        ((PreferencesManager) ServiceManager.getInstance().getManager("preference"))
                .removeKey("calls_count");
    }

    // --------------------------------------------------------------------------------
    // CallLogsManager private methods.
    // --------------------------------------------------------------------------------

    private ArrayList<CallLogItemModel> sortResult(ArrayList<CallLogItemModel> callLog,
                                                   final SortBy sortBy, final SortDirection sortDirection) {
        // Sorts the given list in place and returns that same list, so passing a cache list
        // reorders the cache. Any sortBy other than CALLEE, CALLER or DURATION falls through to
        // call start time. Example with starts 100, 300, 200: DESC gives 300, 200, 100 and ASC
        // gives 100, 200, 300.
        Collections.sort(callLog, new Comparator<CallLogItemModel>() {
            @Override
            public int compare(CallLogItemModel itemA, CallLogItemModel itemB) {
                if (sortBy == SortBy.CALLEE) {
                    return (sortDirection == SortDirection.ASC) ?
                            itemA.getCalleeNumber().compareTo(itemB.getCalleeNumber()) :
                            itemB.getCalleeNumber().compareTo(itemA.getCalleeNumber());
                } else if (sortBy == SortBy.CALLER) {
                    return (sortDirection == SortDirection.ASC) ?
                            itemA.getCallerNumber().compareTo(itemB.getCallerNumber()) :
                            itemB.getCallerNumber().compareTo(itemA.getCallerNumber());
                } else if (sortBy == SortBy.DURATION) {
                    return (sortDirection == SortDirection.ASC) ?
                            Long.compare(itemA.getCallDuration(), itemB.getCallDuration()) :
                            Long.compare(itemB.getCallDuration(), itemA.getCallDuration());
                }

                // Default is time
                return (sortDirection == SortDirection.ASC) ?
                        Long.compare(itemA.getCallStart(), itemB.getCallStart()) :
                        Long.compare(itemB.getCallStart(), itemA.getCallStart());
            }
        });
        return callLog;
    }

    private ArrayList<CallLogItemModel> getCallLogsFromStorage(SortBy sortBy,
                                                               SortDirection sortDirection) {
        ArrayList<CallLogItemModel> answer = new ArrayList<>();
        // Filter by service account name.
        Map<String, String> condition = new HashMap<>();
        IAccountManager accountManager = (IAccountManager) ServiceManager.getInstance().getManager("account");
        AccountModel account = accountManager.getCurrentAccount();

        if (account != null) {
            condition.put("ACCOUNT", account.getLogin());

            ModelStorageManager manager = (ModelStorageManager) ServiceManager.getInstance().getManager("model_storage");
            ArrayList<ModelInterface> tmpCollection = manager.getCollectionFiltered(new CallLogItemModel(), condition);
            int size = tmpCollection.size();

            for (int i = 0; i < size; i++) {
                CallLogItemModel item = (CallLogItemModel) tmpCollection.get(i);
                answer.add(item);
            }

            answer = sortResult(answer, sortBy, sortDirection);
        }

        return answer;
    }

    private ArrayList<CallLogItemModel> getCallLogsFromStorage() {
        return getCallLogsFromStorage(DEFAULT_SORT_BY, DEFAULT_SORT_DIRECTION);
    }

    private ArrayList<CallLogItemModel> getCallLogsFromWebServer(CallLogType callLogType)
            throws IOException, NetworkException {
        // Retrieve web server call logs and store them for further usage.
        ArrayList<CallLogItemModel> answer = null;

        ServiceManager serviceManager = ServiceManager.getInstance();
        AccountManager accountManager = (AccountManager) serviceManager.getManager("account");
        AccountModel currentAccount = accountManager.getCurrentAccount();

        // Without a current account nothing is fetched and null is returned.
        if (currentAccount != null) {
            HomeCallLogsModel outerModel = null;

            HomeWebAPIManager webApiManager = (HomeWebAPIManager) serviceManager.getManager("web_api");
            // MOBILE goes through getCallLogs, which first asks the server whether new records
            // exist; HOME requests its logs directly every time.
            switch (callLogType) {
                case MOBILE:
                    outerModel = getCallLogs(callLogType);
                    break;
                case HOME:
                    outerModel = webApiManager.getCallLogs(callLogType);
                    break;
            }

            if (outerModel != null) {
                // Convert the web model into local call log models.
                answer = HomeCallLogConverter.convertWebModelToASL(outerModel);

                // A non-empty result is stored for the account, replacing its rows. The converted
                // list is returned whether or not the storing succeeded.
                if (!answer.isEmpty()) {
                    addCallLogsForAccount(answer, currentAccount.getLogin());
                }
            }
        }

        return answer;
    }

    private HomeCallLogsModel getCallLogs(CallLogType callLogType) throws IOException, NetworkException {
        HomeCallLogsModel outerModel = null;

        HomeWebAPIManager webApiManager = (HomeWebAPIManager) ServiceManager.getInstance().getManager("web_api");
        boolean isNeededRequestCallLogs = false;
        String newCallLogsTime = null;
        // First mobile fetch: always request, and start tracking from the current UTC time.
        if (mLatestCallogsTime == null) {
            isNeededRequestCallLogs = true;
            newCallLogsTime = SystemUtils.getCurrentUTCtime();
        } else {
            // Later fetches ask the server whether records exist since the last time. A null
            // answer leaves isNeededRequestCallLogs false and newCallLogsTime null.
            HomeCallLogsModel.NewCallLogsModel model = webApiManager.checkNewCallLogs(mLatestCallogsTime);
            if (model != null) {
                isNeededRequestCallLogs = model.hasRecords();
                newCallLogsTime = model.getSince();
            }
        }

        if (isNeededRequestCallLogs) {
            // Stops at the first CALLLOGS_PERIOD value that yields a non-null model; if every
            // value gives null, outerModel stays null.
            for (int i = 0, size = CALLLOGS_PERIOD.length; i < size; i++) {
                outerModel = webApiManager.getCallLogs(callLogType, CALLLOGS_PERIOD[i]);

                if (outerModel != null) {
                    break;
                }
            }
        }

        // Always overwritten, so a null check result sets it back to null and the next call
        // requests without checking. When no new records exist, null is returned and the caller
        // keeps its cache. An exception thrown above leaves the old time as it was.
        mLatestCallogsTime = newCallLogsTime;
        return outerModel;
    }

    private ArrayList<CallLogItemModel> filterAndAddContactInfo(CallLogType callLogType, String callType) {
        ArrayList<CallLogItemModel> callLogsByType = new ArrayList<>();
        switch (callLogType) {
            case MOBILE:
                callLogsByType = filterCallLogsByType(mMobileCachedCallLogs, callType);
                break;
            case HOME:
                callLogsByType = filterCallLogsByType(mHomeCachedCallLogs, callType);
                break;
        }

        // Contact data is written into the cached items themselves: for "all" the filtered list is
        // the cache list, and otherwise it holds the same item objects.
        addContactDataToCallLogs(callLogsByType);

        return callLogsByType;
    }

    private void addContactDataToCallLogs(List<CallLogItemModel> callLogs) {
        int callLogCount = callLogs.size();
        for (int j = 0; j < callLogCount; j++) {
            CallLogItemModel callLog = callLogs.get(j);

            // The callee number is taken as the other party for every entry.
            String remoteNumber = callLog.getCalleeNumber();

            ContactsManager contactsManager =
                    (ContactsManager) ServiceManager.getInstance().getManager("contacts");
            boolean isAnonymous = contactsManager.isAnonymousNumber(remoteNumber);

            ContactModel cachedContact;
            if (!isAnonymous) {
                // Only the first formatted form is used as the key, matching how
                // updatedCachedContacts builds the map.
                String[] formattedNumbers = SystemUtils.getFormattedNumbers(remoteNumber);

                cachedContact = mCachedContacts.get(formattedNumbers[0]);
                // Numbers with no cached contact get a placeholder contact named after the raw
                // number, so the number itself is shown as the name.
                if (cachedContact == null) {
                    cachedContact = new ContactModel();
                    cachedContact.setName(remoteNumber);
                }

                callLog.setName(cachedContact.getName());
                ArrayList<NumberModel> contactNumbers = cachedContact.getNumbers();

                // The label stays empty when no number of the contact formats to the same first
                // form.
                String correspongingLabel = "";

                int numbersSize = contactNumbers.size();

                for (int i = 0; i < numbersSize; i++) {
                    NumberModel tmpNumber = contactNumbers.get(i);

                    // Numbers are matched by their first formatted form, as the contact map is.
                    if (SystemUtils.getFormattedNumbers(tmpNumber.getNumber())[0].equals(formattedNumbers[0])) {
                        correspongingLabel = tmpNumber.getLabel();
                        break;
                    }
                }

                callLog.setLabel(correspongingLabel);
                callLog.setLookUpKey(cachedContact.getLookupKey());
            } else {
                // Anonymous entries take their name, number, label and lookup key from the
                // anonymous contact and its first number, which replaces the stored callee number.
                cachedContact = contactsManager.createAnonymousContactModel();

                callLog.setName(cachedContact.getName());

                NumberModel numModel = cachedContact.getNumbers().get(0);
                callLog.setCalleeNumber(numModel.getNumber());
                callLog.setLabel(numModel.getLabel());
                callLog.setLookUpKey(cachedContact.getLookupKey());
            }
        }
    }

    @Override
    public boolean onNotificationReceived(int notificationType, Bundle data) {

        // CONTACT_UPDATED only triggers a reload; the map is rebuilt when the resulting
        // CONTACT_GET_LIST arrives. A list notification without data is ignored.
        if (notificationType == INotificationManager.NotificationType.CONTACT_UPDATED) {
            getContacts();
        } else if (notificationType == INotificationManager.NotificationType.CONTACT_GET_LIST
                && data != null) {
            ArrayList<ContactModel> allContacts = data.getParcelableArrayList("data");
            updatedCachedContacts(allContacts);
        }

        return false;
    }

    private void updatedCachedContacts(ArrayList<ContactModel> allContacts) {
        // Full rebuild, so contacts that are no longer in the list disappear from the cache.
        mCachedContacts.clear();

        int contactsSize = allContacts.size();
        for (int i = 0; i < contactsSize; i++) {
            ContactModel contact = allContacts.get(i);
            ArrayList<NumberModel> numbers = contact.getNumbers();

            int numberSize = numbers.size();
            for (int j = 0; j < numberSize; j++) {
                String number = numbers.get(j).getNumber();
                String[] formattedNumber = SystemUtils.getFormattedNumbers(number);

                // When two contacts share a formatted number, the first one in list order keeps
                // it.
                if (!mCachedContacts.containsKey(formattedNumber[0])) {
                    mCachedContacts.put(formattedNumber[0], contact);
                }
            }
        }
    }

    private ArrayList<CallLogItemModel> filterCallLogsByType(ArrayList<CallLogItemModel> callLogs, String callType) {
        ArrayList<CallLogItemModel> callLogsByType = new ArrayList<>();
        // "all" returns the input list itself, not a copy. Any other value keeps entries whose
        // type equals it exactly, in their original order.
        if ("all".equals(callType)) {
            callLogsByType = callLogs;
        } else {
            for (CallLogItemModel callLog : callLogs) {
                if (callType.equals(callLog.getType())) {
                    callLogsByType.add(callLog);
                }
            }
        }
        return callLogsByType;
    }

    @Override
    public ArrayList<CallLogItemModel> getCallLogsFromCache(CallLogType callLogType, String callType) {
        ArrayList<CallLogItemModel> callLogs = new ArrayList<>();
            switch (callLogType) {
                case MOBILE:
                    callLogs = filterCallLogsByType(mMobileCachedCallLogs, callType);
                    break;
                case HOME:
                    callLogs = filterCallLogsByType(mHomeCachedCallLogs, callType);
                    break;
            }
        addContactDataToCallLogs(callLogs);
        // Unlike the cache path of getCalls, this always re-sorts by call start, newest first; for
        // "all" that reorders the cache list itself.
        return sortResult(callLogs, DEFAULT_SORT_BY, DEFAULT_SORT_DIRECTION);
    }

    private int getNotificationType(CallLogType callLogType) {
        // -1 is returned for any call log type other than MOBILE and HOME.
        int notificationType = -1;
        switch (callLogType) {
            case MOBILE:
                notificationType = INotificationManager.NotificationType.CALL_LOGS_GET_MOBILE;
                break;
            case HOME:
                notificationType = INotificationManager.NotificationType.CALL_LOGS_GET_HOME;
                break;
        }
        return notificationType;
    }
}

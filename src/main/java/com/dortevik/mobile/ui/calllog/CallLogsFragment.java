/*
 * Hosts the call log list for one call log type and runs its refresh cycle. The type comes from
 * the arguments in onCreate, and loads are requested from the call logs manager. Results arrive
 * later as notifications, which RefreshAsyncTask hands to the CallLogsAdapter before stopping the
 * swipe spinner. Observers are registered in onCreateView and removed in onDestroyView, so
 * notifications arrive only while the list and swipe layout exist. The fragment also implements
 * the adapter's listener to dial, open details and scroll.
 */
package com.dortevik.mobile.ui.calllog;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.Gson;
import com.dortevik.android.asl.analytics.Event;
import com.dortevik.android.asl.managers.ServiceManager;
import com.dortevik.android.asl.managers.interfaces.ICallLogsManager;
import com.dortevik.android.asl.managers.interfaces.ILoggerManager;
import com.dortevik.android.asl.managers.interfaces.INotificationManager;
import com.dortevik.android.asl.models.CallLogItemModel;
import com.dortevik.android.asl.models.ContactModel;
import com.dortevik.android.asl.models.NumberModel;
import com.dortevik.mobile.R;
import com.dortevik.mobile.ui.SwipeStateRefreshLayout;
import com.dortevik.mobile.utilities.CallHelper;

import java.util.ArrayList;
import java.util.List;

public class CallLogsFragment extends Fragment implements
        CallLogsAdapter.CallLogActionListener, SwipeRefreshLayout.OnRefreshListener, INotificationManager.NotificationObserver {
    public static final String EXTRA_CALL_LOG_TYPE = "call_log_type";
    public static final String EXTRA_HAS_OPTIONS_MENU = "has_options_menu";

    private SwipeStateRefreshLayout mSwipeLayout;
    private ListView mListView;
    private CallLogsAdapter mAdapter;
    private INotificationManager mNotificationManager;
    /**
     * Stays MOBILE when no arguments are given.
     */
    private ICallLogsManager.CallLogType mCallLogType = ICallLogsManager.CallLogType.MOBILE;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        if (args != null) {
            // The default keeps an argument bundle without this key on MOBILE; fromValue turns the
            // string back into the enum.
            String callLogType = args.getString(EXTRA_CALL_LOG_TYPE, ICallLogsManager.CallLogType.MOBILE.toString());
            mCallLogType = ICallLogsManager.CallLogType.fromValue(callLogType);
        }

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_call_logs, container, false);

        mSwipeLayout = (SwipeStateRefreshLayout) rootView.findViewById(R.id.call_log_swiper);
        mSwipeLayout.setOnRefreshListener(this);
        
        mListView = (ListView) mSwipeLayout.findViewById(R.id.call_log_list);
        mAdapter = new CallLogsAdapter(getActivity(), this);
        mListView.setAdapter(mAdapter);

        mNotificationManager =
                (INotificationManager) ServiceManager.getInstance().getManager(
                        "notification");
        // Registration comes after the adapter and swipe layout exist, because the notification
        // handlers use both.
        registerObservers();
        
        return rootView;
    }

    private void registerObservers() {
        // The list notification depends on the call log type, while the network error notification
        // is shared by every type.
        mNotificationManager.registerObserver(getNotificationType(mCallLogType), this);
        mNotificationManager.registerObserver(INotificationManager.NotificationType.CALL_LOGS_NETWORK_ERROR, this);
    }

    private void unregisterObservers() {
        mNotificationManager.unregisterObserver(getNotificationType(mCallLogType), this);
        mNotificationManager.unregisterObserver(INotificationManager.NotificationType.CALL_LOGS_NETWORK_ERROR, this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible after resume triggers a load with fromWebOnly false; a page that is
        // visible when it resumes is loaded by onResume instead.
        if (isVisibleToUser && isResumed()) {
            getCallLogs(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On resume only the visible page loads, and it passes fromWebOnly true.
        if (getUserVisibleHint()) {
            getCallLogs(true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterObservers();
    }
    
    @Override
    public void onRefresh() {
        getCallLogs(true);
    }

    private void getCallLogs(boolean fromWebOnly) {
        // Requests made before onCreateView, such as an early visibility hint, are ignored.
        if (mSwipeLayout == null) {
            return;
        }

        // The spinner stays on until onNotificationReceived gets either the list or the network
        // error.
        mSwipeLayout.setRefreshing(true);
        final ICallLogsManager iCallLogsManager = (ICallLogsManager) ServiceManager.getInstance().getManager("calllogs"); 
        // No result comes back here; the logs reach this fragment through onNotificationReceived.
        iCallLogsManager.getCallsAsync(mCallLogType, "all", fromWebOnly);
    }

    @Override
    public void onCallBackClicked(String number) {
    	CallHelper.makeCall((AppCompatActivity) getActivity(), number);
    	
    	final ILoggerManager loggerManager = (ILoggerManager)
                ServiceManager.getInstance().getManager("logger");
    	loggerManager.trackAnalyticsEvent(
    	        new Event.Builder()
                    .withCategory("Outgoing Call Attempt")
                    .withAction("Call from Log Attempt")
                    .create()
        );
    }

    @Override
    public void onDetailsClicked(GroupedItem groupedItem) {
    	final ContactModel contact = new ContactModel();
    	
    	final String contactName = groupedItem.getGroupName();
    	contact.setName(contactName);
    	
    	String lookUpKey;
    	Uri lookUpUri = groupedItem.getLookupUri();
    	// With no lookup URI, the details screen gets a contact built from the group's label and
    	// its first log's number. Otherwise only the key is passed, read from the URI's last path
    	// segment, where fillItemWithLocalContact appended it.
    	if (lookUpUri == null) {
    		lookUpKey = null;

    		NumberModel number = new NumberModel();
    		number.setLabel(groupedItem.getGroupPhoneLabel());
    		String remoteNumber = groupedItem.getLatestCallLog().getCalleeNumber();
    		number.setNumber(remoteNumber);
    		ArrayList<NumberModel> numbersList = new ArrayList<>(1);
    		numbersList.add(number);
            contact.setNumbers(numbersList);
    	} else {
    		lookUpKey = lookUpUri.getLastPathSegment();
    	}
		contact.setLookupKey(lookUpKey);
		
		final List<CallLogItemModel> callLog = groupedItem.getCallLogs();
		// The group's logs travel as a JSON string, so the receiving activity must parse them back
		// as CallLogItemModel entries.
		final String callLogs = new Gson().toJson(callLog);
    	
    	final Intent intent = new Intent(getActivity(), CallLogDetailsActivity.class);
    	intent.putExtra("contact_call_logs", callLogs);
    	intent.putExtra("contact_extra", contact);
		getActivity().startActivity(intent);
    }

	@Override
	public void onLastItemClicked() {
		// Selects the final row so its newly toggled action bar is scrolled into view.
		mListView.setSelection(mListView.getCount() - 1);
	}

	@Override
    public boolean onNotificationReceived(int type, Bundle args) {
        // A list result for this fragment's type goes to RefreshAsyncTask even when it is null.
        // The task then keeps the previous rows but still refreshes the list and stops the
        // spinner.
        if (getNotificationType(mCallLogType) == type) {
            final ArrayList<CallLogItemModel> callLogs =
                    args.getParcelableArrayList("data");
            new RefreshAsyncTask(callLogs).execute();

        } else if (type == INotificationManager.NotificationType.CALL_LOGS_NETWORK_ERROR) {
            mSwipeLayout.setRefreshing(false);
        }

        // Returns false in every case.
        return false;
    }

    private int getNotificationType(ICallLogsManager.CallLogType callLogType) {
        // Types other than MOBILE and HOME map to -1.
        int notificationType = -1;

        switch (callLogType) {
            case MOBILE:
                notificationType = INotificationManager.NotificationType.CALL_LOGS_GET_MOBILE;
                break;

            case HOME:
                notificationType = INotificationManager.NotificationType.CALL_LOGS_GET_HOME;
                break;

            default:
                break;
        }

        return notificationType;
    }

    /**
     * Swaps the grouped logs into the adapter, notifies it and stops the spinner, all on the UI
     * thread, so the list never reads rows it was not told about.
     */
    private class RefreshAsyncTask extends AsyncTask<Void, Void, Void> {
        /**
         * Null when the notification bundle held no "data" list.
         */
        final ArrayList<CallLogItemModel> mCallLogs;

        public RefreshAsyncTask(ArrayList<CallLogItemModel> callLogs) {
            mCallLogs = callLogs;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (mCallLogs != null && !mCallLogs.isEmpty()) {
                mAdapter.updateCallLogs(mCallLogs);
            }
            mAdapter.notifyDataSetChanged();
            mSwipeLayout.setRefreshing(false);
        }
    }
}

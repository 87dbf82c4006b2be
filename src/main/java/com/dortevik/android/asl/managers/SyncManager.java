package com.dortevik.android.asl.managers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.dortevik.android.asl.managers.interfaces.ICallLogsManager;
import com.dortevik.android.asl.managers.interfaces.ILoginManager;
import com.dortevik.android.asl.managers.interfaces.INotificationManager;
import com.dortevik.android.asl.managers.interfaces.ISyncManager;
import com.dortevik.android.asl.managers.interfaces.IVoicemailManager;
import com.dortevik.android.asl.models.CallLogItemModel;
import com.dortevik.android.asl.models.ConfigInfo;
import com.dortevik.android.asl.models.voicemails.FolderModel;
import com.dortevik.android.asl.models.webapi.WebConfigModel;
import com.dortevik.android.asl.network.exceptions.NetworkException;
import com.dortevik.android.asl.utils.ASLog;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Implementation of {@link ISyncManager}. A sync reads the account's missed mobile calls and the
 * INBOX unread voicemail count from the server, updates the counters, posts SYNC_COUNTERS_UPDATED
 * and, when new missed calls or voicemails arrived since the previous sync, broadcasts ACTION_SYNC
 * so they are shown as status bar notifications.
 *
 * Missed calls are counted with three preferences: "calls_sync_count" holds the number of missed
 * calls seen by the last sync, "calls_viewed_count" the number seen when the user last opened the
 * call logs (CallLogsManager.resetMissedCallsCount), and their difference is the missed calls
 * counter ("calls_count", through CallLogsManager.setMissedCalls).
 *
 * Once started, the sync repeats every vm_polling_frequency seconds of the app config, as soon
 * as getConfigAsync has received one.
 */
class SyncManager extends AbsManager implements ISyncManager {
	private static final int SYNC_TASK_ID = 1;
	private static final int CONFIG_GET_TASK_ID = 2;

	private static final String KEY_CALLS_SYNC_COUNT = "calls_sync_count";
	private static final String KEY_CALLS_VIEWED_COUNT = "calls_viewed_count";
	/**
	 * The INBOX unread voicemail count of the last sync, kept for CallLogsManager, which posts it
	 * with its own SYNC_COUNTERS_UPDATED.
	 */
	private static final String KEY_CUR_VM_COUNT = EXTRA_UNREAD_VM_COUNT_CURRENT;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private volatile boolean mIsStarted = false;
	/**
	 * Seconds between two syncs; 0 until a config gives a polling frequency.
	 */
	private volatile int mPollingPeriod = 0;
	/**
	 * INBOX unread count of the previous sync; -1 before the first sync, which only records it.
	 */
	private int mLastVmCount = -1;

	private final Runnable mSyncTask = new Runnable() {
		@Override
		public void run() {
			sync();
			schedulePoll();
		}
	};

	private final Runnable mPollTask = new Runnable() {
		@Override
		public void run() {
			performTaskAsync(SYNC_TASK_ID, mSyncTask);
		}
	};

	SyncManager(Context context) {
		super(context);
	}

	@Override
	public void start() {
		mIsStarted = true;
		performTaskAsync(SYNC_TASK_ID, mSyncTask);
	}

	@Override
	public void forceResync() {
		performTaskAsync(SYNC_TASK_ID, mSyncTask);
	}

	/**
	 * Posts CONFIG_RECEIVED with a ConfigInfo under "data" when the config arrives; a failed
	 * request is only logged. The config's polling frequency becomes the sync period.
	 */
	@Override
	public void getConfigAsync() {
		performTaskAsync(CONFIG_GET_TASK_ID, new Runnable() {
			@Override
			public void run() {
				ServiceManager serviceManager = ServiceManager.getInstance();
				HomeWebAPIManager webAPIManager = (HomeWebAPIManager) serviceManager.getManager("web_api");

				WebConfigModel config = null;
				try {
					config = webAPIManager.getConfig();
				} catch (NetworkException ex) {
					ASLog.e("Network error occurred during config retrieve procedure.", ex);
				} catch (IOException ex) {
					ASLog.e("Connection error occurred during config retrieve procedure.", ex);
				}

				if (config != null && config.getConfigs() != null) {
					WebConfigModel.Configs configs = config.getConfigs();
					Integer pollingFrequency = configs.getVmPollingFrequency();
					if (pollingFrequency != null) {
						mPollingPeriod = pollingFrequency;
						schedulePoll();
					}

					Bundle data = new Bundle();
					data.putParcelable("data", new ConfigInfo(configs.getAppStoreUrl(), configs.getAlertText()));
					INotificationManager notificationManager =
							(INotificationManager) serviceManager.getManager("notification");
					notificationManager.postNotification(INotificationManager.NotificationType.CONFIG_RECEIVED, data);
				}
			}
		});
	}

	/**
	 * Stops polling and forgets the counts kept for this account.
	 */
	@Override
	void release() {
		super.release();
		mIsStarted = false;
		mHandler.removeCallbacks(mPollTask);
		mLastVmCount = -1;
		((PreferencesManager) ServiceManager.getInstance().getManager("preference")).removeKey(KEY_CUR_VM_COUNT);
	}

	/**
	 * Runs on the manager's executor. Does nothing once the user has logged out.
	 */
	private void sync() {
		ServiceManager serviceManager = ServiceManager.getInstance();
		ILoginManager loginManager = (ILoginManager) serviceManager.getManager("login");
		if (!loginManager.isLoggedIn()) {
			return;
		}
		PreferencesManager preferencesManager = (PreferencesManager) serviceManager.getManager("preference");
		CallLogsManager callLogsManager = (CallLogsManager) serviceManager.getManager("calllogs");
		IVoicemailManager voicemailManager = (IVoicemailManager) serviceManager.getManager("voicemail");

		// Missed calls: newest first, so the first one names the caller of a single new call.
		int newCallsCount = 0;
		String contactName = null;
		try {
			ArrayList<CallLogItemModel> missedCalls = callLogsManager.getCalls(ICallLogsManager.SortBy.TIME,
					ICallLogsManager.SortDirection.DESC, ICallLogsManager.CallLogType.MOBILE, "missed", true);
			int syncCount = missedCalls.size();
			newCallsCount = syncCount - preferencesManager.getInteger(KEY_CALLS_SYNC_COUNT, 0);
			preferencesManager.putInteger(KEY_CALLS_SYNC_COUNT, syncCount);
			if (syncCount > 0) {
				contactName = missedCalls.get(0).getName();
			}
		} catch (NetworkException ex) {
			ASLog.e("Network error occurred during missed calls sync.", ex);
		} catch (IOException ex) {
			ASLog.e("Connection error occurred during missed calls sync.", ex);
		}
		// Missed calls that drop out of the server's period can leave fewer than were viewed.
		int missedCallsCount = Math.max(preferencesManager.getInteger(KEY_CALLS_SYNC_COUNT, 0)
				- preferencesManager.getInteger(KEY_CALLS_VIEWED_COUNT, 0), 0);

		// Voicemails: the INBOX unread count; on a request failure the cached folders answer.
		int vmCount = 0;
		for (FolderModel folder : voicemailManager.getFolders()) {
			if (IVoicemailManager.INBOX.equals(folder.getName())) {
				vmCount = folder.getNewMessages();
				break;
			}
		}
		boolean hasNewVoicemails = mLastVmCount >= 0 && vmCount > mLastVmCount;
		mLastVmCount = vmCount;

		// Stored before setMissedCalls, whose notification carries it too.
		preferencesManager.putInteger(KEY_CUR_VM_COUNT, vmCount);
		callLogsManager.setMissedCalls(missedCallsCount);

		Bundle counters = new Bundle();
		counters.putInt(EXTRA_MISSED_CALLS_COUNT, missedCallsCount);
		counters.putInt(EXTRA_UNREAD_VM_COUNT_CURRENT, vmCount);
		INotificationManager notificationManager = (INotificationManager) serviceManager.getManager("notification");
		notificationManager.postNotification(INotificationManager.NotificationType.SYNC_COUNTERS_UPDATED, counters);

		// A zero count in the broadcast shows no notification for that kind.
		boolean hasNewCalls = newCallsCount > 0 && missedCallsCount > 0;
		if (hasNewCalls || hasNewVoicemails) {
			Intent intent = new Intent(ACTION_SYNC);
			intent.setPackage(getContext().getPackageName());
			intent.putExtra(EXTRA_MISSED_CALLS_COUNT, hasNewCalls ? missedCallsCount : 0);
			intent.putExtra(EXTRA_CONTACT_NAME, contactName);
			intent.putExtra(EXTRA_UNREAD_VM_COUNT, hasNewVoicemails ? vmCount : 0);
			getContext().sendBroadcast(intent);
		}
	}

	/**
	 * Plans the next sync one polling period from now, replacing a planned one; nothing before
	 * start or without a polling frequency.
	 */
	private void schedulePoll() {
		mHandler.removeCallbacks(mPollTask);
		if (mIsStarted && mPollingPeriod > 0) {
			mHandler.postDelayed(mPollTask, mPollingPeriod * 1000L);
		}
	}
}

/*
 * Runs the in-call screen for one SIP session, from ringing or dialing through connection to the
 * closing screen. The session comes from the launching intent or the call manager. Each
 * CALL_STATE_CHANGED notification replaces it and reruns onCallStateChanged, which swaps the
 * incoming or outgoing fragment, sets the title and buttons, and records analytics once per state.
 * Button taps and the audio-mode popup call the call and audio managers, and the audio callbacks
 * redraw the audio button. Observers, the audio listener, screen flags and the Wi-Fi lock are set
 * up in onCreate and released in onDestroy; an ended call closes at once or after a timer delay.
 */
package com.dortevik.mobile.ui.call;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevik.android.asl.analytics.Event;
import com.dortevik.android.asl.managers.ServiceManager;
import com.dortevik.android.asl.managers.interfaces.ICallLogsManager;
import com.dortevik.android.asl.managers.interfaces.ICallManager;
import com.dortevik.android.asl.managers.interfaces.IContactsManager;
import com.dortevik.android.asl.managers.interfaces.ILoggerManager;
import com.dortevik.android.asl.managers.interfaces.INotificationManager;
import com.dortevik.android.asl.managers.interfaces.INotificationManager.NotificationType;
import com.dortevik.android.asl.managers.interfaces.IOomaAudioManager;
import com.dortevik.android.asl.managers.interfaces.IOomaAudioManager.AudioOutput;
import com.dortevik.android.asl.managers.interfaces.IPreferenceManager;
import com.dortevik.android.asl.models.ContactModel;
import com.dortevik.android.asl.utils.ContactUtils;
import com.dortevik.mobile.R;
import com.dortevik.mobile.analytics.AnalyticsHelper;
import com.dortevik.mobile.sip.api.SipCallSession;
import com.dortevik.mobile.sip.api.SipUri;
import com.dortevik.mobile.ui.ProximityActivity;
import com.dortevik.mobile.ui.fragments.AbstractFragmentFactory;
import com.dortevik.mobile.ui.fragments.CallFragmentFactory;
import com.dortevik.mobile.utilities.NotificationUtils;
import com.dortevik.mobile.utilities.OomaLog;
import com.dortevik.mobile.utilities.RTPStatTimer;
import com.dortevik.mobile.utilities.SystemUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own click, popup-menu and audio-event listener, so the fields below are changed from
 * all of these callbacks as well as from lifecycle methods.
 */
public class CallActivity extends ProximityActivity implements View.OnClickListener, PopupMenu.OnMenuItemClickListener,
		PopupMenu.OnDismissListener, IOomaAudioManager.AudioManagerEventsListener {

	/**
	 * Key under which the contact is handed to the incoming and outgoing fragments; the dialpad
	 * fragment is opened without it.
	 */
	public static final String EXTRA_CONTACT = "extra_contact";

	/**
	 * Milliseconds an ended call that is not still on the incoming fragment stays on screen before
	 * QuitTimerTask finishes the activity.
	 */
	private static final int QUIT_DELAY = 2000;
	/**
	 * Sentinel for both the stored call id preference and mCallStateResId; while mCallStateResId
	 * still holds it, the state label is set to an empty string.
	 */
	private static final int INVALID_ID = -1;

	/**
	 * Alpha values at the two ends of the 0 to 255 drawable range, used to show or hide single
	 * layers of the audio button background.
	 */
	private static final int VISIBLE = 255;
	private static final int HIDDEN = 0;
	/**
	 * Created once without reference counting, so one release in removeScreenSettings frees it
	 * however many times acquire ran.
	 */
	private WifiManager.WifiLock mWifiLock;

	private ImageButton mMuteButton;
	private ImageButton mHoldButton;
	private ImageButton mDialpadButton;
	private ImageButton mAudioButton;
	private FloatingActionButton mFAB;
	private Chronometer mChronometer;
	private TextView mState;
	private TextView mContactName;
	private LinearLayout mButtonsLayout;

	/**
	 * Null until a lookup or the anonymous check fills it; while null, updateContactInfo keeps
	 * issuing lookups and fragments open without a contact bundle.
	 */
	private ContactModel mCurrContact;

	/**
	 * True once the chronometer has been started for the confirmed state, so repeated confirmed
	 * notifications do not restart it; cleared when the call ends.
	 */
	private boolean mIsConnectedTimeOn;

	/**
	 * Title resource chosen by the last handled call state; a state with no case keeps the
	 * previous title.
	 */
	private int mCallStateResId = INVALID_ID;

	/**
	 * Route audio is believed to use; setPhoneSpeaker reads it to decide whether Bluetooth must be
	 * stopped before switching.
	 */
	private AudioOutput mCurrentAudioSource;
	private SipCallSession mCallSession;

	/**
	 * Keyed by call state number; each entry marks that the screen or event for that state was
	 * already sent, so each is tracked at most once per activity instance. onNewIntent also reads
	 * entry 5 to tell an answered incoming call from a ringing one.
	 */
	private final SparseBooleanArray mAnalyticsFlags = new SparseBooleanArray();
	/**
	 * Set in onStop and cleared in onNewIntent, so the analytics screen is re-sent only when the
	 * screen returns from the background.
	 */
	private boolean mIsWentToBackground;
	private Timer mQuitTimer;

	/**
	 * Set once an incoming or incoming-early state is tracked; read at call end to report an
	 * incoming call that got no user action.
	 */
	private boolean mIsIncomming;
	/**
	 * Set by onAnswerCall. It stops an ended incoming call from being counted as missed.
	 * mIsCallEndedByUser picks the end-of-call analytics action.
	 */
	private boolean mIsCallProcessedByUser;
	private boolean mIsCallEndedByUser;

	/**
	 * Created only on a developer build once the call is confirmed; stopped on hang-up, on the end
	 * states and in onDestroy.
	 */
	private RTPStatTimer mRTPTimer;

	/**
	 * Sampled once in onCreate and used as the label of the call-ended event, so a later network
	 * change is not reflected.
	 */
	private int mTypeOfNetwork;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The intent's session is checked first. If its id equals the call id stored in
		// preferences, the activity finishes and the stored id is removed, so that id matches only
		// once.
		mCallSession = getIntent().getParcelableExtra("call_info");
		final IPreferenceManager preferencesManager = (IPreferenceManager) ServiceManager.getInstance().getManager("preference");
		final int callId = preferencesManager.getInteger("call_id", INVALID_ID);
		if (mCallSession != null && mCallSession.getCallId() == callId) {
			finish();
			preferencesManager.removeKey("call_id");
		} else {
			final ICallManager callManager = (ICallManager) ServiceManager.getInstance().getManager("call");
			final SipCallSession activeSession = callManager.getActiveSession();
			// An active session from the call manager overrides the intent's one; with neither,
			// the activity finishes without inflating its layout.
			if (activeSession != null) {
				mCallSession = activeSession;
			}
			if (mCallSession == null) {
				finish();
			} else {
				// The layout must exist before initViews binds the buttons, and the views must be
				// bound before onCallStateChanged writes to them.
				setContentView(R.layout.activity_call);

				initScreenSettings();
				initViews();

				// The timer lives as long as the activity; delayedQuit falls back to an immediate
				// finish once onDestroy has cleared it.
				if (mQuitTimer == null) {
					mQuitTimer = new Timer("Quit-timer");
				}

				// Everything added here is removed in onDestroy; this list must stay in step with
				// unregisterObservers.
				registerObservers();
				IOomaAudioManager oomaAudioManager = (IOomaAudioManager) ServiceManager.getInstance().getManager("audio");
				oomaAudioManager.addAudioManagerEventsListener(this);

				mTypeOfNetwork = SystemUtils.getActiveTypeOfNetwork(this);

				// Applies the starting state at once instead of waiting for the first
				// notification.
				onCallStateChanged();
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Only acts after onStop has run. The session is read again from the call manager, and the
		// screen name depends on direction and on whether state 5 was already tracked: incoming
		// and tracked gives the inbound active screen, incoming and untracked the ringing screen,
		// outgoing the outbound screen.
		if (mIsWentToBackground) {
			mIsWentToBackground = false;

			ServiceManager serviceManager = ServiceManager.getInstance();
			final ICallManager callManager = (ICallManager) serviceManager.getManager("call");
			mCallSession = callManager.getActiveSession();
			if (mCallSession == null) {
				finish();
				return;
			}

			String screenName;
			boolean isIncoming = mCallSession.isIncoming();
			if (isIncoming && mAnalyticsFlags.get(5)) {
				screenName = "Active Call Inbound";
			} else if (isIncoming) {
				screenName = "Incoming Call In-Call";
			} else {
				screenName = "Active Call Outbound";
			}

			ILoggerManager loggerManger = (ILoggerManager) serviceManager.getManager("logger");
			loggerManger.trackAnalyticsScreen(screenName);
		}

		super.onNewIntent(intent);
	}

	@Override
	protected void onDestroy() {
		// Undoes onCreate's setup in the same groups: observers, audio listener, screen flags and
		// Wi-Fi lock, then pending timers.
		unregisterObservers();

		IOomaAudioManager oomaAudioManager = (IOomaAudioManager) ServiceManager.getInstance().getManager("audio");
		oomaAudioManager.removeAudioManagerEventsListener(this);

		removeScreenSettings();

		// Cancelling and nulling the timer drops a pending QuitTimerTask and makes a later
		// delayedQuit finish immediately instead of scheduling.
		if (mQuitTimer != null) {
			mQuitTimer.cancel();
			mQuitTimer.purge();
			mQuitTimer = null;
		}

		if (mRTPTimer != null) {
			mRTPTimer.stop();
		}

		super.onDestroy();
	}

	@Override
	public boolean onNotificationReceived(int notificationType, Bundle bundle) {
		// Handles the five types registered in registerObservers. ACTIVE_SESSION_IN_PROGRESS is
		// never passed to the parent, so for that type the method returns false.
		boolean result = false;

		if (notificationType != NotificationType.ACTIVE_SESSION_IN_PROGRESS) {
			result = super.onNotificationReceived(notificationType, bundle);
		}

		if (notificationType == NotificationType.CALL_STATE_CHANGED) {
			// The bundle's session replaces the held one before the state is reapplied, so later
			// button handlers act on the latest session.
			mCallSession = bundle.getParcelable("data");
			onCallStateChanged();
		} else if (notificationType == NotificationType.CONTACT_GET_BY_NUMBER) {
			// Only the first match is used; its name replaces the shown number, and its lookup key
			// goes to the current fragment if that fragment implements UpdatableFragment.
			final ArrayList<ContactModel> contacts = bundle.getParcelableArrayList("data");
			if (contacts != null && !contacts.isEmpty()) {
				mCurrContact = contacts.get(0);
				final String name = mCurrContact.getName();
				if (!TextUtils.isEmpty(name)) {
					mContactName.setText(name);
				}
				final String lookUpKey = mCurrContact.getLookupKey();
				if (!TextUtils.isEmpty(lookUpKey)) {
					final FragmentManager fm = getSupportFragmentManager();
					final Fragment fr = fm.findFragmentByTag(mCurrentFragmentTag);
					if (fr != null && fr instanceof UpdatableFragment) {
						((UpdatableFragment) fr).onPhotoChange(lookUpKey);
					}
				}
			}
		} else if (notificationType == NotificationType.NETWORK_CONNECTION_LOST) {
			showNoNetworkPopupIfNeeded();
		} else if (notificationType == NotificationType.GSM_CALL_ACCEPTED) {
			// While a cellular call is accepted, hold and mute are disabled and mute shows as
			// selected, the same look initViews gives when a GSM call is already active.
			mHoldButton.setEnabled(false);
			mMuteButton.setEnabled(false);
			mMuteButton.setSelected(true);
		} else if (notificationType == NotificationType.GSM_CALL_ENDED) {
			// 5 is the confirmed (connected) call state
			boolean isConnectedCall = mCallSession != null && mCallSession.getCallState() == 5;
			// Hold returns only for a confirmed call, and mute is reset from the call manager's
			// real mute state rather than from what the button showed.
			mHoldButton.setEnabled(isConnectedCall);
			mMuteButton.setEnabled(true);
			mMuteButton.setSelected(isMicrophoneMute());
		}

		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();

		final ICallManager callManager = (ICallManager) ServiceManager.getInstance().getManager("call");
		// If no session is held, the active one is fetched; with none the activity closes.
		if (mCallSession == null) {
			final SipCallSession activeSession = callManager.getActiveSession();
			if (activeSession == null) {
				finish();
				return;
			}
			mCallSession = activeSession;
		}

		// calling or confirmed
		if (!mIsSensorRegistered && (mCallSession.getCallState() == 1 || mCallSession.getCallState() == 5)) {
			// Registered in the calling and confirmed states and unregistered in onPause, so the
			// sensor is held only while the screen is in front.
			registerSensor();
		}

		// Reapplying the state refreshes the screen with changes made while paused; the analytics
		// flags keep this from re-sending once-per-state events.
		onCallStateChanged();

		// Checked on every resume as well as on NETWORK_CONNECTION_LOST, so the dialog also
		// appears if the network dropped while paused.
		showNoNetworkPopupIfNeeded();
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (mIsSensorRegistered) {
			unregisterSensor();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Returns at once when a contact is already known.
		updateContactInfo();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mIsWentToBackground = true;
	}

	@Override
	protected AbstractFragmentFactory getFragmentFactory() {
		return new CallFragmentFactory();
	}

	@Override
	public void onHeadsetConnected() {
		// Connecting a headset shows and starts Bluetooth; disconnecting falls back to the
		// earpiece.
		setAudioBtn(AudioOutput.BLUETOOTH);
        setBluetoothSpeaker();
	}

	@Override
	public void onHeadsetDisconnected() {
        setPhoneSpeaker(false);
        setAudioBtn(AudioOutput.PHONE);
	}

    @Override
    public void onBluetoothAudioConnected() {
        // Only records and shows the route, since Bluetooth audio is reported as already
        // connected.
        setAudioBtn(AudioOutput.BLUETOOTH);
        mCurrentAudioSource = AudioOutput.BLUETOOTH;
    }

    @Override
    public void onBluetoothConnectionFailed() {
        // setPhoneSpeaker stops Bluetooth first when it is the recorded route and a headset is
        // still connected, then the user is told it failed.
        setPhoneSpeaker(false);
        setAudioBtn(AudioOutput.PHONE);
        Toast.makeText(getApplicationContext(), R.string.bluetooth_failed, Toast.LENGTH_SHORT).show();
    }

	private void registerObservers() {
		INotificationManager notificationManager = (INotificationManager) ServiceManager.getInstance().getManager(
				"notification");
		notificationManager.registerObserver(NotificationType.CALL_STATE_CHANGED, this);
		notificationManager.registerObserver(NotificationType.CONTACT_GET_BY_NUMBER, this);
		notificationManager.registerObserver(NotificationType.NETWORK_CONNECTION_LOST, this);
		notificationManager.registerObserver(NotificationType.GSM_CALL_ACCEPTED, this);
		notificationManager.registerObserver(NotificationType.GSM_CALL_ENDED, this);
	}

	private void unregisterObservers() {
		INotificationManager notificationManager = (INotificationManager) ServiceManager.getInstance().getManager(
				"notification");
		notificationManager.unregisterObserver(NotificationType.CALL_STATE_CHANGED, this);
		notificationManager.unregisterObserver(NotificationType.CONTACT_GET_BY_NUMBER, this);
		notificationManager.unregisterObserver(NotificationType.NETWORK_CONNECTION_LOST, this);
		notificationManager.unregisterObserver(NotificationType.GSM_CALL_ACCEPTED, this);
		notificationManager.unregisterObserver(NotificationType.GSM_CALL_ENDED, this);
	}

	private void showNoNetworkPopupIfNeeded() {
		// Nothing is shown while a network is available; airplane mode selects its own message.
		if (!SystemUtils.isNetworkAvailable(this)) {
			boolean isAirplain = SystemUtils.isAirplaneModeEnabled(getContentResolver());
			if (isAirplain) {
				showNoNetworkDialog(getString(R.string.error_dlg_msg_airplaine_mode), true);
			} else {
				showNoNetworkDialog(getString(R.string.error_dlg_msg_no_network), true);
			}
		}
	}

	private void initViews() {
		mState = (TextView) findViewById(R.id.call_state);
		mContactName = (TextView) findViewById(R.id.call_contact);
		mChronometer = (Chronometer) findViewById(R.id.connected_time);
		mButtonsLayout = (LinearLayout) findViewById(R.id.call_buttons);

		final ICallManager callManager = (ICallManager) ServiceManager.getInstance().getManager("call");

		// An active cellular call starts with mute shown selected and disabled.
		final boolean isActiveGSMCall = callManager.isActiveGSMCall();

		mMuteButton = (ImageButton) findViewById(R.id.btn_mute);
		mMuteButton.setOnClickListener(this);
		mMuteButton.setSelected(isMicrophoneMute() || isActiveGSMCall);
		mMuteButton.setEnabled(!isActiveGSMCall);
		mHoldButton = (ImageButton) findViewById(R.id.btn_hold);
		// Hold stays disabled until the confirmed state enables it; its selected look follows the
		// session's local hold flag.
		mHoldButton.setEnabled(false);
		if (mCallSession.isLocalHeld()) {
			mHoldButton.setSelected(true);
		}
		mHoldButton.setOnClickListener(this);

		mDialpadButton = (ImageButton) findViewById(R.id.btn_dialpad);
		mDialpadButton.setOnClickListener(this);

		mAudioButton = (ImageButton) findViewById(R.id.btn_audio);
		mAudioButton.setOnClickListener(this);
		IOomaAudioManager oomaAudioManager = (IOomaAudioManager) ServiceManager.getInstance().getManager("audio");
        boolean isBluetoothAudioConnected = oomaAudioManager.isBluetoothAudioConnected();
		// Starting route: Bluetooth audio if connected, else speaker if on, else earpiece. The
		// button shows selected only for the speaker with no headset, because with a headset a tap
		// opens the popup instead.
		mCurrentAudioSource = isBluetoothAudioConnected ? AudioOutput.BLUETOOTH
                    : (oomaAudioManager.isSpeakerOn() ? AudioOutput.SPEAKER : AudioOutput.PHONE);
        setAudioBtn(mCurrentAudioSource);
        if (mCurrentAudioSource == AudioOutput.SPEAKER && !oomaAudioManager.isHeadsetConnected()) {
            mAudioButton.setSelected(true);
        }

		mFAB = (FloatingActionButton) findViewById(R.id.fab);
		mFAB.setImageResource(R.drawable.ic_call_end_white_24dp);
		// The end button hangs up or declines through onAnswerCall(false).
		mFAB.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onAnswerCall(false);
			}
		});

		// If the dialpad is already the current fragment, its button is shown selected and the end
		// button takes the dialpad margin.
		if (CallFragmentFactory.DIALPAD_TAG.equals(mCurrentFragmentTag)) {
			mDialpadButton.setSelected(true);
			moveFab(false);
		}
	}

	private void moveFab(boolean isUp) {
		final Resources res = getResources();
		// true uses the regular fab margin, false the dialpad bottom margin.
		final int bottomMargin = res.getDimensionPixelSize(isUp ? R.dimen.fab_margin : R.dimen.dialpad_fab_margin_bottom);
		setMargins(mFAB, 0, 0, 0, bottomMargin);
	}

	private void initScreenSettings() {
		// The three flags wake the screen, keep it on and show it over the lock screen;
		// removeScreenSettings clears the same three.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		WifiManager wman = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (mWifiLock == null) {
			mWifiLock = wman.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, CallActivity.class.getSimpleName());
			mWifiLock.setReferenceCounted(false);
		}
		// The high-performance lock is taken only when the supplicant state maps to obtaining an
		// address or connected, so other Wi-Fi states take no lock.
		WifiInfo winfo = wman.getConnectionInfo();
		if (winfo != null) {
			NetworkInfo.DetailedState dstate = WifiInfo.getDetailedStateOf(winfo.getSupplicantState());
			if (dstate == NetworkInfo.DetailedState.OBTAINING_IPADDR || dstate == NetworkInfo.DetailedState.CONNECTED) {
				if (!mWifiLock.isHeld()) {
					mWifiLock.acquire();
				}
			}
		}
	}

	private void removeScreenSettings() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		if (mWifiLock != null && mWifiLock.isHeld()) {
			mWifiLock.release();
		}
	}

	@Override
	public void onClick(View view) {
		// isChecked is the opposite of the tapped view's selection. Mute and audio flip their own
		// look; hold does not, since onCallStateChanged sets it from the session's hold flag in
		// the confirmed state.
		final boolean isChecked = !view.isSelected();
		switch (view.getId()) {
			case R.id.btn_mute:
				view.setSelected(isChecked);
				onMuteCheckedChanged(isChecked);
				break;
			case R.id.btn_dialpad:
				// Toggles between the dialpad and the outgoing fragment depending on which one is
				// current.
				showDialpadScreen(!CallFragmentFactory.DIALPAD_TAG.equals(mCurrentFragmentTag));
				break;
			case R.id.btn_audio:
				view.setSelected(isChecked);
				onSpeakerCheckedChanged(isChecked);
				break;
			case R.id.btn_hold:
				onHoldCheckedChanged(!mHoldButton.isSelected());
				break;
			default:
				break;
		}
	}

	private void onMuteCheckedChanged(boolean isChecked) {

		if (mCallSession != null) {
			final ICallManager callManager = (ICallManager) ServiceManager.getInstance().getManager("call");
			// Mute is applied to the session's conference port.
			callManager.setMicrophoneMute(isChecked, mCallSession.getConfPort());
		}
	}

	private boolean isMicrophoneMute() {
		final ICallManager callManager = (ICallManager) ServiceManager.getInstance().getManager("call");
		return callManager.isMicrophoneMute();
	}

	private void onSpeakerCheckedChanged(boolean isChecked) {
		final IOomaAudioManager oomaAudioManager = (IOomaAudioManager) ServiceManager.getInstance().getManager("audio");
		// With a headset connected the route is chosen from the popup; otherwise a tap switches
		// between speaker and earpiece directly.
		if (oomaAudioManager.isHeadsetConnected()) {
			showAudioModePopup();
		} else {
			mCurrentAudioSource = isChecked ? AudioOutput.SPEAKER : AudioOutput.PHONE;
			oomaAudioManager.setSpeaker(isChecked);
		}
	}

	private void onHoldCheckedChanged(boolean isChecked) {
		final ICallManager callManager = (ICallManager) ServiceManager.getInstance().getManager("call");
		if (isChecked) {
			callManager.hold(mCallSession);
		} else {
			callManager.unhold(mCallSession);
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Each choice redraws the button and routes audio; the popup event is always consumed.
		final int id = item.getItemId();
		switch (id) {
			case R.id.audio_mode_earpiece:
				setAudioBtn(AudioOutput.PHONE);
				setPhoneSpeaker(false);
				break;
			case R.id.audio_mode_speaker:
				setAudioBtn(AudioOutput.SPEAKER);
				setPhoneSpeaker(true);
				break;
			case R.id.audio_mode_bluetooth:
				setAudioBtn(AudioOutput.BLUETOOTH);
                setBluetoothSpeaker();
				break;
			default:
				break;
		}
		return true;
	}

	/**
	 * true silences the ringer and answers. false declines while the incoming fragment is shown
	 * and hangs up otherwise. Both paths mark the call as handled by the user, which keeps it out
	 * of the missed count and sets the end-of-call action.
	 */
	public void onAnswerCall(boolean isAnswer) {
		if (mCallSession != null) {
			mIsCallProcessedByUser = true;
			mIsCallEndedByUser = !isAnswer;
			final ICallManager callManager = (ICallManager) ServiceManager.getInstance().getManager("call");
			if (isAnswer) {
				IOomaAudioManager oomaAudioManager = (IOomaAudioManager) ServiceManager.getInstance().getManager("audio");
				oomaAudioManager.muteRingerAndVibro();
				callManager.pickUp(mCallSession);
			} else {
				if (CallFragmentFactory.INCOMING_TAG.equals(mCurrentFragmentTag)) {
					callManager.decline(mCallSession);
				} else {
					callManager.hangUp(mCallSession);
				}
				if (mRTPTimer != null) {
					mRTPTimer.stop();
				}
			}
		}
	}


	private void onCallStateChanged() {
		if (mCallSession != null) {
			OomaLog.e("CallSession data. " + mCallSession.getCallId() + " : " + mCallSession.getRemoteContact() + " : " + mCallSession.getCallState());
			final int state = mCallSession.getCallState();

			// Runs before the switch, so on an end state analytics see the flags from onAnswerCall
			// before the screen closes.
			trackAnalyticsSessionEvents(mCallSession);

			switch (state) {
				// States 0 and 6 both end the call. An unanswered incoming call closes at once, and
				// counts as missed unless the user declined it; any other call stays on screen for
				// QUIT_DELAY (2000 ms) before closing.
				case 0:
				case 6:
					OomaLog.d("Call state: DISCONNECTED");
					mCallStateResId = R.string.call_screen_end_call_title;
					if (CallFragmentFactory.INCOMING_TAG.equals(mCurrentFragmentTag)) {
						if (!mIsCallProcessedByUser) {
							ICallLogsManager callLogsManager = (ICallLogsManager) ServiceManager.getInstance().getManager("calllogs");
							// Example: with 2 missed calls stored, the pre-increment stores 3 and
							// the notification shows 3 with the name currently on screen.
							int currentMissedCalls = callLogsManager.getMissedCallsCount();
							callLogsManager.setMissedCalls(++currentMissedCalls);

							NotificationUtils.showMissedCallsNotification(getApplicationContext(), currentMissedCalls, mContactName.getText()
									.toString());
						}

						finish();
					} else {
						// Stopping the chronometer freezes the shown duration during the
						// QUIT_DELAY wait.
						mChronometer.stop();
						mIsConnectedTimeOn = false;
						delayedQuit();
					}
					if (mRTPTimer != null) {
						mRTPTimer.stop();
					}
					break;
				case 1:
				case 4:
					OomaLog.d("Call state: CALLING");
					// States 1 and 4 both show the connecting title and take the sensor if it is
					// not held.
					if (!mIsSensorRegistered) {
						registerSensor();
					}
					mCallStateResId = R.string.call_screen_connecting_title;
					setOutgoingCallState();
					break;
				case 2:
					OomaLog.d("Call state: INCOMING");
					mCallStateResId = R.string.call_screen_inc_title;
					setIncomingCallState();
					break;
				case 3:
					OomaLog.d("Call state: EARLY");
					// An early state is shown as incoming or outgoing according to the session's
					// direction.
					if (mCallSession.isIncoming()) {
						mCallStateResId = R.string.call_screen_inc_title;
						setIncomingCallState();
					} else {
						mCallStateResId = R.string.call_screen_connecting_title;
						setOutgoingCallState();
					}
					break;
				case 5:
					OomaLog.d("Call state: CONFIRMED");
					final ICallManager callManager = (ICallManager) ServiceManager.getInstance().getManager("call");
					// Hold is enabled only without an active cellular call, and its selection is
					// resynced from the session each time this state arrives.
					if (!callManager.isActiveGSMCall()) {
						mHoldButton.setEnabled(true);
					}
					mHoldButton.setSelected(mCallSession.isLocalHeld());

					// The chronometer is based on the session's connect start, so after returning
					// it shows the true elapsed time, not zero.
					if (!mIsConnectedTimeOn) {
						mIsConnectedTimeOn = true;
						resetChronometer();
					}

					// RTP statistics run only on developer builds; one timer is reused and started
					// again on later confirmed notifications.
					if (SystemUtils.isDeveloperNode()) {
						if (mRTPTimer == null) {
							mRTPTimer = new RTPStatTimer(mCallSession);
						}
						mRTPTimer.start();
					}

					mCallStateResId = R.string.call_screen_connected_title;
					setOutgoingCallState();
					break;
				default:
					break;
			}
			mState.setText(mCallStateResId != INVALID_ID ? getString(mCallStateResId) : "");
		}
	}

	/**
	 * Bluetooth is stopped only when it is the recorded route and a headset is still connected;
	 * the recorded route then becomes speaker or earpiece.
	 */
	private void setPhoneSpeaker(boolean enabled) {
		final IOomaAudioManager oomaAudioManager = (IOomaAudioManager) ServiceManager.getInstance().getManager("audio");
        if (mCurrentAudioSource == AudioOutput.BLUETOOTH && oomaAudioManager.isHeadsetConnected()) {
            oomaAudioManager.stopBluetooth();
        }
		oomaAudioManager.setSpeaker(enabled);
        mCurrentAudioSource = enabled ? AudioOutput.SPEAKER : AudioOutput.PHONE;
	}

	private void setBluetoothSpeaker() {
		final IOomaAudioManager oomaAudioManager = (IOomaAudioManager) ServiceManager.getInstance().getManager("audio");
        oomaAudioManager.startBluetooth();
        mCurrentAudioSource = AudioOutput.BLUETOOTH;
	}

	private void trackAnalyticsSessionEvents(SipCallSession callSession) {
		int callState = callSession.getCallState();
		// The user name of the remote SIP contact gives the call type label of the
		// outgoing-connected event.
		String parsedContact = SipUri.parseSipContact(callSession.getRemoteContact()).userName;
		ILoggerManager loggerManager = (ILoggerManager) ServiceManager.getInstance().getManager("logger");
		switch (callState) {
			case 1:
				if (!mAnalyticsFlags.get(1)) {
					loggerManager.trackAnalyticsScreen("Active Call Outbound");
					mAnalyticsFlags.put(1, true);
				}
				break;
			case 3:
				if (!callSession.isIncoming()) {
					break;
				}
				// an incoming early call is tracked as ringing
			case 2:
				mIsIncomming = true;
				if (!mAnalyticsFlags.get(2)) {
					loggerManager.trackAnalyticsScreen("Incoming Call In-Call");
					loggerManager.trackAnalyticsEvent(new Event.Builder().withCategory("Incoming Call").withAction("Incoming Call Ringing")
							.create());
					mAnalyticsFlags.put(2, true);
				}
				break;
			case 5:
				if (!mAnalyticsFlags.get(5)) {
					if (!callSession.isIncoming()) {
						String typeOfCall = AnalyticsHelper.getCallTypeByNumber(parsedContact);
						loggerManager.trackAnalyticsEvent(new Event.Builder().withCategory("Outgoing Call Attempt")
								.withAction("Outgoing Call Connected").withLabel(typeOfCall).create());
					} else {
						loggerManager.trackAnalyticsScreen("Active Call Inbound");
					}
					mAnalyticsFlags.put(5, true);
				}
				// Not guarded by a flag, so this event is sent on every confirmed notification
				// while the call is locally held.
				if (callSession.isLocalHeld()) {
					loggerManager.trackAnalyticsEvent(new Event.Builder().withCategory("Hold")
							.withAction("Hold").create());
				}
				break;
			case 6:
				if (!mAnalyticsFlags.get(6)) {
					// Reports an incoming call that ended with no answer or decline from the user.
					if (mIsIncomming && !mIsCallProcessedByUser) {
						loggerManager.trackAnalyticsEvent(new Event.Builder().withCategory("Incoming Call")
								.withAction("Incoming Call No User Action").create());
					}
					String action;
					if (mIsCallEndedByUser) {
                        action = "Call Ended User";
                    } else {
                        action = "Call Ended BYE Command";
                    }
					String networkName = null;
					// Only Wi-Fi and mobile get a label; any other type, or no network, leaves it
					// null.
					if (mTypeOfNetwork != SystemUtils.NO_NETWORK_TYPE) {
						if (mTypeOfNetwork == ConnectivityManager.TYPE_WIFI) {
							networkName = "Wifi";
						} else if (mTypeOfNetwork == ConnectivityManager.TYPE_MOBILE) {
							networkName = "Cellular Data";
						}
					}

					// Elapsed-realtime milliseconds since connect start, truncated to whole
					// seconds: a call connected 65,400 ms ago reports 65.
					long sessionDuration = TimeUnit.MILLISECONDS.toSeconds(SystemClock.elapsedRealtime() - callSession.getConnectStart());
					loggerManager.trackAnalyticsEvent(new Event.Builder().withCategory("Call Ended").withAction(action).withLabel(networkName)
							.withValue(String.valueOf(sessionDuration)).create());

					mAnalyticsFlags.put(6, true);
				}
				break;
			default:
				break;
		}
	}

	private void setIncomingCallState() {
		// Hides the timer and call buttons; passes the contact when known, else opens the fragment
		// without it and starts a lookup.
		mChronometer.setVisibility(View.INVISIBLE);
		mButtonsLayout.setVisibility(View.GONE);

		if (mCurrContact != null) {
			Bundle contactBundle = new Bundle();
			contactBundle.putParcelable(EXTRA_CONTACT, mCurrContact);
			showFragment(CallFragmentFactory.INCOMING_TAG, contactBundle, R.id.call_activity_container);
		} else {
			showFragment(CallFragmentFactory.INCOMING_TAG, R.id.call_activity_container);
			updateContactInfo();
		}
	}

	private void setOutgoingCallState() {
		mFAB.setVisibility(View.VISIBLE);
		mFAB.show();
		mChronometer.setVisibility(View.VISIBLE);
		mButtonsLayout.setVisibility(View.VISIBLE);

		// Replaced only when neither outgoing nor dialpad is current, so an open dialpad survives
		// state changes and the outgoing fragment is not recreated on each notification.
		if (!CallFragmentFactory.OUTGOING_TAG.equals(mCurrentFragmentTag) && !CallFragmentFactory.DIALPAD_TAG.equals(mCurrentFragmentTag)) {
			if (mCurrContact != null) {
				Bundle contactBundle = new Bundle();
				contactBundle.putParcelable(EXTRA_CONTACT, mCurrContact);
				showFragment(CallFragmentFactory.OUTGOING_TAG, contactBundle, R.id.call_activity_container);
			} else {
				showFragment(CallFragmentFactory.OUTGOING_TAG, R.id.call_activity_container);
				updateContactInfo();
			}
		}
	}

	private void updateContactInfo() {
		// Runs only while no contact is known. An empty user name stops here; an anonymous number
		// gets the model from createAnonymousContactModel and no lookup; otherwise the formatted
		// number is shown, and the lookup result arrives as CONTACT_GET_BY_NUMBER.
		if (mCurrContact == null) {
			final IContactsManager contactsManager = (IContactsManager) ServiceManager.getInstance().getManager("contacts");
			String phoneNumber = "";
			final String remoteContact = mCallSession.getRemoteContact();
			if (remoteContact != null) {
				phoneNumber = SipUri.parseSipContact(remoteContact).userName;
				if (TextUtils.isEmpty(phoneNumber)) {
					return;
				}

				final boolean isAnonymous = contactsManager.isAnonymousNumber(phoneNumber);
				if (isAnonymous) {
					mCurrContact = contactsManager.createAnonymousContactModel();
					mContactName.setText(mCurrContact.getName());
					return;
				}

				final String currentName = mContactName.getText().toString();
				if (TextUtils.isEmpty(currentName)) {
					mContactName.setText(ContactUtils.formatNumber(phoneNumber));
				}
			} else {
				mContactName.setText("Anonymous");
			}

			contactsManager.getContactsByNumberAsync(phoneNumber, true);
		}
	}

	private void showAudioModePopup() {
		final PopupMenu audioModePopup = new PopupMenu(this, mAudioButton);
		getMenuInflater().inflate(R.menu.menu_audio_mode, audioModePopup.getMenu());
		audioModePopup.setOnMenuItemClickListener(this);
		// The dismiss handler clears the audio button's selection, so it looks selected only while
		// the popup is open.
		audioModePopup.setOnDismissListener(this);
		audioModePopup.show();
	}

	private void setAudioBtn(AudioOutput output) {
		// The background is a layer list: the more-indicator layer shows whenever a headset is
		// connected, and the chosen output sets which of the bluetooth, speakerphone and phone
		// layers are visible.
		final LayerDrawable layers = (LayerDrawable) mAudioButton.getBackground();
		final IOomaAudioManager oomaAudioManager = (IOomaAudioManager) ServiceManager.getInstance().getManager("audio");
		boolean isBluetoothOn = oomaAudioManager.isHeadsetConnected();
		if (isBluetoothOn) {
			layers.findDrawableByLayerId(R.id.moreIndicatorItem).setAlpha(VISIBLE);
		} else {
			layers.findDrawableByLayerId(R.id.moreIndicatorItem).setAlpha(HIDDEN);
		}

		switch (output) {
			case BLUETOOTH:
				layers.findDrawableByLayerId(R.id.bluetoothItem).setAlpha(VISIBLE);
				layers.findDrawableByLayerId(R.id.speakerphoneItem).setAlpha(HIDDEN);
				layers.findDrawableByLayerId(R.id.phoneItem).setAlpha(HIDDEN);
				break;
			case SPEAKER:
				layers.findDrawableByLayerId(R.id.speakerphoneItem).setAlpha(VISIBLE);
				layers.findDrawableByLayerId(R.id.phoneItem).setAlpha(HIDDEN);
				layers.findDrawableByLayerId(R.id.bluetoothItem).setAlpha(HIDDEN);
				break;
			case PHONE:
			default:
				layers.findDrawableByLayerId(R.id.phoneItem).setAlpha(isBluetoothOn ? VISIBLE : HIDDEN);
				layers.findDrawableByLayerId(R.id.speakerphoneItem).setAlpha(isBluetoothOn ? HIDDEN : VISIBLE);
				layers.findDrawableByLayerId(R.id.bluetoothItem).setAlpha(HIDDEN);
				break;
		}
	}

	@Override
	public void onDismiss(PopupMenu popupMenu) {
		mAudioButton.setSelected(false);
	}

	private void resetChronometer() {
		mChronometer.stop();
		// setBase takes a SystemClock.elapsedRealtime value, so connect start is on that clock, as
		// the duration in trackAnalyticsSessionEvents also assumes.
		mChronometer.setBase(mCallSession.getConnectStart());
		mChronometer.start();
	}

	private void showDialpadScreen(boolean needShow) {
		// Showing the dialpad moves the end button to the dialpad margin; hiding it reopens the
		// outgoing fragment with the current contact and restores the regular margin.
		if (needShow) {
			showFragment(CallFragmentFactory.DIALPAD_TAG, R.id.call_activity_container);
		} else {
			Bundle contactBundle = new Bundle();
			contactBundle.putParcelable(EXTRA_CONTACT, mCurrContact);
			showFragment(CallFragmentFactory.OUTGOING_TAG, contactBundle, R.id.call_activity_container);
		}
		mDialpadButton.setSelected(needShow);
		moveFab(!needShow);
	}

	@Override
	public void onBackPressed() {
		// Back closes the dialpad first; from other fragments it reaches the default handling.
		if (CallFragmentFactory.DIALPAD_TAG.equals(mCurrentFragmentTag)) {
			showDialpadScreen(false);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (mCallSession == null) {
			return super.onKeyDown(keyCode, event);
		}

		// Volume keys silence a ringing or vibrating ringer and are consumed; otherwise they fall
		// through to the default handling.
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_VOLUME_UP:
				IOomaAudioManager oomaAudioManager = (IOomaAudioManager) ServiceManager.getInstance().getManager("audio");
				if (oomaAudioManager != null && oomaAudioManager.isRingingOrVibro()) {
					oomaAudioManager.muteRingerAndVibro();
					return true;
				}
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
		// Volume key releases are always consumed, whatever happened on key down.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	private synchronized void delayedQuit() {
		// With the timer cleared by onDestroy the activity finishes at once; otherwise a finish is
		// scheduled QUIT_DELAY ms later.
		if (mQuitTimer != null){
			mQuitTimer.schedule(new QuitTimerTask(), QUIT_DELAY);
		} else {
			finish();
		}
	}

	/**
	 * Runs on the Timer's own background thread, not the main thread.
	 */
	private class QuitTimerTask extends TimerTask {
		@Override
		public void run() {
			finish();
		}
	}

	/**
	 * If the current fragment implements this, onNotificationReceived passes it the lookup key of
	 * the contact that was found.
	 */
	public interface UpdatableFragment {

		void onPhotoChange(String lookupKey);
	}
}

/*
 * Stand-in for the SIP service layer: the SIP service. No SIP stack, media engine or SIP server
 * is behind it; it keeps the calls' states in the app's process and reports them the way the app
 * expects. An outgoing call is answered by the far end at once; an incoming call arrives when
 * something on this machine calls simulateIncomingCall (or starts the service with
 * EXTRA_INCOMING_NUMBER).
 */
package com.dortevik.mobile.sip.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.dortevik.android.asl.managers.ServiceManager;
import com.dortevik.android.asl.managers.interfaces.IAccountManager;
import com.dortevik.android.asl.managers.interfaces.IContactsManager;
import com.dortevik.android.asl.managers.interfaces.ILoginManager;
import com.dortevik.android.asl.managers.interfaces.INotificationManager;
import com.dortevik.android.asl.managers.interfaces.IOomaAudioManager;
import com.dortevik.android.asl.managers.interfaces.IPreferenceManager;
import com.dortevik.android.asl.models.AccountModel;
import com.dortevik.android.asl.models.ContactModel;
import com.dortevik.android.asl.models.LoginResult;
import com.dortevik.android.asl.models.NumberModel;
import com.dortevik.mobile.sip.api.ISipService;
import com.dortevik.mobile.sip.api.SipCallSession;
import com.dortevik.mobile.sip.api.SipProfile;
import com.dortevik.mobile.sip.api.SipUri;
import com.dortevik.mobile.sip.pjsip.UAStateReceiver;
import com.dortevik.mobile.sip.utils.Log;
import com.dortevik.mobile.sip.utils.PreferencesProviderWrapper;
import com.dortevik.mobile.ui.call.CallActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Runs in the app's process and is bound by the call manager. Every change of a call is posted as
 * CALL_STATE_CHANGED {"data": session} through the notification manager, and shown or hidden in
 * the call notification.
 */
public class SipService extends Service {

    private static final String THIS_FILE = "SipService";

    /** Start-command extra: a number calling in, handled like {@link #simulateIncomingCall}. */
    public static final String EXTRA_INCOMING_NUMBER = "incoming_number";

    private static final String ACTION_SIP_REQUEST_RESTART = "com.dortevik.mobile.sip.service.ACTION_SIP_REQUEST_RESTART";
    private static final String ACTION_OUTGOING_UNREGISTER = "com.dortevik.mobile.sip.service.ACTION_OUTGOING_UNREGISTER";
    private static final String ACTION_CALL_BUSY_SENT = "com.dortevik.mobile.sip.service.CALL_BUSY_SENT";
    private static final String ACTION_CALL_NOTIFICATION_SHOW = "com.dortevik.mobile.CALL_NOTIFICATION_SHOW";
    private static final String ACTION_CALL_NOTIFICATION_HIDE = "com.dortevik.mobile.CALL_NOTIFICATION_HIDE";
    private static final String EXTRA_CALL_INFO = "call_info";

    /** SIP status sent for a call rejected as busy. */
    private static final int SIP_BUSY_HERE = 486;

    private static final String[] STATE_NAMES = {
            "NULL", "CALLING", "INCOMING", "EARLY", "CONNECTING", "CONFIRMED", "DISCONNECTED" };

    /** The running service, null while there is none. */
    private static SipService sInstance;

    /** A call: its session and what the service keeps beside it. */
    private static class Call {
        final SipCallSession session = new SipCallSession();
        /** The far end's number. */
        String number;
        /** The far end as a contact, for the call notification. */
        ContactModel contact;
        boolean isAnonymous;
        boolean isMuted;
        final StringBuilder dtmfDigits = new StringBuilder();
    }

    /** The live calls by id, oldest first. */
    private final Map<Integer, Call> mCalls = new LinkedHashMap<>();
    private int mNextCallId;
    private boolean mIsMediaStreaming = true;
    /** The account registered, null while none is. */
    private SipProfile mRegisteredProfile;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final ISipService.Stub mBinder = new ISipService.Stub() {
        @Override
        public boolean setPjSipMediaStreaming(boolean enabled) {
            return SipService.this.setPjSipMediaStreaming(enabled);
        }

        @Override
        public void forceStopService() {
            stopSelf();
        }

        @Override
        public void makeCall(String uri, int accountId, boolean anonymous) {
            SipService.this.makeCall(uri, accountId, anonymous);
        }

        @Override
        public void hangup(int callId, int code) {
            SipService.this.hangup(callId, code);
        }

        @Override
        public void answer(int callId, int code) {
            SipService.this.answer(callId);
        }

        @Override
        public void hold(int callId) {
            SipService.this.hold(callId);
        }

        @Override
        public void reinvite(int callId, boolean unhold) {
            SipService.this.reinvite(callId, unhold);
        }

        @Override
        public void sendDtmf(int callId, int keyCode) {
            SipService.this.sendDtmf(callId, keyCode);
        }

        @Override
        public SipCallSession[] getCalls() {
            return SipService.this.getCalls();
        }

        @Override
        public String showCallInfosDialog(int callId) {
            return SipService.this.getCallInfos(callId);
        }

        @Override
        public void setMicrophoneMute(boolean mute, int confPort) {
            SipService.this.setMicrophoneMute(mute, confPort);
        }
    };

    /**
     * Restart: register again (after a password change); unregister: drop the registration
     * (on logout).
     */
    private final BroadcastReceiver mRegistrationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mRegisteredProfile = null;
            if (ACTION_SIP_REQUEST_RESTART.equals(intent.getAction())) {
                register();
            }
        }
    };

    /**
     * @return an intent opening the call screen on session
     */
    public static Intent buildCallUiIntent(Context context, SipCallSession session) {
        Intent intent = new Intent(context, CallActivity.class);
        intent.putExtra(EXTRA_CALL_INFO, session);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Plays the network's part: number calls the registered account. The call rings and the call
     * screen opens; while another call lasts, it is rejected with busy instead.
     *
     * @return the new call's id, or -1 if the service is not running, no account is registered or
     * the line is busy
     */
    public static int simulateIncomingCall(String number) {
        SipService service = sInstance;
        return service == null ? -1 : service.receiveCall(number);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        IntentFilter filter = new IntentFilter(ACTION_SIP_REQUEST_RESTART);
        filter.addAction(ACTION_OUTGOING_UNREGISTER);
        registerReceiver(mRegistrationReceiver, filter);
        HeadsetButtonReceiver.setService(new UAStateReceiver(mBinder));
        register();
    }

    /**
     * A service the user has quit ("has_been_quit") stops instead of registering; otherwise the
     * account is registered if it is not yet.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (hasBeenQuit()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        register();
        if (intent != null && intent.hasExtra(EXTRA_INCOMING_NUMBER)) {
            receiveCall(intent.getStringExtra(EXTRA_INCOMING_NUMBER));
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        HeadsetButtonReceiver.setService(null);
        unregisterReceiver(mRegistrationReceiver);
        sInstance = null;
        super.onDestroy();
    }

    private boolean hasBeenQuit() {
        return new PreferencesProviderWrapper(this).getPreferenceBooleanValue("has_been_quit", false);
    }

    /**
     * Registers the logged-in account if none is registered and the user has not quit, and posts
     * SIP_REGISTERED {"data": LoginResult 200}.
     */
    private void register() {
        if (mRegisteredProfile != null || hasBeenQuit()) {
            return;
        }
        ServiceManager serviceManager = ServiceManager.getInstance();
        ILoginManager loginManager = (ILoginManager) serviceManager.getManager("login");
        if (!loginManager.isLoggedIn()) {
            return;
        }
        AccountModel account = ((IAccountManager) serviceManager.getManager("account")).getCurrentAccount();
        SipProfile profile = loadProfile(account.getId());
        if (profile == null) {
            Log.d(THIS_FILE, "No SIP account " + account.getId() + " to register");
            return;
        }
        mRegisteredProfile = profile;
        Bundle data = new Bundle();
        data.putParcelable("data", new LoginResult(LoginResult.AUTH_CODE_OK, "OK"));
        getNotificationManager().postNotification(INotificationManager.NotificationType.SIP_REGISTERED, data);
    }

    /** @return the SIP account with that id, null if there is none */
    private SipProfile loadProfile(long accountId) {
        SipProfile profile = null;
        Cursor c = getContentResolver().query(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, accountId),
                null, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                profile = new SipProfile(c);
            }
            c.close();
        }
        return profile;
    }

    /** @return the host of an account, from its registrar URI "sip:host" */
    private static String getHost(SipProfile profile) {
        return profile.reg_uri.replace("sip:", "").trim();
    }

    private synchronized void makeCall(String number, int accountId, boolean anonymous) {
        SipProfile profile = loadProfile(accountId);
        if (profile == null) {
            Log.d(THIS_FILE, "No SIP account " + accountId + " to call from");
            return;
        }
        Call call = newCall(number, getHost(profile), false);
        call.isAnonymous = anonymous;
        call.session.setCallState(SipCallSession.STATE_CALLING);
        startCall(call, IOomaAudioManager.STREAM_CALL);
        postConfirm(call.session.getCallId());
    }

    private synchronized int receiveCall(String number) {
        if (mRegisteredProfile == null) {
            Log.d(THIS_FILE, "No account registered, the call from " + number + " does not arrive");
            return -1;
        }
        if (!mCalls.isEmpty()) {
            sendBusy(number, findContact(number));
            return -1;
        }
        Call call = newCall(number, getHost(mRegisteredProfile), true);
        call.session.setCallState(SipCallSession.STATE_INCOMING);
        startCall(call, IOomaAudioManager.STREAM_RING);
        return call.session.getCallId();
    }

    /**
     * @return a new call with number at host, kept among the live calls
     */
    private Call newCall(String number, String host, boolean isIncoming) {
        int callId = mNextCallId++;
        // A marker left by an earlier call with this id (ids restart with the process) must not
        // close this call's screen.
        IPreferenceManager preferenceManager = getPreferenceManager();
        if (preferenceManager.getInteger(IPreferenceManager.KEY_LAST_CALL_ID_DISCONNECTED, -1) == callId) {
            preferenceManager.removeKey(IPreferenceManager.KEY_LAST_CALL_ID_DISCONNECTED);
        }

        Call call = new Call();
        call.number = number;
        call.contact = findContact(number);
        SipCallSession session = call.session;
        session.setCallId(callId);
        // Port 0 of the conference bridge is the sound device.
        session.setConfPort(callId + 1);
        session.setIncoming(isIncoming);
        session.setCallStart(SystemClock.elapsedRealtime());
        session.setRemoteContact("<sip:" + SipUri.encodeUser(number) + "@" + host + ">");
        mCalls.put(callId, call);
        return call;
    }

    /** @return the first contact with number, or a contact holding only the number */
    private static ContactModel findContact(String number) {
        IContactsManager contactsManager = (IContactsManager) ServiceManager.getInstance().getManager("contacts");
        ArrayList<ContactModel> contacts = contactsManager.getContactsByNumber(number, true);
        if (!contacts.isEmpty()) {
            return contacts.get(0);
        }
        ContactModel contact = new ContactModel();
        NumberModel numberModel = new NumberModel();
        numberModel.setNumber(number);
        ArrayList<NumberModel> numbers = new ArrayList<>(1);
        numbers.add(numberModel);
        contact.setNumbers(numbers);
        return contact;
    }

    /**
     * Reports a new call: OOMA_CALL_STARTED, its state, the call screen, then the audio stream.
     */
    private void startCall(Call call, int audioStream) {
        getNotificationManager().postNotification(INotificationManager.NotificationType.OOMA_CALL_STARTED, null);
        postState(call);
        startActivity(buildCallUiIntent(this, new SipCallSession(call.session)));
        getAudioManager().setAudioStream(audioStream, call.number, false, false);
    }

    /** Confirms the call on the main looper, as if the far end answered or the media came up. */
    private void postConfirm(final int callId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                confirm(callId);
            }
        });
    }

    private synchronized void confirm(int callId) {
        Call call = mCalls.get(callId);
        // The call may have ended meanwhile.
        if (call != null) {
            int state = call.session.getCallState();
            if (state == SipCallSession.STATE_CALLING || state == SipCallSession.STATE_CONNECTING) {
                call.session.setCallState(SipCallSession.STATE_CONFIRMED);
                call.session.setMediaStatus(SipCallSession.MEDIA_STATUS_ACTIVE);
                call.session.setConnectStart(SystemClock.elapsedRealtime());
                postState(call);
            }
        }
    }

    /** Answers a ringing call: CONNECTING now, CONFIRMED once the media is up. */
    private synchronized void answer(int callId) {
        Call call = mCalls.get(callId);
        if (call != null && (call.session.getCallState() == SipCallSession.STATE_INCOMING
                || call.session.getCallState() == SipCallSession.STATE_EARLY)) {
            call.session.setCallState(SipCallSession.STATE_CONNECTING);
            postState(call);
            getAudioManager().setAudioStream(IOomaAudioManager.STREAM_CALL, call.number, false, false);
            postConfirm(callId);
        }
    }

    /**
     * Ends a call. The session goes to DISCONNECTED and leaves the live calls; CALL_STATE_CHANGED
     * and CALL_DISCONNECTED are posted, the call notification hidden, the id stored under
     * "call_id" so a call screen opened late for it closes, and the audio stream released with
     * the last call. The code (486 for a declined call) is not used here.
     */
    private synchronized void hangup(int callId, int code) {
        Call call = mCalls.remove(callId);
        if (call == null) {
            return;
        }
        SipCallSession session = call.session;
        session.setCallState(SipCallSession.STATE_DISCONNECTED);
        session.setMediaStatus(SipCallSession.MEDIA_STATUS_NONE);
        getPreferenceManager().putInteger(IPreferenceManager.KEY_LAST_CALL_ID_DISCONNECTED, callId);
        if (mCalls.isEmpty()) {
            getAudioManager().unsetCurrentAudioStream();
        }
        postState(call);
        Bundle data = new Bundle();
        data.putParcelable("data", new SipCallSession(session));
        getNotificationManager().postNotification(INotificationManager.NotificationType.CALL_DISCONNECTED, data);
    }

    /**
     * A call that arrives while another lasts is rejected with busy (486) at once, and
     * CALL_BUSY_SENT is broadcast with the caller's name, or number if it has none.
     */
    private void sendBusy(String number, ContactModel contact) {
        Log.d(THIS_FILE, "Busy (" + SIP_BUSY_HERE + ") sent to " + number);
        String name = contact.getName();
        Intent intent = new Intent(ACTION_CALL_BUSY_SENT);
        intent.putExtra(EXTRA_CALL_INFO, TextUtils.isEmpty(name) ? number : name);
        sendBroadcast(intent);
    }

    private synchronized void hold(int callId) {
        Call call = mCalls.get(callId);
        if (call != null) {
            call.session.setMediaStatus(SipCallSession.MEDIA_STATUS_LOCAL_HOLD);
            postState(call);
        }
    }

    /** A re-INVITE; only taking a held call off hold changes anything here. */
    private synchronized void reinvite(int callId, boolean unhold) {
        Call call = mCalls.get(callId);
        if (unhold && call != null && call.session.isLocalHeld()) {
            call.session.setMediaStatus(SipCallSession.MEDIA_STATUS_ACTIVE);
            postState(call);
        }
    }

    /** Records the digit of a key code 0-9, star or pound; other keys send nothing. */
    private synchronized void sendDtmf(int callId, int keyCode) {
        Call call = mCalls.get(callId);
        if (call != null) {
            if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                call.dtmfDigits.append((char) ('0' + keyCode - KeyEvent.KEYCODE_0));
            } else if (keyCode == KeyEvent.KEYCODE_STAR) {
                call.dtmfDigits.append('*');
            } else if (keyCode == KeyEvent.KEYCODE_POUND) {
                call.dtmfDigits.append('#');
            }
        }
    }

    private synchronized void setMicrophoneMute(boolean mute, int confPort) {
        for (Call call : mCalls.values()) {
            if (call.session.getConfPort() == confPort) {
                call.isMuted = mute;
            }
        }
    }

    private synchronized boolean setPjSipMediaStreaming(boolean enabled) {
        mIsMediaStreaming = enabled;
        return true;
    }

    /** @return copies of the live calls' sessions */
    private synchronized SipCallSession[] getCalls() {
        SipCallSession[] sessions = new SipCallSession[mCalls.size()];
        int i = 0;
        for (Call call : mCalls.values()) {
            sessions[i++] = new SipCallSession(call.session);
        }
        return sessions;
    }

    /** @return the figures of a live call as text, null if there is no such call */
    private synchronized String getCallInfos(int callId) {
        Call call = mCalls.get(callId);
        if (call == null) {
            return null;
        }
        SipCallSession session = call.session;
        long connectStart = session.getConnectStart();
        long durationSeconds = connectStart == 0 ? 0 : (SystemClock.elapsedRealtime() - connectStart) / 1000;
        return "Call id: " + callId
                + "\nState: " + STATE_NAMES[session.getCallState()]
                + "\nDirection: " + (session.isIncoming() ? "incoming" : "outgoing")
                + (call.isAnonymous ? " (anonymous)" : "")
                + "\nRemote contact: " + session.getRemoteContact()
                + "\nDuration: " + durationSeconds + " s"
                + "\nHeld: " + (session.isLocalHeld() ? "yes" : "no")
                + "\nMuted: " + (call.isMuted ? "yes" : "no")
                + "\nMedia streaming: " + (mIsMediaStreaming ? "on" : "off")
                + "\nDTMF sent: " + call.dtmfDigits;
    }

    /**
     * Posts CALL_STATE_CHANGED with a copy of the session, and shows the call notification while
     * the call lasts or hides it once it has ended.
     */
    private void postState(Call call) {
        Bundle data = new Bundle();
        data.putParcelable("data", new SipCallSession(call.session));
        getNotificationManager().postNotification(INotificationManager.NotificationType.CALL_STATE_CHANGED, data);

        Intent intent;
        if (call.session.isAfterEnded()) {
            intent = new Intent(ACTION_CALL_NOTIFICATION_HIDE);
        } else {
            intent = new Intent(ACTION_CALL_NOTIFICATION_SHOW);
            intent.putExtra(CallActivity.EXTRA_CONTACT, call.contact);
        }
        sendBroadcast(intent);
    }

    private static INotificationManager getNotificationManager() {
        return (INotificationManager) ServiceManager.getInstance().getManager("notification");
    }

    private static IOomaAudioManager getAudioManager() {
        return (IOomaAudioManager) ServiceManager.getInstance().getManager("audio");
    }

    private static IPreferenceManager getPreferenceManager() {
        return (IPreferenceManager) ServiceManager.getInstance().getManager("preference");
    }
}

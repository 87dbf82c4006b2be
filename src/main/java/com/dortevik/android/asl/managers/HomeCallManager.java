/*
 * Keeps a bound SIP calling service in step with the app lifecycle and the phone's own cellular
 * calls. start() starts and binds the service and subscribes to call-state notifications; stop()
 * reverses this. A delayed stop task, armed when the app goes to background, stops the service
 * unless a SIP session is in progress, and a later disconnect notification re-posts it. A
 * telephony listener turns SIP media streaming off while a cellular call is off-hook and back on
 * when the phone returns to idle. Call actions go through the bound interface only while mService
 * is set.
 */
package com.dortevik.android.asl.managers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.dortevik.android.asl.managers.interfaces.INotificationManager;
import com.dortevik.android.asl.models.AccountModel;
import com.dortevik.android.asl.utils.ASLog;
import com.dortevik.mobile.sip.api.ISipService;
import com.dortevik.mobile.sip.api.SipCallSession;
import com.dortevik.mobile.sip.utils.PreferencesProviderWrapper;

/**
 * <p/>
 *   This class contains functionality to control actions of Calling services both
 * from GSM and from Ooma.
 * <p/>
 * {@see NotificationManager}
 */
/* package */ class HomeCallManager extends CallManager implements INotificationManager.NotificationObserver {

    /**
     * Delay in milliseconds passed to Handler.postDelayed, so the stop task runs 10 000 ms (10
     * seconds) after the app goes to background.
     */
    private static final int STOP_TIME_OUT = 10 * 1000;

    /**
     * Registered in the constructor and unregistered and nulled in release(), so it is null only
     * after release().
     */
    private GSMCallStateReceiver mGSMCallStateReceiver = new GSMCallStateReceiver();
    /**
     * Set and cleared only by the service connection callbacks and by stop(); start() binds again
     * only when this is false or mService is null.
     */
    private boolean isBound;
    private ISipService mService;
    /**
     * Remembered mute state; it is reapplied when a call reaches the confirmed state, and cleared
     * on hang-up and on disconnect.
     */
    private boolean mIsMicrophoneMute;

    /**
     * Listens to cellular call state so SIP media does not compete with a cellular call for audio.
     */
    private class GSMCallStateReceiver extends PhoneStateListener {
        /**
         * Marks that a cellular call has been seen ringing or off-hook, so an IDLE state only
         * counts as a call end when this is true.
         */
        boolean mGsmCallActive;

        /*
         * (non-Javadoc)
         * @see android.telephony.PhoneStateListener#onCallStateChanged(int, java.lang.String)
         */
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            INotificationManager notificationManager =
                    (INotificationManager)ServiceManager.getInstance().getManager("notification");

            // Reads the SIP session before the switch; if the service is unbound this is null, and
            // getActiveSession also posts SIP_IS_NOT_AVAILABLE.
            SipCallSession callSession = getActiveSession();

            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // IDLE is also reported at times when no cellular call happened, so this flag
                    // keeps those from posting GSM_CALL_ENDED or touching media.
                    if (mGsmCallActive) {
                        ASLog.d("GSMCallStateReceiver: call ended");
                        mGsmCallActive = false;

                        notificationManager.postNotification(INotificationManager.NotificationType.GSM_CALL_ENDED, null);

                        // Media is restored only when a SIP session still exists after the
                        // cellular call ends.
                        if (callSession != null) {
                            ASLog.d("GSMCallStateReceiver: return Ooma call media");

                            try {
                                boolean result = mService.setPjSipMediaStreaming(true);
                                if (!result) {
                                    ASLog.e("Failed to enable pjsip media streaming!");
                                }
                            } catch (RemoteException e) {
                                ASLog.e("Failed to enable pjsip media streaming!");
                                e.printStackTrace();
                            }
                        }
                    }

                    break;

                // OFFHOOK covers both an answered incoming call and a started outgoing call.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    ASLog.d("GSMCallStateReceiver: call connected (accepted or initiated)");
                    mGsmCallActive = true;

                    if (callSession != null) {
                        ASLog.d("GSMCallStateReceiver: Ooma call media will be turned off");

                        try {
                            // Streaming is paused, not the SIP call itself, so the session
                            // survives and can resume its media once the phone is idle again.
                            boolean result = mService.setPjSipMediaStreaming(false);
                            if (!result) {
                                ASLog.e("Failed to disable pjsip media streaming!");
                            }
                        } catch (RemoteException e) {
                            ASLog.e("Failed to disable pjsip media streaming!");
                            e.printStackTrace();
                        }
                    }

                    notificationManager.postNotification(INotificationManager.NotificationType.GSM_CALL_ACCEPTED, null);

                    break;

                // Ringing alone only flags the cellular call and notifies; SIP media keeps
                // streaming until the call actually goes off-hook.
                case TelephonyManager.CALL_STATE_RINGING:
                    ASLog.d("GSMCallStateReceiver: call ringing");
                    mGsmCallActive = true;

                    notificationManager.postNotification(INotificationManager.NotificationType.GSM_CALL_ARRIVED, null);

                    break;
            }

            super.onCallStateChanged(state, incomingNumber);
        }
    }

    /**
     * Holds the binder as mService while connected; every remote call in this class depends on it.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            isBound = true;
            mService = ISipService.Stub.asInterface(service);

            // A session may already be running when the service (re)connects, so its media is
            // resumed here unless a cellular call currently holds the line.
            SipCallSession callSession = getActiveSession();
            if (callSession != null && !isActiveGSMCall()) {
                int callState = callSession.getCallState();
                // 5: confirmed, 1: calling
                if (callState == 5
                        || callState == 1) {
                    try {
                        ASLog.d("GSMCallStateReceiver: Ooma call media will be turned on");
                        boolean result = mService.setPjSipMediaStreaming(true);
                        if (!result) {
                            ASLog.e("Failed to enable pjsip media streaming!");
                        }
                    } catch (RemoteException e) {
                        ASLog.e("Failed to enable pjsip media streaming!");
                        e.printStackTrace();
                    }
                }
            }
        }

        // Clearing mService makes isServiceAvailable() return false, so later call actions only
        // post SIP_IS_NOT_AVAILABLE instead of calling a dead binder.
        public void onServiceDisconnected(ComponentName className) {
            isBound = false;
            mService = null;
        }
    };

    /**
     * Posted after the app goes to background; it stops the service only when no SIP session
     * exists and the account's calling mode is OUTBOUND.
     */
    private class StopServiceRunnable implements Runnable {

        /**
         * True from onAppGoesBackground until the task runs with no session or is cancelled; while
         * true, a disconnect notification re-posts the task.
         */
        private boolean isFired;

        @Override
        public void run() {
            SipCallSession callSession = getActiveSession();
            // With a session in progress the flag stays set, so the case 6 (disconnected) branch
            // of onNotificationReceived posts this task again when the call ends.
            if (callSession != null) {
                ASLog.i("We have an active call session. A SIP service will be stopped right after a call end.");
            } else {
                AccountManager accountManager = (AccountManager) ServiceManager.getInstance().getManager(
                        "account");

                AccountModel account = accountManager.getCurrentAccount();
                // Any other calling mode leaves the service running in background; only the flag
                // below is cleared.
                if (account != null && account.getCallingMode() == AccountModel.CallMode.OUTBOUND) {
                    ASLog.i("Stop SIP service task is executing...");

                    /**
                     * Marking service as the one that has been quit.
                     */
                    new PreferencesProviderWrapper(getContext())
                            .setPreferenceBooleanValue("has_been_quit", true);

                    // stop() unregisters the call-state observer and unbinds, so a later
                    // onAppGoesForeground must call start() again.
                    stop();
                }
                isFired = false;
            }
        }
    }

    /**
     * Created on the constructing thread, so the stop task runs on that thread's looper.
     */
    private Handler mHandler = new Handler();
    private StopServiceRunnable mStopServiceTask = new StopServiceRunnable();
    /**
     * Starts true, matching the state before any setBackgroundModeEnabled call.
     */
    private boolean isInBackgroundMode = true;

    /**
     * @param context
     * {@code Context} context
     */
    public HomeCallManager(Context context) {
        super(context);

        /**
         * Register GSM call observer in order to turn Ooma call media off and on appropriately.
         */
        TelephonyManager telephonyManager = (TelephonyManager)getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // The listener is registered for the manager's lifetime, not just while the service is
        // bound, so cellular state is tracked even before start().
        telephonyManager.listen(mGSMCallStateReceiver, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /* (non-Javadoc)
     * @see com.dortevik.android.asl.managers.interfaces.ICallManager#start()
     */
    @Override
    public void start() {
        // If not logged in, with no current account, or with calling disabled, start() does
        // nothing at all.
        if (isReadyForCalling()) {
            Intent SipService = new Intent("com.dortevik.mobile.sip.service.SipService");
            Context context = getContext();
            SipService.setPackage(context.getPackageName());
            context.startService(SipService);
            // startService runs on every call, but binding and observer registration happen once
            // per bind, so repeated start() calls do not register this observer twice.
            if (!isBound || null == mService) {
                context.bindService(SipService, mConnection, Context.BIND_AUTO_CREATE);

                // register for call state notifications
                INotificationManager notificationManager = (INotificationManager)ServiceManager.getInstance().getManager("notification");
                notificationManager.registerObserver(INotificationManager.NotificationType.CALL_STATE_CHANGED, this);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.dortevik.android.asl.managers.interfaces.ICallManager#stop()
     */
    @Override
    public void stop() {
        // The observer is removed unconditionally, even if the service was never bound.
        INotificationManager notificationManager = (INotificationManager)ServiceManager.getInstance().getManager("notification");
        notificationManager.unregisterObserver(INotificationManager.NotificationType.CALL_STATE_CHANGED, this);

        if (mService != null && isBound) {
            try {
                // Unbinding comes first, but mService still holds the binder, so forceStopService
                // can be sent afterwards. isBound and mService are cleared even on a failure, so a
                // later start() binds again.
                getContext().unbindService(mConnection);

                // forceStopService still reaches the service through the binder proxy held in
                // mService after unbindService.
                mService.forceStopService();
            } catch (IllegalArgumentException | IllegalStateException | RemoteException e) {
                /**
                 * Just catch exceptions and log them, because we can not recover from it.
                 */
                ASLog.e("An error occured during the calling service stop.");
            } finally {
                isBound = false;
                mService = null;
            }
        }
    }

    /**
     * Restart is requested by broadcast, so it does not depend on the binding state.
     */
    @Override
    public void restart() {
        getContext().sendBroadcast(new Intent("com.dortevik.mobile.sip.service.ACTION_SIP_REQUEST_RESTART"));
    }

    /**
     * Make a call with caller id
     *
     * @param uri
     * @see android.telephony.PhoneNumberUtils.stripSeparators
     */
    @Override
    public void makeCall(String uri) {
        // Delegates with isAnonymous false; makeAnonymousCall passes true to the same private
        // method.
        makeCall(uri, false);
    }

    /* (non-Javadoc)
     * @see com.dortevik.android.asl.managers.interfaces.ICallManager#makeAnonymousCall(java.lang.String)
     */
    @Override
    public void makeAnonymousCall(String uri) {
        makeCall(uri, true);
    }

    /**
     * @param uri
     * @param isAnonymous
     */
    private void makeCall(String uri, boolean isAnonymous) {
        if (isServiceAvailable()) {
            // Separators are stripped before dialing, for example "+1 (555) 010-2000" becomes
            // "+15550102000".
            uri = PhoneNumberUtils.stripSeparators(uri);
            AccountManager accountManager =
                    (AccountManager)ServiceManager.getInstance().getManager("account");
            AccountModel currentAccount = accountManager.getCurrentAccount();
            // Assumes a current account exists; the call is placed on that account's id.
            int accountId = currentAccount.getId();
            try {
                mService.makeCall(uri, accountId, isAnonymous);
            } catch (RemoteException e) {
                ASLog.e("An error occurred during making a call.", e);
            }
        }
    }

    @Override
    public void hangUp(SipCallSession callSession) {
        // When the service is unbound, the action is dropped and only SIP_IS_NOT_AVAILABLE is
        // posted, as in every call action below.
        if (isServiceAvailable()) {
            try {
                mService.hangup(callSession.getCallId(), 0);
                // Reset only after a successful remote hang-up, so a failed hang-up keeps the
                // remembered mute state.
                mIsMicrophoneMute = false;
            } catch (RemoteException e) {
                ASLog.e("An error occurred during call session hang up.", e);
            }
        }
    }

    @Override
    public void decline(SipCallSession callSession) {
        // Unlike hangUp, decline passes status 486 and leaves the mute flag untouched.
        if (isServiceAvailable()) {
            try {
                // 486: busy here
                mService.hangup(callSession.getCallId(), 486);
            } catch (RemoteException e) {
                ASLog.e("An error occurred during call session decline.", e);
            }
        }
    }

    @Override
    public void pickUp(SipCallSession callSession) {
        if (isServiceAvailable()) {
            try {
                // Answers the session identified by its call id through the bound service.
                mService.answer(callSession.getCallId(), 200);
            } catch (RemoteException e) {
                ASLog.e("An error occurred during call session pick up.", e);
            }
        }
    }

    /**
     * Skips the request when the session is already in local hold (media status 2), so hold is not
     * sent twice.
     */
    @Override
    public void hold(SipCallSession callSession) {
        // media status 2: local hold
        if (isServiceAvailable() && !(callSession.getMediaStatus() == 2)) {
            try {
                mService.hold(callSession.getCallId());
            } catch (RemoteException e) {
                ASLog.e("An error occurred during call session hold.", e);
            }
        }
    }

    /**
     * Reinvites only from local hold (2) or no media (0); other media states leave the call as it
     * is.
     */
    @Override
    public void unhold(SipCallSession callSession) {
        // media status 2: local hold, 0: none
        if (isServiceAvailable()
                && (callSession.getMediaStatus() == 2
                        || callSession.getMediaStatus() == 0)) {
            try {
                mService.reinvite(callSession.getCallId(), true);
            } catch (RemoteException e) {
                ASLog.e("An error occurred during call session unhold.", e);
            }
        }
    }

    @Override
    public void sendDtmf(SipCallSession callSession, int key) {
        if (isServiceAvailable()) {
            try {
                // The key is forwarded unchanged; any mapping to tones happens in the service.
                mService.sendDtmf(callSession.getCallId(), key);
            } catch (RemoteException e) {
                ASLog.e("An error occurred during call sending DTMF.", e);
            }
        }
    }

    /**
     * Active call session getter.
     * @return {@link SipCallSession} {@code SipCallSession} of active call, {@code null} if there is no one.
     */
    @Override
    public SipCallSession getActiveSession() {
        // Stays null when the service is unbound, the service returns no calls, or the remote call
        // fails.
        SipCallSession callSession = null;

        if (isServiceAvailable()) {
            try {
                SipCallSession[] callSessions = mService.getCalls();
                if (callSessions != null) {
                    for (SipCallSession session : callSessions) {
                        // Folds all sessions into one, keeping whichever getPrioritaryCall prefers
                        // at each step.
                        callSession = getPrioritaryCall(session, callSession);
                    }
                }
            } catch (RemoteException e) {
                ASLog.e("An error occurred during obtaining active call session.", e);
            }
            // call state 6: disconnected
            if (callSession != null && callSession.getCallState() == 6) {
                // A chosen session that is already disconnected counts as no active session, so
                // callers like isActiveSessionCall see false.
                callSession = null;
            }
        }

        return callSession;
    }

    @Override
    public String getSessionStatistics(SipCallSession callSession) {
        // Null when the service is unavailable or the remote call fails.
        String statistics = null;

        if (isServiceAvailable()) {
            try {
                statistics = mService.showCallInfosDialog(callSession.getCallId());
            } catch (RemoteException e) {
                ASLog.e("An error occurred during call statistics dumping.", e);
            }
        }

        return statistics;
    }

    /* (non-Javadoc)
     * @see com.dortevik.android.asl.managers.interfaces.ICallManager#isActiveGSMCall()
     */
    @Override
    public boolean isActiveGSMCall() {
        TelephonyManager telephonyManager = (TelephonyManager)getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Both ringing and off-hook count as an active cellular call here.
        return (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE);
    }

    /* (non-Javadoc)
     * @see com.dortevik.android.asl.managers.interfaces.ICallManager#isActiveOomaCall()
     */
    @Override
    public boolean isActiveOomaCall() {
        // Uses getActiveSession, so a disconnected session or an unbound service both give false.
        return getActiveSession() != null;
    }

    /* (non-Javadoc)
     * @see com.dortevik.android.asl.managers.interfaces.ICallManager#setBackgroundModeEnabled(boolean)
     */
    @Override
    public void setBackgroundModeEnabled(boolean mode) {
        // The flag is stored before dispatch; the background and foreground handlers both run on
        // every call, even if the mode did not change.
        isInBackgroundMode = mode;

        if (isInBackgroundMode) {
            onAppGoesBackground();
        } else {
            onAppGoesForeground();
        }
    }

    @Override
    public void setMicrophoneMute(boolean mute, int confPort) {
        // Checks mService directly instead of isServiceAvailable, so no SIP_IS_NOT_AVAILABLE
        // notification is posted when unbound.
        if(mService != null) {
            try {
                // The flag is set before the remote call, so it holds the requested state even if
                // that call throws.
                mIsMicrophoneMute = mute;
                mService.setMicrophoneMute(mute, confPort);
            } catch (RemoteException e) {
                ASLog.e("Failed to mute the microphone!");
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isMicrophoneMute() {
        return mIsMicrophoneMute;
    }

    /* (non-Javadoc)
     * @see com.dortevik.android.asl.managers.interfaces.INotificationManager.NotificationObserver#onNotificationReceived(int, android.os.Bundle)
     */
    @Override
    public boolean onNotificationReceived(int notificationType, Bundle data) {
        // Only CALL_STATE_CHANGED is handled; the return value is false for every notification.
        if (notificationType == INotificationManager.NotificationType.CALL_STATE_CHANGED) {
            SipCallSession callSession = data.getParcelable("data");
            if (callSession != null) {
                int callState = callSession.getCallState();

                // Nothing is done while unbound, so state changes seen then do not reset mute or
                // repost the stop task.
                if (mService != null) {
                    switch (callState) {
                        case 5: // confirmed
                            // A muted call that is not on local hold is muted again on its
                            // conference port when it becomes confirmed, then falls into the
                            // streaming case below.
                            if (mIsMicrophoneMute && !callSession.isLocalHeld()) {
                                setMicrophoneMute(true, callSession.getConfPort());
                            }
                            // fall through
                        case 1: // calling
                            // Both confirmed and calling states make sure media streaming is on,
                            // matching onServiceConnected.
                            try {
                                ASLog.d("GSMCallStateReceiver: Ooma call media will be turned on");
                                boolean result = mService.setPjSipMediaStreaming(true);
                                if (!result) {
                                    ASLog.e("Failed to enable pjsip media streaming!");
                                }
                            } catch (RemoteException e) {
                                ASLog.e("Failed to enable pjsip media streaming!");
                                e.printStackTrace();
                            }
                            break;

                        case 6: // disconnected
                            // The mute flag is per call, so a disconnect clears it for the next
                            // session.
                            mIsMicrophoneMute = false;

                            // Only re-posts when the background stop task is still pending; it
                            // runs immediately rather than after the delay.
                            if (mStopServiceTask.isFired) {
                                mHandler.post(mStopServiceTask);
                            }
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Task to be executed if your application goes to background.
     */
    private void onAppGoesBackground() {
        // Stopping SIP service in case there is no active call session.
        ASLog.i("Stop SIP service task is fired. Service will stop in " + STOP_TIME_OUT);
        // Set before posting so a disconnect during the delay, or the task itself, sees the
        // pending stop.
        mStopServiceTask.isFired = true;
        // Each call posts another delayed run; cancellation in onAppGoesForeground removes all
        // pending ones.
        mHandler.postDelayed(mStopServiceTask, STOP_TIME_OUT);
    }

    /**
     * Task to be executed if your application goes to foreground.
     */
    private void onAppGoesForeground() {
        /**
         * If we returned to an application with some call session being in process
         * it is better to cancel service stop task.
         */
        INotificationManager notificationManager =
            (INotificationManager) ServiceManager.getInstance().getManager(
                    "notification");

        // Cancels the pending stop so returning within the delay keeps the service running.
        if (mStopServiceTask.isFired) {
            ASLog.i("Aborting SIP service stop task, because we're returning from background.");
            mStopServiceTask.isFired = false;
            mHandler.removeCallbacks(mStopServiceTask);
        }
        // Uses the same readiness rule as start(), so the preference is only cleared when the
        // service will actually be started.
        if (isReadyForCalling()) {
            /**
             * Marking service as the one that was not quit.
             */
            new PreferencesProviderWrapper(getContext()).setPreferenceBooleanValue(
                    "has_been_quit", false);

            /**
             * Starting SIP service.
             */
            start();
        }

        // If a session is running, its session is sent with ACTIVE_SESSION_IN_PROGRESS under the
        // key "data", the same key onNotificationReceived reads.
        SipCallSession currentSipSession = getActiveSession();
        if (currentSipSession != null) {
            Bundle data = new Bundle();
            data.putParcelable("data", currentSipSession);
            notificationManager.postNotification(
                    INotificationManager.NotificationType.ACTIVE_SESSION_IN_PROGRESS, data);
        }
    }

    /* (non-Javadoc)
     * @see com.dortevik.android.asl.managers.CallManager#release()
     */
    @Override
    void release() {
        super.release();
        // The null check keeps a second release() from unregistering again.
        if (mGSMCallStateReceiver != null) {
            TelephonyManager telephonyManager = (TelephonyManager)getContext().getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(mGSMCallStateReceiver, PhoneStateListener.LISTEN_NONE);
            mGSMCallStateReceiver = null;
        }

        // Any running session is hung up before the unregister broadcast is sent.
        SipCallSession callSession = getActiveSession();
        if (callSession != null) {
            hangUp(callSession);
        }

        Intent intent = new Intent("com.dortevik.mobile.sip.service.ACTION_OUTGOING_UNREGISTER");
        getContext().sendBroadcast(intent);
    }

    /**
     * Helper which should define ready state for calling.
     * If yes - it's possible to make and receive any call.
     * If no - services should do nothing.
     * @return
     *   boolean
     */
    private boolean isReadyForCalling() {
        boolean isReady = false;

        ServiceManager serviceManager = ServiceManager.getInstance();
        LoginManager loginManager = (LoginManager)serviceManager.getManager("login");
        AccountManager accountManager = (AccountManager)serviceManager.getManager("account");
        AccountModel account = accountManager.getCurrentAccount();

        // With no current account the result stays false.
        if (account != null) {
            AccountModel.CallMode callModeSettings = account.getCallingMode();

            boolean isLoggedOn = loginManager.isLoggedIn();
            // Any mode except DISABLED counts as ready, while the stop task only stops for
            // OUTBOUND.
            boolean isCallModeDefined = callModeSettings != AccountModel.CallMode.DISABLED;

            isReady = isLoggedOn && isCallModeDefined;
        }

        return isReady;
    }

    /**
     * Returns the preferred of two sessions; callSession is the current pick and may be null, and
     * a null candidate leaves it unchanged.
     */
    private SipCallSession getPrioritaryCall(SipCallSession candidate, SipCallSession callSession) {
        if (candidate != null) {
            if (callSession == null) {
                callSession = candidate;
            } else {
                // When both have ended, the one with the later connect start wins; for example
                // connect starts 300 and 200 keep the 300 one.
                if (candidate.isAfterEnded() && callSession.isAfterEnded()) {
                    callSession = candidate.getConnectStart() > callSession.getConnectStart() ? candidate : callSession;
                } else if (candidate.isAfterEnded()) {
                    /** Do nothing. candidate is not prioritary. */
                } else if (callSession.isAfterEnded()) {
                    // A live session always beats an ended one.
                    callSession = candidate;
                } else if (candidate.isLocalHeld()) {
                    /** Do nothing. candidate is not prioritary. */
                } else if (callSession.isLocalHeld()) {
                    // Among live sessions, one not on local hold beats a held one.
                    callSession = candidate;
                } else {
                    // Otherwise the earlier call start wins, and a tie keeps the candidate; for
                    // example starts 50 and 100 keep the 50 one.
                    callSession = candidate.getCallStart() <= callSession.getCallStart() ? candidate : callSession;
                }
            }
        }
        return callSession;
    }

    /**
     * Helper to define availability of Sip service
     * @return boolean
     *      true if SIP service is connected and ready to handle commands otherwise false
     */
    private boolean isServiceAvailable() {
        boolean isAvailable = true;
        // Availability depends only on mService being set, not on isBound.
        if (mService == null) {
            isAvailable = false;
            NotificationManager notificationManager =
                (NotificationManager) ServiceManager.getInstance().getManager(
                        "notification");
            // Each failed check posts this notification, so a caller like getActiveSession reports
            // the unavailability every time it is called while unbound.
            notificationManager.postNotification(
                    INotificationManager.NotificationType.SIP_IS_NOT_AVAILABLE);
        }
        return isAvailable;
    }
}

/*
 * Drives the call screen with Robolectric. Each test logs in against the local web API server and
 * binds a SipService the test built. It then places or simulates calls through the call manager
 * and checks CallActivity, the notifications, the audio state and the session statistics. Call
 * screens are opened from the intent the service starts, added to mScreens, and closed in tearDown
 * before the service is destroyed and the server stopped. Work posted to the main looper runs only
 * when a test calls idle(), so each step whose effect is posted is followed by idle() or a
 * TestSupport.await poll.
 */
package com.dortevik.mobile.ui.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dortevik.android.asl.managers.interfaces.ICallLogsManager;
import com.dortevik.android.asl.managers.interfaces.ICallManager;
import com.dortevik.android.asl.models.AccountModel;
import com.dortevik.mobile.R;
import com.dortevik.mobile.TestSupport;
import com.dortevik.mobile.sip.api.SipCallSession;
import com.dortevik.mobile.sip.service.SipService;
import com.dortevik.mobile.ui.call.glowpad.GlowPadWrapper;
import com.dortevik.mobile.ui.home.CallStatisticsActivity;
import com.dortevik.mobile.ui.home.HomeActivity;
import com.dortevik.stubs.contacts.StandInContactsProvider;
import com.dortevik.stubs.webapi.StandInWebApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The call screen, the call notifications and the headset button, with calls placed and received
 * through the call manager and the SIP service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {

    /**
     * Ids the tests read back from the shadow NotificationManager. Each must equal the id the app
     * posts the ongoing call and missed calls notifications under, or notification() returns null
     * and the assertions on it fail.
     */
    private static final int CALL_NOTIFICATION_ID = 999;
    private static final int MISSED_CALLS_NOTIFICATION_ID = 777;

    private Application mApp;
    /**
     * Kept so tearDown destroys the same service instance whose binder was handed to the app.
     */
    private ServiceController<SipService> mService;
    private ICallManager mCalls;
    /**
     * Every call screen a test builds is added here so tearDown can close it. A screen that is
     * built but not added is never paused, stopped or destroyed.
     */
    private final List<ActivityController<CallActivity>> mScreens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Order matters: server, then login, then the binder is registered, and only then is the
        // manager started. Its bind must find the binder already registered.
        TestSupport.startServer();
        TestSupport.logIn(AccountModel.CallMode.INBOUND_AND_OUTBOUND);
        // Android creates the service on the call manager's bind; here the test creates it and
        // hands its binder to the app's connection.
        mApp = RuntimeEnvironment.getApplication();
        // create() runs only the service's onCreate; the binder comes from calling onBind directly
        // below.
        mService = Robolectric.buildService(SipService.class).create();
        // The shadow returns this binder only for a bind whose intent has this action and the
        // app's package. A bind made with another intent would not reach this service.
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.dortevik.mobile.sip.service.SipService").setPackage(mApp.getPackageName()),
                new ComponentName(mApp, SipService.class), mService.get().onBind(null));
        mCalls = TestSupport.manager("call");
        mCalls.start();
        // Runs the bind callback and anything else start() posted, so each test begins with the
        // manager connected.
        idle();
    }

    @After
    public void tearDown() {
        // Closing the call screens stops their statistics and quit timers.
        for (ActivityController<CallActivity> screen : mScreens) {
            // Follows the lifecycle order pause, stop, destroy. Every screen is closed before the
            // service below is destroyed.
            screen.pause().stop().destroy();
        }
        mService.destroy();
        StandInWebApiServer.stop();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, including any they post for now. In
        // Robolectric's paused looper mode posted UI updates otherwise stay pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the call screen the service asked for. */
    private CallActivity openCallScreen() {
        // Fails if the next started activity is not CallActivity. If nothing was started the
        // intent is null and getComponent throws.
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the screen through create, start and resume before the looper is idled.
        ActivityController<CallActivity> screen = Robolectric.buildActivity(CallActivity.class, intent).setup();
        mScreens.add(screen);
        idle();
        return screen.get();
    }

    private CallActivity placeCall() {
        mCalls.makeCall("6505550123");
        return openCallScreen();
    }

    private CallActivity receiveCall() {
        // simulateIncomingCall returns a negative value when the service refuses the call (see the
        // -1 case below), so a refused call fails here.
        assertTrue(SipService.simulateIncomingCall("6505550188") >= 0);
        return openCallScreen();
    }

    private static String text(View root, int id) {
        // Throws ClassCastException if the id is not a TextView, and NullPointerException if no
        // view has that id.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private String statistics() {
        // Only valid while a call is active, since it reads the active session's statistics.
        return mCalls.getSessionStatistics(mCalls.getActiveSession());
    }

    private Notification notification(int id) {
        // Returns null when no notification with that id is posted. The tests use this to check
        // that a notification was cancelled.
        return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void outgoingCallIsCallingThenConnectedWithItsTimer() {
        // Only create() is run, so the screen can be checked before start and resume.
        mCalls.makeCall("6505550123");
        ActivityController<CallActivity> screen = Robolectric.buildActivity(CallActivity.class,
                shadowOf(mApp).getNextStartedActivity()).create();
        mScreens.add(screen);
        CallActivity activity = screen.get();
        // Before it is started the screen shows the connecting title and keeps hold disabled.
        assertEquals(activity.getString(R.string.call_screen_connecting_title), text(activity, R.id.call_state));
        assertFalse(activity.findViewById(R.id.btn_hold).isEnabled());

        // After resume and an idle the call has connected, and the title, contact and timer are
        // updated.
        screen.start().resume();
        idle();
        assertEquals(activity.getString(R.string.call_screen_connected_title), text(activity, R.id.call_state));
        // The dialled digits 6505550123 are shown formatted as (650) 555-0123.
        assertEquals("(650) 555-0123", text(activity, R.id.call_contact));
        Chronometer timer = activity.findViewById(R.id.connected_time);
        // The chronometer base is the session's connect start, so the timer counts from the moment
        // the call connected, not from when the screen opened.
        assertEquals(mCalls.getActiveSession().getConnectStart(), timer.getBase());
        assertEquals(View.VISIBLE, timer.getVisibility());
    }

    @Test
    public void muteHoldAndUnhold() {
        CallActivity activity = placeCall();
        activity.findViewById(R.id.btn_mute).performClick();
        // The mute click takes effect without idling, whereas the hold button's selected state
        // below needs the looper idled first.
        assertTrue(mCalls.isMicrophoneMute());
        assertTrue(statistics().contains("Muted: yes"));

        View hold = activity.findViewById(R.id.btn_hold);
        assertTrue(hold.isEnabled());
        hold.performClick();
        idle();
        assertTrue(hold.isSelected());
        assertTrue(mCalls.getActiveSession().isLocalHeld());
        hold.performClick();
        idle();
        assertFalse(hold.isSelected());
        assertFalse(mCalls.getActiveSession().isLocalHeld());

        // Hanging up also clears the microphone mute, so the next call does not start muted.
        mCalls.hangUp(mCalls.getActiveSession());
        assertFalse(mCalls.isMicrophoneMute());
    }

    @Test
    public void mobileCallPausesTheCallsMediaAndButtons() {
        CallActivity activity = placeCall();
        TelephonyManager telephony = (TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE);
        // Simulates a mobile call going off hook; the idle delivers the state change to the app's
        // listener.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        idle();
        assertFalse(activity.findViewById(R.id.btn_hold).isEnabled());
        assertFalse(activity.findViewById(R.id.btn_mute).isEnabled());
        assertTrue(statistics().contains("Media streaming: off"));

        // Back to idle: the buttons are re-enabled and media streaming resumes.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle();
        assertTrue(activity.findViewById(R.id.btn_hold).isEnabled());
        assertTrue(activity.findViewById(R.id.btn_mute).isEnabled());
        assertTrue(statistics().contains("Media streaming: on"));
    }

    @Test
    public void speakerButtonAndWithAHeadsetTheAudioMenu() {
        CallActivity activity = placeCall();
        AudioManager audio = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
        // With no headset connected, each press of the audio button toggles the speakerphone.
        activity.findViewById(R.id.btn_audio).performClick();
        assertTrue(audio.isSpeakerphoneOn());
        activity.findViewById(R.id.btn_audio).performClick();
        assertFalse(audio.isSpeakerphoneOn());

        // Once a headset is connected the button no longer turns the speaker on. Speaker and
        // earpiece are then chosen from the audio menu, whose items are clicked directly here.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.HEADSET,
                BluetoothProfile.STATE_CONNECTED);
        activity.findViewById(R.id.btn_audio).performClick();
        assertFalse(audio.isSpeakerphoneOn());
        activity.onMenuItemClick(new RoboMenuItem(R.id.audio_mode_speaker));
        assertTrue(audio.isSpeakerphoneOn());
        activity.onMenuItemClick(new RoboMenuItem(R.id.audio_mode_earpiece));
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void inCallDialpadSendsDtmf() {
        CallActivity activity = placeCall();
        activity.findViewById(R.id.btn_dialpad).performClick();
        idle();
        View dialpad = activity.findViewById(R.id.dialPad);
        // Keys are appended in the order pressed: one then pound gives "1#", both in the digits
        // field and in the DTMF line of the statistics.
        dialpad.findViewById(R.id.one).performClick();
        dialpad.findViewById(R.id.pound).performClick();
        assertEquals("1#", text(activity, R.id.dialed_digits));
        assertTrue(statistics().contains("DTMF sent: 1#"));
    }

    @Test
    public void hangUpButtonEndsTheCallAndClosesTheScreen() {
        CallActivity activity = placeCall();
        // The fab is the screen's hang-up button.
        activity.findViewById(R.id.fab).performClick();
        idle();
        assertNull(mCalls.getActiveSession());
        // The screen shows the end-call title first and finishes later, so the test polls
        // isFinishing.
        assertEquals(activity.getString(R.string.call_screen_end_call_title), text(activity, R.id.call_state));
        TestSupport.await(activity::isFinishing);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void keypadCallToANonContactShowsTheOngoingCallNotificationAndEndHangsUp() {
        // The contacts provider is registered so the lookup for the dialled number runs and finds
        // no contact; the notification then shows the formatted number.
        Robolectric.setupContentProvider(StandInContactsProvider.class, ContactsContract.AUTHORITY);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.onNavigationItemSelected(new RoboMenuItem(R.id.keypad));
        idle();
        TestSupport.type(home, "6505550123");
        // On the keypad page the fab dials the typed number.
        home.findViewById(R.id.fab).performClick();
        idle();
        Notification ongoing = notification(CALL_NOTIFICATION_ID);
        // apply inflates the notification's RemoteViews into real views so their texts can be read
        // and their buttons clicked.
        View content = ongoing.contentView.apply(mApp, new FrameLayout(mApp));
        assertEquals("(650) 555-0123", text(content, R.id.name));
        assertEquals(mApp.getString(R.string.call_screen_connected_title), text(content, R.id.state));
        Chronometer timer = content.findViewById(R.id.notif_chronometer);
        assertEquals(View.VISIBLE, timer.getVisibility());
        assertEquals(mCalls.getActiveSession().getConnectStart(), timer.getBase());

        // The end button in the notification hangs up and cancels the notification.
        content.findViewById(R.id.end_call).performClick();
        idle();
        assertNull(mCalls.getActiveSession());
        assertNull(notification(CALL_NOTIFICATION_ID));
    }

    @Test
    public void incomingCallAnsweredOnTheGlowPad() {
        CallActivity activity = receiveCall();
        assertEquals(activity.getString(R.string.call_screen_inc_title), text(activity, R.id.call_state));
        GlowPadWrapper glowPad = activity.findViewById(R.id.glow_pad_view);
        // Child 1 of the glow pad is the answer target; the next test uses child 0 to decline.
        glowPad.getChildAt(1).performClick();
        idle();
        assertEquals(activity.getString(R.string.call_screen_connected_title), text(activity, R.id.call_state));
        assertEquals(SipCallSession.STATE_CONFIRMED, mCalls.getActiveSession().getCallState());
    }

    @Test
    public void unansweredOrBusyIncomingCallsAreMissedCallsButDeclinedOnesAreNot() {
        CallActivity activity = receiveCall();
        GlowPadWrapper glowPad = activity.findViewById(R.id.glow_pad_view);
        // A declined call closes the screen but is neither counted as missed nor notified.
        glowPad.getChildAt(0).performClick();
        idle();
        assertNull(mCalls.getActiveSession());
        assertTrue(activity.isFinishing());
        ICallLogsManager callLogs = TestSupport.manager("calllogs");
        assertEquals(0, callLogs.getMissedCallsCount());
        assertNull(notification(MISSED_CALLS_NOTIFICATION_ID));

        // The caller gives up while it rings.
        activity = receiveCall();
        // Hanging up from the manager while the call rings stands for the caller giving up, and
        // this counts as one missed call.
        mCalls.hangUp(mCalls.getActiveSession());
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(1, callLogs.getMissedCallsCount());
        assertEquals("Missed call from (650) 555-0188",
                shadowOf(notification(MISSED_CALLS_NOTIFICATION_ID)).getContentText().toString());

        // With an outgoing call active, a second incoming call is refused with -1 but still
        // counted. At a count of 2 the notification changes from naming the caller to showing the
        // count.
        placeCall();
        assertEquals(-1, SipService.simulateIncomingCall("6505550177"));
        idle();
        assertEquals(2, callLogs.getMissedCallsCount());
        assertEquals("2 missed calls", shadowOf(notification(MISSED_CALLS_NOTIFICATION_ID)).getContentText().toString());
    }

    @Test
    public void callScreenOpenedForAnEndedCallClosesAtOnce() {
        assertTrue(SipService.simulateIncomingCall("6505550188") >= 0);
        // The intent is taken before the decline, so the screen is created for a call that has
        // already ended and must finish in create.
        Intent late = shadowOf(mApp).getNextStartedActivity();
        mCalls.decline(mCalls.getActiveSession());
        ActivityController<CallActivity> screen = Robolectric.buildActivity(CallActivity.class, late).create();
        mScreens.add(screen);
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void headsetButtonAnswersThenHangsUp() {
        receiveCall();
        Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        // The first hook press answers the ringing call and the second hangs up the connected one.
        mApp.sendOrderedBroadcast(press, null);
        idle();
        assertEquals(SipCallSession.STATE_CONFIRMED, mCalls.getActiveSession().getCallState());
        mApp.sendOrderedBroadcast(press, null);
        idle();
        assertNull(mCalls.getActiveSession());
    }

    private String statisticsScreenText() {
        CallStatisticsActivity screen = Robolectric.buildActivity(CallStatisticsActivity.class).setup().get();
        // The statistics screen's first content child is the TextView that holds the text.
        return ((TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }

    @Test
    public void callStatisticsAreKeptOnDeveloperBuilds() {
        // Before any call the screen shows the empty-statistics message.
        assertEquals(mApp.getString(R.string.rtp_statistics_msg_empty), statisticsScreenText());
        CallActivity activity = placeCall();
        // The statistics timer samples the live call once a second, on its own thread.
        long sampled = System.currentTimeMillis() + 2500;
        // 2500 ms of wall-clock time allows at least two of the one-second samples before the call
        // ends.
        TestSupport.await(() -> System.currentTimeMillis() > sampled);
        // Hangs up first, so the check shows the statistics outlive the call.
        activity.findViewById(R.id.fab).performClick();
        idle();
        String shown = statisticsScreenText();
        assertTrue(shown, shown.contains("State: CONFIRMED") && shown.contains("Remote contact: <sip:6505550123@"));
    }
}

/*
 * Covers dialling from the keypad. Each refusal is checked by reading the dialog's message
 * argument or counting the error notifications. Emergency numbers are handed to the cellular
 * dialer, and star codes and the privacy setting decide whether a call is anonymous. setUp logs
 * in, binds a SipService created by the test to the app's exact bind intent, and opens the keypad.
 * Every dial() clears the field, types, presses the call button and drains the main looper, so
 * each check sees the result of one press.
 */
package com.dortevik.mobile.ui.keypad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.dortevik.android.asl.managers.interfaces.IAccountManager;
import com.dortevik.android.asl.managers.interfaces.IAccountPreferencesManager;
import com.dortevik.android.asl.managers.interfaces.ICallManager;
import com.dortevik.android.asl.managers.interfaces.INotificationManager;
import com.dortevik.android.asl.models.AccountModel;
import com.dortevik.android.asl.models.accountprefs.PrivacyPreferencesModel;
import com.dortevik.mobile.R;
import com.dortevik.mobile.TestSupport;
import com.dortevik.mobile.sip.api.SipCallSession;
import com.dortevik.mobile.sip.service.SipService;
import com.dortevik.mobile.ui.MaterialDialogFragment;
import com.dortevik.mobile.ui.call.CallActivity;
import com.dortevik.mobile.ui.home.HomeActivity;
import com.dortevik.stubs.webapi.StandInWebApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

/**
 * Dialling on the keypad: the call button hands the number to CallHelper, which refuses it or
 * places it through the call manager and the SIP service.
 */
@RunWith(RobolectricTestRunner.class)
public class KeypadFragmentTest {

    /**
     * The controller is kept so that tearDown can destroy the service it created.
     */
    private ServiceController<SipService> mService;
    private ICallManager mCalls;
    private HomeActivity mActivity;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.logIn(AccountModel.CallMode.INBOUND_AND_OUTBOUND);
        // Android creates the service on the call manager's bind; here the test creates it and
        // hands its binder to the app's connection.
        Application app = RuntimeEnvironment.getApplication();
        mService = Robolectric.buildService(SipService.class).create();
        // Answers only the bind intent with this action and this package, and hands over the
        // created service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.dortevik.mobile.sip.service.SipService").setPackage(app.getPackageName()),
                new ComponentName(app, SipService.class), mService.get().onBind(null));
        mCalls = TestSupport.manager("call");
        mActivity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        mActivity.onNavigationItemSelected(new RoboMenuItem(R.id.keypad));
        // Drains the main looper so the keypad fragment is attached before the first dial.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        mService.destroy();
        StandInWebApiServer.stop();
    }

    /** Types number on the keypad ('*' and digits) and presses the call button. */
    private void dial(String number) {
        mActivity.findViewById(R.id.clear_btn).performLongClick();
        TestSupport.type(mActivity, number);
        mActivity.findViewById(R.id.fab).performClick();
        // Runs posted work, so any dialog, activity start or call is in place before the test
        // inspects it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Dismisses the dialog and drains the looper so the next lookup by the same tag cannot find
     * this one, then returns its message from the arguments it was created with.
     */
    private String dialogMessage() {
        MaterialDialogFragment dialog = (MaterialDialogFragment) mActivity.getSupportFragmentManager()
                .findFragmentByTag(MaterialDialogFragment.class.getSimpleName());
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog.getArguments().getString(MaterialDialogFragment.EXTRA_MESSAGE_ARG);
    }

    @Test
    public void dialledNumberIsCalled() {
        dial("6505550123");
        Intent callScreen = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), callScreen.getComponent().getClassName());
        SipCallSession session = mCalls.getActiveSession();
        assertTrue(session.getRemoteContact().startsWith("<sip:6505550123@"));
        assertEquals(SipCallSession.STATE_CONFIRMED, session.getCallState());
        // With no star code and no privacy setting, the session statistics do not mark the call as
        // anonymous.
        assertFalse(mCalls.getSessionStatistics(session).contains("anonymous"));

        // With the field empty, the call button brings the last number back without calling it.
        dial("");
        assertEquals("(650) 555-0123", ((TextView) mActivity.findViewById(R.id.number_txt)).getText().toString());
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }

    @Test
    public void refusedNumbersAreNotCalled() {
        // Two digits are rejected as too short before any call is tried.
        dial("12");
        assertEquals(mActivity.getString(R.string.dlg_short_number_msg), dialogMessage());

        TelephonyManager telephony = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
        // An off-hook cellular line makes the keypad refuse the call.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        dial("6505550123");
        assertEquals(mActivity.getString(R.string.dlg_gsm_call_in_progress), dialogMessage());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);

        ConnectivityManager connectivity = (ConnectivityManager) mActivity.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved so it can be restored after the offline checks.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network is treated as having no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        List<Bundle> airplane = TestSupport.observe(INotificationManager.NotificationType.WEB_REQUEST_AIRPLANE_CONNECTION_ERROR);
        List<Bundle> offline = TestSupport.observe(INotificationManager.NotificationType.WEB_REQUEST_NO_NETWORK_CONNECTION_ERROR);
        // The same offline dial reports the airplane error while airplane mode is on, and the
        // no-network error once it is off, so each list receives exactly one notification.
        Settings.Global.putInt(mActivity.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        dial("6505550123");
        Settings.Global.putInt(mActivity.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        dial("6505550123");
        assertEquals(1, airplane.size());
        assertEquals(1, offline.size());
        shadowOf(connectivity).setActiveNetworkInfo(network);

        dial("911");
        MaterialDialogFragment dialog = (MaterialDialogFragment) mActivity.getSupportFragmentManager()
                .findFragmentByTag(MaterialDialogFragment.class.getSimpleName());
        assertEquals(mActivity.getString(R.string.dlg_cellular_call_msg, "911"),
                dialog.getArguments().getString(MaterialDialogFragment.EXTRA_MESSAGE_ARG));
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent dialer = shadowOf(mActivity).getNextStartedActivity();
        // The action is ACTION_DIAL, not ACTION_CALL, so the dialer opens with the number filled
        // in rather than calling it.
        assertEquals(Intent.ACTION_DIAL, dialer.getAction());
        assertEquals("tel:911", dialer.getDataString());

        List<Bundle> done = TestSupport.observe(INotificationManager.NotificationType.ACC_TERMS_UPD_SUCCESS);
        ((IAccountManager) TestSupport.manager("account")).updateCallingMode(AccountModel.CallMode.INBOUND);
        TestSupport.await(() -> !done.isEmpty());
        dial("6505550123");
        assertEquals(mActivity.getString(R.string.dlg_invalid_calling_mode_message), dialogMessage());
        assertNull(mCalls.getActiveSession());

        // Pasted with separators, 911 is still offered to the cellular dialer.
        mActivity.findViewById(R.id.clear_btn).performLongClick();
        ((TextView) mActivity.findViewById(R.id.number_txt)).setText("9-1-1");
        mActivity.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The separators are removed before the emergency check, so "9-1-1" is offered to the
        // cellular dialer as 911.
        assertEquals(mActivity.getString(R.string.dlg_cellular_call_msg, "911"), dialogMessage());
    }

    @Test
    public void starSixtySevenAndPrivacySettingCallAnonymouslyUnlessStarEightyTwo() {
        dial("*676505550123");
        SipCallSession session = mCalls.getActiveSession();
        // The *67 prefix does not appear in the dialled URI. It only makes the call anonymous.
        assertTrue(session.getRemoteContact().startsWith("<sip:6505550123@"));
        assertTrue(mCalls.getSessionStatistics(session).contains("(anonymous)"));
        // Hanging up each call means that the next getActiveSession returns the new call's
        // session.
        mCalls.hangUp(session);

        IAccountPreferencesManager prefs = TestSupport.manager("account_prefs");
        PrivacyPreferencesModel privacy = prefs.getPrivacyPreferences();
        privacy.setBlockOutboundCallerID(true);
        // Blocking the outbound caller id makes even a plain number go out anonymously.
        prefs.updatePrivacyPreferences(privacy);
        dial("6505550124");
        session = mCalls.getActiveSession();
        assertTrue(mCalls.getSessionStatistics(session).contains("(anonymous)"));
        mCalls.hangUp(session);

        // *82 shows the caller id in spite of the setting.
        dial("*826505550125");
        session = mCalls.getActiveSession();
        // The *82 prefix is likewise stripped from the URI and overrides the block setting for
        // this call.
        assertTrue(session.getRemoteContact().startsWith("<sip:6505550125@"));
        assertFalse(mCalls.getSessionStatistics(session).contains("anonymous"));
    }
}

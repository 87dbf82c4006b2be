package com.dortevik.mobile.ui.login;

import static com.dortevik.mobile.TestSupport.PASSWORD;
import static com.dortevik.mobile.TestSupport.PHONE;
import static com.dortevik.mobile.TestSupport.await;
import static com.dortevik.mobile.TestSupport.manager;
import static com.dortevik.mobile.TestSupport.observe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.dortevik.android.asl.managers.interfaces.IAccountManager;
import com.dortevik.android.asl.managers.interfaces.ILoginManager;
import com.dortevik.android.asl.managers.interfaces.INotificationManager.NotificationType;
import com.dortevik.android.asl.models.AccountModel;
import com.dortevik.mobile.R;
import com.dortevik.mobile.TestSupport;
import com.dortevik.mobile.ui.home.HomeActivity;
import com.dortevik.mobile.ui.settings.HelpActivity;
import com.dortevik.stubs.webapi.StandInWebApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

/** Logging in from the login screen, its failures, and starting the app again once logged in. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        StandInWebApiServer.stop();
    }

    @Test
    public void loggingInLandsOnTheCallingModeScreen() {
        LoginActivity activity = startApp();
        logIn(activity, PHONE, PASSWORD);

        assertTrue(((ILoginManager) manager("login")).isLoggedIn());
        AccountModel account = ((IAccountManager) manager("account")).getCurrentAccount();
        assertEquals("16505550100", account.getLogin());
        assertEquals("Basic", account.getLevel());
        // A fresh account's calling mode is DISABLED, so the user picks one first.
        assertEquals(AccountModel.CallMode.DISABLED, account.getCallingMode());
        // The login screen switches to the calling-mode choice in place, so the radio group exists
        // and no activity was started.
        assertNotNull(activity.findViewById(R.id.calling_mode_radio_group));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aLoggedInUserStartingTheAppAgainGoesStraightHome() {
        TestSupport.logIn(AccountModel.CallMode.OUTBOUND);
        // A new process: the managers are made anew from what was stored.
        com.dortevik.android.asl.managers.ServiceManager.getInstance().initWithAppContext(
                org.robolectric.RuntimeEnvironment.getApplication(),
                com.dortevik.android.asl.managers.ServiceManager.ServiceConfig.MOBILE);

        // No idling is needed: a logged-in account with a calling mode is forwarded straight from
        // setup.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        assertEquals(HomeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginFailuresShowTheirDialogs() {
        LoginActivity activity = startApp();

        logIn(activity, PHONE, "Wrong2024x");
        assertEquals(activity.getString(R.string.login_dlg_unauthorized), dialogMessage());
        // The login stays for another try, the password is cleared.
        assertEquals("", ((EditText) activity.findViewById(R.id.password_field)).getText().toString());
        assertEquals(PHONE, ((EditText) activity.findViewById(R.id.login_field)).getText().toString()
                .replaceAll("\\D", ""));

        // Another number of the account passes the server's check but is not the primary one.
        logIn(activity, "6505550101", PASSWORD);
        assertEquals(activity.getString(R.string.login_dlg_not_primary_number), dialogMessage());

        StandInWebApiServer.setUnavailable(true);
        logIn(activity, PHONE, PASSWORD);
        assertEquals("The service is down for maintenance. Please try again later.", dialogMessage());

        // None of the three attempts logged in, and the login screen started nothing.
        assertFalse(((ILoginManager) manager("login")).isLoggedIn());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void noConnectionShowsTheConnectionDialogAndIsNotCountedAsAFailure() {
        LoginActivity activity = startApp();
        // With the server stopped, no active network and airplane mode on, the first attempt can
        // only end in the airplane-mode dialog.
        StandInWebApiServer.stop();
        shadowOf((ConnectivityManager) activity.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        logIn(activity, PHONE, PASSWORD);
        assertEquals(activity.getString(R.string.error_dlg_msg_airplaine_mode), dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Airplane mode is turned off but there is still no active network, so the next attempt
        // gets the no-network dialog instead.
        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);

        List<Bundle> results = logIn(activity, PHONE, PASSWORD);

        // The result carries auth code 600 here. This failure leaves LOGIN_FAILED_COUNT at 0 and
        // keeps the typed password.
        assertEquals(600, code(results));
        assertEquals(activity.getString(R.string.error_dlg_msg_no_network), dialogMessage());
        assertEquals(0, ((com.dortevik.android.asl.managers.interfaces.IPreferenceManager) manager("preference"))
                .getInteger(AbsLoginActivity.LOGIN_FAILED_COUNT, 0));
        assertEquals(PASSWORD, ((EditText) activity.findViewById(R.id.password_field)).getText().toString());
    }

    @Test
    public void repeatedFailuresOfferHelp() {
        LoginActivity activity = startApp();
        // Three wrong passwords each show the plain unauthorized dialog. The fourth shows the help
        // offer instead.
        for (int i = 0; i < 3; i++) {
            logIn(activity, PHONE, "Wrong2024x");
            assertEquals(activity.getString(R.string.login_dlg_unauthorized), dialogMessage());
        }
        logIn(activity, PHONE, "Wrong2024x");
        assertEquals(activity.getString(R.string.login_dlg_help), dialogMessage());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The help offer's positive button starts the help screen.
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        Robolectric.buildActivity(HelpActivity.class, help).setup();

        // The count starts again after the help offer.
        logIn(activity, PHONE, "Wrong2024x");
        assertEquals(activity.getString(R.string.login_dlg_unauthorized), dialogMessage());
    }

    @Test
    public void resettingThePasswordFromTheLoginForm() {
        LoginActivity activity = startApp();
        activity.findViewById(R.id.reset_password_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Send stays off until both fields are filled.
        ((EditText) activity.findViewById(R.id.reset_login_field)).setText(PHONE);
        // Only the login field is filled, so send stays disabled.
        assertFalse(activity.findViewById(R.id.send).isEnabled());

        // The first e-mail gets the success message and the second gets the error message. The
        // success dialog is closed in between so the next message comes from a new dialog.
        assertEquals(activity.getString(R.string.reset_dialog_message), sendReset(activity, "alex.sample@example.com"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.reset_dialog_message_error), sendReset(activity, "someone@example.com"));

        activity.findViewById(R.id.cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After cancel, the reset fields are gone from the view tree and the login form is back.
        assertNull(activity.findViewById(R.id.reset_login_field));
        assertTrue(activity.findViewById(R.id.login_field).isShown());
    }

    /**
     * Fills the reset e-mail, presses send and waits for either reset notification, then returns
     * the message of the dialog that followed. Observation starts before the click so an early
     * answer is still caught.
     */
    private static String sendReset(Activity activity, String email) {
        List<Bundle> results = observe(NotificationType.PWD_RESET_SUCCESS, NotificationType.PWD_RESET_ERROR);
        ((EditText) activity.findViewById(R.id.reset_email_field)).setText(email);
        activity.findViewById(R.id.send).performClick();
        await(() -> !results.isEmpty());
        return dialogMessage();
    }

    /** Starts the app from its launcher and waits out the splash animation. */
    public static LoginActivity startApp() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return activity;
    }

    /** Types the number and password, presses the button and waits for the result. */
    public static List<Bundle> logIn(Activity activity, String phone, String password) {
        // Observing before the click means a result that arrives during the click is still
        // collected.
        List<Bundle> results = observe(NotificationType.WEB_LOGIN);
        ((EditText) activity.findViewById(R.id.login_field)).setText(phone);
        ((EditText) activity.findViewById(R.id.password_field)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
        // await polls until at least one bundle has arrived. The returned list keeps every
        // WEB_LOGIN bundle seen since observe was called.
        await(() -> !results.isEmpty());
        return results;
    }

    /**
     * Takes the LoginResult parcelled in the first observed notification and returns its web auth
     * code. An empty list makes the get call throw.
     */
    public static int code(List<Bundle> results) {
        return ((com.dortevik.android.asl.models.LoginResult)
                results.get(0).getParcelable("NOTIFICATION_EXTRA_DATA")).getWebAuthCode();
    }

    /** The message of the dialog shown last, or null when it is closed. */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog remains the latest one, so isShowing is checked as well as null.
        return dialog == null || !dialog.isShowing() ? null
                : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}

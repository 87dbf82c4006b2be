/*
 * Tests what the application does when it moves between foreground and background, by driving
 * HomeActivity and LoginActivity through Robolectric lifecycles against StandInWebApiServer. The
 * config check is seen through CONFIG_RECEIVED notifications, and its dialog is found among the
 * activity's MaterialDialogFragments by its message. A time stored under
 * KEY_NEW_APP_DIALOG_VIEW_TIME decides whether a later return to the foreground checks again. The
 * background logout is started by posting SIP_REGISTERED with code 401, and its notification is
 * read back through the shadow of the system NotificationManager. restartServer changes one value
 * in a copy of the server's data file.
 */
package com.dortevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.dortevik.android.asl.managers.interfaces.ILoginManager;
import com.dortevik.android.asl.managers.interfaces.INotificationManager;
import com.dortevik.android.asl.managers.interfaces.IPreferenceManager;
import com.dortevik.android.asl.models.AccountModel;
import com.dortevik.android.asl.models.ConfigInfo;
import com.dortevik.android.asl.models.LoginResult;
import com.dortevik.mobile.ui.MaterialDialogFragment;
import com.dortevik.mobile.ui.home.HomeActivity;
import com.dortevik.mobile.ui.login.LoginActivity;
import com.dortevik.stubs.webapi.StandInWebApiServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

/**
 * The application's jobs on moving between foreground and background: the daily config check with
 * its new app dialog, and the notification of a logout that happened in the background.
 */
@RunWith(RobolectricTestRunner.class)
public class OomaMobileAppTest {

    /**
     * This is the alert text the server's config is given, and also the message used to find the
     * dialog.
     */
    private static final String NEW_APP_TEXT = "A newer version of the app is available.";

    /**
     * Robolectric's application is the app's own Application subclass, which the background test
     * casts it to.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        StandInWebApiServer.stop();
    }

    @Test
    public void configWithNewAppShowsDialogOnceADay() throws Exception {
        // The server is restarted with the alert before logging in, so the config the app fetches
        // carries it.
        restartServer("config", "alert_text", NEW_APP_TEXT);
        TestSupport.logIn(AccountModel.CallMode.INBOUND_AND_OUTBOUND);
        // The activity is only created here. The start-to-visible chain further down is what
        // brings the app to the foreground.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).create();
        // The observer is registered before resume, so the first config notification is not
        // missed.
        List<Bundle> configs = TestSupport.observe(INotificationManager.NotificationType.CONFIG_RECEIVED);

        // The first resume brings the app to the foreground.
        controller.start().postCreate(null).resume().visible();
        TestSupport.await(() -> dialog(controller.get(), NEW_APP_TEXT) != null);
        assertEquals(1, configs.size());
        // Besides the alert, the parcelled ConfigInfo under "data" carries this store URL.
        assertEquals("market://details?id=com.dortevik.mobile",
                ((ConfigInfo) configs.get(0).getParcelable("data")).getAppUrl());

        // Back in the foreground the same day: no second check.
        toBackgroundAndBack(controller);
        assertEquals(1, configs.size());

        // A day later it checks again.
        IPreferenceManager preferences = TestSupport.manager("preference");
        // Setting the last view time back one day makes the next return to the foreground count as
        // a new day.
        preferences.putLong(IPreferenceManager.KEY_NEW_APP_DIALOG_VIEW_TIME,
                System.currentTimeMillis() - Duration.ofDays(1).toMillis());
        toBackgroundAndBack(controller);
        // The second config is awaited rather than asserted at once, because the check ends on a
        // manager's thread.
        TestSupport.await(() -> configs.size() == 2);
    }

    @Test
    public void configWithoutAlertShowsNoDialog() {
        TestSupport.logIn(AccountModel.CallMode.INBOUND_AND_OUTBOUND);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).create();
        List<Bundle> configs = TestSupport.observe(INotificationManager.NotificationType.CONFIG_RECEIVED);
        // Without an alert in the server's config, the config still arrives, but no dialog with
        // the alert text is added.
        controller.start().postCreate(null).resume().visible();
        TestSupport.await(() -> configs.size() == 1);
        assertNull(dialog(controller.get(), NEW_APP_TEXT));
    }

    @Test
    public void logoutInBackgroundShowsNotificationThatOpensLogin() throws Exception {
        TestSupport.logIn(AccountModel.CallMode.INBOUND_AND_OUTBOUND);
        // setup() runs the activity through resume. Pausing and stopping it then leaves no
        // activity in the foreground.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        controller.pause().stop();
        // Two seconds of looper time pass before the app is asked whether it is in the background,
        // so any delayed background check has run.
        idle(Duration.ofSeconds(2));
        assertTrue(((OomaMobileApp) mContext).isAppInBackground());

        // The password was changed elsewhere: SIP is refused and the silent update fails too.
        restartServer(null, "password", "Changed2024");
        // A 401 from SIP registration is what starts the silent password update.
        postSipRegistered(401);
        TestSupport.await(() -> logoutNotification() != null);
        assertFalse(((ILoginManager) TestSupport.manager("login")).isLoggedIn());
        // The home activity finishes once the logout happens.
        assertTrue(controller.get().isFinishing());

        // The saved intent behind the notification's PendingIntent is the one a tap would launch.
        // Building LoginActivity from it reproduces that tap.
        Intent intent = shadowOf(logoutNotification().contentIntent).getSavedIntent();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        idle(Duration.ofSeconds(1));
        // Coming from the notification, the login screen shows no second auto-logout message.
        assertNull(dialog(login, mContext.getString(R.string.login_dlg_auto_logout_message)));
        // The is_auto_logout preference reads false once the login screen has been opened from the
        // notification.
        assertFalse(((IPreferenceManager) TestSupport.manager("preference")).getBoolean("is_auto_logout", false));
    }

    @Test
    public void aLogoutInBackgroundAfterAnEarlierLogoutShowsTheNotificationToo() throws Exception {
        TestSupport.logIn(AccountModel.CallMode.INBOUND_AND_OUTBOUND);
        List<Bundle> loggedOut = TestSupport.observe(INotificationManager.NotificationType.LOGOUT);
        ((ILoginManager) TestSupport.manager("login")).logout();
        TestSupport.await(() -> !loggedOut.isEmpty());
        ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Runs the whole background scenario on top of the earlier logout. That method logs in
        // again itself.
        logoutInBackgroundShowsNotificationThatOpensLogin();
    }

    @Test
    public void sipRefusalWithSuccessfulPasswordUpdateKeepsLogin() {
        TestSupport.logIn(AccountModel.CallMode.INBOUND_AND_OUTBOUND);
        List<Bundle> updated = TestSupport.observe(INotificationManager.NotificationType.ACC_PWD_UPD_SUCCESS);
        // The server still has the password the app stored, so the update that follows the 401
        // succeeds and no logout happens.
        postSipRegistered(401);
        TestSupport.await(() -> !updated.isEmpty());
        assertTrue(((ILoginManager) TestSupport.manager("login")).isLoggedIn());
        assertNull(logoutNotification());
    }

    /**
     * Posts SIP_REGISTERED directly through the notification manager, with a LoginResult holding
     * the code under "data", in place of a real registration result.
     */
    private void postSipRegistered(int sipCode) {
        Bundle data = new Bundle();
        data.putParcelable("data", new LoginResult(sipCode, "Unauthorized"));
        ((INotificationManager) TestSupport.manager("notification"))
                .postNotification(INotificationManager.NotificationType.SIP_REGISTERED, data);
    }

    /**
     * Returns the first posted notification whose title is the auto-logout title, or null when
     * none is found.
     */
    private Notification logoutNotification() {
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (mContext.getString(R.string.login_dlg_auto_logout_title)
                    .equals(shadowOf(notification).getContentTitle().toString())) {
                return notification;
            }
        }
        return null;
    }

    /**
     * Two seconds in pause let the app count as backgrounded before resume. The zero-length idle
     * then runs what resume posted, followed by idle's one-second wait.
     */
    private static void toBackgroundAndBack(ActivityController<HomeActivity> controller) {
        controller.pause();
        idle(Duration.ofSeconds(2));
        controller.resume();
        idle(Duration.ZERO);
    }

    /** Runs the main looper over the given time, then lets the managers' threads work a while. */
    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        // An await whose condition is always true just idles the main looper once and returns
        // without sleeping. The loop therefore keeps running main-thread work that the managers
        // post for one second of real time.
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            TestSupport.await(() -> true);
        }
    }

    /**
     * Returns the first MaterialDialogFragment whose message argument equals the given text, or
     * null when none is attached.
     */
    private static Fragment dialog(FragmentActivity activity, String message) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MaterialDialogFragment && message.equals(
                    fragment.getArguments().getString(MaterialDialogFragment.EXTRA_MESSAGE_ARG))) {
                return fragment;
            }
        }
        return null;
    }

    /** Restarts the stand-in server from a copy of its data file with one value changed. */
    static void restartServer(String section, String key, String value) throws Exception {
        // The copy always starts from the default data file, so the edits of two restarts in one
        // test do not add up.
        JsonObject account = JsonParser.parseString(new String(Files.readAllBytes(
                Paths.get(StandInWebApiServer.DEFAULT_DATA_FILE)), StandardCharsets.UTF_8)).getAsJsonObject();
        (section == null ? account : account.getAsJsonObject(section)).addProperty(key, value);
        File file = File.createTempFile("webapi-account", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), account.toString().getBytes(StandardCharsets.UTF_8));
        // The server is started on the default port, serving the edited copy.
        StandInWebApiServer.start(StandInWebApiServer.DEFAULT_PORT, file.getPath());
    }
}

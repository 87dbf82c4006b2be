/*
 * Checks that the login and home screens register crash reporting and that a crash raised in the
 * app ends up as one report file. Registering replaces the process-wide default uncaught-exception
 * handler, so setUp saves that handler and tearDown puts it back. The first test builds the login
 * screen, logs in, builds the home screen, then triggers a crash from the login logo's chooser and
 * hands it to the handler that registration installed. The second test blanks the key first and
 * checks that each screen still sets its flag while the default handler stays as it was.
 */
package com.dortevik.mobile.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import com.dortevik.android.asl.models.AccountModel;
import com.dortevik.mobile.OomaMobileApp;
import com.dortevik.mobile.R;
import com.dortevik.mobile.TestSupport;
import com.dortevik.mobile.exceptions.FakeTestException;
import com.dortevik.mobile.ui.home.HomeActivity;
import com.dortevik.mobile.ui.login.LoginActivity;
import com.dortevik.stubs.webapi.StandInWebApiServer;

import net.hockeyapp.android.UpdateManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Crash reporting through the crash-report library (stand-in), registered by the login and home
 * screens once each per process, and only with a key in oomaversion.properties.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportingTest {

    /**
     * The cast only works while the test application is OomaMobileApp; its per-screen registration
     * flags are read below.
     */
    private final OomaMobileApp mApp = (OomaMobileApp) RuntimeEnvironment.getApplication();
    /**
     * The default handler as it was before the test; without restoring it, later tests in the same
     * process would run with the reporter installed.
     */
    private Thread.UncaughtExceptionHandler mHandler;

    @Before
    public void setUp() throws Exception {
        // Started before each test and stopped in tearDown, so each test gets its own server run.
        TestSupport.startServer();
        mHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void tearDown() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(mHandler);
        StandInWebApiServer.stop();
    }

    @Test
    public void withKeyEachScreenRegistersOnceAndTheEmulatedCrashIsReported() throws Exception {
        // The key comes from this build's oomaversion.properties.
        assertEquals("0123456789abcdef", SystemUtils.getHockeyAppKey());
        // setup() takes the screen through create, start and resume, and the flag asserted next
        // shows registration has happened by then.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(mApp.isCrashManagerRegisteredOnLogin());
        // Captured before the crash, because this is the handler registration installed and the
        // one the crash is handed to below.
        Thread.UncaughtExceptionHandler reporter = Thread.getDefaultUncaughtExceptionHandler();
        assertNotSame(mHandler, reporter);
        // Reads the library's private static identifier by reflection to show the same key reached
        // the update manager; a rename of that field in the library breaks this line.
        Field update = UpdateManager.class.getDeclaredField("sAppIdentifier");
        update.setAccessible(true);
        assertEquals("0123456789abcdef", update.get(null));

        // The home screen is built only after a login, and the report asserted below names that
        // logged-in account.
        TestSupport.logIn(AccountModel.CallMode.INBOUND_AND_OUTBOUND);
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertTrue(mApp.isCrashManagerRegisteredOnHome());

        // The logo's server chooser emulates a crash, which the runtime hands to the handler.
        login.findViewById(R.id.login_logo).performLongClick();
        // Runs the work the long click posted, so the chooser dialog exists before
        // getLatestAlertDialog fetches it.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // fail throws an AssertionError, which the catch does not take, so the test fails if
            // neither the click nor the idle raises the crash.
            fail("no crash");
        } catch (FakeTestException crash) {
            // The exception surfaces in the test rather than in a handler, so it is passed to the
            // captured reporter by hand.
            reporter.uncaughtException(Thread.currentThread(), crash);
        }

        // Only files whose names start with crash- count; exactly one is expected for the single
        // crash, although two screens registered.
        File[] reports = mApp.getFilesDir().listFiles((dir, name) -> name.startsWith("crash-"));
        assertEquals(1, reports.length);
        String report = new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8);
        // The report names the logged-in account.
        assertTrue(report, report.contains("App: 0123456789abcdef com.dortevik.mobile")
                && report.contains("User: 16505550100") && report.contains("Contact: N/A")
                && report.contains("Android: ") && report.contains("Emulated crash"));
    }

    @Test
    public void withoutKeyEachScreenTypeMarksItsRegistrationButNothingIsInstalled() throws Exception {
        // Stands for a build whose oomaversion.properties has an empty key.
        Field key = SystemUtils.class.getDeclaredField("sHockeyAppKey");
        key.setAccessible(true);
        // The static field is overwritten before any screen is built, so both registrations see an
        // empty key.
        key.set(null, "");
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertTrue(mApp.isCrashManagerRegisteredOnLogin());
        // The flags are kept per screen type: the login screen sets only its own, and the home
        // flag stays false until a home screen is built.
        assertFalse(mApp.isCrashManagerRegisteredOnHome());

        TestSupport.logIn(AccountModel.CallMode.INBOUND_AND_OUTBOUND);
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertTrue(mApp.isCrashManagerRegisteredOnHome());
        // assertSame proves no reporter replaced the default handler, although both flags are now
        // set.
        assertSame(mHandler, Thread.getDefaultUncaughtExceptionHandler());
    }
}

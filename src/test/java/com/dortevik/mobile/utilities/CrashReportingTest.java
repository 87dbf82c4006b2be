package com.dortevik.mobile.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dortevik.android.asl.models.AccountModel;
import com.dortevik.mobile.OomaMobileApp;
import com.dortevik.mobile.TestSupport;
import com.dortevik.mobile.ui.home.HomeActivity;
import com.dortevik.mobile.ui.login.LoginActivity;
import com.dortevik.stubs.webapi.StandInWebApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

    private final OomaMobileApp mApp = (OomaMobileApp) RuntimeEnvironment.getApplication();
    private Thread.UncaughtExceptionHandler mHandler;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        mHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void tearDown() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(mHandler);
        hockeyAppKey(null);
        StandInWebApiServer.stop();
    }

    @Test
    public void withoutKeyEachScreenTypeMarksItsRegistrationButNothingIsInstalled() {
        // This build's oomaversion.properties has an empty key.
        assertEquals("", SystemUtils.getHockeyAppKey());
        assertFalse(mApp.isCrashManagerRegisteredOnLogin());
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertTrue(mApp.isCrashManagerRegisteredOnLogin());
        assertFalse(mApp.isCrashManagerRegisteredOnHome());

        TestSupport.logIn(AccountModel.CallMode.INBOUND_AND_OUTBOUND);
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertTrue(mApp.isCrashManagerRegisteredOnHome());
        assertSame(mHandler, Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void withKeyTheLoginScreenRegistersAndACrashIsReported() throws Exception {
        hockeyAppKey("0123456789abcdef");
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertNotSame(mHandler, Thread.getDefaultUncaughtExceptionHandler());
        TestSupport.logIn(AccountModel.CallMode.DISABLED);

        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("test crash");
        });
        crashing.start();
        crashing.join();

        File[] reports = mApp.getFilesDir().listFiles((dir, name) -> name.startsWith("crash-"));
        assertEquals(1, reports.length);
        String report = new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8);
        // The report names the logged-in account.
        assertTrue(report, report.contains("App: 0123456789abcdef com.dortevik.mobile")
                && report.contains("User: 16505550100") && report.contains("Contact: N/A")
                && report.contains("Android: ") && report.contains("test crash"));
    }

    /** Stands for a build whose oomaversion.properties holds the given key. */
    private static void hockeyAppKey(String key) throws Exception {
        Field field = SystemUtils.class.getDeclaredField("sHockeyAppKey");
        field.setAccessible(true);
        field.set(null, key == null ? "" : key);
    }
}

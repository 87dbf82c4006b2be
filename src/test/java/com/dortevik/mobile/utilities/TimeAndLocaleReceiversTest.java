/*
 * Sends the system's time, time zone and locale broadcasts to the app and checks what the
 * manifest's receivers change: DateUtils' shared time and date formats, and the locale of the
 * app's resources, the system resources and the JVM. tearDown restores the default time zone and
 * refreshes DateUtils, since both are process-wide and outlive a test.
 */
package com.dortevik.mobile.utilities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Looper;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;
import java.util.TimeZone;

/**
 * The system's time, time zone and locale changes, taken by the manifest's receivers.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeAndLocaleReceiversTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance per test, so this holds the zone as it was before each test.
     */
    private final TimeZone mZone = TimeZone.getDefault();

    @After
    public void tearDown() {
        TimeZone.setDefault(mZone);
        // DateUtils keeps its own zone in its formats, so it must be told after the default is
        // restored.
        DateUtils.getInstance().updateTimeZone();
    }

    @Test
    public void timeSettingsChangesReachTheDateFormats() {
        // Before the setting is written the 12-hour pattern is in use.
        assertEquals("h:mm a", DateUtils.getInstance().getTimeFormat().toPattern());
        // The receiver reads this setting when the time broadcast arrives and rebuilds the format
        // from it, giving the 24-hour pattern.
        Settings.System.putString(mApp.getContentResolver(), Settings.System.TIME_12_24, "24");
        send(Intent.ACTION_TIME_CHANGED);
        assertEquals("HH:mm", DateUtils.getInstance().getTimeFormat().toPattern());

        // The default zone is changed before the broadcast, as the system does, because the
        // receiver takes the zone from the JVM default.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        send(Intent.ACTION_TIMEZONE_CHANGED);
        assertEquals("Asia/Tokyo", DateUtils.getInstance().getTimeFormat().getTimeZone().getID());
        assertEquals("Asia/Tokyo", DateUtils.getInstance().getDateFormat().getTimeZone().getID());
    }

    @Test
    public void localeChangeForcesTheUsLocaleAgain() {
        Configuration conf = mApp.getResources().getConfiguration();
        conf.locale = Locale.FRANCE;
        mApp.getResources().updateConfiguration(conf, mApp.getResources().getDisplayMetrics());
        // Moves all three places to France, so each assertion below shows the receiver put US back
        // there.
        Locale.setDefault(Locale.FRANCE);

        send(Intent.ACTION_LOCALE_CHANGED);
        assertEquals(Locale.US, mApp.getResources().getConfiguration().locale);
        assertEquals(Locale.US, Resources.getSystem().getConfiguration().locale);
        assertEquals(Locale.US, Locale.getDefault());
    }

    /** Sends the broadcast as the system does; the manifest's receivers take it. */
    private void send(String action) {
        mApp.sendBroadcast(new Intent(action));
        // The broadcast is delivered on the main looper, so the receivers run only when it is
        // idled, before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

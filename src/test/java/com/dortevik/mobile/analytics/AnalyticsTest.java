/*
 * Checks analytics by reading two things. The first is the hit maps kept by the tracker of the
 * logger manager's GoogleAnalyticsProcessor, reached through reflection on the private fields
 * mProcessors, mTrackers and mHits. The second is the JSON counts file written to external
 * storage. Hits on the login screen come from typing and clicking. Other events come from
 * notifications posted straight to the notification manager. Each hit is a map keyed by
 * Measurement Protocol parameters such as t, cd, ec, ea, el, ev and tid.
 */
package com.dortevik.mobile.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.dortevik.android.asl.managers.interfaces.INotificationManager;
import com.dortevik.mobile.R;
import com.dortevik.mobile.TestSupport;
import com.dortevik.mobile.ui.login.LoginActivity;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Screens and events tracked through the logger manager: the Google Analytics tracker's hits, and
 * on a developer build (an empty release version in oomaversion.properties) the counts the local
 * processor writes to analytics_home.txt.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void loginScreensAndEventsAreTrackedAndCountedInTheSessionFile() throws Exception {
        // External storage is reported as mounted so the session file under it can be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Two seconds of looper time let the Login screen view be recorded before the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // A password too short is refused on the device.
        ((EditText) login.findViewById(R.id.login_field)).setText(TestSupport.PHONE);
        ((EditText) login.findViewById(R.id.password_field)).setText("short");
        // A five-character password is refused on the device; this test starts no server.
        login.findViewById(R.id.login_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Screen views become their screen name (cd), and events become category/action/label in
        // hit order. A missing label is concatenated as "null".
        List<String> hits = new ArrayList<>();
        for (Map<String, String> hit : hits()) {
            // Every hit must carry this tracking id.
            assertEquals("UA-00000000-0", hit.get("tid"));
            hits.add("screenview".equals(hit.get("t")) ? hit.get("cd")
                    : hit.get("ec") + "/" + hit.get("ea") + "/" + hit.get("el"));
        }
        assertEquals(List.of("Login", "User Login/Login Attempt/null",
                "User Login/Login Failure/Invalid Credentials", "Login Error"), hits);

        // Leaving the screen writes the session's counts.
        login.onBackPressed();
        // The session file is analytics_home.txt at the root of external storage.
        File session = new File(Environment.getExternalStorageDirectory(), "analytics_home.txt");
        // The test waits until the file has content with the screens key in it. read returns an
        // empty string on IOException, so a missing file just keeps the wait going.
        TestSupport.await(() -> session.length() > 0 && read(session).contains("screens"));
        JSONObject counts = new JSONObject(read(session));
        assertEquals(1, counts.getInt("analytics_version"));
        // Two distinct screens are listed, each with its own qty. Login Error was counted once.
        assertEquals(2, counts.getJSONArray("screens").length());
        assertEquals(1, qty(counts.getJSONArray("screens"), "name", "Login Error"));
        assertEquals(1, qty(counts.getJSONArray("events"), "action", "Login Failure"));
        assertEquals("Invalid Credentials", find(counts.getJSONArray("events"), "action", "Login Failure")
                .getString("label"));
    }

    @Test
    public void notificationsBecomeEventsWithValuesOnlyForUploadedContacts() throws Exception {
        Robolectric.buildActivity(LoginActivity.class).setup();
        INotificationManager notifications = TestSupport.manager("notification");
        // VOICEMAIL_DELETE with no data becomes an event without a value.
        notifications.postNotification(INotificationManager.NotificationType.VOICEMAIL_DELETE, null);
        notifications.postNotification(INotificationManager.NotificationType.CONTACT_UPLOADED, count(0));
        // Only the upload with a count of 12 becomes an event, with that count as its value; a
        // count of zero yields no event.
        notifications.postNotification(INotificationManager.NotificationType.CONTACT_UPLOADED, count(12));
        shadowOf(Looper.getMainLooper()).idle();

        List<String> events = new ArrayList<>();
        for (Map<String, String> hit : hits()) {
            // Only event hits are kept, as category/action/value.
            if ("event".equals(hit.get("t"))) {
                events.add(hit.get("ec") + "/" + hit.get("ea") + "/" + hit.get("ev"));
            }
        }
        assertEquals(List.of("Voicemail/Delete Voicemail/null",
                "Preferences/Contacts Upload Successful/12"), events);
    }

    private static Bundle count(int count) {
        Bundle bundle = new Bundle();
        // The count goes under the "data" key.
        bundle.putInt("data", count);
        return bundle;
    }

    /** The hits kept by the Google Analytics processor's tracker (stand-in). */
    @SuppressWarnings("unchecked")
    private static List<Map<String, String>> hits() throws Exception {
        // mProcessors maps names to processors, and the Google Analytics processor is looked up
        // under its name.
        Map<String, ?> processors = (Map<String, ?>) field(TestSupport.manager("logger"), "mProcessors");
        Map<?, Tracker> trackers = (Map<?, Tracker>) field(processors.get("GoogleAnalyticsProcessor"), "mTrackers");
        // The first tracker's hits are copied, so hits recorded later do not change the list being
        // checked.
        return new ArrayList<>((List<Map<String, String>>) field(trackers.values().iterator().next(), "mHits"));
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField only sees fields declared on the object's own class, not inherited
        // ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Returns an empty string when the read fails, so a polling caller simply tries again.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /**
     * Returns the first object whose key matches. optString gives an empty string for a missing
     * key, so such entries never match a non-empty value. Fails the test when nothing matches.
     */
    private static JSONObject find(JSONArray array, String key, String value) throws Exception {
        for (int i = 0; i < array.length(); i++) {
            if (value.equals(array.getJSONObject(i).optString(key))) {
                return array.getJSONObject(i);
            }
        }
        throw new AssertionError(value + " not in " + array);
    }

    private static int qty(JSONArray array, String key, String value) throws Exception {
        return find(array, key, value).getInt("qty");
    }
}

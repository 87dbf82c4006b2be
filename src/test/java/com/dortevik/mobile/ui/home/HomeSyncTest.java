/*
 * Checks the sync that the home screen starts, seen from the user's side: the navigation drawer's
 * counters and the missed-call and voicemail notifications. Each test logs in, builds HomeActivity
 * and polls the shadow notification manager for notifications by content title. Tapping a
 * notification is simulated by pulling its saved intent and delivering it to the existing activity
 * through pause, newIntent and resume. After that, the test expects the matching home section to
 * be shown and the notification to be cancelled.
 */
package com.dortevik.mobile.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.TextView;

import com.dortevik.android.asl.managers.interfaces.ISyncManager;
import com.dortevik.android.asl.managers.interfaces.IVoicemailManager;
import com.dortevik.android.asl.models.AccountModel;
import com.dortevik.android.asl.models.voicemails.VoicemailModel;
import com.dortevik.mobile.R;
import com.dortevik.mobile.TestSupport;
import com.dortevik.mobile.ui.fragments.HomeFragmentFactory;
import com.dortevik.stubs.webapi.StandInWebApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;

/**
 * The sync started by the home screen: the drawer's counters, and the missed-call and voicemail
 * notifications of SYNC_ACTION, each opening its section of the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeSyncTest {

    /**
     * The application context, which the notification manager shadow below is taken from.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * The shadow records every notification the app posts, so the tests can read titles and text
     * without a status bar.
     */
    private final ShadowNotificationManager mNotifications =
            shadowOf((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE));

    @Before
    public void setUp() throws Exception {
        // Only the server starts here. Each test logs in itself, just before it builds the home
        // screen.
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        StandInWebApiServer.stop();
    }

    @Test
    public void missedCallShowsBadgeAndNotificationThatOpensRecents() {
        TestSupport.logIn(AccountModel.CallMode.INBOUND_AND_OUTBOUND);
        // setup() runs the activity through resume, which is where the sync under test begins.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();

        // The server holds one missed mobile call, from a number not in the device's contacts, and
        // two new INBOX voicemails.
        TestSupport.await(() -> notification("Missed calls") != null);
        // The number is shown as received, because it matches no device contact.
        assertEquals("Missed call from 12125550144", text(notification("Missed calls")));
        // Both counters fill in asynchronously after the sync, so the test waits for both values
        // together.
        TestSupport.await(() -> "1".equals(counter(home, R.id.recents).getText().toString())
                && "2".equals(counter(home, R.id.voicemail).getText().toString()));
        assertEquals(View.VISIBLE, counter(home, R.id.recents).getVisibility());
        // The first sync only records the voicemail count.
        assertNull(notification("New voicemail"));

        // Checks that the notification targets HomeActivity with the call-logs action, then
        // delivers it.
        open(controller, notification("Missed calls"), HomeActivity.VIEW_CALL_LOGS_ACTION);
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag(HomeFragmentFactory.RECENTS_TAG));
        // Opening the recents section clears the missed count. The badge becomes INVISIBLE rather
        // than GONE.
        TestSupport.await(() -> counter(home, R.id.recents).getVisibility() == View.INVISIBLE);
        assertNull(notification("Missed calls"));
    }

    @Test
    public void newVoicemailShowsNotificationThatOpensVoicemails() {
        TestSupport.logIn(AccountModel.CallMode.INBOUND_AND_OUTBOUND);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        // The missed-call notification shows that the first sync has finished, so its voicemail
        // count is recorded before anything changes.
        TestSupport.await(() -> notification("Missed calls") != null);

        // Only the web id and folder are set, which is enough for markAsNew to find the message on
        // the server.
        VoicemailModel heard = new VoicemailModel();
        heard.setWebId("vm-1003");
        heard.setFolderName("INBOX");
        ArrayList<VoicemailModel> list = new ArrayList<>();
        list.add(heard);
        // Marks the message as new again and expects success, so the next sync sees one more new
        // message.
        assertTrue(((IVoicemailManager) TestSupport.manager("voicemail")).markAsNew(list, true));
        ((ISyncManager) TestSupport.manager("sync")).forceResync();

        // The forced resync is now a later sync, so a higher count than the recorded one produces
        // a notification.
        TestSupport.await(() -> notification("New voicemail") != null);
        // The count 3 is the two new messages already on the server plus the one just marked new.
        assertEquals("3 new voicemail messages", text(notification("New voicemail")));
        TestSupport.await(() -> "3".equals(counter(home, R.id.voicemail).getText().toString()));

        open(controller, notification("New voicemail"), HomeActivity.VIEW_VOICEMAILS_ACTION);
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag(HomeFragmentFactory.VOICEMAIL_TAG));
        assertNull(notification("New voicemail"));
    }

    /**
     * Returns the first posted notification whose content title equals the given title, or null if
     * there is none.
     */
    private Notification notification(String title) {
        for (Notification notification : mNotifications.getAllNotifications()) {
            if (title.equals(shadowOf(notification).getContentTitle().toString())) {
                return notification;
            }
        }
        return null;
    }

    private static String text(Notification notification) {
        return shadowOf(notification).getContentText().toString();
    }

    /**
     * The counter lives in the action view attached to the drawer's menu item, not in the menu
     * item itself.
     */
    private static TextView counter(HomeActivity home, int itemId) {
        NavigationView navigation = home.findViewById(R.id.navigation);
        return navigation.getMenu().findItem(itemId).getActionView().findViewById(R.id.counter);
    }

    /** Taps the notification: its intent reaches the single-task home screen as a new intent. */
    private static void open(ActivityController<HomeActivity> controller, Notification notification, String action) {
        // Reads the intent that the notification's PendingIntent would send.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(action, intent.getAction());
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        // Pausing, delivering the intent and resuming reproduces how a single-task activity
        // receives onNewIntent while it is already open.
        controller.pause().newIntent(intent).resume();
        TestSupport.await(() -> true);
    }
}

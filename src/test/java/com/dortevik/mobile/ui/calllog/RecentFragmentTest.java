/*
 * Tests the recents screen: the call log tabs of HomeActivity, the missed calls badge,
 * pull-to-refresh, the log details screen and how CallLogsAdapter groups logs into rows. Each test
 * registers the contacts provider, binds a SipService, then starts the local web API server and
 * logs in, so logs come from the server and names from the contacts. The tab lists load
 * asynchronously, so page() polls until the asked-for tab has rows. rows() flattens each grouped
 * row into a "name|label|count" string for comparison.
 */
package com.dortevik.mobile.ui.calllog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevik.android.asl.managers.interfaces.ICallLogsManager;
import com.dortevik.android.asl.models.AccountModel;
import com.dortevik.android.asl.models.CallLogItemModel;
import com.dortevik.android.asl.models.ContactModel;
import com.dortevik.mobile.R;
import com.dortevik.mobile.TestSupport;
import com.dortevik.android.asl.managers.interfaces.ICallManager;
import com.dortevik.mobile.sip.api.SipCallSession;
import com.dortevik.mobile.sip.service.SipService;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecentFragmentTest {

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(StandInContactsProvider.class, ContactsContract.AUTHORITY);
        Application app = RuntimeEnvironment.getApplication();
        // Any bind to SipService's component gets this binder, whatever intent the bind uses.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SipService.class),
                Robolectric.buildService(SipService.class).create().get().onBind(new Intent()));
        TestSupport.startServer();
        TestSupport.logIn(AccountModel.CallMode.INBOUND_AND_OUTBOUND);
    }

    @After
    public void tearDown() {
        StandInWebApiServer.stop();
    }

    private static HomeActivity openRecents() {
        // VIEW_CALL_LOGS_ACTION makes HomeActivity open on the recents.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .setAction(HomeActivity.VIEW_CALL_LOGS_ACTION);
        return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
    }

    /** The page of the given call log type, once its list has rows. */
    private static CallLogsFragment page(HomeActivity activity, ICallLogsManager.CallLogType type) {
        // A one-element array lets the polled lambda hand its result out.
        CallLogsFragment[] found = new CallLogsFragment[1];
        TestSupport.await(() -> {
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                // The tab is matched by its call_log_type argument against the enum's toString. A
                // page with no view yet, or with an empty list, is skipped, so the poll also waits
                // for loading. If several match, the last one wins.
                if (fragment instanceof CallLogsFragment && fragment.getView() != null
                        && type.toString().equals(fragment.getArguments().getString("call_log_type"))
                        && list(fragment).getCount() > 0) {
                    found[0] = (CallLogsFragment) fragment;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static ListView list(Fragment page) {
        return page.getView().findViewById(R.id.call_log_list);
    }

    private static List<String> rows(Fragment page) {
        List<String> rows = new ArrayList<>();
        CallLogsAdapter adapter = (CallLogsAdapter) list(page).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            GroupedItem item = (GroupedItem) adapter.getItem(i);
            // A row with no phone label leaves an empty middle field, as in "Anonymous||1".
            rows.add(item.getGroupName() + "|" + item.getGroupPhoneLabel() + "|" + item.getCallLogs().size());
        }
        return rows;
    }

    @Test
    public void mobileAndHomeTabsShowTheAccountsLogsWithContactNames() {
        HomeActivity activity = openRecents();
        // The mobile tab asks for the last 10 days first, which leaves out the 3-week-old call.
        assertEquals(Arrays.asList("Jordan Lee|Mobile|1", "City Clinic|Work|1"),
                rows(page(activity, ICallLogsManager.CallLogType.MOBILE)));

        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        // The home tab also shows the older call the mobile tab left out, and a call without
        // caller id appears as Anonymous with no label.
        assertEquals(Arrays.asList("Jordan Lee|Mobile|1", "Anonymous||1", "Sam Ortiz|Mobile|1"),
                rows(page(activity, ICallLogsManager.CallLogType.HOME)));
    }

    @Test
    public void viewingRecentsResetsTheMissedCallsBadge() {
        ICallLogsManager callLogs = TestSupport.manager("calllogs");
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        NavigationView navigation = activity.findViewById(R.id.navigation);
        TextView badge = navigation.getMenu().findItem(R.id.recents).getActionView().findViewById(R.id.counter);
        // A count of 2 must show "2" on a visible badge. Selecting recents then hides the badge
        // and sets the count back to 0.
        callLogs.setMissedCalls(2);
        TestSupport.await(() -> "2".contentEquals(badge.getText()) && badge.getVisibility() == View.VISIBLE);

        activity.onNavigationItemSelected(navigation.getMenu().findItem(R.id.recents));
        TestSupport.await(() -> badge.getVisibility() != View.VISIBLE);
        assertEquals(0, callLogs.getMissedCallsCount());
    }

    @Test
    public void pullToRefreshKeepsTheLogsWhenTheServerIsUnreachable() {
        HomeActivity activity = openRecents();
        CallLogsFragment page = page(activity, ICallLogsManager.CallLogType.MOBILE);
        List<String> before = rows(page);
        SwipeRefreshLayout swiper = page.getView().findViewById(R.id.call_log_swiper);

        // The server is stopped so the refresh fails. The observer is registered before the
        // refresh so the error notification cannot be missed.
        StandInWebApiServer.stop();
        List<android.os.Bundle> errors = TestSupport.observe(
                com.dortevik.android.asl.managers.interfaces.INotificationManager.NotificationType.CALL_LOGS_NETWORK_ERROR);
        // The spinner turns on at once and turns off only after the error arrives. The rows loaded
        // earlier stay unchanged.
        page.onRefresh();
        assertTrue(swiper.isRefreshing());
        TestSupport.await(() -> !errors.isEmpty() && !swiper.isRefreshing());
        assertEquals(before, rows(page));
    }

    @Test
    public void aLogOpensItsDetailsAndCallsBack() throws Exception {
        HomeActivity activity = openRecents();
        CallLogsFragment page = page(activity, ICallLogsManager.CallLogType.MOBILE);
        ListView list = list(page);
        // getView builds a fresh row outside the list. Clicking it expands that row's actions
        // layout, which holds the details and call back buttons.
        View row = list.getAdapter().getView(0, null, list);
        row.performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.call_log_item_actions_layout).getVisibility());

        row.findViewById(R.id.call_log_item_action_details).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(CallLogDetailsActivity.class.getName(), details.getComponent().getClassName());
        ContactModel contact = details.getParcelableExtra("contact_extra");
        // The contact passed to the details screen carries the lookup key taken from the log.
        assertEquals("0r1-JordanLee", contact.getLookupKey());

        CallLogDetailsActivity screen = Robolectric.buildActivity(CallLogDetailsActivity.class, details).setup().get();
        ListView numbers = screen.findViewById(R.id.contact_number_list);
        // The log carries the lookup key only; the numbers come from the contact, the e-mail too.
        TestSupport.await(() -> texts(numbers).contains("jordan.lee@example.com"));
        assertEquals("Jordan Lee", ((TextView) screen.findViewById(R.id.name)).getText().toString());
        assertTrue(texts(numbers).contains("Mobile: (415) 555-0123 Home: jordan.lee@example.com Call history Outgoing call"));

        row.findViewById(R.id.call_log_item_action_call_back).performClick();
        // Call back dials the log's number with the leading 1 country code.
        assertTrue(activeCall().getRemoteContact().startsWith("<sip:14155550123@"));
    }

    private static CallLogItemModel log(String number, int day, int hour) {
        // Builds an incoming log whose name is its number, starting on the given day and hour in
        // local time.
        CallLogItemModel log = new CallLogItemModel();
        log.setCalleeNumber(number);
        log.setName(number);
        log.setType("incoming");
        log.setCallStart(new GregorianCalendar(2026, Calendar.MARCH, day, hour, 0).getTimeInMillis());
        return log;
    }

    @Test
    public void logsOfOneNumberOnOneDayShareARow() {
        // Trace, newest first: the three day-10 logs of 16505550188, 5550188 and 6505550188 all
        // reduce to one local number and make a row of 3. The day-9 log at hour 20 starts a row of
        // 1 because the day changes. The other number at hour 19 makes a row of 1. The day-9 log
        // at hour 18 is a new row of 1 because a different number came between.
        CallLogsAdapter adapter = new CallLogsAdapter(RuntimeEnvironment.getApplication(), null);
        // A local number is the account's area code (650) number; the day splits; another number
        // in between starts a new row.
        adapter.updateCallLogs(Arrays.asList(log("16505550188", 10, 12), log("5550188", 10, 11),
                log("6505550188", 10, 9), log("6505550188", 9, 20), log("14155550123", 9, 19),
                log("6505550188", 9, 18)));
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(((GroupedItem) adapter.getItem(i)).getCallLogs().size());
        }
        assertEquals(Arrays.asList(3, 1, 1, 1), rows);
    }

    /** The visible texts under the view, separated by single spaces. */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // Only TextViews check visibility. A hidden ViewGroup is still walked, so visible
        // TextViews inside it are collected.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.append(((TextView) view).getText());
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.append(texts(group.getChildAt(i))).append(' ');
            }
        }
        // Runs of spaces and newlines collapse to one space, but a trailing space from the last
        // child remains.
        return out.toString().replaceAll("\\s+", " ");
    }

    private static SipCallSession activeCall() {
        // Returns null when no call is active.
        return ((ICallManager) TestSupport.manager("call")).getActiveSession();
    }
}

package com.dortevik.mobile.ui.keypad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevik.android.asl.managers.interfaces.ICallLogsManager;
import com.dortevik.android.asl.managers.interfaces.ICallManager;
import com.dortevik.android.asl.managers.interfaces.INotificationManager;
import com.dortevik.android.asl.models.AccountModel;
import com.dortevik.android.asl.models.ContactModel;
import com.dortevik.mobile.R;
import com.dortevik.mobile.TestSupport;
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
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

/** The keypad's contact suggestions and its redial shortcut. */
@RunWith(RobolectricTestRunner.class)
public class KeypadFragmentContactsTest {

    private HomeActivity mHome;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(StandInContactsProvider.class, ContactsContract.AUTHORITY);
        Application app = RuntimeEnvironment.getApplication();
        // Binds the app's SipService connection to a service created here, so tapping a suggestion
        // can open a call session.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SipService.class),
                Robolectric.buildService(SipService.class).create().get().onBind(new Intent()));
        TestSupport.startServer();
        TestSupport.logIn(AccountModel.CallMode.INBOUND_AND_OUTBOUND);
        mHome = Robolectric.buildActivity(HomeActivity.class).setup().get();
        mHome.onNavigationItemSelected(new RoboMenuItem(R.id.keypad));
        // Waits for the keypad fragment's dialpad view before any test types.
        TestSupport.await(() -> mHome.findViewById(R.id.dialpad) != null);
    }

    @After
    public void tearDown() {
        StandInWebApiServer.stop();
    }

    private String typed() {
        // Keeps digits only, so formatting does not matter: for example, "(650) 555-0189" becomes
        // "6505550189".
        return ((TextView) mHome.findViewById(R.id.number_txt)).getText().toString().replaceAll("[^0-9]", "");
    }

    @Test
    public void typedDigitsSuggestTheContactsWithThatNumberAndATapCallsIt() {
        ListView suggestions = mHome.findViewById(R.id.contacts_list_view);
        TestSupport.type(mHome, "555");
        TestSupport.await(() -> suggestions.getAdapter().getCount() == 4);

        // Morgan Diaz has two numbers; the one that matches is suggested.
        TestSupport.type(mHome, "0189");
        TestSupport.await(() -> suggestions.getAdapter().getCount() == 1);
        TextView number = suggestions.getAdapter().getView(0, null, suggestions).findViewById(R.id.contact_number);
        // getItem returns the ContactModel behind the row, while the row's view shows the matching
        // number.
        assertEquals("Morgan Diaz", ((ContactModel) suggestions.getAdapter().getItem(0)).getName());
        assertEquals("(650) 555-0189", number.getText().toString());

        // A null view is passed because the tap is handled by position.
        suggestions.performItemClick(null, 0, 0);
        assertTrue(((ICallManager) TestSupport.manager("call")).getActiveSession().getRemoteContact()
                .startsWith("<sip:6505550189@"));

        // With the field empty, the call button brings back the number just called.
        mHome.findViewById(R.id.clear_btn).performLongClick();
        mHome.findViewById(R.id.fab).performClick();
        assertEquals("6505550189", typed());
    }

    @Test
    public void withNothingCalledHereRedialTakesTheLatestOutgoingMobileLog() {
        // The observer is registered before the request so that the response notification cannot
        // be missed.
        List<Bundle> logs = TestSupport.observe(INotificationManager.NotificationType.CALL_LOGS_GET_MOBILE);
        ((ICallLogsManager) TestSupport.manager("calllogs")).getCallsAsync(ICallLogsManager.CallLogType.MOBILE, "all", true);
        // The redial fallback needs the call logs to be loaded, so the test waits for the response
        // first.
        TestSupport.await(() -> !logs.isEmpty());
        mHome.findViewById(R.id.fab).performClick();
        // The number comes back exactly as stored in the call log, including its leading 1.
        assertEquals("14155550123", typed());
    }
}

/*
 * Sends boot and connectivity broadcasts through the application, so the receiver declared in the
 * manifest handles them. It then checks which service start Robolectric recorded and which
 * NETWORK_CONNECTION_LOST and NETWORK_CONNECTED notifications were posted. Each test logs in with
 * a calling mode first. Observers are registered and recorded service starts cleared only after
 * that, so the login's own effects are not counted. SYNC_COUNTERS_UPDATED arrives later from
 * another thread and is awaited.
 */
package com.dortevik.mobile.sip.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import com.dortevik.android.asl.managers.interfaces.INotificationManager;
import com.dortevik.android.asl.models.AccountModel;
import com.dortevik.mobile.TestSupport;
import com.dortevik.mobile.sip.utils.PreferencesProviderWrapper;
import com.dortevik.stubs.webapi.StandInWebApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

/**
 * Boot and connectivity broadcasts: the SIP service is started again when the device can take
 * calls, and the screens are told about the connection.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceStateReceiverTest {

    /**
     * This is the action of the intent that starts the SIP service; service starts are identified
     * by it.
     */
    private static final String SIP_SERVICE = "com.dortevik.mobile.sip.service.SipService";

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ShadowApplication mShadowApp = shadowOf(mApp);
    /**
     * mLost and mConnected are set by observeConnection in each test and stay null until then.
     */
    private List<Bundle> mLost;
    private List<Bundle> mConnected;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        StandInWebApiServer.stop();
    }

    @Test
    public void bootStartsSyncAndSipServiceForAnAccountTakingCalls() {
        // With inbound calling the account takes calls, so the boot broadcast starts the SIP
        // service.
        TestSupport.logIn(AccountModel.CallMode.INBOUND);
        List<Bundle> counters = TestSupport.observe(INotificationManager.NotificationType.SYNC_COUNTERS_UPDATED);
        observeConnection();

        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // This is checked right after send, because delivery ran while send idled the main looper.
        assertEquals(SIP_SERVICE, mShadowApp.getNextStartedService().getAction());
        assertEquals(1, mConnected.size());
        assertTrue(mLost.isEmpty());
        TestSupport.await(() -> !counters.isEmpty());
    }

    @Test
    public void bootWithOutboundOnlyMarksTheAppQuitAndLaterConnectionsStartNothing() {
        // With outbound calling only, the account takes no incoming calls. Boot sets has_been_quit
        // instead of starting SIP, and later connections start nothing.
        TestSupport.logIn(AccountModel.CallMode.OUTBOUND);
        List<Bundle> counters = TestSupport.observe(INotificationManager.NotificationType.SYNC_COUNTERS_UPDATED);
        observeConnection();

        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The flag is read through PreferencesProviderWrapper, the store the SIP side reads.
        assertTrue(new PreferencesProviderWrapper(mApp).getPreferenceBooleanValue("has_been_quit", false));
        send(connectivity(NetworkInfo.State.CONNECTED));
        assertNull(mShadowApp.getNextStartedService());
        assertTrue(mConnected.isEmpty());
        // The boot's sync still runs: it ends within this test.
        TestSupport.await(() -> !counters.isEmpty());
    }

    @Test
    public void connectivityLossIsPostedAndReconnectionStartsSipService() {
        TestSupport.logIn(AccountModel.CallMode.INBOUND_AND_OUTBOUND);
        observeConnection();

        // Losing the connection posts NETWORK_CONNECTION_LOST once and starts no service.
        send(connectivity(NetworkInfo.State.DISCONNECTED));
        assertEquals(1, mLost.size());
        assertNull(mShadowApp.getNextStartedService());

        // A broadcast without network info and without "no connectivity" counts as lost too.
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(2, mLost.size());

        // Reconnecting starts SIP and posts NETWORK_CONNECTED, and the lost count stays at 2.
        send(connectivity(NetworkInfo.State.CONNECTED));
        assertEquals(SIP_SERVICE, mShadowApp.getNextStartedService().getAction());
        assertEquals(1, mConnected.size());
        assertEquals(2, mLost.size());
    }

    private void observeConnection() {
        mLost = TestSupport.observe(INotificationManager.NotificationType.NETWORK_CONNECTION_LOST);
        mConnected = TestSupport.observe(INotificationManager.NotificationType.NETWORK_CONNECTED);
        // Starts recorded during login are cleared, so only starts caused by the broadcasts are
        // seen.
        mShadowApp.clearStartedServices();
    }

    private static Intent connectivity(NetworkInfo.State state) {
        // Builds a Wi-Fi NetworkInfo with no detailed state, subtype 0, marked available, in the
        // given state, and put under EXTRA_NETWORK_INFO.
        NetworkInfo info = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state);
        return new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
    }

    /** Sends the broadcast as the system does; the manifest's receiver takes it. */
    private void send(Intent intent) {
        mApp.sendBroadcast(intent);
        // The broadcast is delivered on the main looper, so idling it runs the receiver before
        // send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Exercises the favourites grid on the home screen: adding contacts through the picker, deleting
 * and undoing, the numbers-and-emails dialog that places a call, and taps that arrive during a
 * refresh. Each test turns contacts into favourites through the contacts manager, or picks them in
 * the app, then reads the grid's laid-out rows by their name text. refresh() reposts the
 * favourites list as a CONTACT_GET_FAVORITES notification, the same way a manager response would
 * arrive. SipService is bound in setUp so that tapping a number can start a call session.
 */
package com.dortevik.mobile.ui.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevik.android.asl.managers.interfaces.ICallManager;
import com.dortevik.android.asl.managers.interfaces.IContactsManager;
import com.dortevik.android.asl.managers.interfaces.INotificationManager;
import com.dortevik.android.asl.models.AccountModel;
import com.dortevik.mobile.R;
import com.dortevik.mobile.TestSupport;
import com.dortevik.mobile.sip.service.SipService;
import com.dortevik.mobile.ui.MaterialDialogFragment;
import com.dortevik.mobile.ui.contacts.SelectContactsActivity;
import com.dortevik.mobile.ui.home.HomeActivity;
import com.dortevik.stubs.contacts.StandInContactsProvider;
import com.dortevik.stubs.webapi.StandInWebApiServer;
import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavoritesFragmentTest {

    /**
     * Set by open() or directly by a test. Every helper that reads views depends on it.
     */
    private HomeActivity mHome;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(StandInContactsProvider.class, ContactsContract.AUTHORITY);
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric does not create services on bind, so the app's bind to SipService is
        // answered with the binder of a service created here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SipService.class),
                Robolectric.buildService(SipService.class).create().get().onBind(new Intent()));
        TestSupport.startServer();
        TestSupport.logIn(AccountModel.CallMode.INBOUND_AND_OUTBOUND);
    }

    @After
    public void tearDown() {
        StandInWebApiServer.stop();
    }

    /**
     * Returns the names of the grid's currently attached children in on-screen order, not the
     * adapter contents. If the grid is not in the view tree yet, it returns an empty list.
     */
    private List<String> grid() {
        List<String> names = new ArrayList<>();
        RecyclerView grid = mHome.findViewById(R.id.fav_grid);
        for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.contact_name)).getText().toString());
        }
        return names;
    }

    /** Makes the contacts favourites and opens the home screen, which then shows the favourites. */
    private void open(String... lookupKeys) {
        IContactsManager contacts = TestSupport.manager("contacts");
        for (String key : lookupKeys) {
            // Looks up each contact by its lookup key and adds it to favourites before the home
            // screen is built, so the first load already includes them.
            contacts.addContactToFavorites(contacts.getContact(0, key));
        }
        mHome = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Waits until the grid has laid out one row per key.
        TestSupport.await(() -> grid().size() == lookupKeys.length);
    }

    /**
     * Position counts attached child views, not adapter positions, which match here only because
     * the whole list fits on screen.
     */
    private View item(int position) {
        return ((RecyclerView) mHome.findViewById(R.id.fav_grid)).getChildAt(position);
    }

    /** Clicks the view showing the text (a menu item, a snackbar action), as a user would. */
    private void clickText(int text) {
        ArrayList<View> found = new ArrayList<>();
        TestSupport.await(() -> {
            // The content-description flag lets icon-only menu items match as well as views with
            // text. The list is not cleared between polls, so a click uses the first match from
            // any poll.
            mHome.getWindow().getDecorView().findViewsWithText(found, mHome.getString(text),
                    View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            return !found.isEmpty();
        });
        found.get(0).performClick();
    }

    /** The favourites list arrives again, as after a change; the grid lays out anew on the next frame. */
    private void refresh() {
        Bundle favorites = new Bundle();
        // The bundle key and the notification type mirror a favourites response, so the fragment
        // reloads as if the list had changed.
        favorites.putParcelableArrayList("data", ((IContactsManager) TestSupport.manager("contacts")).getFavoritesList());
        ((INotificationManager) TestSupport.manager("notification"))
                .postNotification(INotificationManager.NotificationType.CONTACT_GET_FAVORITES, favorites);
    }

    @Test
    public void aTapOrLongPressWhileTheGridRefreshesIsDropped() {
        // The refresh is posted but not yet run, so the tap and the long press both land while the
        // refresh is pending.
        open("0r1-JordanLee");
        refresh();
        item(0).performClick();
        item(0).performLongClick();
        // Runs the pending refresh and any queued click work. Neither a dialog nor a changed grid
        // may result.
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is looked up by the class's simple name, the tag it is expected to be shown
        // under.
        assertNull(mHome.getSupportFragmentManager().findFragmentByTag(MaterialDialogFragment.class.getSimpleName()));
        assertEquals(Arrays.asList("Jordan Lee"), grid());
    }

    @Test
    public void aFavouriteChosenWhileItsPhotoLoadsKeepsItsCheckMark() {
        open("0r1-JordanLee");
        Picasso.with(mHome).invalidate(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, "0r1-JordanLee"));
        refresh();
        // The grid lays out again and the photo starts loading; the long press chooses the
        // contact, and with another refresh the same row is drawn again with the check mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        item(0).performLongClick();
        refresh();
        // Waits about 1.5 s of real time so the photo load can complete before the icon is read.
        long loaded = System.currentTimeMillis() + 1500;
        TestSupport.await(() -> System.currentTimeMillis() > loaded);
        ImageView icon = item(0).findViewById(R.id.contact_icon);
        assertEquals(R.drawable.grid_check_circle, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aContactPickedFromTheListIsAdded() {
        mHome = Robolectric.buildActivity(HomeActivity.class).setup().get();
        mHome.onNavigationItemSelected(new RoboMenuItem(R.id.favorites));
        // Waits for the favourites fragment's grid to exist before the floating button is used.
        TestSupport.await(() -> mHome.findViewById(R.id.fav_grid) != null);
        mHome.findViewById(R.id.fab).performClick();
        // Unlike a plain started activity, the for-result record keeps the request code, which
        // receiveResult needs later.
        ShadowActivity.IntentForResult pick = shadowOf(mHome).getNextStartedActivityForResult();
        assertEquals(SelectContactsActivity.class.getName(), pick.intent.getComponent().getClassName());

        Activity select = Robolectric.buildActivity(SelectContactsActivity.class, pick.intent).setup().get();
        ListView list = select.findViewById(R.id.contacts_list_view);
        TestSupport.await(() -> list.getAdapter().getCount() == 4);
        // Passes the inflated row at position 1 to the click, as a real tap would supply the
        // touched row.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        // Picking a single contact finishes the picker at once, with its result already set.
        assertTrue(select.isFinishing());
        // Delivers the picker's result code and data to the home screen's onActivityResult,
        // matched by the original intent.
        shadowOf(mHome).receiveResult(pick.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());

        TestSupport.await(() -> grid().equals(Arrays.asList("Jordan Lee")));
    }

    @Test
    public void deletedFavouritesComeBackWithUndo() {
        // The keys are added in the opposite order to the one asserted next, so the grid does not
        // keep insertion order.
        open("0r3-MorganDiaz", "0r1-JordanLee");
        assertEquals(Arrays.asList("Jordan Lee", "Morgan Diaz"), grid());

        // The long press enters selection mode on the second row, so the delete action appears.
        item(1).performLongClick();
        clickText(R.string.label_delete);
        TestSupport.await(() -> grid().equals(Arrays.asList("Jordan Lee")));

        // The undo action, in the snackbar shown after the delete, restores the deleted favourite.
        clickText(R.string.undo);
        TestSupport.await(() -> grid().equals(Arrays.asList("Jordan Lee", "Morgan Diaz")));
    }

    @Test
    public void tappingAFavouriteOffersItsNumbersAndEMailsAndCallsTheChosenOne() {
        open("0r1-JordanLee");
        item(0).performClick();
        TestSupport.await(() -> mHome.getSupportFragmentManager()
                .findFragmentByTag(MaterialDialogFragment.class.getSimpleName()) != null);
        DialogFragment dialog = (DialogFragment) mHome.getSupportFragmentManager()
                .findFragmentByTag(MaterialDialogFragment.class.getSimpleName());
        // The dialog lists phone numbers first and email addresses after them, so row 0 is the
        // mobile number and row 1 is the email.
        ListView numbers = dialog.getDialog().findViewById(R.id.fav_number_list);
        assertEquals("(415) 555-0123", ((TextView) numbers.getAdapter().getView(0, null, numbers)
                .findViewById(R.id.fav_phone_number)).getText().toString());
        assertEquals("Call Mobile", ((TextView) numbers.getAdapter().getView(0, null, numbers)
                .findViewById(R.id.fav_phone_type)).getText().toString());
        assertEquals("Send email", ((TextView) numbers.getAdapter().getView(1, null, numbers)
                .findViewById(R.id.fav_phone_type)).getText().toString());

        // A null view is enough here because the list's click handling goes by position alone.
        numbers.performItemClick(null, 0, 0);
        // The dialled digits appear in the SIP URI without the formatting shown in the dialog.
        assertTrue(((ICallManager) TestSupport.manager("call")).getActiveSession().getRemoteContact()
                .startsWith("<sip:4155550123@"));
    }
}

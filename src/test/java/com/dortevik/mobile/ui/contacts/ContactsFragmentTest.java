/*
 * Tests the contacts list and its search in HomeActivity, and the ContactDetailsActivity screen:
 * calling a number, mailing, toggling the favourite star and offering an unsaved number to the
 * contacts app. Setup registers the contacts provider, binds a SipService and logs in against the
 * local web API server. Actions that start another app need installAppFor first so their intent
 * resolves; the started intent is then compared with filterEquals. Asynchronous loads are awaited
 * with TestSupport.await, or through the favourites notification, whose observer is registered
 * before the load is triggered.
 */
package com.dortevik.mobile.ui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevik.android.asl.managers.interfaces.IContactsManager;
import com.dortevik.android.asl.managers.interfaces.INotificationManager;
import com.dortevik.android.asl.models.AccountModel;
import com.dortevik.android.asl.models.ContactModel;
import com.dortevik.android.asl.models.NumberModel;
import com.dortevik.mobile.R;
import com.dortevik.mobile.TestSupport;
import com.dortevik.android.asl.managers.interfaces.ICallManager;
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
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactsFragmentTest {

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(StandInContactsProvider.class, ContactsContract.AUTHORITY);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SipService.class),
                Robolectric.buildService(SipService.class).create().get().onBind(new Intent()));
        TestSupport.startServer();
        TestSupport.logIn(AccountModel.CallMode.INBOUND_AND_OUTBOUND);
    }

    @After
    public void tearDown() {
        StandInWebApiServer.stop();
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The list's adapter holds ContactModel items; any other item type throws here.
            names.add(((ContactModel) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /** The visible texts under the view, separated by single spaces. */
    static String texts(View view) {
        // Only TextViews check visibility, so a hidden ViewGroup is still walked. Runs of
        // whitespace collapse to one space, and a trailing space can remain.
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i))).append(' ');
            }
        }
        return out.toString().replaceAll("\\s+", " ");
    }

    /** Lets the given intent resolve to an app, as a mail or contacts app on the phone would. */
    static void installAppFor(Intent intent) {
        // The shadow package manager then resolves the intent to this activity, so a lookup for an
        // app that handles it finds one.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "other.app";
        info.activityInfo.name = "other.app.Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private static ContactDetailsActivity details(ContactModel contact) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactDetailsActivity.class)
                .putExtra(ContactsFragment.CONTACT_EXTRA, contact);
        return Robolectric.buildActivity(ContactDetailsActivity.class, intent).setup().get();
    }

    @Test
    public void listSearchAndDetailsCallingAndMailingTheContact() {
        // With no favourites the home screen opens on the contacts; Riley Chen has no number.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ContactsFragment fragment = (ContactsFragment) home.getSupportFragmentManager().findFragmentById(R.id.container);
        ListView list = fragment.getView().findViewById(R.id.contacts_list_view);
        TestSupport.await(() -> list.getAdapter().getCount() > 0);
        assertEquals(Arrays.asList("City Clinic", "Jordan Lee", "Morgan Diaz", "Sam Ortiz"), names(list));

        // The fragment's search view field is used directly; the "Morg" query leaves one match.
        fragment.mSearchView.setQuery("Morg", false);
        TestSupport.await(() -> names(list).equals(Arrays.asList("Morgan Diaz")));
        // Clicks position 0 with a freshly built row view; the click starts the details screen.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ContactDetailsActivity.class.getName(), next.getComponent().getClassName());

        ContactDetailsActivity screen = Robolectric.buildActivity(ContactDetailsActivity.class, next).setup().get();
        ListView numbers = screen.findViewById(R.id.contact_number_list);
        // The first adapter row is a header listing the contact's numbers and e-mail. The expected
        // string ends in the trailing space texts() leaves.
        TestSupport.await(() -> texts(numbers.getAdapter().getView(0, null, numbers))
                .equals("Home: (650) 555-0188 Cabin: (650) 555-0189 Work: morgan@example.org "));
        ViewGroup header = (ViewGroup) numbers.getAdapter().getView(0, null, numbers);
        // Header child 1 calls the second number, so the session's remote contact begins with that
        // number's digits.
        header.getChildAt(1).performClick();
        assertTrue(((ICallManager) TestSupport.manager("call")).getActiveSession().getRemoteContact()
                .startsWith("<sip:6505550189@"));

        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:morgan@example.org"));
        installAppFor(mail);
        // Header child 2 starts a mailto intent.
        header.getChildAt(2).performClick();
        // filterEquals compares action, data, type, component and categories, not extras.
        assertTrue(mail.filterEquals(shadowOf(screen).getNextStartedActivity()));
    }

    @Test
    public void theStarTogglesTheContactAsAFavourite() {
        ContactModel jordan = new ContactModel();
        // Only the id and lookup key are set; the favourites list below still shows the contact's
        // full name.
        jordan.setContactId(1);
        jordan.setLookupKey("0r1-JordanLee");
        ContactDetailsActivity screen = details(jordan);
        IContactsManager contacts = TestSupport.manager("contacts");

        // The first click on the star adds the contact to the favourites and the second removes
        // it. The change is asynchronous, so each result is polled.
        shadowOf(screen).clickMenuItem(R.id.contact_details_fav);
        TestSupport.await(() -> contacts.isFavorite(jordan));
        assertEquals("Jordan Lee", contacts.getFavoritesList().get(0).getName());

        shadowOf(screen).clickMenuItem(R.id.contact_details_fav);
        TestSupport.await(() -> !contacts.isFavorite(jordan));
    }

    @Test
    public void aContactOpenedInPlaceOfAFavouriteGetsItsOwnStar() {
        IContactsManager contacts = TestSupport.manager("contacts");
        // The contact is made a favourite before the screen opens. The observer is registered
        // before setup so the favourites-loaded notification is not missed.
        contacts.addContactToFavorites(contacts.getContact(0, "0r1-JordanLee"));
        List<Bundle> favorites = TestSupport.observe(INotificationManager.NotificationType.CONTACT_GET_FAVORITES);
        ActivityController<ContactDetailsActivity> screen = Robolectric.buildActivity(ContactDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ContactDetailsActivity.class)
                        .putExtra(ContactsFragment.CONTACT_EXTRA, contacts.getContact(0, "0r1-JordanLee"))).setup();
        TestSupport.await(() -> !favorites.isEmpty());

        ContactModel morgan = contacts.getContact(0, "0r3-MorganDiaz");
        // Cleared so the next wait is for the load caused by newIntent, not the first one.
        favorites.clear();
        // The same screen receives another contact. The star click afterwards must apply to the
        // new contact, not the one the screen opened with.
        screen.newIntent(new Intent(RuntimeEnvironment.getApplication(), ContactDetailsActivity.class)
                .putExtra(ContactsFragment.CONTACT_EXTRA, morgan));
        TestSupport.await(() -> !favorites.isEmpty());
        shadowOf(screen.get()).clickMenuItem(R.id.contact_details_fav);
        TestSupport.await(() -> contacts.isFavorite(morgan));
    }

    @Test
    public void anUnsavedNumberIsOfferedToTheContactsApp() {
        // As a call log of a number not in the contacts opens it: its formatted number as the name.
        ContactModel caller = new ContactModel();
        // A contact with no id or lookup key: the star is hidden and the add-to-contacts item is
        // shown.
        caller.setName("+1 (650) 555-0142");
        NumberModel number = new NumberModel();
        number.setNumber("16505550142");
        caller.setNumbers(new ArrayList<>(Arrays.asList(number)));
        ContactDetailsActivity screen = details(caller);
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertFalse(menu.findItem(R.id.contact_details_fav).isVisible());
        assertTrue(menu.findItem(R.id.contact_details_add_to_contact).isVisible());

        Intent insert = new Intent(Intent.ACTION_INSERT).setType(ContactsContract.RawContacts.CONTENT_TYPE);
        installAppFor(insert);
        shadowOf(screen).clickMenuItem(R.id.contact_details_add_to_contact);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertTrue(insert.filterEquals(started));
        // The phone extra carries the raw digits, not the formatted name.
        assertEquals("16505550142", started.getStringExtra("phone"));
    }
}

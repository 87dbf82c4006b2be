package com.dortevik.mobile.ui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevik.android.asl.models.AccountModel;
import com.dortevik.mobile.R;
import com.dortevik.mobile.TestSupport;
import com.dortevik.mobile.ui.home.HomeActivity;
import com.dortevik.mobile.ui.profile.ProfileFragment;
import com.dortevik.stubs.contacts.StandInContactsProvider;
import com.dortevik.stubs.webapi.StandInWebApiServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class UploadContactsFragmentTest {

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(StandInContactsProvider.class, ContactsContract.AUTHORITY);
        TestSupport.startServer();
        TestSupport.logIn(AccountModel.CallMode.INBOUND_AND_OUTBOUND);
    }

    @After
    public void tearDown() {
        // Stops the server after each test so that the next setUp starts its own.
        StandInWebApiServer.stop();
    }

    @Test
    public void chosenContactsAreUploadedWithTheirPhotos() {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the menu item is selected.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.onNavigationItemSelected(new RoboMenuItem(R.id.profile));
        // The fragment swap may not be applied at once, so the test waits until the container
        // holds a ProfileFragment before casting it.
        TestSupport.await(() -> home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ProfileFragment);
        ProfileFragment profile = (ProfileFragment) home.getSupportFragmentManager().findFragmentById(R.id.container);
        // The cast reaches findPreference. Clicking the upload preference is expected to start
        // UploadContactsActivity.
        profile.onPreferenceClick(((PreferenceFragmentCompat) profile).findPreference("pref_upload_contacts"));
        // Robolectric records the started intent without launching anything, so the test builds
        // the upload activity itself from that intent.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(UploadContactsActivity.class.getName(), next.getComponent().getClassName());

        UploadContactsActivity upload = Robolectric.buildActivity(UploadContactsActivity.class, next).setup().get();
        ListView list = upload.findViewById(R.id.contacts_list_view);
        TestSupport.await(() -> list.getAdapter().getCount() == 4);
        // A long press starts choosing (Jordan Lee), then taps add to the choice (Morgan Diaz).
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        list.getOnItemClickListener().onItemClick(list, null, 2, 0);
        // The selection mode's upload button (the screen's title says "Upload contacts").
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches substrings and ignores case, so views such as the screen title
        // can also match. removeIf keeps only views whose text equals the label exactly.
        TestSupport.await(() -> {
            // The lambda may run several times, and without clearing, matches from earlier polls
            // would pile up in the list.
            found.clear();
            upload.getWindow().getDecorView().findViewsWithText(found, upload.getString(R.string.label_upload),
                    View.FIND_VIEWS_WITH_TEXT);
            found.removeIf(view -> !upload.getString(R.string.label_upload).contentEquals(((TextView) view).getText()));
            return !found.isEmpty();
        });
        // Clicks the first exact match, which is the selection mode's upload button.
        found.get(0).performClick();

        // Uploads reach the server asynchronously, so the test waits until the account holds both
        // contacts.
        TestSupport.await(() -> StandInWebApiServer.getAccount().getAsJsonArray("contacts").size() == 2);
        JsonArray contacts = StandInWebApiServer.getAccount().getAsJsonArray("contacts");
        JsonObject jordan = contacts.get(0).getAsJsonObject();
        JsonObject morgan = contacts.get(1).getAsJsonObject();
        // The test does not rely on upload order. If the first entry is not the long-pressed
        // contact, the two variables are swapped so that each one names a fixed contact.
        if (!"Jordan Lee".equals(jordan.get("display_name").getAsString())) {
            jordan = morgan;
            morgan = contacts.get(0).getAsJsonObject();
        }
        // The comparisons use the serialized JSON text, so key order and formatting must match
        // exactly.
        assertEquals("{\"given_name\":\"Jordan\",\"family_name\":\"Lee\"}", jordan.get("name").toString());
        assertEquals("[{\"type\":\"mobile\",\"value\":\"4155550123\"}]", jordan.get("phone_numbers").toString());
        assertEquals("[{\"type\":\"home\",\"value\":\"jordan.lee@example.com\"}]", jordan.get("emails").toString());
        // Only Jordan Lee has a photo; it is sent as a JPEG named after the contact's id.
        TestSupport.await(() -> StandInWebApiServer.getAccount().toString().contains("\"filename\":\"1.jpeg\""));
        // The tapped contact has no photo, so its entry carries no avatar key at all.
        assertFalse(morgan.has("avatar"));
        // A substring check that passes as long as some phone entry has the type cabin, whatever
        // the other entries are.
        assertTrue(morgan.get("phone_numbers").toString().contains("\"type\":\"cabin\""));
    }

    @Test
    public void aContactChosenWhileItsPhotoLoadsKeepsItsCheckMark() {
        // Built with no intent, so the screen opens directly and not through the profile screen.
        UploadContactsActivity upload = Robolectric.buildActivity(UploadContactsActivity.class).setup().get();
        ListView list = upload.findViewById(R.id.contacts_list_view);
        TestSupport.await(() -> list.getAdapter().getCount() == 4);
        // Evicts this contact's photo from Picasso's memory cache, so the next getView starts a
        // real load and not a cache hit.
        Picasso.with(upload).invalidate(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, "0r1-JordanLee"));
        // Jordan Lee's row starts loading the photo; a long press chooses him and the row is drawn again.
        View row = list.getAdapter().getView(1, null, list);
        list.getOnItemLongClickListener().onItemLongClick(list, row, 1, 0);
        // Binds the same row again as its convertView, the way ListView recycling would, while the
        // earlier photo load may still be in flight.
        list.getAdapter().getView(1, row, list);
        // Waits about 1.5 s of wall-clock time so the photo load can finish and write to the icon
        // before the check.
        long loaded = System.currentTimeMillis() + 1500;
        TestSupport.await(() -> System.currentTimeMillis() > loaded);
        ImageView icon = row.findViewById(R.id.contact_icon);
        // getCreatedFromResId gives the resource the drawable came from, which shows that the
        // check mark was not replaced by the loaded photo.
        assertEquals(R.drawable.grid_check_circle, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}

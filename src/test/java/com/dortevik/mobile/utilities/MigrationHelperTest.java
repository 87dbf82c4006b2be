/*
 * Sets up an old installation and checks that the login screen imports it. The first test saves an
 * account through the SIP accounts provider, writes two favourites into database.db and registers
 * a contacts provider that knows one contact; building the login screen must then delete
 * database.db, fill the login and password fields, and, once the completion dialog is confirmed,
 * log in with exactly one imported favourite. The second test builds the screen with no old
 * database and expects neither migration dialog and an empty login field. The two helpers find a
 * shown dialog by its message and read a field's digits.
 */
package com.dortevik.mobile.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.dortevik.android.asl.managers.interfaces.IContactsManager;
import com.dortevik.android.asl.managers.interfaces.ILoginManager;
import com.dortevik.android.asl.models.AccountModel;
import com.dortevik.android.asl.models.ContactModel;
import com.dortevik.android.asl.utils.ASLProfileHelper;
import com.dortevik.mobile.R;
import com.dortevik.mobile.TestSupport;
import com.dortevik.mobile.sip.api.SipProfile;
import com.dortevik.mobile.ui.MaterialDialogFragment;
import com.dortevik.mobile.ui.login.LoginActivity;
import com.dortevik.stubs.webapi.StandInWebApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

/**
 * An installation of the old app: its account in the SIP accounts provider and its favourites in
 * the old database.db. The login screen imports both, fills its form and logs in with it.
 */
@RunWith(RobolectricTestRunner.class)
public class MigrationHelperTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The login made after the import needs the server, which tearDown stops again.
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        StandInWebApiServer.stop();
    }

    @Test
    public void oldAccountAndFavouritesAreImportedAndLoggedInWith() {
        AccountModel old = new AccountModel();
        old.setLogin("16505550100");
        old.setPassword(TestSupport.PASSWORD);
        old.setHost(mApp.getString(R.string.service_production_sip_domain));
        old.setOomaUrl(mApp.getString(R.string.service_production_web_url));
        // Saved the way the old app kept its account, as SIP profile values in the SIP accounts
        // provider, which the import reads back.
        mApp.getContentResolver().insert(SipProfile.ACCOUNT_URI,
                ASLProfileHelper.convertAccountToSipProfile(old).getDbContentValues());
        // The login screen takes a database.db in the app's database folder as the sign of an old
        // installation.
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(mApp.getDatabasePath("database.db"), null);
        database.execSQL("CREATE TABLE favorites (_id INTEGER PRIMARY KEY, contact_id INTEGER, lookup TEXT)");
        // This favourite's lookup key is the one the Contacts provider below answers, so it can be
        // resolved to a contact.
        database.execSQL("INSERT INTO favorites (contact_id, lookup) VALUES (?, ?)", new Object[] { 7, "0r7-JLEE" });
        // No lookup key, so no contact is found for it; the test expects only one favourite to
        // survive the import.
        database.execSQL("INSERT INTO favorites (contact_id, lookup) VALUES (?, ?)", new Object[] { 8, null });
        // Closed so the rows are written before the screen reads the file and deletes it.
        database.close();
        // Registers the test provider under the contacts authority, so every contacts lookup made
        // during the import reaches it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Moves the main looper's clock two seconds ahead, running tasks due by then, before
        // waiting for the completion dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestSupport.await(() -> dialog(login, R.string.login_dlg_msg_migration_completed) != null);
        assertFalse(mApp.getDatabasePath("database.db").exists());
        // Compared as digits only, since the field may show the number with formatting characters.
        assertEquals("16505550100", digits(login, R.id.login_field));
        assertEquals(TestSupport.PASSWORD, ((EditText) login.findViewById(R.id.password_field)).getText().toString());

        ((AlertDialog) dialog(login, R.string.login_dlg_msg_migration_completed).getDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Pressing the positive button of the completion dialog starts the login, which ends
        // asynchronously, hence the wait.
        TestSupport.await(() -> ((ILoginManager) TestSupport.manager("login")).isLoggedIn());
        List<ContactModel> favourites = ((IContactsManager) TestSupport.manager("contacts")).getFavoritesList();
        assertEquals(1, favourites.size());
        assertEquals("Jordan Lee", favourites.get(0).getName());
    }

    @Test
    public void withoutOldDatabaseNothingIsImported() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Three seconds of looper time is more than the import test needed, so a delayed migration
        // step would have run by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(dialog(login, R.string.login_dlg_msg_migration_in_progress));
        assertNull(dialog(login, R.string.login_dlg_msg_migration_completed));
        assertTrue(digits(login, R.id.login_field).isEmpty());
    }

    /**
     * Keeps only 0-9 from the field's text, e.g. "1 (234) 567-89" gives "123456789", and "" for an
     * empty field.
     */
    private static String digits(LoginActivity login, int fieldId) {
        return ((EditText) login.findViewById(fieldId)).getText().toString().replaceAll("[^0-9]", "");
    }

    /**
     * Goes through the screen's current fragments and returns the MaterialDialogFragment whose
     * message argument equals the given string resource, or null, which the tests read as that
     * dialog not being shown.
     */
    private static MaterialDialogFragment dialog(LoginActivity login, int messageId) {
        for (Fragment fragment : login.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MaterialDialogFragment && login.getString(messageId).equals(
                    fragment.getArguments().getString(MaterialDialogFragment.EXTRA_MESSAGE_ARG))) {
                return (MaterialDialogFragment) fragment;
            }
        }
        return null;
    }

    /** The phone's contacts: one contact, found by its lookup key, with no numbers. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // MatrixCursor.addRow throws unless the row has as many values as columns, so the
            // caller's projection must name exactly three columns, matching id, name and lookup
            // key in that order.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Matches a lookup URI by its path segment; a query for any other URI gets an empty
            // cursor.
            if (uri.getPathSegments().contains("0r7-JLEE")) {
                cursor.addRow(new Object[] { 7L, "Jordan Lee", "0r7-JLEE" });
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) { return null; }

        /**
         * Writes are ignored because the import only reads contacts.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) { return null; }

        @Override
        public int delete(Uri uri, String selection, String[] args) { return 0; }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}

/*
 * Robolectric tests that register StandInContactsProvider under the contacts authority before each
 * test and then query a ContactsManager obtained from TestSupport. They check which contacts are
 * listed and in what order, and how phone and e-mail rows merge into one model. They also check
 * how text filters and number lookups match, and how a lookup key outweighs a stale id. The last
 * test checks that favourites are pruned per account when the contacts change.
 */
package com.dortevik.android.asl.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.provider.ContactsContract;

import com.dortevik.android.asl.managers.interfaces.IAccountManager;
import com.dortevik.android.asl.managers.interfaces.INotificationManager.NotificationType;
import com.dortevik.android.asl.models.AccountModel;
import com.dortevik.android.asl.models.ContactModel;
import com.dortevik.android.asl.models.FavoriteModel;
import com.dortevik.android.asl.models.NumberModel;
import com.dortevik.mobile.TestSupport;
import com.dortevik.stubs.contacts.StandInContactsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules ContactsManager reads the phone's contacts by (stubs/contacts.json behind them). */
@RunWith(RobolectricTestRunner.class)
public class ContactsManagerTest {

    private ContactsManager mContacts;

    @Before
    public void setUp() {
        // Registered before the manager is obtained, so its ContactsContract queries are answered
        // by this provider.
        Robolectric.setupContentProvider(StandInContactsProvider.class, ContactsContract.AUTHORITY);
        mContacts = TestSupport.manager("contacts");
    }

    /**
     * Keeps the returned order, so assertions on these lists check ordering as well as membership.
     */
    private static List<String> names(List<ContactModel> contacts) {
        List<String> names = new ArrayList<>();
        for (ContactModel contact : contacts) {
            names.add(contact.getName());
        }
        return names;
    }

    /**
     * Each entry reads "type number label". In the expectations below, phone rows show type 0 and
     * the e-mail shows type 1.
     */
    private static List<String> numbers(ContactModel contact) {
        List<String> numbers = new ArrayList<>();
        for (NumberModel number : contact.getNumbers()) {
            numbers.add(number.getType() + " " + number.getNumber() + " " + number.getLabel());
        }
        return numbers;
    }

    @Test
    public void contactsWithoutANumberAreLeftOutAndOneContactsRowsAreMerged() {
        // Riley Chen has only an e-mail address.
        List<ContactModel> all = mContacts.getContacts();
        // Riley Chen is absent, and the rest come back sorted by name. City Clinic carries the
        // same text as both name and organization.
        assertEquals(Arrays.asList("City Clinic", "Jordan Lee", "Morgan Diaz", "Sam Ortiz"), names(all));
        // Index 2 is Morgan Diaz: two phone rows and one e-mail row of a single contact end up in
        // one model, with the phones first and custom labels such as Cabin kept.
        assertEquals(Arrays.asList("0 650-555-0188 Home", "0 650-555-0189 Cabin", "1 morgan@example.org Work"),
                numbers(all.get(2)));
        assertEquals("Morgan", all.get(2).getGivenName());
        assertEquals("Diaz", all.get(2).getFamilyName());
        assertEquals("City Clinic", all.get(0).getOrganization());

        // Without e-mails a contact keeps its phone numbers only.
        assertEquals(Arrays.asList("0 (415) 555-0123 Mobile"),
                numbers(mContacts.getContacts(null, false, false).get(1)));
    }

    @Test
    public void aFilterMatchesDigitsAcrossSeparatorsNamesAndOrganizations() {
        // Bare digits find Jordan's number stored as (415) 555-0123, so punctuation is ignored
        // when digits are compared.
        assertEquals(Arrays.asList("Jordan Lee"), names(mContacts.getContacts("4155550123", false, true)));
        // The padded, lowercase filter still finds Morgan Diaz.
        assertEquals(Arrays.asList("Morgan Diaz"), names(mContacts.getContacts(" morgan ", false, true)));
        assertEquals(Arrays.asList("City Clinic"), names(mContacts.getContacts("clinic", false, false)));
        // No match gives an empty list, not null.
        assertEquals(Collections.emptyList(), mContacts.getContacts("7777", false, true));
        // With duplicates (the keypad) the contact comes with the number that matched.
        assertEquals(Arrays.asList("0 650-555-0189 Cabin"), numbers(mContacts.getContacts("0189", true, false).get(0)));
    }

    @Test
    public void lookupByNumberIsExactOnlyWhenAsked() {
        // A leading +1 and punctuation in the query still count as an exact match.
        assertEquals(Arrays.asList("Jordan Lee"), names(mContacts.getContactsByNumber("+1 (415) 555-0123", true)));
        assertEquals(Arrays.asList("Sam Ortiz"), names(mContacts.getContactsByNumber("14085550177", true)));
        // The phone matches numbers loosely (a local number finds its 10-digit form); exact mode
        // keeps whole-number matches only.
        assertEquals(Arrays.asList("Jordan Lee"), names(mContacts.getContactsByNumber("555-0123", false)));
        // The seven-digit form matches only in loose mode.
        assertEquals(Collections.emptyList(), mContacts.getContactsByNumber("555-0123", true));
        // Text with no digits gives an empty list rather than an error.
        assertEquals(Collections.emptyList(), mContacts.getContactsByNumber("Restricted", true));
    }

    @Test
    public void aContactIsFoundByItsLookupKeyEvenWithAStaleId() {
        // Id 42 no longer fits, yet the lookup key finds the contact, and the model reports its
        // current id, 5.
        ContactModel sam = mContacts.getContact(42, "0r5-SamOrtiz");
        assertEquals(5, sam.getContactId());
        assertEquals(Arrays.asList("0 +1 408-555-0177 Mobile"), numbers(sam));
        // A contact without an organization reports an empty string, not null.
        assertEquals("", sam.getOrganization());
        // A lookup key that matches no contact gives null.
        assertNull(mContacts.getContact(1, "0r9-Gone"));
    }

    private static AccountModel account(String login) {
        AccountModel account = new AccountModel();
        account.setLogin(login);
        return account;
    }

    /** The phone's contacts change, and the favourites are checked against them. */
    private static void contactsChange() {
        // Subscribes before notifying, so the favourites refresh cannot finish unseen.
        List<Bundle> refreshed = TestSupport.observe(NotificationType.CONTACT_GET_FAVORITES);
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        // Blocks until at least one CONTACT_GET_FAVORITES notification has arrived.
        TestSupport.await(() -> !refreshed.isEmpty());
    }

    @Test
    public void aContactsChangeKeepsTheFavouritesOfOtherAccounts() {
        IAccountManager accounts = TestSupport.manager("account");
        ModelStorageManager storage = TestSupport.manager("model_storage");
        AccountModel other = account("16505550199");
        accounts.setCurrentAccount(other);
        // Jordan Lee is saved as a favourite of the other account first.
        mContacts.addContactToFavorites(mContacts.getContact(0, "0r1-JordanLee"));

        // The current account's only favourite is a contact since deleted.
        accounts.setCurrentAccount(account("16505550100"));
        ContactModel gone = new ContactModel();
        gone.setContactId(9);
        gone.setLookupKey("0r9-Gone");
        mContacts.addContactToFavorites(gone);
        contactsChange();
        // The storage holds favourites of all accounts; one remains, Jordan, so only the deleted
        // contact's favourite was dropped.
        assertEquals(1, storage.getCollection(new FavoriteModel()).size());

        mContacts.addContactToFavorites(mContacts.getContact(0, "0r3-MorganDiaz"));
        contactsChange();
        // The current account now lists only Morgan Diaz.
        assertEquals(Arrays.asList("Morgan Diaz"), names(mContacts.getFavoritesList()));

        // Nobody logged in.
        accounts.setCurrentAccount(null);
        contactsChange();
        accounts.setCurrentAccount(other);
        // A change seen with no account logged in did not remove the other account's favourite.
        assertEquals(Arrays.asList("Jordan Lee"), names(mContacts.getFavoritesList()));
    }
}

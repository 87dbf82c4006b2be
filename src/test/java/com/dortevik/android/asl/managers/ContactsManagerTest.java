package com.dortevik.android.asl.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.ContactsContract;

import com.dortevik.android.asl.models.ContactModel;
import com.dortevik.android.asl.models.NumberModel;
import com.dortevik.mobile.TestSupport;
import com.dortevik.stubs.contacts.StandInContactsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactsManagerTest {

    private ContactsManager mContacts;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(StandInContactsProvider.class, ContactsContract.AUTHORITY);
        mContacts = TestSupport.manager("contacts");
    }

    private static List<String> names(List<ContactModel> contacts) {
        List<String> names = new ArrayList<>();
        for (ContactModel contact : contacts) {
            names.add(contact.getName());
        }
        return names;
    }

    @Test
    public void smoke() {
        ArrayList<ContactModel> all = mContacts.getContacts();
        for (ContactModel c : all) {
            System.out.println(c.getName() + " " + c.getLookupKey() + " " + c.getGivenName() + " " + c.getOrganization());
            for (NumberModel n : c.getNumbers()) System.out.println("   " + n.getType() + " " + n.getNumber() + " " + n.getLabel());
        }
        System.out.println(names(mContacts.getContacts("0188", false, true)));
        System.out.println(names(mContacts.getContacts("clinic", false, false)));
        System.out.println(names(mContacts.getContactsByNumber("14155550123", true)));
        System.out.println(names(mContacts.getContactsByNumber("+14085550177", true)));
        ContactModel c = mContacts.getContact(99, "0r3-MorganDiaz");
        System.out.println(c.getName() + c.getNumbers().size() + c.getOrganization());
    }
}

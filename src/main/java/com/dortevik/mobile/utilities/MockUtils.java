/*
 * Builds fake contact lists and phone numbers, and filters a contact list by text, without
 * touching real contact data.
 */
package com.dortevik.mobile.utilities;

import com.dortevik.mobile.models.Contact;
import com.dortevik.mobile.models.Number;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MockUtils {

	public static String MOCK_FORWARD_NUMBER = "2025550106";
	
    /**
     * Each contact gets id i, no lookup key, organization "Organization", sort key "T" and three
     * Number entries. Example for i = 3: Home "39", Office "97" (i * 3 is computed before the
     * string join), and a fixed email-style value.
     */
    public static ArrayList<Contact> createMockContacts(int contactCount) {
        ArrayList<Contact> contactList = new ArrayList<Contact>();
        for (int i = 0; i < contactCount; i++) {
            Contact c = new Contact();
            c.setId(i);
            c.setLookUpKey(null);
            // With 10 contacts, ids 0 to 4 get "Contact #" names and ids 5 to 9 get "Vasya #"
            // names.
            if (i < contactCount / 2) {
                c.setName("Contact #" + i);
            } else {
                c.setName("Vasya #" + i);
            }
            c.setOrganization("Organization");
            Number pNumber = new Number(0);
            pNumber.setNumber(i + "9");
            pNumber.setPhoneType("Home");
            Number pNumber2 = new Number(0);
            pNumber2.setNumber(i * 3 + "7");
            pNumber2.setPhoneType("Office");
            Number pNumber3 = new Number(1);
            pNumber3.setNumber("test@mail.example");
            pNumber3.setPhoneType("Home");
            ArrayList<Number> phoneNums = new ArrayList<Number>();
            phoneNums.add(pNumber);
            phoneNums.add(pNumber2);
            phoneNums.add(pNumber3);
            c.setNumbers(phoneNums);
            c.setSortKey("T");

            contactList.add(c);
        }

        // Names are compared as text ignoring case, so with 11 or more contacts "Vasya #10" sorts
        // before "Vasya #5".
        Collections.sort(contactList, new Comparator<Contact>(){
            public int compare(Contact obj1, Contact obj2) {
                return obj1.getName().compareToIgnoreCase(obj2.getName());
            }
        });

        return contactList;
    }

    public static ArrayList<Contact> createMockContacts() {
        return createMockContacts(10);
    }

    public static ArrayList<String> getDirectNumbers() {
        ArrayList<String> numbers = new ArrayList<String>();
        numbers.add("2025550105");
        numbers.add("2025550107");
        numbers.add("2025550108");
        return numbers;
    }

    public static ArrayList<Contact> searchContactsByFilter(ArrayList<Contact> contacts, String filter) {

        ArrayList<Contact> filteredContactsList = new ArrayList<>();

        Contact contact;
        int size = contacts.size();

        for (int i = 0; i < size; i++) {

            contact = contacts.get(i);

            // Matching is case-sensitive, and a name match skips the organization check, so each
            // contact is added at most once. An empty filter matches every contact.
            if (contact.getName().contains(filter)) {
                filteredContactsList.add(contact);
            } else if (contact.getOrganization().contains(filter)) {
                filteredContactsList.add(contact);
            }
        }

        return filteredContactsList;
    }
}

/*
 * Reads the device's contacts through the ContactsContract provider, turns provider rows into
 * ContactModel lists with their phone numbers and e-mails, keeps favorites for each account in
 * model storage, and uploads contacts with their avatars through the web API manager. Each
 * synchronous query method does the work on the calling thread, and its Async twin runs it through
 * performTaskAsync and posts the result through the notification manager, with lists put under the
 * "data" key. A content observer registered in the constructor reacts to any contact change by
 * posting CONTACT_UPDATED and refreshing the stored favorites against the provider. Favorites are
 * matched by lookup key and read or written only for the current account's login.
 */
package com.dortevik.android.asl.managers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Base64;

import com.dortevik.android.asl.managers.converters.HomeUploadContactConverter;
import com.dortevik.android.asl.managers.interfaces.IAccountManager;
import com.dortevik.android.asl.managers.interfaces.IContactsManager;
import com.dortevik.android.asl.managers.interfaces.INotificationManager;
import com.dortevik.android.asl.models.AccountModel;
import com.dortevik.android.asl.models.ContactModel;
import com.dortevik.android.asl.models.FavoriteModel;
import com.dortevik.android.asl.models.ModelInterface;
import com.dortevik.android.asl.models.NumberModel;
import com.dortevik.android.asl.models.webapi.HomeAvatarModel;
import com.dortevik.android.asl.network.exceptions.NetworkException;
import com.dortevik.android.asl.utils.SystemUtils;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Manager reached through ServiceManager and built with a Context; every provider query goes
 * through getContext().getContentResolver(), so the Context must be able to read contacts.
 */
class ContactsManager extends AbsManager implements IContactsManager {

    /**
     * Task identifiers passed to performTaskAsync so each kind of background request is tagged
     * separately; filtered and unfiltered contact loads use different ids (1 and 6).
     */
    private static final int CONTACTS_GET_TASK_ID = 1;
    private static final int CONTACTS_BY_NUMBER_GET_TASK_ID = 2;
    private static final int CONTACT_GET_TASK_ID = 3;
    private static final int FAV_GET_TASK_ID = 4;
    private static final int FAV_UPD_FROM_CONTACTS_TASK_ID = 5;
    private static final int CONTACTS_GET_FILTERED_TASK_ID = 6;

    /**
     * Looked up once in the constructor and shared by the observer and every Async method; it is
     * the only channel through which results leave this class.
     */
    private NotificationManager mNotificationManager;

    /**
     * Avatars are scaled to a square of this many pixels on each side before they are encoded for
     * upload.
     */
    private static final int AVATAR_SERVER_SIZE = 125;

    ContactsManager(Context context) {
        super(context);

        // The cast to the concrete NotificationManager means the "notification" entry must hold
        // that class, not just an INotificationManager.
        mNotificationManager = (NotificationManager) ServiceManager.getInstance().getManager("notification");

        ContentResolver contentResolver = context.getContentResolver();
        // Passing true also reports changes to URIs below Contacts.CONTENT_URI, and the observer
        // is built with no Handler, so each change arrives as a call to onChange.
        contentResolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                // Listeners learn of the change first; the favorites refresh that follows later
                // posts its own CONTACT_GET_FAVORITES result.
                mNotificationManager.postNotification(INotificationManager.NotificationType.CONTACT_UPDATED);
                updateFavoritesAsync();
            }
        });
    }

    //region Implementation of IContactsManager

    @Override
    public ArrayList<ContactModel> getContacts() {
        // Shorthand for the full list: no filter, duplicate rows merged into one contact each, and
        // e-mail rows included.
        return getContacts(null, false, true);
    }

    @Override
    public void getContactsAsync() {
        getContactsAsync(null, false, true);
    }

    @Override
    public ArrayList<ContactModel> getContacts(String filter, boolean withDuplicates, boolean withEmails) {
        ArrayList<ContactModel> resultList = new ArrayList<>();

        // The repeated DATA1 to DATA3 entries name the same columns for different row types; the
        // code reads them by column name, so each column's meaning depends on the row's MIMETYPE.
        String[] projection = new String[]{
                ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.Data.CONTACT_ID,
                ContactsContract.Data.LOOKUP_KEY,
                ContactsContract.Data.MIMETYPE,

                ContactsContract.Data.DATA1,
                ContactsContract.Data.DATA1,    // PHONE_NUMBER
                ContactsContract.Data.DATA2,    // PhoneNumber type
                ContactsContract.Data.DATA3,    // PhoneNumber type label

                ContactsContract.Data.DATA1,    // EMAIL
                ContactsContract.Data.DATA2,    // Email type
                ContactsContract.Data.DATA3,    // Email type label

                ContactsContract.Data.DATA2,    // Given name
                ContactsContract.Data.DATA3,    // Family name
        };

        // When e-mails are excluded this fragment is empty, so only phone, name and organization
        // rows are selected.
        String emailStr = withEmails ? ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "' OR " : "";
        // HAS_PHONE_NUMBER limits the rows to contacts with at least one phone number, even when
        // the row itself is an e-mail, name or organization.
        String selection = ContactsContract.Data.HAS_PHONE_NUMBER + " = '1' AND " +
                ContactsContract.Data.DISPLAY_NAME + "<>''" +
                " AND (" + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' OR "
                + emailStr
                + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "' OR "
                + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "')";

        String[] selectionArgs = null;

        if (filter != null) {
            filter = filter.trim();
            if (filter.length() > 0) {
                // Phone.NUMBER is the DATA1 column, so these LIKE tests apply to DATA1 of every
                // selected row type, e-mail addresses included, and to the display name.
                selection += " AND (" + ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ? OR " + ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ? OR "
                        + ContactsContract.Data.DISPLAY_NAME + " LIKE ? )";

                // replace("", "%") puts a % before, between and after each character: "123"
                // becomes "%1%2%3%", so the first pattern matches a number with those digits in
                // order and separators between them, such as "1-2 3". The other two are plain
                // substring matches.
                selectionArgs = new String[]{
                        filter.replace("", "%"),
                        "%" + filter + "%",
                        "%" + filter + "%"
                };
            }
        }

        // COLLATE NOCASE makes "anna" and "Anna" sort together; the contact id then keeps two
        // contacts with the same name apart.
        String sortOrder = ContactsContract.Data.DISPLAY_NAME + " COLLATE NOCASE ASC, " + ContactsContract.Data.CONTACT_ID + " ASC, " + ContactsContract.CommonDataKinds.Phone.NUMBER + " COLLATE NOCASE ASC";

        ContentResolver cr = getContext().getContentResolver();
        Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, sortOrder);

        if (cursor != null) {
            int index = 0;
            while (cursor.moveToNext()) {
                int indexLookUp = cursor.getColumnIndex(ContactsContract.Data.LOOKUP_KEY);
                // Rows without a lookup key cannot be merged or kept as favorites, so they are
                // skipped entirely.
                if (cursor.isNull(indexLookUp)) {
                    continue;
                }

                String lookUpKey = cursor.getString(indexLookUp);
                String mimeType = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));

                boolean isNewContact = true;
                // Duplicates are merged only with the row just before, so this works only because
                // rows are sorted by display name, contact id and number, which keeps all rows of
                // one contact together. index tracks the size of resultList, so
                // resultList.get(index - 1) is always the last added contact.
                if (!withDuplicates && index > 0) {

                    ContactModel prevContact = resultList.get(index - 1);
                    if (prevContact.getLookupKey().equals(lookUpKey)) {
                        switch (mimeType) {
                            // A matching organization or name row only fills in fields of the
                            // contact already in the list; it never creates a second entry.
                            case ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE: {
                                prevContact.setOrganization(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA)));
                                break;
                            }
                            case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE: {
                                final int indexGivenName = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
                                final int indexFamilyName = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);

                                String valFamilyName = cursor.getString(indexFamilyName);
                                String valGivenName = cursor.getString(indexGivenName);

                                prevContact.setFamilyName(valFamilyName);
                                prevContact.setGivenName(valGivenName);

                                break;
                            }
                            default: {
                                // Phone and e-mail rows land here; getContactNumberFromCursor
                                // returns an entry with no number for any other row type, and the
                                // emptiness check drops it.
                                NumberModel number = getContactNumberFromCursor(cursor);
                                if (!TextUtils.isEmpty(number.getNumber())) {
                                    // The new entry is added to the list the contact already
                                    // holds, so it shows up in resultList without setting it
                                    // again.
                                    ArrayList<NumberModel> oldNumbers = prevContact.getNumbers();
                                    oldNumbers.add(number);
                                }
                                break;
                            }
                        }

                        isNewContact = false;
                    }
                }

                if (isNewContact) {
                    // A candidate starts from whichever row of the contact comes first in sort
                    // order; later rows with the same key are merged into it only if it is
                    // actually added.
                    ContactModel contact = new ContactModel();
                    contact.setContactId(cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID)));
                    contact.setName(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME)));
                    contact.setLookupKey(lookUpKey);

                    switch (mimeType) {
                        case ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE: {
                            contact.setOrganization(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA)));
                            break;
                        }
                        case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE: {
                            final int indexGivenName = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
                            final int indexFamilyName = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);

                            String valFamilyName = cursor.getString(indexFamilyName);
                            String valGivenName = cursor.getString(indexGivenName);

                            contact.setFamilyName(valFamilyName);
                            contact.setGivenName(valGivenName);

                            break;
                        }
                        default: {
                            NumberModel number = getContactNumberFromCursor(cursor);
                            if (!TextUtils.isEmpty(number.getNumber())) {
                                // A new list is set only when this first row yields a number or
                                // e-mail; later rows of the same contact append to the list
                                // returned by getNumbers().
                                ArrayList<NumberModel> numbers = new ArrayList<>();
                                numbers.add(number);

                                contact.setNumbers(numbers);
                            }
                            break;
                        }
                    }

                    boolean needAdd = true;
                    ArrayList<NumberModel> numbers = contact.getNumbers();

                    // index only advances when a contact is added, so a candidate rejected below
                    // does not block the next row of the same contact, which then becomes a fresh
                    // candidate.
                    if (isContainsContact(resultList, contact)) {
                        needAdd = false;
                    } else {
                        String organization = contact.getOrganization();
                        // With e-mails excluded, a candidate with neither numbers nor organization
                        // is dropped; with e-mails included it is kept even if it holds only a
                        // name.
                        if (numbers.isEmpty() && TextUtils.isEmpty(organization) && !withEmails) {
                            needAdd = false;
                        } else if (!TextUtils.isEmpty(filter)) {
                            // The SQL filter matched any single row; this check decides on the
                            // candidate as built so far. For filter "555" and number "(555) 010"
                            // the stripped "555010" contains "555", so it is kept.
                            boolean isContainsNumber = isContainsNumber(numbers, filter);

                            String name = contact.getName();
                            boolean isContainsName = false;
                            // Both sides are lower-cased, so the name test ignores case; "ann"
                            // matches "Joanna".
                            if (!TextUtils.isEmpty(name) && name.toLowerCase().contains(filter.toLowerCase())) {
                                isContainsName = true;
                            }

                            boolean isContainsOrganization = false;
                            if (!TextUtils.isEmpty(organization) && organization.toLowerCase().contains(filter.toLowerCase())) {
                                isContainsOrganization = true;
                            }

                            if (!isContainsNumber && !isContainsOrganization && !isContainsName) {
                                needAdd = false;
                            }
                        }
                    }

                    if (needAdd) {
                        resultList.add(contact);
                        index++;
                    }
                }
            }

            // The cursor is closed only on the normal path; every cursor read in this loop happens
            // before it.
            cursor.close();
        }

        return resultList;
    }

    /**
     * Linear scan over everything added so far; a contact counts as present only when both its
     * contact id and its lookup key match.
     */
    private boolean isContainsContact(ArrayList<ContactModel> resultList, ContactModel contact) {
        for (int i = 0; i < resultList.size(); i++) {
            final ContactModel item = resultList.get(i);
            boolean res = item.getContactId() == contact.getContactId() && item.getLookupKey().equals(contact.getLookupKey());
            if (res) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true at the first number or e-mail that contains the search text. stripSeparators
     * removes spaces, dashes and brackets, so "+1 (555) 010-0199" and search "555-010" compare as
     * "+15550100199" and "555010" and match.
     */
    private boolean isContainsNumber(ArrayList<NumberModel> numbers, String searchNumber) {
        for (NumberModel number : numbers) {

            String currentNumber = number.getNumber();
            final String unformattedNumber = PhoneNumberUtils.stripSeparators(currentNumber);
            final String unformattedSearch = PhoneNumberUtils.stripSeparators(searchNumber);

            // type 0 is a phone number, anything else is matched as plain text
            if (number.getType() == 0) {

                // A search with no dialable characters strips to an empty string, so it never
                // matches a phone number here and only the name or organization tests can keep the
                // contact.
                if(!TextUtils.isEmpty(unformattedSearch) && unformattedNumber.contains(unformattedSearch)) {
                    return true;
                }
            } else {
                if(currentNumber.contains(searchNumber)) {
                    return true;
                }
            }
        }

        return false;
    }


    @Override
    public void getContactsAsync(final String filter, final boolean withDuplicates, final boolean withEmails) {
        // An empty or null filter counts as unfiltered, so it gets the plain task id and
        // CONTACT_GET_LIST; any other text gets CONTACT_GET_LIST_FILTERED.
        final boolean isFiltered = !TextUtils.isEmpty(filter);
        performTaskAsync(isFiltered ? CONTACTS_GET_FILTERED_TASK_ID : CONTACTS_GET_TASK_ID,
                new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<ContactModel> contactList = getContacts(filter, withDuplicates, withEmails);
                        Bundle contactsBundle = new Bundle();
                        contactsBundle.putParcelableArrayList("data", contactList);
                        int notificationType = isFiltered ? INotificationManager.NotificationType.CONTACT_GET_LIST_FILTERED
                                : INotificationManager.NotificationType.CONTACT_GET_LIST;
                        mNotificationManager.postNotification(notificationType, contactsBundle);
                    }
                }
        );
    }

    @Override
    public ArrayList<ContactModel> getContactsByNumber(String number, boolean exact) {
        ArrayList<ContactModel> resultList = new ArrayList<>();

        String sourceNumber = PhoneNumberUtils.stripSeparators(number);
        if (!TextUtils.isEmpty(sourceNumber)) {

            final String[] numbers = SystemUtils.getFormattedNumbers(sourceNumber);

            Uri filterUri = ContactsContract.PhoneLookup.CONTENT_FILTER_URI;
            // Only the first variant is sent to the provider; the other variants are used solely
            // for the exact comparison below.
            Uri searchUri = Uri.withAppendedPath(filterUri, Uri.encode(numbers[0]));

            String[] projection = {
                    ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.PhoneLookup.NUMBER,
                    ContactsContract.PhoneLookup.TYPE,
                    ContactsContract.PhoneLookup.LOOKUP_KEY,
                    ContactsContract.PhoneLookup.CUSTOM_RINGTONE,
                    ContactsContract.PhoneLookup._ID,
            };

            String selection = null;
            String sortOrder = null;

            // When this device check is true the query runs with no selection and no sort order,
            // and the same filtering and sorting are done in memory after the cursor is read.
            boolean isSamsungKitkat = SystemUtils.isSamsungKitKat();
            if (!isSamsungKitkat) {
                selection = ContactsContract.Data.HAS_PHONE_NUMBER + " = '1' AND " + ContactsContract.PhoneLookup.DISPLAY_NAME + " IS NOT NULL ";
                sortOrder = ContactsContract.PhoneLookup.DISPLAY_NAME + " COLLATE NOCASE ASC";
            }

            ContentResolver cr = getContext().getContentResolver();
            Cursor cursor = cr.query(searchUri, projection, selection, null, sortOrder);
            if (cursor != null) {
                while (cursor.moveToNext()) {

                    String numberFromCursor = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.NUMBER));

                    if (!TextUtils.isEmpty(numberFromCursor)) {

                        ContactModel contact = new ContactModel();
                        contact.setName(cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)));
                        contact.setLookupKey(cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.LOOKUP_KEY)));
                        contact.setRingtone(cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.CUSTOM_RINGTONE)));
                        contact.setContactId(cursor.getLong(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID)));

                        // Each matching row costs one more query to load all of that contact's
                        // numbers and e-mails, so the result carries the full set and not just the
                        // matched number.
                        contact.setNumbers(getNumbersByLookUp(contact.getLookupKey()));

                        numberFromCursor = PhoneNumberUtils.stripSeparators(numberFromCursor);
                        if (exact) {
                            for (String formatedNumber : numbers) {
                                // Example: with exact set and stored number "555 010 0199", the
                                // stripped "5550100199" must equal one of the variants, or the
                                // contact is left out.
                                if (!TextUtils.isEmpty(formatedNumber) && formatedNumber.equals(numberFromCursor)) {
                                    resultList.add(contact);
                                    break;
                                }
                            }
                        } else {
                            resultList.add(contact);
                        }
                    }
                }

                cursor.close();
            }

            if (isSamsungKitkat) {
                Iterator<ContactModel> iterator = resultList.iterator();
                while (iterator.hasNext()) {
                    ContactModel contact = iterator.next();

                    ArrayList<NumberModel> contactsNumbers = contact.getNumbers();
                    // Mirrors the skipped SQL selection: contacts with no numbers or no name are
                    // removed, and the name sort below matches the skipped sort order.
                    if (contactsNumbers == null || contactsNumbers.isEmpty() || TextUtils.isEmpty(contact.getName()))
                        iterator.remove();
                }

                Collections.sort(resultList, new Comparator<ContactModel>() {
                    @Override
                    public int compare(ContactModel c1, ContactModel c2) {
                        return c1.getName().compareToIgnoreCase(c2.getName());
                    }
                });
            }
        }

        return resultList;
    }

    @Override
    public void getContactsByNumberAsync(final String number, final boolean exact) {
        performTaskAsync(CONTACTS_BY_NUMBER_GET_TASK_ID, new Runnable() {
            @Override
            public void run() {
                ArrayList<ContactModel> contactList = getContactsByNumber(number, exact);
                Bundle contactsBundle = new Bundle();
                contactsBundle.putParcelableArrayList("data", contactList);
                mNotificationManager.postNotification(INotificationManager.NotificationType.CONTACT_GET_BY_NUMBER, contactsBundle);
            }
        });
    }

    @Override
    public ContactModel getContact(long id, String lookUpKey) {

        ContentResolver cr = getContext().getContentResolver();

        Uri lookUpUri = ContactsContract.Contacts.getLookupUri(id, lookUpKey);

        String[] projection = {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.LOOKUP_KEY,
        };

        Cursor contactCursor = cr.query(lookUpUri, projection, null, null, null);
        ContactModel contact = null;

        if (contactCursor != null) {

            if (contactCursor.moveToFirst()) {
                contact = new ContactModel();

                // projection[0] to [2] are _ID, DISPLAY_NAME and LOOKUP_KEY, so these index
                // variables must change together with the projection order.
                int contactIndexId = contactCursor.getColumnIndex(projection[0]);
                int contactIndex = contactCursor.getColumnIndex(projection[1]);
                int contactLookUpIndex = contactCursor.getColumnIndex(projection[2]);

                contact.setContactId(contactCursor.getLong(contactIndexId));
                contact.setName(contactCursor.getString(contactIndex));
                String lookUp = contactCursor.getString(contactLookUpIndex);
                contact.setLookupKey(lookUp);
                // The lookup key read back from the provider is used for the follow-up queries,
                // not the key that was passed in.
                contact.setNumbers(getNumbersByLookUp(lookUp));
                contact.setOrganization(getOrganizationByLookUp(lookUp));
            }

            contactCursor.close();
        }

        return contact;
    }

    @Override
    public void getContactAsync(final String requestId, final long id, final String key) {
        performTaskAsync(CONTACT_GET_TASK_ID, new Runnable() {
            @Override
            public void run() {
                ContactModel contact = getContact(id, key);
                Bundle contactsBundle = new Bundle();
                contactsBundle.putParcelable("data", contact);
                // The caller's requestId is echoed back so a listener can match this
                // CONTACT_GET_BY_ID_KEY result to its own request; the "data" entry is null when
                // no contact was found.
                contactsBundle.putString("request_id", requestId);
                mNotificationManager.postNotification(INotificationManager.NotificationType.CONTACT_GET_BY_ID_KEY, contactsBundle);
            }
        });
    }

    /**
     * Collects every phone and e-mail row for one lookup key; ordering by DATA1 interleaves
     * numbers and addresses by their text, and rows with empty DATA1 are dropped.
     */
    private ArrayList<NumberModel> getNumbersByLookUp(String lookUpKey) {
        ArrayList<NumberModel> allNumbers = new ArrayList<>();

        ContentResolver cr = getContext().getContentResolver();

        String[] projection = {
                ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.DATA1,
                ContactsContract.Data.DATA2,
                ContactsContract.Data.DATA3,

                ContactsContract.Data.DATA1,    // PHONE_NUMBER
                ContactsContract.Data.DATA2,    // PhoneNumber type
                ContactsContract.Data.DATA3,    // PhoneNumber type label
        };

        String selection = ContactsContract.Data.LOOKUP_KEY + " = ? AND (" + ContactsContract.Data.MIMETYPE + " = ? OR " + ContactsContract.Data.MIMETYPE + " = ?)";
        String[] selectionArgs = {
                lookUpKey,
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
        };

        String sortOrder = ContactsContract.Data.DATA1;

        Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                NumberModel number = getContactNumberFromCursor(cursor);
                if (!TextUtils.isEmpty(number.getNumber())) {
                    allNumbers.add(number);
                }
            }

            cursor.close();
        }

        return allNumbers;
    }

    private String getOrganizationByLookUp(String lookUpKey) {

        // Returned unchanged when the contact has no organization row, so callers get "" rather
        // than null in that case.
        String orgName = "";
        String[] projection = {
                ContactsContract.CommonDataKinds.Organization.DATA,
        };

        String selection = ContactsContract.Data.LOOKUP_KEY + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
        String[] selectionArgs = {
                lookUpKey,
                ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
        };

        ContentResolver cr = getContext().getContentResolver();
        Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, null);
        if (cursor != null) {

            if (cursor.moveToFirst()) {
                // Only the first organization row is used when a contact has several.
                orgName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA));
            }

            cursor.close();
        }

        return orgName;
    }

    /**
     * Turns the cursor's current row into a NumberModel. The row must expose MIMETYPE and DATA1 to
     * DATA3. Types other than phone or e-mail return early with no number set, which every caller
     * filters out.
     */
    private NumberModel getContactNumberFromCursor(Cursor cursor) {
        String mimeType = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));

        NumberModel number = new NumberModel();

        // type 0 marks a phone number, type 1 an e-mail address
        switch (mimeType) {
            case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                number.setType(0);
                break;
            case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE:
                number.setType(1);
                break;
            default:
                return number;
        }

        String field = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));
        number.setNumber(field);

        String label = "";
        // DATA2 holds the phone or e-mail type code. Any non-zero code is turned into a label from
        // the platform's resources, e.g. Phone.TYPE_MOBILE gives the localized "Mobile" text,
        // while the custom-label branch takes DATA3 as written.
        int fieldTypeId = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.DATA2));
        // a type id of 0 means a custom label stored in DATA3
        if (fieldTypeId == 0) {
            label = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA3));
        } else if (number.getType() == 1) {
            label = (String) ContactsContract.CommonDataKinds.Email.getTypeLabel(getContext().getResources(), fieldTypeId, "");
        } else if (number.getType() == 0) {
            label = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(getContext().getResources(), fieldTypeId, "");
        }

        number.setLabel(label);

        return number;
    }

    @Override
    public ArrayList<ContactModel> getFavoritesList() {
        ArrayList<ContactModel> resArray = new ArrayList<>();

        ModelStorageManager ormManager = (ModelStorageManager) ServiceManager.getInstance().getManager("model_storage");
        ArrayList<ModelInterface> favoriteModels = ormManager.getCollectionFiltered(new FavoriteModel(), getFilterByLogin());

        for (ModelInterface favoriteModel : favoriteModels) {
            ContactModel contact = new ContactModel();

            FavoriteModel favorite = (FavoriteModel) favoriteModel;

            contact.setContactId(favorite.getSystemId());
            contact.setLookupKey(favorite.getLookupKey());
            contact.setName(favorite.getName());

            resArray.add(contact);
        }

        sort(resArray);

        return resArray;
    }

    @Override
    public void getFavoritesListAsync() {
        performTaskAsync(FAV_GET_TASK_ID, new Runnable() {
            @Override
            public void run() {
                ArrayList<ContactModel> favoritesContacts = getFavoritesList();
                Bundle contactsBundle = new Bundle();
                contactsBundle.putParcelableArrayList("data", favoritesContacts);
                mNotificationManager.postNotification(INotificationManager.NotificationType.CONTACT_GET_FAVORITES, contactsBundle);
            }
        });
    }

    @Override
    public boolean addContactToFavorites(ContactModel contact) {

        if (contact == null) {
            return false;
        }

        IAccountManager acm = (IAccountManager) ServiceManager.getInstance().getManager("account");
        AccountModel account = acm.getCurrentAccount();
        if (account == null) {
            return false;
        }
        String login = account.getLogin();

        // The duplicate check reloads all favorites from storage, so each add costs one extra
        // read.
        boolean isAlreadyFavorite = isFavorite(contact);
        if (isAlreadyFavorite) {
            return true;
        }

        ModelStorageManager ormManager = (ModelStorageManager) ServiceManager.getInstance().getManager("model_storage");

        FavoriteModel modelFav = new FavoriteModel();
        modelFav.setSystemId(contact.getContactId());
        modelFav.setLookupKey(contact.getLookupKey());
        modelFav.setName(contact.getName());
        modelFav.setAccountLogin(login);
        return ormManager.storeData(modelFav);
    }

    @Override
    public boolean isFavorite(ContactModel contact) {

        // Compares by lookup key only; contact id and name are ignored, so a stored favorite with
        // a stale id still counts.
        ArrayList<ContactModel> existFavList = getFavoritesList();

        for (ContactModel contactModel : existFavList) {
            if (contactModel.getLookupKey().equals(contact.getLookupKey())) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void addContactToFavoritesAsync(final ContactModel contact) {
        // Uses the untagged performTaskAsync overload; both outcomes are reported, failure as
        // CONTACT_ERROR.
        performTaskAsync(new Runnable() {
            @Override
            public void run() {
                boolean additionResult = addContactToFavorites(contact);
                int notificationType = additionResult ? INotificationManager.NotificationType.CONTACT_ADD_FAVORITE_SUCCESS
                        : INotificationManager.NotificationType.CONTACT_ERROR;
                mNotificationManager.postNotification(notificationType);
            }
        });
    }

    @Override
    public boolean deleteContactFromFavorites(ContactModel contact) {

        if (contact == null) {
            return false;
        }

        ModelStorageManager ormManager = (ModelStorageManager) ServiceManager.getInstance().getManager("model_storage");

        FavoriteModel model = new FavoriteModel();

        ArrayList<ModelInterface> listContacts = ormManager.getCollectionFiltered(model, getFilterByLogin());
        for (ModelInterface item : listContacts) {

            FavoriteModel favModel = (FavoriteModel) item;
            if (favModel.getLookupKey().equals(contact.getLookupKey())) {
                return ormManager.deleteData(favModel);
            }
        }

        return false;
    }

    @Override
    public void deleteContactFromFavoritesAsync(final ContactModel contact) {
        performTaskAsync(new Runnable() {
            @Override
            public void run() {
                boolean deletionResult = deleteContactFromFavorites(contact);
                int notificationType = deletionResult ? INotificationManager.NotificationType.CONTACT_DELETE_FAVORITE_SUCCESS
                        : INotificationManager.NotificationType.CONTACT_ERROR;
                mNotificationManager.postNotification(notificationType);
            }
        });
    }

    @Override
    public boolean isAnonymousNumber(String number) {
        // Null, empty and a few fixed placeholder strings all count as anonymous; any other text,
        // including numbers that merely contain them, does not.
        return TextUtils.isEmpty(number) || "Anonymous".equals(number) || "Restricted".equals(number) || "0000000000".equals(number);
    }

    @Override
    public ContactModel createAnonymousContactModel() {
        ContactModel contactModel = new ContactModel();
        contactModel.setName("Anonymous");

        ArrayList<NumberModel> numbers = new ArrayList<>();
        NumberModel number = new NumberModel();
        number.setNumber("Restricted");
        numbers.add(number);
        contactModel.setNumbers(numbers);

        return contactModel;
    }

    /**
     * Re-reads each stored favorite of the current login from the provider through its lookup URI,
     * takes the current id and name from there, and replaces the stored rows with the refreshed
     * set. Favorites whose contact no longer resolves return no row and so drop out. Returns the
     * refreshed contacts sorted by name.
     */
    private ArrayList<ContactModel> updateFavorites() {
        HashMap<String, FavoriteModel> resMap = new HashMap<>();
        HashMap<String, ContactModel> favoritesContactsMap = new HashMap<>();
        ArrayList<ContactModel> favoritesContacts = new ArrayList<>();

        ModelStorageManager ormManager = (ModelStorageManager) ServiceManager.getInstance().getManager("model_storage");
        ArrayList<ModelInterface> favoriteModels = ormManager.getCollectionFiltered(new FavoriteModel(), getFilterByLogin());
        // With no stored favorites the method returns at once and leaves storage untouched.
        if (favoriteModels.isEmpty()) {
            return favoritesContacts;
        }

        int size = favoriteModels.size();
        ArrayList<Uri> lookupUris = new ArrayList<>();

        //making lookupUri-s from favorite contacts to query contacts DB
        for (int i = 0; i < size; i++) {
            FavoriteModel favContact = (FavoriteModel) favoriteModels.get(i);
            lookupUris.add(ContactsContract.Contacts.getLookupUri(favContact.getSystemId(), favContact.getLookupKey()));
        }

        String[] projection = {
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.LOOKUP_KEY,
                ContactsContract.Contacts._ID
        };

        ContentResolver cr = getContext().getContentResolver();

        IAccountManager acm = (IAccountManager) ServiceManager.getInstance().getManager("account");
        AccountModel account = acm.getCurrentAccount();
        if (account != null) {
            String login = account.getLogin();

            for (Uri lookupUri : lookupUris) {
                Cursor cursor = cr.query(lookupUri, projection, null, null, null);
                if (cursor != null) {

                    int idIdx = cursor.getColumnIndex(projection[2]);
                    int nameIdx = cursor.getColumnIndex(projection[0]);
                    int lookupIdx = cursor.getColumnIndex(projection[1]);

                    while (cursor.moveToNext()) {
                        long contId = cursor.getLong(idIdx);
                        String name = cursor.getString(nameIdx);
                        String lookupKey = cursor.getString(lookupIdx);

                        // Two stored favorites can resolve to the same contact; keying by lookup
                        // key keeps one entry, the first one read.
                        if (resMap.containsKey(lookupKey)) {
                            continue;
                        }

                        FavoriteModel modelFav = new FavoriteModel();
                        modelFav.setSystemId(contId);
                        modelFav.setLookupKey(lookupKey);
                        modelFav.setName(name);
                        modelFav.setAccountLogin(login);
                        resMap.put(lookupKey, modelFav);

                        ContactModel contact = new ContactModel();
                        contact.setContactId(contId);
                        contact.setLookupKey(lookupKey);
                        contact.setName(name);
                        favoritesContactsMap.put(lookupKey, contact);
                    }

                    cursor.close();
                }
            }
        }

        // Only the current login's stored favorites are replaced; other accounts' favorites stay.
        // An empty result clears them when every contact was deleted; with no account present
        // nothing is cleared.
        FavoriteModel model = new FavoriteModel();
        ArrayList<Integer> storedIds = ormManager.getFilteredIDs(model, getFilterByLogin());
        if (resMap.isEmpty()) {
            if (account != null) {
                ormManager.deleteByIDs(model, storedIds);
            }
        } else {
            // The refreshed favorites are written back in place of the stored ones. Their order is
            // not preserved, which is why the list is sorted after.
            ormManager.deleteByIDs(model, storedIds);
            ormManager.insertData(new ArrayList<ModelInterface>(resMap.values()));
        }

        favoritesContacts = new ArrayList<>(favoritesContactsMap.values());
        sort(favoritesContacts);
        return favoritesContacts;
    }

    /**
     * Posts the same CONTACT_GET_FAVORITES type as getFavoritesListAsync, so listeners handle a
     * refresh caused by a contact change exactly like a normal favorites load.
     */
    private void updateFavoritesAsync() {
        performTaskAsync(FAV_UPD_FROM_CONTACTS_TASK_ID, new Runnable() {
            @Override
            public void run() {
                ArrayList<ContactModel> favoritesContacts = updateFavorites();
                Bundle contactsBundle = new Bundle();
                contactsBundle.putParcelableArrayList("data", favoritesContacts);
                mNotificationManager.postNotification(INotificationManager.NotificationType.CONTACT_GET_FAVORITES, contactsBundle);
            }
        });
    }

    /**
     * Storage filter keyed by "ACCOUNT_LOGIN"; when no account is signed in the map is empty and
     * the login is not used as a filter.
     */
    private Map<String, String> getFilterByLogin() {
        Map<String, String> filter = new HashMap<>();
        IAccountManager acm = (IAccountManager) ServiceManager.getInstance().getManager("account");
        AccountModel currentAccount = acm.getCurrentAccount();
        if (currentAccount != null) {
            String login = currentAccount.getLogin();
            filter.put("ACCOUNT_LOGIN", login);
        }
        return filter;
    }

    /**
     * Sorts in place by name ignoring case, the order used for every favorites list this class
     * returns.
     */
    private void sort(ArrayList<ContactModel> list) {
        Collections.sort(list, new Comparator<ContactModel>() {
            @Override
            public int compare(ContactModel contact1, ContactModel contact2) {
                return contact1.getName().compareToIgnoreCase(contact2.getName());
            }
        });
    }

    @Override
    public void uploadContactsAsync(final ArrayList<ContactModel> contacts) {
        performTaskIndependently(new Runnable() {
            @Override
            public void run() {
                LoginManager loginManager = (LoginManager) ServiceManager.getInstance().getManager("login");
                int size = contacts.size();
                int uploadedContactsSize = 0;
                // The login state is checked before every contact, so signing out stops the loop
                // early: with 10 contacts, a logout after the fourth and one failure among those
                // four, the posted count is 3.
                for (int i = 0; i < size && loginManager.isLoggedIn(); i++) {
                    ContactModel contactModel = contacts.get(i);
                    // The avatar may be null when the contact has no photo or loading fails; the
                    // contact is uploaded either way.
                    final HomeAvatarModel.Avatar data = getAvatarEncoded(contactModel);
                    final boolean isUploaded = uploadContact(contactModel, data);
                    if (isUploaded) {
                        uploadedContactsSize++;
                    }
                }

                Bundle bundle = new Bundle();
                bundle.putInt("data", uploadedContactsSize);
                mNotificationManager.postNotification(INotificationManager.NotificationType.CONTACT_UPLOADED, bundle);
            }
        });
    }

    private HomeAvatarModel.Avatar getAvatarEncoded(ContactModel contact) {
        HomeAvatarModel.Avatar result = null;

        // The contact's photo is addressed through its lookup URI, which Picasso can load
        // directly.
        final Uri lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, contact.getLookupKey());
        try {
            // Picasso's get() loads the bitmap synchronously and must not be called on the main
            // thread, which holds here because it only runs inside the upload task.
            Bitmap bitmap = Picasso.with(getContext()).load(lookupUri).get();
            if (bitmap != null) {
                // Scaling to a fixed 125 by 125 ignores the aspect ratio, and false turns off
                // bilinear filtering.
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, AVATAR_SERVER_SIZE, AVATAR_SERVER_SIZE, false);

                result = encodeTobase64(scaledBitmap, getContext(), contact.getContactId());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Compresses the bitmap as JPEG at quality 100 and stores it as Base64 text; file name and
     * content type come from the MIME type the provider reports for the contact's photo. Returns
     * null only for a null image.
     */
    private static HomeAvatarModel.Avatar encodeTobase64(Bitmap image, Context context, long contactId) {

        HomeAvatarModel.Avatar avatar = null;
        if (image != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] b = baos.toByteArray();

            ContentResolver contentResolver = context.getContentResolver();
            Uri photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
            Uri path = Uri.withAppendedPath(photoUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

            String type = contentResolver.getType(path);

            avatar = new HomeAvatarModel.Avatar();
            if (type != null) {
                int subStrIndex = type.indexOf("/");
                // Takes the subtype after the slash: type "image/jpeg" with contact id 42 gives
                // file name "42.jpeg".
                String subStr = type.substring(subStrIndex + 1, type.length());

                String name = contactId + "." + subStr;
                avatar.setFileName(name);
                avatar.setContentType(type);
            }

            // Base64.DEFAULT inserts line breaks in long output, and the data is set even when no
            // type was found, leaving file name and content type unset.
            avatar.setData(Base64.encodeToString(b, Base64.DEFAULT));
        }

        return avatar;
    }

    /**
     * Returns false only when the web API call throws NetworkException or IOException; any other
     * exception propagates to the caller.
     */
    private boolean uploadContact(final ContactModel contact, HomeAvatarModel.Avatar avatar) {
        HomeWebAPIManager webAPIManager = (HomeWebAPIManager) ServiceManager.getInstance().getManager("web_api");

        boolean isUploaded = true;
        try {
            webAPIManager.uploadContact(HomeUploadContactConverter.convertToUploadModel(contact), avatar);
        } catch (NetworkException | IOException e) {
            isUploaded = false;
        }

        return isUploaded;
    }

    //endregion
}

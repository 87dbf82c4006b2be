/*
 * Stand-in for the phone's contacts provider (authority "com.android.contacts"), which the host
 * here does not have. It answers, from a data file (stubs/contacts.json), the ContactsContract
 * queries the app makes: the data rows (names, phone numbers, e-mails, organizations), contacts by
 * id or lookup key, their photos, and lookup by number (PhoneLookup). Register it the way the
 * phone's own provider is, e.g. Robolectric.setupContentProvider(StandInContactsProvider.class,
 * ContactsContract.AUTHORITY).
 */
package com.dortevik.stubs.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

public class StandInContactsProvider extends ContentProvider {

    public static final String DEFAULT_DATA_FILE = "stubs/contacts.json";

    private static final int DATA = 1;
    private static final int CONTACTS = 2;
    private static final int CONTACT_ID = 3;
    private static final int LOOKUP = 4;
    private static final int LOOKUP_ID = 5;
    private static final int CONTACT_PHOTO = 6;
    private static final int LOOKUP_PHOTO = 7;
    private static final int LOOKUP_ID_PHOTO = 8;
    private static final int PHONE_LOOKUP = 9;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String authority = ContactsContract.AUTHORITY;
        MATCHER.addURI(authority, "data", DATA);
        MATCHER.addURI(authority, "contacts", CONTACTS);
        MATCHER.addURI(authority, "contacts/#", CONTACT_ID);
        MATCHER.addURI(authority, "contacts/lookup/*", LOOKUP);
        MATCHER.addURI(authority, "contacts/lookup/*/#", LOOKUP_ID);
        MATCHER.addURI(authority, "contacts/#/photo", CONTACT_PHOTO);
        MATCHER.addURI(authority, "contacts/lookup/*/photo", LOOKUP_PHOTO);
        MATCHER.addURI(authority, "contacts/lookup/*/#/photo", LOOKUP_ID_PHOTO);
        MATCHER.addURI(authority, "phone_lookup/*", PHONE_LOOKUP);
    }

    /** The data rows joined with their contact's columns, as ContactsContract.Data shows them. */
    private static final String DATA_VIEW = "view_data";
    /** Phone rows with the columns ContactsContract.PhoneLookup names; _id is the contact's. */
    private static final String PHONE_LOOKUP_VIEW = "view_phone_lookup";

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        // The contacts live in an in-memory SQLite database that is filled from the data file each
        // time the provider is created, so nothing persists between runs; the phone's provider
        // keeps its contacts in a database on disk.
        mDb = SQLiteDatabase.create(null);
        // Contacts gets only these six columns, so a projection or selection naming any other
        // Contacts column, such as starred or photo_uri, makes the query throw an SQLiteException;
        // the phone's provider has those columns.
        mDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT,"
                + " has_phone_number INTEGER, custom_ringtone TEXT, photo_id INTEGER)");
        mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data15 BLOB)");
        mDb.execSQL("CREATE VIEW " + DATA_VIEW + " AS SELECT d._id AS _id, d.contact_id AS contact_id,"
                + " c.lookup AS lookup, c.display_name AS display_name,"
                + " c.has_phone_number AS has_phone_number, c.custom_ringtone AS custom_ringtone,"
                + " c.photo_id AS photo_id, d.mimetype AS mimetype, d.data1 AS data1,"
                + " d.data2 AS data2, d.data3 AS data3, d.data15 AS data15"
                + " FROM data d JOIN contacts c ON d.contact_id = c._id");
        mDb.execSQL("CREATE VIEW " + PHONE_LOOKUP_VIEW + " AS SELECT contact_id AS _id, _id AS data_id,"
                + " lookup, display_name, has_phone_number, custom_ringtone, photo_id,"
                + " data1 AS number, data2 AS type, data3 AS label FROM " + DATA_VIEW
                + " WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
        try {
            load(System.getProperty("contacts.data", DEFAULT_DATA_FILE));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the contacts data file", e);
        }
        return true;
    }

    /** Fills the tables from the data file: {"contacts": [{id, lookup, display_name, ...}]}. */
    private void load(String dataFile) throws IOException {
        JsonObject root;
        try (Reader reader = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(reader).getAsJsonObject();
        }
        for (JsonElement element : root.getAsJsonArray("contacts")) {
            JsonObject contact = element.getAsJsonObject();
            long id = contact.get("id").getAsLong();
            boolean hasPhones = contact.has("phones") && contact.getAsJsonArray("phones").size() > 0;

            ContentValues row = new ContentValues();
            row.put("_id", id);
            row.put("lookup", string(contact, "lookup"));
            row.put("display_name", string(contact, "display_name"));
            row.put("has_phone_number", hasPhones ? 1 : 0);
            row.put("custom_ringtone", string(contact, "custom_ringtone"));
            mDb.insert("contacts", null, row);

            if (contact.has("given_name") || contact.has("family_name")) {
                insertData(id, StructuredName.CONTENT_ITEM_TYPE, string(contact, "display_name"),
                        string(contact, "given_name"), string(contact, "family_name"));
            }
            if (contact.has("organization")) {
                insertData(id, Organization.CONTENT_ITEM_TYPE, string(contact, "organization"), null, null);
            }
            if (hasPhones) {
                for (JsonElement phone : contact.getAsJsonArray("phones")) {
                    insertData(id, Phone.CONTENT_ITEM_TYPE, string(phone, "number"), string(phone, "type"),
                            string(phone, "label"));
                }
            }
            if (contact.has("emails")) {
                for (JsonElement email : contact.getAsJsonArray("emails")) {
                    insertData(id, Email.CONTENT_ITEM_TYPE, string(email, "address"), string(email, "type"),
                            string(email, "label"));
                }
            }
            if (contact.has("photo")) {
                ContentValues photo = new ContentValues();
                photo.put("contact_id", id);
                photo.put("mimetype", Photo.CONTENT_ITEM_TYPE);
                photo.put("data15", Base64.getDecoder().decode(string(contact, "photo")));
                long photoId = mDb.insert("data", null, photo);
                ContentValues photoIdValue = new ContentValues();
                photoIdValue.put("photo_id", photoId);
                mDb.update("contacts", photoIdValue, "_id = ?", new String[] {String.valueOf(id)});
            }
        }
    }

    private void insertData(long contactId, String mimeType, String data1, String data2, String data3) {
        ContentValues row = new ContentValues();
        row.put("contact_id", contactId);
        row.put("mimetype", mimeType);
        row.put("data1", data1);
        row.put("data2", data2);
        row.put("data3", data3);
        mDb.insert("data", null, row);
    }

    private static String string(JsonElement object, String name) {
        JsonElement value = object.getAsJsonObject().get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        switch (MATCHER.match(uri)) {
            case DATA:
                return mDb.query(DATA_VIEW, projection, selection, selectionArgs, null, null, sortOrder);
            case CONTACTS:
                return mDb.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case CONTACT_ID:
                return queryWhere("contacts", "_id = ?", segments.get(1), projection, selection, selectionArgs, sortOrder);
            case LOOKUP:
            case LOOKUP_ID:
                // As on the phone, the lookup key finds the contact even when the id is stale.
                return queryWhere("contacts", "lookup = ?", segments.get(2), projection, selection, selectionArgs, sortOrder);
            case CONTACT_PHOTO:
                return queryPhoto("contact_id = ?", segments.get(1), projection);
            case LOOKUP_PHOTO:
            case LOOKUP_ID_PHOTO:
                return queryPhoto("lookup = ?", segments.get(2), projection);
            case PHONE_LOOKUP:
                return queryPhoneLookup(segments.get(1), projection, selection, selectionArgs, sortOrder);
            default:
                throw new IllegalArgumentException("Unknown contacts URI " + uri);
        }
    }

    private Cursor queryWhere(String table, String clause, String value, String[] projection, String selection,
                              String[] selectionArgs, String sortOrder) {
        String where = TextUtils.isEmpty(selection) ? clause : clause + " AND (" + selection + ")";
        List<String> args = new ArrayList<>();
        args.add(value);
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return mDb.query(table, projection, where, args.toArray(new String[0]), null, null, sortOrder);
    }

    /** The contact's photo row, whose Photo.PHOTO (data15) holds the picture; none without a photo. */
    private Cursor queryPhoto(String clause, String value, String[] projection) {
        return queryWhere(DATA_VIEW, clause + " AND _id = photo_id", value, projection, null, null, null);
    }

    /** Phone rows whose number matches the given one as the phone compares numbers. */
    private Cursor queryPhoneLookup(String number, String[] projection, String selection, String[] selectionArgs,
                                    String sortOrder) {
        StringBuilder ids = new StringBuilder();
        try (Cursor phones = mDb.query(PHONE_LOOKUP_VIEW, new String[] {"data_id", "number"},
                null, null, null, null, null)) {
            while (phones.moveToNext()) {
                if (PhoneNumberUtils.compare(phones.getString(1), number)) {
                    ids.append(ids.length() == 0 ? "" : ",").append(phones.getLong(0));
                }
            }
        }
        String where = "data_id IN (" + ids + ")";
        if (!TextUtils.isEmpty(selection)) {
            where += " AND (" + selection + ")";
        }
        return mDb.query(PHONE_LOOKUP_VIEW, projection, where, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case DATA:
                return ContactsContract.Data.CONTENT_TYPE;
            case CONTACTS:
                return ContactsContract.Contacts.CONTENT_TYPE;
            case CONTACT_ID:
            case LOOKUP:
            case LOOKUP_ID:
                return ContactsContract.Contacts.CONTENT_ITEM_TYPE;
            case CONTACT_PHOTO:
            case LOOKUP_PHOTO:
            case LOOKUP_ID_PHOTO:
                return "image/jpeg";
            case PHONE_LOOKUP:
                return ContactsContract.PhoneLookup.CONTENT_TYPE;
            default:
                return null;
        }
    }

    /**
     * Every write fails with UnsupportedOperationException here, in insert, delete and update
     * alike, whereas the phone's contacts provider accepts inserts, updates and deletes.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The stand-in contacts are read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The stand-in contacts are read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The stand-in contacts are read-only");
    }
}

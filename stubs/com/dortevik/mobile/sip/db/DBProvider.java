/*
 * Stand-in for the SIP service layer: the provider of SIP accounts (authority
 * com.dortevik.mobile.sip.db), kept in a small SQLite database of its own.
 */
package com.dortevik.mobile.sip.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.dortevik.mobile.sip.api.SipProfile;

/**
 * SIP accounts: insert at {@link SipProfile#ACCOUNT_URI}, update at an id appended to
 * {@link SipProfile#ACCOUNT_ID_URI_BASE}, query at either.
 */
public class DBProvider extends ContentProvider {

    /**
     * Not "database.db": MigrationHelper takes a file of that name for an old installation and
     * deletes it after importing.
     */
    private static final String DATABASE_NAME = "sip_accounts.db";
    private static final int DATABASE_VERSION = 1;

    private static final int ACCOUNTS = 1;
    private static final int ACCOUNTS_ID = 2;

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(SipProfile.AUTHORITY, SipProfile.ACCOUNTS_TABLE_NAME, ACCOUNTS);
        URI_MATCHER.addURI(SipProfile.AUTHORITY, SipProfile.ACCOUNTS_TABLE_NAME + "/#", ACCOUNTS_ID);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + SipProfile.ACCOUNTS_TABLE_NAME + " ("
                    + SipProfile.FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + SipProfile.FIELD_ACC_ID + " TEXT,"
                    + SipProfile.FIELD_USERNAME + " TEXT,"
                    + SipProfile.FIELD_DATA + " TEXT,"
                    + SipProfile.FIELD_DISPLAY_NAME + " TEXT,"
                    + SipProfile.FIELD_MYOOMAURL + " TEXT,"
                    + SipProfile.FIELD_REALM + " TEXT,"
                    + SipProfile.FIELD_REG_URI + " TEXT,"
                    + SipProfile.FIELD_SCHEME + " TEXT,"
                    + SipProfile.FIELD_WIZARD + " TEXT,"
                    + SipProfile.FIELD_PROXIES + " TEXT,"
                    + SipProfile.FIELD_USE_HD + " INTEGER,"
                    + SipProfile.FIELD_TRANSPORT + " INTEGER,"
                    + SipProfile.FIELD_DATATYPE + " INTEGER,"
                    + SipProfile.FIELD_REG_TIMEOUT + " INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only one version exists.
        }
    }

    private DatabaseHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (URI_MATCHER.match(uri)) {
            case ACCOUNTS:
                break;
            case ACCOUNTS_ID:
                selection = SipProfile.FIELD_ID + "=?";
                selectionArgs = new String[] { String.valueOf(ContentUris.parseId(uri)) };
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return mHelper.getReadableDatabase().query(SipProfile.ACCOUNTS_TABLE_NAME, projection, selection,
                selectionArgs, null, null, sortOrder);
    }

    /**
     * @return the new account's URI, whose last segment is its id
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (URI_MATCHER.match(uri) != ACCOUNTS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long rowId = mHelper.getWritableDatabase().insertOrThrow(SipProfile.ACCOUNTS_TABLE_NAME, null, values);
        return ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, rowId);
    }

    /**
     * Updates the one account whose id ends the URI.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (URI_MATCHER.match(uri) != ACCOUNTS_ID) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return mHelper.getWritableDatabase().update(SipProfile.ACCOUNTS_TABLE_NAME, values,
                SipProfile.FIELD_ID + "=?", new String[] { String.valueOf(ContentUris.parseId(uri)) });
    }

    /** Accounts are never deleted. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Accounts are not deleted");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}

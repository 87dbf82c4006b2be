/*
 * Stand-in for the SIP service layer: a SIP account as stored by the SIP account provider
 * (com.dortevik.mobile.sip.db.DBProvider), one column per public field.
 */
package com.dortevik.mobile.sip.api;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

/**
 * A SIP account. The app fills it from its account model (ASLProfileHelper) and saves it through
 * {@link #ACCOUNT_URI}; the SIP service reads it back by id.
 */
public class SipProfile {

    /** Id of a profile not saved yet. */
    public static final long INVALID_ID = -1L;

    public static final String AUTHORITY = "com.dortevik.mobile.sip.db";
    public static final String ACCOUNTS_TABLE_NAME = "accounts";

    /** All accounts; insert here. */
    public static final Uri ACCOUNT_URI = Uri.parse("content://" + AUTHORITY + "/" + ACCOUNTS_TABLE_NAME);
    /** One account: append the id with ContentUris.withAppendedId. */
    public static final Uri ACCOUNT_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/" + ACCOUNTS_TABLE_NAME + "/");

    /** Column names, the same as the field names. */
    public static final String FIELD_ID = "id";
    public static final String FIELD_ACC_ID = "acc_id";
    public static final String FIELD_USERNAME = "username";
    public static final String FIELD_DATA = "data";
    public static final String FIELD_DISPLAY_NAME = "display_name";
    public static final String FIELD_MYOOMAURL = "myoomaurl";
    public static final String FIELD_REALM = "realm";
    public static final String FIELD_REG_URI = "reg_uri";
    public static final String FIELD_SCHEME = "scheme";
    public static final String FIELD_WIZARD = "wizard";
    /** The proxies, joined with {@link #PROXIES_SEPARATOR}. */
    public static final String FIELD_PROXIES = "proxies";
    public static final String FIELD_USE_HD = "use_hd";
    public static final String FIELD_TRANSPORT = "transport";
    public static final String FIELD_DATATYPE = "datatype";
    public static final String FIELD_REG_TIMEOUT = "reg_timeout";

    private static final String PROXIES_SEPARATOR = "|";

    public long id = INVALID_ID;
    /** Account URI, e.g. "&lt;sip:user@host&gt;". */
    public String acc_id;
    public String username;
    /** The password. */
    public String data;
    public String display_name;
    public String myoomaurl;
    public String realm;
    /** Registrar URI, "sip:host". */
    public String reg_uri;
    public String scheme;
    public String wizard;
    public String[] proxies;
    public int use_hd;
    public int transport;
    public int datatype;
    /** Registration expiry in seconds. */
    public int reg_timeout;

    public SipProfile() {
    }

    /**
     * Reads the profile at the cursor's current row; the cursor must hold every column.
     */
    public SipProfile(Cursor c) {
        id = c.getLong(c.getColumnIndexOrThrow(FIELD_ID));
        acc_id = c.getString(c.getColumnIndexOrThrow(FIELD_ACC_ID));
        username = c.getString(c.getColumnIndexOrThrow(FIELD_USERNAME));
        data = c.getString(c.getColumnIndexOrThrow(FIELD_DATA));
        display_name = c.getString(c.getColumnIndexOrThrow(FIELD_DISPLAY_NAME));
        myoomaurl = c.getString(c.getColumnIndexOrThrow(FIELD_MYOOMAURL));
        realm = c.getString(c.getColumnIndexOrThrow(FIELD_REALM));
        reg_uri = c.getString(c.getColumnIndexOrThrow(FIELD_REG_URI));
        scheme = c.getString(c.getColumnIndexOrThrow(FIELD_SCHEME));
        wizard = c.getString(c.getColumnIndexOrThrow(FIELD_WIZARD));
        String joinedProxies = c.getString(c.getColumnIndexOrThrow(FIELD_PROXIES));
        proxies = joinedProxies == null ? null : TextUtils.split(joinedProxies, "\\" + PROXIES_SEPARATOR);
        use_hd = c.getInt(c.getColumnIndexOrThrow(FIELD_USE_HD));
        transport = c.getInt(c.getColumnIndexOrThrow(FIELD_TRANSPORT));
        datatype = c.getInt(c.getColumnIndexOrThrow(FIELD_DATATYPE));
        reg_timeout = c.getInt(c.getColumnIndexOrThrow(FIELD_REG_TIMEOUT));
    }

    /**
     * @return the profile as provider values; the id is left out while it is {@link #INVALID_ID},
     * so an insert gets a new one
     */
    public ContentValues getDbContentValues() {
        ContentValues values = new ContentValues();
        if (id != INVALID_ID) {
            values.put(FIELD_ID, id);
        }
        values.put(FIELD_ACC_ID, acc_id);
        values.put(FIELD_USERNAME, username);
        values.put(FIELD_DATA, data);
        values.put(FIELD_DISPLAY_NAME, display_name);
        values.put(FIELD_MYOOMAURL, myoomaurl);
        values.put(FIELD_REALM, realm);
        values.put(FIELD_REG_URI, reg_uri);
        values.put(FIELD_SCHEME, scheme);
        values.put(FIELD_WIZARD, wizard);
        values.put(FIELD_PROXIES, proxies == null ? null : TextUtils.join(PROXIES_SEPARATOR, proxies));
        values.put(FIELD_USE_HD, use_hd);
        values.put(FIELD_TRANSPORT, transport);
        values.put(FIELD_DATATYPE, datatype);
        values.put(FIELD_REG_TIMEOUT, reg_timeout);
        return values;
    }
}

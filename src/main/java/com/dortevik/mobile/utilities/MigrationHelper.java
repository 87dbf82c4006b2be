/*
 * Moves data from an older app's storage into the current account and contacts managers.
 * startMigration first checks that the old SQLite file exists in the app's database directory. If
 * it does, an AsyncTask tells the listener it started, reads the first saved SIP profile from a
 * content provider, converts it to an AccountModel and saves it. Only if that save succeeded does
 * it copy the old favorites table into the contacts manager and wait two seconds. Afterwards it
 * deletes the old database and hands the imported account to the listener.
 */
package com.dortevik.mobile.utilities;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.dortevik.android.asl.managers.ServiceManager;
import com.dortevik.android.asl.managers.interfaces.IAccountManager;
import com.dortevik.android.asl.managers.interfaces.IContactsManager;
import com.dortevik.android.asl.models.AccountModel;
import com.dortevik.android.asl.models.ContactModel;
import com.dortevik.android.asl.utils.ASLProfileHelper;
import com.dortevik.mobile.sip.api.SipProfile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MigrationHelper {

    private static final String OLD_DATABASE_NAME = "database.db";

    private Context mContext;
    private AccountModel mOldAccount;

    public MigrationHelper(Context context) {
        mContext = context;
    }

    public void startMigration(final MigrationListener migrationListener) {
        // When no old file exists, neither listener callback is called.
        if (!isMigrationNeeded()) {
            OomaLog.d("The old database doesn't exist. No migration procedure.");
            return;
        }

        OomaLog.d("There is an old application database. We should perform the migration procedure...");

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                if (migrationListener != null) {
                    migrationListener.onMigrationStarted();
                }
            }

            // Runs off the main thread; onPreExecute and onPostExecute run on the main thread, so
            // listener callbacks arrive there.
            @Override
            protected Void doInBackground(Void... voids) {
                // 1. Import a user account
                boolean isAccountImported = importAccount();

                if(isAccountImported) {
                    // 2. Import user's favorite contacts
                    importFavorites();

                    // Pause before the old database is removed
                    try {
                        // An interrupt only logs and ends the wait early; the task still finishes
                        // and the old database is still deleted.
                        TimeUnit.SECONDS.sleep(2);
                    } catch (InterruptedException e) {
                        OomaLog.e("The migration thread has been interrupted: " + e.getMessage());
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The old file is deleted whatever the import outcome, so isMigrationNeeded is
                // false on the next run and a failed migration is not attempted again.
                removeOldDatabase();
                if (migrationListener != null) {
                    // Null when no SIP profile was found; otherwise the converted account, even
                    // when saving it returned false.
                    migrationListener.onMigrationCompleted(mOldAccount);
                }
            }

        }.execute();

    }

    private boolean isMigrationNeeded() {
        return !TextUtils.isEmpty(getOldDatabasePath());
    }

    private boolean importAccount() {
        boolean isImported = false;

        SipProfile sipProfile = getResAccount();
        if (sipProfile != null) {
            AccountModel newAccountModel = new AccountModel();
            ASLProfileHelper.updateAccountWithSipProfile(newAccountModel, sipProfile);

            IAccountManager accountManager = (IAccountManager) ServiceManager.getInstance().getManager("account");
            // The result decides whether favorites are imported; mOldAccount is assigned on the
            // next line either way.
            isImported = accountManager.updateAccount(newAccountModel);
            mOldAccount = newAccountModel;
        }

        return isImported;
    }

    private void importFavorites() {
        List<TmpFavoriteModel> oldFavorites = getOldFavorites();
        saveOldFavorites(oldFavorites);
    }

    private void saveOldFavorites(List<TmpFavoriteModel> oldFavorites){
        // An empty list leaves the current account untouched.
        if(!oldFavorites.isEmpty()) {
            ServiceManager serviceManager = ServiceManager.getInstance();

            // set the imported account as current while saving favorites
            IAccountManager accountManager = (IAccountManager) serviceManager.getManager("account");
            accountManager.setCurrentAccount(mOldAccount);

            IContactsManager contactsManager = (IContactsManager) serviceManager.getManager("contacts");
            for (TmpFavoriteModel oldFavorite: oldFavorites){
                ContactModel contactModel = contactsManager.getContact(oldFavorite.contactId, oldFavorite.lookupKey);
                contactsManager.addContactToFavorites(contactModel);
            }
            // clean up by manager
            accountManager.setCurrentAccount(null);
        }
    }

    //region Reading data from the old database methods

    private static final String FAV_TABLE = "favorites";
    private static final String FAV_ID_COLUMN = "contact_id";
    private static final String FAV_LOOKUP_COLUMN = "lookup";

    private List<TmpFavoriteModel> getOldFavorites(){
        List<TmpFavoriteModel> favoriteModels = new ArrayList<>();

        String database = getOldDatabasePath();
        if(!TextUtils.isEmpty(database)){
            // Opened read-only and closed in the finally block; the file itself is removed later
            // by removeOldDatabase.
            SQLiteDatabase db = SQLiteDatabase.openDatabase(database, null, SQLiteDatabase.OPEN_READONLY);
            if(db != null){
                Cursor cursor = null;
                try {
                    cursor = db.query(FAV_TABLE, null, null, null, null, null, null);
                    if ((cursor != null)) {
                        while(cursor.moveToNext()) {
                            // Rows with a null lookup key, or a table without a contact_id column,
                            // add nothing; each kept row becomes one TmpFavoriteModel.
                            String lookupKey = cursor.getString(cursor.getColumnIndex(FAV_LOOKUP_COLUMN));
                            if (lookupKey != null) {
                                long contactId;
                                int favColumnIndex = cursor.getColumnIndex(FAV_ID_COLUMN);
                                if(favColumnIndex != -1){
                                    contactId = cursor.getLong(favColumnIndex);
                                    favoriteModels.add(new TmpFavoriteModel(lookupKey, contactId));
                                }
                            }
                        }
                    }
                } finally {
                    db.close();
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }

        return favoriteModels;
    }

    /**
     * Holds one row of the old favorites table: the lookup key and contact id used to fetch the
     * contact again.
     */
    private class TmpFavoriteModel {
        private String lookupKey;
        private long contactId;

        private TmpFavoriteModel(String lookupKey, long contactId) {
            this.lookupKey = lookupKey;
            this.contactId = contactId;
        }
    }

    //endregion

    //region Reading methods
    private String getOldDatabasePath(){
        // Returns null when the file is missing, which isMigrationNeeded and getOldFavorites both
        // treat as no old data.
        String databasePath = null;
        File databaseFile = mContext.getDatabasePath(OLD_DATABASE_NAME);
        if(databaseFile != null && databaseFile.exists()){
            databasePath = databaseFile.getAbsolutePath();
        }
        return databasePath;
    }

    private void removeOldDatabase(){
        mContext.deleteDatabase(OLD_DATABASE_NAME);
    }

    private SipProfile getResAccount(){
        SipProfile savedSipProfile = null;
        Cursor c = mContext.getContentResolver().query(SipProfile.ACCOUNT_URI, null, null, null, null);
        if (c != null) {
            try {
                // Only the first row is used. Any exception while building the profile is logged
                // and null is returned, so importAccount reports false and no favorites are read.
                if (c.moveToFirst()) {
                    savedSipProfile = new SipProfile(c);
                }
            } catch (Exception e) {
                OomaLog.e("An error occurred during retrieving old profile... " + e.getMessage());
            } finally {
                c.close();
            }
        }
        return savedSipProfile;
    }
    //endregion

    //region Interfaces
    public interface MigrationListener {
        void onMigrationStarted();
        void onMigrationCompleted(AccountModel newAccount);
    }
    //endregion
}

/*
 * Stores model strings in one SharedPreferences file, each row keyed by its namespace followed by
 * a numeric id, such as accounts0 or accounts1. A counter per namespace, kept under the namespace
 * plus "-lastid", holds the next id to hand out. insertData writes at that counter and then
 * advances it, deleteData steps it back when the newest id is removed, and deleteAllData removes
 * it along with the rows. getAllData rebuilds the id-to-data map by stripping the namespace prefix
 * from matching keys. Filtered reads are not offered here and throw.
 */
package com.dortevik.android.asl.managers.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.dortevik.android.asl.managers.interfaces.IModelStorageInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of {@link com.dortevik.android.asl.managers.interfaces.IModelStorageInterface} based on SharedPreferences
 */
public class ModelStorageSharedPrefs implements IModelStorageInterface {

    /**
     * Created lazily by getInstance from the first context passed in; later calls return it and
     * ignore their context until clearInstance drops it.
     */
    private static ModelStorageSharedPrefs mInstance;

    private static final String SHARED_PREFS_SECTION = "modelstorage";

    /**
     * Suffix of the counter key; getAllData uses it to tell the counter apart from data rows.
     */
    private static final String SHARED_PREFERENCES_LAST_ID = "lastid";

    private SharedPreferences mSharedPreferences;

    public ModelStorageSharedPrefs(Context currentContext) {
        // Multi-process mode so that other processes see the same data
        mSharedPreferences = currentContext.getSharedPreferences(SHARED_PREFS_SECTION, Context.MODE_MULTI_PROCESS);
    }

    public static ModelStorageSharedPrefs getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ModelStorageSharedPrefs(context);
        }
        return mInstance;
    }

    @Override
    public boolean insertData(String data, String namespace) {
        // A namespace with no counter yet starts at 0, so its first row is stored as namespace
        // plus "0".
        int lastID = mSharedPreferences.getInt(getLastIdFieldForClass(namespace), 0);
        SharedPreferences.Editor sharedPrefsEditor = mSharedPreferences.edit();
        // Save data under the current last id
        sharedPrefsEditor.putString(namespace + lastID, data);
        // Update last id
        sharedPrefsEditor.putInt(getLastIdFieldForClass(namespace), ++lastID);
        // The row and the advanced counter go out in one commit, and its success flag is the
        // result; the new id itself is not returned.
        return sharedPrefsEditor.commit();
    }

    @Override
    public boolean insertData(ArrayList<String> data, String namespace) {
        return false;
    }

    @Override
    public String getData(int id, String namespace) {
        // Null when no row exists under that id.
        return mSharedPreferences.getString(namespace + id, null);
    }

    @Override
    public boolean updateData(Integer id, String data, String namespace) {
        // Writes straight to the key without touching the counter, so an id that was never
        // inserted is simply created.
        return mSharedPreferences.edit().putString(namespace + id, data).commit();
    }

    @Override
    public boolean updateAllData(ArrayList<String> data, String namespace) {
        return false;
    }

    @Override
    public boolean deleteData(Integer id, String namespace) {
        // Example: with the counter at 3 (ids 0 to 2 used), deleting 2 sets it to 2 so the next
        // insert reuses accounts2; deleting 1 leaves it at 3 and a gap at id 1.
        int lastID = mSharedPreferences.getInt(getLastIdFieldForClass(namespace), 0);
        SharedPreferences.Editor sharedPreferences = mSharedPreferences.edit();
        // Step the last id back if the removed id is the last one handed out
        if (lastID - 1 == id) {
            sharedPreferences.putInt(getLastIdFieldForClass(namespace), --lastID);
        }
        sharedPreferences.remove(namespace + id);
        return sharedPreferences.commit();
    }

    @Override
    public HashMap<Integer, String> getAllData(String namespace) {
        HashMap<Integer, String> resultArray = new HashMap<Integer, String>();
        // Holds every key in the file, across all namespaces, so each one is filtered by prefix
        // below.
        Map<String, ?> keys = mSharedPreferences.getAll();
        for (Map.Entry<String, ?> entry : keys.entrySet()) {
            // The counter key, such as accounts-lastid, also starts with the namespace and must be
            // skipped.
            if (entry.getKey().startsWith(namespace) && !entry.getKey().endsWith(SHARED_PREFERENCES_LAST_ID)) {
                String tmpData = entry.getValue().toString();
                // Whatever follows the prefix is the id, so the key accounts12 yields 12.
                Integer id = Integer.parseInt(entry.getKey().substring((namespace).length()));
                resultArray.put(id, tmpData);
            }
        }
        return resultArray;
    }

    @Override
    public HashMap<Integer, String> getAllDataFiltered(String namespace, Map<String, String> conditions) {
        throw new UnsupportedOperationException("This method is not applicable for SharedPreferences storage.");
    }

    @Override
    public boolean deleteAllData(String namespace) {
        int writeCount = 0;
        Map<String, ?> keys = mSharedPreferences.getAll();
        SharedPreferences.Editor sharedPreferencesEditor = mSharedPreferences.edit();
        for (Map.Entry<String, ?> entry : keys.entrySet()) {
            // The counter key matches the prefix too, so it is removed and the next insert
            // restarts at id 0.
            if (entry.getKey().startsWith(namespace)) {
                sharedPreferencesEditor.remove(entry.getKey());
                writeCount++;
            }
        }
        boolean result = false;
        // With nothing matched no commit is made and false is returned, even though the namespace
        // is already empty.
        if (writeCount > 0) {
            result = sharedPreferencesEditor.commit();
        }
        return result;
    }

    @Override
    public boolean deleteData(ArrayList<Integer> ids, String namespace) {
        return false;
    }

    private String getLastIdFieldForClass(String namespace) {
        // For the namespace accounts this gives accounts-lastid.
        StringBuilder outputBuilder = new StringBuilder(namespace);
        return outputBuilder.append("-").append(SHARED_PREFERENCES_LAST_ID).toString();
    }

    /**
     * The next getInstance builds a fresh instance from the context it receives.
     */
    public static synchronized void clearInstance() {
        mInstance = null;
    }
}

package com.dortevik.android.asl.managers.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dortevik.android.asl.managers.interfaces.IModelStorageInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implementation of {@link IModelStorageInterface} based on SQLite database
 */
public class ModelStorageSQLite extends SQLiteOpenHelper implements IModelStorageInterface {

	private static final String DATABASE_NAME = "ooma_asl_data.db";
	private static ModelStorageSQLite mInstance;
	private static final String TABLE_PREFIX = "modelstorage";
	private static final String TABLE_COLUMN_ID = "id";
	private static final String TABLE_COLUMN_DATA = "data";
	private static final String TABLE_COLUMN_CLASS = "class";

	private static SQLiteDatabase mDatabase;

	private AtomicInteger mOpenCounter = new AtomicInteger();

	private static final int CURRENT_DB_SCHEMA = 1;

	/**
	 * Construct an instance of the helper.
	 * @param currentContext Application context
	 */
	public ModelStorageSQLite(Context currentContext) {
		super(currentContext, DATABASE_NAME, null, CURRENT_DB_SCHEMA);
	}

	/**
	 * Get database which should be used to communicate with database.
	 * If database does not exist - create new instance of database
	 * Please note, when you would call this method - you must explicitly call closeDatabase() after you finish all
	 * the database-work
	 */
	public SQLiteDatabase getDatabase() {
		synchronized (this) {
			// The counter is incremented on every call and never decremented, so
			// getWritableDatabase() runs only on the first call. Every later call returns the same
			// static connection.
			if (mOpenCounter.incrementAndGet() == 1) {
				// Opening new database
				mDatabase = this.getWritableDatabase();
			}
			return mDatabase;
		}
	}

	public void closeDatabase() {
		// The shared connection is kept open
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {

	}

	/**
	 * Get SQLite table name for some class name
	 *
	 * @param className Name of the class (or a namespace)
	 * @return table name
	 */
	private String getTableName(String className) {
		// Dots become underscores so a qualified name can be used as a bare SQL identifier, e.g.
		// "a.b.Foo" becomes "modelstoragea_b_Foo". The name is concatenated unquoted into SQL, so
		// spaces or other punctuation in a namespace make the statements fail.
		return TABLE_PREFIX + className.replace(".", "_");
	}

	/**
	 * Create table in SQLite DB with necesary fields
	 * Note: Names with space are not allowed
	 *
     */
	private synchronized void createDB(String tableName){
		SQLiteDatabase db = getDatabase();
		synchronized (this) {
			// The table keeps its own class column, and every query also filters on it, so a row
			// is only visible under the namespace it was written with.
			db.execSQL(
					"CREATE TABLE IF NOT EXISTS " + getTableName(tableName)
							+ " (" + TABLE_COLUMN_ID + " integer primary key AUTOINCREMENT, " + TABLE_COLUMN_DATA + " text, " + TABLE_COLUMN_CLASS + " text)");
		}
		closeDatabase();
	}

	/**
	 *
	 * @param context Application Context
     * @param storageItemType will be used for table name when creating the DB
     */
	public static synchronized ModelStorageSQLite getInstance(Context context, String storageItemType) {
		if (mInstance == null) {
			mInstance = new ModelStorageSQLite(context);
		}
		// CREATE TABLE IF NOT EXISTS makes this repeat harmless. Later calls derive the table from
		// their namespace argument, so it must equal the storageItemType used here.
		mInstance.createDB(storageItemType); //We should call this on every class name request because table might not have been created yet
		return mInstance;
	}

	@Override
	public boolean insertData(String data, String namespace) {
		boolean result = false;
		SQLiteDatabase db = getDatabase();

		ContentValues contentValues = new ContentValues();
		contentValues.put(TABLE_COLUMN_DATA, data);
		contentValues.put(TABLE_COLUMN_CLASS, namespace);

		synchronized (this) {
			long insertResultID = db.insert(getTableName(namespace), null, contentValues);
			// insert() returns -1 on failure and the new rowid otherwise, so a positive value
			// means the row was written.
			if (insertResultID > 0) {
				result = true;
			}
		}
		closeDatabase();
		return result;
	}

	/**
	 * Batch version of the method
     */
	@Override
	public boolean insertData(ArrayList<String> data, String namespace) {
		boolean isAllInserted = true;
		SQLiteDatabase db = getDatabase();
		synchronized (this) {
			// All rows go in one transaction. Stopping at the first failed insert leaves it
			// unmarked, so endTransaction() rolls back every row of the batch.
			db.beginTransaction();
			ContentValues contentValues = new ContentValues();
			for (int i = 0, size = data.size(); i < size; i++) {
				contentValues.put(TABLE_COLUMN_DATA, data.get(i));
				contentValues.put(TABLE_COLUMN_CLASS, namespace);

				if (db.insert(getTableName(namespace), null, contentValues) != -1) {
					// AND-ing with true leaves the flag unchanged, so only a failure can clear it.
					isAllInserted &= true;
				} else {
					isAllInserted &= false;
					break;
				}
			}
			if (isAllInserted) {
				db.setTransactionSuccessful();
			}
			db.endTransaction();
		}
		closeDatabase();


		return isAllInserted;
	}

	@Override
	public String getData(int id, String namespace) {
		String result = null;
		SQLiteDatabase db = getDatabase();
		synchronized (this) {
			Cursor res =  db.rawQuery("SELECT * FROM " + getTableName(namespace)
					+ " WHERE " + TABLE_COLUMN_ID + " = ? AND " + TABLE_COLUMN_CLASS + " = ?",
					new String[]{Integer.toString(id), namespace});
			if (res.moveToFirst()) {
				result = res.getString(res.getColumnIndex(TABLE_COLUMN_DATA));
			}
			res.close();
		}
		closeDatabase();
		return result;
	}

	@Override
	public boolean updateData(Integer id, String data, String namespace) {
		int result;
		SQLiteDatabase db = getDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put(TABLE_COLUMN_DATA, data);
		synchronized (this) {
			result = db.update(getTableName(namespace), contentValues, "id= ? AND " + TABLE_COLUMN_CLASS + "= ? ", new String[]{Integer.toString(id), namespace});
		}
		closeDatabase();
		return (result > 0);
	}

	/**
	 * Delete all stored rows of the namespace and insert the passed data instead
     */
	@Override
	public boolean updateAllData(ArrayList<String> data, String namespace) {
		boolean isAllInserted = true;
		SQLiteDatabase db = getDatabase();

		synchronized (this) {
			db.beginTransaction();
			ContentValues contentValues = new ContentValues();

			String tableName = getTableName(namespace);

			// The old rows and the new ones share a single transaction, so readers never see the
			// namespace half replaced.
			db.delete(tableName, TABLE_COLUMN_CLASS + " = ? ", new String[]{namespace});

			// A failed insert rolls the delete back too, so the old rows stay. An empty data list
			// commits the delete alone.
			for (int i = 0, size = data.size(); i < size; i++) {
				contentValues.put(TABLE_COLUMN_DATA, data.get(i));
				contentValues.put(TABLE_COLUMN_CLASS, namespace);

				isAllInserted = (db.insert(tableName, null, contentValues) != -1);

				if (!isAllInserted) {
					break;
				}
			}
			if (isAllInserted) {
				db.setTransactionSuccessful();
			}
			db.endTransaction();
		}
		closeDatabase();

		return isAllInserted;
	}

	@Override
	public boolean deleteData(Integer id, String namespace) {
		int result;
		SQLiteDatabase db = getDatabase();
		synchronized (this) {
			result = db.delete(getTableName(namespace), TABLE_COLUMN_ID + " = ? AND " + TABLE_COLUMN_CLASS + " = ? ", new String[]{Integer.toString(id), namespace});
		}
		closeDatabase();
		return (result > 0);
	}

	/**
	 * Delete the rows with the given ids in the namespace
     */
	@Override
	public boolean deleteData(ArrayList<Integer> ids, String namespace) {
		int result = 0;
		SQLiteDatabase db = getDatabase();
		synchronized (this) {
			db.beginTransaction();
			String whereClause = TABLE_COLUMN_ID + " = ? AND " + TABLE_COLUMN_CLASS + " = ? ";
			for (int i = 0, size = ids.size(); i < size; i++) {
				result += db.delete(getTableName(namespace), whereClause, new String[]{Integer.toString(ids.get(i)), namespace});
			}
			// Batch delete always commits. It returns true if any of the ids matched a row, even
			// when others did not.
			db.setTransactionSuccessful();
			db.endTransaction();
		}

		closeDatabase();
		return (result > 0);
	}

	@Override
	public HashMap<Integer, String> getAllData(String namespace) {
		HashMap<Integer, String> resultArray = new HashMap<Integer, String>();
		SQLiteDatabase db = getDatabase();
		synchronized (this) {
			Cursor res =  db.rawQuery("SELECT * FROM " + getTableName(namespace)
					+ " WHERE " + TABLE_COLUMN_CLASS + " = ?", new String[]{namespace});
			while (res.moveToNext()) {
				int id = res.getInt(res.getColumnIndex(TABLE_COLUMN_ID));
				String data = res.getString(res.getColumnIndex(TABLE_COLUMN_DATA));
				resultArray.put(id, data);
			}
			res.close();
		}
		closeDatabase();
		return resultArray;
	}

	@Override
	public Map<Integer, String> getAllDataFiltered(String namespace, Map<String, String> conditions) {
		// A LinkedHashMap keeps the rows in cursor order.
		Map<Integer, String> resultArray = new LinkedHashMap<>();
		String whereClause = TABLE_COLUMN_CLASS + " = ?";
		// One argument for the namespace plus three LIKE patterns per condition, e.g. two conditions
		// give 7 arguments.
		String[] whereData = new String[1 + conditions.size() * 3];

		whereData[0] = namespace;

		int i = 1;
		for (Map.Entry<String, String> condition : conditions.entrySet()) {
			whereClause += " AND (" + TABLE_COLUMN_DATA + " LIKE ? OR " + TABLE_COLUMN_DATA + " LIKE ? OR " + TABLE_COLUMN_DATA + " LIKE ?)";
			// The patterns match a JSON-style unquoted value (number or boolean), followed by the
			// next field or the end of the object, and a quoted string value. For key ACTIVE and
			// value true they are %"ACTIVE":true,%, %"ACTIVE":true}% and %"ACTIVE":"true"%, so value
			// 1 does not match 10. A % or _ inside a key or value acts as a wildcard.
			whereData[i++] = "%\"" + condition.getKey() + "\":"  + condition.getValue() + ",%";
			whereData[i++] = "%\"" + condition.getKey() + "\":"  + condition.getValue() + "}%";
			whereData[i++] = "%\"" + condition.getKey() + "\":\"" + condition.getValue() + "\"%";
		}
		SQLiteDatabase db = getDatabase();
		synchronized (this) {
			Cursor res =  db.rawQuery("SELECT * FROM " + getTableName(namespace) + " WHERE " + whereClause, whereData);
			while (res.moveToNext()) {
				int id = res.getInt(res.getColumnIndex(TABLE_COLUMN_ID));
				String data = res.getString(res.getColumnIndex(TABLE_COLUMN_DATA));
				resultArray.put(id, data);
			}
			res.close();
		}
		closeDatabase();
		return resultArray;
	}

	@Override
	public boolean deleteAllData(String namespace) {
		boolean result = false;
		SQLiteDatabase db = getDatabase();

		synchronized (this) {
			db.beginTransaction();

			// Returns false when the namespace had no rows, even though the transaction commits.
			result = (db.delete(getTableName(namespace), TABLE_COLUMN_CLASS + " = ? ", new String[]{namespace})) > 0;

			db.setTransactionSuccessful();
			db.endTransaction();
		}
		closeDatabase();
		return result;
	}

	/**
	 * The helper's connection, the static mDatabase, is closed and the helper dropped, so the next
	 * getInstance() builds a new helper that opens its own.
	 */
	public static synchronized void clearInstance() {
		if (mInstance != null) {
			mInstance.close();
		}
		mInstance = null;
	}
}

/*
 * Process-wide singleton that reads and writes an existing SQLite database at a fixed path under
 * /data/system. It opens the file directly instead of through the helper's getWritableDatabase.
 * openDataBase must run before any insert, update, delete or query, since all of them use
 * mDataBase. checkDataBase can be called first to see whether the file exists. onCreate and
 * onUpgrade are empty, so this helper never creates or migrates a schema. The single-column query
 * overload builds on the cursor query and collects the values into a list.
 */
package com.samsung.dct.sta.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;

public class EnterpriseDBAdapter extends SQLiteOpenHelper {
	/**
	 * The context from the first call is kept; later calls with other contexts get the same
	 * instance.
	 */
	private static EnterpriseDBAdapter mDBAdapter;
	private static String DB_PATH = "/data/system/";
	private static String DB_NAME = "enterprise.db";
	private SQLiteDatabase mDataBase;
	private final Context mContext;
	private static final int DB_VERSION = 1;

	private EnterpriseDBAdapter(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.mContext = context;
	}

	/**
	 * synchronized so that concurrent first calls create only one instance.
	 */
	public synchronized static EnterpriseDBAdapter getDBAdapterInstance(
			Context context) {
		if (mDBAdapter == null) {
			mDBAdapter = new EnterpriseDBAdapter(context);
		}
		return mDBAdapter;
	}

	/**
	 * Reports only whether the file exists; it does not open the database or check its contents.
	 */
	public boolean checkDataBase() {
		boolean checkdb = false;
		try {
			String myPath = DB_PATH + DB_NAME;
			File dbfile = new File(myPath);
			checkdb = dbfile.exists();
		} catch (SQLiteException e) {
			System.out.println("Database doesn't exist");
		}
		return checkdb;
	}

	public void openDataBase() throws SQLException {
		String mPath = DB_PATH + DB_NAME;
		mDataBase = SQLiteDatabase
				.openDatabase(mPath, null, SQLiteDatabase.OPEN_READWRITE);
		// SQLite turns on foreign-key enforcement per connection, so it is set on every open, and
		// only when the connection is writable.
		if( false == mDataBase.isReadOnly()) {
			mDataBase.execSQL("PRAGMA foreign_keys=ON;");
		}
	}

	/**
	 * Closes the directly opened connection first, then anything the helper itself opened.
	 */
	public synchronized void close() {
		if (mDataBase != null)
			mDataBase.close();
		super.close();

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	// Insert and Update and Delete records in the Database
	public long insertRecordsInDB(String tableName, String nullColumnHack,
			ContentValues initialValues) {
		return mDataBase.insert(tableName, nullColumnHack, initialValues);
	}

	public boolean updateRecordInDB(String tableName,
			ContentValues initialValues, String whereClause, String[] whereArgs) {
		// True when at least one row changed. updateRecordsInDB gives the exact count instead.
		return mDataBase.update(tableName, initialValues, whereClause,
				whereArgs) > 0;
	}

	// Update and return the number of rows affected
	public int updateRecordsInDB(String tableName,
			ContentValues initialValues, String whereClause, String[] whereArgs) {
		return mDataBase.update(tableName, initialValues, whereClause,
				whereArgs);
	}

	public int deleteRecordInDB(String tableName, String whereClause,
			String[] whereArgs) {
		// Returns the number of rows deleted; a null whereClause deletes every row.
		return mDataBase.delete(tableName, whereClause, whereArgs);
	}

	// Fetch records from DataBase
	public Cursor query(String tableName, String[] columns, String selection,
			String[] selectionArgs) {
		// No grouping, having or ordering is applied, so row order is whatever SQLite returns.
		return mDataBase.query(tableName, columns, selection, selectionArgs,
				null, null, null);
	}

	public ArrayList<String> query(String tableName, String column,
			String selection, String[] selectionArgs) {
		String[] columns = { column };

		ArrayList<String> result = new ArrayList<String>();
		Cursor cursor = null;
		try {
			cursor = query(tableName, columns, selection, selectionArgs);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					// NULL values are skipped, so the list can be shorter than the row count. Rows
					// "a", NULL, "b" give ["a", "b"].
					if (!cursor.isNull(0)) {
						result.add(cursor.getString(0));
					}
				}
			}
		} finally {
			// The cursor is closed even when iteration throws.
			if (cursor != null) {
				cursor.close();
			}
		}

		return result;
	}

}

/*
 * Gives shared access to an enterprise SQLite database at a fixed system path, with thin wrappers
 * for insert, update, delete and query. getDBAdapterInstance hands out one process-wide instance.
 * Callers must call openDataBase before any record method, since those all use the connection it
 * stores, and close releases both that connection and the helper's own handle. The single-column
 * query collects the non-null values of one column into a list.
 */
package com.samsung.dct.sta.utils;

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

	// System directory holding the enterprise database.
	private static String DB_PATH = "/data/system/";

	/**
	 * Joined with DB_PATH for direct file access and also passed to the helper as its database
	 * name.
	 */
	private static String DB_NAME = "enterprise.db";

	private SQLiteDatabase mDataBase;
	private final Context mContext;
	private static EnterpriseDBAdapter mDBAdapter;
	private static final int DB_VERSION = 1;

	/**
	 * Constructor. Keeps a reference to the passed context.
	 * 
	 * @param context
	 */
	private EnterpriseDBAdapter(Context context) {

		super(context, DB_NAME, null, DB_VERSION);
		this.mContext = context;
	}

	/**
	 * Synchronized so concurrent first calls build one instance; later calls ignore their context
	 * and get the first one.
	 */
	public static synchronized EnterpriseDBAdapter getDBAdapterInstance(
			Context context) {
		if (mDBAdapter == null) {
			mDBAdapter = new EnterpriseDBAdapter(context);
		}

		return mDBAdapter;
	}

	/**
	 * Returns true if the database exist otherwise returns false
	 */
	public boolean checkDataBase() {
		boolean checkdb = false;
		try {
			String myPath = DB_PATH + DB_NAME;
			File dbfile = new File(myPath);
			// Checks only that the file exists at the fixed path, not that it opens or holds a
			// valid database.
			checkdb = dbfile.exists();
		} catch (SQLiteException e) {
			System.out.println("Database doesn't exist");
		}
		return checkdb;
	}

	public void openDataBase() throws SQLException {

		String myPath = DB_PATH + DB_NAME;
		mDataBase = SQLiteDatabase.openDatabase(myPath, null,
				SQLiteDatabase.OPEN_READWRITE);

		if (!mDataBase.isReadOnly()) {
			// SQLite turns foreign-key enforcement off on each new connection, so it is switched
			// on every time the database is opened.
			mDataBase.execSQL("PRAGMA foreign_keys=ON;");
		}
	}

	@Override
	public synchronized void close() {

		if (mDataBase != null)
			mDataBase.close();

		super.close();
	}

	/**
	 * openDataBase opens the file by path, not through getWritableDatabase, so these callbacks do
	 * not run for that connection.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
	
	public long insertRecordsInDB(String tableName,
	            String nullColumnHack, ContentValues initialValues){
		return mDataBase.insert(tableName, nullColumnHack, initialValues);
	}
	
	public boolean updateRecordInDB(String tableName, ContentValues initialValues,
	        String whereClause, String[] whereArgs) {
		
	    // True when at least one row changed; updateRecordsInDB returns the count instead.
	    return mDataBase.update(tableName, initialValues, whereClause, whereArgs) > 0;
	}

	public int updateRecordsInDB(String tableName, ContentValues initialValues,
	        String whereClause, String[] whereArgs) {
		return mDataBase.update(tableName, initialValues, whereClause, whereArgs);
	}
	
	public int deleteRecordInDB(String tableName, String whereClause,String[] whereArgs) {
		return mDataBase.delete(tableName, whereClause, whereArgs);
	}

	public Cursor query(String tableName, String[] columns,
			String selection, String[] selectionArgs) {
		return mDataBase.query(tableName, columns, selection,
				selectionArgs, null, null, null);
	}
	
	public ArrayList<String> query(String tableName, String column, String selection,String[] selectionArgs) {
		String[] columns = {column};
		ArrayList<String> iccids = new ArrayList<>();
		Cursor cursor = null; 
		try {		
			cursor = query(tableName, columns, selection, selectionArgs);
			if(cursor!=null) {
				while(cursor.moveToNext()) {
					// Null values are skipped, so the list can be shorter than the number of rows.
					if(!cursor.isNull(0)){
						iccids.add(cursor.getString(0));
					}
				}
			}			
		} catch (Exception ex) {
			// pass the failure on to the caller
			throw ex;
		} finally{
			// Closed in finally so the cursor is released even when the query or the loop throws.
			if(cursor!=null)cursor.close();
		}
		
		return iccids;
	}
}

package com.samsung.dct.sta.reporting;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.samsung.dct.sta.storage.RMDatabaseHelper;
import com.samsung.dct.sta.utils.DeviceUtils;
import com.samsung.dct.sta.utils.Log;
import com.samsung.dct.sta.utils.NewFileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ReportingProvider extends ContentProvider {

    static final String TAG = "ReportingProvider";

    private static final String PACKAGE_NAME ="com.samsung.dct.consumerretailagent.h";

    private static final String AUTHORITY = PACKAGE_NAME;

    public static final Uri CONTENT_URI = Uri.parse("content://" +
            AUTHORITY + "/files");
    public static final String KEY_ID = "_id";
    public static final String KEY_MIMETYPE = "_mimetype";
    public static final String KEY_DATA = "_data";
    public static final String KEY_STARTTIME = "_starttime";
    public static final String KEY_ENDTIME = "_endtime";

    public final static int DATA_COLUMN = 1;

    public final static int MIMETYPE_COLUMN = 2;

    private static final String DATABASE_TABLE = "sessions";

    public static final String SESSIONS_DIR = "sessions";
    public static final String SESSIONS_FILE_BASE = "Session";
    public static final String SESSIONS_FILE_EXT = ".txt";

    private static HashMap<String, String> sessions_list_projection_map;
    private RMDatabaseHelper mDbH;

    private String mSessionsDirpath;
    private SQLiteDatabase retailmodeDB;

    private static final UriMatcher uriMatcher;
    public static final int ALLROWS = 1;
    public static final int SINGLE_ROW = 2;

    static {
        // Any other URI yields NO_MATCH; "#" matches only a numeric segment, so files/7 is
        // SINGLE_ROW.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, "files", ALLROWS);
        uriMatcher.addURI(AUTHORITY, "files/#", SINGLE_ROW);

        sessions_list_projection_map = new HashMap<String, String>();
        sessions_list_projection_map.put(KEY_ID, KEY_ID);
        sessions_list_projection_map.put(KEY_DATA, KEY_DATA);
        sessions_list_projection_map.put(KEY_MIMETYPE, KEY_MIMETYPE);
        sessions_list_projection_map.put(KEY_STARTTIME, KEY_STARTTIME);
        sessions_list_projection_map.put(KEY_ENDTIME, KEY_ENDTIME);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        Log.d(TAG, "uri : " + uri);
        Log.d(TAG, "mode : " + mode);
        if (uriMatcher.match(uri) != SINGLE_ROW) {
            Log.e(TAG, "Unknown URL " + uri);
            throw new FileNotFoundException();
        }
        String path = uri.getPathSegments().get(1);
        path = SESSIONS_FILE_BASE + path + SESSIONS_FILE_EXT;
        File file = new File(mSessionsDirpath, path);
        ParcelFileDescriptor pfdFile = null;

        Log.d(TAG, "openFile: " + file.getAbsolutePath());
        // Read-only is the default for "r" and any mode string not listed below; "w" and "rw"
        // create the file without truncating it.
        int imode = ParcelFileDescriptor.MODE_READ_ONLY;

        if ("w".equals(mode)) {
            imode = ParcelFileDescriptor.MODE_WRITE_ONLY
                    | ParcelFileDescriptor.MODE_CREATE;
        } else if ("rw".equals(mode)) {
            imode = ParcelFileDescriptor.MODE_READ_WRITE
                    | ParcelFileDescriptor.MODE_CREATE;
        } else if ("rwt".equals(mode)) {
            imode = ParcelFileDescriptor.MODE_READ_WRITE
                    | ParcelFileDescriptor.MODE_CREATE
                    | ParcelFileDescriptor.MODE_TRUNCATE;
        }
        try {
            pfdFile = ParcelFileDescriptor.open(file, imode);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Error finding: " + file.getAbsolutePath() + "\n"
                    + e.toString());
        }
        // An open failure is logged and then surfaced as a plain FileNotFoundException.
        if (pfdFile == null) {
            throw new FileNotFoundException();
        }
        return pfdFile;
    }

    @Override
    public boolean onCreate() {

        mSessionsDirpath = getContext().getFilesDir().getPath()+ File.separator + SESSIONS_DIR;
        mDbH = RMDatabaseHelper.getInstance(getContext());
        retailmodeDB = mDbH.getWritableDatabase();
        // Startup fails when no writable database is returned.
        return (retailmodeDB == null) ? false : true;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        Log.d(TAG, "delete");
        int count = 0;
        int uriType = uriMatcher.match(uri);
        SQLiteDatabase sqlDB = mDbH.getWritableDatabase();
        String id;
        switch (uriType) {
            case SINGLE_ROW:
                id = uri.getPathSegments().get(1);
                // Files are deleted before the rows because deleteFiles finds the session ids by
                // querying those rows. For a single row the caller's where clause is ignored.
                deleteFiles(KEY_ID + "=" + id, null);
                count = sqlDB.delete(DATABASE_TABLE, KEY_ID + "=" + id, null);
                break;
            case ALLROWS:
                Log.d(TAG, "ALLROWS");
                deleteFiles(where, whereArgs);
                count = sqlDB.delete(DATABASE_TABLE, where, whereArgs);
                break;
            // An unmatched URI deletes nothing and returns 0, but observers are still notified.
            default:
                Log.e(TAG, "Unknown URL " + uri);
                break;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        Log.d(TAG, "getType");
        // return the mimetype from the session db (set in insert stmt)
        String[] projection = new String[] { KEY_MIMETYPE };
        // Goes through this provider's own query, so for an ALLROWS URI the first row in _id DESC
        // order (the highest id) supplies the type; null when no row matches.
        Cursor c = query(uri, projection, null, null, null);
        String mimetype = null;
        try {
            if (c.moveToFirst()) {
                mimetype = c.getString(c.getColumnIndexOrThrow(KEY_MIMETYPE));
            }
        } finally {
            c.close();
        }
        return mimetype;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Log.d(TAG, "insert");
        Uri rowUri = null;
        ContentValues cv = null;
        String filepath;

        // Works on a copy so the caller's values are left unchanged; a missing mimetype defaults
        // to "plain/text".
        if (values == null) {
            cv = new ContentValues();
        } else {
            cv = new ContentValues(values);
        }

        if (!cv.containsKey(KEY_MIMETYPE)) {
            cv.put(KEY_MIMETYPE, "plain/text");
        }

        // Start and end times are reformatted by DeviceUtils before storing.
        if (values != null && values.containsKey(KEY_STARTTIME)) {
            String startTime = DeviceUtils.getDBFormattedTime(values.getAsString(KEY_STARTTIME));
            cv.put(KEY_STARTTIME, startTime);
        }
        if (values != null && values.containsKey(KEY_ENDTIME)) {
            String endTime = DeviceUtils.getDBFormattedTime(values.getAsString(KEY_ENDTIME));
            cv.put(KEY_ENDTIME, endTime);
        }
        // SQLiteDatabase.insert returns -1 on failure, so only a positive id continues; "notnull"
        // is passed as the null-column hack for an empty insert.
        long rowId = retailmodeDB.insert(DATABASE_TABLE, "notnull", cv);
        if (rowId > 0) {
            rowUri = Uri.withAppendedPath(CONTENT_URI, "" + rowId);
            // Row 12 gets Session12.txt; if the file cannot be created, null is returned although
            // the row stays in the table.
            filepath = NewFileUtils.createFile(mSessionsDirpath, SESSIONS_FILE_BASE + rowId + SESSIONS_FILE_EXT);
            if (filepath == null) {
                rowUri = null;
            } else {
                Log.d(TAG, "created session file " + filepath);
                cv.put(KEY_DATA, filepath);
                // Writes the file path into the new row's _data column; the other values in cv are
                // written again along with it.
                update(rowUri, cv, null, null);
                getContext().getContentResolver().notifyChange(rowUri, null);
            }
        } else {
            Log.e(TAG, "failed to get row ID");
        }
        return rowUri;
    }

    @Override
    public Cursor query(Uri url, String[] projection, String selection,
            String[] selectionArgs, String sortorder) {

        Log.d(TAG, "query : " + url.toString());
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String sessionId;
        int uriType = uriMatcher.match(url);
        switch (uriType) {
            case ALLROWS:
                qb.setTables(DATABASE_TABLE);
                break;
            case SINGLE_ROW:
                qb.setTables(DATABASE_TABLE);
                sessionId = url.getPathSegments().get(1);
                // The id is combined by the builder with any caller selection using AND.
                qb.appendWhere(KEY_ID + "=" + sessionId);
                break;
            default:
                Log.e(TAG, "Unknown URL " + url);
                break;
        }
        // Without a sort order, rows come newest id first.
        String rowOrder = !TextUtils.isEmpty(sortorder) ? sortorder : KEY_ID + " DESC";
        Cursor cursor = qb.query(retailmodeDB, projection, selection,
                selectionArgs, null, null, rowOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), url);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where,
            String[] whereArgs) {

        Log.d(TAG, "update : " + uri.toString());
        int count = 0;
        int uriType = uriMatcher.match(uri);
        SQLiteDatabase sqlDB = mDbH.getWritableDatabase();
        String id;
        switch (uriType) {
            case ALLROWS:
                count = sqlDB.update(DATABASE_TABLE, values, where, whereArgs);
                break;
            case SINGLE_ROW:
                id = uri.getPathSegments().get(1);
                // For id 5 and where "x=1" the clause becomes "_id=5 AND (x=1)"; an empty where
                // leaves just "_id=5".
                count = sqlDB.update(DATABASE_TABLE, values, KEY_ID + "=" + id
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                        whereArgs);
                break;
            default:
                Log.e(TAG, "Unknown URL " + uri);
                break;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Removes the session file of every row matching where, looked up before the rows themselves
     * are deleted.
     */
    private void deleteFiles(String where, String[] whereArgs) {
        Log.d(TAG, "deleteFiles: where=" + where);
        Integer sessionId;
        ArrayList<Integer> sessionIds = getSessionIds(where, whereArgs);
        for (Iterator<Integer> iterator = sessionIds.iterator(); iterator
                .hasNext();) {
            sessionId = iterator.next();
            Log.d(TAG, "deleteFiles: sessionId=" + sessionId);
            deleteFileHelper(sessionId);
        }
    }

    private ArrayList<Integer> getSessionIds(String where, String[] whereArgs) {
        Log.d(TAG, "getSessionIds: where=" + where);
        ArrayList<Integer> sessionIds = new ArrayList<Integer>();
        String[] KEY_ID_COL = { KEY_ID };
        // Queries the ALLROWS URI so the where clause applies across the whole table; only the _id
        // column is read.
        Cursor cursor = query(ReportingProvider.CONTENT_URI, KEY_ID_COL, where,
                whereArgs, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (cursor.getColumnCount() > 0) {
                    Integer sessionId = cursor.getInt(0);
                    sessionIds.add(sessionId);
                }
            }
            cursor.close();
        } else {
            Log.e(TAG,
                    "getSessionIds: could not reload all saved session ids");
        }
        // Empty when nothing matches or the cursor is null.
        return sessionIds;
    }

    /**
     * Deletes Session<id>.txt only if it exists, is not a directory and is writable; a failed
     * delete is not reported.
     */
    public void deleteFileHelper(int sessionId) {
        File file = new File(mSessionsDirpath, SESSIONS_FILE_BASE
                + String.valueOf(sessionId) + SESSIONS_FILE_EXT);
        if (file.exists()) {
            if (!file.isDirectory() && file.canWrite()) {
                file.delete();
            }
        }
    }
}

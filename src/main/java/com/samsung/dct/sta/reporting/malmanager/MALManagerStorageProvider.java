/*
 * Exposes three SQLite tables (commands, data and reports) through a content provider, and ties
 * each row to one or two text files named after its row id. insert adds a row, creates that row's
 * files through NewFileUtils, then writes their paths back into the row with update. delete
 * removes the files before the rows, and openFile hands out descriptors on those files. Each data
 * row keeps two files, A and B, plus a column marking which one is the current output: mode "r"
 * opens the other one, "rwt" flips the marker first and opens the new output, and other modes open
 * the marked one. Every table operation uses the one writable database opened in onCreate, and the
 * private helpers reach it through the provider's own query and update.
 */
package com.samsung.dct.sta.reporting.malmanager;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.samsung.dct.sta.storage.RMDatabaseHelper;
import com.samsung.dct.sta.utils.Log;
import com.samsung.dct.sta.utils.NewFileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * Accepted URIs are a table URI or a table URI plus one numeric id. delete and query take both
 * forms; insert takes only table URIs; openFile, update and getType take only single-row URIs.
 */
public class MALManagerStorageProvider extends ContentProvider
{
    static final String LOG_TAG = "MALManagerStorageProvider";

    private static final String PACKAGE_NAME = "com.samsung.dct.consumerretailagent.h";
    /**
     * uriMatcher and all three content URIs are built from this value, so a URI with any other
     * authority matches nothing and lands in each method's default branch.
     */
    public static final String AUTHORITY = PACKAGE_NAME + "." + MALManagerStorageProvider.class.getSimpleName();
    /**
     * A command file name is base, row id, then extension; for example, row 7 gives
     * MALCommand7.txt, created once in the internal and once in the external command directory.
     */
    public static final String MALCOMMANDS_FILE_BASE = "MALCommand";
    public static final String MALCOMMANDS_FILE_EXT = ".txt";
    /**
     * Each data row owns two files in MALDATA_DIR; for example, row 3 gives MALData3A.txt and
     * MALData3B.txt.
     */
    public static final String MALDATA_FILE_BASE = "MALData";
    public static final String MALDATA_FILE_A_EXT = "A.txt";
    public static final String MALDATA_FILE_B_EXT = "B.txt";
    /**
     * Report row 5 maps to MALReport5.txt in MALREPORTS_DIR.
     */
    public static final String MALREPORTS_FILE_BASE = "MALReport";
    public static final String MALREPORTS_FILE_EXT = ".txt";

    /**
     * Codes returned by uriMatcher: odd values address a whole table, even values a single row
     * chosen by the numeric id in the path.
     */
    public static final int MALCOMMANDS_CMD = 1;
    public static final int MALCOMMANDS_CMD_SINGLE_ROW = 2;
    public static final int MALDATA_CMD = 3;
    public static final int MALDATA_CMD_SINGLE_ROW = 4;
    public static final int MALREPORTS_CMD = 5;
    public static final int MALREPORTS_CMD_SINGLE_ROW = 6;

    // Columns in COMMAND table
    public static final String MALCOMMANDS_ID = "_id";
    public static final String MALCOMMANDS_CODE = "_code";
    /**
     * Set by insert to the path that NewFileUtils.createFile returned for the internal command
     * file.
     */
    public static final String MALCOMMANDS_INTERNAL_FILEPATH = "_internal_filepath";
    /**
     * Set by insert to the path returned for the external command file; openFile only ever opens
     * the internal one.
     */
    public static final String MALCOMMANDS_EXTERNAL_FILEPATH = "_external_filepath";
    /**
     * insert supplies a default when this column is absent, and getType reads it back for
     * single-row URIs.
     */
    public static final String MALCOMMANDS_MIMETYPE = "_mimetype";
    public static final String MALCOMMANDS_MAL_HANDLE = "_mal_handle";
    // Columns in DATA table
    public static final String MALDATA_ID = "_id";
    /**
     * These two names serve twice: as column names for the A and B file paths, and as the marker
     * strings stored in MALDATA_OUTPUT_FILEPATH to say which file is the current output.
     */
    public static final String MALDATA_FILEPATH_A = "_filepath_A";
    public static final String MALDATA_FILEPATH_B = "_filepath_B";
    /**
     * Read as a marker equal to MALDATA_FILEPATH_A or MALDATA_FILEPATH_B, not as a path; insert
     * defaults it to A, and switchDataFile toggles it between the two.
     */
    public static final String MALDATA_OUTPUT_FILEPATH = "_output_filepath";
    public static final String MALDATA_MIMETYPE = "_mimetype";
    public static final String MALDATA_MAL_HANDLE = "_mal_handle";
    // Columns in REPORT table
    public static final String MALREPORTS_ID = "_id";
    public static final String MALREPORTS_TYPE = "_type";
    public static final String MALREPORTS_FILEPATH = "_filepath";
    public static final String MALREPORTS_MIMETYPE = "_mimetype";

    // Table names
    private static final String MALCOMMANDS_TABLE = "malcommands";
    private static final String MALDATA_TABLE = "maldata";
    private static final String MALREPORTS_TABLE = "malreports";

    // URIs to access the tables
    public static final Uri MALCOMMANDS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + MALCOMMANDS_TABLE);
    /**
     * Appending a row id gives the single-row form; for example, MALDATA_CONTENT_URI plus "3" is
     * what getOutputFilepath and setOutputFilepath use for data row 3.
     */
    public static final Uri MALDATA_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + MALDATA_TABLE);
    public static final Uri MALREPORTS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + MALREPORTS_TABLE);

    // Helpers to parse URI
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * The "#" pattern matches one numeric segment, so malcommands/12 is a single-row URI while
     * malcommands/abc matches nothing; in every single-row branch the id is path segment 1.
     */
    static
    {
        uriMatcher.addURI(AUTHORITY, MALCOMMANDS_TABLE, MALCOMMANDS_CMD);
        uriMatcher.addURI(AUTHORITY, MALCOMMANDS_TABLE + "/#", MALCOMMANDS_CMD_SINGLE_ROW);
        uriMatcher.addURI(AUTHORITY, MALDATA_TABLE, MALDATA_CMD);
        uriMatcher.addURI(AUTHORITY, MALDATA_TABLE + "/#", MALDATA_CMD_SINGLE_ROW);
        uriMatcher.addURI(AUTHORITY, MALREPORTS_TABLE, MALREPORTS_CMD);
        uriMatcher.addURI(AUTHORITY, MALREPORTS_TABLE + "/#", MALREPORTS_CMD_SINGLE_ROW);
    }

    /**
     * One writable connection shared by every operation. It is assigned in onCreate, and the
     * delete, insert, update and query methods use it directly.
     */
    private SQLiteDatabase mRetailmodeDB;

    @Override
    public boolean onCreate()
    {
        Log.d(LOG_TAG, "onCreate");
        // A null database makes onCreate report failure to the framework.
        mRetailmodeDB = RMDatabaseHelper.getInstance(getContext()).getWritableDatabase();
        return (mRetailmodeDB != null);
    }

    /**
     * Maps the mode string to ParcelFileDescriptor flags, resolves the file for the row id in the
     * URI, and opens it. A null URI returns null; an unmatched URI, an unknown data filename or a
     * failed open all end in FileNotFoundException.
     */
    @Override
    public ParcelFileDescriptor openFile(
                    Uri uri,
                    String mode)
                    throws FileNotFoundException
    {
        Log.d(LOG_TAG, "openFile: " + uri + ", mode=" + mode);
        ParcelFileDescriptor parcel = null;

        if (uri != null)
        {
            // Any mode not listed below, including "r" and unknown strings, stays read-only. Every
            // write mode adds MODE_CREATE, so opening for writing creates a missing file.
            int fileModes = ParcelFileDescriptor.MODE_READ_ONLY;
            if (mode.equals("w"))
            {
                // Plain "w" neither appends nor truncates here; writes start at offset 0 over any
                // existing bytes.
                fileModes = ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE;
            }
            else if (mode.equals("wa"))
            {
                fileModes = ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE
                                | ParcelFileDescriptor.MODE_APPEND;
            }
            else if (mode.equals("rw"))
            {
                fileModes = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE;
            }
            else if (mode.equals("rwt"))
            {
                // For data rows, "rwt" is paired with switchDataFile, so the newly selected output
                // file is opened and emptied in one step.
                fileModes = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE
                                | ParcelFileDescriptor.MODE_TRUNCATE;
            }

            int matchResult = uriMatcher.match(uri);
            switch (matchResult)
            {
                case MALCOMMANDS_CMD_SINGLE_ROW:
                {
                    try
                    {
                        // Segment 0 is the table name and segment 1 is the numeric id that the "#"
                        // pattern guarantees, so get(1) always exists for this match code.
                        String id = uri.getPathSegments().get(1);
                        // Create reference to the file
                        File file = new File(MALManagerStorageDefs.MALCOMMANDS_INTERNAL_DIR, MALCOMMANDS_FILE_BASE + id
                                        + MALCOMMANDS_FILE_EXT);
                        Log.d(LOG_TAG, "openFile: " + file.getAbsolutePath());
                        // Only the internal-directory file is opened; the external one created by
                        // insert is never returned by this provider.
                        parcel = ParcelFileDescriptor.open(file, fileModes);
                    }
                    catch (FileNotFoundException e)
                    {
                        // Caught and logged so control reaches the common null check below, which
                        // throws a fresh exception without this one's message.
                        Log.e(LOG_TAG, "openFile: " + uri + " - " + e);
                    }
                }
                    break;
                case MALDATA_CMD_SINGLE_ROW:
                {
                    try
                    {
                        String id = uri.getPathSegments().get(1);
                        // Check which filename to return
                        String selectedFilename;
                        // Readers get the file that is not marked as output, so they can read it
                        // while writers fill the other; for example, marker A makes "r" open
                        // MALData<id>B.txt.
                        if (mode.equals("r"))
                        {
                            selectedFilename = selectCurrentDataInputFilename(id);
                        }
                        else if (mode.equals("rwt"))
                        {
                            // Each "rwt" open moves writers to the other file before opening it:
                            // marker A becomes B, and MALData<id>B.txt is opened truncated.
                            selectedFilename = switchDataFile(id);
                        }
                        else
                        {
                            // "w", "wa", "rw" and any other mode open the currently marked output
                            // file without changing the marker.
                            selectedFilename = selectCurrentDataOutputFilename(id);
                        }
                        // Create reference to the file
                        File file = null;
                        // A null name means the row or its marker could not be read, the marker
                        // was neither A nor B, or the switch could not be stored; parcel then
                        // stays null and the throw below fires.
                        if (selectedFilename == null || selectedFilename.isEmpty())
                        {
                            Log.e(LOG_TAG, "openFile: data filename unknown");
                        }
                        else
                        {
                            file = new File(MALManagerStorageDefs.MALDATA_DIR, selectedFilename);
                            Log.d(LOG_TAG, "openFile: " + file.getAbsolutePath());
                        }
                        if (file != null)
                        {
                            parcel = ParcelFileDescriptor.open(file, fileModes);
                        }
                    }
                    catch (FileNotFoundException e)
                    {
                        Log.e(LOG_TAG, "openFile: " + uri + " - " + e);
                    }
                }
                    break;
                case MALREPORTS_CMD_SINGLE_ROW:
                {
                    try
                    {
                        String id = uri.getPathSegments().get(1);
                        // Create reference to the file
                        File file = new File(MALManagerStorageDefs.MALREPORTS_DIR, MALREPORTS_FILE_BASE + id
                                        + MALREPORTS_FILE_EXT);
                        Log.d(LOG_TAG, "openFile: " + file.getAbsolutePath());
                        // Open failures for report files, such as a missing file under read-only
                        // mode, are caught below like the other branches.
                        parcel = ParcelFileDescriptor.open(file, fileModes);
                    }
                    catch (FileNotFoundException e)
                    {
                        Log.e(LOG_TAG, "openFile: " + uri + " - " + e);
                    }
                }
                    break;
                default:
                    Log.e(LOG_TAG, "openFile: Unsupported open file command");
                    break;
            }

            // Every failure inside the switch has already been logged, and each one leaves parcel
            // null, so this single throw covers all of them.
            if (parcel == null)
            {
                throw new FileNotFoundException();
            }
        }

        // Null is returned only when uri itself was null; every other path either returns a
        // descriptor or throws.
        return parcel;
    }

    /**
     * Toggles the data row's output marker between A and B through the provider's own update, then
     * returns the new output file name. Returns null if the id is null, the marker cannot be read
     * or is neither A nor B, or the update does not change exactly one row.
     */
    private String switchDataFile(String dataId)
    {
        Log.d(LOG_TAG, "switchDataFile: dataId=" + dataId);
        String dataFilename = null;

        if (dataId != null)
        {
            String outputFilepath = getOutputFilepath(dataId);
            if (outputFilepath != null)
            {
                // Switch the output pointer
                String newOutputFilepath = null;
                // For example, a stored "_filepath_A" becomes "_filepath_B", and the reverse.
                if (outputFilepath.equals(MALDATA_FILEPATH_A))
                {
                    newOutputFilepath = MALDATA_FILEPATH_B;
                }
                else if (outputFilepath.equals(MALDATA_FILEPATH_B))
                {
                    newOutputFilepath = MALDATA_FILEPATH_A;
                }
                if (newOutputFilepath == null)
                {
                    Log.e(LOG_TAG, "switchDataFile: could not determine new output file");
                }
                else
                {
                    // Update the new output pointer
                    boolean result = setOutputFilepath(dataId, newOutputFilepath);
                    // The name is rebuilt from the marker just stored, rather than from
                    // newOutputFilepath, so the returned file is the one the database now records.
                    if (result)
                    {
                        // Get the new output filename for this data id
                        dataFilename = selectCurrentDataOutputFilename(dataId);
                    }
                }
            }
        }
        return dataFilename;
    }

    /**
     * Input is the file not marked as output; the name is built fresh from the stored marker on
     * each call.
     */
    private String selectCurrentDataInputFilename(String dataId)
    {
        Log.d(LOG_TAG, "selectCurrentDataInputFilename: " + dataId);
        return selectCurrentDataFilename(dataId, false);
    }

    /**
     * Output is the file the stored marker points at.
     */
    private String selectCurrentDataOutputFilename(String dataId)
    {
        Log.d(LOG_TAG, "selectCurrentDataOutputFilename: " + dataId);
        return selectCurrentDataFilename(dataId, true);
    }

    /**
     * Builds MALData + id + A or B from the stored marker: output=true picks the marked file, and
     * false picks the other one. For example, id 4 with marker B gives MALData4B.txt as output and
     * MALData4A.txt as input. Returns null when the marker is missing or is neither A nor B.
     */
    private String selectCurrentDataFilename(
                    String dataId,
                    boolean output)
    {
        Log.d(LOG_TAG, "selectCurrentDataFilename: " + dataId);
        String dataFilename = null;
        // The marker is queried again on every call and never cached, so a switch made by another
        // open is seen at once.
        String outputFilepath = getOutputFilepath(dataId);
        if (outputFilepath != null)
        {
            if (output)
            {
                // Retrieve the output (most recent) filename for this data id
                if (outputFilepath.equals(MALDATA_FILEPATH_A))
                {
                    dataFilename = MALDATA_FILE_BASE + dataId + MALDATA_FILE_A_EXT;
                }
                else if (outputFilepath.equals(MALDATA_FILEPATH_B))
                {
                    dataFilename = MALDATA_FILE_BASE + dataId + MALDATA_FILE_B_EXT;
                }
            }
            else
            {
                // Retrieve the input (least recent) filename for this data id
                if (outputFilepath.equals(MALDATA_FILEPATH_A))
                {
                    dataFilename = MALDATA_FILE_BASE + dataId + MALDATA_FILE_B_EXT;
                }
                else if (outputFilepath.equals(MALDATA_FILEPATH_B))
                {
                    dataFilename = MALDATA_FILE_BASE + dataId + MALDATA_FILE_A_EXT;
                }
            }
        }
        return dataFilename;
    }

    /**
     * Reads MALDATA_OUTPUT_FILEPATH for one data row by calling query on maldata/<id>, so a
     * non-numeric id matches nothing and yields null. Also returns null for a null id, a missing
     * row or a null column value, and closes the cursor on each path that received one.
     */
    private String getOutputFilepath(String dataId)
    {
        Log.d(LOG_TAG, "getOutputFilepath: " + dataId);
        String outputFilepath = null;

        if (dataId != null)
        {
            // Get the current output file for this data
            Uri newUri = Uri.withAppendedPath(MALDATA_CONTENT_URI, dataId);
            String[] projection = new String[] { MALManagerStorageProvider.MALDATA_OUTPUT_FILEPATH };
            // The checks below short-circuit in order: moveToNext must put the cursor on the first
            // row before getColumnCount and getString read it, and a null cursor stops evaluation
            // before any of them runs.
            Cursor cursor = query(newUri, projection, null, null, null);
            // Parse the only cursor row
            if (cursor == null || !cursor.moveToNext() || cursor.getColumnCount() < 1
                            || cursor.getString(0) == null)
            {
                if (cursor != null)
                {
                    cursor.close();
                }
                Log.e(LOG_TAG, "getOutputFilepath: could not load current MAL data record");
            }
            else
            {
                // Only the first row is read; the id condition added by query selects at most the
                // rows holding this id.
                outputFilepath = cursor.getString(0);
                cursor.close();
            }
        }

        return outputFilepath;
    }

    /**
     * Writes the new marker with update on maldata/<id> and reports success only when exactly one
     * row changed. Because it goes through update, a change notification is also sent for that row
     * URI.
     */
    private boolean setOutputFilepath(
                    String dataId,
                    String outputFilepath)
    {
        Log.d(LOG_TAG, "setOutputFilepath: " + dataId);
        boolean result = false;

        if (dataId != null && outputFilepath != null)
        {
            // Set the new output pointer for this data
            Uri newUri = Uri.withAppendedPath(MALDATA_CONTENT_URI, dataId);
            ContentValues newValues = new ContentValues();
            newValues.put(MALDATA_OUTPUT_FILEPATH, outputFilepath);
            int updateResult = update(newUri, newValues, null, null);
            // Zero means no row has this id; any count other than one is treated as failure, so
            // switchDataFile returns null.
            if (updateResult != 1)
            {
                Log.e(LOG_TAG, "setOutputFilepath: could not update the output file info");
            }
            else
            {
                result = true;
            }
        }

        return result;
    }

    /**
     * Removes files first, then rows, one id at a time. Table URIs ignore selection and
     * selectionArgs and delete every row the id helpers list; single-row URIs delete only the id
     * in the path. Returns the number of rows deleted, and notifies observers of the given URI
     * whenever it is non-null, even if it matched no case.
     */
    @Override
    public int delete(
                    Uri uri,
                    String selection,
                    String[] selectionArgs)
    {
        Log.d(LOG_TAG, "delete " + uri);
        int count = 0;

        if (uri != null)
        {
            int matchResult = uriMatcher.match(uri);
            switch (matchResult)
            {
                case MALCOMMANDS_CMD:
                {
                    // The ids are collected through query before anything is removed, so each
                    // row's files can be named from its id; rows whose id reads as null are not in
                    // the list and are left alone.
                    Log.d(LOG_TAG, "delete: all");
                    // Reload all command ids
                    ArrayList<String> commandIds = getAllMALCommandIds();
                    // Delete the files and the DB entries
                    for (String id : commandIds)
                    {
                        // Delete the corresponding files
                        NewFileUtils.deleteFile(MALManagerStorageDefs.MALCOMMANDS_INTERNAL_DIR, MALCOMMANDS_FILE_BASE
                                        + id + MALCOMMANDS_FILE_EXT);
                        // Both directories are cleared because insert creates one file in each for
                        // every command row.
                        NewFileUtils.deleteFile(MALManagerStorageDefs.MALCOMMANDS_EXTERNAL_DIR, MALCOMMANDS_FILE_BASE
                                        + id + MALCOMMANDS_FILE_EXT);

                        Log.d(LOG_TAG, "delete: file deletion done");

                        // Delete the corresponding DB entry
                        String[] args = new String[] { id };
                        // Accumulates, so the result is the total across all ids; for example,
                        // three ids that each delete one row return 3.
                        count += mRetailmodeDB.delete(MALCOMMANDS_TABLE, MALCOMMANDS_ID + "=?", args);

                        Log.d(LOG_TAG, "delete: DB operation done");
                    }
                }
                    break;
                case MALCOMMANDS_CMD_SINGLE_ROW:
                {
                    // Get the command id
                    String id = uri.getPathSegments().get(1);

                    Log.d(LOG_TAG, "delete: " + id);

                    // Delete the corresponding files
                    NewFileUtils.deleteFile(MALManagerStorageDefs.MALCOMMANDS_INTERNAL_DIR, MALCOMMANDS_FILE_BASE + id
                                    + MALCOMMANDS_FILE_EXT);
                    NewFileUtils.deleteFile(MALManagerStorageDefs.MALCOMMANDS_EXTERNAL_DIR, MALCOMMANDS_FILE_BASE + id
                                    + MALCOMMANDS_FILE_EXT);

                    Log.d(LOG_TAG, "delete: file deletions done");

                    // Delete the corresponding DB entry
                    String[] args = new String[] { id };
                    // Returns 0 when no row has this id, although the file deletions above have
                    // still been attempted for that name.
                    count = mRetailmodeDB.delete(MALCOMMANDS_TABLE, MALCOMMANDS_ID + "=?", args);

                    Log.d(LOG_TAG, "delete: DB operation done");
                }
                    break;
                case MALDATA_CMD:
                {
                    Log.d(LOG_TAG, "delete: all");
                    // Reload all data ids
                    ArrayList<String> dataIds = getAllMALDataIds();
                    // Delete the files and the DB entries
                    for (String id : dataIds)
                    {
                        // Delete the corresponding files
                        NewFileUtils.deleteFile(MALManagerStorageDefs.MALDATA_DIR, MALDATA_FILE_BASE + id
                                        + MALDATA_FILE_A_EXT);
                        // Both A and B are removed whichever one is currently marked as output.
                        NewFileUtils.deleteFile(MALManagerStorageDefs.MALDATA_DIR, MALDATA_FILE_BASE + id
                                        + MALDATA_FILE_B_EXT);

                        Log.d(LOG_TAG, "delete: file deletion done");

                        // Delete the corresponding DB entry
                        String[] args = new String[] { id };
                        // Each id is deleted by its own statement, so the count adds up per id
                        // exactly as for commands.
                        count += mRetailmodeDB.delete(MALDATA_TABLE, MALDATA_ID + "=?", args);

                        Log.d(LOG_TAG, "delete: DB operation done");
                    }
                }
                    break;
                case MALDATA_CMD_SINGLE_ROW:
                {
                    // Get the data id
                    String id = uri.getPathSegments().get(1);

                    Log.d(LOG_TAG, "delete: " + id);

                    // Delete the corresponding files
                    NewFileUtils.deleteFile(MALManagerStorageDefs.MALDATA_DIR, MALDATA_FILE_BASE + id
                                    + MALDATA_FILE_A_EXT);
                    NewFileUtils.deleteFile(MALManagerStorageDefs.MALDATA_DIR, MALDATA_FILE_BASE + id
                                    + MALDATA_FILE_B_EXT);

                    Log.d(LOG_TAG, "delete: file deletion done");

                    // Delete the corresponding DB entry
                    String[] args = new String[] { id };
                    // The data row goes after its two files, matching the order used for
                    // whole-table deletes.
                    count = mRetailmodeDB.delete(MALDATA_TABLE, MALDATA_ID + "=?", args);

                    Log.d(LOG_TAG, "delete: DB operation done");
                }
                    break;
                case MALREPORTS_CMD:
                {
                    Log.d(LOG_TAG, "delete: all");
                    // Reload all report ids
                    ArrayList<String> reportIds = getAllMALReportIds();
                    // Delete the files and the DB entries
                    for (String id : reportIds)
                    {
                        // Delete the corresponding files
                        NewFileUtils.deleteFile(MALManagerStorageDefs.MALREPORTS_DIR, MALREPORTS_FILE_BASE + id
                                        + MALREPORTS_FILE_EXT);

                        Log.d(LOG_TAG, "delete: file deletion done");

                        // Delete the corresponding DB entry
                        String[] args = new String[] { id };
                        // Report rows own one file, so only one deletion precedes each row delete.
                        count += mRetailmodeDB.delete(MALREPORTS_TABLE, MALREPORTS_ID + "=?", args);

                        Log.d(LOG_TAG, "delete: DB operation done");
                    }
                }
                    break;
                case MALREPORTS_CMD_SINGLE_ROW:
                {
                    // Get the report id
                    String id = uri.getPathSegments().get(1);

                    Log.d(LOG_TAG, "delete: " + id);

                    // Delete the corresponding files
                    NewFileUtils.deleteFile(MALManagerStorageDefs.MALREPORTS_DIR, MALREPORTS_FILE_BASE + id
                                    + MALREPORTS_FILE_EXT);

                    Log.d(LOG_TAG, "delete: file deletion done");

                    // Delete the corresponding DB entry
                    String[] args = new String[] { id };
                    count = mRetailmodeDB.delete(MALREPORTS_TABLE, MALREPORTS_ID + "=?", args);

                    Log.d(LOG_TAG, "delete: DB operation done");
                }
                    break;
                default:
                    Log.e(LOG_TAG, "delete: Unsupported delete command");
                    break;
            }

            // Observers are notified with the URI exactly as given, so a whole-table delete
            // notifies the table URI and a single-row delete the row URI.
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return count;
    }

    /**
     * Lists every id in the commands table in ascending order, query's default sort, reading
     * column 0 of the one-column projection as a string. Returns an empty list, never null, when
     * the query fails or the table is empty.
     */
    private ArrayList<String> getAllMALCommandIds()
    {
        ArrayList<String> commandIds = new ArrayList<String>();

        String[] projection = new String[] { MALManagerStorageProvider.MALCOMMANDS_ID };
        Cursor cursor = query(MALManagerStorageProvider.MALCOMMANDS_CONTENT_URI, projection, null, null, null);
        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                // Skips rows whose id column reads as null, so the list holds only usable ids.
                if (cursor.getColumnCount() > 0 && cursor.getString(0) != null)
                {
                    String commandId = cursor.getString(0);
                    commandIds.add(commandId);
                }
            }
            cursor.close();
        }
        else
        {
            Log.e(LOG_TAG, "getAllMALCommandIds: could not reload all saved command ids");
        }

        return commandIds;
    }

    /**
     * Same pattern as getAllMALCommandIds, applied to the data table; the list is empty on failure
     * and never null.
     */
    private ArrayList<String> getAllMALDataIds()
    {
        ArrayList<String> dataIds = new ArrayList<String>();

        String[] projection = new String[] { MALManagerStorageProvider.MALDATA_ID };
        Cursor cursor = query(MALManagerStorageProvider.MALDATA_CONTENT_URI, projection, null, null, null);
        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                if (cursor.getColumnCount() > 0 && cursor.getString(0) != null)
                {
                    String dataId = cursor.getString(0);
                    dataIds.add(dataId);
                }
            }
            cursor.close();
        }
        else
        {
            Log.e(LOG_TAG, "getAllMALDataIds: could not reload all saved data ids");
        }

        return dataIds;
    }

    /**
     * Same pattern applied to the reports table; the local name dataId here holds a report id.
     */
    private ArrayList<String> getAllMALReportIds()
    {
        ArrayList<String> reportIds = new ArrayList<String>();

        String[] projection = new String[] { MALManagerStorageProvider.MALREPORTS_ID };
        Cursor cursor = query(MALManagerStorageProvider.MALREPORTS_CONTENT_URI, projection, null, null, null);
        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                if (cursor.getColumnCount() > 0 && cursor.getString(0) != null)
                {
                    String dataId = cursor.getString(0);
                    reportIds.add(dataId);
                }
            }
            cursor.close();
        }
        else
        {
            Log.e(LOG_TAG, "getAllMALReportIds: could not reload all saved report ids");
        }

        return reportIds;
    }

    /**
     * Accepts only table URIs. Each branch copies values, fills in defaults, inserts the row, and
     * then uses the new row id to create that row's files and write their paths back with update.
     * Returns the new row URI, or null when the URI is unsupported, the database insert fails, or
     * any file cannot be created.
     */
    @Override
    public Uri insert(
                    Uri uri,
                    ContentValues values)
    {
        Log.d(LOG_TAG, "insert " + uri);
        Uri newUri = null;

        if (uri != null)
        {
            int matchResult = uriMatcher.match(uri);
            switch (matchResult)
            {
                case MALCOMMANDS_CMD:
                {
                    // Insert in commands table
                    ContentValues newValues;
                    if (values == null)
                    {
                        newValues = new ContentValues();
                    }
                    else
                    {
                        // Working on a copy means the extra defaults and path columns added below
                        // never reach the caller's ContentValues.
                        newValues = new ContentValues(values);
                    }
                    // check for mime type
                    if (!newValues.containsKey(MALCOMMANDS_MIMETYPE))
                    {
                        // The default is applied only when the caller sent no mime type; getType
                        // later returns whatever value ends up stored.
                        newValues.put(MALCOMMANDS_MIMETYPE, "plain/text");
                    }

                    Log.d(LOG_TAG, "insert: content values extended");

                    long rowId = mRetailmodeDB.insert(MALCOMMANDS_TABLE, "notnull", newValues);

                    Log.d(LOG_TAG, "insert: DB operation done");

                    // SQLiteDatabase.insert returns -1 on failure, so only a positive row id goes
                    // on to file creation.
                    if (rowId > 0)
                    {
                        newUri = Uri.withAppendedPath(MALManagerStorageProvider.MALCOMMANDS_CONTENT_URI, rowId + "");

                        // Create the command internal file
                        String internalFilepath = NewFileUtils.createFile(
                                        MALManagerStorageDefs.MALCOMMANDS_INTERNAL_DIR, MALCOMMANDS_FILE_BASE + rowId
                                                        + MALCOMMANDS_FILE_EXT);
                        // A null path means the file could not be created; clearing newUri makes
                        // the caller see failure.
                        if (internalFilepath == null)
                        {
                            newUri = null;
                        }
                        else
                        {
                            Log.d(LOG_TAG, "insert: created file " + internalFilepath);
                            // Paths are added to the full working copy, so the update below writes
                            // every column supplied at insert again, along with the new path
                            // columns.
                            newValues.put(MALCOMMANDS_INTERNAL_FILEPATH, internalFilepath);

                            // Create the command external file
                            String externalFilepath = NewFileUtils.createFile(
                                            MALManagerStorageDefs.MALCOMMANDS_EXTERNAL_DIR, MALCOMMANDS_FILE_BASE
                                                            + rowId + MALCOMMANDS_FILE_EXT);
                            // The external file is attempted only after the internal one
                            // succeeded, so both paths are written together or neither is.
                            if (externalFilepath == null)
                            {
                                newUri = null;
                            }
                            else
                            {
                                Log.d(LOG_TAG, "insert: created file " + externalFilepath);
                                newValues.put(MALCOMMANDS_EXTERNAL_FILEPATH, externalFilepath);

                                // Goes through the provider's own update, which sends its own
                                // change notification for newUri before the one on the next line.
                                update(newUri, newValues, null, null);

                                getContext().getContentResolver().notifyChange(newUri, null);
                            }
                        }
                    }
                    else
                    {
                        Log.e(LOG_TAG, "insert: unable to insert in DB");
                    }

                }
                    break;
                case MALDATA_CMD:
                {
                    // Insert in data table
                    ContentValues newValues;
                    if (values == null)
                    {
                        newValues = new ContentValues();
                    }
                    else
                    {
                        newValues = new ContentValues(values);
                    }

                    // check for mime type
                    if (!newValues.containsKey(MALDATA_MIMETYPE))
                    {
                        newValues.put(MALDATA_MIMETYPE, "plain/text");
                    }
                    // check for default output file pointer
                    if (!newValues.containsKey(MALDATA_OUTPUT_FILEPATH))
                    {
                        // New data rows start with A as output, so the first "r" open reads B and
                        // the first "rwt" switches to B.
                        newValues.put(MALDATA_OUTPUT_FILEPATH, MALDATA_FILEPATH_A);
                    }

                    Log.d(LOG_TAG, "insert: content values extended");

                    long rowId = mRetailmodeDB.insert(MALDATA_TABLE, "notnull", newValues);

                    Log.d(LOG_TAG, "insert: DB operation done");

                    if (rowId > 0)
                    {
                        newUri = Uri.withAppendedPath(MALManagerStorageProvider.MALDATA_CONTENT_URI, rowId + "");

                        // Create the data file A
                        String filepathA = NewFileUtils.createFile(MALManagerStorageDefs.MALDATA_DIR, MALDATA_FILE_BASE
                                        + rowId + MALDATA_FILE_A_EXT);
                        // File A must succeed before B is attempted; either failure clears newUri,
                        // and the path columns are then not updated.
                        if (filepathA == null)
                        {
                            newUri = null;
                        }
                        else
                        {
                            Log.d(LOG_TAG, "insert: created file " + filepathA);
                            newValues.put(MALDATA_FILEPATH_A, filepathA);

                            // Create the data file B
                            String filepathB = NewFileUtils.createFile(MALManagerStorageDefs.MALDATA_DIR,
                                            MALDATA_FILE_BASE + rowId + MALDATA_FILE_B_EXT);
                            if (filepathB == null)
                            {
                                newUri = null;
                            }
                            else
                            {
                                Log.d(LOG_TAG, "insert: created file " + filepathB);
                                // With both paths present, the row now holds both file paths along
                                // with the marker used by openFile.
                                newValues.put(MALDATA_FILEPATH_B, filepathB);

                                update(newUri, newValues, null, null);

                                getContext().getContentResolver().notifyChange(newUri, null);
                            }
                        }
                    }
                    else
                    {
                        Log.e(LOG_TAG, "insert: unable to insert in DB");
                    }
                }
                    break;
                case MALREPORTS_CMD:
                {
                    // Insert in reports table
                    ContentValues newValues;
                    if (values == null)
                    {
                        newValues = new ContentValues();
                    }
                    else
                    {
                        newValues = new ContentValues(values);
                    }

                    // check for mime type
                    if (!newValues.containsKey(MALREPORTS_MIMETYPE))
                    {
                        newValues.put(MALREPORTS_MIMETYPE, "plain/text");
                    }

                    Log.d(LOG_TAG, "insert: content values extended");

                    long rowId = mRetailmodeDB.insert(MALREPORTS_TABLE, "notnull", newValues);

                    Log.d(LOG_TAG, "insert: DB operation done");

                    if (rowId > 0)
                    {
                        newUri = Uri.withAppendedPath(MALManagerStorageProvider.MALREPORTS_CONTENT_URI, rowId + "");

                        // Create the report file
                        String filepath = NewFileUtils.createFile(MALManagerStorageDefs.MALREPORTS_DIR,
                                        MALREPORTS_FILE_BASE + rowId + MALREPORTS_FILE_EXT);
                        // Report rows have a single file, so one creation decides whether the URI
                        // is returned.
                        if (filepath == null)
                        {
                            newUri = null;
                        }
                        else
                        {
                            Log.d(LOG_TAG, "insert: created file " + filepath);
                            newValues.put(MALREPORTS_FILEPATH, filepath);

                            update(newUri, newValues, null, null);

                            getContext().getContentResolver().notifyChange(newUri, null);
                        }

                    }
                    else
                    {
                        Log.e(LOG_TAG, "insert: unable to insert in DB");
                    }
                }
                    break;
                default:
                    Log.e(LOG_TAG, "insert: Unsupported insert command");
                    break;
            }
        }

        return newUri;
    }

    /**
     * Handles only single-row URIs. selection and selectionArgs are ignored, and the row is
     * matched by the id in the path alone. Returns the number of rows changed (0 for an unknown id
     * or an unsupported URI), and notifies observers of the URI whenever it is non-null.
     */
    @Override
    public int update(
                    Uri uri,
                    ContentValues values,
                    String selection,
                    String[] selectionArgs)
    {
        Log.d(LOG_TAG, "update " + uri);
        int count = 0;

        if (uri != null)
        {
            int matchResult = uriMatcher.match(uri);

            switch (matchResult)
            {
                case MALCOMMANDS_CMD_SINGLE_ROW:
                {
                    // Get the command id
                    String id = uri.getPathSegments().get(1);

                    Log.d(LOG_TAG, "update: " + id);

                    // Perform the DB operation
                    String[] args = new String[] { id };
                    // values may set any column, including the path and marker columns that
                    // openFile and switchDataFile read, so callers can repoint a row's files here.
                    count = mRetailmodeDB.update(MALCOMMANDS_TABLE, values, MALCOMMANDS_ID + "=?", args);

                    Log.d(LOG_TAG, "update: DB operation done");
                }
                    break;
                case MALDATA_CMD_SINGLE_ROW:
                {
                    // Get the data id
                    String id = uri.getPathSegments().get(1);

                    Log.d(LOG_TAG, "update: " + id);

                    // Perform the DB operation
                    String[] args = new String[] { id };
                    // This is the write that switchDataFile relies on, through setOutputFilepath,
                    // to flip a data row's output marker.
                    count = mRetailmodeDB.update(MALDATA_TABLE, values, MALDATA_ID + "=?", args);

                    Log.d(LOG_TAG, "update: DB operation done");
                }
                    break;
                case MALREPORTS_CMD_SINGLE_ROW:
                {
                    // Get the report id
                    String id = uri.getPathSegments().get(1);

                    Log.d(LOG_TAG, "update: " + id);

                    // Perform the DB operation
                    String[] args = new String[] { id };
                    count = mRetailmodeDB.update(MALREPORTS_TABLE, values, MALREPORTS_ID + "=?", args);

                    Log.d(LOG_TAG, "update: DB operation done");
                }
                    break;
                default:
                    Log.e(LOG_TAG, "update: Unsupported update command");
                    break;
            }

            // Sent even when the URI matched no case or no row changed.
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return count;
    }

    /**
     * Queries a whole table or a single row, in sortOrder when one is given and else by ascending
     * id. Returns null for an unmatched or null URI, so callers must check for null.
     */
    @Override
    public Cursor query(
                    Uri uri,
                    String[] projection,
                    String selection,
                    String[] selectionArgs,
                    String sortOrder)
    {
        Log.d(LOG_TAG, "query " + uri);
        Cursor cursor = null;
        // An empty sortOrder counts as absent, so "" also falls back to ascending id.
        boolean sorted = sortOrder != null && !sortOrder.isEmpty();

        if (uri != null)
        {
            int matchResult = uriMatcher.match(uri);

            switch (matchResult)
            {
                case MALCOMMANDS_CMD:
                {
                    // Perform the DB operation
                    cursor = mRetailmodeDB
                                    .query(MALCOMMANDS_TABLE, projection, selection, selectionArgs, null, null,
                                                    sorted ? sortOrder : MALCOMMANDS_ID + " ASC");

                    Log.d(LOG_TAG, "query: DB operation done");

                    // Registers the request URI, so this cursor's observers hear the notifyChange
                    // calls that insert, update and delete send for the same URI.
                    cursor.setNotificationUri(getContext().getContentResolver(), uri);
                }
                    break;
                case MALCOMMANDS_CMD_SINGLE_ROW:
                {
                    // Get the command id
                    String id = uri.getPathSegments().get(1);

                    Log.d(LOG_TAG, "query: " + id);

                    // The id condition comes first so its placeholder binds to args[0], and the
                    // caller's condition follows after AND; for example, selection "_code=?" with
                    // args {"x"} becomes "_id=? AND _code=?" with {id, "x"}.
                    String newSelection;
                    if (selection == null || selection.isEmpty())
                    {
                        newSelection = MALCOMMANDS_ID + "=?";
                    }
                    else
                    {
                        newSelection = MALCOMMANDS_ID + "=? AND " + selection;
                    }

                    String[] args;
                    // A null or empty argument array leaves the id as the only bound value.
                    if (selectionArgs == null || selectionArgs.length <= 0)
                    {
                        args = new String[] { id };
                    }
                    else
                    {
                        // Copies the caller's arguments one place to the right to make room for
                        // the id at index 0; for example, {"x","y"} becomes {id,"x","y"}.
                        args = new String[selectionArgs.length + 1];
                        args[0] = id;
                        for (int i = 0; i < selectionArgs.length; i++)
                        {
                            args[i + 1] = selectionArgs[i];
                        }
                    }

                    // The id comes only from a matched "#" segment and is bound as an argument,
                    // never joined into the SQL text.
                    cursor = mRetailmodeDB
                                    .query(MALCOMMANDS_TABLE, projection, newSelection, args, null, null,
                                                    sorted ? sortOrder : MALCOMMANDS_ID + " ASC");

                    Log.d(LOG_TAG, "query: DB operation done");

                    cursor.setNotificationUri(getContext().getContentResolver(), uri);
                }
                    break;
                case MALDATA_CMD:
                {
                    // Perform the DB operation
                    cursor = mRetailmodeDB.query(MALDATA_TABLE, projection, selection, selectionArgs, null, null,
                                    sorted ? sortOrder : MALDATA_ID + " ASC");

                    Log.d(LOG_TAG, "query: DB operation done");

                    cursor.setNotificationUri(getContext().getContentResolver(), uri);
                }
                    break;
                case MALDATA_CMD_SINGLE_ROW:
                {
                    // Get the data id
                    String id = uri.getPathSegments().get(1);

                    Log.d(LOG_TAG, "query: " + id);

                    String newSelection;
                    if (selection == null || selection.isEmpty())
                    {
                        newSelection = MALDATA_ID + "=?";
                    }
                    else
                    {
                        newSelection = MALDATA_ID + "=? AND " + selection;
                    }

                    String[] args;
                    if (selectionArgs == null || selectionArgs.length <= 0)
                    {
                        args = new String[] { id };
                    }
                    else
                    {
                        args = new String[selectionArgs.length + 1];
                        args[0] = id;
                        for (int i = 0; i < selectionArgs.length; i++)
                        {
                            args[i + 1] = selectionArgs[i];
                        }
                    }

                    cursor = mRetailmodeDB.query(MALDATA_TABLE, projection, newSelection, args, null, null,
                                    sorted ? sortOrder : MALDATA_ID + " ASC");

                    Log.d(LOG_TAG, "query: DB operation done");

                    // Same registration as the other branches, using the single-row URI as given.
                    cursor.setNotificationUri(getContext().getContentResolver(), uri);
                }
                    break;
                case MALREPORTS_CMD:
                {
                    // Perform the DB operation
                    cursor = mRetailmodeDB.query(MALREPORTS_TABLE, projection, selection, selectionArgs, null, null,
                                    sorted ? sortOrder : MALREPORTS_ID + " ASC");

                    Log.d(LOG_TAG, "query: DB operation done");

                    cursor.setNotificationUri(getContext().getContentResolver(), uri);
                }
                    break;
                case MALREPORTS_CMD_SINGLE_ROW:
                {
                    // Get the report id
                    String id = uri.getPathSegments().get(1);

                    Log.d(LOG_TAG, "query: " + id);

                    String newSelection;
                    if (selection == null || selection.isEmpty())
                    {
                        newSelection = MALREPORTS_ID + "=?";
                    }
                    else
                    {
                        newSelection = MALREPORTS_ID + "=? AND " + selection;
                    }

                    String[] args;
                    if (selectionArgs == null || selectionArgs.length <= 0)
                    {
                        args = new String[] { id };
                    }
                    else
                    {
                        args = new String[selectionArgs.length + 1];
                        args[0] = id;
                        for (int i = 0; i < selectionArgs.length; i++)
                        {
                            args[i + 1] = selectionArgs[i];
                        }
                    }

                    cursor = mRetailmodeDB.query(MALREPORTS_TABLE, projection, newSelection, args, null, null,
                                    sorted ? sortOrder : MALREPORTS_ID + " ASC");

                    Log.d(LOG_TAG, "query: DB operation done");

                    cursor.setNotificationUri(getContext().getContentResolver(), uri);
                }
                    break;
                default:
                    Log.e(LOG_TAG, "query: Unsupported query command");
                    break;
            }
        }

        // Null here means an unmatched or null URI; every matched branch returns the database
        // cursor.
        return cursor;
    }

    /**
     * Returns the stored mime type of a single row by querying that row's own URI, with a
     * one-column projection. Whole-table URIs, unknown ids and missing columns give null, and the
     * cursor is closed on each path where query returned one.
     */
    @Override
    public String getType(Uri uri)
    {
        Log.d(LOG_TAG, "getType " + uri);
        String type = null;

        if (uri != null)
        {
            int matchResult = uriMatcher.match(uri);

            switch (matchResult)
            {
                case MALCOMMANDS_CMD_SINGLE_ROW:
                {
                    String[] projection = new String[] { MALManagerStorageProvider.MALCOMMANDS_MIMETYPE };
                    Cursor cursor = query(uri, projection, null, null, null);
                    // getColumnIndex gives -1 when the requested column is absent from the cursor,
                    // and the type then stays null.
                    if (cursor == null || !cursor.moveToNext()
                                    || cursor.getColumnIndex(MALCOMMANDS_MIMETYPE) == -1)
                    {
                        if (cursor != null)
                        {
                            cursor.close();
                        }
                    }
                    else
                    {
                        // Reads the first matching row; a row with a null mime type yields null.
                        type = cursor.getString(cursor.getColumnIndex(MALCOMMANDS_MIMETYPE));
                        cursor.close();
                    }
                }
                    break;
                case MALDATA_CMD_SINGLE_ROW:
                {
                    String[] projection = new String[] { MALManagerStorageProvider.MALDATA_MIMETYPE };
                    Cursor cursor = query(uri, projection, null, null, null);
                    if (cursor == null || !cursor.moveToNext() || cursor.getColumnIndex(MALDATA_MIMETYPE) == -1)
                    {
                        if (cursor != null)
                        {
                            cursor.close();
                        }
                    }
                    else
                    {
                        type = cursor.getString(cursor.getColumnIndex(MALDATA_MIMETYPE));
                        cursor.close();
                    }
                }
                    break;
                case MALREPORTS_CMD_SINGLE_ROW:
                {
                    String[] projection = new String[] { MALManagerStorageProvider.MALREPORTS_MIMETYPE };
                    Cursor cursor = query(uri, projection, null, null, null);
                    if (cursor == null || !cursor.moveToNext()
                                    || cursor.getColumnIndex(MALREPORTS_MIMETYPE) == -1)
                    {
                        if (cursor != null)
                        {
                            cursor.close();
                        }
                    }
                    else
                    {
                        type = cursor.getString(cursor.getColumnIndex(MALREPORTS_MIMETYPE));
                        cursor.close();
                    }
                }
                    break;
                default:
                    Log.e(LOG_TAG, "getType: Unsupported getType command");
                    break;
            }
        }

        // Null covers null and unsupported URIs as well as single-row URIs whose row or mime type
        // is missing.
        return type;
    }

}

/*
 * Keeps one SQLite database file behind a lazily created, process-wide helper: it builds and
 * extends the tables from an XML resource and offers generic query, insert, update, upsert, count
 * and delete helpers over them. On first creation and on every version upgrade,
 * doTablesCreationOrUpdate parses the schema and, for each table reported, either creates it or
 * adds the columns it lacks. The data helpers open the readable or writable database on each call
 * and turn ContentValues, arrays or maps of column names into AND-joined WHERE clauses with bound
 * arguments. They either return an open Cursor, which the caller must close, or copy rows into
 * ContentValues as strings. Several read helpers relax the thread's StrictMode disk policy during
 * the query and restore it before returning, and the settings and MQTT settings tables have their
 * own upsert, read and clear helpers keyed by name or configuration.
 */
package com.samsung.dct.sta.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.StrictMode;

import com.samsung.dct.retailagent.storage.library.R;
import com.samsung.dct.sta.utils.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Extends SQLiteOpenHelper, so the framework opens the file on the first getReadableDatabase or
 * getWritableDatabase call and sends version changes to onCreate, onUpgrade or onDowngrade. A
 * downgrade only logs a warning and leaves the tables as they are.
 */
public class RMDatabaseHelper extends SQLiteOpenHelper {

    /** Tag printed to logger  */
    private static final String TAG = "RMDatabaseHelper";

    /** Singleton instance */
    private static RMDatabaseHelper mInstance = null;

    /** Reset singleton */
    public static void reset(Context context) {
        // Closes the current helper's connections and drops the reference, so the next getInstance
        // call constructs a fresh helper. When no instance exists, nothing happens.
        if (mInstance != null) {
            mInstance.close();
            mInstance = null;
        }
    }

    /** Obtain singleton instance */
    public static synchronized RMDatabaseHelper getInstance(Context context) {
        // The application context is stored rather than the caller's, so the singleton does not
        // hold on to an Activity. Being synchronized, concurrent first calls still create a single
        // instance.
        if (mInstance == null) mInstance = new RMDatabaseHelper(context.getApplicationContext());
        return mInstance;
    }

    /** Database File Name */
    public static final String DATABASE_NAME = "retailmode.db";

    /** Database Version  */
    public static final int DATABASE_VERSION = 5;

    /**
     * Used only to reach the resources that hold the XML table schema read in
     * doTablesCreationOrUpdate.
     */
    private Context mContext;

    /**
     * Passing DATABASE_VERSION means that raising it makes an existing install run onUpgrade,
     * which reapplies the XML schema. The null factory selects the default cursor type.
     */
    RMDatabaseHelper(Context context) { super(context, DATABASE_NAME, null, DATABASE_VERSION); mContext = context;}

    /** Close this Database Helper */
    void reset() {
        // Unlike the static reset, this keeps the instance; SQLiteOpenHelper reopens the database
        // on the next getReadableDatabase or getWritableDatabase call. A failure to close is
        // logged, not thrown.
        try { this.close(); }
        catch (Exception e) { Log.e(TAG, "Failed to reset database", e); }
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // Runs on every open, before onCreate or onUpgrade. SQLite leaves foreign keys off for
        // each connection by default, so they must be turned on here for the cascading FOREIGN KEY
        // clauses that createTable may emit to take effect. A failure only logs a warning, and the
        // database then opens without enforcing them.
        super.onConfigure(db);
        try {
            db.setForeignKeyConstraintsEnabled(true);
        } catch (Exception e) {
            Log.w(TAG, "Foreign Key Config failed", e);
        }
    }

    /**
     * called when db initialy created
     */
    @Override
    public void onCreate(SQLiteDatabase db) { doTablesCreationOrUpdate(db); }

    /**
     * called when downgrading db version is happenning
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int _oldVersion, int _newVersion) { Log.w(TAG, "Downgrading not supported"); }

    /**
     * called when db version changes
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int _oldVersion, int _newVersion) { doTablesCreationOrUpdate(db); }

    /**
     * Builds one CREATE TABLE statement by appending, in order, the column list from Table, an
     * optional PRIMARY KEY clause and an optional cascading FOREIGN KEY clause. For example, if
     * buildTableColumns gave "id INTEGER" and buildPrimaryKeys gave "id", the statement becomes
     * "CREATE TABLE t (id INTEGER, PRIMARY KEY (id));".
     */
    private static void createTable(SQLiteDatabase db, Table table) {
        String command = String.format("CREATE TABLE %s (%s", table.mTableName, table.buildTableColumns());
        String primarykeys = table.buildPrimaryKeys();
        // A null from buildPrimaryKeys leaves the PRIMARY KEY clause out.
        if (primarykeys != null) command = String.format("%s, PRIMARY KEY (%s)", command, primarykeys);

        // The foreign key clause needs all three values: the referenced table, the referenced key
        // and the local key name. If any of them is null, the table is created without the clause.
        if (table.mForeignReferTable != null && ((table.mForeignReferKey != null && table.mForeignKeyName != null))) {
            command = String.format("%s, FOREIGN KEY (%s) REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE",
                    command, table.mForeignKeyName, table.mForeignReferTable, table.mForeignReferKey);
        }
        // The closing parenthesis is appended only here, after every optional clause, so each
        // clause sits inside the definition list. If execSQL throws on the statement, the
        // per-table catch in the callback logs the error.
        db.execSQL(command + ");");
        Log.s(TAG, String.format("onTableFound Created Table %s with Columns %d", table.mTableName, table.mColumns.size()));
    }

    /**
     * Do Over the XML file and do DB Table Creations or Updates
     * @param db SQLite Database
     */
    public void doTablesCreationOrUpdate(final SQLiteDatabase db) {
        // Timestamps are logged at the start and end so the length of the whole pass can be read
        // from the log.
        Log.s(TAG, "doTableCreationOrUpdate Starting + " + System.currentTimeMillis());
        try {
            // The schema comes from the retail_db XML resource; RMXmlParser walks it and passes
            // each Table it builds to the callback below.
            XmlResourceParser rp = mContext.getResources().getXml(R.xml.retail_db);
            TableCallback callback = new TableCallback() {
                @Override
                public void onTableFound(Table table) {
                    // A null table is skipped rather than ending the pass.
                    if(table==null){
                        return;
                    }

                    String name = table.mTableName;
                    // Exceptions are caught per table, so one failing table is logged and later
                    // callbacks still run.
                    try {
                        // An existing table is never dropped or recreated here, and columns are
                        // only ever added to it. Removing or retyping a column in the XML
                        // therefore does not change an installed database.
                        if (!isTableExists(db, name)) {
                            // Both hooks around createTable are private and empty, so creating a
                            // table amounts to running createTable alone.
                            preTableCreate(db, table); createTable(db, table); postTableCreate(db, table);
                        }
                        else {
                            // preTableUpdate always returns false in this class, so every existing
                            // table goes through the missing-column check.
                            if(!preTableUpdate(db, table)) {
                                // columns is null when the probe cursor is null or when
                                // Table.getMissingColumns returns null. An empty list still runs
                                // the loop zero times and logs an alter of 0 columns.
                                ArrayList<Column> columns = getMissingColumns(db, name, table);
                                if (columns != null) {
                                    for (Column column : columns)
                                        db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s;", name, column.getSQLDeclaration()));
                                    Log.s(TAG, String.format("onTableFound Altered Table %s with Columns %d", name, columns.size()));
                                } else {
                                    Log.e(TAG, "onTableFound Not Altered Table: no missing columns");
                                }
                            }
                        }
                    } catch (Exception e) { Log.w(TAG, "Table " + name +" creation/update EX:", e); }
                }
            };
            // The parser runs the callback on this thread. When this method is reached from
            // onCreate or onUpgrade, every statement runs inside the transaction that
            // SQLiteOpenHelper opens for those calls.
            RMXmlParser enterpriseParser = new RMXmlParser(rp, callback);
            enterpriseParser.parseXML();
            // An exception from parseXML jumps to the outer catch, which skips both this close and
            // the post commands.
            rp.close();

            // The post-commands hook is empty and package-private, so a subclass in the same
            // package can override it to run statements once all tables have been handled.
            doCreationOrUpdatePostCommands(db);
        }
        catch (Exception e) { Log.w(TAG, "doTableCreationOrUpdate EX:", e); }
        Log.s(TAG, "doTableCreationOrUpdate Done + " + System.currentTimeMillis());
    }

    void doCreationOrUpdatePostCommands(SQLiteDatabase db){}

    /**
     * Probes the table by running a query whose WHERE is always false, so it never reads rows. Any
     * exception, such as the table not existing, maps to false. Null, empty or blank names return
     * false without touching the database, and a name such as " orders " is trimmed to "orders"
     * before the probe.
     */
    private static boolean isTableExists(SQLiteDatabase db, String table) {
        if (db == null || table == null) return false;
        String s = table.trim();
        if (s.length() <= 0) return false;
        try { db.execSQL("SELECT 1 FROM " + s + " WHERE 1=0"); }
        catch (Exception e) { return false; }
        return true;
    }

    /**
     * Takes the live column names from the header of a query limited to one row; the header is
     * filled in even when the table is empty. Table then compares those names with the columns it
     * declares and returns the ones the database lacks.
     */
    private static ArrayList<Column> getMissingColumns(SQLiteDatabase db, String sTableName, Table table) {
        Cursor c = db.rawQuery("SELECT * FROM " + sTableName + " LIMIT 1", null);
        if (c != null) {
            ArrayList<Column> colName = table.getMissingColumns(Arrays.asList(c.getColumnNames()));
            c.close();
            return colName;
        }
        return null;
    }

    /**
     * These hooks are private and empty, so they cannot be overridden. If preTableUpdate returned
     * true, the missing-column step would be skipped for that table.
     */
    private static void preTableCreate(final SQLiteDatabase db, Table table) {}
    private static void postTableCreate(final SQLiteDatabase db, Table table) {}
    private static boolean preTableUpdate(final SQLiteDatabase db, Table table) { return false; }

    @SuppressWarnings("unused")
    private static ContentValues getTableColumns (SQLiteDatabase db, String table_name) {
        ContentValues content = null;
        /* PRAGMA table_info is used to query the table structure */
        String sql = "PRAGMA table_info(" + table_name + ")";
        try {
            Cursor c = db.rawQuery(sql, null);
            if ( c == null || c.getCount() == 0) {
               Log.d(TAG, "Failed to get list of columns for table: " + table_name);
               return null;
            }
            content = new ContentValues();

            int name_col_index = 1;
            int type_col_index = 2;
            int i = 0;
            while ( c.moveToNext() && i < c.getCount() ) {
                content.put(c.getString(name_col_index), c.getString(type_col_index));
            }
            c.close();
        } catch (Exception e) {
            Log.d(TAG, table_name+"does not exists");
        }
        return content;
    }

    /** Query a single column of the table and return the Cursor, or null when there are no rows */
    Cursor select(String sTableName, String sColumn) {
        // The current policy is saved so that every exit path can restore it. The relaxed copy
        // permits disk reads and writes on this thread, which stops StrictMode from flagging the
        // query when it runs on a thread where disk access is policed.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.getThreadPolicy();
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(oldPolicy).permitDiskReads().permitDiskWrites().build());
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            String []columns={sColumn};
            // Reads every row of a single column, with no filter and no ordering.
            cursor = db.query(sTableName, columns, null, null, null, null, null, null);
            if (cursor != null) {
                // A closed or empty cursor is closed here and reported as null, so a non-null
                // result always has at least one row.
                if (cursor.isClosed() || cursor.getCount() == 0) {
                    cursor.close();
                } else {
                    // The policy is restored before the cursor is handed back, so rows read
                    // through it later run under the caller's own policy. The caller must close
                    // the cursor.
                    StrictMode.setThreadPolicy(oldPolicy); return cursor;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed on Cursor select(String sTableName, String sColumn)");
            // On failure, any cursor already obtained is closed so the handle does not leak, and
            // the method falls through to return null.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        StrictMode.setThreadPolicy(oldPolicy); return null;
    }

    /** Insert the given ContentValues into the database*/
    boolean putValuesNoUpdate(String sTableName, ContentValues cvValues) {
        // insert returns -1 on failure, for example when a constraint is violated, so true means a
        // new row id was assigned. An exception from getWritableDatabase is not caught here.
        SQLiteDatabase db = getWritableDatabase();
        return db.insert(sTableName, null, cvValues)!=-1;
    }

    /**
     * Insert the given ContentValues into the database*/
    public int insertValuesNoUpdate(String sTableName, ContentValues cvValues) {
        SQLiteDatabase db = getWritableDatabase();
        // Returns the new rowid narrowed to int, or -1 when the insert fails. A rowid above
        // Integer.MAX_VALUE would wrap around on the cast.
        return (int) db.insert(sTableName, null, cvValues);
    }

    /** Update the table with the given ContentValues, or insert them when no row was updated */
    boolean putValues(String sTableName, ContentValues cvValues) {
        boolean success = false;
        try {
            SQLiteDatabase db = getWritableDatabase();
            // With a null WHERE the update touches every row, which makes this an upsert for a
            // table holding a single row. For example, an empty table gets one new row, while a
            // table with three rows has all three overwritten with cvValues.
            if(db.update(sTableName, cvValues, null, null) <= 0) {
                if(db.insert(sTableName, null, cvValues) != -1) success=true;
            }else {
                success=true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failled on putValues(String sTableName, ContentValues cvValues)");
        }

        return success;
    }

    /** Update the rows matching cvWhereValues, or insert cvUpdateValues when none was updated */
    boolean putValues(String sTableName, ContentValues cvUpdateValues, ContentValues cvWhereValues) {
        boolean success = false;
        try {
            SQLiteDatabase db = getWritableDatabase();
            // With both arguments null, the body is skipped and the result is false without
            // touching the table.
            if ((cvUpdateValues != null) || cvWhereValues != null) {
                StringBuilder where = null;
                String[] whereArgs = null;

                // Builds "k1=? AND k2=?" from the keys in the map's iteration order and binds each
                // value as a string at the same index, which keeps placeholders and arguments
                // aligned. For example, {id=5, type=a} gives "id=? AND type=?" with the arguments
                // ["5","a"].
                if (cvWhereValues != null && cvWhereValues.size() > 0) {
                    int index = 0;
                    whereArgs = new String[cvWhereValues.size()];
                    for (Map.Entry<String, Object> key : cvWhereValues.valueSet()) {
                        if (where == null) {
                            where = new StringBuilder();
                            where.append(key.getKey() + "=?");
                        } else {
                            where.append(" AND " + key.getKey() + "=?");
                        }
                        whereArgs[index] = cvWhereValues.getAsString(key.getKey());
                        index++;
                    }
                }

                // A missing WHERE (null or empty cvWhereValues) goes straight to insert, and so
                // does an update that changes zero rows. The insert uses only cvUpdateValues, so
                // the match columns are stored only if the caller also put them there.
                if (where != null && db.update(sTableName, cvUpdateValues, where.toString(), whereArgs) > 0) {
                    success = true;
                } else if (db.insert(sTableName, null, cvUpdateValues) != -1) {
                    success = true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed on putValues(String sTableName, ContentValues cvUpdateValues, ContentValues cvWhereValues)");
        }
        return success;
    }

    /** Query DataBase and return the Values as ContentValues*/
    List<ContentValues> getValuesList(String sTableName, String[] columns) {
        // Every value is read with getString, so numbers come back as text whatever the column's
        // type. A null columns array selects all columns.
        SQLiteDatabase db = getReadableDatabase();
        List<ContentValues> cvList = new ArrayList<>();

        Cursor cursor = db.query(sTableName, columns, null, null, null, null, null);
        if (cursor != null) {
            ContentValues cv;
            // moveToFirst runs before the count check so that the do-while starts on the first
            // row. An empty result skips the loop and returns an empty list.
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                do {
                    cv = new ContentValues();
                    for (int i = 0; i < cursor.getColumnCount(); i++)
                        cv.put(cursor.getColumnName(i), cursor.getString(i));
                    // Each row yields one entry per selected column, so the size check only drops
                    // rows from a query with no columns.
                    if (cv.size() > 0) cvList.add(cv);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return cvList;
    }

    /** Query DataBase and return the Values as ContentValues*/
    List<ContentValues> getValuesList(String sTableName, String where, String[] whereArgs, String[] columns) {
        SQLiteDatabase db = getReadableDatabase();
        List<ContentValues> cvList = new ArrayList<>();

        // Copies rows the same way as the two-argument overload, but with a WHERE clause and bound
        // arguments from the caller. A null where returns every row.
        Cursor cursor = db.query(sTableName, columns, where, whereArgs, null, null, null);
        if (cursor != null) {
            ContentValues cv;
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                do {
                    cv = new ContentValues();
                    for (int i = 0; i < cursor.getColumnCount(); i++)
                        cv.put(cursor.getColumnName(i), cursor.getString(i));
                    if (cv.size() > 0) cvList.add(cv);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return cvList;
    }

    /** Query database and return the Cursor */
    Cursor select(String sTableName, String[] columns, ContentValues cvValues) {
        // A null or empty filter returns null instead of reading the whole table, so this overload
        // always filters by at least one column. A returned cursor is already moved to its first
        // row, may be empty, and must be closed by the caller.
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;

        if(cvValues==null) {
                return null;
        }

        String[] whereArgs =null;
        StringBuilder where = null;
        if(cvValues.size()>0) {
                whereArgs = new String[cvValues.size()];
                int index=0;
                for (Map.Entry<String, Object> key : cvValues.valueSet()) {
                    if (where == null) {
                        where = new StringBuilder();
                        where.append(key.getKey() + "=?");
                    } else {
                        where.append(" AND " + key.getKey() + "=?");
                    }
                    whereArgs[index] = cvValues.getAsString(key.getKey());
                    index++;
                }
        }

        if (where != null && whereArgs != null) {
            cursor = db.query(sTableName, columns, where.toString(), whereArgs, null, null, null);
        }

        if (cursor != null) {
            cursor.moveToFirst(); return cursor;
        }
        return cursor;
    }

    /** Query DataBase and return the Values as ContentValues*/
    List<ContentValues> getValuesList(String sTableName, String[] columns, ContentValues cvValues) {
        List<ContentValues> cvList = new ArrayList<>();
        ContentValues cv;

        // Filtering is left to select, so a null or empty cvValues gives an empty list. The cursor
        // is closed here once its rows have been copied.
        Cursor cursor = select(sTableName, columns, cvValues);
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                do {
                    cv = new ContentValues();
                    for (int i = 0; i < cursor.getColumnCount(); i++)
                        cv.put(cursor.getColumnName(i), cursor.getString(i));
                    if (cv.size() > 0) cvList.add(cv);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return cvList;
    }

    /** Query DataBase and return the Values as ContentValues*/
    List<ContentValues> getValuesListBiggerThan(String sTableName, String[] columns, ContentValues cvValues) {
        // Works like the ContentValues overload of getValuesList, except that every condition is
        // column>=?, an inclusive lower bound. For example, {time=100} selects rows whose time is
        // 100 or more. Values are bound as strings, and SQLite applies the column's affinity when
        // it compares them.
        SQLiteDatabase db = getReadableDatabase();
        List<ContentValues> cvList = new ArrayList<>();

        // A null or empty filter returns an empty list without querying.
        if(cvValues==null) {
            return cvList;
        }

        String[] whereArgs = null;
        StringBuilder where = null;
        if(cvValues.size()>0) {
            whereArgs = new String[cvValues.size()];
            int index=0;
            for (Map.Entry<String, Object> key : cvValues.valueSet()) {
                if (where == null) {
                    where = new StringBuilder();
                    where.append(key.getKey() + ">=?");
                } else {
                    where.append(" AND " + key.getKey() + ">=?");
                }
                whereArgs[index] = cvValues.getAsString(key.getKey());
                index++;
            }
        }

        Cursor cursor = null;
        ContentValues cv;
        if (where != null && whereArgs!=null) {
            cursor = db.query(sTableName, columns, where.toString(), whereArgs, null, null, null);
        }

        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                do {
                    cv = new ContentValues();
                    for (int i = 0; i < cursor.getColumnCount(); i++)
                        cv.put(cursor.getColumnName(i), cursor.getString(i));
                    if (cv.size() > 0) cvList.add(cv);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return cvList;
    }

    /**
     * Updates the value of the row with this name and inserts a new row only when none matched.
     * The name is put into cv only after the update, so the update never rewrites the name column.
     * Exceptions from the database are passed to the caller.
     */
    boolean insertOrUpdateSettingsTable(String Name, String Value) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        String where = "name=?";
        String[] whereArgs = {Name};
        cv.put("value", Value);
        if (db.update("settings", cv, where, whereArgs) <= 0) { cv.put("name", Name); if (db.insert("settings", null, cv) == -1) return false; }
        return true;
    }

    Cursor selectSettingsTable(String name) {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.getThreadPolicy();
        // Only disk reads are relaxed here, unlike select(String, String), which also permits
        // writes. The result is either a cursor over the value column with at least one row, which
        // the caller closes, or null.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(oldPolicy).permitDiskReads().build());
        try {
            SQLiteDatabase db = getReadableDatabase();

            String[] columns = {"value"};
            String where = "name=?";
            String[] whereArgs = {name};

            Cursor cursor = db.query("settings", columns, where, whereArgs, null, null, null, null);
            if (cursor != null) {
                if (cursor.isClosed() || cursor.getCount() == 0) {
                    cursor.close();
                    StrictMode.setThreadPolicy(oldPolicy);
                    return null;
                }
                StrictMode.setThreadPolicy(oldPolicy);
                return cursor;
            }
        } catch (Exception e) { Log.e(TAG, "Failed on selectSettingsTable"); }
        StrictMode.setThreadPolicy(oldPolicy); return null;
    }

    /**
     * Returns true only if at least one row with this name was deleted; a name that is not present
     * gives false.
     */
    boolean clearSettingsTable(String Name) {
        SQLiteDatabase db = getWritableDatabase();

        String where = "name=?";
        String[] whereArgs = {Name};

        int ret = db.delete("settings", where, whereArgs);

        return (ret > 0);
    }

    public boolean insertOrUpdateMQTTSettingsTable(String name, String server, Integer port, String username, String password,
                                                Integer ssl, String topic, Integer qos, String encoding, Integer deflated, String granularity) {
        // Null arguments are left out of cv, so an update changes only the fields supplied and
        // keeps the stored values of the rest. For example, passing only port updates just that
        // column on an existing configuration.
        SQLiteDatabase db = getWritableDatabase();
        boolean success;

        String where = "configuration=?";
        String[] whereArgs = {name};

        ContentValues cv = new ContentValues();
        if(server != null) cv.put("server", server);
        if(port != null) cv.put("port", port);
        if(username != null) cv.put("username", username);
        if(password != null) cv.put("password", password);
        if(ssl != null) cv.put("ssl", ssl);
        if(topic != null) cv.put("topic", topic);
        if(qos != null) cv.put("qos", qos);
        if(encoding != null) cv.put("encoding", encoding);
        if(deflated != null) cv.put("deflated", deflated);
        if(granularity != null) cv.put("granularity", granularity);

        // When no row matches the configuration, the key is added to cv and a new row is inserted
        // holding only the non-null fields. Exceptions are not caught here.
        if(db.update("mqttsettings", cv, where, whereArgs) > 0) {
            success = true;
        } else {
            cv.put("configuration", name);
            success = db.insert("mqttsettings", null, cv) != -1;
        }

        return success;
    }

    public Cursor selectMQTTSettingsTable(String name) {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.getThreadPolicy();
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(oldPolicy).permitDiskReads().build());
        try {
            SQLiteDatabase db = getReadableDatabase();

            String where = "configuration=?";
            String[] whereArgs = {name};
            // The cursor's columns follow this order, so callers can read them by index from 0
            // (server) to 9 (granularity).
            String[] columns = {"server", "port", "username", "password", "ssl", "topic", "qos", "encoding", "deflated", "granularity"};

            Cursor cursor = db.query("mqttsettings", columns, where, whereArgs, null, null, null, null);
            // Returns an open cursor only when at least one row matches. A configuration with no
            // row, or a failed query, gives null, and the StrictMode policy is restored on every
            // path.
            if (cursor != null) {
                if (cursor.isClosed() || cursor.getCount() == 0) {
                    cursor.close();
                    StrictMode.setThreadPolicy(oldPolicy);
                    return null;
                }
                StrictMode.setThreadPolicy(oldPolicy);
                return cursor;
            }
        } catch (Exception e) { Log.e(TAG, "Failed on selectMQTTSettingsTable"); }
        StrictMode.setThreadPolicy(oldPolicy); return null;
    }

    /**
     * Returns true only if a row for that configuration existed and was deleted.
     */
    public boolean clearMQTTSettingsTable(String name) {
        SQLiteDatabase db = getWritableDatabase();

        String where = "configuration=?";
        String[] whereArgs = {name};

        int ret = db.delete("mqttsettings", where, whereArgs);

        return (ret > 0);
    }



    /** Obtain data based on the given search field column names and values */
    ArrayList<ContentValues> getDataByFields(String sTableName, String[] sColumns, String[] sValues, String[] ReturnColumns) {
        SQLiteDatabase db = getReadableDatabase();
        int i = 0;
        ArrayList<ContentValues> cvList = new ArrayList<>();

        String where=null;
        Cursor c =null;
        try {
            // If either array is missing, no WHERE is used and the query returns every row of the
            // table.
            if (sColumns == null || sValues == null) sValues=null;
            else{
                // Builds "c1= ? AND c2= ? AND " and cuts it at the last " AND ", leaving "c1= ?
                // AND c2= ?". sColumns and sValues must match in length and order because the
                // values bind by position. An empty sColumns makes lastIndexOf return -1, so
                // substring throws and the catch returns an empty list.
                StringBuffer buf = new StringBuffer();
                for(String column : sColumns)
                    buf.append(column + "= " + "? AND ");
                where = buf.substring(0,buf. lastIndexOf(" AND "));
            }
             c = db.query(sTableName, ReturnColumns, where, sValues, null, null, null);
            if (c != null) {
                while (c.moveToNext()) {
                    // Rows are added in cursor order with every value as a string; i is the next
                    // list index.
                    cvList.add(i, new ContentValues());
                    for (int k=0; k<c.getColumnCount(); k++) {
                        cvList.get(i).put(c.getColumnName(k), c.getString(k));
                    }
                    i++;
                }
            }
        } catch (Exception e) { Log.w(TAG, "could not execute getDataByFields");
        } finally {
            // The finally block closes the cursor on every path, including after an exception.
            if (c != null)
                c.close();
        }
        return cvList;
    }

    /** Query a single result column, filtered by column=value when column is not empty, and return the Cursor */
    Cursor select(String tableName, String column, String value, String columnResult) {
        try {
            SQLiteDatabase db = getReadableDatabase();

            String []columns={columnResult};
            String where=column + "=? ";
            String []whereArgs={value};
            Cursor cursor;
            // An empty column means no filter, so every row of the result column is read. A null
            // column throws at length(), and the catch returns null.
            if(column.length() == 0){
                where=null;
                whereArgs=null;
                cursor = db.query(tableName, columns, where, whereArgs, null, null, null, null);
            } else {
                cursor = db.query(tableName, columns, where, whereArgs, null, null, null, null);
            }
            if (cursor != null) {
                // A closed or empty cursor is closed here and reported as null, so a non-null
                // result has at least one row and the caller must close it.
                if (cursor.isClosed() || cursor.getCount() == 0) {
                    cursor.close();
                    return null;
                }
                return cursor;
            }
        } catch (Exception e) {
            Log.e(TAG, "Cursor select(String tableName, String column, String value, String columnResult)");
        }
        return null;
    }

    /** Update the rows matching the given fields, or insert cv when none was updated */
    boolean putDataByFields(String sTableName, String[] sColumns, String[] sValues, ContentValues cv) {
        try {
            SQLiteDatabase db = getWritableDatabase();

            String where=null;
            // When both arrays are given, the matching rows are updated first. If the arrays are
            // missing, or the update changes nothing, cv is inserted as a new row, and the search
            // fields are stored only if cv also holds them. An empty sColumns throws in substring,
            // and the catch returns false.
            if (sColumns != null && sValues != null) {
                StringBuffer buf = new StringBuffer();
                for(String c : sColumns)
                    buf.append(c + "= " + "? AND ");
                where = buf.substring(0,buf. lastIndexOf(" AND "));
                if (db.update(sTableName, cv, where, sValues)>0)
                    return true;
            }
            if (db.insert(sTableName, null, cv)!=-1)
                return true;
        } catch (Exception e) { Log.e(TAG, "could not execute putDataByFields" + e); }
        return false;
    }

    /** Remove DATA based on the given search field column names and values */
    public boolean deleteDataByFields(String sTableName, String[] sColumns, String[] sValues) {
        String where=null;
        // When an array is missing, where stays null, and a null WHERE deletes every row of the
        // table.
        if (sColumns == null || sValues == null) sValues=null;
        else{
            try {
                StringBuffer buf = new StringBuffer();
                for(String c : sColumns)
                    buf.append(c + "= " + "? AND ");
                where = buf.substring(0, buf.lastIndexOf(" AND "));
            } catch (Exception e) { Log.w(TAG, "could not execute deleteDataByFields"); return false; }
        }
        try {
            SQLiteDatabase db = getWritableDatabase();
            // Returns true only if at least one row was removed. A failure to build the clause or
            // to delete is logged and gives false.
            if (db.delete(sTableName, where, sValues)>0) return true;
        } catch (Exception e) { Log.w(TAG, "could not execute deleteDataByFields");}
        return false;
    }

    /** Remove all values from the sTableName */
    public boolean remove(String sTableName) {
        SQLiteDatabase db = getWritableDatabase();
        boolean result = false;
        // A null WHERE deletes every row, so the result is false only when the table was already
        // empty. Exceptions are passed to the caller.
        if (db.delete(sTableName, null, null) > 0) result = true;
        return result;
    }

    /** Insert the given ContentValues into the database */
    boolean insertData(String sTableName, ContentValues cv) {
        // Behaves like putValuesNoUpdate: true when a new row was inserted, false when insert
        // returned -1.
        SQLiteDatabase db = getWritableDatabase();
        return (db.insert(sTableName, null, cv)!=-1);
    }

    /** Remove the rows whose columns are less than or equal to the given values; all rows when cvValues is null */
   boolean removeByFilterSmallerThan(String sTableName, ContentValues cvValues) {
        SQLiteDatabase db = getWritableDatabase();
        boolean result = false;
        try {
            // The constant-true clause "1" deletes every row. Because any count, including 0,
            // passes the >= 0 test, the null case reports true even when the table was already
            // empty.
            if (cvValues == null) result = (db.delete(sTableName, "1", null) >= 0);
            else {
                String[] whereArgs =null;
                StringBuilder where = null;
                // Each key becomes an inclusive upper bound, column<=?, joined with AND; for
                // example, {time=50} removes the rows with time up to and including 50. A non-null
                // but empty cvValues builds no WHERE and returns false without deleting anything.
                if(cvValues.size()>0) {
                    whereArgs = new String[cvValues.size()];
                    int index=0;
                    for (Map.Entry<String, Object> key : cvValues.valueSet()) {
                        if (where == null) {
                            where = new StringBuilder();
                            where.append(key.getKey() + "<=?");
                        } else {
                            where.append(" AND " + key.getKey() + "<=?");
                        }
                        whereArgs[index] = cvValues.getAsString(key.getKey());
                        index++;
                    }
                }

                if (where!=null && whereArgs!=null ) result = (db.delete(sTableName, where.toString(), whereArgs) > 0);
            }
        } catch (Exception e) { Log.e(TAG, "Failled on removeByFilter(String sTableName, ContentValues cvValues)");  }
        return result;
    }

   /**
    * Builds "a =?  AND b =? ;" from the map's keys in iteration order, binds the values at the
    * same positions and returns the number of deleted rows. fieldsAndValues must not be null,
    * since keySet is called on it.
    */
   int removeByFields(String sTableName, HashMap<String, String> fieldsAndValues){
        SQLiteDatabase db = getWritableDatabase();
        Set<String> columnName = fieldsAndValues.keySet();
        Iterator<String> it = columnName.iterator();
        StringBuffer where = new StringBuffer();
        String [] whereArgs = new String[fieldsAndValues.size()];
        int i=0;
        while (it.hasNext()){
            String column = it.next();
            where.append(column);
            where.append(" =? ");
            whereArgs[i] = fieldsAndValues.get(column);
            if (it.hasNext())
                where.append(" AND ");
            i++;
        }
        where.append(";");
        return db.delete(sTableName, where.toString(), whereArgs);
    }

    /**
     * Each map key is appended unchanged as a condition, so it must carry its own comparison and ?
     * placeholder, for example "age>?" with the value "30". The keys are joined with AND and the
     * values are bound in the same order.
     */
    Cursor select(String tablename,String[] returnColumns,
                  HashMap<String, String> fieldsAndValues, String orderBy) {
        SQLiteDatabase db = getReadableDatabase();
        Set<String> columnName = fieldsAndValues.keySet();
        Iterator<String> it = columnName.iterator();
        StringBuffer where = new StringBuffer();
        String[] whereArgs = new String[fieldsAndValues.size()];
        int i = 0;
        while (it.hasNext()) {
            String column = it.next();
            where.append(column);
            whereArgs[i] = fieldsAndValues.get(column);
            if (it.hasNext())
                where.append(" AND ");
            i++;
        }

        Cursor cursor;
        // Without an orderBy, a semicolon ends the WHERE text; with one, no semicolon is added and
        // the ordering is passed to query.
        if (orderBy == null || orderBy.length() == 0) {
            where.append(";");
            cursor = db.query(tablename, returnColumns, where.toString(), whereArgs, null,
                    null, null, null);
        } else
            cursor = db.query(tablename, returnColumns, where.toString(), whereArgs, null,
                    null, orderBy, null);

        // The cursor is returned unpositioned and possibly empty, and the caller must close it.
        // Exceptions are not caught here.
        return cursor;
    }

    /**
     * As in the HashMap select, each key is a column together with its operator, such as "id=?",
     * and the keys are joined with AND. Keys and values are cast to String, so any other type
     * throws ClassCastException. Returns the number of rows updated.
     */
    int update(String tablename, ContentValues toBeUpdated, HashMap<?, ?> whereParameters)
    {
        SQLiteDatabase db = getWritableDatabase();

        StringBuffer where = new StringBuffer();
        String[] whereArgs = new String[whereParameters.size()];
        Set<?> set = whereParameters.keySet();
        Iterator<?> it = set.iterator();
        int i = 0;
        while (it.hasNext())
        {
            String columnAndOperator = (String) it.next();
            where.append(columnAndOperator);
            whereArgs[i] = (String) whereParameters.get(columnAndOperator);
            if (it.hasNext())
                where.append(" AND ");
            i++;
        }
        where.append(";");
        return db.update(tablename, toBeUpdated, where.toString(), whereArgs);
    }

    public Cursor select(String tableName, String column, String value,String[] resultColumns) {
        try {
            SQLiteDatabase db = getReadableDatabase();

            String where=column + "=? ";
            String []whereArgs={value};
            Cursor cursor;
            // An empty column reads every row without a filter. A null resultColumns selects all
            // columns, and only a cursor with at least one row is returned.
            if(column.length() == 0){
                where=null;
                whereArgs=null;
                cursor = db.query(tableName, resultColumns, where, whereArgs, null, null, null, null);
            } else {
                cursor = db.query(tableName, resultColumns, where, whereArgs, null, null, null, null);
            }
            if (cursor != null) {
                if (cursor.isClosed() || cursor.getCount() == 0) {
                    cursor.close();
                    return null;
                }
                return cursor;
            }
        } catch (Exception e) {
            Log.e(TAG, "Cursor select(String tableName, String column, String value, String columnResult)" + e);
        }
        return null;
    }

    public Cursor select(String tableName, String[]  whereColums,
                         String[] whereArgs, String[] resultColumns) {
        try {
            SQLiteDatabase db = getReadableDatabase();

            StringBuilder where = null;
            // whereColums and whereArgs bind by position. An empty whereColums or a null whereArgs
            // leaves the cursor null, and the method then returns null instead of reading the
            // whole table.
            for(int i=0;i<whereColums.length;i++){
                if (where == null) {
                    where = new StringBuilder();
                    where.append(whereColums[i] + "=?");
                }
                else
                    where.append(" AND " + whereColums[i] + "=?");
            }

            Cursor cursor = null;
            if (where != null && whereArgs!=null) {
                cursor = db.query(tableName, resultColumns, where.toString(), whereArgs , null, null, null, null);
            }

            if (cursor != null) {
                if (cursor.isClosed() || cursor.getCount() == 0) {
                    cursor.close();
                    return null;
                }
                return cursor;
            }
        } catch (Exception e) {
            Log.e(TAG, "Cursor select(String tableName, String column, String value, String columnResult)" + e);
        }
        return null;
    }

    public int getCount(String tableName,  ContentValues cvWhereValues) {
        // -1 marks a count that could not be read, since a real count is never negative.
        int cnt=-1;

        Cursor cursor=null;
        try {
            SQLiteDatabase db = getWritableDatabase();
            // With no filter, all rows are counted through raw SQL. The return inside try still
            // runs the finally block, so the cursor is closed.
            if(cvWhereValues==null || cvWhereValues.size()<=0) {
                cursor = db.rawQuery("SELECT COUNT(*) from " + tableName, null);
                if (cursor != null) {
                    // COUNT(*) always yields exactly one row, so moving to it and reading column 0
                    // gives the count.
                    cursor.moveToNext();
                    cnt = cursor.getInt(0);
                    Log.d(TAG,"getCount(" + tableName + ") - " + cnt);
                }
                return cnt;
            }

            StringBuilder where = null;
            if (cvWhereValues != null && cvWhereValues.size() > 0) {
                int index = 0;
                String[] whereArgs = new String[cvWhereValues.size()];
                for (Map.Entry<String, Object> key : cvWhereValues.valueSet()) {
                    if (where == null) {
                        where = new StringBuilder();
                        where.append(key.getKey() + "=?");
                    } else {
                        where.append(" AND " + key.getKey() + "=?");
                    }
                    whereArgs[index] = cvWhereValues.getAsString(key.getKey());
                    index++;
                }

                // Using COUNT(*) as the projection makes query return the aggregate instead of row
                // data. The WHERE clause uses the same AND-joined equality as putValues.
                String []columns={"COUNT(*)"};

                cursor = null;
                if (where != null && whereArgs != null) {
                    cursor = db.query(tableName, columns, where.toString(), whereArgs, null, null, null);
                }

                if (cursor != null) {
                    cursor.moveToFirst();
                    cnt = cursor.getInt(0);
                    Log.d(TAG,"getCount(" + tableName + ") - " + cnt);
                }

            }
        } catch (Exception e) {Log.w(TAG, "getCount() failed"); }
        finally {
            if (cursor != null) cursor.close();
        }

        return cnt;
    }

    /**
     * Returns the requested column's value from the first matching row, as a string keyed by the
     * column name the cursor reports. The result is null when cvValues is null or empty or when no
     * row matches.
     */
    ContentValues getValue(String sTableName, String column , ContentValues cvValues) {
        SQLiteDatabase db = getReadableDatabase();
        ContentValues cv = null;
        if(cvValues!=null) {
            String []columns={column};
            StringBuilder where = null;
            String[] whereArgs = new String[cvValues.size()];
            int index = 0;
            for (Map.Entry<String, Object> key : cvValues.valueSet()) {
                if (where == null) {
                    where = new StringBuilder();
                    where.append(key.getKey() + "=?");
                } else {
                    where.append(" AND " + key.getKey() + "=?");
                }
                whereArgs[index] = cvValues.getAsString(key.getKey());
                index++;
            }

            if (where != null) {
                Cursor cursor = db.query(sTableName, columns, where.toString(), whereArgs, null, null, null);
                if (cursor != null) {
                    cursor.moveToFirst();
                    if (cursor.getCount() > 0) {
                        cv = new ContentValues();
                        cv.put(cursor.getColumnName(0), cursor.getString(0));
                    }
                    cursor.close();
                }
            }
        }
        return cv;
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        // Runs any SQL with bound arguments on the readable database under a policy that permits
        // disk reads and writes. A non-empty cursor is returned open; an empty one is closed and
        // null is returned. Errors are swallowed without logging and also give null.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.getThreadPolicy();
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(oldPolicy).permitDiskReads().permitDiskWrites().build());
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.rawQuery(sql, selectionArgs);
            if (cursor != null) {
                if (cursor.isClosed() || cursor.getCount() == 0) {
                    cursor.close();
                    StrictMode.setThreadPolicy(oldPolicy); return null;
                }
                StrictMode.setThreadPolicy(oldPolicy); return cursor;
            }
        } catch (Exception e) {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        StrictMode.setThreadPolicy(oldPolicy); return null;
    }

    /** Execute the given SQL statement on the writable database */
    public void executeSQL(String sql) {
        // Exceptions are logged and then dropped, so the caller cannot tell whether the statement
        // ran.
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL(sql);
        } catch (Exception e) {
            Log.e(TAG, "Exception : " + e);
        }
    }

    /**
     * Works on a database handle the caller passes in, and appends whereCond as raw SQL after
     * WHERE with no bound arguments. It returns 0 both when nothing matches and when the query
     * fails, unlike the instance getCount, which returns -1 on failure.
     */
    public static int getCount(SQLiteDatabase db, String tableName,  String whereCond) {
        int cnt=0;

        Cursor cursor=null;
        try {
            String sql ="SELECT COUNT(*) from " + tableName;
            if(whereCond!=null) {
                sql = sql + " WHERE " + whereCond;
            }
            cursor = db.rawQuery(sql,null);
            cursor.moveToNext();
            cnt = cursor.getInt(0);
            Log.d(TAG,"getCount(" + tableName +  ") with Condition " + whereCond + " = " + cnt);
        } catch (Exception e) {Log.w(TAG, "getCount() failed"); }
        finally {
            if (cursor != null) cursor.close();
        }
        return cnt;
    }

    public int delete(String sTableName, String where, String[] whereArgs){
        SQLiteDatabase db = getWritableDatabase();
        // Passes the call straight to SQLiteDatabase.delete and returns the number of rows
        // deleted; a null where removes every row.
        return db.delete(sTableName, where, whereArgs);
    }

}

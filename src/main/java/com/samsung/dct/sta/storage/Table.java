package com.samsung.dct.sta.storage;

import java.util.ArrayList;
import java.util.List;

/**
 * One table of the schema file: its columns, primary keys and optional foreign key.
 */
class Table {
    String mTableName;
    ArrayList<Column> mColumns = new ArrayList<>();
    String mForeignReferTable;
    String mForeignReferKey;
    String mForeignKeyName;

    Table(String name) {
        mTableName = name;
    }

    /** Column declarations joined by commas. */
    String buildTableColumns() {
        StringBuilder sb = new StringBuilder();
        for (Column column : mColumns) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(column.getSQLDeclaration());
        }
        return sb.toString();
    }

    /** Primary-key column names joined by commas, or null when the table has none. */
    String buildPrimaryKeys() {
        StringBuilder sb = null;
        for (Column column : mColumns) {
            if (!column.mPrimaryKey) continue;
            if (sb == null) sb = new StringBuilder(column.mName);
            else sb.append(", ").append(column.mName);
        }
        return sb == null ? null : sb.toString();
    }

    /** The columns of this table whose names are not among the existing ones (case-insensitive, as SQLite). */
    ArrayList<Column> getMissingColumns(List<String> existing) {
        ArrayList<Column> missing = new ArrayList<>();
        for (Column column : mColumns) {
            boolean found = false;
            for (String name : existing) {
                if (name.equalsIgnoreCase(column.mName)) { found = true; break; }
            }
            if (!found) missing.add(column);
        }
        return missing;
    }
}

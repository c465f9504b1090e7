package com.samsung.dct.sta.storage;

/**
 * One column of a schema table: name, SQL type, primary-key flag and optional constraints.
 */
class Column {
    String mName;
    String mType;
    boolean mPrimaryKey;
    boolean mNotNull;

    Column(String name, String type) {
        mName = name;
        mType = type;
    }

    /** The column as it stands in CREATE TABLE or ALTER TABLE ... ADD COLUMN, e.g. "value TEXT NOT NULL". */
    String getSQLDeclaration() {
        StringBuilder sb = new StringBuilder(mName);
        if (mType != null && mType.length() > 0) sb.append(' ').append(mType);
        if (mNotNull) sb.append(" NOT NULL");
        return sb.toString();
    }
}

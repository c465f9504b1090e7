package com.samsung.dct.sta.storage;

import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Reads the database schema (res/xml/retail_db.xml) and hands each table to the callback.
 * Elements: {@code <table name foreignKeyName foreignReferTable foreignReferKey>} holding
 * {@code <column name type primaryKey notNull>}.
 */
class RMXmlParser {
    private final XmlResourceParser mParser;
    private final TableCallback mCallback;

    RMXmlParser(XmlResourceParser parser, TableCallback callback) {
        mParser = parser;
        mCallback = callback;
    }

    void parseXML() throws XmlPullParserException, IOException {
        Table table = null;
        int event = mParser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String tag = mParser.getName();
                if ("table".equals(tag)) {
                    table = new Table(attr("name"));
                    table.mForeignKeyName = attr("foreignKeyName");
                    table.mForeignReferTable = attr("foreignReferTable");
                    table.mForeignReferKey = attr("foreignReferKey");
                } else if ("column".equals(tag) && table != null) {
                    Column column = new Column(attr("name"), attr("type"));
                    column.mPrimaryKey = Boolean.parseBoolean(attr("primaryKey"));
                    column.mNotNull = Boolean.parseBoolean(attr("notNull"));
                    table.mColumns.add(column);
                }
            } else if (event == XmlPullParser.END_TAG && "table".equals(mParser.getName())) {
                mCallback.onTableFound(table);
                table = null;
            }
            event = mParser.next();
        }
    }

    private String attr(String name) {
        return mParser.getAttributeValue(null, name);
    }
}

package com.samsung.dct.sta.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Storage specific utilities
 */
public class StorageUtils {

    /**
     * Get the number of records stored under a content URI
     *
     * @return the number of records, 0 when the provider gives no cursor
     */
    public static int getSessionRecords(Context ctx, Uri uri) {
        Cursor cursor = ctx.getContentResolver().query(uri, new String[] { "_id" }, null, null, null);
        if (cursor == null) {
            return 0;
        }
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }
}

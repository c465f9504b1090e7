// Stand-in for the platform's analytics log-collection service interface (Samsung framework,
// not available off the device). It keeps which log types are being collected into which file;
// no platform service writes into them here.
package com.sec.analytics.data.collection.serviceif;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.util.HashMap;
import java.util.Map;

public class DataCollectionManager {

    private static DataCollectionManager sInstance;

    private final Map<Integer, ParcelFileDescriptor> mCollections = new HashMap<Integer, ParcelFileDescriptor>();

    public static synchronized DataCollectionManager getLogCollector(Context context) {
        if (sInstance == null) {
            sInstance = new DataCollectionManager();
        }
        return sInstance;
    }

    public synchronized void enableLogCollection(int type, ParcelFileDescriptor file) {
        mCollections.put(type, file);
    }

    public synchronized void disableLogCollection(int type, ParcelFileDescriptor file) {
        if (mCollections.get(type) == file) {
            mCollections.remove(type);
        }
    }
}

/*
 * Singleton that forwards start and stop requests for log-collection category 4 to a
 * DataCollectionManager, passing along the caller's file descriptor. The first getLogCollector
 * call stores the context and fetches the manager. Start and stop depend on that call having
 * happened, because both use the static manager.
 */
package com.sec.analytics.data.collection.input;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.sec.analytics.data.collection.LogDataCollector;
import com.sec.analytics.data.collection.serviceif.DataCollectionManager;

public class InputLogCollector implements LogDataCollector {
    private static Context mContext;
    private static DataCollectionManager mDataCollectionManager;
    private static InputLogCollector mInstance;

    private InputLogCollector() {
    }

    /**
     * Synchronized so that two first callers cannot create two instances. Later calls ignore their
     * context argument and return the first instance.
     */
    public static synchronized InputLogCollector getLogCollector(Context context) {
        if (mInstance == null) {
            mContext = context;
            mInstance = new InputLogCollector();
            mDataCollectionManager = DataCollectionManager.getLogCollector(mContext);
        }
        return mInstance;
    }

    public void startLogCollection(ParcelFileDescriptor file) {
        mDataCollectionManager.enableLogCollection(4, file);
    }

    public void stopLogCollection(ParcelFileDescriptor file) {
        mDataCollectionManager.disableLogCollection(4, file);
    }
}

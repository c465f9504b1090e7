/*
 * Adapts AWSKinesis to the RTPClient type as a single process-wide instance, forwarding each
 * sendData call to the shared AWSKinesis.
 */
package com.samsung.sea.mi.kinesis;

import android.content.Context;
import android.util.Log;

import com.samsung.sta.mi.rtp.RTPClient;

public class KinesisClient extends RTPClient {
    private static final String LOG_TAG = KinesisClient.class.getSimpleName();
    private static KinesisClient gObj = null;
    /**
     * This initializer runs after super(appContext) returns, so it reads mAppContext as the
     * superclass constructor left it.
     */
    private AWSKinesis mKinesis = AWSKinesis.getInstance(mAppContext);

    public static synchronized KinesisClient getInstance(Context ctxt) {
        if (gObj == null) {
            gObj = new KinesisClient(ctxt.getApplicationContext());
        }
        return gObj;
    }

    private KinesisClient(Context appContext) {
        super(appContext);
    }

    @Override
    public boolean sendData(byte[] data, String stream) {
        // Stays false if forwarding throws; otherwise it carries AWSKinesis's result, which is
        // true once its worker thread starts.
        boolean retVal = false;

        try {
            Log.d("BAW", "!SENDING DATA!");
            retVal = mKinesis.sendData(data, stream);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception: ", e);
        }

        return retVal;
    }
}

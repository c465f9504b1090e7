/*
 * Queues byte records for Amazon Kinesis streams through a KinesisRecorder that saves them in a
 * private app directory and uploads them. A single process-wide instance is built through
 * getInstance, and its constructor creates the recorder and registers a connectivity receiver.
 * Each sendData call starts a worker thread that saves the record and then tries to submit
 * everything queued. Each connectivity change starts another thread that retries submission when a
 * network is up. Both paths lock on one shared object, so saves and submissions run one at a time.
 */
package com.samsung.sea.mi.kinesis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder;
import com.amazonaws.regions.Regions;

public class AWSKinesis implements Constants {
    private static final String ACCESS_KEY = "YOUR_ACCESS_KEY";
    private static final String SECRET_KEY = "YOUR_SECRET_KEY";
    private static final Regions KINESIS_REGION = Regions.US_WEST_2;
    private static final String KINESIS_DIR = "kinesis";

    private final Context mContext;
    private KinesisRecorder mRecorder = null;
    private AWSCredentialsProvider mCredentialProvider = null;
    private static AWSKinesis gObj = null;

    /**
     * Lock shared by KinesisThread and the receiver's thread, so only one of them uses the
     * recorder at a time.
     */
    private Object mSyncObj = new Object();
    private boolean mRegistered = false;

    /**
     * Lazily creates the single instance under the class lock; later calls ignore their context
     * argument and return the same object.
     */
    public static synchronized AWSKinesis getInstance(Context context) {
        if (gObj == null) {
            gObj = new AWSKinesis(context.getApplicationContext());
        }
        return gObj;
    }

    private AWSKinesis(Context context) {
        mContext = context;
        mCredentialProvider = new AWSCredentialsProvider() {
            @Override
            public void refresh() { }

            @Override
            public AWSCredentials getCredentials() {
                // Builds new credentials from the two constants on every request, and refresh does
                // nothing, so nothing is cached here.
                return new BasicAWSCredentials(ACCESS_KEY, SECRET_KEY);
            }
        };
        mRecorder = new KinesisRecorder(
                mContext.getDir(KINESIS_DIR, 0), KINESIS_REGION, mCredentialProvider);
        // mReceiver is already set at this point because instance field initializers run before
        // the constructor body, even though it is declared further down.
        register();
    }

    /**
     * Returns true as soon as the worker thread starts, so the caller never learns whether the
     * save or upload worked; failures are only logged on that thread.
     */
    public boolean sendData(byte[] data, String stream) {
        new KinesisThread(data, stream).start();

        return true;
    }

    /**
     * mRegistered stops the same receiver from being registered twice, and synchronizing with
     * unregister keeps the flag and the real registration in step.
     */
    public synchronized void register() {
        if (!mRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            mContext.registerReceiver(mReceiver, intentFilter);
            mRegistered = true;
        }
    }

    public synchronized void unregister() {
        if (mRegistered) {
            mContext.unregisterReceiver(mReceiver);
            mRegistered = false;
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // Submission does network I/O, so it runs on a new thread instead of the thread
                // that calls onReceive.
                Thread mThread = new Thread() {
                    @Override
                    public void run() {
                        // Records left queued by earlier failed submissions are retried here once
                        // a network is reported connected.
                        if (mRecorder != null && ConnectionUtils.isConnected(context) == true) {
                            synchronized (mSyncObj) {
                                try {
                                    mRecorder.submitAllRecords();
                                } catch (Exception e) {
                                    Log.e(LOG_TAG, "Exception: " + e);
                                }
                            }
                        }
                    }
                };
                mThread.start();
            }
        }
    };

    private class KinesisThread extends Thread {
        private final byte[] data;
        private final String stream;

        KinesisThread(byte[] data, String stream) {
            this.data = data;
            this.stream = stream;
        }

        @Override
        public void run() {
            Log.d(LOG_TAG, "sendData to stream: " + stream);
            try {
                // Saving and submitting under the same lock keeps a concurrent flush from the
                // receiver from interleaving with this record's save.
                synchronized (mSyncObj) {
                    /**
                     * Save Record
                     **/
                    mRecorder.saveRecord(data, stream);

                    /**
                     * Push data to the cloud now.
                     */
                    mRecorder.submitAllRecords();
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Exception: " + e);
            }
            super.run();
        }
    }
}

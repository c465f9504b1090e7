/*
 * Runs a looper thread that connects to a wearable file-receiver service and gathers files sent
 * from a wearable. Messages posted to getHandler() drive it: START_ANALYTICS_COLLECTION binds the
 * service once, and STOP_ANALYTICS_COLLECTION unbinds it. When the service connects, a FileAction
 * is registered with it. Each transfer request is accepted into the external storage root under
 * the incoming file's own name. On completion, that file's bytes are appended to one combined
 * file, and the received copy is deleted. When the looper ends, run() releases any binding that is
 * still open.
 */
package com.samsung.dct.sta.analytics;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.samsung.dct.sta.reporting.model.WearableFileReceiver;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class WearableAnalyticsThread extends HandlerThread {

    /**
     * Computed once when the class loads and used as the folder that receives incoming files.
     */
    private static final String DEST_DIRECTORY = Environment.getExternalStorageDirectory().getAbsolutePath();

    private static final String TAG = "WearableAnalyticsHandlerThread";
    public static final int START_ANALYTICS_COLLECTION = 1;
    public static final int STOP_ANALYTICS_COLLECTION = 2;
    /**
     * Stays null until start() runs, so getHandler() returns null before then.
     */
    private Handler mHandler = null;

    private Context mContext = null;
    private Context mAppContext = null;
    private WearableFileReceiver mReceiverService;
    /**
     * True from bindService until releaseBinding, and checked so that unbind happens only after a
     * bind.
     */
    private boolean mThreadRunning = false;
    /**
     * Set from the latest transfer request and read again on completion to rebuild the same
     * received-file path.
     */
    private String mFilePath;
    private int mTransId;

    /**
     * context does the bind and unbind, while appContext only builds the Intent that targets the
     * service.
     */
    public WearableAnalyticsThread(String name, Context context,
           Context appContext) {
        super(name);
        mContext = context;
        mAppContext = appContext;
    }

    @Override
    public void start() {
        // The thread must be started first. getLooper() then waits until the new thread has
        // prepared its looper, so the handler below has one to attach to.
        super.start();
        Log.d(TAG, "WearableAnalyticsHandlerThread.start");
        Looper looper = getLooper();
        // Messages are handled on this thread's looper, so bind and unbind calls run here rather
        // than on the caller's thread.
        mHandler = new Handler(looper) {

            @Override
            public void handleMessage(Message msg) {
               if (msg == null) {
                    Log.e(TAG, "Null message");
                    return;
               }
               switch (msg.what) {
                case START_ANALYTICS_COLLECTION:
                    Log.d(TAG, "START_ANALYTICS_COLLECTION BEFORE");
                    Log.d(TAG, "mContext = " + mContext + " mAppContext = "
                            + mAppContext);
                    // Guards against binding twice on repeated start messages. The flag is reset
                    // when the binding is released on STOP, so a later start can bind again.
                    if (!mThreadRunning) {
                        mContext.bindService(new Intent(mAppContext,
                                WearableFileReceiver.class),
                                mServiceConnection, Context.BIND_AUTO_CREATE);
                        mThreadRunning = true;
                    }

                    Log.d(TAG, "START_ANALYTICS_COLLECTION AFTER");
                    break;

                case STOP_ANALYTICS_COLLECTION:
                    Log.d(TAG, "STOP_ANALYTICS_COLLECTION");
                    // A stop message received while nothing is bound changes nothing, because
                    // releaseBinding checks the flag.
                    releaseBinding();
                    break;

                default:
                    break;
                }
            }
        };

    }

    public Handler getHandler() {
        Log.d(TAG, "getHandler: " + mHandler);
        return mHandler;
    }

    @Override
    public void run() {
        // super.run() returns only after the looper quits, so any binding left open is released as
        // the thread ends.
        super.run();
        releaseBinding();
    }

    private void releaseBinding() {
        if (mThreadRunning) {
            mContext.unbindService(mServiceConnection);
            // The service reference is dropped and the flag cleared, so a later start message can
            // bind again.
            mReceiverService = null;
            mThreadRunning = false;
        }
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "Service disconnected");
            // Only the service reference is dropped here. The flag stays set, so a later stop or
            // thread exit still unbinds.
            mReceiverService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "Service connected");
            // The returned binder is cast to the receiver's binder type to reach the service
            // instance directly.
            mReceiverService = ((WearableFileReceiver.ReceiverBinder) service).getService();
            mReceiverService.registerFileAction(getFileAction());
            Log.d(TAG, "file action registered");
        }
    };

    private WearableFileReceiver.FileAction getFileAction() {
        return new WearableFileReceiver.FileAction() {
            @Override
            public void onFileActionTransferRequested(int transid, String path) {
                Log.d("BAW", "onFileActionTransferRequested: " + path);
                mFilePath = path;
                mTransId = transid;

                Log.d(TAG, "onFileActionTransferRequested"
                        + " id: " + transid + " path: " + path);
                try {
                    // For example, the path /a/b/log.txt gives lastIndexOf("/") = 4, and substring
                    // keeps "/log.txt", so the destination is the storage root followed by
                    // /log.txt.
                    String fileDestinationPath = DEST_DIRECTORY
                            + mFilePath.substring(mFilePath.lastIndexOf("/"),
                                    mFilePath.length());

                    // Any exception from building the path or accepting the transfer is caught
                    // below and only logged.
                    mReceiverService.receiveFile(mTransId, fileDestinationPath, true);
                    Log.i(TAG, "Transfer accepted");
                } catch (Exception e) {
                    Log.d(TAG, "Exception");
                    e.printStackTrace();
                }
            }

            @Override
            public void onFileActionProgress(long progress) {
                Log.d(TAG, "onFileActionProgress");
            }

            @Override
            public void onFileActionTransferComplete() {
                Log.d(TAG, "onFileActionTransferComplete");

                // destination file
                File wearablesLogFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "wearablesessiondata_combined.txt");

                // source file
                String fileDestinationPath = DEST_DIRECTORY + mFilePath.substring(mFilePath.lastIndexOf("/"), mFilePath.length());
                File from = new File(fileDestinationPath);

                // move source to destination
                File to = wearablesLogFile;
                Log.d("BAW", "from: " + from.getAbsolutePath());
                Log.d("BAW", "to: " + to.getAbsolutePath());
                try {
                    // Failures while appending are logged, and the received file is left in place.
                    moveFile(from.getAbsolutePath(), to.getAbsolutePath());
                } catch (Exception e) {
                    Log.d("BAW", "renameTo exception");
                    e.printStackTrace();
                }
            }

            @Override
            public void onFileActionError() {
                Log.e(TAG, "onFileActionError");

            }

        };

    }

    private void moveFile(String inputFile, String outputFile) {
        Log.d("BAW", "moveFile: " + inputFile + " -> " + outputFile);

        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(inputFile);
            // Opened in append mode, so existing content in the combined file is kept and new
            // bytes go at its end.
            out = new FileOutputStream(outputFile, true);  // append

            // Copies in chunks of up to 1024 bytes until read returns -1 at end of stream.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();

            // write the output file
            out.flush();
            out.close();

            // delete the original file
            new File(inputFile).delete();
        }

        catch (FileNotFoundException fnfe1) {
            Log.e("BAW", "FileNotFoundException: " + fnfe1.getMessage());
        }

        catch (Exception e) {
            Log.e("BAW", e.getMessage());
        }

        finally {
            // Also closes both streams when an exception skipped the explicit close calls above.
            closeQuietly(in);
            closeQuietly(out);
        }
    }

}

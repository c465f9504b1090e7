/*
 * Runs as an accessory agent service that receives files pushed by a wearable peer through
 * SAFileTransfer and passes each transfer event to one registered FileAction listener. onCreate
 * builds the event listener, initializes SAft, and only then creates the SAFileTransfer bound to
 * that listener. If initialization fails, the transfer object stays null and receiveFile and
 * cancelFileTransfer do nothing. A local client binds through ReceiverBinder to reach the service,
 * registers a FileAction, and then answers transfer requests with receiveFile or cancels them with
 * cancelFileTransfer. While no FileAction is registered, incoming requests are rejected
 * automatically and progress or completion events are only logged.
 */
package com.samsung.dct.sta.reporting.model;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;
import com.samsung.android.sdk.accessoryfiletransfer.SAFileTransfer;
import com.samsung.android.sdk.accessoryfiletransfer.SAft;

import java.io.UnsupportedEncodingException;

/**
 * Sample file receiver.
 */
public class WearableFileReceiver extends SAAgent {

    private final static String TAG = "WearableFileReceiver";

    private SAFileTransfer.EventListener mCallback;

    /**
     * Passed to the SAAgent constructor as the socket type; onServiceConnectionResponse casts the
     * socket it is given to this class, so the two must match.
     */
    private final static Class<ServiceConnection> SASOCKET_CLASS = ServiceConnection.class;

    private final IBinder mReceiverBinder = new ReceiverBinder();

    private Context mContext;

    private ServiceConnection mConnection = null;

    private SAFileTransfer mSAFileTransfer = null;

    /**
     * Set by registerFileAction; while null, every callback below falls back to logging, and
     * transfer requests are rejected instead of forwarded.
     */
    private FileAction mFileAction = null;

    @SuppressWarnings("deprecation")
	public WearableFileReceiver() {
        super(TAG, SASOCKET_CLASS);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        Log.d(TAG, "On Create of Sample WearableFileReceiver Service");

        // Built before SAFileTransfer is created because it is handed to that constructor; all
        // four callbacks read mFileAction when they fire, so a listener registered later still
        // receives events.
        mCallback = new SAFileTransfer.EventListener() {
            @Override
            public void onProgressChanged(int transId, int progress) {
                Log.d(TAG, "onProgressChanged : " + progress + " for transaction : "
                        + transId);
                if(mFileAction != null) {
                	mFileAction.onFileActionProgress(progress);
                }
            }

            @Override
            public void onTransferCompleted(int transId, String filePath, int errorCode) {
                Log.d(TAG, "onTransferCompleted: tr id : " + transId + " file name : " + filePath +
                        " error : " + errorCode);
                // Without a listener there is nobody to notify, so completion is only logged.
                if(mFileAction == null) {
                	return;
                }
                // Only an error code of 0 counts as success; any other value, including negative
                // ones, is reported through onFileActionError.
                if(errorCode == 0) {
                	mFileAction.onFileActionTransferComplete();
                } else {
                	mFileAction.onFileActionError();
                }
            }

            @Override
            public void onTransferRequested(int id, String fileName) {
                Log.d(TAG, "onTransferRequested: id- " + id + " file name: " + fileName);
                if(mFileAction != null) {
                	mFileAction.onFileActionTransferRequested(id, fileName);
                } else {
                	// No listener can decide on the request, so it is rejected: bAccept false
                	// routes to SAFileTransfer.reject.
                	receiveFile(id, fileName, false);
                }
            }
			@Override
			public void onCancelAllCompleted(int errorCode) {
				// A cancel-all completion is always reported as an error to the listener, whatever
				// errorCode holds.
				if (mFileAction != null) {
					mFileAction.onFileActionError();
				}
				Log.e(TAG, "onCancelAllCompleted: Error Code " + errorCode);
			}
        };

        Log.d(TAG, "Before SAft saft = new SAft()");
        SAft saft = new SAft();
        Log.d(TAG, "After SAft saft = new SAft()");
        try {
            Log.d(TAG, "Before saft.initialize(this)");
            // Must succeed before SAFileTransfer is constructed; each failure path returns early,
            // leaving mSAFileTransfer null for the service's lifetime.
            saft.initialize(this);
            Log.d(TAG, "After saft.initialize(this)");
        } catch (SsdkUnsupportedException e1) {
            // try to handle SsdkUnsupportedException
            if (e1.getType() == 1) {
                Log.d(TAG, "Cannot initialize, DEVICE_NOT_SUPPORTED");
            } else if (e1.getType() == 2) {
                Log.d(TAG, "Cannot initialize, LIBRARY_NOT_INSTALLED.");
            } else {
                Log.d(TAG, "Cannot initialize, UNKNOWN.");
            }
            e1.printStackTrace();
            return;
        } catch (Exception e2) {
            Log.d(TAG, "Cannot initialize, SAft.");
            e2.printStackTrace();
            return;
        }

        Log.d(TAG, "Before mSAFileTransfer = new SAFileTransfer"
                + "(WearableFileReceiver.this, mCallback)");
        mSAFileTransfer = new SAFileTransfer(WearableFileReceiver.this, mCallback);
        Log.d(TAG, "After mSAFileTransfer = new SAFileTransfer"
                + "(WearableFileReceiver.this, mCallback)");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns the same binder to every client, and its getService hands back this service
        // instance for registerFileAction and receiveFile calls.
        return mReceiverBinder;
    }

    public class ReceiverBinder extends Binder {
        public WearableFileReceiver getService() {
            return WearableFileReceiver.this;
        }
    }

    @Override
    public void onDestroy() {
    	// Transfer object is missing if SAft initialization failed in onCreate
    	if (mSAFileTransfer != null) {
    		mSAFileTransfer.close();
    	}
    	// Cleared so that receiveFile and cancelFileTransfer become no-ops if they are called
    	// after destruction.
    	mSAFileTransfer = null;
        super.onDestroy();
        Log.i(TAG, "WearableFileReceiver Service is Stopped.");
    }

    @Override
    protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result) {
        // The peer search result is not used; only a missing connection is logged.
        if (mConnection == null) {
            Log.d(TAG, "onFindPeerAgentResponse : mConnection is null");
        }
    }

    @Override
    protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result) {
        Log.i(TAG, "onServiceConnectionResponse: result - " + result);
        // The socket is kept only when result is 0 and non-null; any other result leaves
        // mConnection unchanged.
        if (result == 0) {
            if (socket != null) {
                mConnection = (ServiceConnection) socket;
                Log.d(TAG, "Connection established for FT");
            }
        } 
    }

    public class ServiceConnection extends SASocket {

        public ServiceConnection() {
            super(ServiceConnection.class.getName());
        }

        @Override
        protected void onServiceConnectionLost(int reason) {
            Log.e(TAG, "onServiceConnectionLost: reason-" + reason );
            // Cleared so mConnection is null whenever no peer socket is alive, which
            // onFindPeerAgentsResponse checks.
            mConnection = null;
        }

        @Override
        public void onReceive(int channelId, byte[] data) {
            try {
                // Incoming socket data is only decoded as UTF-8 and logged; it does not affect
                // file transfers.
                String str = new String(data, "UTF-8");
                Log.i(TAG, "onReceive: channelId" + channelId + "data: " + str);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(int channelId, String errorString, int error) {
            if (mFileAction != null) {
                mFileAction.onFileActionError();
            }
            Log.e(TAG, "Connection is not alive ERROR: " + errorString + "  "
                    + error);
        }
    }

    /**
     * bAccept true accepts the transfer under fileName; false rejects it and ignores fileName.
     * Nothing happens when mSAFileTransfer is null, for example after failed initialization or
     * onDestroy.
     */
    public void receiveFile(int transId, String fileName, boolean bAccept) {
        Log.d(TAG, "receiving file : transId: " + transId + "bAccept : " + bAccept);
        if (mSAFileTransfer != null) {
            if (bAccept)
                mSAFileTransfer.receive(transId, fileName);
            else
                mSAFileTransfer.reject(transId);
        }
    }
    
    public void cancelFileTransfer(int transId) {
        if (mSAFileTransfer != null) {
        	mSAFileTransfer.cancel(transId);
        }
    }

    public void registerFileAction(FileAction fileAction) {
    	// Replaces any previous listener; passing null brings back the auto-reject and log-only
    	// behaviour.
    	this.mFileAction = fileAction;
    }
    
    /**
     * Callbacks run from the SAFileTransfer listener; progress arrives as an int and is widened to
     * long.
     */
    public interface FileAction {
    	public void onFileActionTransferComplete();
    	public void onFileActionError();
    	public void onFileActionTransferRequested(int id, String fileName);
    	public void onFileActionProgress(long progressRate);
    }
}

package com.samsung.dct.sta;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.samsung.dct.sta.service.IStaService;
import com.samsung.dct.utils.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class ConsumerServiceClient {
    protected final String TAG = "ConsumerServiceClient";
    public interface IConsumerServiceListener {
        public void onStaServiceConnected();
        public void onStaServiceDisconnected();
    }

    /**
     * mAppContext should be a Context.getApplicationContext() and not an Activity context, as this
     * Client object/its sub-classes object remains, even if the activities that created them die,
     * and hence need to have their connection life cycle managed by a context that spans the
     * applications full life. If an activity context is passed to this, it would result in leaking
     * of that activity reference, which would make that context un-garbage collectable for this
     * objects entire life time.
     */
    private final Context mAppContext;

    private boolean mBound;
    protected IStaService mStaService;
    private ServiceConnection mConn;
    private Map<String,IConsumerServiceListener> mListeners = new LinkedHashMap<String,IConsumerServiceListener>();

    private ConsumerServiceClient(Context c) {
        mAppContext = c;
        mBound = false;
        mConn = new ServiceConnection() {

            public void onServiceConnected(ComponentName className, IBinder binder) {
                ConsumerServiceClient.this.onStaServiceConnected(binder);
            }

            public void onServiceDisconnected(ComponentName className) {
                ConsumerServiceClient.this.onStaServiceDisconnected();
            }
        };
        connect();
    }

    public boolean connect() {
        if (mBound) {
            Log.d(TAG, "Service connection in progress");
            return true;
        } else {
            Intent i = new Intent();
            i.setComponent(new ComponentName(
                    "com.samsung.dct.consumerretailagent.h",
                    "com.samsung.dct.sta.service.StaService"));
            mAppContext.startService(i);
            mBound = mAppContext.bindService(i, mConn, 0);
            Log.d(TAG, "bind service - " + mBound);
            return mBound;
        }
    }

    protected void finalize() throws Throwable {
        super.finalize();

        // In case if this object is garbage collected
        if (mConn != null) {
            mAppContext.unbindService(mConn);
            mConn = null;
        }
    }

    protected void onStaServiceConnected(IBinder binder) {
        Log.d(TAG, "Service connected");
        mStaService = IStaService.Stub.asInterface(binder);
        sendConnected();
    }

    protected void onStaServiceDisconnected() {
        Log.e(TAG, "Service has unexpectedly disconnected");
        mStaService = null;
        mBound = false;
        sendDisconnected();
    }

    public void setListener(String tag, IConsumerServiceListener listener) {
        if (listener != null) {
            mListeners.put(tag, listener);
            if (mStaService != null) {
                listener.onStaServiceConnected();
            }
        } else {
            mListeners.remove(tag);
        }
    }

    public void sendConnected() {
        for (IConsumerServiceListener listener : new ArrayList<IConsumerServiceListener>(mListeners.values())) {
            listener.onStaServiceConnected();
        }
    }

    public void sendDisconnected() {
        for (IConsumerServiceListener listener : new ArrayList<IConsumerServiceListener>(mListeners.values())) {
            listener.onStaServiceDisconnected();
        }
    }

    protected IStaService getService() {
        if (mStaService == null) {
            Log.d(TAG, "StaService not yet connected");
            connect();
        }
        return mStaService;
    }

    public void startComplianceMonitoring() {
        IStaService service = getService();
        if (service != null) {
            try {
                service.startComplianceMonitoring();
            } catch (RemoteException e) {
                Log.e(TAG, "Failed talking with STA service", e);
            }
        }
    }

    public void resetComplianceAlram() {
        IStaService service = getService();
        if (service != null) {
            try {
                service.resetComplianceAlram();
            } catch (RemoteException e) {
                Log.e(TAG, "Failed talking with STA service", e);
            }
        }
    }


    private static ConsumerServiceClient gStaServiceClient;
    private static final Object mSync = new Object();

    public static ConsumerServiceClient getInstance(Context context) {
        synchronized (mSync) {
            if (gStaServiceClient == null) {
                gStaServiceClient = new ConsumerServiceClient(
                        context.getApplicationContext());
            } else if (!gStaServiceClient.mBound) {
                gStaServiceClient.connect();
            }
            return gStaServiceClient;
        }
    }
}

/*
 * Runs Wi-Fi scans on a dedicated handler thread and passes each finished scan's results to a
 * WifiScanResult listener. start() must run before getHandler is used: it starts the thread,
 * builds a Handler on its looper, and registers a scan-results receiver that is delivered on that
 * same handler. Messages and broadcasts are therefore handled one at a time on one thread.
 * START_SCAN asks the manager to scan unless one is pending, and either the results broadcast or a
 * refused scan reads the results and reports them.
 */
package android.net.wifi.proxy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.samsung.dct.utils.Log;

import java.util.List;

public class WifiScanThread extends HandlerThread {
    
    private static final String TAG = "WifiScanThread";
    public static final int START_SCAN = 1;
    public static final int STOP_SCAN = 2;

    /**
     * Static, so shared by every instance in the process; true from a scan request until its
     * results are read.
     */
    private static boolean isStarted;
    private List<ScanResult> mScanResult;
    private WifiManager mWiFiMgr;
    private Context mContext;
    private Handler mHandler;
    private WifiScanResult mWifiScanResult;
    
    private BroadcastReceiver mScanReciever = new ScanReciever();
    
    
    public WifiScanThread(Context context, WifiManager wifiMgr, WifiScanResult sr) 
    {
        super("WifiScanThread");
        mContext = context;
        mWiFiMgr = wifiMgr;
        mWifiScanResult= sr;
    }
    
    public void start()
    {
        super.start();
        Log.d(TAG, "WifiScanThread.start");
        // getLooper blocks until the new thread has prepared its looper, so the handler can be
        // built right away.
        Looper looper = getLooper();
        mHandler = new Handler(looper)
        {
            public void handleMessage (Message msg)
            {
                if (msg == null) 
                {
                    Log.e(TAG, "Null message");
                    return;
                }
                
                switch(msg.what)
                {
                    case START_SCAN:
                    {
                        Log.d(TAG, "START_SCAN");
                        
                        // A second request while a scan is pending is dropped; its caller is still
                        // released when the pending scan's results arrive.
                        if (isStarted)
                        {
                            Log.d(TAG, "Wifi scan already started");
                            return;
                        }
                        
                        startScan();
                    }
                    break;
                    
                    case STOP_SCAN:
                    {
                        Log.d(TAG, "STOP_SCAN");
                        
                        
                        if (!isStarted)
                        {
                            Log.d(TAG, "Wifi scan already stopped");
                            return;
                        }
                        
                        // Reads results but passes false, so the listener is not notified.
                        stopScan(false);
                    }
                    break;
                
                }
                
            }
        };
        
        
        // Passing mHandler makes onReceive run on this thread, serialized with handleMessage, so
        // isStarted is read and written from one thread.
        mContext.registerReceiver(mScanReciever, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION), null, mHandler);
    }

    public List<ScanResult> getScanResult()
    {
        return mScanResult;
    }
    
    public Handler getHandler()
    {
        return mHandler;
    }
    
    private void startScan()
    {
        if (mWiFiMgr.startScan())
        {
            /* Wi-Fi scan started successfully */
            isStarted = true;
        }
        else
        {
             /* Report the last known results so the caller is not left waiting */
            isStarted = true;
            // isStarted is set first so stopScan's check passes and the listener hears the current
            // results.
            stopScan(true);
        }
    }

    private void stopScan(boolean sendResult)
    {
        mScanResult = mWiFiMgr.getScanResults();
        // A results broadcast for a scan not requested here finds isStarted false and only
        // refreshes mScanResult.
        if (sendResult && isStarted && (mWifiScanResult != null))
        {
            mWifiScanResult.onScanComplete(mScanResult);
        }
        
        isStarted = false;
    }
    
    /**
     * Implemented by the listener; called on the scan thread.
     */
    interface WifiScanResult
    {
        void onScanComplete(List<ScanResult> scanResults);
    }

    
    private class ScanReciever extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) 
        {
            Log.d(TAG, "OnScanResult");
            stopScan(true);
        }
        
    }
    
    
}

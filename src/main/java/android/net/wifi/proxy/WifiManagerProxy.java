/*
 * Wraps the platform Wi-Fi manager in one process-wide instance that adds a blocking scan and
 * calls to band methods looked up by name at run time. getScanResults posts START_SCAN to a
 * WifiScanThread built in the constructor, then waits on mSync until onScanComplete, called back
 * on that thread, stores the list and bumps mScanCount. The band getters and setter go through
 * invokeMethod, which hands back a bare Object when the manager or method is absent, so callers
 * test the result's type. getActiveConnectionFrequency parses the frequency from WifiInfo's text
 * and falls back to a fresh scan matched on SSID and BSSID.
 */
package android.net.wifi.proxy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import com.samsung.dct.utils.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class WifiManagerProxy implements WifiScanThread.WifiScanResult {
    private static final String TAG = "MDM-PROXY";
    /**
     * Created once by getInstance and kept for the life of the process.
     */
    private static WifiManagerProxy gObject = null;
   
    private Context mContext;
    private WifiManager mWiFiMgr;
    /**
     * Written only in onScanComplete while holding mSync and read by waiters under the same lock.
     */
    private List<ScanResult> mScanResult;
    /**
     * Counts finished scans, so a waiter can tell a new completion from one that happened before
     * its request.
     */
    private int mScanCount = 0;
    private WifiScanThread mWifiScanThread;

    /**
     * Monitor guarding mScanResult and mScanCount, and the object used for wait and notifyAll.
     */
    private Object mSync = new Object();
    
    
    /**
     * Band codes passed through to the platform's band methods; AUTO is also the default when the
     * getter gives no Integer.
     */
    public static final int WIFI_FREQUENCY_BAND_AUTO = 0;
	public static final int WIFI_FREQUENCY_BAND_5GHZ = 1;
	public static final int WIFI_FREQUENCY_BAND_2GHZ = 2; 
	
	
    /**
     * The scan thread starts here, and its start() builds the handler before returning, so
     * getHandler is non-null once construction ends.
     */
    private WifiManagerProxy(Context context) {
        mContext = context;
        mWiFiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        mScanResult = null;
        mWifiScanThread = new WifiScanThread(mContext, mWiFiMgr, this);
        mWifiScanThread.start();
    }
    
    /**
     * Synchronized so that concurrent first calls build only one instance; the application context
     * is stored rather than the caller's.
     */
    public static synchronized WifiManagerProxy getInstance(Context context) {
        if (gObject == null) {
            gObject = new WifiManagerProxy(context.getApplicationContext());
        }
        return gObject;
    }
    
    /**
     * Blocks until the scan thread reports a completion, so it must not be called on that thread,
     * which could then never handle START_SCAN. Returns null if the wait is interrupted.
     */
    public List<ScanResult> getScanResults() {
    	
    	List<ScanResult> result = null;
    	synchronized(mSync)
    	{
            // Only a scan completed after this request ends the wait; the list is read under the lock.
            int count = mScanCount;
	    	try {
	    	    Handler handler = mWifiScanThread.getHandler();
	    	    Message msg = handler.obtainMessage(WifiScanThread.START_SCAN);
	    	    // The message is sent while holding mSync; wait() releases the lock so
	    	    // onScanComplete can take it.
	    	    handler.sendMessage(msg);
	        // Looping on the count also absorbs spurious wakeups: with a snapshot of 3, only a
	        // completion that raises it to 4 ends the loop.
	        while (mScanCount == count)
	            mSync.wait();
	        result = mScanResult;
	    	} catch (InterruptedException e) {
	    	    e.printStackTrace();
	    	}
    	}
    	return result;
    }

    public WifiManager getWifiManager(){
    	return mWiFiMgr;
    }
    
    /**
     * band and persist are boxed into Integer and Boolean; reflection unboxes them for the
     * target's parameters, and nothing happens if no such method exists.
     */
    public void setFrequencyBand(int band, boolean persist)
    {
        Log.d(TAG, String.format("setFrequencyBand(%d, %s)", band, String.valueOf(persist)));
        Object[] args = {band, persist};
        invokeMethod("setFrequencyBand", args);
    }
    
    public int getFrequencyBand()
    {
        Object retVal = invokeMethod("getFrequencyBand", null);
        // A platform without the band method gives no Integer: its band is AUTO.
        int band = (retVal instanceof Integer) ? (Integer) retVal : WIFI_FREQUENCY_BAND_AUTO;
        
        Log.d(TAG, String.format("getFrequencyBand() = %d", band));
        return band;
    }
    
    /**
     * False when the method is missing, throws, or returns anything but a Boolean.
     */
    public boolean isDualBandSupported()
    {
    	Object retVal = invokeMethod("isDualBandSupported", null);
    	Log.d(TAG, "isDualBandSupported() - " + retVal);
        return (retVal instanceof Boolean) && ((Boolean) retVal).booleanValue();
    }
    
    /**
     * True when any public method has this name, whatever its parameters.
     */
    public boolean hasMethod(String methodName)
    {
    	boolean retVal = false;
    	if (mWiFiMgr == null)
    		return retVal;
		
    	Class<? extends WifiManager> clsWM = mWiFiMgr.getClass();
		if (clsWM == null)
			return retVal;
		
		try
		{
			Method method =  getMethod (clsWM, methodName);
			if (method == null)
				return retVal;
			
			retVal = true;
		}
		catch (Exception e)
		{
			Log.e(TAG, "Exception: " + e);
		}
		
		return retVal;
    }
    
    /**
     * Null args means a call with no arguments. Method.invoke returns null for a void method, and
     * the fresh Object covers every path where nothing was invoked or the call failed.
     */
    private Object invokeMethod(String methodName, Object[] args)
    {
    	Object retVal = new Object();
    	
    	if (mWiFiMgr == null)
    		return retVal;
		
    	Class<? extends WifiManager> clsWM = mWiFiMgr.getClass();
		if (clsWM == null)
			return retVal;
		
		try 
		{
			Method method =  getMethod (clsWM, methodName);
			if (method != null)
				retVal = method.invoke(mWiFiMgr, args);
		} 
		catch (InvocationTargetException e) 
		{
		    // The wrapped target exception is logged because it holds the platform method's own
		    // failure.
		    Log.e(TAG, "InvocationTargetException: " + e.getTargetException());
		} 
		catch (Exception e) 
		{
			Log.e(TAG, "Exception: " + e);
		}
		return retVal;
    }

    
    /**
     * Matches by name alone, taking the first match in the array getMethods returns, which
     * includes inherited public methods.
     */
    private Method getMethod (Class<? extends WifiManager> clsWM, String methodName)
    {
        Method method = null;
        
    	Method methods [] = clsWM.getMethods();
        if(methods != null)
        {
            for (int i=0; i<methods.length; i++)
            {
                if (methods[i].getName().equals(methodName))
                {
                    method = methods[i];
                    break;
                }
            }
        }
        return method;
    }


    /**
     * Runs on the scan thread; notifyAll wakes every waiting caller, and each reads the same list.
     */
    public void onScanComplete(List<ScanResult> listSR )
    {
    	Log.d(TAG, "onScanComplete");
    	
    	synchronized(mSync)
    	{
    		mScanResult = listSR;
    		mScanCount++;
    		mSync.notifyAll();
    	}
    	
    }
    
    public static boolean isWifiConnected(Context context)
    {
        ConnectivityManager mConnMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = mConnMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        
        return netInfo.isConnected();
    }
    
    /**
     * The loop does not stop at a match, so the last matching entry wins; no match or a null list
     * gives 0. An entry with matching SSID and BSSID and frequency 5180 yields 5180.
     */
    private static int getConnectionFrequency(String ssid, String bssid, List<ScanResult> scanResult)
    {
    	int frequency = 0;

    	if (scanResult != null)
    	{
    		for (int i = 0; i < scanResult.size(); i++)
    		{
    			ScanResult sr = scanResult.get(i);
    			if (ssid.equals(sr.SSID) && bssid.equals(sr.BSSID))
    				frequency = sr.frequency;
    		}
    	}
    	return frequency;
    }

    /**
     * Returns 0 when Wi-Fi is not connected or no connection info is available.
     */
    public static int getActiveConnectionFrequency(Context context)
    {
    	int frequency = 0;
    	if (isWifiConnected(context) == false)
    		return frequency;
    		
    	
    	WifiManagerProxy wifiProxy = WifiManagerProxy.getInstance(context);
    	WifiManager wifiMgr = wifiProxy.getWifiManager();
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo(); 
        if (wifiInfo != null)
    	{
            Log.i(TAG, String.format("Connected Wifi link speed - %d Mbps", wifiInfo.getLinkSpeed()));

			// getSSID can wrap the name in double quotes while ScanResult.SSID has none, so they
			// are stripped before comparing.
			String ssid = wifiInfo.getSSID().replaceAll("\"", "");
			String bssid =wifiInfo.getBSSID();
		    String searchStr = "mFrequency:";
		    String str = wifiInfo.toString();
		    
		    // For text such as "mFrequency: 2412 MHz", the value after the trimmed label is cut at
		    // the next space, giving 2412. A comma ends it as well.
		    int idx = str.indexOf(searchStr);
		    if (idx > 0)
		    {
		    	idx += searchStr.length();
		    	str = str.substring(idx).trim();
		    	idx = str.indexOf(" ");
		    	if (idx > 0)
		    		str = str.substring(0, idx);
		    	idx = str.indexOf(",");
		    	if (idx > 0)
		    		str = str.substring(0, idx);

		    	// A value that is not a plain number makes Integer.valueOf throw
		    	// NumberFormatException out of this method.
		    	frequency = Integer.valueOf(str);
		    }

		    // Zero means the text had no frequency label, so a blocking scan is used instead.
		    if (frequency == 0)
		    {
		    	List<ScanResult> scanResult = wifiProxy.getScanResults();
		    	frequency = getConnectionFrequency(ssid, bssid, scanResult);
		    }
		    Log.d(TAG, String.format("Connected Wifi link speed - %d MHz", frequency));
    	}
    	return frequency;
    }

}

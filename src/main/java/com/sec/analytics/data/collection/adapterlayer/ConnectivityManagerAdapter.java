/*
 * Exposes ConnectivityManager calls through a process-wide singleton. The first getInstance call
 * looks up the connectivity service from its context. Every later call returns that same instance
 * and ignores the context it is given.
 */
package com.sec.analytics.data.collection.adapterlayer;

import android.content.Context;
import android.net.ConnectivityManager;

public class ConnectivityManagerAdapter {
    private static ConnectivityManager mConnectivityManager;
    private static ConnectivityManagerAdapter mInstance;

    public synchronized static ConnectivityManagerAdapter getInstance(Context cxt){
        if(mInstance == null){
            mInstance = new ConnectivityManagerAdapter();
            mConnectivityManager = (ConnectivityManager)cxt.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        return mInstance;
    }

    private ConnectivityManagerAdapter(){

    }


    public boolean getMobileDataEnabled(){
        return mConnectivityManager.getMobileDataEnabled();
    }

    public String[] getTetherableUsbRegexs(){
        return mConnectivityManager.getTetherableUsbRegexs();
    }

    public String[] getTetherableWifiRegexs(){
        return mConnectivityManager.getTetherableWifiRegexs();
    }

    public String[] getTetheredIfaces(){
        return mConnectivityManager.getTetheredIfaces();
    }

    public void setMobileDataEnabled(boolean enabled){
        try {
            // The setter is reached by reflection. Any reflective failure, including an exception
            // thrown inside the method itself, is rethrown as NoSuchMethodError.
            ConnectivityManager.class.getMethod("setMobileDataEnabled", boolean.class).invoke(mConnectivityManager, enabled);
        } catch (ReflectiveOperationException e) {
            throw new NoSuchMethodError("setMobileDataEnabled");
        }
    }

    public int untether(String iface){
        return mConnectivityManager.untether(iface);
    }
}

/*
 * Static helpers that ask ConnectivityManager whether the active network, or the Wi-Fi network, is
 * connected. AWSKinesis uses isConnected to decide whether to flush queued records after a
 * connectivity broadcast.
 */
package com.samsung.sea.mi.kinesis;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class ConnectionUtils implements Constants {
    static boolean isConnected(Context context) {
        // Get network connection status.
        boolean isConnected = true;
        NetworkInfo info = null;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                context.CONNECTIVITY_SERVICE);
        try {
            info = cm.getActiveNetworkInfo();
            // When there is no active network the result is null, which counts as disconnected.
            if (info == null) {
                isConnected = false;
            } else {
                isConnected = info.isConnected();
            }
        } catch (SecurityException e) {
            Log.e(LOG_TAG, "SecurityException: " + e.getMessage());
        }
        return isConnected;
    }

    static boolean isWiFiConnected(Context context) {
        // Get WiFi connection status.
        boolean isConnected = true;
        NetworkInfo info = null;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                context.CONNECTIVITY_SERVICE);
        try {
            // Looks up the Wi-Fi network by type whether or not it is the active one; unlike
            // isConnected, a SecurityException here yields false.
            info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (info == null) {
                isConnected = false;
            } else {
                isConnected = info.isConnected();
            }
        } catch (SecurityException e) {
            Log.e(LOG_TAG, "SecurityException: " + e.getMessage());
            isConnected = false;
        }
        return isConnected;
    }

}

/*
 * Chooses the Wi-Fi frequency band setting through WifiManagerProxy, based on whether Wi-Fi is
 * connected and which band the current network can use. handleWifiStateChange is the entry point.
 * It leaves a 2 GHz-only setting alone. It falls back to AUTO when Wi-Fi is down, the connection
 * info is missing or 5 GHz is not forced. Otherwise it switches to 5 GHz when the current link, or
 * any scanned access point with the same SSID, is in the 5 GHz range. isWifiConnected and
 * getConnectionFrequency are the helpers it uses for the connection check and the scan-list
 * lookup.
 */
package com.samsung.dct.sta.event;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.proxy.WifiManagerProxy;

import com.samsung.dct.utils.Log;

import java.util.List;

public class EventHandler {
    private static final String LOG_TAG = EventListener.class.getName();

    /**
     * Asks ConnectivityManager for the Wi-Fi network's info and reports its connected state;
     * handleWifiStateChange uses it as its second gate, before any connection info is read.
     */
    public static boolean isWifiConnected(Context context) {
        
        ConnectivityManager connManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return netInfo.isConnected();
    }

    /**
     * Returns the frequency of the scan entry whose SSID and BSSID both equal the given ones. When
     * several entries match, the last one in the list wins. The result is 0 when nothing matches
     * or the list is null. Callers pass an SSID with the quotes already stripped so it can equal
     * ScanResult.SSID.
     */
    private static int getConnectionFrequency(String ssid, String bssid, List<ScanResult> scanResult) {

        int freq = 0;
        if (scanResult != null) {

            for (int i = 0; i < scanResult.size(); i++) {

                ScanResult sr = scanResult.get(i);
                if (ssid.equals(sr.SSID) && bssid.equals(sr.BSSID)) {
                    freq = sr.frequency;
                }
            }
            return freq;
        }
        return freq;
    }

    /**
     * The order of checks matters: the 2 GHz case exits without touching the band, while every
     * other early exit resets the band to AUTO so an earlier 5 GHz choice does not persist.
     */
    public static void handleWifiStateChange(final Context context,
                                             boolean force5GhzBand) {

        WifiManagerProxy wifiManagerProxy =
                WifiManagerProxy.getInstance(context);
        int currFreqBand = wifiManagerProxy.getFrequencyBand();
        // A band fixed at 2 GHz is kept even when Wi-Fi is disconnected, because this check runs
        // before the connectivity check.
        if (currFreqBand == WifiManager.WIFI_FREQUENCY_BAND_2GHZ) {
            Log.d(LOG_TAG, "Do not switch to 5 GHz if not auto.");
            return;
        }

        if (!isWifiConnected(context)) {
            wifiManagerProxy.setFrequencyBand(
                    WifiManager.WIFI_FREQUENCY_BAND_AUTO, true);
            Log.d(LOG_TAG, "Wifi not connected. Switching to AUTO frequency band");
            return;
        }

        // Reached only when Wi-Fi is connected, so the connection info describes the current link.
        WifiManager wm = wifiManagerProxy.getWifiManager();
        WifiInfo info = wm.getConnectionInfo();

        if (info == null) {
            wifiManagerProxy.setFrequencyBand(
                WifiManager.WIFI_FREQUENCY_BAND_AUTO, true);
            Log.d(LOG_TAG, "Unable to fetch Wifi info. Switching to AUTO frequency band");
            return;
        }

        if (!force5GhzBand) {
            wifiManagerProxy.setFrequencyBand(
                WifiManager.WIFI_FREQUENCY_BAND_AUTO, true);
            Log.d(LOG_TAG, "DO NOT Force to use 5Ghz frequency band. Switching as AUTO " +
                     "(in case it was earlier set as 5Ghz)");
            return;
        }

        // Check the frequency band
        Log.i(LOG_TAG, "Force to use 5Ghz frequency band");
        // When the band is already set to 5 GHz, nothing is changed.
        if (currFreqBand == WifiManager.WIFI_FREQUENCY_BAND_5GHZ) {
            Log.d(LOG_TAG, "Current frequency band is 5 Ghz. No need to switch.");
        } else {
            // Check the connection speed
            Log.i(LOG_TAG, String.format("Connected Wifi link speed - %d Mbps",
                    info.getLinkSpeed()));


            // WifiInfo reports the SSID wrapped in double quotes; removing them lets it compare
            // equal to scan result SSIDs.
            String ssid = info.getSSID().replaceAll("\"", "");
            String bssid = info.getBSSID();
            // This is the starting value; it is replaced below when the WifiInfo text carries a
            // frequency field.
            int freq = WifiManagerProxy.getActiveConnectionFrequency(context);

            // The frequency is read from the WifiInfo text: "... mFrequency: 5180 ..." gives
            // "5180". The value ends at the first space or comma. When the field is found it
            // overrides the proxy value.
            String searchStr = "mFrequency:";
            String data = info.toString();
            int idx = data.indexOf(searchStr);
            String freqText = "";
            if (idx > 0) {
                freqText = data.substring(idx + searchStr.length()).trim();

                // The number is cut at the first space and then at the first comma, so text such
                // as "5180, mMeteredHint" leaves "5180".
                idx = freqText.indexOf(" ");
                if (idx > 0) {
                    freqText = freqText.substring(0, idx);
                }
                idx = freqText.indexOf(",");
                if (idx > 0) {
                    freqText = freqText.substring(0, idx);
                }
                freq = Integer.valueOf(freqText);
            }

            // Scan results are fetched at most once and then reused by the 5 GHz check below.
            List<ScanResult> scanResult = null;

            // The scan list, matched by both SSID and BSSID, is consulted only when neither the
            // proxy nor the WifiInfo text gave a frequency.
            if (freq == 0) {
                scanResult = wifiManagerProxy.getScanResults();
                freq = getConnectionFrequency(ssid, bssid, scanResult);
            }

            Log.d(LOG_TAG, String.format("Connected Wifi link speed - %d MHz",
                    freq));

            // Integer division by 1000 turns MHz into whole GHz. For example, 2437 gives 2, so the
            // link counts as 2.4 GHz and the scan list is searched; 5180 gives 5 and takes the
            // else branch. A frequency of 0 also lands in the search.
            if ((freq/1000) < 5) {
                if (scanResult == null) {
                    scanResult = wifiManagerProxy.getScanResults();
                }
                if (scanResult != null) {
                    for (int i = 0; i < scanResult.size(); i++) {
                        ScanResult sr = scanResult.get(i);
                        if (ssid.equals(sr.SSID)){
                            // Any access point with the same SSID whose frequency/1000 is above 2
                            // (5180 gives 5) shows the network is reachable at 5 GHz. The band is
                            // then switched once and the loop stops.
                            if ((sr.frequency/1000) > 2) {
                                Log.d(LOG_TAG, "Switching to 5 Ghz frequency band");
                                wifiManagerProxy.setFrequencyBand(WifiManager.WIFI_FREQUENCY_BAND_5GHZ, true);
                                break;
                            }
                        }
                    }
                }
            } else {
                Log.d(LOG_TAG, "Switching to 5 Ghz frequency band");
                wifiManagerProxy.setFrequencyBand(
                        WifiManager.WIFI_FREQUENCY_BAND_5GHZ, true);
            }
        }
    }
}

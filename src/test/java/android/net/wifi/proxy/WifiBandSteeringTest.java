package android.net.wifi.proxy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.IWifiManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.samsung.dct.sta.event.EventHandler;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WifiBandSteeringTest {

    /** A device whose WifiManager still has the band methods that the proxy reaches by reflection. */
    public static class BandWifiManager extends WifiManager {
        public int band = WIFI_FREQUENCY_BAND_AUTO;

        public BandWifiManager(Context context) {
            super(context, new IWifiManager.Default(), Looper.getMainLooper());
        }

        public int getFrequencyBand() {
            return band;
        }

        public void setFrequencyBand(int band, boolean persist) {
            this.band = band;
        }
    }

    private static ScanResult ap(String bssid, int frequency) {
        ScanResult sr = new ScanResult();
        sr.SSID = "Shop";
        sr.BSSID = bssid;
        sr.frequency = frequency;
        return sr;
    }

    @Test
    public void forcedFiveGhzFollowsTheScanResults() {
        Application app = RuntimeEnvironment.getApplication();
        // Current platforms have no band methods: the band reads as AUTO.
        assertEquals(WifiManager.WIFI_FREQUENCY_BAND_AUTO, WifiManagerProxy.getInstance(app).getFrequencyBand());

        BandWifiManager wm = new BandWifiManager(app);
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).setSystemService(Context.WIFI_SERVICE, wm);
        ReflectionHelpers.setStaticField(WifiManagerProxy.class, "gObject", null);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Shop");
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        shadowOf(wm).setConnectionInfo(info);
        shadowOf(wm).setStartScanSucceeds(false);

        shadowOf(wm).setScanResults(Arrays.asList(ap("02:00:00:00:00:01", 2412)));
        EventHandler.handleWifiStateChange(app, true);
        assertEquals(WifiManager.WIFI_FREQUENCY_BAND_AUTO, wm.band);

        shadowOf(wm).setScanResults(Arrays.asList(ap("02:00:00:00:00:01", 2412), ap("02:00:00:00:00:02", 5180)));
        EventHandler.handleWifiStateChange(app, true);
        assertEquals(WifiManager.WIFI_FREQUENCY_BAND_5GHZ, wm.band);

        EventHandler.handleWifiStateChange(app, false);
        assertEquals(WifiManager.WIFI_FREQUENCY_BAND_AUTO, wm.band);
    }
}

/*
 * Builds one DiagnosticsInfo snapshot of device health, settings and defaults each time
 * getDiagInfo runs. It first walks the DropBox from the last report time, or from the install time
 * if no report time is stored. Crash and ANR entries are turned into per-package counts:
 * processDropBoxEntry pulls a process name from each entry's text, getPackageName maps it to an
 * installed package, and updateCrashInfo bumps the matching map, which the get*Info methods later
 * turn into arrays. It then reads global, secure and system settings, stored preferences, resolved
 * default apps, network state and bonded Bluetooth devices. The Bluetooth lookup relies on
 * asynchronous profile-proxy callbacks that fill shared fields, so it waits for them before
 * reading.
 */
package com.samsung.dct.sta.analytics;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.DropBoxManager;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;

import com.samsung.dct.sta.reporting.model.DiagnosticsInfo;
import com.samsung.dct.sta.utils.FileUtils;
import com.samsung.dct.sta.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * {@link DiagCollector} collects system and performance analytics, including battery information.
 */
public class DiagCollector {

    private static final String TAG = "DiagCollector";
    /** Crash and exception type */
    private static final String JAVA_SYSTEM_CRASH_TAG = "system_app_crash";
    private static final String JAVA_DATA_CRASH_TAG = "data_app_crash";
    private static final String ANR_SYSTEM_TAG = "system_app_anr";
    private static final String ANR_DATA_TAG = "data_app_anr";
    private static final String NATIVE_CRASH_TAG = "SYSTEM_TOMBSTONE";

    /** Maximum amount we will read. */
    private static final int BYTES_FROM_DROPBOX = 3000;

    /** Set of filters for logs in the DropBox */
    private static final Set<String> mTags = new TreeSet<String>();
    /**
     * Used for every system service, settings and preferences lookup, so it must stay valid for
     * the life of this collector.
     */
    private final Context mContext;

    /**
     * Per-package counts keyed by package name, filled while the DropBox is walked and reset at
     * the start of each getDiagInfo call, so counts never carry over between calls.
     */
    private HashMap<String, Integer> anr = new HashMap<>();
    private HashMap<String, Integer> javaCrash = new HashMap<>();
    private HashMap<String, Integer> nativeCrash = new HashMap<>();
    /**
     * Filled from Bluetooth callback threads by cServiceListener and read by getPairedDevices,
     * hence the synchronized wrapper; a device connected on several profiles can appear more than
     * once.
     */
    private List<BluetoothDevice> connectedDevices = Collections.synchronizedList(new ArrayList<BluetoothDevice>());
    /**
     * Profile id to proxy, filled by the listener callbacks; iteration over it is done inside
     * synchronized (profileProxies) because a synchronized map does not lock its own iterators.
     */
    Map<Integer, BluetoothProfile> profileProxies = Collections.synchronizedMap(new HashMap<Integer,BluetoothProfile>());
    /**
     * Orders devices by their address string, so two BluetoothDevice objects for the same hardware
     * compare equal; both the sort and the binary search in getPairedDevices must use this same
     * comparator.
     */
    private Comparator<BluetoothDevice> sortComp = new Comparator<BluetoothDevice>() {
        @Override
        public int compare(BluetoothDevice lhs, BluetoothDevice rhs) {
            return lhs.getAddress().compareTo(rhs.getAddress());
        }
    };
    /**
     * Monitor that getPairedDevices waits on to give the profile callbacks time to arrive.
     */
    Object serviceLock = new Object();

    /**
     * Preference keys whose stored string values are reported as they are, with an empty value
     * reported as "unknown".
     */
    private static final String GALLERY_SYNC_PREF = "GALLERY_SYNC_PREF";
    private static final String HDR_MODE_PREF = "HDR_MODE_PREF";
    private static final String SCREEN_RESOLUTION_SETTING_PREF = "SCREEN_RESOLUTION_SETTING";
    private static final String ONE_HANDED_OPERATION_PREF = "ONE_HANDED_OPERATION";
    private static final String DOWNLOAD_BOOSTER_PREF = "DOWNLOAD_BOOSTER";

    /**
     * Fills the set of DropBox Tags used for filtering the DropBox entries
     */
    static {
        // Only entries whose DropBox tag is in this set reach processDropBoxEntry; every other tag
        // is skipped but still advances the read position.
        mTags.add(JAVA_SYSTEM_CRASH_TAG);
        mTags.add(JAVA_DATA_CRASH_TAG);
        mTags.add(ANR_SYSTEM_TAG);
        mTags.add(ANR_DATA_TAG);
        mTags.add(NATIVE_CRASH_TAG);
    }


    /**
     * Does no work here; all reads happen later in getDiagInfo.
     */
    public DiagCollector(Context context) {
        mContext = context;
    }


    /**
     * Collects system and performance analytics from the device.
     */
    public DiagnosticsInfo getDiagInfo() {
        Log.d(TAG,"getDiagInfo");

        // Clearing first makes the reported counts cover only the entries read in this call.
        anr.clear();
        javaCrash.clear();
        nativeCrash.clear();
        // Process all new entries from the DropBox.
        long lastEntryTime = FileUtils.getLongFromPrefs(mContext, "pref_last_report_time");
        // If lastEntryTime is 0, then app report is null. Meaning that this is first launch,
        // hence all entries after app installation time will be counted
        if (0 == lastEntryTime) {
            // A zero report time falls back to the install time; if both are zero, the DropBox is
            // not read at all and the three crash arrays come back null.
            lastEntryTime = FileUtils.getLongFromPrefs(mContext, "pref_install_time");
        }
        // Proceed only if either install or report time are non-zero
        if (lastEntryTime != 0) {
            DropBoxManager dropboxManager = (DropBoxManager) mContext.getSystemService(Context.DROPBOX_SERVICE);
            while (true) {
                // Each call returns the first entry of any tag strictly after lastEntryTime, so
                // moving lastEntryTime forward to each entry's time walks the DropBox oldest to
                // newest until null.
                DropBoxManager.Entry entry = dropboxManager.getNextEntry(null, lastEntryTime);
                if (entry == null) {
                    break;
                }
                String tag = entry.getTag();
                // Perform filtering based on Tag.
                if (mTags.contains(tag)) {
                    processDropBoxEntry(mContext, tag, entry);
                }

                lastEntryTime = entry.getTimeMillis();
                // Entries hold open file data, so each one is closed after processing, including
                // entries whose tag is filtered out.
                entry.close();
            }
        }

        DiagnosticsInfo diagInfo = new DiagnosticsInfo();

        diagInfo.setANR(getANRInfo());
        diagInfo.setJavaCrash(getJavaCrashInfo());
        diagInfo.setNativeCrash(getNativeCrashInfo());
        diagInfo.setBatteryStats(BatteryAnalytics.getBatteryInfo(mContext));
        diagInfo.setReboots(getReboots());
        // Connection speed is not measured; the field is always sent as null.
        diagInfo.setConnectionSpeed(null);

        // Any nonzero low_power value counts as power saving; a missing setting reads as 0, so
        // off.
        int powerSave = Settings.Global.getInt(mContext.getContentResolver(), "low_power", 0);
        diagInfo.setPowerSaveMode(powerSave != 0);

        diagInfo.setNetworkInfo(getNetworkInfo());

        int location_mode = Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.LOCATION_MODE, 0);
        diagInfo.setLocationOn(location_mode != 0);
        // Only the three named modes are mapped; any other value, including 0, is reported as
        // "LOCATION_MODE_OFF", even though location on is judged separately as nonzero.
        diagInfo.setLocationMode(location_mode == Settings.Secure.LOCATION_MODE_BATTERY_SAVING ? "LOCATION_MODE_BATTERY_SAVING" :
                location_mode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY ? "LOCATION_MODE_HIGH_ACCURACY" :
                location_mode == Settings.Secure.LOCATION_MODE_SENSORS_ONLY ? "LOCATION_MODE_SENSORS_ONLY" :
                        "LOCATION_MODE_OFF");

        int aod_mode =  Settings.System.getInt(mContext.getContentResolver(),"aod_mode", 0);
        diagInfo.setAODEnabled(aod_mode!= 0);

        int bluelight_filter =  Settings.System.getInt(mContext.getContentResolver(),"blue_light_filter", 0);
        diagInfo.setBluelight_filter(bluelight_filter!= 0);

        int hdr_effect =  Settings.System.getInt(mContext.getContentResolver(),"hdr_effect", 0);
        diagInfo.setVideo_enhancer(hdr_effect!= 0);

        int spen_writing_color_switch =  Settings.System.getInt(mContext.getContentResolver(),"spen_writing_color_switch", 0);
        diagInfo.setSpen_writing_signature_color(spen_writing_color_switch!= 0);

        // An empty stored value becomes "unknown"; any other value, null included, is passed on
        // unchanged, because "".equals(null) is false.
        String gallery_cloud_sync = FileUtils.getStringFromPrefs(mContext, GALLERY_SYNC_PREF);
        if("".equals(gallery_cloud_sync))
            gallery_cloud_sync = "unknown";
        diagInfo.setGalleryCloudSync(gallery_cloud_sync);

        String camera_hdr_mode = FileUtils.getStringFromPrefs(mContext, HDR_MODE_PREF);
        if("".equals(camera_hdr_mode))
            camera_hdr_mode = "unknown";
        diagInfo.setCameraHdrMode(camera_hdr_mode);

        String air_cmd_apps = Settings.System.getString(mContext.getContentResolver(),"air_cmd_apps_and_functions");
        // A limit of -1 keeps trailing empty fields, so the field positions used below stay fixed;
        // a missing setting gives an empty array and so an empty list.
        String air_cmd_apps_splitted[] = air_cmd_apps == null ? new String[0] : air_cmd_apps.split(";", -1);
        int index = 0;
        ArrayList<String> air_cmd_apps_array = new ArrayList<String>();
        for (String item : air_cmd_apps_splitted) {
            // Keeps fields 2, 6, 10 and so on, every fourth one starting at 2. For
            // "a;b;c;d;e;f;g", indices 0 to 6 keep "c" and "g". Indices 0 and 1 give -2 and -1 in
            // Java's remainder, so they are not kept.
            if(index == 2 || (index-2)%4 == 0)
                air_cmd_apps_array.add(item);
            index++;
        }
        diagInfo.setAirCmdApps(air_cmd_apps_array);


        String screen_resolution = FileUtils.getStringFromPrefs(mContext, SCREEN_RESOLUTION_SETTING_PREF);
        if("".equals(screen_resolution))
            screen_resolution = "unknown";
        diagInfo.setScreenResolution(screen_resolution);

        String one_handed_operation = FileUtils.getStringFromPrefs(mContext, ONE_HANDED_OPERATION_PREF);
        if("".equals(one_handed_operation))
            one_handed_operation = "unknown";
        diagInfo.setOneHandedOperation(one_handed_operation);

        String download_booster = FileUtils.getStringFromPrefs(mContext, DOWNLOAD_BOOSTER_PREF);
        if("".equals(download_booster))
            download_booster = "unknown";
        diagInfo.setDownloadBooster(download_booster);

        int game_launcher =  Settings.Secure.getInt(mContext.getContentResolver(),"game_home_enable", 0);
        diagInfo.setGameLauncher(game_launcher!= 0);

        // Orientation is set only for portrait or landscape; any other configuration value leaves
        // it unset.
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            diagInfo.setOrientation("portrait");
        else if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            diagInfo.setOrientation("landscape");

        // Resolving a plain http view intent gives the activity that handles web links by default,
        // or null when nothing resolves.
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        ResolveInfo resolveInfo = mContext.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        final String currentHomePackage = resolveInfo == null ? null : resolveInfo.activityInfo.packageName;
        diagInfo.setDefault_browser(currentHomePackage);

        // The dialer, messaging, tap-and-pay and input method entries are raw package or component
        // strings, and can be null when unset.
        TelecomManager tm = (TelecomManager) mContext.getSystemService(Context.TELECOM_SERVICE);
        String default_dialer = tm.getDefaultDialerPackage();
        diagInfo.setDefault_dialer(default_dialer);

        String default_messaging = Settings.Secure.getString(mContext.getContentResolver(), "sms_default_application");
        diagInfo.setDefault_messaging(default_messaging);

        String nfc_payment = Settings.Secure.getString(mContext.getContentResolver(),"nfc_payment_default_component");
        diagInfo.setDefault_tapAndPay(nfc_payment);

        String default_input_method = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        diagInfo.setDefault_input_method(default_input_method);

        // Resolving a MAIN/HOME intent with MATCH_DEFAULT_ONLY gives the package of the launcher,
        // or null when none resolves.
        final PackageManager localPackageManager = mContext.getPackageManager();
        final Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo homeInfo = localPackageManager.resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
        String default_launcher = homeInfo == null ? null : homeInfo.activityInfo.packageName;
        diagInfo.setDefault_launcher(default_launcher);

        // This runs last and can block for up to a second while waiting on Bluetooth profile
        // callbacks.
        diagInfo.setPairedBTDevices(getPairedDevices());

        return diagInfo;
    }

    /**
     * Lists bonded devices with class, name and a status string. A device is marked CONNECTED if
     * any of the A2DP, headset or health proxies reported it connected; otherwise its bond state
     * is used. It returns an empty list when the device has no Bluetooth adapter.
     */
    private ArrayList<DiagnosticsInfo.PairedDevice> getPairedDevices() {
        DiagnosticsInfo.PairedDevice pd;
        ArrayList<DiagnosticsInfo.PairedDevice> pairedDevices = new ArrayList<>();
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null)
        { // Device doesn't support bluetooth
            return pairedDevices;
        }

        // Proxies left from an earlier call are released and forgotten before new ones are
        // requested, so the map only holds this call's proxies.
        synchronized (profileProxies) {
            for(Integer prof: profileProxies.keySet()) {
                bluetoothAdapter.closeProfileProxy(prof, profileProxies.get(prof));
            }
            profileProxies.clear();
        }
        // Clearing before the new proxy requests keeps devices from an earlier call from being
        // marked CONNECTED again.
        connectedDevices.clear();

        Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
        // Each getProfileProxy call returns at once and later invokes the listener on its own,
        // which adds connected devices and stores the proxy.
        cServiceListener mServiceListener = new cServiceListener();
        bluetoothAdapter.getProfileProxy(mContext, mServiceListener, BluetoothProfile.A2DP);
        bluetoothAdapter.getProfileProxy(mContext, mServiceListener, BluetoothProfile.HEADSET);
        bluetoothAdapter.getProfileProxy(mContext, mServiceListener, BluetoothProfile.HEALTH);
        // The wait gives the asynchronous proxy callbacks up to one second to fill
        // connectedDevices; a profile that connects later does not affect this result, and its
        // devices are reported by bond state.
        synchronized (serviceLock) {
            try {
                serviceLock.wait(1000);
            } catch (InterruptedException e){
                Log.d(TAG, e.getLocalizedMessage());
            }
        }
        if (devices != null) {
            for (BluetoothDevice bt : devices) {
                pd = new DiagnosticsInfo.PairedDevice();
                pd.deviceClass = getDeviceClass(bt.getBluetoothClass().getMajorDeviceClass());
                pd.deviceName = bt.getName();
                // binarySearch needs a list sorted with the same comparator; sorting by address
                // makes a match mean the same hardware address.
                Collections.sort(connectedDevices, sortComp);

                // A non-negative result means a device with this address was reported connected by
                // at least one profile.
                if (Collections.binarySearch(connectedDevices, bt, sortComp) >= 0) {
                    pd.pair_status = "CONNECTED";
                } else {
                    pd.pair_status = getBondState(bt.getBondState());
                }
                pairedDevices.add(pd);
            }
        }
        // The proxies are released again once the lookup is done.
        synchronized (profileProxies) {
            for(Integer prof: profileProxies.keySet()) {
                bluetoothAdapter.closeProfileProxy(prof, profileProxies.get(prof));
            }
        }
        return pairedDevices;
    }

    /**
     * BOND_BONDED maps to "PAIRED", BOND_BONDING to "PAIRING", BOND_NONE to an empty string, and
     * any other value to null.
     */
    private String getBondState(int bondState) {
        String bondStateString = null;
        switch(bondState) {
            case BluetoothDevice.BOND_BONDED: bondStateString = "PAIRED"; break;
            case BluetoothDevice.BOND_BONDING: bondStateString = "PAIRING"; break;
            // As the last case, no break is needed.
            case BluetoothDevice.BOND_NONE: bondStateString = "";
        }

        return bondStateString;
    }

    /**
     * Maps a major Bluetooth class to its name; a value not listed returns null.
     */
    private String getDeviceClass(int majorDeviceClass) {
        String deviceClassString = null;
        switch(majorDeviceClass) {
            case BluetoothClass.Device.Major.AUDIO_VIDEO: deviceClassString = "AUDIO_VIDEO"; break;
            case BluetoothClass.Device.Major.COMPUTER: deviceClassString = "COMPUTER"; break;
            case BluetoothClass.Device.Major.HEALTH: deviceClassString = "HEALTH"; break;
            case BluetoothClass.Device.Major.IMAGING: deviceClassString = "IMAGING"; break;
            case BluetoothClass.Device.Major.MISC: deviceClassString = "MISC"; break;
            case BluetoothClass.Device.Major.NETWORKING: deviceClassString = "NETWORKING"; break;
            case BluetoothClass.Device.Major.PERIPHERAL: deviceClassString = "PERIPHERAL"; break;
            case BluetoothClass.Device.Major.PHONE: deviceClassString = "PHONE"; break;
            case BluetoothClass.Device.Major.TOY: deviceClassString = "TOY"; break;
            case BluetoothClass.Device.Major.UNCATEGORIZED: deviceClassString = "UNCATEGORIZED"; break;
            case BluetoothClass.Device.Major.WEARABLE: deviceClassString = "WEARABLE"; break;
        }

        return deviceClassString;
    }

    /**
     * Records each connected profile proxy and its currently connected devices into the
     * collector's shared fields; it runs on a Bluetooth callback thread, not the caller's.
     */
    private class cServiceListener implements BluetoothProfile.ServiceListener {
        /**
         * Asking only for STATE_CONNECTED makes the proxy return just devices that are connected
         * right now.
         */
        final private int states[] = {
                BluetoothProfile.STATE_CONNECTED
        };

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            connectedDevices.addAll(proxy.getDevicesMatchingConnectionStates(states));
            // Storing the proxy lets getPairedDevices close it later with closeProfileProxy.
            profileProxies.put(profile, proxy);
        }

        /**
         * Disconnection is ignored; stale proxies are cleared at the start of the next
         * getPairedDevices call.
         */
        @Override
        public void onServiceDisconnected(int profile) {

        }

    };

    @SuppressLint("NewApi")
    private int getSignalStrength() {

        TelephonyManager telephonyManager = ((TelephonyManager)
                mContext.getSystemService(Context.TELEPHONY_SERVICE));

        List<CellInfo> cellInfo = telephonyManager.getAllCellInfo();
        CellSignalStrength result = null;

        Log.d(TAG,"cellInfo " + (cellInfo == null ? "null" : cellInfo.size()));

        if (cellInfo != null) {
            // Only the first reported cell is used; its signal is read from the LTE, GSM, CDMA or
            // WCDMA variant matching its type.
            CellInfo info = cellInfo.get(0);
            if (cellInfo.get(0) instanceof CellInfoLte) {
                result = ((CellInfoLte) info).getCellSignalStrength();
            } else if (cellInfo.get(0) instanceof CellInfoGsm) {
                result = ((CellInfoGsm) info).getCellSignalStrength();
            } else if (cellInfo.get(0) instanceof CellInfoCdma) {
                result = ((CellInfoCdma) info).getCellSignalStrength();
            } else if (cellInfo.get(0) instanceof CellInfoWcdma) {
                result = ((CellInfoWcdma) info).getCellSignalStrength();
            }
            if (result != null) {
                return result.getAsuLevel();
            }
        }
        // 99 is returned when there is no cell info or the first cell is of another type.
        return 99; // Unknown signal strength
    }

    /**
     * Network type starts as the connectivity type name; mobile networks refine it through
     * getTelephonyNetworkType, and Wi-Fi adds an RSSI strength such as "-55Dbm". For mobile the
     * strength is left unset, and other types get "UNDEFINED".
     */
    private DiagnosticsInfo.NetworkDiagInfo getNetworkInfo() {
        DiagnosticsInfo.NetworkDiagInfo ndi = new DiagnosticsInfo.NetworkDiagInfo();
        ConnectivityManager cm =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        if (netInfo != null) {
            ndi.setNetworkType(netInfo.getTypeName());
            switch (netInfo.getType()) {
                case ConnectivityManager.TYPE_MOBILE: // for devices with SIM card
                    // A null result leaves the connectivity type name set above in place.
                    String type = getTelephonyNetworkType();
                    if (type != null) {
                        ndi.setNetworkType(type);
                    }
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                    // RSSI is in dBm; for example -55 becomes "-55Dbm".
                    int linkDbm = wifiManager.getConnectionInfo().getRssi();
                    ndi.setNetworkStrength(String.valueOf(linkDbm) + "Dbm");
                    break;
                default:
                    ndi.setNetworkStrength("UNDEFINED");
                    break;
            }
        } else {
            // With no active network both fields are "UNDEFINED".
            ndi.setNetworkType("UNDEFINED");
            ndi.setNetworkStrength("UNDEFINED");
        }

        return ndi;
    }

    /**
     * Returns a readable name prefixed "MOBILE_" for the listed radio types, or null for any other
     * type.
     */
    private String getTelephonyNetworkType()
    {
        TelephonyManager teleMan = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Map the telephony network type to a readable name.
        switch (teleMan.getNetworkType())
        {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return "MOBILE_GPRS";
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return "MOBILE_EDGE";
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return "MOBILE_UMTS";
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return "MOBILE_CDMA";
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return "MOBILE_EVDO rev. 0";
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return "MOBILE_EVDO rev. A";
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return "MOBILE_1xRTT";
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return "MOBILE_HSDPA";
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return "MOBILE_HSUPA";
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return "MOBILE_HSPA";
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "MOBILE_iDen";
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return "MOBILE_EVDO rev. B";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "MOBILE_LTE";
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "MOBILE_eHRPD";
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "MOBILE_HSPA+";
        }
        return null;
    }

    /**
     * Pulls a process name from the entry text, trims it, maps it to a package and counts one
     * event for the entry's tag. Text under 9 characters, or in neither known format, leaves the
     * name "unknownProcess".
     */
    private void processDropBoxEntry(Context context, String tag, DropBoxManager.Entry entry) {
        if (entry != null) {
            String text = null;
            // Step 1. Get entry data depending on entry type. Native crash and ANR logs are read via InputStream
            if (tag.equals(NATIVE_CRASH_TAG) || tag.equals(ANR_DATA_TAG) || tag.equals(ANR_SYSTEM_TAG)) {
                // Native crash and ANR text is read in full and cut at the first "---", so only
                // the header before that marker is parsed; a read failure falls back to getText
                // capped at BYTES_FROM_DROPBOX.
                try {
                    InputStream is = entry.getInputStream();
                    String temp = FileUtils.convertStreamToString(is);
                    int idx = temp.indexOf("---");
                    if (idx < 0) {
                        text = temp;
                    } else {
                        text = temp.substring(0, idx);
                    }
                } catch (IOException ie) {
                    text = entry.getText(BYTES_FROM_DROPBOX);
                }
            } else {
                // Other entry types can be read normally via getText
                text = entry.getText(BYTES_FROM_DROPBOX);
            }

            String processName = "unknownProcess";
            // Requiring more than 8 characters keeps substring(0, 7) and the start index 8 below
            // within bounds.
            if (text == null || text.length() <= 8) {
                // There could be a case where text is empty, so we move on.
                // processName would then be "unknownProcess"
            } else {
                // Step 2. Get processName out of entry. It can be encoded differently.
                String subText = text.substring(0, 7);
                // For "Process: com.app\n...", index 8 is the space after "Process:", so the
                // substring is " com.app", and the trim below removes the leading space.
                if (subText.equals("Process") && text.indexOf('\n') > 8) {
                    // We are looking for 'Process: ' substring. Then going to next line break
                    processName = text.substring(8, text.indexOf('\n'));
                } else {
                    // The other layout puts the name between ">>> " and " <<<". For "ab >>> app
                    // <<<", firstIdx is 3 and secondIdx is 11, so substring(7, 10) is "app". The
                    // check needs a non-empty gap and a ">>>" that is not at index 0.
                    int firstIdx = text.indexOf(">>>");
                    int secondIdx = text.indexOf("<<<");
                    if ((secondIdx - 1 > firstIdx + 4) && firstIdx > 0) {
                        processName = text.substring(firstIdx + 4, secondIdx - 1);
                    }
                }
            }

            // The trim is needed because the "Process:" branch keeps the space after the colon.
            processName = processName.trim();
            // Step 3. Depending on entry type, write to some local maps. They will be later used to build an object
            // Find packageName related to Process, parsed above
            String packageName = getPackageName(context, processName);
            // Add one crash to appropriate map
            updateCrashInfo(tag, packageName);
        }
    }

    // Finds packageName which corresponds to processName
    private static String getPackageName(Context context, String processName) {
        PackageManager pm = context.getPackageManager();
        // Every installed application is scanned for each entry, and the first one whose
        // processName matches exactly wins; no match returns null.
        List<ApplicationInfo> appsList = pm.getInstalledApplications(0);
        String packageName = null;
        for (ApplicationInfo ai : appsList) {
            if (ai.processName.equals(processName)) {
                packageName = ai.packageName;
                break;
            }
        }
        return packageName;
    }

    // Using tag, decides which crash map should be modified. packageName is the key.
    private void updateCrashInfo(String tag, String packageName) {

        // Entries whose process could not be mapped to a package are dropped. Counts add up in
        // these maps during one getDiagInfo call.
        if (packageName != null) {
            // System and data app variants of crashes and ANRs are merged into one count per
            // package.
            if (tag.equals(JAVA_DATA_CRASH_TAG) || tag.equals(JAVA_SYSTEM_CRASH_TAG)) {
                if (javaCrash.containsKey(packageName)) {
                    int count = javaCrash.get(packageName);
                    javaCrash.put(packageName, count + 1);
                } else {
                    javaCrash.put(packageName, 1);
                }
            } else if (tag.equals(ANR_DATA_TAG) || tag.equals(ANR_SYSTEM_TAG)) {
                if (anr.containsKey(packageName)) {
                    int count = anr.get(packageName);
                    anr.put(packageName, count + 1);
                } else {
                    anr.put(packageName, 1);
                }
            } else if (tag.equals(NATIVE_CRASH_TAG)) {
                if (nativeCrash.containsKey(packageName)) {
                    int count = nativeCrash.get(packageName);
                    nativeCrash.put(packageName, count + 1);
                } else {
                    nativeCrash.put(packageName, 1);
                }
            }
        }
    }

    // Build DiagAppInfo[] from internal map
    private DiagnosticsInfo.DiagAppInfo[] getANRInfo() {
        // Returns null, not an empty array, when nothing was counted; the array order follows
        // HashMap iteration, so it is unspecified.
        if (!anr.isEmpty()) {
            List<DiagnosticsInfo.DiagAppInfo> anrInfo = new ArrayList<>();

            Iterator<Map.Entry<String, Integer>> it = anr.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Integer> pairs = it.next();
                DiagnosticsInfo.DiagAppInfo tempInfo = new DiagnosticsInfo.DiagAppInfo();
                tempInfo.setPackageName(pairs.getKey());
                tempInfo.setCount(pairs.getValue());
                anrInfo.add(tempInfo);
            }

            // The array is sized from the map, so it matches the list length exactly.
            return anrInfo.toArray(new DiagnosticsInfo.DiagAppInfo[anr.size()]);
        }

        return null;
    }

    // Build DiagAppInfo[] from internal map
    private DiagnosticsInfo.DiagAppInfo[] getJavaCrashInfo() {
        // Same conversion as getANRInfo: null when empty, otherwise one entry per package with its
        // count.
        if (!javaCrash.isEmpty()) {
            List<DiagnosticsInfo.DiagAppInfo> javaCrashInfo = new ArrayList<>();

            Iterator<Map.Entry<String, Integer>> it = javaCrash.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Integer> pairs = it.next();
                DiagnosticsInfo.DiagAppInfo tempInfo = new DiagnosticsInfo.DiagAppInfo();
                tempInfo.setPackageName(pairs.getKey());
                tempInfo.setCount(pairs.getValue());
                javaCrashInfo.add(tempInfo);
            }

            return javaCrashInfo.toArray(new DiagnosticsInfo.DiagAppInfo[javaCrash.size()]);
        }

        return null;
    }

    // Build DiagAppInfo[] from internal map
    private DiagnosticsInfo.DiagAppInfo[] getNativeCrashInfo() {
        // Same conversion for native crashes: null when empty, otherwise one entry per package
        // with its count.
        if (!nativeCrash.isEmpty()) {
            List<DiagnosticsInfo.DiagAppInfo> nativeCrashInfo = new ArrayList<>();

            Iterator<Map.Entry<String, Integer>> it = nativeCrash.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Integer> pairs = it.next();
                DiagnosticsInfo.DiagAppInfo tempInfo = new DiagnosticsInfo.DiagAppInfo();
                tempInfo.setPackageName(pairs.getKey());
                tempInfo.setCount(pairs.getValue());
                nativeCrashInfo.add(tempInfo);
            }

            return nativeCrashInfo.toArray(new DiagnosticsInfo.DiagAppInfo[nativeCrash.size()]);
        }

        return null;
    }

    /**
     * Returns the reboot count stored in preferences; this class only reads it and never changes
     * it.
     */
    private int getReboots() {
        return FileUtils.getIntFromPrefs(mContext, "pref_reboots");
    }
}

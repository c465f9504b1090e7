/*
 * Resets a retail demo device to a fixed baseline, and dims or restores features as the host's
 * power state changes. onBackup applies the Wi-Fi SSID restriction, snapshots the current accounts
 * into the "resetState" preferences and then applies the default settings. onRestore removes any
 * account that is neither in that snapshot nor matches a configured store pattern, then applies
 * the same defaults again. Both end by leaving power-save mode unless the retail demo package is
 * in front. The enterprise policy objects fetched in the constructor are shared by the backup,
 * restore and reset steps.
 */
package com.samsung.dct.sta.manager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.backup.BackupManager;
import android.app.enterprise.DateTimePolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.EnterpriseDeviceManager.EnterpriseSdkVersion;
import android.app.enterprise.MiscPolicy;
import android.app.enterprise.RestrictionPolicy;
import android.app.enterprise.VpnPolicy;
import android.app.enterprise.WifiPolicy;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncAdapterType;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.IWindowManager;
import android.view.Surface;

import com.android.internal.statusbar.IStatusBarService;
import com.samsung.dct.sta.config.Config;
import com.samsung.dct.sta.manager.settings.MotionSettings;
import com.samsung.dct.sta.model.config.StoreDefineAccount;
import com.samsung.dct.sta.power.PowerOptimizable;
import com.samsung.dct.utils.Log;
import com.samsung.dct.utils.NfcUtil;
import com.samsung.dct.utils.StaUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SettingRestoreManager implements RestoreManager, PowerOptimizable {
    /**
     * Settings.System keys written directly by name; they are used by enableSmartStay and
     * setSmartScreen.
     */
    public static final String INTELLIGENT_SCREEN_MODE = "intelligent_screen_mode";
    public static final String INTELLIGENT_SLEEP_MODE = "intelligent_sleep_mode";
    public static final String INTELLIGENT_ROTATION_MODE = "intelligent_rotation_mode";

    public static final String EREADING_DISPLAY_MODE = "e_reading_display_mode";
    /**
     * These values match the Surface rotation constants, where 0 is the natural orientation.
     */
    public static final int ROTATION_0 = 0;
    public static final int ROTATION_90 = 1;
    public static final int ROTATION_180 = 2;
    public static final int ROTATION_270 = 3;
	
    public static final String SMART_SCROLL = "smart_scroll";
    public static final String SMART_PAUSE = "smart_pause";
    public static final String STATUS_BAR_SERVICE = "statusbar";	
    
    private static final String CSC_HOMEPAGE_ACTION = "android.intent.action.CSC_BROWSER_SET_HOMEPAGE";
    private static final String OMADM_HOMEPAGE_ACTION = "android.intent.action.OMADM_BROWSER_SET_HOMEPAGE";
    private static final String DEFAULT_HOMEPAGE = "www.vendor.example";
    private static final String HOMEPAGE_EXTRA = "homepage";

    private static final String DB_PSM_SWITCH = "psm_switch";
    /**
     * Upper end of the 0–255 Settings.System.SCREEN_BRIGHTNESS scale that setBrightness maps
     * percentages onto.
     */
    private static final int BRIGHTNESS_MAX = 255;
    private static final String SETTINGS_PACKAGE = "com.android.settings";
    /**
     * Font name passed to MiscPolicy.setSystemActiveFont by resetFont.
     */
    private static final String DEFAULT_FONT_NAME = "default";	
	
    private final static String LOG_TAG = "RetailMode.SettingRestoreManager";

    /**
     * Settings.System keys written by resetScreenMode.
     */
    private static final String SCREEN_MODE_AUTOMATIC_SETTING = "screen_mode_automatic_setting";
    private static final String SCREEN_MODE_SETTING = "screen_mode_setting";
    
	
    private Context context = null;
    /**
     * These policy handles are filled only if the enterprise service lookup in the constructor
     * succeeds; otherwise they stay null.
     */
    private EnterpriseDeviceManager edm = null;
    private WifiPolicy wifiPolicy = null;
    private RestrictionPolicy restrictionPolicy = null;
    private MiscPolicy miscPolicy = null;

    /**
     * Helper whose enableMotion(true) is called on every settings reset.
     */
    private MotionSettings motionEnabler;

    /**
     * If the enterprise service lookup throws, the error is only logged and the policy fields keep
     * their null values, so onBackup, onRestore and deinitManager depend on this lookup having
     * succeeded.
     */
    public SettingRestoreManager(Context context) {
        this.context = context;
        this.motionEnabler = new MotionSettings(context);

        try {
            this.edm = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
            this.wifiPolicy = edm.getWifiPolicy();
            this.restrictionPolicy = edm.getRestrictionPolicy();
            this.miscPolicy = edm.getMiscPolicy();
        } catch (Throwable e) {
            Log.e(LOG_TAG, "get EDM Failure.", e);		
        }
    }

    @Override
    public void initManager() throws Exception {
    }
	
    @Override
    public void onRestore() throws Exception {
	    edm.getApplicationPolicy();
	
        // Accounts are removed before the settings reset, so enableAllSync only sees the accounts
        // that survive.
        deleteAllUnregisteredAccounts();

        // Runs the same reset sequence as onBackup, so a restore also returns the device to the
        // configured defaults.
        setToDefaultSettings();
	
        String demoPackage = StaUtils.getRetailDemoPackageName(context);
        // When the retail demo app is in the foreground, the power-save state is left untouched;
        // otherwise onPowerSave(false) brings back full brightness, Bluetooth, haptics and NFC.
        if (demoPackage == null || !StaUtils.getTopPackage(context).startsWith(demoPackage)) {
            onPowerSave(false);
        }
    }

    @Override
    public void onBackup() throws Exception {
        // A missing or empty SSID file gives null, which clears the Wi-Fi restriction rather than
        // leaving the old lists in place.
        List<String> ssid = getAllowedSsid();
        applyAllowSsid(ssid);

        EnterpriseSdkVersion version = edm.getEnterpriseSdkVer();
        if (version == EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_2 ||
            version == EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_2_1 ||
                version == EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_2_2) {
            Log.w(LOG_TAG, "this platform does not support allowPowerOff");
	    } 
        // The snapshot taken here is what deleteAllUnregisteredAccounts compares against later, so
        // onBackup must run before onRestore to keep the accounts that existed at backup time.
        backupCurrentAccounts();
        
        setToDefaultSettings();  

        String demoPackage = StaUtils.getRetailDemoPackageName(context);
        if (demoPackage == null || !StaUtils.getTopPackage(context).startsWith(demoPackage)) {
            onPowerSave(false);
        }
    }

    @Override
    public void deinitManager() throws Exception {
        // Passing null clears both SSID lists and turns the restriction off, undoing what onBackup
        // applied.
        applyAllowSsid(null);
    } 
	
    /**
     * Each optional step is gated by its own Config flag, while the steps after GPS always run;
     * the locale is always forced to Locale.US.
     */
    private void setToDefaultSettings() {
        if (Config.instance(context).USE_SET_VOLUME) {
            setVolumnMax(Config.instance(context).VOLUME_VALUE);
        }
        motionEnabler.enableMotion(true);
        if (Config.instance(context).USE_TURN_ON_WIFI) {
            enableWifi(true);
        }
        if(Config.instance(context).USE_TURN_ON_SCREEN_ROTATION) {
            enableAutoRotate();
        }
        if (Config.instance(context).USE_TURN_ON_SYNC) {
            enableAllSync();
        }
        if (Config.instance(context).USE_RESET_TIMEZONE_AND_FORMAT) {
            resetTimeSettings();
        }
        if (Config.instance(context).USE_TURN_ON_GPS) {
            enableGps(true);
        }
        changeSystemLanguage(Locale.US);
        resetNotificationBar();
        resetFont();

        resetScreenMode();
        setSmartScreen();
        setScreenTimeout();   
        resetAirplaneMode();
        resetVPNProfile();
        resetCallLogs();
        resetQuickSetting();
            
    }

    /**
     * Takes a percentage and does nothing unless Config.USE_SET_BRIGHTNESS is set; it also
     * switches to manual mode so auto-brightness does not override the written value.
     */
    private void setBrightness(int brightness) {
        if (Config.instance(context).USE_SET_BRIGHTNESS) {
            ContentResolver cr = context.getContentResolver();
            // For example, 50 gives (50*255+0.5)/100.0 = 127.505, which the cast truncates to 127;
            // 100 gives 255.
            Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, (int) ((brightness
                    * BRIGHTNESS_MAX + 0.5) / 100.0));
            Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        }
    }    

    /**
     * Scales each audio stream to the given percentage of that stream's own maximum, unmuting it
     * first and passing flags 0 so no volume UI is shown.
     */
    private void setVolumnMax(int volume) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        Log.d(LOG_TAG, "++setVolumnMax");
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // Sets the ringer to normal first, because silent or vibrate ringer mode would otherwise
        // keep the ring and notification streams quiet.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // Ring, voice-call and DTMF streams are adjusted only when a TelephonyManager is
        // available; the media, notification, alarm and system streams are always set.
        if (tm != null) {
            Log.d(LOG_TAG, "setVolumnMax - STREAM_RING");
            audio.setStreamMute(AudioManager.STREAM_RING, false);
            // For example, with a stream maximum of 15 and volume 70: (15*70+0.5)/100.0 = 10.505,
            // which truncates to index 10.
            audio.setStreamVolume(AudioManager.STREAM_RING, (int) ((audio
                    .getStreamMaxVolume(AudioManager.STREAM_RING) * volume + 0.5) / 100.0), 0);
            Log.d(LOG_TAG, "setVolumnMax - STREAM_VOICE_CALL");
            audio.setStreamMute(AudioManager.STREAM_VOICE_CALL, false);
            audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, (int) ((audio
                    .getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) * volume + 0.5) / 100.0), 0);
            Log.d(LOG_TAG, "setVolumnMax - STREAM_DTMF");
            audio.setStreamMute(AudioManager.STREAM_DTMF, false);
            audio.setStreamVolume(AudioManager.STREAM_DTMF, (int) ((audio
                    .getStreamMaxVolume(AudioManager.STREAM_DTMF) * volume + 0.5) / 100.0), 0);
        } else {
            Log.w(LOG_TAG, "this device doesn't supprot telephone.");
        }
        Log.d(LOG_TAG, "setVolumnMax - STREAM_MUSIC");
        audio.setStreamMute(AudioManager.STREAM_MUSIC, false);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, (int) ((audio
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC) * volume + 0.5) / 100.0), 0);
        Log.d(LOG_TAG, "setVolumnMax - STREAM_NOTIFICATION");
        audio.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, (int) ((audio
                .getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) * volume + 0.5) / 100.0), 0);
        Log.d(LOG_TAG, "setVolumnMax - STREAM_ALARM");
        audio.setStreamMute(AudioManager.STREAM_ALARM, false);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, (int) ((audio
                .getStreamMaxVolume(AudioManager.STREAM_ALARM) * volume + 0.5) / 100.0), 0);
        Log.d(LOG_TAG, "setVolumnMax - STREAM_SYSTEM");
        audio.setStreamMute(AudioManager.STREAM_SYSTEM, false);
        audio.setStreamVolume(AudioManager.STREAM_SYSTEM, (int) ((audio
                .getStreamMaxVolume(AudioManager.STREAM_SYSTEM) * volume + 0.5) / 100.0), 0);
    }   

    /**
     * Enterprise SDK 2 and 2.1 are skipped with only a warning; on later versions both lists are
     * cleared and the restriction is deactivated before any new list is applied.
     */
    private void applyAllowSsid(List<String> ssid) {
        EnterpriseSdkVersion version = edm.getEnterpriseSdkVer();
        if (version == EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_2 ||
                version == EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_2_1) {
            Log.w(LOG_TAG, "this platform does not support wi-fi white list");
        } else {
            wifiPolicy.clearWifiSsidsFromBlackList();
            wifiPolicy.clearWifiSsidsFromWhiteList();
            wifiPolicy.activateWifiSsidRestriction(false);

            // The "*" blacklist entry together with the given whitelist, once activated, leaves
            // only the listed SSIDs allowed.
            if (ssid != null) {
                List<String> blackList = new ArrayList<String>();
                blackList.add("*");
                wifiPolicy.addWifiSsidsToBlackList(blackList);
                wifiPolicy.addWifiSsidsToWhiteList(ssid);
                wifiPolicy.activateWifiSsidRestriction(true);
            }
        }
    }   

    /**
     * Reads one SSID per line from files/sta/ssid in app-private storage, trimming each line and
     * skipping blank ones.
     */
    private List<String> getAllowedSsid() {
        List<String> ssid = new ArrayList<String>();
        File file = new File(context.getFilesDir().getAbsolutePath() + File.separator + "sta"
                + File.separator + "ssid");
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(file));
            while (true) {
                String str = in.readLine();
                if (str == null)
                    break;
                str = str.trim();
                if (str.length() > 0) {
                    ssid.add(str);
                }
            }
        } catch (FileNotFoundException e) {
            Log.w(LOG_TAG, "ssid list is not found");
        } catch (IOException e) {
            Log.w(LOG_TAG, "ssid list IO Exception");
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        // Returns null instead of an empty list, so callers treat "no file", "unreadable file" and
        // "only blank lines" the same way.
        if (ssid.isEmpty()) {
            ssid = null;
        }
        return ssid;
    }   

    /**
     * INTELLIGENT_SCREEN_MODE is always written as 1; only INTELLIGENT_SLEEP_MODE follows the
     * enable flag (1 or 0).
     */
    private void enableSmartStay(boolean enable) {
        ContentResolver cr = context.getContentResolver();
        Settings.System.putInt(cr, INTELLIGENT_SCREEN_MODE, 1);
        Settings.System.putInt(cr, INTELLIGENT_SLEEP_MODE, (!enable) ? 0 : 1);
    }  

    /**
     * Stores each account as "name;type" in the "resetState" preferences, replacing any earlier
     * snapshot; commit writes it synchronously, so it is on disk before the reset continues.
     */
    private void backupCurrentAccounts() {
        Set<String> registerdAccount = new HashSet<String>();
        SharedPreferences prefs = context.getSharedPreferences("resetState", 0);

        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccounts();
        for (Account acc : accounts) {
            String accountId = acc.name + ";" + acc.type;
            registerdAccount.add(accountId);
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("accounts", registerdAccount);
        editor.commit();
    }   

    private List<StoreDefineAccount> getStoreAccountPatterns() {
        List<StoreDefineAccount> accs = Config.instance(context).getAccounts();
        return accs;
    }

    /**
     * Keeps an account if it matches a configured store pattern or appears in the backup snapshot,
     * and removes every other account.
     */
    private void deleteAllUnregisteredAccounts() {
        Set<String> registerdAccount = new HashSet<String>();
        // If onBackup never ran, the empty default set is returned, so every account that does not
        // match a store pattern is removed.
        registerdAccount = context.getSharedPreferences("resetState", 0).getStringSet("accounts",
                registerdAccount);

        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccounts();

        List<StoreDefineAccount> storeAccountList = getStoreAccountPatterns();
       
        for (final Account acc : accounts) {   
            try {     
                // An account is kept if its type equals the pattern type exactly and its whole
                // name matches the pattern name as a regular expression; for example, the pattern
                // "retail.*" keeps "retail01" but not "myretail".
                if (storeAccountList != null && !storeAccountList.isEmpty()) {
                    boolean accpatternMatch = false;
                    for (StoreDefineAccount sa : storeAccountList) {
                        Log.d(LOG_TAG, "Storedefine account : " + sa.getName() + "," + sa.getType());
                        Log.d(LOG_TAG, "Pattern : " + acc.name + "," + acc.type);
                        if ((acc.type.equals(sa.getType())) && (acc.name.matches(sa.getName()))) {
                            Log.d(LOG_TAG, "keep Account : " + acc.type + " / " + acc.name);
                            accpatternMatch = true;
                            break;
                        }
                    }
                    if (accpatternMatch == true) {
                        continue;
                    }
                }
                // Uses the same "name;type" key format as backupCurrentAccounts, so the two must
                // stay in step.
                final String accountId = acc.name + ";" + acc.type;
                if (!registerdAccount.contains(accountId)) {
                    // Each removal gets its own lock. The wait below releases it, so the callback,
                    // which runs on the main thread because no handler is passed, can take it and
                    // log the result.
                    final Object lock = new Object();
                    Log.i(LOG_TAG, "Delete Account : " + acc.type + " / " + acc.name);
                    synchronized (lock) {
                        am.removeAccount(acc, new AccountManagerCallback<Boolean>() {
                            @Override
                            public void run(AccountManagerFuture<Boolean> future) {
                                synchronized (lock) {
                                    try {
                                        Log.d(LOG_TAG, "Delete Account Result : "
                                                + String.valueOf(future.getResult()));
                                    } catch (OperationCanceledException e) {
                                        Log.w(LOG_TAG, "Delete Account Result : " + e);
                                    } catch (AuthenticatorException e) {
                                        Log.w(LOG_TAG, "Delete Account Result : " + e);
                                    } catch (IOException e) {
                                        Log.w(LOG_TAG, "Delete Account Result : " + e);
                                    }
                                }
                            }
                        }, null);

                        try {
                            // Waits at most 300 ms per account before going on to the next one;
                            // the removal itself may finish later.
                            lock.wait(300);
                        } catch (InterruptedException e) {
                            Log.w(LOG_TAG, "Delete Account Canceled ");
                        }
                    }
	           

                } else {
                    Log.d(LOG_TAG, "keep Account : " + acc.type + " / " + acc.name);
                }
            } catch (Throwable ex) {
                Log.e(LOG_TAG, "Delete Account failed! " + acc.name, ex);
            }
	        
        }

    }    

    /**
     * For each account, turns on automatic sync for every user-visible sync adapter of the same
     * account type, then turns on the global auto-sync switch.
     */
    private void enableAllSync() {
        final AccountManager manager = AccountManager.get(context);
        final Account[] accounts = manager.getAccounts();
        final List<SyncAdapterType> syncAdapterList = new ArrayList<SyncAdapterType>();

        SyncAdapterType[] types = ContentResolver.getSyncAdapterTypes();

        for (Account acc : accounts) {
            for (SyncAdapterType type : types) {
                // An adapter is matched to an account only by account type, so every account of
                // one type gets the same adapters.
                if (type.accountType.equals(acc.type)) {
                    syncAdapterList.add(type);

                    boolean isSyncableType = type.isUserVisible();
                    boolean currentSyncState = ContentResolver.getSyncAutomatically(
                            acc, type.authority);

                    if (isSyncableType) {
                        // enable sync
                        ContentResolver.setSyncAutomatically(acc, type.authority, true);
                    }
                }
            }
        }

        // Enable 'background'
        ContentResolver.setMasterSyncAutomatically(true);
    }   

    /**
     * Mirror of enableAllSync, except that it also marks each user-visible adapter as not syncable
     * and turns the global auto-sync switch off.
     */
    private void disableAllSync() {
        final AccountManager manager = AccountManager.get(context);
        final Account[] accounts = manager.getAccounts();
        final List<SyncAdapterType> syncAdapterList = new ArrayList<SyncAdapterType>();

        SyncAdapterType[] types = ContentResolver.getSyncAdapterTypes();

        for (Account acc : accounts) {
            for (SyncAdapterType type : types) {
                if (type.accountType.equals(acc.type)) {
                    syncAdapterList.add(type);

                    boolean isSyncableType = type.isUserVisible();
                    boolean currentSyncState = ContentResolver.getSyncAutomatically(
                            acc, type.authority);

                    if (isSyncableType) {
                        // disable sync
                        ContentResolver.setSyncAutomatically(acc, type.authority, false);
                        ContentResolver.setIsSyncable(acc, type.authority, 0);
                    }
                }
            }
        }

        // Disable 'background'
        ContentResolver.setMasterSyncAutomatically(false);
    }       

    /**
     * Re-enables manual date and time changes only above enterprise SDK 2.2; automatic time and
     * the 12-hour, MM/DD/YYYY formats are applied on every version.
     */
    private void resetTimeSettings() {
        DateTimePolicy dtPolicy = edm.getDateTimePolicy();
        EnterpriseSdkVersion version = edm.getEnterpriseSdkVer();

        if (version == EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_2 ||
                version == EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_2_1 ||
                version == EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_2_2) {
            Log.w(LOG_TAG, "this platform does not support setDateTimeChangeEnabled");
        } else {
            dtPolicy.setDateTimeChangeEnabled(true);
        }
        dtPolicy.setAutomaticTime(true);
        dtPolicy.setDateFormat("MM/DD/YYYY");
        dtPolicy.setTimeFormat("12");
    }     

    /**
     * Gets the window manager binder through the hidden ServiceManager.getService via reflection,
     * then thaws rotation so the orientation follows the sensor again.
     */
    private void enableAutoRotate() {
        ClassLoader classLoader = SettingRestoreManager.class.getClassLoader();
        boolean enable = true;  //default to enable

        try {
            Class<?> cl = classLoader.loadClass("android.os.ServiceManager");
            java.lang.reflect.Method m = cl.getMethod("getService", String.class);
            IWindowManager wm = IWindowManager.Stub.asInterface((IBinder) m.invoke(null,
                    Context.WINDOW_SERVICE));

            if (wm != null) {
                if (enable) {
                    wm.thawRotation(LOG_TAG);
                } else {
                    // Freeze rotation at the natural orientation.
                    wm.freezeRotation(Surface.ROTATION_0, LOG_TAG);
                }
            } else {
                Log.e(LOG_TAG, "IWindowManager is null");
            }
        } catch (ClassNotFoundException e) {
            Log.e(LOG_TAG, "enableAutoRotate is Failure!" + e);
        } catch (IllegalArgumentException e) {
            Log.e(LOG_TAG, "enableAutoRotate is Failure!" + e);
        } catch (IllegalAccessException e) {
            Log.e(LOG_TAG, "enableAutoRotate is Failure!" + e);
        } catch (InvocationTargetException e) {
            Log.e(LOG_TAG, "enableAutoRotate is Failure!" + e);
        } catch (NoSuchMethodException e) {
            Log.e(LOG_TAG, "enableAutoRotate is Failure!" + e);
        } catch (Exception e) {
            Log.w(LOG_TAG, "Unable to save auto-rotate setting");
        }
    }   

    /**
     * Writes the GPS provider's enabled state into secure settings, which needs a system-level
     * permission.
     */
    private void enableGps(boolean enable) {
        Settings.Secure.setLocationProviderEnabled(context.getContentResolver(),
                LocationManager.GPS_PROVIDER, enable);
    }

    @SuppressWarnings("deprecation")
    private void enableWifi(boolean enable) {
        WifiManager wifiManager = ((WifiManager) context
                .getSystemService(Context.WIFI_SERVICE));
        int wifiState = wifiManager.getWifiState();
        boolean wifiEnabled = enable;

        // Acts only when Wi-Fi is not already in or moving toward the requested state; for
        // example, enable=true with state ENABLING does nothing.
        if (wifiEnabled ? (wifiState != WifiManager.WIFI_STATE_ENABLED &&
                wifiState != WifiManager.WIFI_STATE_ENABLING) 
                : (wifiState != WifiManager.WIFI_STATE_DISABLED && 
                wifiState != WifiManager.WIFI_STATE_DISABLING)) {
            try {
                // If the portable hotspot is on or starting, it is switched off through the hidden
                // getWifiApState and setWifiApEnabled before Wi-Fi is toggled; this check runs for
                // both enable and disable requests.
                Method m = WifiManager.class.getMethod("getWifiApState");
                int wifiApState = (Integer) m.invoke(wifiManager);
                int WIFI_AP_STATE_ENABLING = WifiManager.class.getField("WIFI_AP_STATE_ENABLING")
                        .getInt(wifiManager);
                int WIFI_AP_STATE_ENABLED = WifiManager.class.getField("WIFI_AP_STATE_ENABLED")
                        .getInt(wifiManager);
                if (wifiApState == WIFI_AP_STATE_ENABLING || wifiApState == WIFI_AP_STATE_ENABLED) {
                    m = WifiManager.class.getMethod("setWifiApEnabled", WifiConfiguration.class,
                            boolean.class);
                    m.invoke(wifiManager, null, false);
                }
            } catch (NoSuchMethodException e) {
                Log.e(LOG_TAG, "enableWifi is Failure!" + e);
            } catch (IllegalArgumentException e) {
                Log.e(LOG_TAG, "enableWifi is Failure!" + e);
            } catch (IllegalAccessException e) {
                Log.e(LOG_TAG, "enableWifi is Failure!" + e);
            } catch (InvocationTargetException e) {
                Log.e(LOG_TAG, "enableWifi is Failure!" + e);
            } catch (NoSuchFieldException e) {
                Log.e(LOG_TAG, "enableWifi is Failure!" + e);
            }

            // Reflection failures above are only logged, so the Wi-Fi toggle is still attempted.
            if (!wifiManager.setWifiEnabled(wifiEnabled)) {
                Log.e(LOG_TAG, "wifi Enable Failure!");
            }
        }
    }   

    /**
     * Switches Bluetooth on or off through the default adapter; these calls are asynchronous and
     * return before the radio changes state.
     */
    private void enableBluetooth(boolean enable) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (enable) {
            adapter.enable();
        } else {
            adapter.disable();
        }
    }

    /**
     * Stores 1 or 0 in HAPTIC_FEEDBACK_ENABLED.
     */
    private void enableHaptic(boolean enable) {
        Settings.System.putInt(context.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, enable ? 1 : 0);
    }

    /**
     * Changes the system-wide locale by fetching the current Configuration from the hidden
     * activity manager service, setting its locale and pushing it back with updateConfiguration.
     */
    private void changeSystemLanguage(Locale locale) {
        try {
            Class ActivityManagerNative = Class.forName("android.app.ActivityManagerNative");
            Class<?> IActivityManager = Class.forName("android.app.IActivityManager");

            Method getDefault = ActivityManagerNative.getMethod("getDefault");
            Method updateConfiguration = null;

            Object am = IActivityManager.cast(getDefault.invoke(ActivityManagerNative));
            Method getConfiguration = am.getClass().getMethod("getConfiguration");
            Configuration config = (Configuration) getConfiguration.invoke(am);
            // Changes only this process's default locale; the system-wide change comes from
            // updateConfiguration below.
            Locale.setDefault(locale);

            // Configuration.setLocale exists from API 17; older versions have only the public
            // locale field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                java.lang.reflect.Method m = config.getClass().getMethod("setLocale", Locale.class);
                m.invoke(config, locale);
            } else {
                config.locale = locale;
            }
            updateConfiguration = am.getClass().getMethod("updateConfiguration", Configuration.class);
            updateConfiguration.invoke(am, config);
            // Marks the settings provider's data as changed for the backup service, so the new
            // locale can be included in the next backup.
            BackupManager.dataChanged("com.android.providers.settings");
        } catch (Exception e) {
            Log.e(LOG_TAG, "update locale failure!! " + e, e);
        }
    }

    /**
     * Resets the font face and the font size in separate try blocks, so a failure in the first
     * still lets the size reset run.
     */
    private void resetFont() {
         // clear font
        try {
          // Throwable is caught because the policy call may be missing on older enterprise SDKs,
          // which raises an Error rather than an Exception.
          boolean ret = miscPolicy.setSystemActiveFont(DEFAULT_FONT_NAME, null);
          if (ret == true) {
              Log.d(LOG_TAG, "setSystemActiveFont has succeeded!");
          } else {
              Log.e(LOG_TAG, "setSystemActiveFont has failed.");
          }
        } catch (Throwable t) {
		    Log.e(LOG_TAG, "setSystemActiveFont is fail", t);
	    }
            
        // A scale of 1.0f is the normal, unscaled font size.
        try {
            if (miscPolicy.setSystemActiveFontSize(1.0f)) {
                Log.d(LOG_TAG, "setSystemActiveFontSize() success !!!");
            } else {
                Log.d(LOG_TAG, "setSystemActiveFontSize() failure !!!");
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "setSystemActiveFontSize is fail, device doesn't support MDM 4.0 api" + e);
        }
    }
	    
    /**
     * Looks up the hidden status bar service by name through ServiceManager and clears all
     * notifications for the current user.
     */
    private void resetNotificationBar() {
        ClassLoader classLoader = SettingRestoreManager.class.getClassLoader();
       
        try {
            Class<?> cl = classLoader.loadClass("android.os.ServiceManager");
            java.lang.reflect.Method m = cl.getMethod("getService", String.class);
            IStatusBarService sb
                    = IStatusBarService.Stub.asInterface((IBinder) m.invoke(null, STATUS_BAR_SERVICE));
           
            if (sb != null) {
                sb.onClearAllNotifications(android.os.UserHandle.myUserId());
                Log.d(LOG_TAG, "All Notification get cleared success !");
            } else {
                Log.e(LOG_TAG, "IStatusBarService is null");
            }
        } catch (ClassNotFoundException e) {
            Log.e(LOG_TAG, "Clearing Notifications is Failure!" + e);
        } catch (IllegalArgumentException e) {
            Log.e(LOG_TAG, "Clearing Notifications is Failure!" + e);
        } catch (IllegalAccessException e) {
            Log.e(LOG_TAG, "Clearing Notifications is Failure!" + e);
        } catch (InvocationTargetException e) {
            Log.e(LOG_TAG, "Clearing Notifications is Failure!" + e);
        } catch (NoSuchMethodException e) {
            Log.e(LOG_TAG, "Clearing Notifications is Failure!" + e);
        } catch (Exception e) {
            Log.w(LOG_TAG, "Unable to clear Notifications ");
        }     
    }

    /**
     * Writes fixed values into the screen-mode settings and mirrors the mode into the display
     * driver's sysfs node; writeSysfs does nothing if that node is absent.
     */
    private void resetScreenMode () {
        ContentResolver cr = context.getContentResolver();
        Settings.System.putInt(cr, SCREEN_MODE_AUTOMATIC_SETTING, 1);
        Settings.System.putInt(cr, SCREEN_MODE_SETTING, 2);
	    
        writeSysfs( "/sys/class/mdnie/mdnie/mode", 4);
    }

    /**
     * Only acts when airplane mode is on: it clears the setting and broadcasts
     * ACTION_AIRPLANE_MODE_CHANGED with state false so listeners react to the change.
     */
    private void resetAirplaneMode() {
        ContentResolver cr = context.getContentResolver();
        try {
            int value = Settings.Global.getInt(cr, Settings.Global.AIRPLANE_MODE_ON);
            if (value != 0) {
                Settings.Global.putInt(cr, Settings.Global.AIRPLANE_MODE_ON, 0);
                Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
                intent.putExtra("state", false);
                context.sendBroadcast(intent);
            }
        } catch (Settings.SettingNotFoundException e) {
            Log.v(LOG_TAG, "AIRPLANE_MODE_ON is not found");
        }
    }

    /**
     * Deletes every VPN profile returned by the VPN policy; a SecurityException ends the loop and
     * is only logged.
     */
    private void resetVPNProfile() {
        VpnPolicy vpnPolicy = edm.getVpnPolicy();
        Log.d(LOG_TAG, "Wiping VPN profile created by user");
        try {        
            String[] vpnList = vpnPolicy.getVpnList();
            if(vpnList != null && vpnList.length > 0) {
                for(String profile : vpnList) {
                    Log.w("VPN Profile : ", profile);
                    vpnPolicy.deleteProfile(profile);
                 }
           }
        } catch(SecurityException e) {
            Log.w("Wiping out VPN ", "Exception: " + e);
        }
    }

    /**
     * Deletes every row of the call log provider, because a null selection matches all rows.
     */
    private void resetCallLogs() {
        final Uri uri = Uri.parse("content://call_log/calls");
        context.getContentResolver().delete(uri, null, null);
    }

    /**
     * Writes fixed values to the power-saving switch and e-reading display mode keys in
     * Settings.System.
     */
    private void resetQuickSetting() {
        ContentResolver mContentResolver = context.getContentResolver();
        Settings.System.putInt(mContentResolver, DB_PSM_SWITCH, 0);
        Settings.System.putInt(mContentResolver, EREADING_DISPLAY_MODE, 1);
    }


    /**
     * Writes fixed values for the smart rotation, smart pause and smart scroll keys.
     */
    private void setSmartScreen() {
        ContentResolver cr = context.getContentResolver();
        Settings.System.putInt(cr, INTELLIGENT_ROTATION_MODE, 1);
        Settings.System.putInt(cr, SMART_PAUSE, 1);
        Settings.System.putInt(cr, SMART_SCROLL, 0);
    }

    /**
     * A configured timeout of 0 means the current screen timeout is left unchanged; any other
     * value is written as is.
     */
    private void setScreenTimeout() {
        ContentResolver cr = context.getContentResolver();
        int screenTimeOut = Config.instance(context).SCREEN_OFF_TIMEOUT_VALUE;
        if(screenTimeOut == 0) {
            Log.i(LOG_TAG, "Screen timeout set to 0 so RetailMode donot configure screen timeout");
        } else {
            Settings.System.putInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, Config.instance(context).SCREEN_OFF_TIMEOUT_VALUE);
            Log.i(LOG_TAG, "Scren timeout changed to : " + screenTimeOut);	
        }
    }

    @Override
    public void onPowerStateChange(int powerState) {
        Log.v(LOG_TAG, "onPowerStateChange : " + powerState);
        // Power states 0 to 3 map to 25, 50, 75 and 100 percent brightness, which is 63, 127, 191
        // and 255 on the raw scale; other values leave brightness unchanged.
        switch (powerState) {
            case 0:
                setBrightness(25);
                break;
            case 1:
                setBrightness(50);
                break;
            case 2:
                setBrightness(75);
                break;
            case 3:
                setBrightness(100);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPowerSave(boolean enable) {
        Log.v(LOG_TAG, "onPowerSave : " + enable);
        Config config = Config.instance(context);

        // Entering power save turns off smart stay, GPS, haptics and NFC; Bluetooth stays on only
        // if Config.BLUETOOTH_ALWAYS_ON is set.
        if (enable) {
            enableSmartStay(false);
            enableGps(false);
            enableBluetooth(config.BLUETOOTH_ALWAYS_ON);
            enableHaptic(false);       
            Log.d(LOG_TAG, "++ NfcUtil.disable");
            NfcUtil.enable(context, false);
        } else {
            // Leaving power save always restores full brightness, Bluetooth, haptics and NFC;
            // smart stay, GPS and the enableSbeam call each depend on their own Config flag.
            setBrightness(100);
            if (config.USE_TURN_ON_SMARTSTAY) {
                enableSmartStay(true);
            }
            if (config.USE_TURN_ON_GPS) {
                enableGps(true);
            }
            enableBluetooth(true);
            enableHaptic(true);
            Log.d(LOG_TAG, "++ NfcUtil.enable");
            NfcUtil.enable(context, true);
            if (Config.instance(context).USE_TURN_ON_SBEAM){
                NfcUtil.enableSbeam(context);
                Log.d(LOG_TAG, "++ NfcUtil.enableSbeam");
            }
        }
    }


    @Override
    public void onUserActivity(boolean isWakeup) {
        Log.v(LOG_TAG, "onUserActivity : " + isWakeup);

        // Any user activity restores full brightness, whatever isWakeup is; setBrightness still
        // does nothing unless USE_SET_BRIGHTNESS is set.
        setBrightness(100);
    }

    /**
     * Writes the value as decimal text to a sysfs file if the file exists; write errors are logged
     * and the writer is always closed.
     */
    private void writeSysfs(String path, int value) {
        File file = new File(path);
        Writer writer = null;
        try {
            if (file.exists()) {
                writer = new FileWriter(file);
                writer.write(Integer.toString(value));
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "sysfs : " + path + "  write fail!");
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }      
}

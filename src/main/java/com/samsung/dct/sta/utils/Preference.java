/*
 * Keeps the app's persisted settings in one process-wide object backed by a private
 * SharedPreferences file whose name comes from TAG. The private constructor reads every fixed key
 * once into a matching field, so each getter returns that in-memory copy without touching storage.
 * Each setter updates the field first and then writes the same value through one shared editor,
 * committing synchronously so memory and file stay in step. Callers reach the object only through
 * getInstance. The per-uid APN ids are the exception: they are read and written straight on the
 * file and never cached.
 */
package com.samsung.dct.sta.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class Preference {
	private static final String TAG = Preference.class.getSimpleName();
	/**
	 * Holds the single instance. getInstance creates it lazily on its first call, and the static
	 * field keeps it for the life of the process.
	 */
	private static Preference preference = null;

	/**
	 * Both deprecated constants are still the fallback values the constructor uses when no current
	 * profile uid or name has been saved, so changing them changes what a fresh install reports.
	 */
	@Deprecated
	public static final String DEFAULT_PROFILE_UID = "DefaultProfileUID";
	@Deprecated
	public static final String DEFAULT_PROFILE_NAME = "None";

	/**
	 * These strings are the on-disk identifiers. Renaming one makes values saved under the old
	 * name unreachable, and the matching getter falls back to its load default.
	 */
	private static final String KEY_CURRENT_DCM = "currentDCM";
	private static final String KEY_CURRENT_CP_UID = "currentCPUID";
	private static final String KEY_CURRENT_CP_NAME = "currentCPName";
	private static final String KEY_INSTALLING_CP_UID = "installingCPUID";

	private static final String KEY_APPLY_PROFILE_PATH = "applyProfilePath";
	private static final String KEY_IS_ASSET_CP = "isAssetCP";
	private static final String KEY_IS_DEFAULT_CP = "isDefaultCP";

	private static final String KEY_IS_FIRST_LAUNCH = "isFirstLaunch";
	private static final String KEY_IS_ADMIN = "isAdmin";
	private static final String KEY_IS_DCS = "isDCS";

	private static final String KEY_IS_USB_CONNECTION = "isUsbConnection";
	private static final String KEY_IS_NETWORK = "isNetwork";

	private static final String KEY_IS_FORCE_STOP = "isForceStop";

	private static final String KEY_IS_SETTINGS_USB_MODE = "isSettingsUsbMode";
	private static final String KEY_IS_POST_SETTINGS_USB_MODE = "isPostSettingsUsbMode";
	private static final String KEY_IS_POST_SETTINGS_MTP_MODE = "isPostSettingsMTPMode";
	private static final String KEY_IS_POST_SETTINGS_ALLOW_BROWSER = "isPostSettingsAllowBrowser";
	private static final String KEY_IS_DISABLE_FACTORY_RESET = "isDisableFactoryReset";

	private static final String KEY_DUMP_BATTERY_STATS = "dump_battery_stats";
	private static final String KEY_DEPENDENT_APPS_INSTALLED = "dependentAppsInstalled";
	private static final String KEY_CURRENTLY_REACTIVATING_ADMIN = "isCurrentlyReactivatingAdmin";
	private static final String KEY_LAST_ACTIVITY_TIMESTAMP = "lastActivityTimestamp";
	private static final String KEY_REPORT_EXISTING_APPS = "reportExistingApps";
	private static final String KEY_REQUEST_REACTIVATION = "requestReactivation";
	private static final String KEY_PERSISTENT_MQTT_SETTINGS = "persistentMQTTSettings";

	/**
	 * The constant's name differs from the key string it holds. Only the string value is written
	 * to disk and must stay stable.
	 */
	private static final String KEY_IS_PASSWORD_CHANG_ENFORCEMENT_00 = "isPasswordChangeEnforcement";
	private static final String KEY_REQUIRE_PASSWORD_RESET = "requireResetPassword";
	private static final String KEY_DATA_KEY_A = "dataKeyA";
	private static final String KEY_DATA_KEY_B = "dataKeyB";

	/**
	 * The constructor overwrites every field initializer with a value read using its own default,
	 * and the two can differ. For example, isFirstLaunch starts false here but becomes true when
	 * its key is absent.
	 */
	private String currentDCM = null;
	private String currentCPUID = null;
	private String currentCPName = null;
	private String installingCPUID = null;

	private String applyProfilePath = null;
	private boolean isAssetCP = false;
	private boolean isDefaultCP = false;

	private boolean isFirstLaunch = false;
	private boolean isAdmin = false;
	private boolean isDCS = false;

	private boolean isUsbConnection = false;
	private boolean isNetwork = false;

	private boolean isForceStop = false;

	private boolean isSettingsUsbMode = false;
	private boolean isPostSettingsUsbMode = true;
	private boolean isPostSettingsMTPMode = true;
	private boolean isPostSettingsAllowBrowser = true;
	private boolean isPasswordChangeEnforcement = false;
	private boolean isDisableFactoryReset = true;
	private boolean requirePasswordReset = false;
	private boolean dumpBatteryStats = false;
	private boolean dependentAppsInstalled = false;
	private boolean isCurrentlyReactivatingAdmin = false;
	private long lastActivityTimestamp = 0;
	private boolean isReportExistingApps = false;
	private boolean isRequestReactivation = false;
	private boolean isPersistentMQTTSettings = true;
	private String dataKeyA = null;
	private String dataKeyB = null;

	/**
	 * preferences is the backing file. The editor is created once and shared by every setter, so
	 * each commit writes all changes staged on it so far, not just the setter's own key.
	 */
	private SharedPreferences preferences = null;
	private SharedPreferences.Editor editor = null;

	/**
	 * Runs one full read of the file on the calling thread. Values written later to the same file
	 * through another SharedPreferences handle do not reach these cached fields.
	 */
	private Preference(Context context) {
		Log.d(TAG, "[Preference][Preference]");
		// The file name is TAG, the class's simple name, so renaming the class points this at a
		// different, empty file.
		preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		editor = preferences.edit();

		// string
		currentDCM = preferences.getString(KEY_CURRENT_DCM, null);
		// Missing profile values fall back to the deprecated defaults. A fresh install therefore
		// reports uid "DefaultProfileUID" and name "None", not null.
		currentCPUID = preferences.getString(KEY_CURRENT_CP_UID, DEFAULT_PROFILE_UID);
		currentCPName = preferences.getString(KEY_CURRENT_CP_NAME, DEFAULT_PROFILE_NAME);
		installingCPUID = preferences.getString(KEY_INSTALLING_CP_UID, null);

		applyProfilePath = preferences.getString(KEY_APPLY_PROFILE_PATH, null);

		// boolean
		isAssetCP = preferences.getBoolean(KEY_IS_ASSET_CP, false);
		isDefaultCP = preferences.getBoolean(KEY_IS_DEFAULT_CP, false);

		// Defaults to true, so every construction reports a first launch until
		// setFirstLaunch(false) has been committed.
		isFirstLaunch = preferences.getBoolean(KEY_IS_FIRST_LAUNCH, true);
		isAdmin = preferences.getBoolean(KEY_IS_ADMIN, false);
		isDCS = preferences.getBoolean(KEY_IS_DCS, false);

		isUsbConnection = preferences.getBoolean(KEY_IS_USB_CONNECTION, false);
		isNetwork = preferences.getBoolean(KEY_IS_NETWORK, false);

		isForceStop = preferences.getBoolean(KEY_IS_FORCE_STOP, false);

		isSettingsUsbMode = preferences.getBoolean(KEY_IS_SETTINGS_USB_MODE, false);
		// These three post-settings flags, isDisableFactoryReset and isPersistentMQTTSettings
		// default to true when never saved. Most other flags here default to false.
		isPostSettingsUsbMode = preferences.getBoolean(KEY_IS_POST_SETTINGS_USB_MODE, true);
		isPostSettingsMTPMode = preferences.getBoolean(KEY_IS_POST_SETTINGS_MTP_MODE, true);
		isPostSettingsAllowBrowser = preferences.getBoolean(KEY_IS_POST_SETTINGS_ALLOW_BROWSER, true);
		isPasswordChangeEnforcement = preferences.getBoolean(KEY_IS_PASSWORD_CHANG_ENFORCEMENT_00, false);
		isDisableFactoryReset = preferences.getBoolean(KEY_IS_DISABLE_FACTORY_RESET, true);
		requirePasswordReset = preferences.getBoolean(KEY_REQUIRE_PASSWORD_RESET, false);
		dumpBatteryStats = preferences.getBoolean(KEY_DUMP_BATTERY_STATS, false);
		dependentAppsInstalled = preferences.getBoolean(KEY_DEPENDENT_APPS_INSTALLED, false);
		isCurrentlyReactivatingAdmin = preferences.getBoolean(KEY_CURRENTLY_REACTIVATING_ADMIN, false);
		// Reads 0 when no timestamp has ever been stored.
		lastActivityTimestamp = preferences.getLong(KEY_LAST_ACTIVITY_TIMESTAMP, 0);
		isReportExistingApps = preferences.getBoolean(KEY_REPORT_EXISTING_APPS, false);
		isRequestReactivation = preferences.getBoolean(KEY_REQUEST_REACTIVATION, false);
		isPersistentMQTTSettings = preferences.getBoolean(KEY_PERSISTENT_MQTT_SETTINGS, true);
		dataKeyA = preferences.getString(KEY_DATA_KEY_A, null);
		dataKeyB = preferences.getString(KEY_DATA_KEY_B, null);
	}

	/**
	 * Returns the cached instance. The context argument is used only on the very first call, and
	 * later calls ignore whatever context they pass.
	 */
	public static Preference getInstance(Context context) {
		Log.d(TAG, "[Preference][getInstance]");
		// Only the first call builds the object and reads the file. Later calls skip the read
		// entirely and see whatever the fields hold now.
		if (preference == null) {
			preference = new Preference(context);
		}

		return preference;
	}

	public String getCurrentDCM() {
		Log.d(TAG, "[Preference][getCurrentDCM]");
		return currentDCM;
	}

	public void setCurrentDCM(String dcm) {
		Log.d(TAG, "[Preference][setCurrentDCM]");
		currentDCM = dcm;
		// commit writes to disk before returning, so the value survives a process kill right after
		// this call. It also blocks the calling thread for that write.
		editor.putString(KEY_CURRENT_DCM, dcm);
		editor.commit();
	}

	public String getCurrentCPUID() {
		Log.d(TAG, "[Preference][getCurrentCPUID] : " + currentCPUID);
		return currentCPUID;
	}

	/**
	 * Under SharedPreferences rules, putting null removes the key. After setCurrentCPUID(null) the
	 * field holds null, but once the instance is recreated the getter returns "DefaultProfileUID".
	 * setCurrentCPName(null) behaves the same and reloads as "None".
	 */
	public void setCurrentCPUID(String uid) {
		Log.d(TAG, "[Preference][setCurrentCPUID] : " + uid);
		currentCPUID = uid;
		editor.putString(KEY_CURRENT_CP_UID, uid);
		editor.commit();
	}

	public String getCurrentCPName() {
		Log.d(TAG, "[Preference][getCurrentCPName]");
		return currentCPName;
	}

	public void setCurrentCPName(String name) {
		Log.d(TAG, "[Preference][setCurrentCPName]");
		currentCPName = name;
		editor.putString(KEY_CURRENT_CP_NAME, name);
		editor.commit();
	}

	public String getInstallingCPUID() {
		Log.d(TAG, "[Preference][getInstallingCPUID] : " + installingCPUID);
		return installingCPUID;
	}

	/**
	 * Follows the same pattern as setCurrentCPUID. The difference is that a removed key reloads as
	 * null here, because the load default is null rather than a named profile.
	 */
	public void setInstallingCPUID(String uid) {
		Log.d(TAG, "[Preference][setInstallingCPUID] : " + uid);

		installingCPUID = uid;
		editor.putString(KEY_INSTALLING_CP_UID, uid);
		editor.commit();
	}

	public String getApplyProfilePath() {
		Log.d(TAG, "[Preference][getApplyProfilePath] : " + applyProfilePath);
		return applyProfilePath;
	}

	/**
	 * Passing null clears both the field and the stored key. A later load then also yields null,
	 * so memory and file agree.
	 */
	public void setApplyProfilePath(String path) {
		Log.d(TAG, "[Preference][setApplyProfilePath] : " + path);
		applyProfilePath = path;
		editor.putString(KEY_APPLY_PROFILE_PATH, path);
		editor.commit();
	}

	public boolean isAssetCP() {
		Log.d(TAG, "[Preference][isAssetCP]");
		return isAssetCP;
	}

	/**
	 * Every boolean setter from here on follows the same order: field, put, commit. Each is
	 * persisted on its own, so a crash between two setter calls keeps only the first value.
	 */
	public void setAssetCP(boolean self) {
		Log.d(TAG, "[Preference][setAssetCP]");
		this.isAssetCP = self;
		editor.putBoolean(KEY_IS_ASSET_CP, self);
		editor.commit();
	}

	public boolean isDefaultCP() {
		Log.d(TAG, "[Preference][isDefaultCPU]");
		return isDefaultCP;
	}

	public void setDefaultCP(boolean self) {
		Log.d(TAG, "[Preference][setDefaultCP]");
		this.isDefaultCP = self;
		editor.putBoolean(KEY_IS_DEFAULT_CP, self);
		editor.commit();
	}

	/**
	 * Returns true on a fresh install, because of the constructor's load default, until some
	 * caller stores false.
	 */
	public boolean isFirstLaunch() {
		Log.d(TAG, "[Preference][isFirstLaunch]");
		return isFirstLaunch;
	}

	public void setFirstLaunch(boolean firstLaunch) {
		Log.d(TAG, "[Preference][setFirstLaunch]");
		this.isFirstLaunch = firstLaunch;
		editor.putBoolean(KEY_IS_FIRST_LAUNCH, firstLaunch);
		editor.commit();
	}

	public boolean isAdmin() {
		Log.d(TAG, "[Preference][isAdmin]");
		return isAdmin;
	}

	public void setAdmin(boolean admin) {
		Log.d(TAG, "[Preference][setAdmin]");
		isAdmin = admin;
		editor.putBoolean(KEY_IS_ADMIN, admin);
		editor.commit();
	}

	public boolean isDCS() {
		Log.d(TAG, "[Preference][isDCS]");
		return isDCS;
	}

	/**
	 * Same write-through pattern. The value is visible through isDCS immediately and survives
	 * restarts once the commit completes.
	 */
	public void setDCS(boolean self) {
		Log.d(TAG, "[Preference][setDCS]");
		this.isDCS = self;
		editor.putBoolean(KEY_IS_DCS, self);
		editor.commit();

	}

	/**
	 * The cached value is loaded from the file at construction and defaults to false. Nothing here
	 * checks the actual connection state.
	 */
	public boolean isUsbConnection() {
		Log.d(TAG, "[Preference][isUsbConnection]");
		return isUsbConnection;
	}

	public void setUsbConnection(boolean usb) {
		Log.d(TAG, "[Preference][setUsbConnection]");
		isUsbConnection = usb;
		editor.putBoolean(KEY_IS_USB_CONNECTION, usb);
		editor.commit();
	}

	public boolean isNetwork() {
		Log.d(TAG, "[Preference][isNetwork]");
		return isNetwork;
	}

	public void setNetwork(boolean network) {
		Log.d(TAG, "[Preference][setNetwork]");
		isNetwork = network;
		editor.putBoolean(KEY_IS_NETWORK, network);
		editor.commit();
	}

	public boolean isForceStop() {
		Log.d(TAG, "[Preference][isForceStop]");
		return isForceStop;
	}

	public void setForceStop(boolean forceStop) {
		Log.d(TAG, "[Preference][setForceStop]");
		isForceStop = forceStop;
		editor.putBoolean(KEY_IS_FORCE_STOP, forceStop);
		editor.commit();
	}

	public boolean isSettingsUsbMode() {
		Log.d(TAG, "[Preference][isSettingsUsbMode]");
		return isSettingsUsbMode;
	}

	public void setSettingsUsbMode(boolean isSettingsUsbMode) {
		Log.d(TAG, "[Preference][setSettingsUsbMode]");
		this.isSettingsUsbMode = isSettingsUsbMode;
		editor.putBoolean(KEY_IS_SETTINGS_USB_MODE, isSettingsUsbMode);
		editor.commit();
	}

	/**
	 * Returns true when never set, unlike isSettingsUsbMode, which defaults to false.
	 */
	public boolean isPostSettingsUsbMode() {
		Log.d(TAG, "[Preference][isPostSettingsUsbMode]");
		return isPostSettingsUsbMode;
	}

	public void setPostSettingsUsbMode(boolean isPostSettingsUsbMode) {
		Log.d(TAG, "[Preference][setPostSettingsUsbMode]");
		this.isPostSettingsUsbMode = isPostSettingsUsbMode;
		editor.putBoolean(KEY_IS_POST_SETTINGS_USB_MODE, isPostSettingsUsbMode);
		editor.commit();
	}

	public boolean isPostSettingsMTPMode() {
		Log.d(TAG, "[Preference][isPostSettingsMTPMode]");
		return isPostSettingsMTPMode;
	}

	public void setPostSettingsMTPMode(boolean isPostSettingsMTPMode) {
		Log.d(TAG, "[Preference][setPostSettingsMTPMode]");
		this.isPostSettingsMTPMode = isPostSettingsMTPMode;
		editor.putBoolean(KEY_IS_POST_SETTINGS_MTP_MODE, isPostSettingsMTPMode);
		editor.commit();
	}

	public boolean isPostSettingsAllowBrowser() {
		Log.d(TAG, "[Preference][isPostSettingsAllowBrowser]");
		return isPostSettingsAllowBrowser;
	}

	public void setPostSettingsAllowBrowser(boolean isPostSettingsAllowBrowser) {
		Log.d(TAG, "[Preference][setPostSettingsAllowBrowser]");
		this.isPostSettingsAllowBrowser = isPostSettingsAllowBrowser;
		editor.putBoolean(KEY_IS_POST_SETTINGS_ALLOW_BROWSER, isPostSettingsAllowBrowser);
		editor.commit();
	}

	public boolean isPasswordChangeEnforcement() {
		Log.d(TAG, "[Preference][isPasswordChangeEnforcement]");
		return isPasswordChangeEnforcement;
	}

	public void setPasswordChangeEnforcement(boolean isPasswordChangeEnforcement) {
		Log.d(TAG, "[Preference][setPasswordChangeEnforcement]");
		this.isPasswordChangeEnforcement = isPasswordChangeEnforcement;
		editor.putBoolean(KEY_IS_PASSWORD_CHANG_ENFORCEMENT_00, isPasswordChangeEnforcement);
		editor.commit();
	}

	/**
	 * Reads straight from the file, not a cached field, using the uid string itself as the key. It
	 * returns -1 when nothing is stored for that uid. Because uids share the file with the fixed
	 * keys, a uid equal to one of those key names would read that setting instead, and getLong
	 * throws ClassCastException if the stored value there is not a long.
	 */
	public long getApnID(String uid) {
		Log.d(TAG, "[Preference][getApnID]");

		return preferences.getLong(uid, -1);
	}

	/**
	 * Stores the id under the raw uid as key. For example, setApnID("abc", 5) makes
	 * getApnID("abc") return 5, and after removeApnID("abc") it returns -1 again.
	 */
	public void setApnID(String uid, long id) {
		Log.d(TAG, "[Preference][setApnID]");

		editor.putLong(uid, id);
		editor.commit();
	}

	/**
	 * Removing a uid that was never stored leaves the file's contents unchanged, but a commit
	 * still runs.
	 */
	public void removeApnID(String uid) {
		Log.d(TAG, "[Preference][removeApnID]");

		editor.remove(uid);
		editor.commit();
	}

	/**
	 * Defaults to true when the key was never saved, per the constructor.
	 */
	public boolean isDisableFactoryReset() {
		Log.d(TAG, "[Preference][isDisableFactoryReset]");
		return isDisableFactoryReset;
	}

	/**
	 * Defaults to false and is changed only through setRequirePasswordReset.
	 */
	public boolean requirePasswordReset() {
		Log.d(TAG, "[Preference][requirePasswordReset]");
		return requirePasswordReset;
	}

	public boolean dumpBatteryStats() {
		Log.d(TAG, "[Preference][dumpBatteryStats]");
		return dumpBatteryStats;
	}

	/**
	 * Same write-through pattern as the other boolean setters. The stored flag is read back at the
	 * next construction with true as its default.
	 */
	public void setDisableFactoryReset(boolean disable) {
		Log.d(TAG, "[Preference][setDisableFactoryReset]");

		this.isDisableFactoryReset = disable;
		editor.putBoolean(KEY_IS_DISABLE_FACTORY_RESET, disable);
		editor.commit();
	}

	public void setRequirePasswordReset(boolean reset) {
		Log.d(TAG, "[Preference][setRequirePasswordReset]");

		this.requirePasswordReset = reset;
		editor.putBoolean(KEY_REQUIRE_PASSWORD_RESET, reset);
		editor.commit();
	}

	public void setDumpBatteryStats(boolean dump) {
		Log.d(TAG, "[Preference][setDumpBatteryStats]");

		this.dumpBatteryStats = dump;
		editor.putBoolean(KEY_DUMP_BATTERY_STATS, dump);
		editor.commit();
	}

	/**
	 * Loaded with false as default, so a fresh install reports the apps as not installed until the
	 * setter stores true.
	 */
	public boolean dependentAppsInstalled() {
		Log.d(TAG, "[Preference][dependentAppsInstalled]");
		return dependentAppsInstalled;
	}

	public void setDependentAppsInstalled(boolean isInstalled) {
		Log.d(TAG, "[Preference][setDependentAppsInstalled]");
		this.dependentAppsInstalled = isInstalled;
		editor.putBoolean(KEY_DEPENDENT_APPS_INSTALLED, isInstalled);
		editor.commit();
	}

	public boolean isCurrentlyReactivatingAdmin() {
		Log.d(TAG, "[Preference][isCurrentlyReactivatingAdmin]");
		return isCurrentlyReactivatingAdmin;
	}

	public void setCurrentlyReactivatingAdmin(boolean isCurrentlyReactivatingAdmin) {
		Log.d(TAG, "[Preference][setCurrentlyReactivatingAdmin]");
		this.isCurrentlyReactivatingAdmin = isCurrentlyReactivatingAdmin;
		editor.putBoolean(KEY_CURRENTLY_REACTIVATING_ADMIN, isCurrentlyReactivatingAdmin);
		editor.commit();
	}

	/**
	 * Returns the raw stored long unchanged, with 0 meaning none has been saved. The class applies
	 * no unit or conversion.
	 */
	public long lastActivityTimestamp() {
		Log.d(TAG, "[Preference][lastActivityTimestamp]");
		return lastActivityTimestamp;
	}

	/**
	 * Writes with putLong, matching the getLong used at load. Storing this key through a different
	 * type would make the constructor throw ClassCastException.
	 */
	public void setLastActivityTimestamp(long lastActivityTimestamp) {
		Log.d(TAG, "[Preference][setLastActivityTimestamp]");
		this.lastActivityTimestamp = lastActivityTimestamp;
		editor.putLong(KEY_LAST_ACTIVITY_TIMESTAMP, lastActivityTimestamp);
		editor.commit();
	}

	public boolean isReportExistingApps() {
		Log.d(TAG, "[Preference][isReportExistingApps]");
		return isReportExistingApps;
	}

	public void setReportExistingApps(boolean isReportExistingApps) {
		Log.d(TAG, "[Preference][setReportExistingApps]");
		this.isReportExistingApps = isReportExistingApps;
		editor.putBoolean(KEY_REPORT_EXISTING_APPS, isReportExistingApps);
		editor.commit();
	}

	public boolean isRequestReactivation() {
		Log.d(TAG, "[Preference][isRequestReactivation]");
		return isRequestReactivation;
	}

	public void setRequestReactivation(boolean isRequestReactivation) {
		Log.d(TAG, "[Preference][setRequestReactivation]");
		this.isRequestReactivation = isRequestReactivation;
		editor.putBoolean(KEY_REQUEST_REACTIVATION, isRequestReactivation);
		editor.commit();
	}

	/**
	 * Returns true when never saved, because of the constructor's load default.
	 */
	public boolean isPersistentMQTTSettings() {
		Log.d(TAG, "[Preference][isPersistentMQTTSettings]");
		return isPersistentMQTTSettings;
	}

	public void setPersistentMQTTSettings(boolean isPersistentMQTTSettings) {
		Log.d(TAG, "[Preference][setPersistentMQTTSettings]");
		this.isPersistentMQTTSettings = isPersistentMQTTSettings;
		editor.putBoolean(KEY_PERSISTENT_MQTT_SETTINGS, isPersistentMQTTSettings);
		editor.commit();
	}
	/**
	 * Returns null until setDataKeyA has stored a value.
	 */
	public String dataKeyA() {
		Log.d(TAG, "[Preference][dataKeyA]");
		return dataKeyA;
	}

	/**
	 * Kept as a string in the same preferences file as every other setting. Passing null removes
	 * the stored key, and the next load yields null.
	 */
	public void setDataKeyA(String key) {
		Log.d(TAG, "[Preference][setDataKeyA]");
		this.dataKeyA = key;
		editor.putString(KEY_DATA_KEY_A, key);
		editor.commit();
	}

	/**
	 * Returns null until setDataKeyB has stored a value.
	 */
	public String dataKeyB() {
		Log.d(TAG, "[Preference][dataKeyB]");
		return dataKeyB;
	}

	/**
	 * Same behaviour as setDataKeyA, including removal of the key when null is passed.
	 */
	public void setDataKeyB(String key) {
		Log.d(TAG, "[Preference][setDataKeyB]");
		this.dataKeyB = key;
		editor.putString(KEY_DATA_KEY_B, key);
		editor.commit();
	}
}

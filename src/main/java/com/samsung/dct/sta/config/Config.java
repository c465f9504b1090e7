/*
 * Holds one shared set of feature flags and settings, loaded by its constructor from the first
 * usable source. It tries an XML file under "sta" in the app files directory, or else the bundled
 * XML asset. If that yields no config map, it reads a properties file from the same places. Each
 * key is read through a PropertyReader with a default. The demo loop package name may be copied
 * into RMSettings, and the 5 GHz Wi-Fi flag is resolved from a stored setting or the current
 * channel's config. The parsed XML object also answers carrier, account and channel lookups.
 */
package com.samsung.dct.sta.config;

import android.content.Context;
import android.content.res.AssetManager;

import com.samsung.dct.sta.event.EventHandler;
import com.samsung.dct.sta.model.config.CarrierSepcific;
import com.samsung.dct.sta.model.config.ChannelConfig;
import com.samsung.dct.sta.model.config.RetailModeConfiguration;
import com.samsung.dct.sta.model.config.StoreDefineAccount;
import com.samsung.dct.sta.storage.RMSettings;
import com.samsung.dct.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Abstracts system configuration entries. It encapsulates various configuration
 * sources and allows hierarchical overrides supported by different types of
 * configuration sources.
 */
public class Config {

	private static final String TAG = "config";
	public static final String CONFIG_FILE_NAME = "config";
	public static final String CONFIG_XML_NAME = "RetailModeConfig.xml";

	private static final String LOG_TAG = "RetailMode.ConfigLoader";
	private static final String DEFAULT_HOMEPAGE = "www.samsung.com";
	/**
	 * Used as the screen timeout only when the screen_timeout key is absent.
	 */
	private static int DEFAULT_SCREEN_TIMEOUT_VALUE = 60000;
	private static int DEFAULT_INPUT_TIMEOUT_VALUE = 60000;
	/**
	 * The cached singleton; each loadConfig call replaces it with a freshly built one.
	 */
	private static Config instance = null;

	private final Context mContext;

	public final boolean USE_SET_VOLUME;
	public final int VOLUME_VALUE;
	public final boolean USE_SET_BRIGHTNESS;
	public final int BRIGHTNESS_VALUE;
	public final boolean USE_DELETE_APKS;
	public final boolean USE_TURN_ON_WIFI;
	public final boolean USE_TURN_ON_GPS;
	public final boolean USE_TURN_ON_SCREEN_ROTATION;
	public final boolean USE_POWER_OFF_RESTRICTION;
	public final boolean USE_SET_BROWSER_HOMEPAGE;
	public final String BROWSER_HOMEPAGE;
	public final boolean USE_TURN_ON_SBEAM;
	public final boolean USE_TURN_ON_SMARTSTAY;
	public final boolean USE_TURN_ON_MOTION_ACTIVATION;
	public final boolean USE_TURN_ON_ALL_GESTURE;
	public final boolean USE_TURN_ON_SYNC;
	public final boolean USE_RESET_TIMEZONE_AND_FORMAT;
	public final boolean USE_RESET_HOME_SCREEN;
	public final boolean USE_SET_SHORTCUTS_ON_HOMESCREEN;
	public final boolean USE_DISABLE_FACTORY_RESET;
	public final boolean USE_DELETE_MEDIA_FILES;
	public final boolean USE_RESET_SCREEN_LOCK;
	public final boolean USE_WIPE_ALL_RECENT_TASK;
	public final String DEMO_LOOP_PKG_NAME;
	public final boolean BLUETOOTH_ALWAYS_ON;
	public final int SCREEN_OFF_TIMEOUT_VALUE;
	public final int INPUT_TIMEOUT_VALUE;
	public final boolean ALLOW_MULTI_USER;
	public final boolean ALLOW_S_VOICE;

	/**
	 * Not final because setForce5GhzWifi changes it at runtime. It stays false unless a stored
	 * setting or the channel config sets it.
	 */
	private boolean FORCE_5GHZ_WIFI;

	/**
	 * Parsed XML configuration; null when no XML stream was opened or parsing failed, and then
	 * every lookup method returns null.
	 */
	RetailModeConfiguration retailModeConf = null;

	// Private constructor to prevent direct instantiation.
	private Config(final Context ctxt) {

		mContext = ctxt;

		// For both formats, a copy in the files directory takes precedence over the bundled asset.
		final File configFile = new File(mContext.getFilesDir(),
				"sta" + File.separator + CONFIG_FILE_NAME);
		final File configXml = new File(mContext.getFilesDir(),
				"sta" + File.separator + CONFIG_XML_NAME);

		PropertyReader configPropReader = null;

		final AssetManager assetManager = mContext.getAssets();

		InputStream is = null;

		// If the XML file exists but cannot be opened, the stream stays null and the asset is not
		// tried; loading falls through to the properties path.
		if (configXml.exists()) {
			try {
				is = new FileInputStream(configXml);
			} catch (final FileNotFoundException e) {
			}
		} else {
			try {
				is = assetManager.open(CONFIG_XML_NAME);
			} catch (final IOException e) {
				Log.e(LOG_TAG, "can not find " + CONFIG_XML_NAME + " in assets");
			}
		}

		if (is != null) {
			final Serializer serializer = new Persister();
			try {
				retailModeConf = serializer.read(
						RetailModeConfiguration.class, is);
			} catch (Exception e) {
				Log.e(LOG_TAG, "parse retailmode configuration xml failure!", e);
			} finally {
				try {
					is.close();
				} catch (IOException ignore) {
				}
			}
			// An XML file without a configs map also triggers the properties fallback, yet
			// retailModeConf is kept for carrier, account and channel lookups.
			if (retailModeConf != null
					&& retailModeConf.getConfigs() != null) {
				configPropReader = new PropertyReaderForMap(
						retailModeConf.getConfigs());
			}
		}

		if (configPropReader == null) {
			if (configFile.exists()) {
				try {
					is = new FileInputStream(configFile);
				} catch (final FileNotFoundException e) {
					// can not load
				}
			} else {
				try {
					is = assetManager.open(CONFIG_FILE_NAME);
				} catch (final IOException e) {
					// can not open asset
					Log.e(LOG_TAG, "can not find config asset file");
				}
			}
			// When no source could be opened the Properties stay empty, so every key below takes
			// its default.
			final Properties props = new Properties();
			if (is != null) {
				try {
					props.load(is);
				} catch (final IOException e) {
					// can not load config
					Log.e(LOG_TAG, "can not load configuration");
				} finally {
					try {
						is.close();
					} catch (final IOException e) {
						// close error
						Log.e(LOG_TAG, "close configuration error");
					}
				}
			}
			configPropReader = new PropertyReaderForPorps(props);
		}

		// feature config
		final PropertyReader propReader = configPropReader;

		// Values are trimmed before parsing. parseBoolean yields false for anything but "true"
		// (any case). A non-numeric value makes parseInt throw, which aborts construction.
		USE_SET_VOLUME = Boolean.parseBoolean(propReader.getProperty(Key.USE_SET_VOLUME, "true").trim());
		VOLUME_VALUE = Integer.parseInt(propReader.getProperty(Key.VOLUME_VALUE, "100").trim());

		USE_SET_BRIGHTNESS = Boolean.parseBoolean(propReader.getProperty(Key.USE_SET_BRIGHTNESS, "true").trim());
		BRIGHTNESS_VALUE = Integer.parseInt(propReader.getProperty(Key.BRIGHTNESS_VALUE, "100").trim());

		USE_DELETE_APKS = Boolean.parseBoolean(propReader.getProperty(Key.USE_DELETE_APKS, "true").trim());
		USE_TURN_ON_WIFI = Boolean.parseBoolean(propReader.getProperty(Key.USE_TURN_ON_WIFI, "true").trim());
		USE_TURN_ON_GPS = Boolean.parseBoolean(propReader.getProperty(Key.USE_TURN_ON_GPS, "true").trim());
		USE_TURN_ON_SCREEN_ROTATION = Boolean.parseBoolean(propReader.getProperty(Key.USE_TURN_ON_SCREEN_ROTATION, "true").trim());
		USE_POWER_OFF_RESTRICTION = Boolean.parseBoolean(propReader.getProperty(Key.USE_POWER_OFF_RESTRICTION, "false").trim());
		USE_SET_BROWSER_HOMEPAGE = Boolean.parseBoolean(propReader.getProperty(Key.USE_SET_BROWSER_HOMEPAGE, "true").trim());
		BROWSER_HOMEPAGE = propReader.getProperty(Key.BROWSER_HOMEPAGE, DEFAULT_HOMEPAGE).trim();

		USE_TURN_ON_SBEAM = Boolean.parseBoolean(propReader.getProperty(Key.USE_TURN_ON_SBEAM, "true").trim());
		USE_TURN_ON_SMARTSTAY = Boolean.parseBoolean(propReader.getProperty(Key.USE_TURN_ON_SMARTSTAY, "true").trim());

		USE_TURN_ON_MOTION_ACTIVATION = Boolean.parseBoolean(propReader.getProperty(Key.USE_TURN_ON_MOTION_ACTIVATION, "true").trim());
		USE_TURN_ON_ALL_GESTURE = Boolean.parseBoolean(propReader.getProperty(Key.USE_TURN_ON_ALL_GESTURE, "true").trim());

		USE_TURN_ON_SYNC = Boolean.parseBoolean(propReader.getProperty(Key.USE_TURN_ON_SYNC, "true").trim());

		USE_RESET_TIMEZONE_AND_FORMAT = Boolean.parseBoolean(propReader.getProperty(Key.USE_RESET_TIMEZONE_AND_FORMAT, "true").trim());
		USE_RESET_HOME_SCREEN = Boolean.parseBoolean(propReader.getProperty(Key.USE_RESET_HOME_SCREEN, "true").trim());
		USE_SET_SHORTCUTS_ON_HOMESCREEN = Boolean.parseBoolean(propReader.getProperty(Key.USE_SET_SHORTCUTS_ON_HOMESCREEN, "true").trim());

		USE_DISABLE_FACTORY_RESET = Boolean.parseBoolean(propReader.getProperty(Key.USE_DISABLE_FACTORY_RESET, "true").trim());
		USE_DELETE_MEDIA_FILES = Boolean.parseBoolean(propReader.getProperty(Key.USE_DELETE_MEDIA_FILES, "true").trim());
		USE_RESET_SCREEN_LOCK = Boolean.parseBoolean(propReader.getProperty(Key.USE_RESET_SCREEN_LOCK, "true").trim());
		USE_WIPE_ALL_RECENT_TASK = Boolean.parseBoolean(propReader.getProperty(Key.USE_WIPE_ALL_RECENT_TASK, "true").trim());

		final RMSettings s = RMSettings.getInstance(mContext);

		// settings
		if (propReader.hasProperty(Key.DEMO_LOOP_PKG_NAME)) {
			// A present key with an empty value gives an empty string, while an absent key gives
			// null.
			DEMO_LOOP_PKG_NAME = propReader.getProperty(Key.DEMO_LOOP_PKG_NAME, "").trim();

			// save the package name only if it is not already set.
			if (DEMO_LOOP_PKG_NAME.length() > 0 && !s.hasSetting("demo_loop_pkg_name")) {
				Log.printStackTrace(LOG_TAG, Thread.currentThread().getStackTrace());
				s.setSetting("demo_loop_pkg_name", DEMO_LOOP_PKG_NAME);
			}
		} else {
			DEMO_LOOP_PKG_NAME = null;
		}

		BLUETOOTH_ALWAYS_ON = Boolean.parseBoolean(propReader.getProperty(Key.BLUETOOTH_ALWAYS_ON, "false").trim());

		// The "3000" fallback can apply only when a map entry exists with a null value. An absent
		// key gives DEFAULT_SCREEN_TIMEOUT_VALUE (60000) instead.
		if (propReader.hasProperty(Key.SCREEN_OFF_TIMEOUT)) {
			SCREEN_OFF_TIMEOUT_VALUE = Integer.parseInt(propReader.getProperty(Key.SCREEN_OFF_TIMEOUT, "3000").trim());
		} else {
			SCREEN_OFF_TIMEOUT_VALUE = DEFAULT_SCREEN_TIMEOUT_VALUE;
		}

		INPUT_TIMEOUT_VALUE = Integer.parseInt(propReader.getProperty(Key.INPUT_TIMEOUT, String.valueOf(DEFAULT_INPUT_TIMEOUT_VALUE)).trim());

		ALLOW_MULTI_USER = Boolean.parseBoolean(propReader.getProperty(Key.ALLOW_MULTI_USER, "false").trim());
		ALLOW_S_VOICE = Boolean.parseBoolean(propReader.getProperty(Key.ALLOW_S_VOICE, "true").trim());

		// A stored setting overrides the channel config. The channel path needs both a stored
		// channel name and a parsed XML with that channel; otherwise the flag stays false.
		if (s.hasSetting("force_5ghz_wifi")) {
			FORCE_5GHZ_WIFI = s.getSettingAsBoolean("force_5ghz_wifi");
		} else {
			String channelName = s.getSetting("channel");
			if (channelName != null) {
				ChannelConfig channelCfgForForce5ghz = getChannelConfig(channelName);
				if (channelCfgForForce5ghz != null) {
					PropertyReader propReaderForForce5ghz = new PropertyReaderForMap(channelCfgForForce5ghz.getConfigs());
					FORCE_5GHZ_WIFI = Boolean.parseBoolean(propReaderForForce5ghz.getProperty(Key.FORCE_5GHZ_WIFI, "false").trim());
					Log.d(TAG, "FORCE_5GHZ_WIFI - " + FORCE_5GHZ_WIFI);
				}
			}
		}
		// At construction the Wi-Fi state change is triggered only when the flag is true;
		// setForce5GhzWifi notifies in both directions.
		if (FORCE_5GHZ_WIFI) {
			EventHandler.handleWifiStateChange(mContext, true);
		}
	}

	/**
	 * The null check is not synchronized, so concurrent first calls may each build a Config, and
	 * the last assignment wins.
	 */
	public static Config instance(final Context ctxt) {
		if (instance == null) {
			loadConfig(ctxt);
		}
		return instance;
	}

	public static void loadConfig(final Context ctxt) {
		synchronized (Config.class) {
			// The application context is stored, so the singleton does not keep a shorter-lived
			// context such as an activity.
			instance = new Config(ctxt.getApplicationContext());
		}
	}

	/**
	 * Returns null when no XML was parsed; otherwise the parsed configuration answers for the
	 * given code.
	 */
	public CarrierSepcific getCarrierContents(final String cc) {
		return retailModeConf == null ? null : retailModeConf.getContentsDirs(cc);
	}

	public List<StoreDefineAccount> getAccounts() {
		return retailModeConf == null ? null : retailModeConf.getAccounts();
	}

	public ChannelConfig getChannelConfig(final String channelName) {
		return retailModeConf == null ? null : retailModeConf.getChannelConfig(channelName);
	}

	public boolean getForce5GhzWifi() {
		return FORCE_5GHZ_WIFI;
	}

	/**
	 * Updates the in-memory flag, persists it and notifies the Wi-Fi handler. The handler is
	 * notified whatever setSetting returns, and that result is what this method returns.
	 */
	public boolean setForce5GhzWifi(boolean force5ghzWifi) {
		FORCE_5GHZ_WIFI = force5ghzWifi;
		final RMSettings s = RMSettings.getInstance(mContext);
		boolean retVal =  s.setSetting("force_5ghz_wifi", force5ghzWifi);
		EventHandler.handleWifiStateChange(mContext, FORCE_5GHZ_WIFI);
		return retVal;
	}

	/**
	 * Key names as they appear in the XML configs map or the properties file.
	 */
	private class Key {
		public static final String USE_SET_VOLUME = "use_set_volume";
		public static final String USE_SET_BRIGHTNESS = "use_set_brightness";
		public static final String BRIGHTNESS_VALUE = "brightness_value";
		public static final String USE_DELETE_APKS = "use_delete_apks";
		public static final String USE_TURN_ON_WIFI = "use_turn_on_wifi";
		public static final String USE_TURN_ON_GPS = "use_turn_on_gps";
		public static final String USE_TURN_ON_SCREEN_ROTATION = "use_turn_on_screen_rotation";
		public static final String USE_POWER_OFF_RESTRICTION = "use_power_off_restriction";
		public static final String USE_SET_BROWSER_HOMEPAGE = "use_set_browser_homepage";
		public static final String BROWSER_HOMEPAGE = "browser_homepage";
		public static final String USE_TURN_ON_SBEAM = "use_turn_on_sbeam";
		public static final String USE_TURN_ON_SMARTSTAY = "use_turn_on_smartstay";
		public static final String USE_TURN_ON_MOTION_ACTIVATION = "use_turn_on_motion_activation";
		public static final String USE_TURN_ON_ALL_GESTURE = "use_turn_on_all_gesture";
		public static final String USE_TURN_ON_SYNC = "use_turn_on_sync";
		public static final String USE_RESET_TIMEZONE_AND_FORMAT = "use_reset_timezone_and_format";
		public static final String USE_RESET_HOME_SCREEN = "use_reset_home_screen";
		public static final String USE_SET_SHORTCUTS_ON_HOMESCREEN = "use_set_shortcuts_on_homescreen";
		public static final String USE_DISABLE_FACTORY_RESET = "use_disable_factory_reset";
		public static final String USE_DELETE_MEDIA_FILES = "use_delete_media_files";
		public static final String USE_RESET_SCREEN_LOCK = "use_reset_screen_lock";
		public static final String USE_WIPE_ALL_RECENT_TASK = "use_wipe_all_recent_task";
		public static final String VOLUME_VALUE = "volume_value";
		public static final String DEMO_LOOP_PKG_NAME = "demo_loop_package_name";
		public static final String BLUETOOTH_ALWAYS_ON = "bluetooth_always_on";
		public static final String INPUT_TIMEOUT = "input_timeout";
		public static final String SCREEN_OFF_TIMEOUT = "screen_timeout";
		public static final String ALLOW_MULTI_USER = "allow_multi_user";
		public static final String ALLOW_S_VOICE = "allow_svoice";
		public static final String FORCE_5GHZ_WIFI = "force_5ghz_wifi";
	}

	/**
	 * Backs the properties-file fallback; getProperty returns the supplied default when the key is
	 * missing.
	 */
	private static class PropertyReaderForPorps implements PropertyReader {
		private Properties props;

		public PropertyReaderForPorps(Properties props) {
			this.props = props;
		}
		@Override
		public String getProperty(String key, String sysKey) {
			return props.getProperty(key, sysKey);
		}
		@Override
		public boolean hasProperty(String key) {
			return props.containsKey(key);
		}
	}

	/**
	 * Backs the XML configs map. A null map makes every lookup return the default and hasProperty
	 * false. A present key with a null value returns the default while hasProperty still reports
	 * true.
	 */
	private static class PropertyReaderForMap implements PropertyReader {

		private Map<String, String> propertyMap;

		public PropertyReaderForMap(Map<String, String> propertyMap) {
			this.propertyMap = propertyMap;
		}

		@Override
		public String getProperty(String key, String sysKey) {
			String retInfo = sysKey;
			if (propertyMap != null) {
				String property = propertyMap.get(key);
				if (property != null) {
					retInfo = property;
				}
			}
			return retInfo;
		}
		@Override
		public boolean hasProperty(String key) {
			return propertyMap != null ? propertyMap.containsKey(key) : false;
		}
	}
}

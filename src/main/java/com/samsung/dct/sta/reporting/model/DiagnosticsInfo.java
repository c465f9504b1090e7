/*
 * Collects one device's diagnostic snapshot as a plain mutable bean. It holds settings flags and
 * strings, crash, ANR and reboot counts, battery, network and connection details, and paired
 * Bluetooth devices. Nested static classes group related values, and the outer object holds one
 * reference per group plus arrays of per-package entries. Every accessor reads or writes a field
 * directly, with no checks, copies or defaults, so unset object fields stay null, booleans false
 * and ints 0. Nothing enforces an order of calls; a caller fills whichever parts it has.
 */
package com.samsung.dct.sta.reporting.model;

import java.util.ArrayList;

public class DiagnosticsInfo {
	
	/**
	 * Stored and returned as the same list instance through setAirCmdApps and getAirCmdApps, so
	 * later changes a caller makes to that list show up here too.
	 */
	private ArrayList<String> air_cmd_apps;
	private ConnectionInfo connectionSpeed;
	private NetworkDiagInfo networkInfo;
	/**
	 * Per-package crash entries, each DiagAppInfo pairing a package name with a count; the
	 * javaCrash, nativeCrash and anr arrays are independent and stay null until their setters run.
	 */
	private DiagAppInfo[] javaCrash;
    private DiagAppInfo[] nativeCrash;
    private DiagAppInfo[] anr;
	private BatteryInfo battery;
	private boolean powerSaveMode;
    private String orientation; 
	/**
	 * Plain int, so a value never set reads as 0 and cannot be told apart from a device with zero
	 * reboots.
	 */
	private int reboots;
	private boolean spen_writing_signature_color;
	private boolean aod_enabled; // Always on display.
	/**
	 * Reached only through getPairedBTDevices and setPairedBTDevices, which pass the list
	 * reference through unchanged.
	 */
	private ArrayList<PairedDevice> pairedBTDevices;
	private boolean location_on;
	private String location_mode;
	private boolean bluelight_filter;
	private boolean game_launcher;
	private String gallery_cloud_sync;
	private String camera_hdr_mode;
	private String screen_resolution;
	private String one_handed_operation;
	private String download_booster;
	private boolean video_enhancer;
	/**
	 * The default_* strings are kept exactly as the caller hands them over; nothing here checks,
	 * trims or normalises them.
	 */
	private String default_browser;
	private String default_contacts;
	private String default_dialer;
	private String default_messaging;
	private String default_launcher;
	private String default_input_method;
	private String default_tapAndPay;


	public ArrayList<PairedDevice> getPairedBTDevices() {
		return pairedBTDevices;
	}
	public void setPairedBTDevices(ArrayList<PairedDevice> pairedBTDevices) {
		this.pairedBTDevices = pairedBTDevices;
	}
	

	
	/**
	 * Has no accessors: callers read and write the three public fields directly, and each starts
	 * as null until assigned.
	 */
	public static class PairedDevice
	{
		public String deviceName = null;
		public String pair_status = null;
		public String deviceClass = null;
	}
	
	/**
	 * Both values are strings, so strength and type keep whatever text form the caller supplies;
	 * the fields are package-private, so code outside this package goes through the accessors.
	 */
	public static class NetworkDiagInfo
	{
		String networkStrength;
		String networkType;
		
		public String getNetworkStrength() {
			return networkStrength;
		}
		public void setNetworkStrength(String networkStrength) {
			this.networkStrength = networkStrength;
		}
		public String getNetworkType() {
			return networkType;
		}
		public void setNetworkType(String networkType) {
			this.networkType = networkType;
		}		
	}
	
	public NetworkDiagInfo getNetworkInfo() {
		return networkInfo;
	}
	public void setNetworkInfo(NetworkDiagInfo networkInfo) {
		this.networkInfo = networkInfo;
	}		
	
	public ArrayList<String> getAirCmdApps() {
		return air_cmd_apps;
	}
	public void setAirCmdApps(ArrayList<String> air_cmd_apps) {
		this.air_cmd_apps = air_cmd_apps;
	}
	public String getOrientation() {
		return orientation;
	}
	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}
	
    /**
     * One entry of the javaCrash, nativeCrash or anr arrays; count is an int that starts at 0 and
     * is stored as given, with no check against negative values.
     */
    public static class DiagAppInfo
    {
    	private String packageName;
    	private int count;
		public String getPackageName() {
			return packageName;
		}
		public void setPackageName(String packageName) {
			this.packageName = packageName;
		}
		public int getCount() {
			return count;
		}
		public void setCount(int count) {
			this.count = count;
		}
    }
    
	/**
	 * Returns the stored array itself, not a copy, so changing its elements changes this object's
	 * data.
	 */
	public DiagAppInfo[] getANR() {
		return anr;
	}
	public void setANR(DiagAppInfo[] anr) {
	    this.anr = anr;
	}
	public DiagAppInfo[] getJavaCrash() {
		return javaCrash;
	}
	public void setJavaCrash(DiagAppInfo[] javaCrash) {
	    this.javaCrash = javaCrash;
	}
	public DiagAppInfo[] getNativeCrash() {
		return nativeCrash;
	}
	public void setNativeCrash(DiagAppInfo[] nativeCrash) {
	    this.nativeCrash = nativeCrash;
	}
	public int getReboots() {
		return reboots;
	}
	public void setReboots(int reboots) {
		this.reboots = reboots;
	}

	/**
	 * Speeds are kept as strings, so units and formatting come from whoever sets them; the
	 * accessors are named DownloadSpeed and UploadSpeed while the fields are download and upload.
	 */
	public static class ConnectionInfo {   
		
		private String download;
		private String upload;
		
		public String getDownloadSpeed() {
			return download;
		}
		public void setDownloadSpeed(String download) {
			this.download = download;
		}
		public String getUploadSpeed() {
			return upload;
		}
		public void setUploadSpeed(String upload) {
			this.upload = upload;
		}
	    
	}

	public ConnectionInfo getConnectionSpeed() {
		return connectionSpeed;
	}
	public void setConnectionSpeed(ConnectionInfo connectionSpeed) {
		this.connectionSpeed = connectionSpeed;
	}
	
	/**
	 * level, charger, health and status are raw ints with no range check and temperature is a
	 * double, all reading 0 until set. Its own getBatteryStats returns the batteryStats string,
	 * unlike the outer method of the same name.
	 */
	public static class BatteryInfo  {
		
		private int level;
		private int charger;
		private int health;
		private int status;
		private String batteryStats;
		private double temperature;
		public int getLevel() {
			return level;
		}
		public void setLevel(int level) {
			this.level = level;
		}
		public int getCharger() {
			return charger;
		}
		public void setCharger(int charger) {
			this.charger = charger;
		}
		public int getHealth() {
			return health;
		}
		public void setHealth(int health) {
			this.health = health;
		}
		public int getStatus() {
			return status;
		}
		public void setStatus(int status) {
			this.status = status;
		}
		public String getBatteryStats() {
			return batteryStats;
		}
		public void setBatteryStats(String batteryStats) {
			this.batteryStats = batteryStats;
		}
		public void setTemperature(double temperature) {
		    this.temperature = temperature;
		}
		public double getTemperature() {
		    return this.temperature;
		}
	}
	
	/**
	 * Returns the whole BatteryInfo group held in the battery field, not a string;
	 * BatteryInfo.getBatteryStats is a separate accessor on the nested object.
	 */
	public BatteryInfo getBatteryStats() {
		return battery;
	}
	/**
	 * Replaces the battery reference; passing null clears the battery group.
	 */
	public void setBatteryStats(BatteryInfo battery) {
		this.battery = battery;
	}
	public boolean isPowerSaveMode() {
		return powerSaveMode;
	}
	public void setPowerSaveMode(boolean powerSaveMode) {
		this.powerSaveMode = powerSaveMode;
	}	

	public boolean isSpen_writing_signature_color() {
		return spen_writing_signature_color;
	}
	public void setSpen_writing_signature_color(boolean spen_writing_signature_color) {
		this.spen_writing_signature_color = spen_writing_signature_color;
	}
	
	public boolean isLocationOn() {
		return location_on;
	}
	public void setLocationOn(boolean location_on) {
		this.location_on = location_on;
	}
	public String getLocationMode() {
		return location_mode;
	}
	public void setLocationMode(String location_mode) {
		this.location_mode = location_mode;
	}
	public boolean isAODEnabled() {
		return aod_enabled;
	}
	public void setAODEnabled(boolean aod_enabled) {
		this.aod_enabled = aod_enabled;
	}
	public boolean isBluelight_filter() {
		return bluelight_filter;
	}
	public void setBluelight_filter(boolean bluelight_filter) {
		this.bluelight_filter = bluelight_filter;
	}
	
	public void setGameLauncher(boolean game_launcher) {
		this.game_launcher = game_launcher;
	}
	
	public void setGalleryCloudSync(String cloud_sync) {
		this.gallery_cloud_sync = cloud_sync;
	}
	public String getGalleryCloudSync() {
		return this.gallery_cloud_sync;
	}
	
	public void setCameraHdrMode(String camera_hdr_mode) {
		this.camera_hdr_mode = camera_hdr_mode;
	}
	public String getCameraHdrMode() {
		return this.camera_hdr_mode; 
	}
	
	public void setScreenResolution(String screen_resolution) {
		this.screen_resolution = screen_resolution;
	}
	
	public void setOneHandedOperation(String one_handed_operation) {
		this.one_handed_operation = one_handed_operation;
	}
	
	public String getOneHandedOperation() {
		return this.one_handed_operation;
	}
	
	public void setDownloadBooster(String download_booster) {
		this.download_booster = download_booster;
	}
	
	public String getDownloadBooster() {
		return this.download_booster;
	}
	
	/**
	 * Reads the game_launcher flag written by setGameLauncher; it uses a get prefix where the
	 * other boolean accessors here use is.
	 */
	public boolean getGameLauncher() {
		return this.game_launcher;
	}
	
	public String getScreenResolution() {
		return this.screen_resolution;
	}
	public boolean isVideo_enhancer() {
		return video_enhancer;
	}
	public void setVideo_enhancer(boolean video_enhancer) {
		this.video_enhancer = video_enhancer;
	}
	
	public String getDefault_browser() {
		return default_browser;
	}
	public void setDefault_browser(String default_browser) {
		this.default_browser = default_browser;
	}
	public String getDefault_contacts() {
		return default_contacts;
	}
	public void setDefault_contacts(String default_contacts) {
		this.default_contacts = default_contacts;
	}
	public void setDefault_dialer(String default_dialer) {
		this.default_dialer = default_dialer;
	}
	public String getDefault_messaging() {
		return default_messaging;
	}
	public void setDefault_messaging(String default_messaging) {
		this.default_messaging = default_messaging;
	}
	
	public String getDefault_tapAndPay() {
		return default_tapAndPay;
	}
	public void setDefault_tapAndPay(String default_tapAndPay) {
		this.default_tapAndPay = default_tapAndPay;
	}
	
	public String getDefault_launcher() {
		return default_launcher;
	}
	public void setDefault_launcher(String default_launcher) {
		this.default_launcher = default_launcher;
	}
	public String getDefault_input_method() {
		return default_input_method;
	}
	public void setDefault_input_method(String default_input_method) {
		this.default_input_method = default_input_method;
	}
	
}

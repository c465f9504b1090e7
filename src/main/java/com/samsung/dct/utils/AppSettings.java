/*
 * Holds application settings in memory as plain fields with getters and setters; values are only
 * those callers set, with no persistence or validation here. The getters for the demo package name
 * and the launcher names also log the value they return.
 */
package com.samsung.dct.utils;

public class AppSettings {
	private static final String LOG_TAG = "AppSettings";

	private String base64PublisherKey;
	/**
	 * Stored by reference as given to setSalt and returned the same way by getSalt, so later
	 * changes a caller makes to that array show up here.
	 */
	private byte[] salt;
	// name of the demo application
	private String demoLoopPackageName;
	// activity name of the demo application
	private String demoLoopActivityName;
	// name of the launcher package
	private String launcherPackageName = null;
    // name of the easy_launcher package
	private String easyLauncherPackageName = null;
    // name of the launcher class
	private String launcherClassName = null;
	// true if consumer content is being installed.
	private boolean isContentInstalling;
	// packages that should not be wiped
	private String[] preventWipeApps;
	// whether demo reset is enabled
	private boolean demoResetEnabled = true;

    public void setBase64PublisherKey(String base64PublisherKey) {
		this.base64PublisherKey = base64PublisherKey;
	}

	public void setDemoLoopPackageName(String demoLoopPackageName) {
		this.demoLoopPackageName = demoLoopPackageName;
	}

	public void setDemoLoopActivityName(String demoLoopActivityName) {
		this.demoLoopActivityName = demoLoopActivityName;
	}

	public void setSalt(byte[] salt) {
		this.salt = salt;
	}

	public String getBase64PublisherKey() {
		return base64PublisherKey;
	}

	public String getDemoLoopPackageName() {
		Log.d(LOG_TAG, "DemoPkgName: " + demoLoopPackageName);
		return demoLoopPackageName;
	}

	public String getDemoLoopActivityName() {
		return demoLoopActivityName;
	}

	public byte[] getSalt() {
		return salt;
	}

	/**
	 * Returns the same array that was set, or null if setPreventWipeApps was never called.
	 */
	public String[] getPreventWipeApps() {
		return preventWipeApps;
	}

	public void setPreventWipeApps(String[] preventWipeApps) {
		this.preventWipeApps = preventWipeApps;
	}

	public boolean isContentInstalling() {
		return isContentInstalling;
	}

	public void setContentInstalling(boolean isContentInstalling) {
		this.isContentInstalling = isContentInstalling;
	}

	public void setLauncherPackageName(String launcherPackageName) {
		this.launcherPackageName = launcherPackageName;
	}

	public void setEasyLauncherPackageName(String easyLauncherPackageName) {
		this.easyLauncherPackageName = easyLauncherPackageName;
	}

	public void setLauncherClassName(String launcherClassName) {
		this.launcherClassName = launcherClassName;
	}

	/**
	 * The launcher package and class names start as null and stay null until their setters are
	 * called.
	 */
	public String getLauncherPackageName() {
		Log.d(LOG_TAG, "launcherPackageName: " + launcherPackageName);
		return launcherPackageName;
	}

	public String getEasyLauncherPackageName() {
		Log.d(LOG_TAG, "easyLauncherPackageName: " + easyLauncherPackageName);
		return easyLauncherPackageName;
	}

	public String getLauncherClassName() {
		Log.d(LOG_TAG, "launcherClassName: " + launcherClassName);
		return launcherClassName;
	}

	public void setDemoResetEnabled(boolean enableDemoReset) {
		demoResetEnabled = enableDemoReset;
	}

	/**
	 * Starts as true, so demo reset counts as enabled until setDemoResetEnabled(false) is called.
	 */
	public boolean isDemoResetEnabled() {
		return demoResetEnabled;
	}

}

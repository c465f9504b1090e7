/*
 * Holds a device administrator app's display name and package name, filled in by setters.
 */
package com.samsung.dct.sta.reporting.model;

public class DeviceAdministratorInfo {
	String appName;
	String packageName;

	public void setAppName(String app) {
		appName = app;
	}

	public void setPackageName(String pkg) {
		packageName = pkg;
	}
}

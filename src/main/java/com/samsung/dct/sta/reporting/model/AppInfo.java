package com.samsung.dct.sta.reporting.model;

/**
 * Class for application info
 * 
 *
 */
public class AppInfo {
	private String packageName;
	private String appVersion;
	
	/**
	 * getter for appVersion
	 * @return appVersion
	 */
	public String getAppVersion() {
		return appVersion;
	}
	/**
	 * setter for appVersion
	 * @param appVersion
	 */
	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}
	
	/**
	 * getter for packageName
	 * @return packageName
	 */
	public String getPackageName() {
		return packageName;
	}
	/**
	 * setter for packageName
	 * @param packageName
	 */
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	
	@Override
	public boolean equals(Object object) {
		boolean result = false;
		if(object == this) {
			result = true;
		} else if(object instanceof AppInfo) {
			AppInfo app = (AppInfo)object;
			// Both fields of this object must be non-null. A null on the other object gives false
			// rather than an exception.
			if(this.packageName.equals(app.packageName) && this.appVersion.equals(app.appVersion)) {
				result = true;
			}
		}
		return result;
	}
	
	@Override
	public int hashCode() {
		// Matches equals by using the same two fields, and throws if either is null. Only the
		// version term is multiplied by 31: (17 + h(package)) * 31 + h(version).
		int hash = 17;
		hash = hash + packageName.hashCode();
		hash = 31 * hash + appVersion.hashCode();
		return hash;
	}
	
	@Override
	public String toString() {
		return String.format("%s[%s]", packageName, appVersion);
	}

}

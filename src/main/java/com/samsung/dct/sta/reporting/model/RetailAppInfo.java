/*
 * Holds retail app status: a version string, a profile-match flag and a nested InstallInfo with
 * password-match and expansion-download flags. Accessors read and write fields directly; booleans
 * read false until set, and installInfo is null until setInstallInfo runs.
 */
package com.samsung.dct.sta.reporting.model;

public class RetailAppInfo {

	private String appVersion;
	private boolean profileMatch;
	private InstallInfo installInfo;

	public String getAppVersion() {
		return appVersion;
	}
	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}
	public boolean getProfileMatch() {
		return profileMatch;
	}
	public void setProfileMatch(boolean profileMatch) {
		this.profileMatch = profileMatch;
	}
	public InstallInfo getInstallInfo() {
		return installInfo;
	}
	public void setInstallInfo(InstallInfo installInfo) {
		this.installInfo = installInfo;
	}	

	/**
	 * Static nested class, so it can be created without an outer RetailAppInfo instance.
	 */
	public static class InstallInfo {
		private boolean passwordMatch;
		private boolean expansionDownload;
		public boolean getPasswordMatch() {
			return passwordMatch;
		}
		public void setPasswordMatch(boolean passwordMatch) {
			this.passwordMatch = passwordMatch;
		}
		public boolean getExpansionDownload() {
			return expansionDownload;
		}
		public void setExpansionDownload(boolean expansionDownload) {
			this.expansionDownload = expansionDownload;
		}

	}
}

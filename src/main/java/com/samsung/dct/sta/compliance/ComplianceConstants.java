package com.samsung.dct.sta.compliance;

import com.samsung.dct.sta.LibraryApp;
import com.samsung.dct.utils.AppSettings;

public class ComplianceConstants {

	/**
	 * Parameters of the app under compliance: the demo loop package that the app hands the library.
	 */
	public static AppParams APP_PARAMS = new AppParams();

	public static class AppParams {
		public String getDemoPkgName() {
			AppSettings settings = LibraryApp.getSettings();
			return settings == null ? null : settings.getDemoLoopPackageName();
		}
	}
}

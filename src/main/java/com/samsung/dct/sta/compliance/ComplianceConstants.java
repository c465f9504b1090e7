package com.samsung.dct.sta.compliance;

public class ComplianceConstants {

	/**
	 * Parameters of the app under compliance; null until they are handed over.
	 */
	public static AppParams APP_PARAMS = null;

	public static class AppParams {
		private String demoPkgName;

		public String getDemoPkgName() {
			return demoPkgName;
		}
	}
}

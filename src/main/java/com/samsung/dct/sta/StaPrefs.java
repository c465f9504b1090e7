/*
 * String names for stored preference entries, held in one place as constants.
 */
package com.samsung.dct.sta;

public class StaPrefs {
	
	public static final String PREF_RETAIL_AGENT = "retailAgent";
	public static final String INSTALLED_APP = "installedApp";
	public static final String DISABLE_POWER_OFF = "disablepoweroff";
	public static final String ACCOUNTS = "accounts";
	public static final String RESET_STATE = "resetState";
	
}

/*
 * Holds the preference key for the send-data-over-Wi-Fi-only user setting.
 */
package com.samsung.dct.sta;

public class UserPrefs {

	public static final String KEY_SEND_DATA_OVER_WIFI_ONLY = "data_transfer_over_wifi_only";
}

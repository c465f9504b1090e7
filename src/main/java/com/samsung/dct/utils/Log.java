/*
 * Extends the shared Log class with loadLogLevel, which applies the log level stored under the
 * rm_log_level setting.
 */
package com.samsung.dct.utils;

import android.content.Context;

import com.samsung.dct.sta.storage.RMSettings;

public class Log extends com.samsung.dct.sta.utils.Log {
	public static void loadLogLevel(Context context) {
		int newLevel = RMSettings.getInstance(context).getSettingAsInteger("rm_log_level");
		// A stored level of 0 is replaced by LOG_LEVEL_ERROR.
		if (newLevel == 0) {
			newLevel = LOG_LEVEL_ERROR;
		}
		setLogLevel(context, newLevel);
	}
}

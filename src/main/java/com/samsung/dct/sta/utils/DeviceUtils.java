/*
 * Collects device identity, build, network, battery and airplane-mode facts from Android system
 * services and the enterprise policy API (EnterpriseDeviceManager), and converts timestamps
 * between several string layouts. Every method is static and keeps no state, and each date method
 * builds its own SimpleDateFormat per call, so no formatter is shared. Timestamps travel mainly as
 * ISO strings in UTC. The five-argument getFormattedTime converts them to a database layout, to
 * the device's local zone with a numeric offset, or to a short log layout. Many lookups return
 * null, an empty string, -1 or the unchanged input instead of throwing when data is missing or
 * cannot be parsed.
 */
package com.samsung.dct.sta.utils;

import android.app.enterprise.DeviceInventory;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DeviceUtils {

	private static final String LOG = "DeviceUtils";

	private static final String[] PHONE_TYPES = { "None", "GSM", "CDMA", "SIP" };

	/**
	 * Length of a device ID that, on a CDMA phone, gets one check digit appended to reach 15
	 * characters.
	 */
	private static final int DEVICE_ID_MEID_LEN = 14;

	/**
	 * Always paired with the UTC zone here; the trailing z writes the zone's short name on output
	 * and reads it back on parse.
	 */
	private static final String ISO_DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSz"; // UTC timezone;
	private static final String DB_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String APPLOG_DATETIME_FORMAT = "MM-dd HH:mm:ss.SSS";

	/**
	 * Z writes a numeric offset such as +0200, used for strings in the device's local zone.
	 */
	private static final String OFFSET_DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS Z";

	/**
	 * A zone ID handed to TimeZone.getTimeZone, not a layout pattern.
	 */
	private static final String UTC_FORMAT = "UTC";

	public static String getDeviceID(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		String deviceID = tm.getDeviceId();

		// A null or empty telephony ID falls back to the serial number from the enterprise device
		// inventory.
		if (deviceID == null || deviceID.length() <= 0) {
			EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context
					.getSystemService(EnterpriseDeviceManager.ENTERPRISE_POLICY_SERVICE);
			DeviceInventory deviceInventoryPolicy = edm.getDeviceInventory();
			deviceID = deviceInventoryPolicy.getSerialNumber();
			Log.i(LOG, "Unable to get device id so using device searial number: ");
		} else {
			// a 14-digit CDMA MEID gets its Luhn check digit appended
			if (deviceID.length() == DEVICE_ID_MEID_LEN
					&& tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
				// For example, a 14-character ID ending in "12" is extended by a digit computed
				// over all 14 characters, giving 15.
				deviceID += getLuhnCheckDigit(deviceID);
			}

		}

		Log.i(LOG, "getDeviceID:  " + deviceID);

		return deviceID;
	}

	/**
	 * Returns this device's own Wi-Fi MAC, or null when no connection info exists or the address
	 * is empty.
	 */
	public static String getLocalWifiMAC(Context context) {
		WifiManager wm = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wi = wm.getConnectionInfo();

		String mac = null;
		if (wi != null) {
			String crtMACAddress = wi.getMacAddress();
			if (!TextUtils.isEmpty(crtMACAddress)) {
				mac = crtMACAddress;
			}
		}

		return mac;
	}

	/**
	 * Returns the BSSID of the connected access point, null under the same conditions as
	 * getLocalWifiMAC.
	 */
	public static String getRemoteWifiMAC(Context context) {
		WifiManager wm = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wi = wm.getConnectionInfo();

		String mac = null;
		if (wi != null) {
			String crtMACAddress = wi.getBSSID();
			if (!TextUtils.isEmpty(crtMACAddress)) {
				mac = crtMACAddress;
			}
		}

		return mac;
	}

	public static String getSoftwareVersion(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		String softwareVersion = tm.getDeviceSoftwareVersion();
		// Falls back to the Android release string when telephony reports no software version.
		if (softwareVersion == null) {
			softwareVersion = Build.VERSION.RELEASE;
		}

		return softwareVersion;
	}

	public static String getHardwareVersion() {
		String hwVersion = "";
		try {
			// SystemProperties is a hidden platform class, so it is reached by reflection; the
			// static get(String) is invoked with a null receiver.
			final Class<?> sysProp = Class
					.forName("android.os.SystemProperties");
			final Method getSysProp = sysProp.getMethod("get", String.class);
			hwVersion = (String) getSysProp.invoke(null, "ril.hw_ver");
			// Whitespace-only values become empty, and a null result makes trim throw into the
			// catch, so the method never returns null.
			if (hwVersion.trim().length() == 0) {
				hwVersion = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
			hwVersion = "";
		}

		return hwVersion;
	}	

	public static String getBuildID() {
		return Build.ID;
	}
	
	public static String getBuildTime() {
		Calendar calendar = Calendar.getInstance();
		// Build.TIME is epoch milliseconds; formatting it in UTC with the ISO pattern makes it
		// comparable with the other ISO strings here.
		calendar.setTimeInMillis(Build.TIME);
		Date date = calendar.getTime();
		DateFormat df = new SimpleDateFormat(ISO_DATETIME_FORMAT, Locale.US);
		df.setTimeZone(TimeZone.getTimeZone(UTC_FORMAT));

		return df.format(date);
	}

	public static boolean isDeviceRooted(Context context) {
		// Both flags start true, so the method reports rooted whenever the manager or inventory is
		// missing or the inventory call throws; only SDK versions 2, 2.1 and 2.2 return false
		// outright.
		boolean result = true;
		boolean retVal = true;
		try {

			EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context
					.getSystemService(EnterpriseDeviceManager.ENTERPRISE_POLICY_SERVICE);
			if (edm == null) {
				return result;
			}
			EnterpriseDeviceManager.EnterpriseSdkVersion version = edm.getEnterpriseSdkVer();
			if (version == EnterpriseDeviceManager.EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_2
					|| version == EnterpriseDeviceManager.EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_2_1
					|| version == EnterpriseDeviceManager.EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_2_2) {
				Log.i(LOG,
						"this platform does not support checking if device rooted");
				return false;
			}

			DeviceInventory deviceInventoryPolicy = edm.getDeviceInventory();
			if (deviceInventoryPolicy == null) {
				return result;
			}

			retVal = deviceInventoryPolicy.isDeviceRooted();

		} catch (NoSuchMethodError e) {
			// NoSuchMethodError is an Error, not an Exception, so it needs its own catch; retVal
			// stays true on this path.
			Log.e(LOG, "isDeviceRooted is not supported");
		} catch (Exception e) {
			Log.e(LOG, "isDeviceRooted.Exception - " + e);
		}

		result = retVal;

		return result;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getAndroidID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	public static String getCurrentTime() {

		// Current instant in the ISO UTC layout that addTime, getISOTimeDiff and compareISOTimes
		// parse.
		DateFormat df = new SimpleDateFormat(ISO_DATETIME_FORMAT, Locale.US);
		df.setTimeZone(TimeZone.getTimeZone(UTC_FORMAT));
		String currentTime = df.format(new Date());

		return currentTime;
	}

	public static String getCurrentTimeOffset() {
		// No zone is set, so the device default zone applies and the offset follows it, daylight
		// saving included.
		DateFormat df = new SimpleDateFormat(OFFSET_DATETIME_FORMAT, Locale.US);

		String currentTime = df.format(new Date());

		return currentTime;
	}

	/**
	 * Shifts an ISO UTC string by the given milliseconds, with negative values moving it earlier;
	 * an input that fails to parse comes back unchanged.
	 */
	public static String addTime(String isoTime, long milliseconds) {
		String newTime = isoTime;
		try {
			SimpleDateFormat df = new SimpleDateFormat(ISO_DATETIME_FORMAT,
					Locale.US);
			df.setTimeZone(TimeZone.getTimeZone(UTC_FORMAT));
			Date dt = new Date(df.parse(isoTime).getTime() + milliseconds);
			newTime = df.format(dt);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return newTime;
	}

	public static String getDBFormattedTime(String isoTime) {
		return getFormattedTime(isoTime, ISO_DATETIME_FORMAT,
				DB_DATETIME_FORMAT);
	}

	/**
	 * The getISOTime overloads differ only in the source: DB layout in UTC, a caller's layout in
	 * UTC, or a caller's layout in the caller's zone tz.
	 */
	public static String getISOTime(String dbTime) {
		return getFormattedTime(dbTime, DB_DATETIME_FORMAT, ISO_DATETIME_FORMAT);
	}

	public static String getISOTime(String dbTime, String format) {
		return getFormattedTime(dbTime, format, ISO_DATETIME_FORMAT);
	}
	
	public static String getISOTime(String dbTime, String format, String tz) {
		return getFormattedTime(dbTime, format, tz,
				ISO_DATETIME_FORMAT, "UTC");
	}

	/**
	 * Both sides are in UTC, so only the layout changes and the clock time stays the same.
	 */
	private static String getFormattedTime(String time, String fromFormat,
			String toFormat) {
		return getFormattedTime(time, fromFormat, UTC_FORMAT, toFormat,
				UTC_FORMAT);
	}

	/**
	 * Same instant rewritten from UTC into the device's current zone; for example 10:00 UTC in a
	 * +0200 zone becomes 12:00 followed by +0200.
	 */
	public static String convertTimeFromISOToOffset(String time) {
		if (time == null)
			return null;
		String crtTimezoneId = TimeZone.getDefault().getID();
		return getFormattedTime(time, ISO_DATETIME_FORMAT, UTC_FORMAT,
				OFFSET_DATETIME_FORMAT, crtTimezoneId);
	}

	/**
	 * Inverse of convertTimeFromISOToOffset: reads local time with its offset and writes the ISO
	 * UTC form.
	 */
	public static String convertTimeFromOffsetToISO(String time) {
		if (time == null)
			return null;
		String crtTimezoneId = TimeZone.getDefault().getID();
		return getFormattedTime(time, OFFSET_DATETIME_FORMAT, crtTimezoneId,
				ISO_DATETIME_FORMAT, UTC_FORMAT);
	}

	/**
	 * Keeps UTC clock time but drops the year and the zone marker, giving the short log layout.
	 */
	public static String convertTimeFromISOToUTCAppLog(String time) {
		if (time == null)
			return null;
		String crtTimezoneId = TimeZone.getDefault().getID();
		return getFormattedTime(time, ISO_DATETIME_FORMAT, UTC_FORMAT,
				APPLOG_DATETIME_FORMAT, UTC_FORMAT);
	}

	/**
	 * The locale parameters are zone IDs for TimeZone.getTimeZone, not Locale values; both
	 * formatters use Locale.US so parsing and output do not depend on the device locale.
	 */
	private static String getFormattedTime(String time, String fromFormat,
			String fromLocale, String toFormat, String toLocale) {
		SimpleDateFormat fromDF = new SimpleDateFormat(fromFormat, Locale.US);
		fromDF.setTimeZone(TimeZone.getTimeZone(fromLocale));

		DateFormat toDF = new SimpleDateFormat(toFormat, Locale.US);
		toDF.setTimeZone(TimeZone.getTimeZone(toLocale));

		// Starting from the input means a failed parse returns it unchanged.
		String formattedTime = time;
		try {
			formattedTime = toDF.format(fromDF.parse(time));
			Log.i(LOG, time + " from: " + fromFormat + " to: " + toFormat
					+ " is " + formattedTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return formattedTime;
	}

	/**
	 * Absolute distance in milliseconds, whichever string is later; -1 when either string fails to
	 * parse.
	 */
	public static long getISOTimeDiff(String dt1, String dt2) {
		long timeDiff = -1;
		SimpleDateFormat sDt = new SimpleDateFormat(ISO_DATETIME_FORMAT,
				Locale.US);
		sDt.setTimeZone(TimeZone.getTimeZone(UTC_FORMAT));

		try {
			timeDiff = getTimeDiff(sDt.parse(dt1), sDt.parse(dt2));
		} catch (ParseException e) {
			Log.e(LOG, "Parse Exception", e);
		}

		return timeDiff;
	}

	private static long getTimeDiff(Date dt1, Date dt2) {
		long diff;
		if (dt2.getTime() > dt1.getTime()) {
			diff = dt2.getTime() - dt1.getTime();
		} else {
			diff = dt1.getTime() - dt2.getTime();
		}

		return diff;
	}

	/**
	 * Signed dt1 minus dt2 in milliseconds, e.g. 1000 when dt1 is one second after dt2 and -1000
	 * the other way round; -1 when parsing fails.
	 */
	public static long getISOTimeOffset(String dt1, String dt2) {
		long timeDiff = -1;
		SimpleDateFormat sDt = new SimpleDateFormat(ISO_DATETIME_FORMAT,
				Locale.US);
		sDt.setTimeZone(TimeZone.getTimeZone(UTC_FORMAT));

		try {
			timeDiff = sDt.parse(dt1).getTime() - sDt.parse(dt2).getTime();
		} catch (ParseException e) {
			Log.e(LOG, "Parse Exception", e);
		}

		return timeDiff;
	}

	public static int getAppVersionCode(Context context) {

		// Stays 0 if the package manager cannot find this app's own package.
		int versionCode = 0;

		PackageManager pm = context.getPackageManager();
		PackageInfo info;
		try {
			info = pm.getPackageInfo(context.getPackageName(), 0);
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {

			e.printStackTrace();
		}

		return versionCode;
	}

	/**
	 * Returns the name of the current network operator.
	 * 
	 * @param context
	 *            Context
	 * @return Carrier name or null if it is empty
	 */
	public static String getCarrier(Context context) {
		String ret = null;
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		ret = telephonyManager.getNetworkOperatorName();
		// Whitespace-only names count as empty.
		if (ret.trim().isEmpty()) {
			ret = null;
		}

		return ret;
	}

	public static String getPlatform() {
		return "Android " + android.os.Build.VERSION.RELEASE;
	}

	public static int getBatteryPercentage(Intent battIntent) {
		int level = battIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = battIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		int batteryInPercentage = -1;
		// -1 when either extra is missing
		if (level != -1 && scale != -1) {
			// Maps level onto 0–100 with integer division, e.g. level 3 of scale 5 gives 300/5 =
			// 60, and 7 of 9 gives 700/9 = 77 after truncation.
			batteryInPercentage = level * 100 / scale;
		}

		return batteryInPercentage;
	}

	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// False when no network is active at all.
		return activeNetwork == null ? false : activeNetwork.isConnected();
	}

	public static boolean isWiFiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Looks up the Wi-Fi network by type, apart from whichever network is active.
		NetworkInfo wifiNetwork = cm
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifiNetwork != null && wifiNetwork.isConnected();

	}

	public static boolean isDeviceInAirplaneMode(Context context) {
		// API 17 moved the airplane-mode flag to the global settings table, so older releases read
		// Settings.System; a missing value counts as off.
		if (Build.VERSION.SDK_INT < 17) {
			return Settings.System.getInt(context.getContentResolver(),
					Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
		} else {
			return Settings.Global.getInt(context.getContentResolver(),
					Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
		}
	}
		
	/**
	 * Walks from the rightmost digit and doubles every second one starting there, because the
	 * check digit will sit to its right; doubled values over 9 lose 9. For "12": 2 doubles to 4, 1
	 * stays 1, sum 5, so the digit is 10 - 5 = 5, and a sum ending in 0 gives "0".
	 */
	private static String getLuhnCheckDigit(String input) {
		boolean altDigit = true;

		int sum = 0;

		int len = input.length();
		for (int i = len - 1; i >= 0; i--) {
			int curDigit = Character.getNumericValue(input.charAt(i));
			if (altDigit) {
				curDigit *= 2;
				if (curDigit > 9) {
					curDigit -= 9;
				}
			}

			sum += curDigit;
			altDigit = altDigit ? false : true;
		}

		return (sum % 10) == 0 ? "0" : String.valueOf(10 - (sum % 10));
	}

	/**
	 * Returns 1, 0 or -1 as time1 is later than, equal to or earlier than time2, or null when
	 * either fails to parse.
	 */
	public static Integer compareISOTimes(String time1, String time2) {
		SimpleDateFormat sDt = new SimpleDateFormat(ISO_DATETIME_FORMAT,
				Locale.US);
		sDt.setTimeZone(TimeZone.getTimeZone(UTC_FORMAT));

		Integer diff = null;
		try {
			Date d1 = sDt.parse(time1);
			Date d2 = sDt.parse(time2);
			diff = d1.getTime() > d2.getTime() ? 1 : (d1.getTime() == d2
					.getTime() ? 0 : -1);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return diff;
	}

}

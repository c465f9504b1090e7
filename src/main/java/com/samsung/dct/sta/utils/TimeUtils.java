package com.samsung.dct.sta.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * class for time format utility implementation
 */
public class TimeUtils {

	/**
	 * the log tag name
	 */
	private static final String LOG_TAG = "TimeUtils";
	/**
	 * the date time format for ISO time format
	 */
	public static final String ISO_DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSz";
	/**
	 * the date time format for RestMessage time format
	 */
	public static final String DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS Z";
	/**
	 * the date time format for the DB format
	 */
	public static final String DB_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
	/**
	 * the format for the UTC time zoneformat
	 */
	public static final String UTC_FORMAT = "UTC";
	public static final String RM_TIME_FORMAT = "hh:mm a";

	/**
	 * adds the time interval to the given date when both values expected are in ISO time format
	 * 
	 * @param isoTime
	 *            initial ISO time format value to add to
	 * @param milliseconds
	 *            the amount of time to add (as milliseconds)
	 * @return added time interval as the time ISO time format
	 */
	public static String addTime(String isoTime, long milliseconds) {
		// default return value if something gones wrong
		String newTime = isoTime;

		try {

			SimpleDateFormat df = new SimpleDateFormat(ISO_DATETIME_FORMAT, Locale.US);
			df.setTimeZone(TimeZone.getTimeZone(UTC_FORMAT));
			Date dt = new Date(df.parse(isoTime).getTime() + milliseconds);
			newTime = df.format(dt);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return newTime;

	}
	
	public static String addLocalTime(String localTime, long milliseconds) {
		// default return value if something gones wrong
		String newTime = localTime;

		try {

			SimpleDateFormat df = new SimpleDateFormat(DATETIME_FORMAT, Locale.US);
			df.setTimeZone(TimeZone.getDefault());
			Date dt = new Date(df.parse(localTime).getTime() + milliseconds);
			newTime = df.format(dt);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return newTime;

	}

	/**
	 * calculates the time difference between given times in the local date time format
	 * 
	 * @param dt1
	 *            the first time in the local date time format
	 * @param dt2
	 *            the second time in the local date time format
	 * @return calculated time difference in milliseconds, or -1 if a time can't be parsed
	 */
	public static long getTimeDiff(String dt1, String dt2) {
		SimpleDateFormat sDt = new SimpleDateFormat(DATETIME_FORMAT, Locale.US);
		sDt.setTimeZone(TimeZone.getDefault());

		long timeDiff;
		try {
			timeDiff = getTimeDiff(sDt.parse(dt1), sDt.parse(dt2));
		} catch (ParseException e) {
			e.printStackTrace();
			timeDiff = -1;
		}

		return timeDiff;
	}
	
	/**
	 * calculates the absolute time difference between the given dates
	 * 
	 * @param dt1
	 *            the first date
	 * @param dt2
	 *            the second date
	 * @return calculated time difference in milliseconds
	 */
	protected static long getTimeDiff(Date dt1, Date dt2) {

		long diff;

		if (dt2.getTime() > dt1.getTime()) {
			diff = dt2.getTime() - dt1.getTime();
		} else {
			diff = dt1.getTime() - dt2.getTime();
		}
		return diff;
	}

}

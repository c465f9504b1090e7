/*
 * Holds the settings of one MAL profile as a mutable bean, along with the date-time patterns for
 * reading command input and writing command and report output. The getters and setters do no
 * validation and hand back the same Date references they were given, so callers share those
 * objects.
 */
package com.samsung.dct.sta.reporting.malmanager;

import java.util.Date;

public class MALProfileMonitor
{
	/**
	 * The input and local patterns are identical: full month name, day, year, and a 12-hour clock
	 * with an AM/PM marker.
	 */
	public static final String CMD_INPUT_DATETIME_FORMAT = "MMMM d, yyyy h:mm:ss aa";
	public static final String LOCAL_G_DATETIME_FORMAT = "MMMM d, yyyy h:mm:ss aa";
	public static final String ISO_K1_DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	public static final String ISO_K2_DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
	/**
	 * Command output uses the K1 pattern, which has no zone field, so the zone to format in is
	 * given separately as UTC.
	 */
	public static final String CMD_OUTPUT_DATETIME_FORMAT = ISO_K1_DATETIME_FORMAT;
	public static final String CMD_OUTPUT_TIMEZONE = "UTC";
	/**
	 * Reports use the K2 pattern, which adds milliseconds and a numeric zone offset such as +0000.
	 */
	public static final String REP_OUTPUT_DATETIME_FORMAT = ISO_K2_DATETIME_FORMAT;

	private String mCommandId; // command id
	private String mCommandPath; // command path
	private String mProfileName; // profile name
	private String mDataId; // data id
	private Date mProfileStartTime; // profile start time
	/**
	 * Stored as a plain int; no unit or range is enforced here.
	 */
	private int mProfileReportingInterval; // profile reporting interval
	private String mMALHandle; // MAL handle
	private Date mProfileCreationTime; // profile creation time

	public String getCommandId() {
		return mCommandId;
	}
	public void setCommandId(String commandId) {
		this.mCommandId = commandId;
	}
	public String getCommandPath() {
		return mCommandPath;
	}
	public void setCommandPath(String commandPath) {
		this.mCommandPath = commandPath;
	}
	public String getProfileName() {
		return mProfileName;
	}
	public void setProfileName(String profileName) {
		this.mProfileName = profileName;
	}
	public String getDataId() {
		return mDataId;
	}
	public void setDataId(String dataId) {
		this.mDataId = dataId;
	}
	public Date getProfileStartTime() {
		return mProfileStartTime;
	}
	public void setProfileStartTime(Date profileStartTime) {
		this.mProfileStartTime = profileStartTime;
	}
	public int getProfileReportingInterval() {
		return mProfileReportingInterval;
	}
	public void setProfileReportingInterval(int profileReportingInterval) {
		this.mProfileReportingInterval = profileReportingInterval;
	}
	public String getMALHandle() {
		return mMALHandle;
	}
	public void setMALHandle(String malHandle) {
		this.mMALHandle = malHandle;
	}
	public Date getProfileCreationTime() {
		return mProfileCreationTime;
	}
	public void setProfileCreationTime(Date profileCreationTime) {
		this.mProfileCreationTime = profileCreationTime;
	}
}

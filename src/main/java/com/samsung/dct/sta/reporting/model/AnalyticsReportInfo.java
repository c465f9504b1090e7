/*
 * Holds the data of one analytics report and names its type when built. Most setters store the
 * given array as is. The app-list setters consult ConfigConstants.REPORT_JSON_SCHEMA flags and
 * leave a field null when its flag is off. Fields are package-private, and several of them have a
 * setter but no getter.
 */
package com.samsung.dct.sta.reporting.model;

import android.content.Context;

import com.samsung.dct.sta.ConfigConstants;
import com.samsung.dct.sta.trafficstats.NetworkStatsInfo;

/**
 * Class for creating a analytics report
 * 
 *
 */

public class AnalyticsReportInfo extends ReportInfo {

	/**
	 * Fields not assigned through a setter stay null.
	 */
	AppInfo appInfo;
	SessionInfo[] sessions;
	AppInfo[] applications;
	String[] backgroundApplications;
	String[] backgroundServices;
	NetworkStatsInfo[] networkStats;
	SMSInfo[] smsInfo;
	/**
	 * Length of the array passed to setApplications, or null when the APP_COUNT flag is off.
	 */
	Integer applicationCount;
	ChangedAppsInfo[] changedAppsInfo;
	DiagnosticsInfo diagnostics;
	SPenInfo[] spenUsage;
	ReportFailureInfo[] reportCollectFailures;
	ReportFailureInfo[] reportStoreFailures;
	ReportFailureInfo[] reportUploadFailures;
	DeviceAdministratorInfo[] deviceAdministratorApplications;
	FileSizeInfo[] liveMessageFileSize;
	FileSizeInfo[] superSloMoClipSize;
	FileSizeInfo[] emojiStickerClipSize;
	AppInfo[] preloadedApplications;
	AppInfo[] existingDownloadedApplications;
	String[] nonSystemApps;

	/**
	 * Empty; analytics reports have no settings to refresh from the Context.
	 */
	public static void updateSettings(Context context) {
		// Nothing to do
	}
	
	public void build() {
		// Passes the report type name "analytics" to ReportInfo.build.
		super.build("analytics");
	}
	
	public AppInfo getAppInfo() {
		return this.appInfo;
	}
	
	public void setAppInfo(AppInfo appInfo) {
		this.appInfo = appInfo;
	}
	
	public AppInfo[] getApplications() {
		return this.applications;
	}
	
	public void setApplications(AppInfo[] apps) {
		// Both fields are reset first, so values from an earlier call don't survive when a flag is
		// off; with APP_COUNT on, APP_JSON off and five apps, applicationCount becomes 5 and
		// applications stays null.
		applicationCount = null;
		applications = null;
		if(ConfigConstants.REPORT_JSON_SCHEMA.APP_COUNT) {
			applicationCount = apps.length;
		}
		if(ConfigConstants.REPORT_JSON_SCHEMA.APP_JSON) {
			applications = apps;
		}
	}

	public void setPreloadedApplications(AppInfo[] apps) {
		// Reset before the flag check; with PRELOADED_APPLICATIONS off the field ends null
		// whatever is passed.
		preloadedApplications = null;
		if(ConfigConstants.REPORT_JSON_SCHEMA.PRELOADED_APPLICATIONS) {
			preloadedApplications = apps;
		}
	}

	public void setExistingDownloadedApplications(AppInfo[] apps) {
		// Same pattern, gated by EXISTING_DOWNLOADED_APPLICATIONS.
		existingDownloadedApplications = null;
		if(ConfigConstants.REPORT_JSON_SCHEMA.EXISTING_DOWNLOADED_APPLICATIONS) {
			existingDownloadedApplications = apps;
		}
	}

	public String[] getBackgroundApplications() {
		return this.backgroundApplications;
	}
	
	public void setBackgroundApplications(String[] apps) {
		// The array is stored by reference, so later changes made by the caller show in the
		// report.
		backgroundApplications = apps;
	}

	public void setDeviceAdministratorApplications(DeviceAdministratorInfo[] apps) {
		deviceAdministratorApplications = apps;
	}

	public String[] getBackgroundServices() {
		return this.backgroundServices;
	}
	
	public void setBackgroundServices(String[] services) {
		backgroundServices = services;
	}
	
	public void setNetworkStats(NetworkStatsInfo[] data) {
		networkStats = data;
	}

	public void setLiveMessageSizes(FileSizeInfo[] data) {
		liveMessageFileSize = data;
	}

	public void setSloMoClipSizes(FileSizeInfo[] data) {
		superSloMoClipSize = data;
	}

	public void setEmojiStickerSizes(FileSizeInfo[] data) {
		emojiStickerClipSize = data;
	}

	public void setSmsInfo(SMSInfo[] data) {
		smsInfo = data;
	}
	
	public void setChangedAppsInfo(ChangedAppsInfo[] info) {
		changedAppsInfo = info;
	}
	
	public void setSpenUsage(SPenInfo[] data) {
		spenUsage = data;
	}

	public SessionInfo[] getSessionsInfo() {
		return sessions;
	}

	public void setSessionsInfo(SessionInfo[] data) {
		sessions = data;
	}
	
	public DiagnosticsInfo getDiagnostics() {
		return diagnostics;
	}
	
	public void setDiagnostics(DiagnosticsInfo diagnostics) {
		this.diagnostics = diagnostics;
	}

	public String[] getNonSystemApps() {
		return this.nonSystemApps;
	}

	public void setNonSystemApps(String[] apps) {
		nonSystemApps = apps;
	}
	
	public ReportFailureInfo[] getReportCollectFailures() {
		return reportCollectFailures;
	}
	
	public void setReportCollectFailures(ReportFailureInfo[] failures) {
		reportCollectFailures = failures;
	}
	
	public ReportFailureInfo[] getReportStoreFailures() {
		return reportStoreFailures;
	}
	
	public void setReportStoreFailures(ReportFailureInfo[] failures) {
		reportStoreFailures = failures;
	}
	
	public ReportFailureInfo[] getReportUploadFailures() {
		return reportUploadFailures;
	}
	
	public void setReportUploadFailures(ReportFailureInfo[] failures) {
		reportUploadFailures = failures;
	}
}

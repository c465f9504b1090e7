package com.samsung.dct.sta.reporting.model;

/**
 * One collection session as stored in its session file (Gson): times, the collected log lines,
 * downloads and S Pen events.
 */
public class SessionInfo {
	String startTime;
	String endTime;
	String appLog;
	DownloadInfo downloads;
	SPenInfo[] spenUsage;

	public SessionInfo(String startTime) {
		this.startTime = startTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public void setAppLog(String appLog) {
		this.appLog = appLog;
	}

	public void setDownloads(DownloadInfo downloads) {
		this.downloads = downloads;
	}

	public void setSpenUsage(SPenInfo[] spenUsage) {
		this.spenUsage = spenUsage;
	}
}

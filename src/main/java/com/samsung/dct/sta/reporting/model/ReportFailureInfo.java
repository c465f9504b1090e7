/*
 * Records one failed report with its time, type, size and reason, and converts it to and from JSON
 * with Gson. toString serializes the object, and getObject parses such text back.
 */
package com.samsung.dct.sta.reporting.model;

import com.google.gson.Gson;

public class ReportFailureInfo {
	
	/**
	 * Gson names this JSON key failureTime, after the field, even though the accessors call it
	 * Timestamp.
	 */
	private String failureTime;
	private String reportType;
	private int reportSize;
	private String reason;
	
	public ReportFailureInfo(String timestamp, String reportType, int repSize, String reason)
	{
		this.failureTime = timestamp;
		this.reportType = reportType;
		this.reportSize = repSize;
		this.reason = reason;
	}
	
	public String getTimestamp() {
		return failureTime;
	}
	public void setTimestamp(String timeStamp) {
		this.failureTime = timeStamp;
	}

	
	public String getReportType() {
		return reportType;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	public int getReportSize() {
		return reportSize;
	}

	public void setReportSize(int reportSize) {
		this.reportSize = reportSize;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	@Override
	public String toString() {
		Gson gson = new Gson();
		String jsonData = gson.toJson(this);
		return jsonData;
	}
	
	
	public static ReportFailureInfo getObject(String jsonInJSONString)
	{
		// Null input returns null without calling Gson; malformed text makes Gson throw
		// JsonSyntaxException.
		if(jsonInJSONString == null)
			return null;
		Gson gson = new Gson();
		ReportFailureInfo object = gson.fromJson(jsonInJSONString,
				ReportFailureInfo.class);
		return object;
	}
}

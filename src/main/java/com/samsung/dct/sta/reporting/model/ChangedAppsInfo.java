package com.samsung.dct.sta.reporting.model;

/**
 * An app uninstalled, enabled or disabled, with the local time of the event.
 */
public class ChangedAppsInfo {
	String packageName;
	String event;
	String eventTime;

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public void setEventTime(String eventTime) {
		this.eventTime = eventTime;
	}
}

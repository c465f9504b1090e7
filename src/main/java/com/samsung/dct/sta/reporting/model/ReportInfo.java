/*
 * Builds the common envelope of a report and turns it into JSON with Gson. A caller runs
 * build(type) to stamp the schema version, the enabled timestamps and the report type. It then
 * fills the device, storage, position, account and Wi-Fi parts through setters and calls
 * toJSONString. With default settings Gson writes each instance field under its own name and
 * leaves out null fields, so parts never set, or switched off by configuration, are absent.
 */
package com.samsung.dct.sta.reporting.model;

import android.accounts.Account;

import com.google.gson.Gson;
import com.samsung.dct.sta.ConfigConstants;
import com.samsung.dct.sta.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

public class ReportInfo { 
	
	//JSON Neutral Constants
	private static final String SCHEMA_VERSION = "1.0";
	
	String version;
	String timestamp;
	String localtimestamp; // optional, local time with the device time zone offset.
	String reportType;
	String channel;
	DeviceInfo deviceInfo;
	StorageInfo storageInfo;
	Position position;	
	String[] googleAccounts;
	String[] samsungAccounts;
	AccountDetails[] accountDetails;
	String wifi;
	
	class AccountDetails {
		String name = null;
		String type = null;
	}	  
	/**
	 * Sets the version, the timestamps and the report type.
	 * @param type
	 */
	protected void build(String type) {
		version = SCHEMA_VERSION;
		// Both timestamps are cleared first, so calling build again with a flag now off drops an
		// earlier value rather than leaving it in the output.
		timestamp = null;
		localtimestamp = null;
		
		if(ConfigConstants.REPORT_JSON_SCHEMA.REPORT_TIME)
			timestamp = DeviceUtils.getCurrentTime();
		
		if(ConfigConstants.REPORT_JSON_SCHEMA.REPORT_TIME_LOCAL)
			localtimestamp = DeviceUtils.getCurrentTimeOffset();
		
        reportType = type;
				
	}
		
	public String toJSONString() {

		Gson gson = new Gson();
		String jsonData = gson.toJson(this);
		return jsonData;
	}
	
	public String getVersion() {
		return version;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}
	
	public String getTimestamp() {
		return timestamp;
	}
	
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	
	public String getReportType() {
		return reportType;
	}
	
	public void setReportType(String reportType) {
		this.reportType = reportType;
	}
	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}
	public void setDeviceInfo(DeviceInfo info) {
		this.deviceInfo = info;
	}
	public StorageInfo getStorageInfo() {
		return storageInfo;
	}
	public void setStorageInfo(StorageInfo info) {
		// Cleared before the flag check, so with STORAGE_INFO off any earlier storage info is
		// removed and the argument is ignored.
		this.storageInfo = null;
		if(ConfigConstants.REPORT_JSON_SCHEMA.STORAGE_INFO)
			this.storageInfo = info;
	}


	public Position getPosition() {
		return position;
	}

	public void setPosition(Position position) {
		this.position = position;
	}

	public String getChannel() {
		return channel;
	}
	public void setChannel(String channel) {
		this.channel = channel;
	}
	
	public String[] getGoogleAccounts() {
		return googleAccounts;
	}

	public void setGoogleAccounts(String googleAccounts[]) {
		this.googleAccounts = googleAccounts;
	}

	public void setSamsungAccounts(String samsungAccounts[]) {
		this.samsungAccounts = samsungAccounts;
	}

	/**
	 * Copies the name and type of each Account into AccountDetails in order; a null array throws
	 * NullPointerException at the loop, and an empty one leaves an empty array.
	 */
	public void setAllAccounts(Account []accountList) {
		List<AccountDetails> accountlist = new ArrayList<AccountDetails>();  
		for (Account account : accountList) {
		    AccountDetails accountDetails = new AccountDetails();
		    accountDetails.name = account.name;
		    accountDetails.type = account.type;
		    accountlist.add(accountDetails);
		}
		this.accountDetails = accountlist.toArray(new AccountDetails[accountlist.size()]);
	}

	public String getWifi() {
		return wifi;
	}

	public void setWifi(String wifiID) {
		this.wifi = wifiID;
	}
}

package com.samsung.dct.sta.reporting.model;

import android.content.Context;

import com.samsung.dct.sta.ConfigConstants;
import com.samsung.dct.sta.utils.DeviceUtils;

/**
 * The device a report comes from.
 */
public class DeviceInfo {
	String deviceId;
	String model;
	String platform;
	String softwareVersion;
	String hardwareVersion;
	String buildId;
	String carrier;
	Boolean rooted;
	String wifiMac;

	public DeviceInfo(Context context) {
		deviceId = DeviceUtils.getDeviceID(context);
		model = DeviceUtils.getDeviceModel();
		platform = DeviceUtils.getPlatform();
		softwareVersion = DeviceUtils.getSoftwareVersion(context);
		hardwareVersion = DeviceUtils.getHardwareVersion();
		buildId = DeviceUtils.getBuildID();
		carrier = DeviceUtils.getCarrier(context);
		if (ConfigConstants.REPORT_JSON_SCHEMA.DEVICE_INFO_ROOTED) {
			rooted = DeviceUtils.isDeviceRooted(context);
		}
		if (ConfigConstants.REPORT_JSON_SCHEMA.DEVICE_INFO_WIFIMAC_LOCAL) {
			wifiMac = DeviceUtils.getLocalWifiMAC(context);
		}
	}
}

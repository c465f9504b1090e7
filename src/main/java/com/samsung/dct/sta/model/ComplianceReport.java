package com.samsung.dct.sta.model;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;

import com.samsung.dct.sta.reporting.model.ComplianceInfo;
import com.samsung.dct.sta.reporting.model.ComplianceReportInfo;
import com.samsung.dct.sta.reporting.model.DeviceInfo;
import com.samsung.dct.sta.reporting.model.Position;
import com.samsung.dct.sta.reporting.model.RetailAppInfo;
import com.samsung.dct.sta.storage.RMSettings;
import com.samsung.dct.sta.utils.ComplianceUtils;

/**
 * The compliance report: each check of ComplianceUtils, and compliant when all of them pass.
 */
public class ComplianceReport extends ComplianceReportInfo {

	public static ComplianceReport build(Context context, Location location) {
		ComplianceReport report = new ComplianceReport();
		report.build();
		report.setChannel(RMSettings.getChannelName(context));
		report.setDeviceInfo(new DeviceInfo(context));
		if (location != null) {
			report.setPosition(new Position(location));
		}

		RetailAppInfo appInfo = new RetailAppInfo();
		try {
			appInfo.setAppVersion(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			appInfo.setAppVersion(null);
		}
		RetailAppInfo.InstallInfo installInfo = new RetailAppInfo.InstallInfo();
		installInfo.setPasswordMatch(ComplianceUtils.isPasswordMatched(context));
		installInfo.setExpansionDownload(ComplianceUtils.isExpansionDownloaded(context));
		appInfo.setInstallInfo(installInfo);
		report.setRetailAppInfo(appInfo);

		ComplianceInfo.SettingsInfo settings = new ComplianceInfo.SettingsInfo();
		settings.setDeviceAdmin(ComplianceUtils.isDeviceAdmin(context));
		settings.setMaxBrightness(ComplianceUtils.isMaxBrightness(context));
		settings.setMaxVolume(ComplianceUtils.isMaxVolume(context));
		settings.setSBeamOn(ComplianceUtils.isSBeamOn(context));
		settings.setSmartStayOn(ComplianceUtils.isSmartStayOn(context));
		settings.setMotionOn(ComplianceUtils.isMotionOn(context));
		settings.setGesturesOn(ComplianceUtils.isGesturesOn(context));
		settings.setSyncOn(ComplianceUtils.isSyncOn(context));
		settings.setNfcOn(ComplianceUtils.isNFCOn(context));
		settings.setFactoryResetDisabled(ComplianceUtils.isFactoryResetDisabled(context));
		settings.setPowerOffDisabled(ComplianceUtils.isPowerOffDisabled(context));
		settings.setScreenLockDisabled(ComplianceUtils.isScreenLockDisabled(context));
		settings.setWifiRestrictionsOn(ComplianceUtils.isWifiRestrictionsOn(context));
		settings.setDemoLoopRunning(ComplianceUtils.isDemoLoopRunning(context));
		settings.setProximityNotCovered(ComplianceUtils.isProximityNotCovered(context));

		ComplianceInfo.ApplicationsInfo apps = new ComplianceInfo.ApplicationsInfo();
		apps.setDemoAppsAdded(ComplianceUtils.isDemoAppsAdded(context));
		apps.setNonDemoAppsRemoved(ComplianceUtils.isNonDemoAppsRemoved(context));

		ComplianceInfo.ContentInfo content = new ComplianceInfo.ContentInfo();
		content.setDemoContentAdded(ComplianceUtils.isDemoContentAdded(context));
		content.setNonDemoContentRemoved(ComplianceUtils.isNonDemoContentRemoved(context));

		ComplianceInfo.HomescreenInfo homescreen = new ComplianceInfo.HomescreenInfo();
		homescreen.setDemoShortcutsAdded(ComplianceUtils.isDemoShortcutsAdded());
		homescreen.setNonDemoShortcutsRemoved(ComplianceUtils.isNonDemoShortcutsRemoved());

		ComplianceInfo complianceInfo = new ComplianceInfo();
		complianceInfo.setSettingsInfo(settings);
		complianceInfo.setApplicationsInfo(apps);
		complianceInfo.setContentInfo(content);
		complianceInfo.setHomescreenInfo(homescreen);
		report.setComplianceInfo(complianceInfo);

		report.setCompliant(installInfo.getPasswordMatch() && installInfo.getExpansionDownload()
				&& settings.getDeviceAdmin() && settings.getMaxBrightness() && settings.getMaxVolume()
				&& settings.getSBeamOn() && settings.getSmartStayOn() && settings.getMotionOn()
				&& settings.getGesturesOn() && settings.getSyncOn() && settings.getNfcOn()
				&& settings.getFactoryResetDisabled() && settings.getPowerOffDisabled()
				&& settings.getScreenLockDisabled() && settings.getWifiRestrictionsOn()
				&& settings.getDemoLoopRunning() && settings.getProximityNotCovered()
				&& apps.getDemoAppsAdded() && apps.getNonDemoAppsRemoved()
				&& content.getDemoContentAdded() && content.getNonDemoContentRemoved()
				&& homescreen.getDemoShortcutsAdded() && homescreen.getNonDemoShortcutsRemoved());
		return report;
	}
}

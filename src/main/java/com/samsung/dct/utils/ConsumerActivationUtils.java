package com.samsung.dct.utils;

import android.app.enterprise.EnterpriseDeviceManager;
import android.content.ComponentName;
import android.content.Context;

import com.samsung.dct.receivers.EnterpriseDeviceAdminReceiver;
import com.samsung.dct.sta.LibraryApp;
import com.samsung.dct.sta.storage.RMSettings;
import com.samsung.dct.sta.utils.Preference;

import java.util.ArrayList;
import java.util.List;

public class ConsumerActivationUtils {
	private static final String TAG = "ConsumerActivationUtils";
	/**
	 * The context is taken once, at class load, from LibraryApp.
	 */
	private static Context mContext = LibraryApp.getAppContext();

	/**
	 * Calls setAdminRemovable only when the current state differs. Returns true when it is already
	 * in the wanted state.
	 */
	public static boolean setAdminRemovable(final boolean removable) {
		EnterpriseDeviceManager edm = (EnterpriseDeviceManager) mContext
				.getSystemService(EnterpriseDeviceManager.ENTERPRISE_POLICY_SERVICE);
		boolean isAdminRemovable = edm.getAdminRemovable();

		return (isAdminRemovable == removable) ? true : edm
				.setAdminRemovable(removable);
	}
	
	
	/**
	 * Silently activates the device admin if it is not active yet.
	 */
	public static void forceActiveAdmin() {
		EnterpriseDeviceManager edm = (EnterpriseDeviceManager) mContext
				.getSystemService(EnterpriseDeviceManager.ENTERPRISE_POLICY_SERVICE);
		ComponentName deviceAdminComponent =  new ComponentName(mContext, EnterpriseDeviceAdminReceiver.class);
		
		com.samsung.dct.sta.utils.Log.i(TAG, "forceActiveAdmin");
		if (!edm.isAdminActive(deviceAdminComponent)) {
			com.samsung.dct.sta.utils.Log.i(TAG, "Admin is not active and silently activating now... ");
			StaUtils.forceActiveAdmin(mContext);
		}
	}
	
	/**
	 * Same pattern: the policy is changed only when it differs, and true is returned if nothing
	 * needed changing.
	 */
	public static boolean allowFactoryReset(final boolean enableFactoryReset) {
		EnterpriseDeviceManager edm = (EnterpriseDeviceManager) mContext
				.getSystemService(EnterpriseDeviceManager.ENTERPRISE_POLICY_SERVICE);
		boolean isFactoryResetAllowed = edm.getRestrictionPolicy().isFactoryResetAllowed();
		return (isFactoryResetAllowed == enableFactoryReset) ? true : edm.getRestrictionPolicy().allowFactoryReset(enableFactoryReset);
	}

	/**
	 * Writes the preference only when it differs from the wanted value; no result is reported.
	 */
	public static void requirePasswordReset(final boolean resetPasswordIntent) {
		boolean isPasswordResetRequired = false;
		isPasswordResetRequired = Preference.getInstance(mContext).requirePasswordReset();
		
		if(isPasswordResetRequired != resetPasswordIntent) {
			Preference.getInstance(mContext).setRequirePasswordReset(resetPasswordIntent);
		}
	}
	
	/**
	 * Adds this app's own package to the force-stop blacklist.
	 */
	public static boolean addPackageToForceStopBlackList(){
		List<String> packageList = new ArrayList<String>();
		packageList.add(mContext.getPackageName());
		EnterpriseDeviceManager edm = (EnterpriseDeviceManager) mContext
				.getSystemService(EnterpriseDeviceManager.ENTERPRISE_POLICY_SERVICE);

		return 	edm.getApplicationPolicy().addPackagesToForceStopBlackList(packageList);
	}

	/**
	 * The value is stored as given; its "ipaddress:port" format is not checked here.
	 */
	public static boolean setServerAddress(String serverAddress){
		RMSettings RMSetting = RMSettings.getInstance(mContext);

		//Format of server address should be "ipaddress:port"
		boolean isSet = RMSetting.setSetting("server_ip_port", serverAddress);
		Log.d(TAG, "Server IP address+port set" + isSet);
		return isSet;
	}

	/**
	 * Exclude input log mode from DCT analytics report
	 */
	public static boolean setExcludeInputLogInAnalyticsReport(final boolean excludeInputLog) {
		RMSettings RMSetting = RMSettings.getInstance(mContext);
		Log.d(TAG, "Exclude input log in analytics report" + excludeInputLog);
		boolean isSet = RMSetting.setSetting("exclude_inputlog_in_analytics_report", excludeInputLog);
		Log.d(TAG, "SET exclude input log in analytics report" + isSet);
		return isSet;
	}

	/**
	 * Set whether Data messages will be sent over Wifi alone
	 * @param sendDataOverWifiOnly
	 *  sendDataOverWifiOnly=true  -> Data messages will be sent over Wifi alone
	 *  sendDataOverWifiOnly=false -> Data messages will be sent over either Wifi or cellular connections
	 *
	 * @return true if setting is persisted successfully, else false
	 */
	public static boolean setSendDataOverWifiOnly(final boolean sendDataOverWifiOnly){
		RMSettings RMSetting = RMSettings.getInstance(mContext);
		boolean isSet = RMSetting.setSetting("send_data_over_wifi_only", sendDataOverWifiOnly);
		Log.d(TAG, "setSendDataOverWifiOnly"+isSet);
		return isSet;
	}

	/**
	 * Check if SendDataOverWifiOnly setting is initialized
	 * @return
	 * 	true if setting is already persisted, else false
	 */
	public static boolean isSendDataOverWifiOnlyInitialized(){
		RMSettings RMSetting = RMSettings.getInstance(mContext);
		boolean isSettingAvailable;
		isSettingAvailable = RMSetting.hasSetting("send_data_over_wifi_only");
		Log.d(TAG, "isSendDataOverWifiOnlyInitialized - "+isSettingAvailable);
		return isSettingAvailable;
	}

	/**
	 * Set up consumer device admin policies
	 */
	public static void setupDeviceAdminPolicies(){
		// The admin is activated first. The return values of the three policy calls are discarded,
		// so a failed step does not stop the later ones.
		forceActiveAdmin();
		setAdminRemovable(false);
		allowFactoryReset(false);
		addPackageToForceStopBlackList();
	}
}

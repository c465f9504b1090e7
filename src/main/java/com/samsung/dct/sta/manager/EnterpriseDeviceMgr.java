/*
 * Holds the device policy service and this app's device-admin component, and removes that
 * component's active-admin status on request. Any failure is logged, not thrown.
 */
package com.samsung.dct.sta.manager;

import android.app.admin.DevicePolicyManager;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.ComponentName;
import android.content.Context;

import com.samsung.dct.receivers.EnterpriseDeviceAdminReceiver;
import com.samsung.dct.utils.Log;

public class EnterpriseDeviceMgr {
	protected Context context = null;
	protected DevicePolicyManager mDPM = null;
	protected ComponentName mDeviceAdmin = null;

	public EnterpriseDeviceMgr(Context context) {
		this.context = context;
		// Names EnterpriseDeviceAdminReceiver as the admin component that removeActiveAdmin
		// deactivates.
		mDeviceAdmin = new ComponentName(context, EnterpriseDeviceAdminReceiver.class);

		mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
	}

	public void removeActiveAdmin() {
		try {
			mDPM.removeActiveAdmin(mDeviceAdmin);
		} catch (Exception e) {
			Log.e(EnterpriseDeviceManager.class.getSimpleName(), "removeActiveAdmin fail : " + e);
		}
	}
}

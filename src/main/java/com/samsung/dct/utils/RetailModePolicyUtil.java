/*
 * Applies and reverts retail-device restrictions through the EnterpriseDeviceManager found under
 * the "enterprise_policy" system service, and toggles multi-window through KioskMode.
 * initializeRetailConfig forbids factory reset and power off, and revertRetailConfig allows both
 * again. The private lookup logs any failure and returns null; allowMultiWindowMode checks for
 * that null and reports false.
 */
package com.samsung.dct.utils;

import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.EnterpriseDeviceManager.EnterpriseSdkVersion;
import android.app.enterprise.kioskmode.KioskMode;
import android.content.Context;

public class RetailModePolicyUtil {
	private static final String TAG = RetailModePolicyUtil.class.getSimpleName();
	
    /**
     * Each restriction is a separate RestrictionPolicy call; revertRetailConfig sets the same pair
     * back to true.
     */
    public static void initializeRetailConfig(Context context) {
        EnterpriseDeviceManager edm = getEnterpriseDeviceManager(context);

        edm.getRestrictionPolicy().allowFactoryReset(false);

        edm.getRestrictionPolicy().allowPowerOff(false);
    }
    
    public static void revertRetailConfig(Context context) {
        EnterpriseDeviceManager edm = getEnterpriseDeviceManager(context);

        edm.getRestrictionPolicy().allowFactoryReset(true);

        edm.getRestrictionPolicy().allowPowerOff(true);
    }
    
	/**
	 * Any Throwable from the lookup is logged and null is returned, including a ClassCastException
	 * if the service is of another type.
	 */
	private static EnterpriseDeviceManager getEnterpriseDeviceManager(Context context) {
		EnterpriseDeviceManager edm = null;
		try {
			edm = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy"); 
		} catch (Throwable e) {
			Log.e(TAG, "get EDM Failure.", e);
		}
		return edm;
	}
    /**
     * Returns true only when KioskMode reports success; a null manager, an unsupported SDK level,
     * a false result or a thrown exception all give false.
     */
    public static boolean allowMultiWindowMode(Context context, boolean enable) {
        Log.i(TAG, "allowMultiWindowMode - " + enable);

        try {
            EnterpriseDeviceManager edm = getEnterpriseDeviceManager(context);
            if(edm == null)
            {
                return false;
            }

            EnterpriseSdkVersion version = edm.getEnterpriseSdkVer();
            // These four SDK levels are treated as unable to switch multi-window, so KioskMode is
            // never called; any other level goes on.
            if(version == EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_2 || 
                    version == EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_2_1 ||
                    version == EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_2_2 ||
                    version == EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_3){
                Log.i(TAG, "this platform does not support enable/disable multi window");
                return false;
            }

            KioskMode kioskModeService = KioskMode.getInstance(context);
            boolean retVal = kioskModeService.allowMultiWindowMode(enable);

            if (retVal == false) {
                Log.e(TAG, "Failed to enable/disable multiwindow - " + enable);
            }

            return retVal;

        } catch (NoSuchMethodError e) {
            // NoSuchMethodError is an Error, not an Exception, so it needs its own catch; it
            // arises when the platform's KioskMode lacks allowMultiWindowMode.
            Log.e(TAG, "allowMultiWindowMode is not supported");
        } catch (Exception e) {
            Log.e(TAG, "allowMultiWindowMode.Exception - " + e);
        }

        return false;
    } 
    
}

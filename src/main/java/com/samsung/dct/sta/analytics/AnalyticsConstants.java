package com.samsung.dct.sta.analytics;

import com.samsung.dct.receivers.EnterpriseDeviceAdminReceiver;

public class AnalyticsConstants {

	/**
	 * The app's device admin receiver, checked by the compliance report.
	 */
	public static Class<?> ADMIN_CLASSNAME = EnterpriseDeviceAdminReceiver.class;

    /**
     * In milliseconds: 60 * 1000 is one minute.
     */
    public static final int DEFAULT_INPUT_TIMEOUT_VALUE = 60 * 1000;
	
	public static int INPUT_TIMEOUT_DELAY = DEFAULT_INPUT_TIMEOUT_VALUE;

}

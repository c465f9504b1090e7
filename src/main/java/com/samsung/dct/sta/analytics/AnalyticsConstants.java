package com.samsung.dct.sta.analytics;

public class AnalyticsConstants {

	/**
	 * Starts null, so readers must handle the unset case.
	 */
	public static Class<?> ADMIN_CLASSNAME = null;

    /**
     * In milliseconds: 60 * 1000 is one minute.
     */
    public static final int DEFAULT_INPUT_TIMEOUT_VALUE = 60 * 1000;
	
	public static int INPUT_TIMEOUT_DELAY = DEFAULT_INPUT_TIMEOUT_VALUE;

}

/*
 * Collects fixed strings as public static fields: two package-name lists, one empty list, a table
 * name with three key names, and one single package name. The class declares fields only and has
 * no methods.
 */
package com.samsung.dct.sta;

public final class Constants {
	
	/**
	 * Declared with no elements, so any loop over it runs zero times.
	 */
	public static final String[] PREVENT_WIPE_APPS = new String[] {};

	
	/**
	 * Table name; the three keys that follow are grouped under it.
	 */
	public static final String ADMIN_INFO_TABLE = "ADMIN_INFO";
	public static final String ADMIN_UID = "adminUid";
	public static final String ADMIN_NAME = "adminName";
	public static final String ADMIN_CAN_REMOVE = "canRemove";

	public static final String WATCH_MANAGER_PACKAGE = "com.samsung.android.app.watchmanager";
	
    /**
     * Fourteen package-name strings, with no duplicates, so each name appears once.
     */
    public static final String[] UNINSTALL_APPS = new String[] { "kr.co.rightbrain.ScreenSaver.GalaxyNote_10_1",
            "kr.co.rightbrain.ScreenSaver.Galaxy_Note8_US",
			"kr.co.rightbrain.RetailMode.Galaxy_S4_DCT_Preload",
            "com.samsung.dct.retailagent.global.j",
            "kr.co.rightbrain.RetailMode.H_Draft",
            "kr.co.rightbrain.RetailMode.Galaxy_Note3_DCT_Preload",
            "com.samsung.dct.retailagent.global.h",
            "kr.co.rightbrain.ScreenSaver.Galaxy_Tab3_8_US",
            "kr.co.rightbrain.ScreenSaver.Galaxy_Tab3_10_US",
            "kr.co.rightbrain.ScreenSaver.Galaxy_Tab_Pro_8",
            "kr.co.rightbrain.ScreenSaver.Galaxy_Tab_Pro_10",
            "kr.co.rightbrain.ScreenSaver.Galaxy_Tab_Pro_12",
			"com.customermobile.preload",
			"com.customermobile.preload.main"
			
			};
    
    /**
     * Two package-name strings, kept apart from the list above.
     */
    public static final String[] DISABLE_APPS = new String[] {"com.sprint.dsa",
    		"com.customermobile.vzw.showcase" };
 
	
	
}

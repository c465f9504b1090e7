package com.samsung.dct.sta.reporting.transportclient;

/**
 * Wrapper class for all app parameters
 */
public final class R {

	/**
	 * All strings used in the application are codified here
	 */
	public static final class string {
		/**
		 * name of the application
		 */
		public static final int app_name = 0x7f050000;
		
		/**
		 * name of the notification
		 */
		public static final int notification_title = 0x7f05004d;
	}
	
	/**
	 * the themes used by the application
	 */
	public static final class style {
		/**
		 * the base theme used by the application
		 */
		public static final int AppBaseTheme = 0x7f060000;

		/**
		 * customization of the application theme
		 */
		public static final int AppTheme = 0x7f060001;
	}
	
	/**
	 * image resources
	 */
	public static final class drawable {
		/**
		 * application icon
		 */
		public static final int ic_launcher=0x7f020027;
	}
}

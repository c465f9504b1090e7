/*
 * Holds the fixed values that the application class passes to the shared library at startup: the
 * package name of the demo loop app, a Base64-encoded publisher public key and a salt. It also
 * holds a list of package names.
 */
package com.samsung.dct.consumerretailagent.h;

public class Constants {
	/**
	 * Base64 text of the publisher key. MainApp passes it unchanged to
	 * AppSettings.setBase64PublisherKey.
	 */
	public static final String BASE64_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjees8GL2JTFY4pECJBeQS4Kc26mIURcWn/L5nYrHjNcfxuhIe9j1c3CT2Lj+gaQ8evw9wHaH3uyDSCcYSZ+SR4gfIdsz/vmvAFSOQlRngcr2Gx2dwggRPk2eVY1uFkY0pDcmhhVtef8PGeXJX7KzotL41VktiY8CFv6HqzGvFyoNJLjVXqpqDXmXZ3ANcMObCHdUDFGws2reLc/L0k5Kz1x7Y8JN67poJvUxa68eRhBG0z+4zTwa+1/aMVgMPPSDBpnOUHdDaucm69SNiY5zECEB4Ars1wEGWSDlEcWLrFTGkqnmbwzZ6ktqwarXJ+rABBnENPzTSPVzZree0J+eFwIDAQAB";
	public static final String DEMO_LOOP_PKG_NAME = "com.samsung.retailexperience.h";
	/**
	 * A 20-byte array (16 + 4) handed as-is to AppSettings.setSalt. Changing its length or
	 * contents changes what the library receives.
	 */
	public static final byte[] SALT = new byte[] {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0
	};
    /**
     * Nineteen package names kept in one shared public array.
     */
    public static final String PREVENT_WIPE_APPS[] = {
        "com.samsung.accessory.FindMyPhoneProviderService",
        "com.samsung.accessory.saalarmprovider",
        "com.samsung.accessory.sacalendarprovider",
        "com.samsung.accessory.sacameratransferservice",
        "com.samsung.accessory.clocksettingsprovider",
        "com.samsung.accessory.safavsprovider",
        "com.samsung.accessory.sacontextprovider",
        "com.samsung.accessory.safiletransfer",
        "com.sec.android.fotaprovider",
        "com.samsung.accessory.salogprovider",
        "com.samsung.accessory.samusicprovider",
        "com.samsung.nsyncprovider",
        "com.samsung.accessory.sanotiprovider",
        "com.samsung.accessory.sapedometertransferservice",
        "com.samsung.svoiceprovider",
        "com.sec.android.weatherprovider",
        "com.samsung.accessory",
        "com.samsung.appcessory.callhandlerprovider",
        "com.samsung.accessory.savmprovider"
    };
}

package com.samsung.dct.sta.surveys;

/*
 * A container class to hold constants used throughout the surveys module.
 */
public class SurveyConstants {
	
	/**
	 * Shared by every class that reads it, so changing this value renames that label across the
	 * whole surveys module at once.
	 */
	public static final String TAG = "SurveysInt";
	
	/**
	 * The value is a single unbroken literal; the line break only sits before the opening quote,
	 * so no whitespace becomes part of the string.
	 */
	public static final String SERVER_KEY = 
		 "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuu/LUwkq/QQchE5HQSG/+xcg5x1vaYI2dyzmXXE88gFBMpnkXMJg3bq7da1lmYoC3Pn5RQg0vdrYqftLtiPgYp+7i+6aDddhY65vYQYVZG/8bqkt0d2gkGpbwUOUNxAKMzCohk9jt0fWfT8XE5T9/sRxF5O9nuO2/NDEA4QPPZ8pQwmSEE/viK3bs1BNY37qyJWnDb2ot5VVAA0sfTiHPA5YUlFTRjNjE2PlSP9OHb7EgFCTYtX4kHDtEgC4Dzoz6gpgZ8GAuHQUbUY2P7gQAVqq0Yp7/1rX2fUv9XNITrVkJueN58OIP+1PyYW6bPZhMKgRz0vFSj06hIo90yyuzwIDAQAB";
	
}

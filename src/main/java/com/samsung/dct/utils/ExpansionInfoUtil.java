/*
 * Reads public static fields of a class looked up by name once at load time, returning the
 * caller's default whenever the class or field cannot be read.
 */
package com.samsung.dct.utils;

/**
 * Java Reflection to access dct retailagent static field
 *
 */
public class ExpansionInfoUtil {

	private static final String TAG = "ExpansionInfoUtil";
	private static final String EXPANSION_INFO_CLASS_NAME = "com.samsung.dct.retailagent.ExpansionInfo";
	private static final Class expansionInfoClass;

	static {
		Class cl = null;
		// A missing class leaves expansionInfoClass null, and every later lookup then logs an
		// error and returns the default.
		try {
			cl = Class.forName(EXPANSION_INFO_CLASS_NAME);
		} catch (ClassNotFoundException e) {
		}
		expansionInfoClass = cl;
	}

	public static int getStaticInt(String fieldName, int defaultValue) {
		int value = defaultValue;
		if (expansionInfoClass == null) {
			Log.e(TAG, "can not find class: " + EXPANSION_INFO_CLASS_NAME);
		} else {
			try {
				value = expansionInfoClass.getField(fieldName).getInt(null);
			} catch (Exception e) {
				Log.e(TAG, "can not find field: " + fieldName);
			} 
		}
		return value;
	}
	
	public static String getStaticString(String fieldName, String defaultValue) {
		String value = defaultValue;
		if (expansionInfoClass == null) {
			Log.e(TAG, "can not find class: " + EXPANSION_INFO_CLASS_NAME);
		} else {
			try {
				// A field whose value is not a String makes the cast throw, which is caught and
				// yields the default; a field holding null returns null.
				value = (String) expansionInfoClass.getField(fieldName).get(null);
			} catch (Exception e) {
				Log.e(TAG, "can not find field: " + fieldName);
			} 
		}
		return value;
	}
	
}

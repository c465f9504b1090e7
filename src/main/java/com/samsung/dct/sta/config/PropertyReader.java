/*
 * Key lookup with a fallback value, plus a presence check for a key.
 */
package com.samsung.dct.sta.config;

public interface PropertyReader {
	/**
	 * Returns the value for key, or sysKey when no value is found.
	 */
	String getProperty(String key, String sysKey);
	boolean hasProperty(String key);
}

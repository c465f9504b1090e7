/*
 * Holds the full name of one custom permission as a string constant.
 */
package com.samsung.dct.retailagent.reporting.library;

public final class Manifest {
	public static final class permission {
		public static final String ACCESS="com.samsung.dct.sta.Wearables.ACCESS";
	}
}

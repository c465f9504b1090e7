/*
 * Declares the calls that start and stop writing device log into a ParcelFileDescriptor, plus a
 * shared line separator and an "MM-dd HH:mm:ss.SSS" timestamp format for implementations.
 */
package com.sec.analytics.data.collection;

import android.os.ParcelFileDescriptor;

import java.text.SimpleDateFormat;

/**
 * Collects device log into a file descriptor.
 */
public interface LogDataCollector {
	public static final String LINE_SEPARATOR = System.getProperty("line.separator");
	public static final SimpleDateFormat DATE_TIME_FORMATTER = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");

	public void startLogCollection(final ParcelFileDescriptor pfd);

	/**
	 * Stops log collection.
	 */
	public void stopLogCollection(final ParcelFileDescriptor pfd);
}

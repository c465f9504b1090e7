/*
 * Holds the fixed names that MAL manager storage uses. These are directory paths under the app's
 * internal files directory and under external storage, three table names with their column names,
 * and the kinds of stored report. Every member is a constant, so other classes read them directly
 * and nothing here holds state.
 */
package com.samsung.dct.sta.reporting.malmanager;

import android.os.Environment;

import com.samsung.dct.sta.LibraryAppBase;

import java.io.File;

public class MALManagerStorageDefs {

	// storage locations
	public static final String INTERNAL_FILES_DIR = LibraryAppBase.getAppContext().getFilesDir().getPath() + File.separator + "mal";
	/**
	 * The internal base path above is built in a static initializer from the application context.
	 * It and these subdirectories are fixed once the class is initialized, so that context must
	 * already give a files directory at first load.
	 */
	public static final String MALCOMMANDS_INTERNAL_DIR = INTERNAL_FILES_DIR + File.separator + "commands";
	public static final String MALDATA_DIR = INTERNAL_FILES_DIR + File.separator + "data";
	public static final String MALREPORTS_DIR = INTERNAL_FILES_DIR + File.separator + "reports";
	/**
	 * The external base directory name starts with a dot. The commands directory beneath it
	 * mirrors the internal commands directory.
	 */
	public static final String EXTERNAL_FILES_DIR = Environment.getExternalStorageDirectory() + File.separator + ".mal";
	public static final String MALCOMMANDS_EXTERNAL_DIR = EXTERNAL_FILES_DIR + File.separator + "commands";

	public static final String MALCOMMANDS_TABLE = "malcommands";
	public static final String MALDATA_TABLE = "maldata";
	public static final String MALREPORTS_TABLE = "malreports";

	/**
	 * Each table's key column is named _id, and the commands and data tables share the _mal_handle
	 * column name.
	 */
	public static final String MALCOMMANDS_ID = "_id";
	public static final String MALCOMMANDS_MAL_HANDLE = "_mal_handle";
	public static final String MALCOMMANDS_CODE = "_code";
	public static final String MALCOMMANDS_MIMETYPE = "_mimetype";
	public static final String MALCOMMANDS_INTERNAL_FILEPATH = "_internal_filepath";
	public static final String MALCOMMANDS_EXTERNAL_FILEPATH = "_external_filepath";

	public static final String MALDATA_ID = "_id";
	public static final String MALDATA_MAL_HANDLE = "_mal_handle";
	public static final String MALDATA_OUTPUT_FILEPATH = "_output_filepath";
	public static final String MALDATA_FILEPATH_A = "_filepath_A";
	public static final String MALDATA_FILEPATH_B = "_filepath_B";
	public static final String MALDATA_MIMETYPE = "_mimetype";

	public static final String MALREPORTS_ID = "_id";
	public static final String MALREPORTS_TYPE = "_type";
	public static final String MALREPORTS_FILEPATH = "_filepath";
	public static final String MALREPORTS_MIMETYPE = "_mimetype";

	/**
	 * Kinds of entry a report row can describe.
	 */
	public static enum MALREPORT_TYPE {
		COLLECTED_INFO,
		EVENT_INFO,
		CLIENT_RESPONSE,
		CLIENT_REQUEST
	}
}

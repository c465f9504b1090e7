/*
 * Removes stored MAL state on install, update or uninstall, by clearing table rows through the
 * content resolver and deleting directories from disk. The update and uninstall paths clear the
 * commands, data and reports tables before deleting both directories. The install path only
 * deletes the external directory. Session cleanup clears the reporting provider's rows and, on
 * update, first removes numbered files left in an old directory. A separate helper checks whether
 * text parses as JSON.
 */
package com.samsung.dct.sta.reporting.malmanager;

import android.content.Context;

import com.samsung.dct.sta.reporting.ReportingProvider;
import com.samsung.dct.sta.utils.Log;
import com.samsung.dct.sta.utils.NewFileUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MALManagerStorageUtils {
	private static final String LOG_TAG = "MALManagerStorageUtils";

	/**
	 * implementation of the cleanup on install
	 *
	 * @param context - the context
	 */
	public static void cleanupA2AllDataOnInstall(Context context, String internalDir, String externalDir) {
		Log.d(LOG_TAG, "cleanupA2AllDataOnInstall:");
		// Only the external directory is removed here; no table rows and no internal directory are
		// touched.
		NewFileUtils.deleteRecursive(externalDir);
	}

	/**
	 * implementation of the cleanup on update
	 *
	 * @param context - the context
	 */
	public static void cleanupA2AllDataOnUpdate(Context context, String internalDir, String externalDir) {
		Log.d(LOG_TAG, "cleanupA2AllDataOnUpdate:");
		// Table rows are cleared first, then the files under both directories are deleted.
		cleanupCommands(context);
		cleanupData(context);
		cleanupReports(context);
		NewFileUtils.deleteRecursive(internalDir);
		NewFileUtils.deleteRecursive(externalDir);
	}

	/**
	 * implementation of the cleanup on uninstall
	 *
	 * @param context - the context
	 */
	public static void cleanupA2AllDataOnUninstall(Context context, String internalDir, String externalDir) {
		Log.d(LOG_TAG, "cleanupA2AllDataOnUninstall:");
		cleanupCommands(context);
		cleanupData(context);
		cleanupReports(context);
		NewFileUtils.deleteRecursive(internalDir);
		NewFileUtils.deleteRecursive(externalDir);
	}

	public static void cleanupCommands(Context context) {
		Log.d(LOG_TAG, "cleanupCommands:");
		// Passing no selection and no arguments asks the provider to delete every row of the
		// table; the data, reports and sessions cleanups use the same pattern.
		context.getContentResolver().delete(MALManagerStorageProvider.MALCOMMANDS_CONTENT_URI, null, null);
	}

	public static void cleanupData(Context context) {
		Log.d(LOG_TAG, "cleanupData:");
		context.getContentResolver().delete(MALManagerStorageProvider.MALDATA_CONTENT_URI, null, null);
	}

	public static void cleanupReports(Context context) {
		Log.d(LOG_TAG, "cleanupReports:");
		context.getContentResolver().delete(MALManagerStorageProvider.MALREPORTS_CONTENT_URI, null, null);
	}

	/**
	 * implementation of the session cleanup on install
	 *
	 * @param context - the context
	 */
	public static void cleanupA1SessionDataOnInstall(Context context) {
		// Only logs; nothing is removed.
		Log.d(LOG_TAG, "cleanupA1SessionDataOnInstall:");
	}

	/**
	 * implementation of the session cleanup on update
	 *
	 * @param context - the context
	 */
	public static void cleanupA1SessionDataOnUpdate(Context context, String oldDir) {
		Log.d(LOG_TAG, "cleanupA1SessionDataOnUpdate:");
		// Orphan files in the old directory are deleted before the session rows are cleared.
		cleanupOrphanSessions(oldDir);
		cleanupSessions(context);
	}

	/**
	 * implementation of the session cleanup on uninstall
	 *
	 * @param context - the context
	 */
	public static void cleanupA1SessionDataOnUninstall(Context context) {
		Log.d(LOG_TAG, "cleanupA1SessionDataOnUninstall:");
		cleanupSessions(context);
	}

	public static void cleanupSessions(Context context) {
		Log.d(LOG_TAG, "cleanupSessions:");
		context.getContentResolver().delete(ReportingProvider.CONTENT_URI, null, null);
	}

	public static void cleanupOrphanSessions(String oldDir) {
		Log.d(LOG_TAG, "cleanupOrphanSessions: oldDir=" + oldDir);
		File oDir = new File(oldDir);
		File[] oFiles = oDir.listFiles();
		// listFiles returns null when the path is not a readable directory, and that case is
		// treated as nothing to clean.
		if (oFiles == null) {
			return;
		}
		for (File oFile : oFiles) {
			if (oFile.isFile() && oFile.canWrite()) {
				// A file is deleted only if it is a writable regular file whose name is non-empty
				// and parses as an int. For example, "42" and "-3" are deleted, while "42.tmp" or
				// a number too large for an int is kept.
				boolean isOrphan = (oFile.getName() != null) & (!oFile.getName().isEmpty());
				if(isOrphan) {
					// session files are named by a number
					try {
						Integer.parseInt(oFile.getName());
					} catch (Exception e) {
						isOrphan = false;
					}
					if(isOrphan) {
						Log.d(LOG_TAG, "cleanupOrphanSessions: delete " + oFile);
						NewFileUtils.deleteRecursive(oFile);
					}
				}
			}
		}
	}
	
	/**
	 * Tries a JSON object first and falls back to an array: {"a":1} and [1,2] both return true,
	 * and abc returns false.
	 */
	public static boolean isValidJSON(String jsonText){
		boolean ret = true;
		try {
			new JSONObject(jsonText);
		} catch(JSONException e) {
			try {
				new JSONArray(jsonText);
			} catch (JSONException e1) {
				ret = false;
			}
		}
		return ret;
	}
}

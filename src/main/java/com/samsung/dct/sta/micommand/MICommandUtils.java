/*
 * Static helpers that read and change device restriction policy through the
 * EnterpriseDeviceManager system service, and queue a report for delivery. The check methods
 * compare the current policy with a wanted state and return true when the policy cannot be read,
 * because the service is absent or a call throws. The manage and prepare methods return true only
 * when the service was found and every call returned normally. The is getters instead throw when
 * the service is missing. sendSpecialReport wraps command data in an MIEnvelope, serializes it
 * with Gson, inserts a row through the reports content provider, writes the JSON into that row and
 * then signals a handler; no state is kept between calls.
 */
package com.samsung.dct.sta.micommand;

import android.app.enterprise.EnterpriseDeviceManager;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.google.gson.Gson;
import com.samsung.dct.sta.micommand.model.MIEnvelope;
import com.samsung.dct.sta.reporting.malmanager.MALManagerStorageDefs;
import com.samsung.dct.sta.reporting.malmanager.MALManagerStorageProvider;
import com.samsung.dct.sta.utils.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

public class MICommandUtils {

	private static final String LOG_TAG = MICommandUtils.class.getSimpleName();
	
	/*
	 * Check if the factory reset policy already matches the requested state
	 */
	public static boolean checkFactoryResetPreconditions(Context context, boolean enableReset) {
		Log.d(LOG_TAG, "checkFactoryResetPreconditions: enableReset=" + enableReset);

		// Starts true, so a missing service or a thrown exception is reported as the policy
		// already matching.
		boolean result = true;
		try {
			final EnterpriseDeviceManager admin = (EnterpriseDeviceManager) context
					.getSystemService(EnterpriseDeviceManager.ENTERPRISE_POLICY_SERVICE);

			if (admin != null) {
				// Returns true only when the current setting equals the request; for example,
				// reset currently allowed (true) with enableReset false is a mismatch, so false is
				// returned.
				if (admin.getRestrictionPolicy().isFactoryResetAllowed() != enableReset) {
					result = false;
				} 
			}
		} catch (Exception x) {
			Log.e(LOG_TAG, "checkFactoryResetPreconditions: " + x);
		}

		return result;
	}
	
	public static boolean manageFactoryReset(Context context, boolean enableReset) {
		Log.d(LOG_TAG, "manageFactoryReset: enableReset=" + enableReset);

		// Starts false and becomes true only after allowFactoryReset returns without throwing, so
		// a missing service or a failed call gives false.
		boolean result = false;
		try {
			final EnterpriseDeviceManager admin = (EnterpriseDeviceManager) context
					.getSystemService(EnterpriseDeviceManager.ENTERPRISE_POLICY_SERVICE);

			if (admin != null) {
				admin.getRestrictionPolicy().allowFactoryReset(enableReset);
				result = true;
			}
		} catch (Exception x) {
			Log.e(LOG_TAG, "manageFactoryReset: " + x);
		}

		return result;
	}

	/**
	 * Unlike the check method, a missing service throws a plain Exception with no message, and
	 * anything the policy call throws reaches the caller.
	 */
	public static boolean isFactoryResetEnabled(Context context) throws Exception {
		Log.d(LOG_TAG, "isFactoryResetEnabled:");

		boolean result = false;
		
		final EnterpriseDeviceManager admin = (EnterpriseDeviceManager) context
				.getSystemService(EnterpriseDeviceManager.ENTERPRISE_POLICY_SERVICE);

		if (admin != null) {
			result = admin.getRestrictionPolicy().isFactoryResetAllowed();
		} else {
			throw new Exception();
		}

		return result;
	}
	
	/**
	 * Same contract as isFactoryResetEnabled, but it reads whether the admin can be removed.
	 */
	public static boolean isAdminRemovable(Context context) throws Exception {
		Log.d(LOG_TAG, "isAdminRemovable:");

		boolean result = false;
		
		final EnterpriseDeviceManager admin = (EnterpriseDeviceManager) context
				.getSystemService(EnterpriseDeviceManager.ENTERPRISE_POLICY_SERVICE);

		if (admin != null) {
			result = admin.getAdminRemovable();
		} else {
			throw new Exception();
		}

		return result;
	}

	/**
	 * Same contract again, but it asks the application policy about the given packageName rather
	 * than this app's own package.
	 */
	public static boolean isApplicationUninstallationEnabled(Context context, String packageName) throws Exception {
		Log.d(LOG_TAG, "isApplicationUninstallationEnabled: packageName=" + packageName);

		boolean result = false;
		
		final EnterpriseDeviceManager admin = (EnterpriseDeviceManager) context
				.getSystemService(EnterpriseDeviceManager.ENTERPRISE_POLICY_SERVICE);

		if (admin != null) {
			result = admin.getApplicationPolicy().getApplicationUninstallationEnabled(packageName);
		} else {
			throw new Exception();
		}

		return result;
	}
	
	/*
	 * Check if deactivation is possible
	 */
	public static boolean checkDeactivationPreconditions(Context context) {
		Log.d(LOG_TAG, "checkDeactivationPreconditions:");

		// Starts true, so deactivation counts as possible when the service is absent or a query
		// throws; either failed condition below turns it false.
		boolean result = true;
		try {
			final EnterpriseDeviceManager admin = (EnterpriseDeviceManager) context
					.getSystemService(EnterpriseDeviceManager.ENTERPRISE_POLICY_SERVICE);

			if (admin != null) {
				if (!admin.getAdminRemovable()) {
					result = false;
				}
				
				// Checks this app's own package, the same one that prepareDeactivation later makes
				// uninstallable.
				if (!admin.getApplicationPolicy().getApplicationUninstallationEnabled(context.getPackageName())) {
					result = false;
				}
			}
		} catch (Exception x) {
			Log.e(LOG_TAG, "checkDeactivationPreconditions: " + x);
		}

		return result;
	}

	/*
	 * Prepare deactivation
	 */
	public static boolean prepareDeactivation(Context context) {
		Log.d(LOG_TAG, "prepareDeactivation:");

		boolean result = false;
		try {
			final EnterpriseDeviceManager admin = (EnterpriseDeviceManager) context
					.getSystemService(EnterpriseDeviceManager.ENTERPRISE_POLICY_SERVICE);

			// Sets the two conditions that checkDeactivationPreconditions tests. If the second
			// call throws, result stays false even though the admin has already been made
			// removable.
			if (admin != null) {
				admin.setAdminRemovable(true);
				admin.getApplicationPolicy().setApplicationUninstallationEnabled(context.getPackageName());
				result = true;
			}
		} catch (Exception x) {
			Log.e(LOG_TAG, "prepareDeactivation: " + x);
		}

		return result;
	}


	/**
	 * Does nothing when reportData is null; otherwise the handler is signalled whether or not the
	 * row was stored.
	 */
	public static void sendSpecialReport(Context context, MIEnvelope.EnvelopeData reportData,
			MALManagerStorageDefs.MALREPORT_TYPE reportType,
			Handler a2MQTTReportHandler) {

		Log.d(LOG_TAG, "sendSpecialReport: reportData=" + reportData);
        if (reportData != null) {
            MIEnvelope envReportData = new MIEnvelope();
            // setData fills both the payload string (from toDataStr) and the type name (from
            // toType) of the envelope.
            envReportData.miEnvelope.setData(reportData);
            Log.d(LOG_TAG, "sendSpecialReport: envelope created");

            Gson gson = new Gson();
            String report = gson.toJson(envReportData);
            Log.d(LOG_TAG, "sendSpecialReport: json envelope created");

            if (report != null && !report.isEmpty()) {
                Log.d(LOG_TAG, "sendSpecialReport: creating report");

                ContentValues cv = new ContentValues();
                // The row's _type column holds the lowercased toString of reportType; the JSON
                // body is written separately, after the insert.
                cv.put("_type", reportType.toString().toLowerCase());

                // Use content provider in order to insert the report.
                Uri reportUri = context.getContentResolver().insert(
                        MALManagerStorageProvider.MALREPORTS_CONTENT_URI, cv);

                String reportId = null;
                if (reportUri != null) {
                    // Takes the second path segment of the returned uri as the row id; for a path
                    // like /reports/17 this gives "17".
                    reportId = reportUri.getPathSegments().get(1);
                }

                if (reportId != null) {
                    // Enter report content
                    try {
                        // Mode "rwt" opens for writing and truncates, so any earlier content of
                        // the row is replaced, not appended to.
                        OutputStream os = context.getContentResolver().openOutputStream(
                                reportUri,
                                "rwt");
                        // The finally block closes the stream even when write or flush throws.
                        try {
                            os.write(report.getBytes("UTF-8"));
                            os.flush();
                        } finally {
                            os.close();
                        }
                        Log.d(LOG_TAG, "sendSpecialReport: report content created");
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // A null handler skips the signal; otherwise an empty message with what = 4 is
                // sent, and its meaning is up to the handler's owner.
                if (a2MQTTReportHandler != null) {
                    a2MQTTReportHandler.sendEmptyMessage(4);
                    Log.d(LOG_TAG, "sendSpecialReport: initiated sending report ");
                }
            }
        }
	}
}

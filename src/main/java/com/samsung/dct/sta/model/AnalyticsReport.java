package com.samsung.dct.sta.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.location.Location;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.samsung.dct.sta.analytics.DiagCollector;
import com.samsung.dct.sta.reporting.ReportingProvider;
import com.samsung.dct.sta.reporting.model.AnalyticsReportInfo;
import com.samsung.dct.sta.reporting.model.AppInfo;
import com.samsung.dct.sta.reporting.model.ChangedAppsInfo;
import com.samsung.dct.sta.reporting.model.DeviceInfo;
import com.samsung.dct.sta.reporting.model.Position;
import com.samsung.dct.sta.reporting.model.SessionInfo;
import com.samsung.dct.sta.storage.RMSettings;
import com.samsung.dct.sta.utils.FailureLoggingUtils;
import com.samsung.dct.sta.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The analytics report: the stored sessions up to a session id, the diagnostics, the apps and
 * the app changes and report failures since the last report.
 */
public class AnalyticsReport extends AnalyticsReportInfo {

	private static final String CHANGED_APPS_PREFS = "packageRemoved";
	private static final String CHANGED_APPS_KEY = "package";

	/**
	 * @param sessionId last session to include, -1 for all
	 * @throws IOException when a session file cannot be read
	 */
	public static AnalyticsReport build(Context context, Location location, int sessionId) throws IOException {
		AnalyticsReport report = new AnalyticsReport();
		report.build();
		report.setChannel(RMSettings.getChannelName(context));
		report.setDeviceInfo(new DeviceInfo(context));
		if (location != null) {
			report.setPosition(new Position(location));
		}
		report.setSessionsInfo(readSessions(context, sessionId));

		AppInfo appInfo = new AppInfo();
		appInfo.setPackageName(context.getPackageName());
		List<AppInfo> apps = new ArrayList<AppInfo>();
		for (PackageInfo pi : context.getPackageManager().getInstalledPackages(0)) {
			AppInfo app = new AppInfo();
			app.setPackageName(pi.packageName);
			app.setAppVersion(pi.versionName);
			apps.add(app);
			if (pi.packageName.equals(context.getPackageName())) {
				appInfo.setAppVersion(pi.versionName);
			}
		}
		report.setAppInfo(appInfo);
		report.setApplications(apps.toArray(new AppInfo[apps.size()]));

		String changed = context.getSharedPreferences(CHANGED_APPS_PREFS, 0).getString(CHANGED_APPS_KEY, "[]");
		List<ChangedAppsInfo> changedApps = new Gson().fromJson(changed, new TypeToken<List<ChangedAppsInfo>>() {
		}.getType());
		report.setChangedAppsInfo(changedApps.toArray(new ChangedAppsInfo[changedApps.size()]));

		report.setDiagnostics(new DiagCollector(context).getDiagInfo());
		report.setReportCollectFailures(FailureLoggingUtils.getCollectionFailures(context));
		report.setReportStoreFailures(FailureLoggingUtils.getStorageFailures(context));
		report.setReportUploadFailures(FailureLoggingUtils.getUploadFailures(context));
		return report;
	}

	/**
	 * After a report is sent: the app changes it carried are not reported again.
	 */
	public static void updateSettings(Context context) {
		AnalyticsReportInfo.updateSettings(context);
		SharedPreferences.Editor editor = context.getSharedPreferences(CHANGED_APPS_PREFS, 0).edit();
		editor.remove(CHANGED_APPS_KEY);
		editor.commit();
	}

	private static SessionInfo[] readSessions(Context context, int sessionId) throws IOException {
		List<SessionInfo> sessions = new ArrayList<SessionInfo>();
		String where = sessionId != -1 ? ReportingProvider.KEY_ID + "<=?" : null;
		String[] whereArgs = sessionId != -1 ? new String[] { String.valueOf(sessionId) } : null;
		Cursor cursor = context.getContentResolver().query(ReportingProvider.CONTENT_URI,
				new String[] { ReportingProvider.KEY_DATA }, where, whereArgs, null);
		if (cursor == null) {
			return null;
		}
		try {
			Gson gson = new Gson();
			while (cursor.moveToNext()) {
				String path = cursor.getString(0);
				if (path == null || !new File(path).exists()) {
					throw new IOException("Missing session file " + path);
				}
				SessionInfo session = gson.fromJson(FileUtils.readFile(path), SessionInfo.class);
				if (session != null) {
					sessions.add(0, session);
				}
			}
		} finally {
			cursor.close();
		}
		return sessions.toArray(new SessionInfo[sessions.size()]);
	}
}

package com.samsung.dct.sta.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.samsung.dct.sta.analytics.AnalyticsHandlerThread;
import com.samsung.dct.sta.compliance.ComplianceIntentService;
import com.samsung.dct.sta.config.Config;
import com.samsung.dct.sta.expansion.StaDownloaderService;
import com.samsung.dct.sta.manager.AppRestoreManager;
import com.samsung.dct.sta.manager.FileRestoreManager;
import com.samsung.dct.sta.manager.HomeScreenRestoreManager;
import com.samsung.dct.sta.manager.MediaRestoreManager;
import com.samsung.dct.sta.manager.RestoreManager;
import com.samsung.dct.sta.manager.SettingRestoreManager;
import com.samsung.dct.sta.power.PowerOptimizer;
import com.samsung.dct.sta.reporting.ReportingConstants;
import com.samsung.dct.sta.storage.RMSettings;
import com.samsung.dct.utils.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Long-running service of the retail agent (started at boot and by the activities, bound through
 * IStaService). It holds the compliance alarm that starts ComplianceIntentService on the interval
 * kept in RMSettings, the restore managers (initManager when created, deinitManager when
 * destroyed), the power optimizer feeding the settings manager in power-save mode, and the
 * installers; the jobs run on a worker thread, in the order sent, when the service is started
 * with one of the ACTION_ intents: after activation and update (installBaseline), and at boot
 * (ACTION_RESTORE). When created it also asks for the expansion download.
 */
public class StaService extends Service {
	private static final String LOG_TAG = "StaService";

	public static final String ACTION_BACKUP = "com.samsung.dct.sta.service.action.BACKUP";
	/** Returns to the baseline, once one has been taken. */
	public static final String ACTION_RESTORE = "com.samsung.dct.sta.service.action.RESTORE";
	/** Default retail profile, then the demo app content of files/appcontent/appcontent.xml. */
	public static final String ACTION_INSTALL_CONTENT = "com.samsung.dct.sta.service.action.INSTALL_CONTENT";

	/** Key that DetailedSettingsActivity writes, in milliseconds. */
	public static final String COMPLIANCE_INTERVAL = "compliance_interval";
	/** The 6 h that DetailedSettingsActivity shows when no interval is stored. */
	public static final int DEFAULT_COMPLIANCE_INTERVAL = 6 * 60 * 60 * 1000;

	private final List<RestoreManager> managers = new ArrayList<RestoreManager>();
	private PowerOptimizer powerOptimizer;
	private HandlerThread workerThread;
	private Handler worker;
	private AnalyticsHandlerThread analytics;

	private final IStaService.Stub binder = new IStaService.Stub() {
		@Override
		public void startComplianceMonitoring() {
			StaService.this.startComplianceMonitoring();
		}

		@Override
		public void resetComplianceAlram() {
			StaService.this.resetComplianceAlram();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		workerThread = new HandlerThread(LOG_TAG);
		workerThread.start();
		worker = new Handler(workerThread.getLooper());

		// files/sta, where the managers keep their lists
		getFileStreamPath("sta").mkdirs();
		Config config = Config.instance(this);
		SettingRestoreManager settingManager = new SettingRestoreManager(this);
		managers.add(new AppRestoreManager(this));
		managers.add(new FileRestoreManager(this,
				Environment.getExternalStorageDirectory().getAbsolutePath()));
		if (config.USE_RESET_HOME_SCREEN) {
			managers.add(new HomeScreenRestoreManager(this));
		}
		if (config.USE_DELETE_MEDIA_FILES) {
			managers.add(new MediaRestoreManager(this));
		}
		managers.add(settingManager);
		powerOptimizer = new PowerOptimizer(this, settingManager);
		powerOptimizer.setPowerSaveMode(true);
		try {
			DownloaderClientMarshaller.startDownloadServiceIfRequired(this, new Intent(), StaDownloaderService.class);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(LOG_TAG, "expansion download not started", e);
		}
		analytics = new AnalyticsHandlerThread(this);
		analytics.start();
		analytics.getHandler().sendEmptyMessage(AnalyticsHandlerThread.START_LOG_COLLECTION);

		worker.post(new Runnable() {
			@Override
			public void run() {
				for (RestoreManager manager : managers) {
					try {
						manager.initManager();
					} catch (Exception e) {
						Log.e(LOG_TAG, "initManager failed: " + manager.getClass().getSimpleName(), e);
					}
				}
			}
		});
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null && intent.getAction() != null) {
			worker.post(new Runnable() {
				@Override
				public void run() {
					runJob(intent);
				}
			});
		}
		return START_STICKY;
	}

	/** Default profile and demo content, then the baseline that the restores return to. */
	public static void installBaseline(Context context) {
		for (String action : new String[] {ACTION_INSTALL_CONTENT, ACTION_BACKUP}) {
			context.startService(new Intent(action).setClass(context, StaService.class));
		}
	}

	void runJob(Intent intent) {
		String action = intent.getAction();
		Log.d(LOG_TAG, "job: " + action);
		if (ACTION_RESTORE.equals(action)
				&& !new File(getFileStreamPath("sta"), "optimal_app.xml").exists()) {
			Log.d(LOG_TAG, "no baseline taken: nothing to restore");
		} else if (ACTION_BACKUP.equals(action) || ACTION_RESTORE.equals(action)) {
			boolean backup = ACTION_BACKUP.equals(action);
			for (RestoreManager manager : managers) {
				try {
					if (backup) {
						manager.onBackup();
					} else {
						manager.onRestore();
					}
				} catch (Exception e) {
					Log.e(LOG_TAG, action + " failed: " + manager.getClass().getSimpleName(), e);
				}
			}
		} else if (ACTION_INSTALL_CONTENT.equals(action)) {
			if (DefaultProfileInstaller.install(this)) {
				new RetailAppContentInstaller(this).install();
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		worker.post(new Runnable() {
			@Override
			public void run() {
				for (RestoreManager manager : managers) {
					try {
						manager.deinitManager();
					} catch (Exception e) {
						Log.e(LOG_TAG, "deinitManager failed: " + manager.getClass().getSimpleName(), e);
					}
				}
			}
		});
		workerThread.quitSafely();
		powerOptimizer.release();
		analytics.getHandler().sendEmptyMessage(AnalyticsHandlerThread.STOP_LOG_COLLECTION);
		analytics.quitSafely();
		super.onDestroy();
	}

	/**
	 * Repeating alarm that starts ComplianceIntentService with a compliance report request, first
	 * one interval from now. Setting it again replaces the earlier alarm.
	 */
	void startComplianceMonitoring() {
		int interval = RMSettings.getInstance(this).getSettingAsInteger(COMPLIANCE_INTERVAL);
		if (interval <= 0) {
			interval = DEFAULT_COMPLIANCE_INTERVAL;
		}
		Log.d(LOG_TAG, "compliance interval: " + interval);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + interval, interval, getComplianceIntent());
	}

	void resetComplianceAlram() {
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.cancel(getComplianceIntent());
		startComplianceMonitoring();
	}

	private PendingIntent getComplianceIntent() {
		Intent intent = new Intent(this, ComplianceIntentService.class);
		intent.putExtra(ReportingConstants.EXTRA_REPORT_TYPE, ReportingConstants.ReportType.COMPLIANCE);
		return PendingIntent.getService(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}

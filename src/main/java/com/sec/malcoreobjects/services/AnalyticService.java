package com.sec.malcoreobjects.services;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Binder;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sec.malcoreobjects.MALConfiguration;
import com.sec.malcoreobjects.MALProfile;
import com.sec.malcoreobjects.cbo.CallBackObject;
import com.sec.malcoreobjects.cbo.CallbackConstants;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The analytics core as a service: runs the profiles of a MAL configuration file on their
 * schedule, samples their data points and hands data, status and errors to the callbacks.
 * The core needs the MAL package on the device.
 */
public abstract class AnalyticService extends Service {

	public static final String MAL_PACKAGE_NAME = "com.sec.android.mal";

	/** schedule times in the configuration file, UTC */
	private static final String SCHEDULE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	private static final String SAMPLE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
	private static final long SAMPLING_INTERVAL = 60000; // msec

	public interface AnalyticsInitResults {
		void onResults(boolean success);
	}

	public class AnalyticsServiceBinder extends Binder {
		public AnalyticService getService() {
			return AnalyticService.this;
		}
	}

	private final IBinder mBinder = new AnalyticsServiceBinder();
	private HandlerThread mCoreThread;
	private Handler mCore;
	private AnalyticDataCallBack mDataCallBack;
	private AnalyticStatusCallBack mStatusCallBack;
	private AnalyticErrorCallBack mErrorCallBack;
	private final Map<String, RunningProfile> mProfiles = new ConcurrentHashMap<String, RunningProfile>();

	private static class RunningProfile {
		final String handle;
		final String configFile;
		final String profileName;
		final String outputFile;

		RunningProfile(String handle, String configFile, String profileName, String outputFile) {
			this.handle = handle;
			this.configFile = configFile;
			this.profileName = profileName;
			this.outputFile = outputFile;
		}
	}

	public abstract void onAnalyticError();

	public abstract void onAnalyticReady();

	/**
	 * Called once a profile is queued, with the handle that all its callbacks carry.
	 */
	public void profileEnqueued(String handle, String configFile, String profileName) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		if (mCoreThread != null) {
			mCoreThread.quitSafely();
		}
		mCoreThread = null;
		mCore = null;
		super.onDestroy();
	}

	/**
	 * Starts the core; the result arrives on the core's thread, after onAnalyticReady or
	 * onAnalyticError.
	 */
	public synchronized void initAnalytics(final AnalyticsInitResults results) {
		if (mCoreThread == null) {
			mCoreThread = new HandlerThread("AnalyticCore");
			mCoreThread.start();
			mCore = new Handler(mCoreThread.getLooper());
		}
		mCore.post(new Runnable() {
			@Override
			public void run() {
				boolean ready = isMALInstalled();
				if (ready) {
					onAnalyticReady();
				} else {
					onAnalyticError();
				}
				if (results != null) {
					results.onResults(ready);
				}
			}
		});
	}

	public void setupCallBacks(AnalyticDataCallBack dataCallBack, AnalyticStatusCallBack statusCallBack,
			AnalyticErrorCallBack errorCallBack) {
		mDataCallBack = dataCallBack;
		mStatusCallBack = statusCallBack;
		mErrorCallBack = errorCallBack;
	}

	/**
	 * Queues the profile of the configuration file; it runs from its start time to its end time,
	 * or until stopped. Samples are also appended to outputFile when one is given.
	 */
	public boolean startProfile(String configFile, String profileName, String outputFile) {
		Handler core = mCore;
		if (core == null || configFile == null || profileName == null) {
			return false;
		}
		final RunningProfile rp = new RunningProfile(UUID.randomUUID().toString(), configFile, profileName, outputFile);
		mProfiles.put(rp.handle, rp);
		profileEnqueued(rp.handle, configFile, profileName);
		core.post(new Runnable() {
			@Override
			public void run() {
				schedule(rp);
			}
		});
		return true;
	}

	public boolean stopProfile(String handle) {
		RunningProfile rp = (handle == null) ? null : mProfiles.remove(handle);
		if (rp == null) {
			return false;
		}
		// a stopped core sends no status
		Handler core = mCore;
		if (core != null) {
			core.removeCallbacksAndMessages(rp);
			status(rp, CallbackConstants.STATUS_CANCELLED, "profile cancelled");
		}
		return true;
	}

	private void schedule(final RunningProfile rp) {
		MALProfile.Profile profile = readProfile(rp);
		if (profile == null || profile.schedule == null) {
			finish(rp, CallbackConstants.ERROR_INVALID_PROFILE, "profile not found in configuration");
			return;
		}
		Date start = parseTime(profile.schedule.startTime);
		Date end = parseTime(profile.schedule.endTime);
		long now = System.currentTimeMillis();
		if (end != null && end.getTime() <= now) {
			finish(rp, CallbackConstants.ERROR_NOT_STARTED, "profile schedule already over");
			return;
		}
		final MALProfile.Profile p = profile;
		long startDelay = (start == null) ? 0 : Math.max(0, start.getTime() - now);
		long uptime = SystemClock.uptimeMillis();
		Handler core = mCore;
		if (core == null) {
			return;
		}
		core.postAtTime(new Runnable() {
			@Override
			public void run() {
				if (mProfiles.containsKey(rp.handle)) {
					status(rp, CallbackConstants.STATUS_STARTED, "profiling started");
					sample(rp, p);
				}
			}
		}, rp, uptime + startDelay);
		if (end != null) {
			core.postAtTime(new Runnable() {
				@Override
				public void run() {
					finish(rp, CallbackConstants.ERROR_FINISHED, "profile finished");
				}
			}, rp, uptime + (end.getTime() - now));
		}
	}

	private void sample(final RunningProfile rp, final MALProfile.Profile profile) {
		if (!mProfiles.containsKey(rp.handle)) {
			return;
		}
		JsonObject record = new JsonObject();
		record.addProperty("timestamp", new SimpleDateFormat(SAMPLE_TIME_FORMAT, Locale.US).format(new Date()));
		if (profile.data_points != null) {
			for (JsonElement dataPoint : profile.data_points) {
				String name = dataPointName(dataPoint);
				if (name != null) {
					record.add(name, readDataPoint(name));
				}
			}
		}
		String message = record.toString();
		if (rp.outputFile != null) {
			try {
				Writer w = new FileWriter(rp.outputFile, true);
				try {
					w.write(message + "\n");
				} finally {
					w.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		AnalyticDataCallBack cb = mDataCallBack;
		if (cb != null) {
			cb.onDataAvailable(rp.handle, CallbackConstants.toCoreData(
					new CallBackObject(CallbackConstants.DATA, message, rp.configFile, rp.profileName)));
		}
		Handler core = mCore;
		if (core != null) {
			core.postAtTime(new Runnable() {
				@Override
				public void run() {
					sample(rp, profile);
				}
			}, rp, SystemClock.uptimeMillis() + SAMPLING_INTERVAL);
		}
	}

	private void finish(RunningProfile rp, int errorType, String message) {
		if (mProfiles.remove(rp.handle) == null) {
			return;
		}
		Handler core = mCore;
		if (core != null) {
			core.removeCallbacksAndMessages(rp);
		}
		AnalyticErrorCallBack cb = mErrorCallBack;
		if (cb != null) {
			cb.onError(rp.handle, new CallBackObject(errorType, message, rp.configFile, rp.profileName));
		}
	}

	private void status(RunningProfile rp, int type, String message) {
		AnalyticStatusCallBack cb = mStatusCallBack;
		if (cb != null) {
			cb.onStatusUpdate(rp.handle, new CallBackObject(type, message, rp.configFile, rp.profileName));
		}
	}

	private static MALProfile.Profile readProfile(RunningProfile rp) {
		try {
			Reader r = new FileReader(rp.configFile);
			MALConfiguration config;
			try {
				config = MALConfiguration.init(r);
			} finally {
				r.close();
			}
			for (int i = 0; config != null && i < config.getProfileCount(); i++) {
				MALProfile profile = config.getProfile(i);
				if (profile != null && profile.profile != null && rp.profileName.equals(profile.profile.name)) {
					return profile.profile;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static Date parseTime(String time) {
		if (time == null || time.isEmpty()) {
			return null;
		}
		DateFormat df = new SimpleDateFormat(SCHEDULE_TIME_FORMAT, Locale.US);
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return df.parse(time);
		} catch (ParseException e) {
			return null;
		}
	}

	private static String dataPointName(JsonElement dataPoint) {
		if (dataPoint == null) {
			return null;
		}
		if (dataPoint.isJsonPrimitive()) {
			return dataPoint.getAsString();
		}
		if (dataPoint.isJsonObject() && dataPoint.getAsJsonObject().has("name")) {
			return dataPoint.getAsJsonObject().get("name").getAsString();
		}
		return null;
	}

	/**
	 * The current value of a data point; null for one the core does not know.
	 */
	private JsonElement readDataPoint(String name) {
		if (name.equals("battery")) {
			Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			int scale = (battery == null) ? -1 : battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			if (scale > 0) {
				return new JsonPrimitive(battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / scale);
			}
		} else if (name.equals("memory")) {
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);
			return new JsonPrimitive(mi.availMem);
		} else if (name.equals("storage")) {
			return new JsonPrimitive(getFilesDir().getUsableSpace());
		} else if (name.equals("network")) {
			NetworkInfo ni = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			String type = (ni != null && ni.isConnected()) ? ni.getTypeName() : "none";
			return (type == null) ? JsonNull.INSTANCE : new JsonPrimitive(type);
		} else if (name.equals("traffic")) {
			return new JsonPrimitive(TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes());
		}
		return JsonNull.INSTANCE;
	}

	private boolean isMALInstalled() {
		try {
			getPackageManager().getPackageInfo(MAL_PACKAGE_NAME, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}

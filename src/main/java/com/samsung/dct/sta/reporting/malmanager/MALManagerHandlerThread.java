/*
 * Runs a looper thread that binds to the MAL analytics service and accepts profile commands as
 * JSON strings. It stores each command through a content provider, hands it to the service for
 * profiling, and turns the collected data into reports for an MQTT report handler. All work goes
 * through mHandler: outside callers post CMD_* messages, the service posts back enqueued, started,
 * not-started and finished events, and internal steps post more messages, often delayed, to the
 * same handler. The shared state is mServiceRunning, mMalService and mProfileMonitors. start()
 * must run before getHandler() returns a usable handler.
 */
package com.samsung.dct.sta.reporting.malmanager;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.samsung.dct.sta.helper.RTHandler;
import com.samsung.dct.sta.reporting.mqtt.A2MQTTReportHandlerThread;
import com.samsung.dct.sta.reporting.mqtt.MQTTConfigUtils;
import com.samsung.dct.sta.utils.ExtInstallationUtils;
import com.samsung.dct.sta.utils.FileUtils;
import com.samsung.dct.sta.utils.Log;
import com.samsung.dct.sta.utils.NewFileUtils;
import com.sec.malcoreobjects.MALConfiguration;
import com.sec.malcoreobjects.MALProfile;
import com.sec.malcoreobjects.services.AnalyticService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This class starts and handles the MAL service
 * and stores the received MAL commands (profiles).
 */
public class MALManagerHandlerThread extends HandlerThread {

	private static final String LOG_TAG = "MALManagerHandlerThread";

	/**
	 * startCore binds only when this package appears in the installed asset package list and the
	 * package manager also resolves it.
	 */
	public static final String MAL_SERVICE_PACKAGE_NAME = "com.sec.android.mal";
	
	// commands to handler
	public static final int CMD_START_CORE = 1;
	public static final int CMD_STOP_CORE = 2;
	public static final int CMD_MONITOR_PROCESS_INCOMING_COMMAND = 3;
	public static final int CMD_MONITOR_START_COMMAND = 4;
	public static final int CMD_MONITOR_STOP_COMMAND = 5;
	public static final int CMD_REPORT_GENERATE = 6;
	public static final int CMD_REPORT_START_SESSION = 7;
	public static final int CMD_REPORT_STOP_SESSION = 8;
	public static final int CMD_REPORT_PROFILE_EVENT = 9;
	public static final int CMD_MAL_PROFILE_ENQUEUED = 10;
	public static final int CMD_MAL_PROFILING_STARTED = 11;
	public static final int CMD_MAL_PROFILING_NOT_STARTED = 12;
	public static final int CMD_MAL_PROFILE_FINISHED = 13;
	/**
	 * Not public; the handler posts this to itself when a command arrives and no bound service
	 * reference exists.
	 */
	private static final int CMD_RESTART_CORE = 14;
	/**
	 * Posted only from inside this class, so the call into the service runs as its own queued
	 * step. It may be delayed until the profile's start time.
	 */
	private static final int CMD_INT_START_COMMAND_ON_MAL = 20;
	private static final int CMD_INT_STOP_COMMAND_ON_MAL = 21;
	
	// constants
	private static final int PROFILE_START_WAITING_INTERVAL = 30;	// seconds
	/**
	 * loadCommand raises any positive reporting interval below this to 60 seconds, so 15 becomes
	 * 60. Zero or negative intervals are kept and mean no periodic segment reports.
	 */
	private static final int MIN_PROFILE_REPORTING_INTERVAL = 60;	// seconds
	/**
	 * createCommand wraps one serialized profile between this prefix and MALCONFIG_SUFFIX, so a
	 * stored command parses as a configuration holding one profile. fixReport reuses the suffix to
	 * close a data file's array and object.
	 */
	private static final String MALCONFIG_PREFIX = "{\"malConfig\":[";
	private static final String MALCONFIG_SUFFIX = "]}";
	private static final String ALL_PROFILES = "***";
	/**
	 * A profile name starting with "--" is ignored. One starting with a single "-" asks to remove
	 * the command stored under the rest of the name. "-***" after trimming removes every command.
	 */
	private static final String PREFIX_IGNORE_COMMAND = "--";
	private static final String PREFIX_REMOVE_COMMAND = "-";
	private static final String REMOVE_ALL_COMMANDS = PREFIX_REMOVE_COMMAND + ALL_PROFILES;
	/**
	 * Used as the profile name in event reports when no usable name is available.
	 */
	private static final String NO_PROFILE = "n/a";
	
	/**
	 * Each value's name, lowercased, becomes the "status" string of an event report;
	 * PROFILE_STORED becomes "profile_stored".
	 */
	public enum EVENT_INFO_TYPE {
		PROFILE_STORED,
		PROFILE_NOT_STORED,
		PROFILE_ALREADY_EXISTS,
		PROFILING_STARTED,
		PROFILING_NOT_STARTED,
		PROFILE_FINISHED,
		PROFILE_REMOVED,
		PROFILE_NOT_EXISTS,
		MAL_SERVICE_NOT_RUNNING
	}

	/**
	 * Chosen in handleMonitorProcessIncomingCommand from the profile name prefix; ADD is the
	 * default when no prefix matches.
	 */
	private enum REQUEST_TYPE {
		ADD,
		REMOVE,
		IGNORE
	}

	// MAL service
	private boolean mServiceRunning = false;
	private ServiceConnection mServiceConnection;
	private MALService mMalService;
	private AnalyticService.AnalyticsInitResults mInitResults;
	private Handler mA2MQTTReportHandler;
	/**
	 * Created in start(); stays null until the thread has been started.
	 */
	private RTHandler mHandler;
	private Context mContext;

	// profile monitors
	private final Object mProfileMonitorsLock = new Object();
	/**
	 * Maps command id to the monitor of a command that has been loaded, given a data file and
	 * scheduled on the service. The lock exists because ServiceConnection and init callbacks clear
	 * the map from outside the handler thread, while handler code reads and writes it.
	 */
	private final HashMap<String, MALProfileMonitor> mProfileMonitors;

	
	/**
	 * Only builds the callbacks and empty state. No binding happens until a CMD_START_CORE message
	 * is handled.
	 */
	public MALManagerHandlerThread(String name, Context context) {
		super(name);
		Log.d(LOG_TAG, "Create MALManagerHandlerThread");

		mServiceConnection = new ServiceConnection() {
			
			// Drops any monitors from a previous connection and casts the binder to get the
			// MALService instance. It then starts asynchronous initialization; mServiceRunning
			// stays false until mInitResults reports success.
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				Log.d(LOG_TAG, "ServiceConnection:onServiceConnected");
				clearProfileMonitors();
				mServiceRunning = false;
				mMalService = (MALService)((AnalyticService.AnalyticsServiceBinder)service).getService();
				mMalService.initAnalytics(mInitResults);
			}
		
			@Override
			public void onServiceDisconnected(ComponentName name) {
				Log.d(LOG_TAG, "ServiceConnection:onServiceDisconnected");
				mMalService = null;
				clearProfileMonitors();
				mServiceRunning = false;
			}
		};
		
		mInitResults = new AnalyticService.AnalyticsInitResults() {

			// On success, hands the service mHandler so it can post CMD_MAL_* events back, then
			// reloads every stored command through startAllCommands, which sets mServiceRunning.
			// On failure the service reference is dropped, so the next incoming command goes down
			// the restart path.
			@Override public void onResults(boolean success) {
				Log.d(LOG_TAG, "AnalyticsInitResults:onResults: " + success);
				if (success) {
					mMalService.setMALManagerHandler(mHandler);
					clearProfileMonitors();
					mServiceRunning = false;
					startAllCommands();
				}
				else {
					mMalService = null;
					clearProfileMonitors();
					mServiceRunning = false;
				}
			}
		};
		
	    // mServiceRunning becomes true only inside startAllCommands after a successful init.
	    // Start, stop, connect, disconnect and every init result reset it to false.
	    mServiceRunning = false;
	    
	    mContext = context;
	    mMalService = null;
	    mA2MQTTReportHandler = null;
	    
	    mProfileMonitors = new HashMap<String, MALProfileMonitor>();
    }

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.HandlerThread#start()
	 */
	@Override
	public synchronized void start() {
		// super.start() must come first, because getLooper() waits for the thread's looper, which
		// the handler below is bound to.
		super.start();
		Log.d(LOG_TAG, "start");

		mHandler = new RTHandler(MALManagerHandlerThread.class.getName(), mContext, getLooper(), true) {

			// Dispatches every command on this thread, so handler code runs one message at a time,
			// in posting order for undelayed messages.
			@Override
			public void handleMessageAwake(Message msg) {
				if (msg == null) {
					Log.e(LOG_TAG, "mHandler.handleMessage: received null message");
				}
				else {
					Log.d(LOG_TAG, "mHandler.handleMessages: what=" + msg.what +
									" arg1=" + msg.arg1 + " arg2=" + msg.arg2 +
									" obj=" + msg.obj + " data=" + msg.getData());
	
					switch (msg.what) {
						// A non-null service with the flag still false means binding or
						// initialization is in progress, so only a missing reference leads to a
						// new bind.
						case CMD_START_CORE: {
							if (mMalService != null) {
								if (mServiceRunning) {
									Log.e(LOG_TAG, "mHandler.handleMessage: MALService already started");
								}
								else {
									Log.e(LOG_TAG, "mHandler.handleMessage: MALService currently starting or stopping");
								}
							}
							else {
								startCore();
							}
							break;
						}
	
						case CMD_STOP_CORE: {
							if (!mServiceRunning) {
								Log.e(LOG_TAG, "mHandler.handleMessage: MALService not running");
							}
							else {
								stopCore();
							}
							break;
						}
	
						case CMD_RESTART_CORE: {
							restartCore();
							break;
						}
						
						// The trimmed string "-***" clears everything. The forced path deletes
						// stored state directly when no ready service exists; otherwise each
						// command is stopped through the service. Other strings are still parsed
						// and saved when the service is not ready; their start messages are then
						// dropped by CMD_MONITOR_START_COMMAND, but startAllCommands reloads them
						// from storage once init succeeds.
						case CMD_MONITOR_PROCESS_INCOMING_COMMAND: {
							String commandStr = null;
							if (msg.obj != null && msg.obj instanceof String) {
								commandStr = (String)msg.obj;
							}
							if (commandStr == null || commandStr.isEmpty()) {
								Log.e(LOG_TAG, "mHandler.handleMessage: invalid command string");
							}
							else {
								if (commandStr.trim().equals(REMOVE_ALL_COMMANDS)) {
									if (!mServiceRunning) {
										handleMonitorForcefullyRemoveAllCommands();
										Log.d(LOG_TAG, "mHandler.handleMessage: all commands forcefully removed");
									}
									else if (mMalService == null) {
										handleMonitorForcefullyRemoveAllCommands();
										Log.d(LOG_TAG, "mHandler.handleMessage: all commands forcefully removed");
									}
									else {
										handleMonitorRemoveAllCommands();
										Log.d(LOG_TAG, "mHandler.handleMessage: all commands normally removed");
									}
								}
								else if (!mServiceRunning) {
									reportProfileEvent(
										Calendar.getInstance().getTimeInMillis(), 
										NO_PROFILE, 
										EVENT_INFO_TYPE.MAL_SERVICE_NOT_RUNNING);
									// Bound but not initialized: rerun initialization on the same
									// service instead of rebinding.
									if (mMalService != null) {
										mMalService.initAnalytics(mInitResults);
										Log.e(LOG_TAG, "mHandler.handleMessage: MALService not running - reinitializing");
									}
									else {
										// Queued ahead of the start messages that
										// handleMonitorProcessIncomingCommand posts, so the
										// restart runs first.
										mHandler.sendEmptyMessage(CMD_RESTART_CORE);
										Log.e(LOG_TAG, "mHandler.handleMessage: MALService not running - restarting");
									}
									handleMonitorProcessIncomingCommand(commandStr);
								}
								else if (mMalService == null) {
									reportProfileEvent(
										Calendar.getInstance().getTimeInMillis(), 
										NO_PROFILE, 
										EVENT_INFO_TYPE.MAL_SERVICE_NOT_RUNNING);
									Log.e(LOG_TAG, "mHandler.handleMessage: MALService not running - restarting");
									mHandler.sendEmptyMessage(CMD_RESTART_CORE);
									handleMonitorProcessIncomingCommand(commandStr);
								}
								else {
									Log.d(LOG_TAG, "mHandler.handleMessage: incoming command processed");
									handleMonitorProcessIncomingCommand(commandStr);
								}
							}
	
							break;
						}
	
						case CMD_MONITOR_START_COMMAND: {
							if (!mServiceRunning) {
								Log.e(LOG_TAG, "mHandler.handleMessage: MALService not running");
							}
							else if (mMalService == null) {
								Log.e(LOG_TAG, "mHandler.handleMessage: MALService not running");
							}
							else {
								String commandId = null;
								if (msg.obj != null && msg.obj instanceof String) {
									commandId = (String)msg.obj;
								}
								if (commandId == null) {
									Log.e(LOG_TAG, "mHandler.handleMessage: invalid command id");
								}
								else {
									handleMonitorStartCommand(commandId);
									Log.d(LOG_TAG, "mHandler.handleMessage: command started");
								}
							}
	
							break;
						}
	
						case CMD_MONITOR_STOP_COMMAND: {
							if (!mServiceRunning) {
								Log.e(LOG_TAG, "mHandler.handleMessage: MALService not running");
							}
							else if (mMalService == null) {
								Log.e(LOG_TAG, "mHandler.handleMessage: MALService not running");
							}
							else {
								String commandId = null;
								if (msg.obj != null && msg.obj instanceof String) {
									commandId = (String)msg.obj;
								}
								if (commandId == null) {
									Log.e(LOG_TAG, "mHandler.handleMessage: invalid command id");
								}
								else {
									handleMonitorStopCommand(commandId);
									Log.d(LOG_TAG, "mHandler.handleMessage: command stopped");
								}
							}
	
							break;
						}
	
						// Flushes the current data segment to a report and schedules the next run
						// at the next interval boundary from the profile start. A message for a
						// command whose monitor has since been removed finds no monitor and does
						// nothing, which ends the chain.
						case CMD_REPORT_GENERATE: {
							if (msg.obj != null && msg.obj instanceof String) {
								String commandId = (String)msg.obj;
								MALProfileMonitor profileMonitor = null;
								if (commandId != null) {
									profileMonitor = getProfileMonitor(commandId);
								}
								if (profileMonitor != null) {
									handleReportGenerate(profileMonitor.getDataId(), profileMonitor.getProfileName(), Calendar.getInstance(), true);
									Log.d(LOG_TAG, "mHandler.handleMessage: report generated");
									if (profileMonitor.getProfileReportingInterval() > 0) {
										Message intMsg = mHandler.obtainMessage(CMD_REPORT_GENERATE, commandId);
										// The interval is held in seconds; here it is turned into
										// milliseconds, so 60 becomes 60000.
										long remainingSegmentTime = getRemainingSegmentTime(
												profileMonitor.getProfileStartTime(), profileMonitor.getProfileReportingInterval() * 1000);
										mHandler.sendRTMessageDelayed(intMsg, remainingSegmentTime);
										Log.d(LOG_TAG, "mHandler.handleMessage: report generation rescheduled in " +
														(remainingSegmentTime / 1000) + "s");
									}
								}
							}
							else {
								Log.e(LOG_TAG, "mHandler.handleMessage: invalid command id");
							}
							
							break;
						}
	
						// msg.obj must be a Date; any other object is only logged.
						case CMD_REPORT_START_SESSION: {
							if (msg.obj != null && msg.obj instanceof Date) {
								Date startTime = (Date)msg.obj;
								handleReportStatusSession(startTime, true);
								Log.d(LOG_TAG, "mHandler.handleMessage: session report generated");
							}
							else {
								Log.e(LOG_TAG, "mHandler.handleMessage: invalid start time");
							}
							
							break;
						}

						case CMD_REPORT_STOP_SESSION: {
							if (msg.obj != null && msg.obj instanceof Date) {
								Date stopTime = (Date)msg.obj;
								handleReportStatusSession(stopTime, false);
								Log.d(LOG_TAG, "mHandler.handleMessage: session report generated");
							}
							else {
								Log.e(LOG_TAG, "mHandler.handleMessage: invalid stop time");
							}
							
							break;
						}
	
						// Bundle.getLong returns 0 for a missing key, so the timestamp is non-null
						// whenever the bundle exists. In practice only the two strings gate this
						// branch.
						case CMD_REPORT_PROFILE_EVENT: {
							Bundle data = msg.getData();
							String profileName = null;
							String event = null;
							Long timestamp = null;
							if (data != null) {
								profileName = data.getString("profileName");
								event = data.getString("event");
								timestamp = data.getLong("timestamp");
							}
							if (profileName != null && !profileName.isEmpty() && 
								event != null && !event.isEmpty() && 
								timestamp != null) {
								handleReportProfileEvent(timestamp, profileName, event);
							}
							else {
								Log.e(LOG_TAG, "mHandler.handleMessage: invalid profile info or event");
							}
							
							break;
						}
	
						// Events from the service name a profile by its config file path and
						// profile name, not by command id. The handler matches them against
						// monitors with the two-argument getProfileMonitor.
						case CMD_MAL_PROFILE_ENQUEUED: {
							Bundle data = msg.getData();
							String handle = null;
							String configFile = null;
							String profileName = null;
							Long timestamp = null;
							if (data != null) {
								handle = data.getString("handle");
								configFile = data.getString("configFile");
								profileName = data.getString("profileName");
								timestamp = data.getLong("timestamp");
							}
							if (handle != null && !handle.isEmpty() && 
								configFile != null && !configFile.isEmpty() && 
								profileName != null && !profileName.isEmpty() && 
								timestamp != null) {
								handleMALProfileEnqueued(handle, configFile, profileName, timestamp);
							}
							else {
								Log.e(LOG_TAG, "mHandler.handleMessage: invalid profile info");
							}
							
							break;
						}
	
						case CMD_MAL_PROFILING_STARTED: {
							Bundle data = msg.getData();
							String handle = null;
							String configFile = null;
							String profileName = null;
							Long timestamp = null;
							if (data != null) {
								handle = data.getString("handle");
								configFile = data.getString("configFile");
								profileName = data.getString("profileName");
								timestamp = data.getLong("timestamp");
							}
							if (handle != null && !handle.isEmpty() && 
								configFile != null && !configFile.isEmpty() && 
								profileName != null && !profileName.isEmpty() && 
								timestamp != null) {
								handleMALProfilingStarted(handle, configFile, profileName, timestamp);
							}
							else {
								Log.e(LOG_TAG, "mHandler.handleMessage: invalid profile info");
							}
							
							break;
						}

						// Unlike the enqueued and started events, not-started and finished events
						// are dropped while mServiceRunning is false.
						case CMD_MAL_PROFILING_NOT_STARTED: {
							if (!mServiceRunning) {
								Log.e(LOG_TAG, "mHandler.handleMessage: MALService not running");
							}
							else {
								Bundle data = msg.getData();
								String handle = null;
								String configFile = null;
								String profileName = null;
								Long timestamp = null;
								if (data != null) {
									handle = data.getString("handle");
									configFile = data.getString("configFile");
									profileName = data.getString("profileName");
									timestamp = data.getLong("timestamp");
								}
								if (handle != null && !handle.isEmpty() && 
									configFile != null && !configFile.isEmpty() && 
									profileName != null && !profileName.isEmpty() && 
									timestamp != null) {
									handleMALProfilingNotStarted(handle, configFile, profileName, timestamp);
								}
								else {
									Log.e(LOG_TAG, "mHandler.handleMessage: invalid profile info");
								}
							}
								
							break;
						}

						case CMD_MAL_PROFILE_FINISHED: {
							if (!mServiceRunning) {
								Log.e(LOG_TAG, "mHandler.handleMessage: MALService not running");
							}
							else {
								Bundle data = msg.getData();
								String handle = null;
								String configFile = null;
								String profileName = null;
								Long timestamp = null;
								if (data != null) {
									handle = data.getString("handle");
									configFile = data.getString("configFile");
									profileName = data.getString("profileName");
									timestamp = data.getLong("timestamp");
								}
								if (handle != null && !handle.isEmpty() && 
									configFile != null && !configFile.isEmpty() && 
									profileName != null && !profileName.isEmpty() && 
									timestamp != null) {
									handleMALProfileFinished(handle, configFile, profileName, timestamp);
								}
								else {
									Log.e(LOG_TAG, "mHandler.handleMessage: invalid profile info");
								}
							}
								
							break;
						}

						// The monitor is looked up again because it may have been removed while
						// this message waited on its delay.
						case CMD_INT_START_COMMAND_ON_MAL: {
							if (!mServiceRunning) {
								Log.e(LOG_TAG, "mHandler.handleMessage: MALService not running");
							}
							else if (mMalService == null) {
								Log.e(LOG_TAG, "mHandler.handleMessage: MALService not running");
							}
							else {
								String commandId = null;
								if (msg.obj != null && msg.obj instanceof String) {
									commandId = (String)msg.obj;
								}
								MALProfileMonitor profileMonitor = null;
								if (commandId != null) {
									profileMonitor = getProfileMonitor(commandId);
								}
								if (profileMonitor == null) {
									Log.e(LOG_TAG, "mHandler.handleMessage: invalid command");
								}
								else {
									handleStartCommandOnMAL(profileMonitor.getCommandId());
								}
							}
	
							break;
						}
	
						case CMD_INT_STOP_COMMAND_ON_MAL: {
							if (!mServiceRunning) {
								Log.e(LOG_TAG, "mHandler.handleMessage: MALService not running");
							}
							else if (mMalService == null) {
								Log.e(LOG_TAG, "mHandler.handleMessage: MALService not running");
							}
							else {
								String commandId = null;
								if (msg.obj != null && msg.obj instanceof String) {
									commandId = (String)msg.obj;
								}
								MALProfileMonitor profileMonitor = null;
								if (commandId != null) {
									profileMonitor = getProfileMonitor(commandId);
								}
								if (profileMonitor == null) {
									Log.e(LOG_TAG, "mHandler.handleMessage: invalid command");
								}
								else {
									handleStopCommandOnMAL(profileMonitor.getCommandId());
								}
							}
	
							break;
						}
	
						default: {
							Log.e(LOG_TAG, "mHandler.handleMessage: command not supported");
						}
					}
				}
			}
			
			// Copies leftover data files into reports and requests one send, deletes all data
			// files, then calls A2MQTTReportHandlerThread.cleanupReports, before any bind. Binding
			// uses flag 0, without BIND_AUTO_CREATE, so the connection callback fires only after
			// startService creates the service.
			private void startCore() {
				mServiceRunning = false;

				reportAllData();		// finished reports will be reported
				removeAllDataFiles(mContext);

				cleanupReports(mContext);	// all reports will be deleted

				// Only load MAL service iff the asset package has been installed or updated
				// and it is really present on the terminal.
				if (wasAssetPackageInstalledOrUpdated(mContext, MAL_SERVICE_PACKAGE_NAME) &&
					isPackageCurrentlyInstalled(mContext, MAL_SERVICE_PACKAGE_NAME)) {
					Intent serviceIntent = new Intent(mContext,MALService.class); // explicit intent
					ResolveInfo info = mContext.getPackageManager().resolveService(serviceIntent, PackageManager.GET_ACTIVITIES);
					if (info == null) {
						Log.e(LOG_TAG, "mHandler.handleMessage: MALService not declared");
					}
					else {
						// Resolving the explicit intent confirms the service is declared and gives
						// the exact component to bind and start.
						serviceIntent.setComponent(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));
						mContext.bindService(serviceIntent, mServiceConnection, 0);
						mContext.startService(serviceIntent);

						Log.d(LOG_TAG, "mHandler.handleMessage: MALService starting");
					}
				}
				else {
					Log.e(LOG_TAG, "mHandler.handleMessage: MALService not (properly) installed on device");
				}
			}
	
			// Android does not call onServiceDisconnected after a deliberate unbindService. The
			// manual call clears mMalService and the monitors, so a following startCore, as in
			// restartCore, sees a clean state.
			private void stopCore() {
				mServiceRunning = false;

				if (mMalService == null) {
					Log.e(LOG_TAG, "mHandler.handleMessage: MALService not running");
				}
				else {
					mMalService.shutdown();
					Intent serviceIntent = new Intent(mContext,MALService.class); // explicit intent
					mContext.stopService(serviceIntent);
					mContext.unbindService(mServiceConnection);
					mServiceConnection.onServiceDisconnected(null);

					Log.d(LOG_TAG, "mHandler.handleMessage: MALService stopping");
				}
			}
	
			private void restartCore() {
				stopCore();
				startCore();
			}
		};
	}

	private MALProfileMonitor getProfileMonitor(String commandId) {
		synchronized (mProfileMonitorsLock) {
			return mProfileMonitors.get(commandId);
		}
	}

	/**
	 * Linear scan matching both the command path and the profile name; the first match wins.
	 * Loaded monitors always have both set, because loadCommand rejects commands without them.
	 */
	private MALProfileMonitor getProfileMonitor(String commandPath, String profileName) {
		synchronized (mProfileMonitorsLock) {
			MALProfileMonitor fullProfileMonitor = null;
			for (MALProfileMonitor frontProfileMonitor : mProfileMonitors.values()) {
				if (frontProfileMonitor.getCommandPath().equals(commandPath) &&
					frontProfileMonitor.getProfileName().equals(profileName)) {
					fullProfileMonitor = frontProfileMonitor;
					break;
				}
			}
			
			return fullProfileMonitor;
		}
	}

	/**
	 * Replaces any monitor already stored under the same command id.
	 */
	private void putProfileMonitor(String commandId, MALProfileMonitor profileMonitor) {
		Log.d(LOG_TAG, "putProfileMonitor: command " + profileMonitor.getCommandId());
		
		synchronized(mProfileMonitorsLock) {
			mProfileMonitors.put(commandId, profileMonitor);
		}
	}
	
	private void clearProfileMonitors() {
		Log.d(LOG_TAG, "clearProfileMonitors");
		
		synchronized(mProfileMonitorsLock) {
			mProfileMonitors.clear();
		}
	}
	
	private void removeProfileMonitor(MALProfileMonitor profileMonitor) {
		Log.d(LOG_TAG, "removeProfileMonitor: command " + profileMonitor.getCommandId());
		
		synchronized(mProfileMonitorsLock) {
			mProfileMonitors.remove(profileMonitor.getCommandId());
		}
	}
	
	/**
	 * Clears monitors, data files and stored commands without asking the service to stop anything.
	 * It reports a single PROFILE_REMOVED event with "***" as the profile name.
	 */
	private void handleMonitorForcefullyRemoveAllCommands() {
		Log.d(LOG_TAG, "handleMonitorForcefullyRemoveAllCommands: ");

		clearProfileMonitors();

		removeAllDataFiles(mContext);
		Log.d(LOG_TAG, "handleMonitorForcefullyRemoveAllCommands: all data files removed");
		
		removeAllCommands(mContext);
		Log.d(LOG_TAG, "handleMonitorForcefullyRemoveAllCommands: all commands removed");
		
		reportProfileEvent(Calendar.getInstance().getTimeInMillis(), ALL_PROFILES, EVENT_INFO_TYPE.PROFILE_REMOVED);
	}

	/**
	 * Stops each stored command through handleMonitorStopCommand. Stored ids with no loaded
	 * monitor are only logged there.
	 */
	private void handleMonitorRemoveAllCommands() {
		Log.d(LOG_TAG, "handleMonitorRemoveAllCommands: ");

		stopAllCommands();
		Log.d(LOG_TAG, "handleMonitorRemoveAllCommands: stopping commands initiated");
	}
	
	/**
	 * Each parsed profile is validated, and its name prefix picks the request type. The name with
	 * the prefix stripped is the command code used to look up and store the command. For example
	 * "-abc" removes the command stored under "abc", "abc" adds it unless it already exists, and
	 * "--abc" is skipped. A string that fails to parse yields an empty list and no events at all.
	 */
	private void handleMonitorProcessIncomingCommand(String commandStr) {
		Log.d(LOG_TAG, "handleMonitorProcessIncomingCommand: starting command ");
		
		ArrayList<MALProfile> profiles = parseCommand(commandStr);
		Log.d(LOG_TAG, "handleMonitorProcessIncomingCommand: command parsed");
		// One timestamp is shared by every event reported for this batch.
		long crtTime = Calendar.getInstance().getTimeInMillis(); 
		for (MALProfile profile : profiles) {
			if (checkValidProfile(profile)) {
				REQUEST_TYPE cmdType = REQUEST_TYPE.ADD;
				
				String profileName = profile.profile.name;
				if (profileName != null) {
					// The "--" check must come before the "-" check, because "--" also starts with
					// "-".
					if (profileName.length() >= PREFIX_IGNORE_COMMAND.length() &&
						profileName.substring(0, PREFIX_IGNORE_COMMAND.length()).equals(PREFIX_IGNORE_COMMAND)) {
						cmdType = REQUEST_TYPE.IGNORE;
						profileName = profileName.substring(PREFIX_IGNORE_COMMAND.length());
					}
					else if (profileName.length() >= PREFIX_REMOVE_COMMAND.length() &&
							profileName.substring(0, PREFIX_REMOVE_COMMAND.length()).equals(PREFIX_REMOVE_COMMAND)) {
						cmdType = REQUEST_TYPE.REMOVE;
						profileName = profileName.substring(PREFIX_REMOVE_COMMAND.length());
					}
				}
				String commandCode = profileName;
				if (!cmdType.equals(REQUEST_TYPE.IGNORE)) {
					String commandId = null;
					// A name of just "-" leaves an empty code, so no lookup happens and the
					// removal is reported as PROFILE_NOT_EXISTS.
					if (commandCode != null && !commandCode.isEmpty()) {
						commandId = findCommand(mContext, commandCode);
					}
					if (cmdType.equals(REQUEST_TYPE.REMOVE)) {
						// remove the command that matches the received command
						if (commandId == null || commandId.isEmpty()) {
							reportProfileEvent(crtTime, profileName, EVENT_INFO_TYPE.PROFILE_NOT_EXISTS);
							Log.e(LOG_TAG, "handleMonitorProcessIncomingCommand: no valid command to remove");
						}
						else {
							Log.d(LOG_TAG, "handleMonitorProcessIncomingCommand: command will be stopped");
							Message msg = mHandler.obtainMessage(CMD_MONITOR_STOP_COMMAND, commandId);
							mHandler.sendMessage(msg);
						}
					}
					else if (cmdType.equals(REQUEST_TYPE.ADD)){
						// add the command that matches the received command
						if (commandId != null && !commandId.isEmpty()) {
							reportProfileEvent(crtTime, profileName, EVENT_INFO_TYPE.PROFILE_ALREADY_EXISTS);
							Log.e(LOG_TAG, "handleMonitorProcessIncomingCommand: command already present");
						}
						else {
							// saveCommand also rewrites the profile's schedule times to the UTC
							// form before storing it.
							commandId = saveCommand(mContext, profile, commandCode);
							if (commandId == null || commandId.isEmpty()) {
								reportProfileEvent(crtTime, profileName, EVENT_INFO_TYPE.PROFILE_NOT_STORED);
								Log.e(LOG_TAG, "handleMonitorProcessIncomingCommand: could not save command");
							}
							else {
								Log.d(LOG_TAG, "handleMonitorProcessIncomingCommand: command saved");
								reportProfileEvent(crtTime, profileName, EVENT_INFO_TYPE.PROFILE_STORED);
								Message msg = mHandler.obtainMessage(CMD_MONITOR_START_COMMAND, commandId);
								mHandler.sendMessage(msg);
							}
						}
					}
				}
				else {
					Log.d(LOG_TAG, "processReceived: command ignored");
				}
			}
			else {
				// Invalid profiles are reported as PROFILE_NOT_STORED under their name if they
				// have one, otherwise under "n/a".
				String profileName = NO_PROFILE;
				if (profile != null && profile.profile != null && 
					profile.profile.name != null && !profile.profile.name.isEmpty()) {
					profileName = profile.profile.name;
				}
				reportProfileEvent(crtTime, profileName, EVENT_INFO_TYPE.PROFILE_NOT_STORED);
				Log.e(LOG_TAG, "processReceived: invalid command skipped");
			}
		}
	}
	
	/**
	 * Load from storage, copy the command to its external file path, clear any stale handle,
	 * create the data file, register the monitor, then post the start on the service at once or at
	 * the start time. A failed transfer deletes the stored command. A failed data file leaves the
	 * command stored but unregistered, so a later reload tries again.
	 */
	private void handleMonitorStartCommand(String commandId) {
		Log.d(LOG_TAG, "handleMonitorStartCommand: starting command " + commandId);
		
		MALProfileMonitor profileMonitor = loadCommand(commandId);
		if (profileMonitor == null) {
			Log.e(LOG_TAG, "handleMonitorStartCommand: command " + commandId + " could not be loaded");
		}
		else if (!transferCommand(profileMonitor)) {
			Log.e(LOG_TAG, "handleMonitorStartCommand: command " + commandId + " could not be transferred");
			removeCommand(profileMonitor.getCommandId());
			Log.d(LOG_TAG, "handleMonitorStartCommand: command " + commandId + ": cleaned up");
		}
		else {
			// clear command handle
			updateCommand(mContext, commandId, null);
			
			// create the output file for the current profile
			Calendar startTimestamp = Calendar.getInstance();
			// The data file is stamped with the later of now and the profile start, so a profile
			// starting ten minutes from now gets the future start time.
			if (startTimestamp.getTime().before(profileMonitor.getProfileStartTime())) {
				startTimestamp.setTime(profileMonitor.getProfileStartTime());
			}
			String dataId = createDataFile(mContext, profileMonitor.getProfileName(), startTimestamp);
			if (dataId == null) {
				Log.e(LOG_TAG, "loadCommand: command " + commandId + " could not create output data files");
			}
			else {
				profileMonitor.setDataId(dataId);
				// The creation time anchors the 30-second window that handleMonitorStopCommand
				// uses.
				profileMonitor.setProfileCreationTime(Calendar.getInstance().getTime());
				putProfileMonitor(profileMonitor.getCommandId(), profileMonitor);
				Log.d(LOG_TAG, "handleMonitorStartCommand: command " + commandId + " loaded");
				
				Message msg = mHandler.obtainMessage(CMD_INT_START_COMMAND_ON_MAL, profileMonitor.getCommandId());
				Date now = Calendar.getInstance().getTime();
				// Example: start time 10:05:00 and now 10:00:00 give a delay of 300000 ms, logged
				// as 300s.
				if (profileMonitor.getProfileStartTime().after(now)) {
					long delay = profileMonitor.getProfileStartTime().getTime() - now.getTime();
					Log.d(LOG_TAG, "handleMonitorStartCommand: delaying start of " + commandId + " for " + (delay / 1000) + "s");
					mHandler.sendRTMessageDelayed(msg, delay);
				}
				else {
					Log.d(LOG_TAG, "handleMonitorStartCommand: starting " + commandId);
					mHandler.sendMessage(msg);
				}
			}
		}
	}

	/**
	 * Chooses among three paths: ask the service to stop, retry later, or remove everything at
	 * once. When the service has given a handle, the stop is sent to it, and cleanup follows when
	 * it reports FINISHED or NOT_STARTED.
	 */
	private void handleMonitorStopCommand(String commandId) {
		Log.d(LOG_TAG, "handleMonitorStopCommand: stopping command " + commandId);
		
		MALProfileMonitor profileMonitor = getProfileMonitor(commandId);
		if (profileMonitor == null) {
			Log.e(LOG_TAG, "handleMonitorStopCommand: command " + commandId + " could not be stopped");
		}
		else {
			Date crtTimestamp = Calendar.getInstance().getTime();
			Date startTimestamp = profileMonitor.getProfileStartTime();
			Date creationTimestamp = profileMonitor.getProfileCreationTime();
			
			// PROFILE_START_WAITING_INTERVAL is 30 seconds. Example: created 10:00:00 with start
			// 10:00:00 gives a window ending 10:00:30.
			Date lenienceTimestamp = new Date(creationTimestamp.getTime() + PROFILE_START_WAITING_INTERVAL * 1000);
			if (profileMonitor.getMALHandle() != null && !profileMonitor.getMALHandle().isEmpty()) {
				// profile is being profiled on MAL - stop service profiling
				
				Message msg = mHandler.obtainMessage(CMD_INT_STOP_COMMAND_ON_MAL, commandId);
				mHandler.sendMessage(msg);
				
				Log.d(LOG_TAG, "handleMonitorStopCommand: stopping command " + commandId + ": initiated");
			}
			else if (!crtTimestamp.before(startTimestamp) && !crtTimestamp.after(lenienceTimestamp)) {
				// profile is supposed to start being profiled on MAL within a short timestamp 
				// Since we don't know the exact moment, we have to do away with it ... for now
				
				long delay = lenienceTimestamp.getTime() - crtTimestamp.getTime();	// milliseconds
				Message msg = mHandler.obtainMessage(CMD_MONITOR_STOP_COMMAND, commandId);
				mHandler.sendRTMessageDelayed(msg, delay);
				
				Log.d(LOG_TAG, "handleMonitorStopCommand: future command " + commandId + " removal delayed " + (delay / 1000) + " seconds");
			}
			else {
				// profile is in the future, or its removal has already been delayed
				// get rid of it
				
				removeProfileMonitor(profileMonitor);
				removeDataFile(mContext, profileMonitor.getDataId());
				removeCommand(profileMonitor.getCommandId());
				reportProfileEvent(crtTimestamp.getTime(), profileMonitor.getProfileName(), EVENT_INFO_TYPE.PROFILE_REMOVED);
				Log.d(LOG_TAG, "handleMonitorStopCommand: future or invalid command " + commandId + " removed");
			}
		}
	}

	/**
	 * Calls switchDataFile with the timestamp first, then copies the data id's content into a
	 * report. The send is requested only when reportNow is true and a report handler is set, which
	 * lets reportAllData batch many files into one send.
	 */
	private void handleReportGenerate(String dataId, String profileName, Calendar profileTimestamp, boolean reportNow) {
		Log.d(LOG_TAG, "handleReportGenerate: dataId " + dataId);
		
		switchDataFile(mContext, dataId, profileName, profileTimestamp);
		copyDataToReport(mContext, dataId);
		if (reportNow && mA2MQTTReportHandler != null) {
			mA2MQTTReportHandler.sendEmptyMessage(A2MQTTReportHandlerThread.CMD_ALL_REPORTS);
			Log.d(LOG_TAG, "handleReportGenerate: initiated sending report ");
		}
	}
	
	/**
	 * Inserts an EVENT_INFO report row and takes its id from the second path segment of the
	 * returned URI. It then writes the session JSON into it and requests a send. The send is
	 * requested even when the insert failed.
	 */
	private void handleReportStatusSession(Date time, boolean onStatus) {
		Log.d(LOG_TAG, "handleReportStatusSession: session onStatus=" + (onStatus ? "started" : "stopped") + " at=" + time);
		
		if (time != null) {
			// create a new report
			
			ContentValues cv = new ContentValues();
			cv.put("_type", 
					MALManagerStorageDefs.MALREPORT_TYPE.EVENT_INFO.toString().toLowerCase());
			
			//insert the data to the storage
			Uri reportUri = mContext.getContentResolver().insert(
					MALManagerStorageProvider.MALREPORTS_CONTENT_URI, cv);
			
			String reportId = null;
			if(reportUri!=null){
				reportId = reportUri.getPathSegments().get(1);
			}	
			
			// write status event to file
			
			if (reportId != null) {
				try {
					OutputStream os = 
						mContext.getContentResolver().openOutputStream(reportUri, "rwt");
					try {
						os.write(createReportStatusSession(time, onStatus).getBytes("UTF-8"));
						os.flush();
					} finally {
						os.close();
					}
					
					Log.d(LOG_TAG, "handleReportStatusSession: report content created");
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e){
					e.printStackTrace();
				}
			}
			
			// initiate report sending
			
			if (mA2MQTTReportHandler != null) {
				mA2MQTTReportHandler.sendEmptyMessage(A2MQTTReportHandlerThread.CMD_ALL_REPORTS);
				Log.d(LOG_TAG, "handleReportStatusSession: initiated sending report ");
			}
		}
	}
	
	/**
	 * Same steps as the session report, with the profile event JSON as content. The event string
	 * arrives already lowercased from reportProfileEvent and is lowercased again when formatted.
	 */
	private void handleReportProfileEvent(Long timestamp, String profileName, String event) {
		Log.d(LOG_TAG, "handleReportProfileEvent: profileName=" + profileName + " status=" + event.toLowerCase() + " at=" + timestamp);

		if (timestamp != null && profileName != null) {		
			// create a new report
			
			ContentValues cv = new ContentValues();
			cv.put("_type", 
					MALManagerStorageDefs.MALREPORT_TYPE.EVENT_INFO.toString().toLowerCase());
			
			//insert the data to the storage
			Uri reportUri = mContext.getContentResolver().insert(
					MALManagerStorageProvider.MALREPORTS_CONTENT_URI, cv);
			
			String reportId = null;
			if(reportUri!=null){
				reportId = reportUri.getPathSegments().get(1);
			}	
			
			// write status event to file
			
			if (reportId != null) {
				try {
					Date time = new Date(timestamp);
					OutputStream os = 
						mContext.getContentResolver().openOutputStream(reportUri, "rwt");
					try {
						os.write(createReportStatusProfile(time, profileName, event).getBytes("UTF-8"));
						os.flush();
					} finally {
						os.close();
					}
					
					Log.d(LOG_TAG, "handleReportProfileEvent: report content created");
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e){
					e.printStackTrace();
				}
			}
			
			// initiate report sending
			
			if (mA2MQTTReportHandler != null) {
				mA2MQTTReportHandler.sendEmptyMessage(A2MQTTReportHandlerThread.CMD_ALL_REPORTS);
				Log.d(LOG_TAG, "handleReportProfileEvent: initiated sending report ");
			}
		}
	}

	/**
	 * Stores the service handle both in storage and on the monitor. From then on
	 * handleMonitorStopCommand stops the profile through the service instead of removing it
	 * directly.
	 */
	private void handleMALProfileEnqueued(String malHandle, String commandPath, String profileName, Long timestamp) {
		Log.d(LOG_TAG, "handleMALProfileEnqueued: updating enqueued profile " + commandPath + "-" + profileName);

		MALProfileMonitor profileMonitor = getProfileMonitor(commandPath, profileName);
		if (profileMonitor != null) {
			// signal MAL loading
			
			updateCommand(mContext, profileMonitor.getCommandId(), malHandle);
			profileMonitor.setMALHandle(malHandle);
			
			Log.d(LOG_TAG, "handleMALProfileEnqueued: profile " + commandPath + "-" + profileName + " updated");
		}
		else {
			Log.d(LOG_TAG, "handleMALProfileEnqueued: profile " + commandPath + "-" + profileName + " NOT updated");
		}
	}

	/**
	 * Segment reports are aligned to the profile start time, not to this event. A profile started
	 * at 10:00:00 with a 60 s interval, reported started at 10:00:20, gets its first report 40 s
	 * later.
	 */
	private void handleMALProfilingStarted(String malHandle, String commandPath, String profileName, Long timestamp) {
		Log.d(LOG_TAG, "handleMALProfilingStarted: updating started profile " + commandPath + "-" + profileName);

		MALProfileMonitor profileMonitor = getProfileMonitor(commandPath, profileName);
		if (profileMonitor != null) {
			reportProfileEvent(timestamp, profileName, EVENT_INFO_TYPE.PROFILING_STARTED);

			if (profileMonitor.getProfileReportingInterval() > 0) {
				// generate report segments after exact intervals from profile start
				
				long remainingSegmentTime = getRemainingSegmentTime(
						profileMonitor.getProfileStartTime(), profileMonitor.getProfileReportingInterval() * 1000);
				Log.d(LOG_TAG, "handleMALProfilingStarted: first report delayed " + (remainingSegmentTime / 1000) + "s");
				Message intMsg = mHandler.obtainMessage(CMD_REPORT_GENERATE, profileMonitor.getCommandId());
				mHandler.sendRTMessageDelayed(intMsg, remainingSegmentTime);
				Log.d(LOG_TAG, "handleMALProfilingStarted: first report generation scheduled");
			}
			else {
				Log.d(LOG_TAG, "handleMALProfilingStarted: no report generation scheduled");
			}
			
			Log.d(LOG_TAG, "handleMALProfilingStarted: profile " + commandPath + "-" + profileName + " updated");
		}
		else {
			Log.d(LOG_TAG, "handleMALProfilingStarted: profile " + commandPath + "-" + profileName + " NOT updated");
		}
	}

	/**
	 * Reports the event, then removes the monitor, data file and stored command, and reports
	 * PROFILE_REMOVED with the current time.
	 */
	private void handleMALProfilingNotStarted(String malHandle, String commandPath, String profileName, Long timestamp) {
		Log.d(LOG_TAG, "handleMALProfilingNotStarted: removing not started profile " + commandPath + "-" + profileName);

		MALProfileMonitor profileMonitor = getProfileMonitor(commandPath, profileName);
		if (profileMonitor != null) {
			reportProfileEvent(timestamp, profileName, EVENT_INFO_TYPE.PROFILING_NOT_STARTED);
			
			removeProfileMonitor(profileMonitor);
			removeDataFile(mContext, profileMonitor.getDataId());
			removeCommand(profileMonitor.getCommandId());

			Calendar crtTime = Calendar.getInstance();
			reportProfileEvent(crtTime.getTimeInMillis(), profileName, EVENT_INFO_TYPE.PROFILE_REMOVED);
			Log.d(LOG_TAG, "handleMALProfilingNotStarted: profile " + commandPath + "-" + profileName + " removed");
		}
		else {
			Log.d(LOG_TAG, "handleMALProfilingNotStarted: profile " + commandPath + "-" + profileName + " not found");
		}
	}

	/**
	 * The final segment is copied to a report and a send is requested before the data file is
	 * deleted, so no collected data is dropped by the cleanup below.
	 */
	private void handleMALProfileFinished(String malHandle, String commandPath, String profileName, Long timestamp) {
		Log.d(LOG_TAG, "handleMALProfileFinished: removing finished profile " + commandPath + "-" + profileName);

		MALProfileMonitor profileMonitor = getProfileMonitor(commandPath, profileName);
		if (profileMonitor != null) {
			handleReportGenerate(profileMonitor.getDataId(), profileName, Calendar.getInstance(), true);
			Log.d(LOG_TAG, "handleMALProfileFinished: last report generation done");
			
			reportProfileEvent(timestamp, profileName, EVENT_INFO_TYPE.PROFILE_FINISHED);
			
			removeProfileMonitor(profileMonitor);
			removeDataFile(mContext, profileMonitor.getDataId());
			removeCommand(profileMonitor.getCommandId());

			Calendar crtTime = Calendar.getInstance();
			reportProfileEvent(crtTime.getTimeInMillis(), profileName, EVENT_INFO_TYPE.PROFILE_REMOVED);
			Log.d(LOG_TAG, "handleMALProfileFinished: profile " + commandPath + "-" + profileName + " removed");
		}
		else {
			Log.d(LOG_TAG, "handleMALProfileFinished: profile " + commandPath + "-" + profileName + " not found");
		}
	}

	/**
	 * Passes the command path, profile name, null and the data id to startProfilePrep. It returns
	 * true once the monitor's fields are valid, even when the service reference is null; the
	 * handler ignores the result.
	 */
	private boolean handleStartCommandOnMAL(String commandId) {
		boolean result = false;
		
		Log.d(LOG_TAG, "handleStartCommandOnMAL: starting profile " + commandId);
	
		if (commandId == null || commandId.isEmpty()) {
			Log.e(LOG_TAG, "handleStartCommandOnMAL: could not start invalid profile " + commandId);
		}
		else {
			MALProfileMonitor profileMonitor = getProfileMonitor(commandId);
			String profileCId = null;
			String profileName = null;
			String dataId = null;
			if (profileMonitor != null) {
				profileCId = profileMonitor.getCommandPath();
				profileName = profileMonitor.getProfileName();
				dataId = profileMonitor.getDataId();
			}
			
			if (profileCId == null || profileCId.isEmpty() || 
				profileName == null || profileName.isEmpty() || 
				dataId == null || dataId.isEmpty()) {
				Log.e(LOG_TAG, "handleStartCommandOnMAL: could not start invalid profile " + commandId);
			}
			else {
				if (mMalService == null) {
					Log.e(LOG_TAG, "handleStartCommandOnMAL: MALService not running");
				}
				else {
					mMalService.startProfilePrep(profileCId, profileName, null, dataId);

					Log.d(LOG_TAG, "handleStartCommandOnMAL: profile " + profileCId + "-" + profileName + " started");
				}
				result = true;
			}
		}
		
		return result;
	}

	/**
	 * A stop can only be sent once the service has given a handle through the enqueued event.
	 */
	private boolean handleStopCommandOnMAL(String commandId) {
		boolean result = false;
		
		Log.d(LOG_TAG, "handleStopCommandOnMAL: stopping profile " + commandId);
	
		if (commandId == null || commandId.isEmpty()) {
			Log.e(LOG_TAG, "handleStopCommandOnMAL: could not stop invalid profile " + commandId);
		}
		else {
			MALProfileMonitor profileMonitor = getProfileMonitor(commandId);
			if (profileMonitor == null || 
				profileMonitor.getMALHandle() == null || profileMonitor.getMALHandle().isEmpty()) {
				Log.e(LOG_TAG, "handleStopCommandOnMAL: could not stop invalid profile " + commandId);
			}
			else {
				if (mMalService == null) {
					Log.e(LOG_TAG, "handleStartCommandOnMAL: MALService not running");
				}
				else {
					mMalService.stopProfile(profileMonitor.getMALHandle());

					Log.d(LOG_TAG, "handleStopCommandOnMAL: profile " + commandId + " stopped");
				}
				result = true;
			}
		}
		
		return result;
	}

	/**
	 * Any parse exception or null configuration yields an empty list, so bad input produces no
	 * profiles and no per-profile events.
	 */
	private static ArrayList<MALProfile> parseCommand(String commandStr) {
		Log.d(LOG_TAG, "parseCommand: ");
		
		ArrayList<MALProfile> profiles = new ArrayList<MALProfile>();
		try {
			MALConfiguration malConfig = 
				MALConfiguration.init(new StringReader(commandStr));
			if (malConfig != null) {
				for (int i = 0; i < malConfig.getProfileCount(); i++) {
					profiles.add(malConfig.getProfile(i));
				}
			}
		}
		catch (Exception e) {
			Log.d(LOG_TAG, "parseCommand: failed");
		}
		
		return profiles;
	}

	/**
	 * Only checks presence: a non-blank name, a schedule and at least one data point. Their
	 * contents are not checked.
	 */
	private static boolean checkValidProfile(MALProfile profile) {
		boolean result = false;
		if (profile != null && profile.profile != null) {
			boolean foundName = false;
			boolean foundSchedule = false;
			boolean foundDatapoints = false;
			if (profile.profile.name != null && !profile.profile.name.trim().isEmpty()) {
				// TODO: check profile name validity
				foundName = true;
			}
			if (profile.profile.schedule != null) {
				// TODO: check schedule validity
				foundSchedule = true;
			}
			if (profile.profile.data_points != null && profile.profile.data_points.size() > 0) {
				// TODO: check data points validity
				foundDatapoints = true;
			}
			if (foundName && foundSchedule && foundDatapoints) {
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the _id of the first row whose _code equals the given code, or null when there is
	 * none.
	 */
	private static String findCommand(Context context, String commandCode) {
		Log.d(LOG_TAG, "findCommand: commandCode=" + commandCode);

		String[] projection = { "_id" };

		String selection = "_code=?";
		String[] args =  { commandCode };

		Cursor cursor = 
			context.getContentResolver().query(
					MALManagerStorageProvider.MALCOMMANDS_CONTENT_URI, projection, selection, args, null);
		if (cursor != null && cursor.moveToNext() && cursor.getColumnCount() >= 1 && 
				cursor.getString(0) != null) {
			String commandId = cursor.getString(0);

			cursor.close();
			return commandId;
		} else {
			if (cursor != null) {
				cursor.close();
			}

			Log.d(LOG_TAG, "findCommand: command not found");
		}

		return null;
	}
	
	/**
	 * Example: a serialized profile {...} becomes {"malConfig":[{...}]}.
	 */
	private static String createCommand(String profileStr) {
		return (MALCONFIG_PREFIX + profileStr + MALCONFIG_SUFFIX);
	}
	
	/**
	 * Converts start and end times from the local-zone pattern "MMMM d, yyyy h:mm:ss aa" to
	 * "yyyy-MM-dd'T'HH:mm:ss" in UTC, the form loadCommand parses back. A start time that is
	 * missing or fails to parse becomes now, while an end time that fails to parse becomes null.
	 * The caller's checkValidProfile guarantees a non-null schedule.
	 */
	private static void updateTimestamps(MALProfile profile) {
		if (profile != null) {
			DateFormat iDF = new SimpleDateFormat("MMMM d, yyyy h:mm:ss aa", Locale.US);
			iDF.setTimeZone(TimeZone.getDefault());
			DateFormat oDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
			oDF.setTimeZone(TimeZone.getTimeZone("UTC"));
			
			if (profile.profile.schedule.startTime != null && !profile.profile.schedule.startTime.isEmpty()) {
				try {
					// profile start time is already given
					
					Date startTime = iDF.parse(profile.profile.schedule.startTime);
					profile.profile.schedule.startTime = oDF.format(startTime); // reformat time
				} 
				catch (ParseException e) {
					e.printStackTrace();
					profile.profile.schedule.startTime = null;		// invalid
				}
			}
			
			if (profile.profile.schedule.startTime == null || profile.profile.schedule.startTime.isEmpty()) {
				// profile will start now
				
				// no valid start time given in the profile
				// mark it as now, as the reception date of the profile
				profile.profile.schedule.startTime = oDF.format(Calendar.getInstance().getTime());
			}
			
			if (profile.profile.schedule.endTime != null && !profile.profile.schedule.endTime.isEmpty()) {
				// profile has an end time given
				
				try {
					Date endTime = iDF.parse(profile.profile.schedule.endTime);
					profile.profile.schedule.endTime = oDF.format(endTime);
				} 
				catch (ParseException e) {
					e.printStackTrace();
					profile.profile.schedule.endTime = null;		// invalid
				}
			}
		}
	}

	/**
	 * Inserts the row with its code first to get a URI, then writes the wrapped JSON through that
	 * URI. The id is the second path segment. If serialization or writing fails, the partial row
	 * is deleted and null is returned; null also results when the insert itself fails.
	 */
	private static String saveCommand(Context context, MALProfile profile, String profileCode) {
		if (profile == null || profileCode == null) {
			return null;
		}
		
		Log.d(LOG_TAG, "saveCommand: " + profileCode);
		String commandId = null;
		ContentValues values = new ContentValues();
		values.put("_code", profileCode);
		Uri newUri = 
			context.getContentResolver().insert(MALManagerStorageProvider.MALCOMMANDS_CONTENT_URI, values);
		if(newUri!=null){
			Log.d(LOG_TAG, "saveCommand: command saved to DB");
			
			try {
				updateTimestamps(profile);
				Log.d(LOG_TAG, "saveCommand: profile timestamps updated");
				
				Gson gson = new Gson();      
				String profileStr = gson.toJson(profile);
				if (profileStr != null && !profileStr.isEmpty()) {
					String command = createCommand(profileStr);
					OutputStream os = 
							context.getContentResolver().openOutputStream(newUri, "w");
					try {
						os.write(command.getBytes("UTF-8"));
						os.flush();
					} finally {
						os.close();
					}
	
					commandId = newUri.getPathSegments().get(1);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e){
				e.printStackTrace();
			}
			
			if (commandId == null) {
				// delete partial command
				
				context.getContentResolver().delete(newUri, null, null);
			}
			else {
				Log.d(LOG_TAG, "saveCommand: profile saved to storage");
			}
		}
			
		return commandId;
	}
	
	/**
	 * Example: PROFILE_STORED is passed on as "profile_stored".
	 */
	private void reportProfileEvent(long timestamp, String profileName, EVENT_INFO_TYPE event) {
		handleReportProfileEvent(timestamp, profileName, event.toString().toLowerCase());
	}

	/**
	 * Reads the stored command content and overwrites the file at the monitor's command path with
	 * it. Returns true only after the write and flush succeed; a null content or a null path from
	 * NewFileUtils.createFile gives false.
	 */
	private boolean transferCommand(MALProfileMonitor profileMonitor) {
		Log.d(LOG_TAG, "transferCommand: transfering command " + (profileMonitor != null ? profileMonitor.getCommandId() : "null"));

		boolean result = false;
		
		if (profileMonitor != null && profileMonitor.getCommandId() != null) {
			Uri newUri = Uri.withAppendedPath(MALManagerStorageProvider.MALCOMMANDS_CONTENT_URI, profileMonitor.getCommandId());
			
			String commandContent = null;

			try {
				InputStream in = mContext.getContentResolver().openInputStream(newUri);
				commandContent = FileUtils.convertStreamToString(in);
				in.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e){
				e.printStackTrace();
			}
			
			if (commandContent == null) {
				Log.e(LOG_TAG, "transferCommand: command " + profileMonitor.getCommandId() + ": invalid content");
			}
			else {
				String commandPath = NewFileUtils.createFile(profileMonitor.getCommandPath());
				if (commandPath == null) {
					Log.e(LOG_TAG, "transferCommand: command " + profileMonitor.getCommandId() + ": could not create command file");
				}
				else {
					OutputStream os = null;
					
					try {
						os = new FileOutputStream(new File(commandPath), false);
						os.write(commandContent.getBytes("UTF-8"));
	
						os.flush();
						
						result = true;
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (os != null) {
							try { os.close(); } catch (IOException e) { e.printStackTrace(); }
							os = null;
						}
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * Builds a monitor from the stored row: the _external_filepath column gives the command path,
	 * and the stored JSON gives the name, start time and reporting interval of its first profile.
	 * Every failure deletes the stored command and returns null, so a broken command is not
	 * retried on the next reload.
	 */
	private MALProfileMonitor loadCommand(String commandId) {
		Log.d(LOG_TAG, "loadCommand: loading command " + commandId);

		MALProfileMonitor profileMonitor = null;
		if (commandId == null) {
			// invalid input data
		}
		else {
			// get the file path
			
			Uri newUri = Uri.withAppendedPath(MALManagerStorageProvider.MALCOMMANDS_CONTENT_URI, commandId);

			profileMonitor = new MALProfileMonitor();
			profileMonitor.setCommandId(commandId);
			
			String[] projection = { "_external_filepath" };
			Cursor cursor = 
				mContext.getContentResolver().query(newUri, projection, null, null, null);
			if (cursor != null && cursor.moveToNext() && cursor.getColumnCount() >= 1 && 
					cursor.getString(0) != null) {
				profileMonitor.setCommandPath(cursor.getString(0));
				cursor.close();

				String commandContent = null;

				try {
					InputStream in = mContext.getContentResolver().openInputStream(newUri);
					commandContent = FileUtils.convertStreamToString(in);
					in.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e){
					e.printStackTrace();
				}
				
				if (commandContent == null) {
					// corrupt command - delete it
					
					Log.e(LOG_TAG, "loadCommand: command " + commandId + ": invalid content");
	
					removeCommand(profileMonitor.getCommandId());
					Log.d(LOG_TAG, "loadCommand: command " + commandId + ": cleaned up");
	
					profileMonitor = null;
				}
				else {
					MALConfiguration command = null;
					try {
						command = 
							MALConfiguration.init(new StringReader(commandContent));
					}
					catch (Exception e) {
						Log.e(LOG_TAG, "loadCommand: failed");
					}
					
					// Only the first profile is used; saveCommand wraps exactly one profile per
					// command.
					if (command == null || command.getProfileCount() < 1 || command.getProfile(0) == null) {
						Log.e(LOG_TAG, "loadCommand: command " + commandId + " doesn't contain any valid profiles");

						removeCommand(profileMonitor.getCommandId());
						Log.d(LOG_TAG, "loadCommand: command " + commandId + ": cleaned up");
						
						profileMonitor = null;
					}
					else {
						MALProfile profile = command.getProfile(0);	// get the first profile
						Log.d(LOG_TAG, "loadCommand: profile content loaded");
	
						if (profile.profile.name == null || profile.profile.name.isEmpty()) {
							Log.e(LOG_TAG, "loadCommand: command " + commandId + ": invalid profile name");
	
							removeCommand(profileMonitor.getCommandId());
							Log.d(LOG_TAG, "loadCommand: command " + commandId + ": cleaned up");
	
							profileMonitor = null;
						}
						else {
							profileMonitor.setProfileName(profile.profile.name);
							
							DateFormat oDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
							oDF.setTimeZone(TimeZone.getTimeZone("UTC"));
							if (profile.profile.schedule.startTime == null || profile.profile.schedule.startTime.isEmpty()) {
								Log.e(LOG_TAG, "loadCommand: command " + commandId + ": invalid profile start time");
	
								removeCommand(profileMonitor.getCommandId());
								profileMonitor = null;
							}
							else {
								Date profileStartTime = null;
								try {
									// This UTC pattern matches what updateTimestamps wrote when
									// the command was saved.
									profileStartTime = oDF.parse(profile.profile.schedule.startTime);
								}
								catch (ParseException e) {
									e.printStackTrace();
								}
								if (profileStartTime == null) {
									Log.e(LOG_TAG, "loadCommand: command " + commandId + 
											": could not parse profile start time " + profile.profile.schedule.startTime);
									
									removeCommand(profileMonitor.getCommandId());
									Log.d(LOG_TAG, "loadCommand: command " + commandId + ": cleaned up");
									
									profileMonitor = null;
								}
								else {
									profileMonitor.setProfileStartTime(profileStartTime);
									profileMonitor.setProfileReportingInterval(profile.profile.schedule.reportingInterval);
									// Example: an interval of 15 becomes 60, while 0 stays 0 and
									// disables segment reports.
									if (profileMonitor.getProfileReportingInterval() > 0 &&
										profileMonitor.getProfileReportingInterval() < MIN_PROFILE_REPORTING_INTERVAL) {
										profileMonitor.setProfileReportingInterval(MIN_PROFILE_REPORTING_INTERVAL);
										Log.d(LOG_TAG, "loadCommand: command " + commandId + ": profile reporting interval fixed");
									}
									
									Log.d(LOG_TAG, "loadCommand: " +
											"loaded" + 
											" commandId=" + profileMonitor.getCommandId() + 
											", commandPath=" + profileMonitor.getCommandPath() + 
											", profileName=" + profileMonitor.getProfileName() + 
											", profileStartTime=" + oDF.format(profileMonitor.getProfileStartTime()) + 
											", profileRportingInterval=" + profileMonitor.getProfileReportingInterval());
								}
							}
						}
					}
				}
			}
			else {
				if (cursor != null) {
					cursor.close();
				}
				
				// corrupt command - delete it
				
				Log.e(LOG_TAG, "loadCommand: command " + commandId + ": invalid path");

				removeCommand(profileMonitor.getCommandId());
				Log.d(LOG_TAG, "loadCommand: command " + commandId + ": cleaned up");

				profileMonitor = null;
			}
		}

		return profileMonitor;
	}

	/**
	 * Deletes the row for the id; a delete count other than 1 is only logged.
	 */
	private void removeCommand(String commandId) {
		Log.d(LOG_TAG, "removeCommand: command " + commandId);
		
		if (commandId != null) {
			Uri newUri = Uri.withAppendedPath(MALManagerStorageProvider.MALCOMMANDS_CONTENT_URI, commandId);
			if (mContext.getContentResolver().delete(newUri, null, null) == 1) {
				Log.d(LOG_TAG, "removeCommand: command " + commandId + " removed successfully");
			}
			else {
				Log.e(LOG_TAG, "removeCommand: command " + commandId + " removal unknown");
			}
		}
	}

	/**
	 * A null handle is stored as an empty string. handleMonitorStartCommand uses this to clear a
	 * handle left over from a previous service run. Returns true only when exactly one row was
	 * updated.
	 */
	private static boolean updateCommand(Context context, String commandId, String malHandle) {
		Log.d(LOG_TAG, "updateCommand: command " + commandId + " with handle=" + malHandle);
		
		boolean result = false;
		
		if (commandId == null) {
			// invalid input data
		}
		else {
			if (malHandle == null) {
				// no handle yet: store an empty one
				
				malHandle = "";
			}
			
			Uri newUri = Uri.withAppendedPath(MALManagerStorageProvider.MALCOMMANDS_CONTENT_URI, commandId);

			ContentValues newValues = new ContentValues();
			newValues.put("_mal_handle", malHandle);
			int updated = context.getContentResolver().update(newUri, newValues, null, null);
			if (updated != 1) {
				// could not update the command
				
				Log.e(LOG_TAG, "updateCommand: could not update the command");
			}
			else {
				result = true;
			}
		}
		
		return result;
	}

	/**
	 * Deletes every row under the commands collection URI.
	 */
	private static void removeAllCommands(Context context) {
		Log.d(LOG_TAG, "removeAllCommands:");

		context.getContentResolver().delete(MALManagerStorageProvider.MALCOMMANDS_CONTENT_URI, null, null);
	}

	private static void removeAllDataFiles(Context context) {
		Log.d(LOG_TAG, "removeAllDataFiles:");

		// Deletes every row under the data collection URI.
		context.getContentResolver().delete(MALManagerStorageProvider.MALDATA_CONTENT_URI, null, null);
	}

	private static void cleanupReports(Context context) {
		Log.d(LOG_TAG, "cleanupReports:");
		
		A2MQTTReportHandlerThread.cleanupReports(context);
	}

	/**
	 * Inserts a data row with no values, takes the id from the URI's second path segment and
	 * writes the opening JSON prefix, truncating the content. The id is returned even if writing
	 * the prefix failed; null comes only from a failed insert.
	 */
	private static String createDataFile(Context context, String profileName, Calendar profileTimestamp) {
		Log.d(LOG_TAG, "createDataFile: profile=" + profileName);

		Uri dataUri = context.getContentResolver().insert(MALManagerStorageProvider.MALDATA_CONTENT_URI, null);
		String dataId = null;
		if(dataUri!=null){
			dataId = dataUri.getPathSegments().get(1);
		}	
		
		Log.d(LOG_TAG, "createDataFile: file created");
		
		if (dataId != null) {
			try {
				// create output data file
				
				OutputStream os = 
					context.getContentResolver().openOutputStream(dataUri, "rwt");
				try {
					os.write(createOutputPrefix(profileName, profileTimestamp).getBytes("UTF-8"));
					os.flush();
				} finally {
					os.close();
				}
				
				Log.d(LOG_TAG, "createDataFile: file prefix set");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		
		return dataId;
	}

	private static void removeDataFile(Context context, String dataId) {
		Log.d(LOG_TAG, "removeDataFile: data file " + dataId);

		if (dataId != null) {
			Uri newUri = Uri.withAppendedPath(MALManagerStorageProvider.MALDATA_CONTENT_URI, dataId);
			if (context.getContentResolver().delete(newUri, null, null) == 1) {
				Log.d(LOG_TAG, "removeDataFile: data file " + dataId + " removed successfully");
			}
			else {
				Log.e(LOG_TAG, "removeDataFile: data file " + dataId + " removal unknown");
			}
		}
	}
	
	/**
	 * Rewrites the data id's content with a fresh prefix stamped with the given name and time.
	 * Returns true when the write completes.
	 */
	private static boolean switchDataFile(Context context, String dataId, String profileName, Calendar profileTimestamp) {
		Log.d(LOG_TAG, "switchDataFile: dataId=" + dataId);

		boolean result = false;
		
		if (dataId == null) {
			// invalid input data
		}
		else {
			Uri newUri = Uri.withAppendedPath(MALManagerStorageProvider.MALDATA_CONTENT_URI, dataId);

			try {
				// create output data file
				
				OutputStream os = 
					context.getContentResolver().openOutputStream(newUri, "rwt");
				try {
					os.write(createOutputPrefix(profileName, profileTimestamp).getBytes("UTF-8"));
					os.flush();
				} finally {
					os.close();
				}
				result = true;
				
				Log.d(LOG_TAG, "switchDataFile: file prefix set");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	/**
	 * Opens a JSON object and a data array but closes neither:
	 * {"profile":"name","created":"<time>","data":[. The time has milliseconds and a numeric
	 * offset in the default zone. A null name or timestamp is written as the text "null", as
	 * reportAllData produces.
	 */
	private static String createOutputPrefix(String profileName, Calendar profileTimestamp) {
		DateFormat oDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
		
		StringBuffer prefix = new StringBuffer();
		prefix.append("{\"profile\":");
		prefix.append("\""+profileName+"\"");
		prefix.append(",\"created\":");
		prefix.append("\"" + (profileTimestamp == null ? "null" : oDF.format(profileTimestamp.getTime())) + "\"");
		prefix.append(",\"data\":[");

		return prefix.toString();
	}

	/**
	 * Reads the data content, closes it with fixReport, and checks both JSON validity and the
	 * expected keys. Only then is it copied into a new COLLECTED_INFO report. Invalid or empty
	 * data is left in place and false is returned.
	 */
	private static boolean copyDataToReport(Context context, String dataId) {
		Log.d(LOG_TAG, "copyDataToReport: dataId " + dataId);

		boolean result = false;
		
		try {
			Uri dataUri = Uri.withAppendedPath(MALManagerStorageProvider.MALDATA_CONTENT_URI, dataId);
			InputStream is = context.getContentResolver().openInputStream(dataUri);
			String data = FileUtils.convertStreamToString(is);
			is.close();
			data = fixReport(data);
			if (data == null) {
				Log.e(LOG_TAG, "copyDataToReport: no data");
			}
			else if (!MALManagerStorageUtils.isValidJSON(data) || !checkValidData(data)){
				// invalid data - leave it
				
				Log.e(LOG_TAG, "copyDataToReport: invalid data");
			}
			else {
				// copy data to report
				
				ContentValues cv = new ContentValues();
				cv.put("_type", 
						MALManagerStorageDefs.MALREPORT_TYPE.COLLECTED_INFO.toString().toLowerCase());
				//insert the data to the storage
				Uri reportUri = context.getContentResolver().insert(
						MALManagerStorageProvider.MALREPORTS_CONTENT_URI, cv);
				if (reportUri == null) {
					Log.e(LOG_TAG, "copyDataToReport: could not create report");
					return result;
				}
				OutputStream os = 
						context.getContentResolver().openOutputStream(reportUri, "rwt");
				try {
					os.write(data.getBytes("UTF-8"));
					os.flush();
				} finally {
					os.close();
				}

				result = true;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return result;
	}

	/**
	 * When the trimmed content ends with a comma, the comma is replaced by "]}", closing the data
	 * array and the object. For example ...,"data":[{...}, becomes ...,"data":[{...}]}. Other
	 * content is returned only trimmed; blank or null input gives null.
	 */
	private static String fixReport(String data) {
		Log.d(LOG_TAG, "fixReport: ");

		String fixed = null;
		
		if (data != null && !data.trim().isEmpty()) {
			data = data.trim();
			StringBuilder sb = new StringBuilder(data);
			
			// read at end for commas and remove them
			// this may happen as a result of handling report generation time jitters
			
			int pos = data.length() - 1;
			if (pos >= 0 && data.charAt(pos) == ',') {
				sb.deleteCharAt(pos);
				sb.append(MALCONFIG_SUFFIX);
			}
			
			fixed = sb.toString();
			Log.d(LOG_TAG, "fixReport: report content fixed: " + MQTTConfigUtils.getTail(fixed, 30));
		}
		
		return fixed;
	}

	/**
	 * Accepts only a top-level object with string values for "profile" and "created", a "data"
	 * key, and no other keys. The data value is not read. Flags set before any parser exception
	 * still count, because the exception is only logged.
	 */
	private static boolean checkValidData(String data) {
		Log.d(LOG_TAG, "checkValidData: ");

		boolean result = false;

		if (data != null && !data.isEmpty()) {
			boolean foundProfileName = false;
			boolean foundProfileTimestamp = false;
			boolean foundProfileData = false;
			boolean foundOthers = false;

			JsonReader jsonReader = new JsonReader(new StringReader(data));
			try {
				jsonReader.beginObject();

				while (jsonReader.hasNext()) {
					String tagName = jsonReader.nextName();
					if (tagName != null) {
						if (tagName.equals("profile") || tagName.equals("created")) {
							String tagValue = jsonReader.nextString();
							if (tagValue != null) {
								if (tagName.equals("profile")) {
									foundProfileName = true;
								}
								else if (tagName.equals("created")) {
									foundProfileTimestamp = true;
								}
							}
						}
						else if (tagName.equals("data")) {
							foundProfileData = true;
						}
						else {
							foundOthers = true;
						}
					}
				}

				jsonReader.endObject();
				
				jsonReader.close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e){
				e.printStackTrace();
			}
			
			if (foundProfileName && foundProfileTimestamp && foundProfileData && !foundOthers) {
				result = true;
			}
			
			Log.d(LOG_TAG, "checkValidData: valid=" + result);
		}
		else {
			result = false;
		}
		
		return result;
	}

	/**
	 * Collects all ids and closes the cursor before starting any command, because starting one
	 * queries, updates and deletes rows in the same provider. The flag is set before the starts,
	 * so the CMD_INT_START_COMMAND_ON_MAL messages they post pass the running check. A null cursor
	 * leaves the flag false.
	 */
	private void startAllCommands() {
		Log.d(LOG_TAG, "startAllCommands: starting all saved commands");
		
		String[] projection = { "_id" };

		Cursor cursor = 
			mContext.getContentResolver().query(
					MALManagerStorageProvider.MALCOMMANDS_CONTENT_URI, projection, null, null, null);
		if (cursor != null) {
			ArrayList<String> commandIds = new ArrayList<String>();
			while (cursor.moveToNext()) {
				if (cursor.getColumnCount() > 0 && 
						cursor.getString(0) != null) {
					String commandId = cursor.getString(0);

					commandIds.add(commandId);
				}
			}

			cursor.close();

			Log.d(LOG_TAG, "startAllCommands: all saved command ids reloaded");

			mServiceRunning = true;
			if (commandIds.size() > 0) {
				for (final String commandId : commandIds) {
					handleMonitorStartCommand(commandId);
				}
				
				Log.d(LOG_TAG, "startAllCommands: all saved commands reloaded");
			}
			else {
				Log.d(LOG_TAG, "startAllCommands: no saved commands to reload");
			}
		} else {
			Log.e(LOG_TAG, "startAllCommands: could not reload all saved command ids");
		}
	}

	/**
	 * Same snapshot-then-act pattern as startAllCommands, calling handleMonitorStopCommand for
	 * each stored id.
	 */
	private void stopAllCommands() {
		Log.d(LOG_TAG, "stopAllCommands: stopping all saved commands");
		
		String[] projection = { "_id" };

		Cursor cursor = 
			mContext.getContentResolver().query(
					MALManagerStorageProvider.MALCOMMANDS_CONTENT_URI, projection, null, null, null);
		if (cursor != null) {
			ArrayList<String> commandIds = new ArrayList<String>();
			while (cursor.moveToNext()) {
				if (cursor.getColumnCount() > 0 && 
						cursor.getString(0) != null) {
					String commandId = cursor.getString(0);

					commandIds.add(commandId);
				}
			}

			cursor.close();

			Log.d(LOG_TAG, "stopAllCommands: all saved command ids reloaded");

			if (commandIds.size() > 0) {
				for (final String commandId : commandIds) {
					handleMonitorStopCommand(commandId);
				}
				
				Log.d(LOG_TAG, "stopAllCommands: all saved commands stopped");
			}
			else {
				Log.d(LOG_TAG, "stopAllCommands: no saved commands to stop");
			}
		} else {
			Log.e(LOG_TAG, "stopAllCommands: could not reload all saved command ids");
		}
	}

	/**
	 * Generates a report for every leftover data file without sending, then requests a single send
	 * if any were found.
	 */
	private void reportAllData() {
		Log.d(LOG_TAG, "reportAllData: ");

		String[] projection = { "_id" };

		Cursor cursor = mContext.getContentResolver().query(
				MALManagerStorageProvider.MALDATA_CONTENT_URI, projection, null, null, null);
		if (cursor != null) {
			ArrayList<String> dataIds = new ArrayList<String>();
			while (cursor.moveToNext()) {
				if (cursor.getColumnCount() > 0 && 
						cursor.getString(0) != null) {
					String dataId = cursor.getString(0);

					dataIds.add(dataId);
				}
			}

			cursor.close();

			Log.d(LOG_TAG, "reportAllData: all saved data ids reloaded");

			if (dataIds.size() > 0) {
				for (final String dataId : dataIds) {
					handleReportGenerate(dataId, null, null, false);
				}
				
				if (mA2MQTTReportHandler != null) {
					mA2MQTTReportHandler.sendEmptyMessage(A2MQTTReportHandlerThread.CMD_ALL_REPORTS);
					Log.d(LOG_TAG, "reportAllData: initiated sending report ");
				}
				
				Log.d(LOG_TAG, "reportAllData: all saved data reported");
			}
			else {
				Log.d(LOG_TAG, "reportAllData: no saved data to report");
			}
		} else {
			Log.e(LOG_TAG, "reportAllData: could not reload all saved data ids");
		}
	}
	
	/**
	 * Produces {"session":{"onStatus":"true","timestamp":"..."}}, with the boolean written as a
	 * quoted string.
	 */
	private static String createReportStatusSession(Date timestamp, boolean onStatus) {
		DateFormat oDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("\"session\":");
		sb.append("{");
		sb.append("\"onStatus\":");
		sb.append("\"" + onStatus + "\"");
		sb.append(",");
		sb.append("\"timestamp\":");
		sb.append("\"" + oDF.format(timestamp) + "\"");
		sb.append("}");
		sb.append("}");
		
		return sb.toString();
	}
	
	/**
	 * Produces {"profile":{"profile":"<name>","status":"<event>","timestamp":"..."}}.
	 */
	private static String createReportStatusProfile(Date timestamp, String profileName, String event) {
		DateFormat oDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("\"profile\":");
		sb.append("{");
		sb.append("\"profile\":");
		sb.append("\"" + profileName + "\"");
		sb.append(",");
		sb.append("\"status\":");
		sb.append("\"" + event.toLowerCase() + "\"");
		sb.append(",");
		sb.append("\"timestamp\":");
		sb.append("\"" + oDF.format(timestamp) + "\"");
		sb.append("}");
		sb.append("}");
		
		return sb.toString();
	}
	
	/**
	 * Milliseconds until the next interval boundary counted from startTime. Example: interval
	 * 60000, start 10:00:00, now 10:02:15 gives elapsed 135000 % 60000 = 15000 and remaining
	 * 45000. Exactly on a boundary the full interval is returned. Before the start, Java's % keeps
	 * the negative sign, so 20 s early gives -20000 and a wait of 80000, one interval after the
	 * start.
	 */
	private static long getRemainingSegmentTime(Date startTime, long reportingInterval) {
		Date crtTime = Calendar.getInstance().getTime();
		long elapsedSegmentTime = (crtTime.getTime() - startTime.getTime()) % reportingInterval;
		long remainingSegmentTime = reportingInterval - elapsedSegmentTime;
		if (remainingSegmentTime < 0) {
			remainingSegmentTime = 0;
		}
		
		return remainingSegmentTime;
	}
	
	/*
	 * Returns if a certain package is currently installed on the device
	 */
	private static boolean isPackageCurrentlyInstalled(Context ctx, String packageName) {
		// Any package the package manager resolves counts; only NameNotFoundException yields
		// false.
		boolean result = false;

		PackageManager pm = ctx.getPackageManager();
		try {
			pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
			result = true;
		} catch (PackageManager.NameNotFoundException e) {
			// package not installed
		}

		return result;
	}

	/*
	 * Returns if the asset package has been installed or updated.
	 */
	private static boolean wasAssetPackageInstalledOrUpdated(Context context, String packageName) {
		// True only when the list from ExtInstallationUtils contains the exact package name.
		boolean result = false;

		List<String> installedAssetPackages = 
				ExtInstallationUtils.getInstalledAssetPackagesList(context);
		if (installedAssetPackages.contains(packageName)) {
			result = true;
		}

		return result;
	}

	/**
	 * Null until start() has run.
	 */
	public Handler getHandler() {
		return mHandler;
	}

	/**
	 * With a null handler, reports are still stored but no send is requested.
	 */
	public void setA2MQTTReportHandler(Handler h) {
		mA2MQTTReportHandler = h;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#finalize()
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();

		// Unbinds the connection when the thread object is finalized.
		if (mServiceConnection != null) {
			mContext.unbindService(mServiceConnection);
		}
	}

}

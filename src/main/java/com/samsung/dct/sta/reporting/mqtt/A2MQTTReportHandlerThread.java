/*
 * Periodically sends reports kept in a content provider and deletes each one once it has been sent
 * or found unusable. A HandlerThread hosts an RTHandler that sweeps only between CMD_START and
 * CMD_STOP. Each sweep reads all report ids and types, orders them numerically and sends them in
 * three groups: client responses one at a time, then collected-info and event-info reports merged
 * into one JSON envelope, then client requests one at a time. Every payload is UTF-8 encoded,
 * compressed, Base64 encoded, prefixed with a hash of the device id and handed to KinesisClient. A
 * guard timer repeats the sweep at growing intervals, so reports that failed to send are retried.
 */
package com.samsung.dct.sta.reporting.mqtt;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Base64;

import com.google.gson.Gson;
import com.samsung.dct.sta.helper.RTHandler;
import com.samsung.dct.sta.micommand.model.MIEnvelope;
import com.samsung.dct.sta.micommand.model.responses.ResponseReportAnalytics20;
import com.samsung.dct.sta.reporting.Encoder;
import com.samsung.dct.sta.reporting.malmanager.MALManagerStorageDefs;
import com.samsung.dct.sta.reporting.malmanager.MALManagerStorageProvider;
import com.samsung.dct.sta.reporting.malmanager.MALManagerStorageUtils;
import com.samsung.dct.sta.storage.RMSettings;
import com.samsung.dct.sta.storage.mqtt.MQTTConfiguration;
import com.samsung.dct.sta.utils.FileUtils;
import com.samsung.dct.sta.utils.Log;
import com.samsung.sea.mi.kinesis.KinesisClient;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class A2MQTTReportHandlerThread extends HandlerThread {
	
	private static final String LOG_TAG = "A2MQTTReportHandlerThread";
	
	private static final String MQTT_ANALYTICS_2_TOPIC_DEFAULT = "M_INSIGHTS_20";
	
	/**
	 * Delay in milliseconds between accepting a CMD_ALL_REPORTS request and running the sweep,
	 * here 3000 ms.
	 */
	private static final int REPORT_STD_DELAY = 3 * 1000;
	
	/**
	 * Guard delays in seconds, consumed one per sweep: 60, 120, 240, 300 and 600, then 1800 four
	 * times, which is 8520 s over nine sweeps; once the iterator is exhausted no guard is
	 * scheduled until a new CMD_ALL_REPORTS sweep resets it.
	 */
	private static final Integer[] REPORT_GUARD_DELAY_PATTERN = new Integer[] {60, 120, 240, 300, 600, 
			1800, 1800, 1800, 1800};

	public static final int CMD_START = 1;
	
	public static final int CMD_STOP = 2;
	
	public static final int CMD_ALL_REPORTS = CMD_START + 3;

	/**
	 * Private code, so only this class posts it, through the guard timer in handleAllReports.
	 */
	private static final int CMD_REPORT_GUARD = CMD_START + 10;
	
	/**
	 * Computed once in the constructor and put in front of every payload by packReport.
	 */
	private String mDeviceIDHash;
	
	private RTHandler mHandler;
	
	private Context mContext;
	
	/**
	 * Sweeps run only while this is true; it is set and cleared by CMD_START and CMD_STOP on the
	 * handler thread.
	 */
	private boolean htStarted = false;
	
	/**
	 * Shared position in REPORT_GUARD_DELAY_PATTERN; guard sweeps advance it and CMD_ALL_REPORTS
	 * sweeps replace it with a fresh iterator.
	 */
	private Iterator<Integer> mReportGuardDelayIterator = null;
	
	private static final Integer MQTT_ANALYTICS_2_ENCRYPTION_DEFAULT = 0;
		
	private static final Integer MQTT_ANALYTICS_2_QOS_DEFAULT = 0;
		
	private static final String MQTT_ANALYTICS_2_ENCODING_DEFAULT = 
			AnalyticsPayloadInfo.PAYLOAD_ENCODING_TYPE.BASE64.toString().toLowerCase();
		
	private static final Integer MQTT_ANALYTICS_2_DEFLATED_DEFAULT = 1;

	private static final String MQTT_ANALYTICS_2_GRANULARITY_DEFAULT = 
			AnalyticsPayloadInfo.PAYLOAD_GRANULARITY_TYPE.MULTIPLE.toString().toLowerCase();
		
	/**
	 * Static, so the count is shared by all instances; it is bumped once per send attempt and
	 * appears only in log lines.
	 */
	private static int mMessageID = 0;
	
	
	public A2MQTTReportHandlerThread(String name, Context context, String deviceID) {
		super(name);
		mContext = context;
		mDeviceIDHash = MQTTConfigUtils.generateDeviceIDHash(deviceID);
		mReportGuardDelayIterator = Arrays.asList(REPORT_GUARD_DELAY_PATTERN).iterator();
		htStarted = false;
	}

	/**
	 * super.start() must run first, because getLooper() only returns once the new thread has
	 * prepared its looper; the handler exists only after this call, so getHandler returns null
	 * before start.
	 */
	@Override
	public synchronized void start() {
		super.start();
		Log.d(LOG_TAG, "start");
		
		mHandler = new RTHandler(A2MQTTReportHandlerThread.class.getName(), mContext, getLooper(), true) {

			@Override
			public void handleMessageAwake(Message msg) {
				if (msg == null) {
					Log.e(LOG_TAG, "mHandler.handleMessage: received null message");
				} else {
					Log.d(LOG_TAG, "message: " + msg);
					switch (msg.what) {
					
						case CMD_START:
						{
							htStarted = true;
							break;
						}
					
						case CMD_STOP:
						{
							htStarted = false;
							break;
						}
						
						// Two-step request: a message without a Boolean true payload reposts
						// itself with true after REPORT_STD_DELAY, and only that second message
						// sweeps and restarts the guard pattern. Each outside request posts its
						// own delayed message, so two requests lead to two sweeps.
						case CMD_ALL_REPORTS:
						{
							if (htStarted) {
								
								Boolean delayed = null;
			
								if (msg.obj != null && msg.obj instanceof Boolean) {
									delayed = ((Boolean)(msg.obj)).booleanValue();
								}
			
								if (delayed != null && delayed == true) {
									handleAllReports(true);
								} else {
									Message newMsg = mHandler.obtainMessage(CMD_ALL_REPORTS, Boolean.valueOf(true));
									mHandler.sendRTMessageDelayed(newMsg, REPORT_STD_DELAY);
								}
								
							} else {
								Log.e(LOG_TAG, "mHandler.handleMessage: not started");
							}
							break;
						}
						
						// Guard sweeps pass false so the iterator keeps advancing and the delays
						// keep growing.
						case CMD_REPORT_GUARD:
						{
							if (htStarted) {
								
								handleAllReports(false);
								
							} else {
								Log.e(LOG_TAG, "mHandler.handleMessage: not started");
							}
							break;
						}
						
						default:
						{
							Log.e(LOG_TAG, "mHandler.handleMessage: command not supported");
							break;
						}
					}
				}
			}};
	}

	/**
	 * @return Handler, null if not set
	 */
	public Handler getHandler() {
		return mHandler;
	}

	/**
	 * Runs one full sweep on the handler thread; restartGuard rewinds the delay pattern before the
	 * next guard is scheduled.
	 */
	private void handleAllReports(boolean restartGuard) {
		
		Log.d(LOG_TAG, "handleAllReports");
		
		if (restartGuard) {
			mReportGuardDelayIterator = Arrays.asList(REPORT_GUARD_DELAY_PATTERN).iterator();
		}
		
		// Drops any pending guard first, so at most one guard message is outstanding; without this
		// a manual sweep would leave the old guard to fire as well.
		mHandler.removeRTMessages(CMD_REPORT_GUARD);
		
		if (mReportGuardDelayIterator.hasNext()) {
			Integer delay = mReportGuardDelayIterator.next();
			
			mHandler.sendRTEmptyMessageDelayed(CMD_REPORT_GUARD, delay * 1000);
		}
		
		TreeMap<String, String> reportInfo = locateAllReports();
		
		Log.d(LOG_TAG, "handleAllReports: all report ids and types loaded");
		
		List<String> collectedInfoIds = new ArrayList<String>();
		
		List<String> eventInfoIds = new ArrayList<String>();
		
		List<String> clientResponseIds = new ArrayList<String>();
		
		List<String> clientRequestIds = new ArrayList<String>();
		
		// Type strings are compared with lower-cased enum names; rows with any other type are only
		// logged and stay in storage.
		if (reportInfo.size() > 0) {
			
			for (String reportId : reportInfo.keySet()) {
				
				String reportType = reportInfo.get(reportId);
				
				if (reportType.equals(MALManagerStorageDefs.MALREPORT_TYPE.COLLECTED_INFO.toString().toLowerCase())) {
					collectedInfoIds.add(reportId); 
				
				} else if (reportType.equals(MALManagerStorageDefs.MALREPORT_TYPE.EVENT_INFO.toString().toLowerCase())) {
					eventInfoIds.add(reportId); 
				
				} else if (reportType.equals(MALManagerStorageDefs.MALREPORT_TYPE.CLIENT_RESPONSE.toString().toLowerCase())) {
					clientResponseIds.add(reportId); 
				
				} else if (reportType.equals(MALManagerStorageDefs.MALREPORT_TYPE.CLIENT_REQUEST.toString().toLowerCase())) {
					clientRequestIds.add(reportId); 
				
				} else {
					Log.d(LOG_TAG, "handleAllReports: report type unknown");
				}
			}
			
		} else {
			Log.d(LOG_TAG, "handleAllReports: no valid reports to send");
		}
		
		// The order sets the sending sequence: client responses, then the merged analytics report,
		// then client requests.
		sendAndRemoveClientReports(clientResponseIds);
		
		sendAndRemoveAnalyticsReports(collectedInfoIds, eventInfoIds);
		
		sendAndRemoveClientReports(clientRequestIds);
	}

	/**
	 * @param context
	 */
	static public void cleanupReports(Context context) {
		Log.d(LOG_TAG, "cleanupReports:");
				
		String[] projection = new String[] {
				"_id"
		};

		Cursor crsCursor = context.getContentResolver().query(
				MALManagerStorageProvider.MALREPORTS_CONTENT_URI, 
				projection, null, null, null);				
				
		if (crsCursor != null) {
			
			ArrayList<String> reportIds = new ArrayList<String>();
			
			while( crsCursor.moveToNext() ) {
				
				// Rows whose id column is missing, null or empty are skipped.
				if (crsCursor.getColumnCount() > 0 && crsCursor.getString(0) != null && !crsCursor.getString(0).isEmpty()) {
					reportIds.add(crsCursor.getString(0));
				}
				
			} 

			// The cursor is closed before any content is read, because each report is then opened
			// through its own stream.
			crsCursor.close();
			
			Log.d(LOG_TAG, "cleanupReports: all report ids loaded");
			
			if (reportIds.size() > 0) {
				
				HashSet<String> invalidReportIds = new HashSet<String>();
				
				for (String reportId : reportIds) {
					
					String reportContent = loadReportContent(context, reportId);
					
					if (reportContent == null || reportContent.isEmpty()) {
						invalidReportIds.add(reportId);
					}
				}
				
				if (invalidReportIds.size() > 0) {
					removeReports(context, invalidReportIds);
					Log.d(LOG_TAG, "cleanupReports: all invalid reports cleaned up");
				} else {
					Log.d(LOG_TAG, "cleanupReports: no invalid reports to cleanup");
				}
				
			} else {
				Log.d(LOG_TAG, "cleanupReports: no reports to consider for cleanup");
			}
			
		} else {
			Log.e(LOG_TAG, "cleanupReports: could not reload all reports ids");
		}
	}

	/*
	 * @return TreeMap<String, String> ordered list of all available reportId and type
	 */
	private TreeMap<String, String> locateAllReports() {
		Log.d(LOG_TAG, "locateAllReports:");
		
		// Numeric ordering sends older ids first, for example "9" before "10", where plain string
		// order would put "10" first.
		TreeMap<String, String> reportInfo = new TreeMap<String, String>(new ReportIdComparator());
		
		String[] projection = new String[] {
				"_id",
				"_type"
		};

		Cursor crsCursor = mContext.getContentResolver().query(MALManagerStorageProvider.MALREPORTS_CONTENT_URI, 
				projection, 
				null,                     // selection
				null,  		              // selection args
				null                      // No sorting
				);				
				
		if (crsCursor != null) {
			
			while( crsCursor.moveToNext() ) {
				
				String newReportId = null;
				
				if (crsCursor.getColumnCount() > 0 && crsCursor.getString(0) != null && !crsCursor.getString(0).isEmpty()) {
					newReportId = crsCursor.getString(0);
				}
				
				if (crsCursor.getColumnCount() > 1) {
					if (newReportId != null && crsCursor.getString(1) != null && !crsCursor.getString(1).isEmpty()) {
						String newReportType = crsCursor.getString(1);
						
						reportInfo.put(newReportId, newReportType);
					}
				}
				
			} 

			crsCursor.close();
			
		} else {
			Log.e(LOG_TAG, "locateAllReports: could not reload all reports ids and types");
		}
		
		return reportInfo;
	}

	/**
	 * @param List<String> reportIDs
	 */
	private TreeMap<String, String> loadReportsContent(List<String> reportIds) {
		Log.d(LOG_TAG, "loadReportsContent");
		
		TreeMap<String, String> reports = new TreeMap<String, String>(new ReportIdComparator());
		
		if (reportIds == null || reportIds.isEmpty()) {
			return reports;
		}
		
		for (String reportId : reportIds) {
			
			String reportContent = loadReportContent(mContext, reportId);
			
			if (reportContent != null && !reportContent.isEmpty()) {
				
				if (MALManagerStorageUtils.isValidJSON(reportContent)) {
					reports.put(reportId, reportContent);
						
				} else {
					removeReport(mContext, reportId);
				}
			}
		}
		
		Log.d(LOG_TAG, "loadReportsContent: reports content loaded");
		
		return reports;
	}

	/**
	 * @param Context context
	 * @param String reportID
	 */
	private static String loadReportContent(Context context, String reportId) {
		Log.d(LOG_TAG, "loadReportContent: reportId " + reportId);

		Uri newUri = Uri.withAppendedPath(MALManagerStorageProvider.MALREPORTS_CONTENT_URI, reportId);

		String reportContent = null;
		
		boolean result = false;
			
		try {
			InputStream in = context.getContentResolver().openInputStream(newUri);
			reportContent = FileUtils.convertStreamToString(in);
			in.close();
			result = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
						
		if (result) {
				if (reportContent == null) {
					Log.d(LOG_TAG, "loadReportContent: could not load report content, skipping #1");
				} else {
					reportContent = reportContent.trim();
					if (reportContent.isEmpty()) {
						Log.d(LOG_TAG, "loadReportContent: could not load report content, skipping #2");
					} else {
						Log.d(LOG_TAG, "loadReportContent: report content loaded " + MQTTConfigUtils.getTail(reportContent, 30));
						return reportContent;
					}
				}
		}
		
		return null;
	}

	/*
	 * @param Context context
	 * @param Set<String> reportIds
	 */
	private static void removeReports(Context context, Set<String> reportIds) {
				
		for (String reportId : reportIds) {
			
			removeReport(context, reportId);
		}
	}
	
	/*
	 * @param Context context
	 * @param reportID
	 */
	private static void removeReport(Context context, String reportId) {
		Log.d(LOG_TAG, "removeReport: reportId " + reportId);

		if (reportId != null) {
	    		
			Uri newUri = Uri.withAppendedPath(
					MALManagerStorageProvider.MALREPORTS_CONTENT_URI, 
					reportId);
			
			int returnValue = context.getContentResolver().delete(newUri, null, null);
			
			if (returnValue == 1) {
				Log.d(LOG_TAG, "removeReport: report " + reportId + " removed successfully");
			} else {
				Log.d(LOG_TAG, "removeReport: report " + reportId + " removal unknown");
			}
		}
	}
	
	/**
	 * @param List<String> collectedInfoIds
	 * @param List<String> eventInfoIds
	 */
	private void sendAndRemoveAnalyticsReports(List<String> collectedInfoIds, List<String> eventInfoIds) {
		Log.d(LOG_TAG, "sendAndRemoveAnalyticsReports");
		
		if ((collectedInfoIds == null || collectedInfoIds.isEmpty()) && (eventInfoIds == null || eventInfoIds.isEmpty())) {
			Log.d(LOG_TAG, "sendAndRemoveAnalyticsReports: no valid analytics reports to send - id");
		}
		
		TreeMap<String, String> collectedInfoReports = new TreeMap<String, String>(); // will be kept apart for delete when sent
		
		if (collectedInfoIds != null && !collectedInfoIds.isEmpty()) {
			
			collectedInfoReports = loadReportsContent(collectedInfoIds);
		}
		
		TreeMap<String, String> eventInfoReports = new TreeMap<String, String>(); // will be kept apart for delete when sent
		
		if (eventInfoIds != null && !eventInfoIds.isEmpty()) {
		
			eventInfoReports = loadReportsContent(eventInfoIds); 
		}
		
		if (collectedInfoReports.isEmpty() && eventInfoReports.isEmpty()) {
			Log.d(LOG_TAG, "sendAndRemoveAnalyticsReports: no valid analytics reports to send - content");
		} else {
			
			MQTTConfiguration aConfig = MQTTConfigUtils.getA2AnalyticsBroker(mContext);
			
			if (aConfig != null) {
				enhanceAnalyticsConfig(aConfig);
			}
			
			Log.d(LOG_TAG, "Publishing aggregated report");
			
			String aggregatedReport = createAnalyticsReport(collectedInfoReports, eventInfoReports, mContext);
	
			Log.d(LOG_TAG, "Aggregated report created");
			
			// An unusable aggregate removes every report that went into it, so the same inputs are
			// not merged and rejected again on each sweep.
			if (aggregatedReport == null || aggregatedReport.isEmpty() || !MALManagerStorageUtils.isValidJSON(aggregatedReport)) {
				
				removeReports(mContext, collectedInfoReports.keySet());
				
				removeReports(mContext, eventInfoReports.keySet());
				
				Log.d(LOG_TAG, "Aggregated report invalid, cleaned up");
				
			} else {
				
				// Analytics reports are sent with a null broker argument, which sendReport does
				// not read.
				boolean result = sendReport(null, aggregatedReport);
				
				if (result) {
	
					// cleanup reports
					
					removeReports(mContext, collectedInfoReports.keySet());
					
					removeReports(mContext, eventInfoReports.keySet());
					
					Log.d(LOG_TAG, "Aggregated report published successfully, cleaned up");
					
				} else {
					Log.d(LOG_TAG, "Aggregated report NOT published successfully");
				}
				
			}
		}
	}
	
	/**
	 * @param List<String> clientReportIds
	 */
	private void sendAndRemoveClientReports(List<String> clientReportIds) {
		Log.d(LOG_TAG, "sendAndRemoveClientReports");
		
		if (clientReportIds == null || clientReportIds.isEmpty()) {
			Log.d(LOG_TAG, "sendAndRemoveClientReports: no valid client reports to send - id");
		}
		
		TreeMap<String, String> collectedClientReports = new TreeMap<String, String>(); // will be kept apart for delete when sent
		
		if (clientReportIds != null && !clientReportIds.isEmpty()) {
			
			collectedClientReports = loadReportsContent(clientReportIds);
		}
		
		if (collectedClientReports.isEmpty()) {
			Log.d(LOG_TAG, "sendAndRemoveClientReports: no valid client reports to send - content");
		} else {
			
			MQTTBrokerInfo aMbi = getAnalyticsBrokerInfo();

			if (aMbi == null) {
				
				Log.d(LOG_TAG, "No valid A2 analytics broker info available");
				
			}
			
			Log.d(LOG_TAG, "A2 analytics broker info available");
			
			Log.d(LOG_TAG, "A2 analytics broker info " + aMbi);
			
			Log.d(LOG_TAG, "Publishing client reports");
			
			for (String reportId : collectedClientReports.keySet()) {
			
				String report = collectedClientReports.get(reportId);
				
				Log.d(LOG_TAG, "Client report created");
				
				if (report == null || report.isEmpty() || !MALManagerStorageUtils.isValidJSON(report)) {
					
					removeReport(mContext, reportId);
					
					Log.d(LOG_TAG, "Client report invalid, cleaned up");
					
				} else {
					
					boolean result = sendReport(aMbi, report);
					
					if (result) {
		
						// cleanup report
						
						removeReport(mContext, reportId);
						
						Log.d(LOG_TAG, "Client report published successfully, cleaned up");
						
					} else {
						Log.d(LOG_TAG, "Client report NOT published successfully");
					}
					
				}
		}
		}
	}
	
	/**
	 * @return MQTTBrokerInfo, currently always null
	 */
	private MQTTBrokerInfo getAnalyticsBrokerInfo() {
		Log.d(LOG_TAG, "getAnalyticsBrokerInfo");
		
		return null;
	}


	/**
	 * Concatenates the stored JSON texts into one object, for example
	 * {"deviceInfo":{"deviceModel":"M","channel":"C"},"collectedInfo":[r1,r2],"eventInfo":[e1]}.
	 * deviceInfo appears only when collected reports exist, so events alone give
	 * {"eventInfo":[e1]}. Empty input returns "", which the caller treats as invalid.
	 */
	private static String createAnalyticsReport(TreeMap<String, String> collectedInfoReports, 
			TreeMap<String, String> eventInfoReports, Context context) {
		Log.d(LOG_TAG, "createAnalyticsReport");
		
		StringBuilder sb = new StringBuilder();
		
		boolean validReport = true;
		
		if ((collectedInfoReports == null || collectedInfoReports.isEmpty()) && 
				(eventInfoReports == null || eventInfoReports.isEmpty())) {
			validReport = false;
		} 
		
		if (!validReport) {
			
			return sb.toString();
		}
		
		// Stays empty until collectedInfo is written, so a comma comes before eventInfo only when
		// both arrays are present.
		String mainPrefix = "";
		
		sb.append("{");
		
		if (collectedInfoReports != null && !collectedInfoReports.isEmpty()) {
			String channel = RMSettings.getChannelName(context);
			
			sb.append(mainPrefix + "\"deviceInfo\":" + "{");
			sb.append("\"deviceModel\":\"" + Build.MODEL + "\"");
			sb.append(",");
			
			sb.append("\"channel\":" + "\"" + channel + "\"");
			sb.append("}");
			
			sb.append(",");
			
			sb.append(mainPrefix + "\"collectedInfo\":[");
			
			// The separator is empty before the first element and a comma before each later one,
			// for example [r1,r2] rather than [,r1,r2].
			String localPrefix = "";
			for (String reportId : collectedInfoReports.keySet()) {
				sb.append(localPrefix);
				sb.append(collectedInfoReports.get(reportId));
				localPrefix = ",";
			}
			sb.append("]");
			
			mainPrefix = ",";
		}
		
		if (eventInfoReports != null && !eventInfoReports.isEmpty()) {
			sb.append(mainPrefix + "\"eventInfo\":[");
			
			String localPrefix = "";
			for (String reportId : eventInfoReports.keySet()) {
				sb.append(localPrefix);
				sb.append(eventInfoReports.get(reportId));
				localPrefix = ",";
			}
			sb.append("]");
		}
		
		sb.append("}");
		
		String data = sb.toString();
		
		// The raw JSON string is placed inside an MIEnvelope and the whole envelope is serialized
		// with Gson, so the payload sent is the envelope, not the bare object.
		ResponseReportAnalytics20 data20 = new ResponseReportAnalytics20();  
		
		MIEnvelope envResponse = new MIEnvelope();
		
		envResponse.miEnvelope.setRawData(data20, data);
		
		String report = "";
		
		Gson gson = new Gson();
		
		report = gson.toJson(envResponse);		
		    
		if (report == null) {
			report = "";
		}
	   
		Log.d(LOG_TAG, "createReport: report=" + report);
		
		return report;
	}

	/**
	 * Payload format is the device id hash, a pipe, then the encoded report, for example
	 * "h|eJx...".
	 */
	private String packReport(String report) {			
		return mDeviceIDHash
				+ "|"
				+ report;
	}

	/**
	 * Returns true only when sendData returns true; an encoding failure, a null from either
	 * encoding step or any exception from the client gives false, and the caller then keeps the
	 * stored reports.
	 */
	private boolean sendReport(MQTTBrokerInfo aMbi, String report) {
		Log.d(LOG_TAG, "sendReport");
		
		boolean result = false;
		
		if (report != null) {

			byte[] inputReport;
			try {
				inputReport = report.getBytes("UTF-8");
				
			} catch (UnsupportedEncodingException e) {
				inputReport = null;
				
				Log.d(LOG_TAG, "sendReport: could not get bytes");
				
				return result;
			}
			
			if (inputReport == null) {
				Log.d(LOG_TAG, "sendReport: could not get bytes");
				
				return result;
			} 
			
			byte[] outputReport;
				
			// deflate/zip
			
			outputReport = deflateZip(inputReport);
		
			if (outputReport == null) {
		        
				return result;
				
			} else {
				
				inputReport = outputReport;
			}
			
			// Base64
		
			outputReport = encodeBase64(inputReport);
		
			if (outputReport == null) {
		        
				return result;
				
			}
			
			String packagedReport = packReport(new String(outputReport));
			
			Log.d(LOG_TAG, "Report packaged");
			
			int ret = -1;
			
			// Bumped before the send, so failed attempts are counted too.
			mMessageID++;
			
			Log.d(LOG_TAG, "sendReport: message "
			+ mMessageID + " content prepared for sending");
				
			try {
				Log.d(LOG_TAG, "kinesisClient.sendData");
			    // The payload goes to the stream named consumerDeviceEventStream through the
			    // KinesisClient singleton for this context.
			    boolean success = KinesisClient.getInstance(mContext).sendData(packagedReport, "consumerDeviceEventStream");
			    ret = success? 0 : -1;
			} catch (Exception e) {
			     Log.d(LOG_TAG, "sendReport: " + e);
			}
			
			Log.d(LOG_TAG, "sendReport: attempted to send message " + mMessageID);
			
			result = (ret == 0);
		}
		
		return result;
	}

	/**
	 * Wraps Encoder.compress; null input or an IOException gives null, which makes sendReport give
	 * up on that report.
	 */
	private static byte[] deflateZip(byte[] in) {
		Log.d(LOG_TAG, "deflateZip");

		byte[] out = null;
		
		if (in != null) {
			try {
				out = Encoder.compress(in);
			} catch (IOException e) {
				out = null;
				Log.d(LOG_TAG, "deflateZip: could not zip");
			}
		}
		
		return out;
	}

	private static byte[] encodeBase64(byte[] in) {
		Log.d(LOG_TAG, "encodeBase64");

		byte[] out = null;
		
		if (in != null) {
			// NO_WRAP leaves out line breaks, so the encoded report stays on a single line after
			// the pipe.
			out = Base64.encode(in, Base64.NO_WRAP);
		}
		
		return out;
	}

	/**
	 * @param MQTTConfiguration mqttConfig
	 * @return MQTTConfiguration
	 */
	private static MQTTConfiguration enhanceAnalyticsConfig(MQTTConfiguration mqttConfig) {

		MQTTConfiguration result = MQTTConfigUtils.enhanceMQTTConfiguration(mqttConfig,
				MQTT_ANALYTICS_2_ENCRYPTION_DEFAULT,
				MQTT_ANALYTICS_2_TOPIC_DEFAULT,
				MQTT_ANALYTICS_2_QOS_DEFAULT, 
				MQTT_ANALYTICS_2_ENCODING_DEFAULT,
				MQTT_ANALYTICS_2_DEFLATED_DEFAULT, 
				MQTT_ANALYTICS_2_GRANULARITY_DEFAULT);
		
		return result;
	}
	
	/**
	 * Orders ids by integer value, for example compare("12","3") gives 9, so "3" sorts first; if
	 * either id is not a number the result is -1, which puts lhs first.
	 */
	private class ReportIdComparator implements Comparator<String> {

		@Override
		public int compare(String lhs, String rhs) {
			int result;
			
			Integer iLHS = null;
			Integer iRHS = null;
			
			try {
				iLHS = Integer.valueOf(lhs);
				iRHS = Integer.valueOf(rhs);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			
			if (iLHS == null || iRHS == null) {
				result = -1;
			} else {
				result = iLHS.intValue() - iRHS.intValue();
			}
			
			return result;
		}
		
	}
}

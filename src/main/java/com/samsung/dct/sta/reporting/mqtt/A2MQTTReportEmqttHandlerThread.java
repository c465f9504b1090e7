/*
 * Collects stored analytics and client reports from a content provider and publishes them to an
 * MQTT broker, all on one handler thread, along with a periodic heartbeat. Callers call start(),
 * then post commands to getHandler(): CMD_START enables processing and CMD_STOP disables it, and
 * every other command is ignored while disabled. A report request waits 3 seconds, then loads
 * report ids and types, sorts them numerically by id, groups them by type, and sends client
 * responses, analytics and client requests in that order. Each send is UTF-8 encoded, optionally
 * deflated and Base64 encoded, and prefixed with the device id hash. A report is deleted from
 * storage once it is published or found to be unusable; a report whose publish fails stays for a
 * later attempt.
 */
package com.samsung.dct.sta.reporting.mqtt;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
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
import com.samsung.dct.sta.storage.mqtt.MQTTConfiguration;
import com.samsung.dct.sta.utils.FileUtils;
import com.samsung.dct.sta.utils.Log;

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

public class A2MQTTReportEmqttHandlerThread extends HandlerThread
{
    private static final String LOG_TAG = "A2MQTTReportEmqttHandlerThread";

    /**
     * Public command codes placed in Message.what by callers; code 3 is not defined, so it falls
     * into the unsupported branch.
     */
    public final static int CMD_START = 1;
    public final static int CMD_STOP = 2;
    public final static int CMD_ALL_REPORTS = 4;
    public final static int CMD_HEARTBEAT_NOTIFICATION_START = 5;
    public final static int CMD_HEARTBEAT_NOTIFICATION_STOP = 6;

    /**
     * Internal command posted only by this class, to run one heartbeat and schedule the next one.
     */
    private final static int CMD_HEARTBEAT_NOTIFICATION = 10;

    /**
     * Internal command that re-runs the all-reports pass without resetting the backoff schedule,
     * so stored reports whose publish failed get retried.
     */
    private final static int CMD_REPORT_GUARD = 11;

    /**
     * Milliseconds between an external report request and the pass it triggers, passed straight to
     * sendRTMessageDelayed.
     */
    private final static int REPORT_STD_DELAY = 3000; // 3 sec.
    /**
     * Retry delays in seconds, used one after another by the guard. After a reset the guard fires
     * at 60, 120, 240, 300, 600 and then four times at 1800 seconds; once all nine are used no
     * guard is scheduled until the next reset.
     */
    private final static Integer[] REPORT_GUARD_DELAY_PATTERN = { 60, 120, 240, 300, 600, 1800, 1800, 1800, 1800 }; // sec.

    /**
     * Seconds between heartbeats; it is multiplied by 1000L, so the delay is 1,800,000 ms.
     */
    private final static int HEARTBEAT_INTERVAL = 1800; // 30 min.

    /**
     * Defaults handed to MQTTConfigUtils.enhanceMQTTConfiguration for analytics brokers:
     * encryption 0, QoS 0, deflate on (1), Base64 encoding and multiple-report granularity, both
     * as lower-case enum names.
     */
    private final static Integer MQTT_ANALYTICS_2_ENCRYPTION_DEFAULT = 0;
    private final static String MQTT_ANALYTICS_2_TOPIC_DEFAULT = "M_INSIGHTS_20";
    private final static Integer MQTT_ANALYTICS_2_QOS_DEFAULT = 0;
    private final static String  MQTT_ANALYTICS_2_ENCODING_DEFAULT = AnalyticsPayloadInfo.PAYLOAD_ENCODING_TYPE.BASE64.toString().toLowerCase();
    private final static Integer MQTT_ANALYTICS_2_DEFLATED_DEFAULT = 1;
    private final static String  MQTT_ANALYTICS_2_GRANULARITY_DEFAULT = AnalyticsPayloadInfo.PAYLOAD_GRANULARITY_TYPE.MULTIPLE.toString().toLowerCase();

    /**
     * Appended to the device id to form the MQTT client id, so device id "dev1" gives client id
     * "dev1A2P".
     */
    private static final String CLIENT_ID_SUFFIX = "A2P";

    /**
     * Fixed JSON body of the heartbeat; it goes through sendReport like any report, so it is also
     * compressed, encoded and prefixed as the broker settings require.
     */
    private static final String MESSAGE_HEARTBEAT = "{\"heartbeat\":\"true\"}";

    /**
     * Static counter shared by every instance in the process, raised by one before each publish
     * attempt; the first message gets id 1.
     */
    private static int mMessageID = 0;

    private Context mContext = null;
    private String mDeviceID = null;
    private String mDeviceIDHash = null;
    private String mClientID = null;

    /**
     * Null until start() runs, so getHandler() returns null before then.
     */
    private RTHandler mHandler = null;
    /**
     * Read and written only by handleMessageAwake on this thread's looper, so no locking is needed
     * for it.
     */
    private boolean htStarted = false;

    /**
     * Position in the guard delay pattern; it is replaced with a fresh iterator whenever a pass
     * runs with restartGuard true.
     */
    private Iterator<Integer> mReportGuardDelayIterator = null;


    public A2MQTTReportEmqttHandlerThread(String name, Context context, String deviceId)
    {
        super(name);
        mContext = context;
        mDeviceID = deviceId;
        // The hash is computed once here and is reused as the prefix of every published payload.
        mDeviceIDHash = MQTTConfigUtils.generateDeviceIDHash(mDeviceID);
        mClientID = mDeviceID + CLIENT_ID_SUFFIX;
        // The schedule starts at its first entry, so the first guard is 60 seconds away.
        mReportGuardDelayIterator = Arrays.asList(REPORT_GUARD_DELAY_PATTERN).iterator();
        htStarted = false;
    }

    @Override
    public synchronized void start()
    {
        // The handler has to be created after super.start(), because getLooper() waits until the
        // new thread has its looper and returns null if the thread is not running.
        super.start();

        Log.d(LOG_TAG, "start");

        // RTHandler is a Handler subclass, since getHandler returns it as one; it is built on this
        // thread's looper, so every command below runs on this thread one at a time.
        mHandler = new RTHandler(A2MQTTReportEmqttHandlerThread.class.getName(), mContext, getLooper(), true)
        {
            @Override
            public void handleMessageAwake(Message msg)
            {
                if (msg == null)
                {
                    Log.e(LOG_TAG, "mHandler.handleMessage: received null message");
                    return;
                }
                Log.d(LOG_TAG, "message: " + msg);

                // CMD_START and CMD_STOP work at any time; the other cases check htStarted and
                // only log when it is false.
                switch (msg.what)
                {
                    case CMD_START:
                        htStarted = true;
                        break;
                    case CMD_STOP:
                        htStarted = false;
                        break;
                    case CMD_ALL_REPORTS:
                        // A request without Boolean.TRUE is turned into a delayed request carrying
                        // TRUE. Only that second message runs the pass and resets the guard
                        // schedule. Pending delayed requests are not removed, so two quick
                        // requests lead to two passes.
                        if (htStarted)
                        {
                            Boolean resetGuard = null;
                            Object obj = msg.obj;
                            if ((obj != null) && (obj instanceof Boolean))
                                resetGuard = (Boolean)obj;
                            // A null, non-Boolean or FALSE obj counts as an external request and
                            // goes to the delayed branch.
                            if ((resetGuard != null) && (resetGuard))
                            {
                                handleAllReports(true);
                            }
                            else
                            {
                                msg = mHandler.obtainMessage(CMD_ALL_REPORTS, Boolean.valueOf(true));
                                mHandler.sendRTMessageDelayed(msg, REPORT_STD_DELAY);
                            }
                        }
                        else
                            Log.e(LOG_TAG, "mHandler.handleMessage: not started");
                        break;
                    // The guard keeps the current position in the schedule, so each guard pass
                    // uses the next, longer delay.
                    case CMD_REPORT_GUARD:
                        if (htStarted)
                        {
                            handleAllReports(false);
                        }
                        else
                            Log.e(LOG_TAG, "mHandler.handleMessage: not started");
                        break;
                    // Heartbeat start and stop are honoured only when started; a CMD_STOP leaves a
                    // running heartbeat scheduled, and each later tick is only logged and not
                    // rescheduled.
                    case CMD_HEARTBEAT_NOTIFICATION_START:
                        if (htStarted)
                        {
                            handleHeartbeatNotificationStart();
                        }
                        else
                            Log.e(LOG_TAG, "mHandler.handleMessage: not started");
                        break;
                    case CMD_HEARTBEAT_NOTIFICATION_STOP:
                        if (htStarted)
                        {
                            handleHeartbeatNotificationStop();
                        }
                        else
                            Log.e(LOG_TAG, "mHandler.handleMessage: not started");
                        break;
                    case CMD_HEARTBEAT_NOTIFICATION:
                        if (htStarted)
                        {
                            handleHeartbeatNotification();
                        }
                        else
                            Log.e(LOG_TAG, "mHandler.handleMessage: not started");
                        break;
                    default:
                        Log.e(LOG_TAG, "mHandler.handleMessage: command not supported");
                        break;
                }
            }
        };
    }

    /**
     * Callers post the CMD_ constants through this handler; the message obj matters only for
     * CMD_ALL_REPORTS.
     */
    public Handler getHandler()
    {
        return mHandler;
    }


    /**
     * Looks up a single report's id and type by its URI and sends it through the analytics path.
     * Client request and response types are logged as unknown and not sent.
     */
    private void handleSingleReport(String reportId)
    {
        Log.d(LOG_TAG, "handleSingleReport " + reportId);

        // A null or empty id does nothing apart from a log line.
        if ((reportId != null) && (!reportId.isEmpty()))
        {
            Uri newUri = Uri.withAppendedPath(MALManagerStorageProvider.MALREPORTS_CONTENT_URI, reportId);
            String[] projection = { "_id", "_type" };
            Cursor cursor = mContext.getContentResolver().query(newUri, projection, null, null, null);
            if (cursor != null)
            {
                String newReportId = null;
                String newReportType = null;
                // The id is taken only from the provider's row; the type is read only when that id
                // is non-empty.
                if (cursor.moveToNext()) // only the first row is considered
                {
                    if ((cursor.getColumnCount() > 0) && (cursor.getString(0) != null) && (!cursor.getString(0).isEmpty()))
                    {
                        newReportId = cursor.getString(0);
                    }
                    // The column-count checks keep a short projection from causing an out-of-range
                    // column read.
                    if ((cursor.getColumnCount() > 1) && (newReportId != null) && (cursor.getString(1) != null) && (!cursor.getString(1).isEmpty()))
                    {
                        newReportType = cursor.getString(1);
                    }
                }
                cursor.close();
                Log.d(LOG_TAG, "handleSingleReport: report id and type loaded");

                // send newReport
                if ((newReportId != null) && (newReportType != null))
                {
                    // Both lists are passed on even when the type is unknown; they are then empty
                    // and sendAndRemoveAnalyticsReports only logs.
                    ArrayList<String> collectedInfoIds = new ArrayList<String>();
                    ArrayList<String> eventInfoIds = new ArrayList<String>();

                    if (newReportType.equals(MALManagerStorageDefs.MALREPORT_TYPE.COLLECTED_INFO.toString().toLowerCase()))
                    {
                        collectedInfoIds.add(newReportId);
                    }
                    else
                    if (newReportType.equals(MALManagerStorageDefs.MALREPORT_TYPE.EVENT_INFO.toString().toLowerCase()))
                    {
                        eventInfoIds.add(newReportId);
                    }
                    else
                    {
                        Log.d(LOG_TAG, "handleSingleReport: report type unknown");
                    }

                    sendAndRemoveAnalyticsReports(collectedInfoIds, eventInfoIds);
                }
                else
                {
                    Log.d(LOG_TAG, "handleSingleReport: invalid report");
                }
            }
            else
            {
                Log.e(LOG_TAG, "handleSingleReport: could not reload report id and type");
            }
        }
        else
        {
            Log.d(LOG_TAG, "handleSingleReport: no report to send");
        }
    }

    /**
     * Runs one full send pass. restartGuard is true for external requests and false for guard
     * runs; either way the next guard is scheduled before sending, so a failed publish still gets
     * a retry.
     */
    private void handleAllReports(boolean restartGuard)
    {
        Log.d(LOG_TAG, "handleAllReports");

        // A reset starts the schedule over at 60 seconds.
        if (restartGuard)
            mReportGuardDelayIterator = Arrays.asList(REPORT_GUARD_DELAY_PATTERN).iterator();

        // Only one guard is kept pending: any queued guard is dropped before the next one is
        // scheduled.
        mHandler.removeRTMessages(CMD_REPORT_GUARD);
        // When the nine delays are used up no guard is scheduled, and unsent reports wait for the
        // next external request.
        if (mReportGuardDelayIterator.hasNext())
        {
            Integer delay = mReportGuardDelayIterator.next();
            mHandler.sendRTEmptyMessageDelayed(CMD_REPORT_GUARD, delay * 1000);
        }

        // Ids come out in numeric order through ReportIdComparator, so each type list below is
        // also in ascending id order.
        TreeMap<String, String> reportInfo = locateAllReports(); // id, type
        Log.d(LOG_TAG, "handleAllReports: all report ids and types loaded");

        List<String> collectedInfoIds = new ArrayList<String>();
        List<String> eventInfoIds = new ArrayList<String>();
        List<String> clientResponseIds = new ArrayList<String>();
        List<String> clientRequestIds = new ArrayList<String>();

        // Rows whose type is not one of the four known names stay in storage and are only logged.
        if (reportInfo.size() > 0)
        {
            for (String reportId: reportInfo.keySet())
            {
                String reportType = reportInfo.get(reportId);

                if (reportType.equals(MALManagerStorageDefs.MALREPORT_TYPE.COLLECTED_INFO.toString().toLowerCase()))
                {
                    collectedInfoIds.add(reportId);
                }
                else
                if (reportType.equals(MALManagerStorageDefs.MALREPORT_TYPE.EVENT_INFO.toString().toLowerCase()))
                {
                    eventInfoIds.add(reportId);
                }
                else
                if (reportType.equals(MALManagerStorageDefs.MALREPORT_TYPE.CLIENT_RESPONSE.toString().toLowerCase()))
                {
                    clientResponseIds.add(reportId);
                }
                else
                if (reportType.equals(MALManagerStorageDefs.MALREPORT_TYPE.CLIENT_REQUEST.toString().toLowerCase()))
                {
                    clientRequestIds.add(reportId);
                }
                else
                {
                    Log.d(LOG_TAG, "handleAllReports: report type unknown");
                }
            }
        }
        else
        {
            Log.d(LOG_TAG, "handleAllReports: no valid reports to send");
        }

        // Fixed send order: client responses, then collectedInfo and eventInfo analytics, then
        // client requests. An empty list only leads to log lines.
        sendAndRemoveClientReports(clientResponseIds);
        sendAndRemoveAnalyticsReports(collectedInfoIds, eventInfoIds);
        sendAndRemoveClientReports(clientRequestIds);
    }

    /**
     * Clears any queued heartbeat from both the plain and the RT queues, then sends one now, so
     * repeated starts do not pile up heartbeat chains.
     */
    private void handleHeartbeatNotificationStart()
    {
        Log.d(LOG_TAG, "handleHeartbeatNotificationStart");

        mHandler.removeMessages(CMD_HEARTBEAT_NOTIFICATION);
        mHandler.removeRTMessages(CMD_HEARTBEAT_NOTIFICATION);
        // Only the first tick is posted with plain sendEmptyMessage; each tick reschedules the
        // next through the RT methods.
        mHandler.sendEmptyMessage(CMD_HEARTBEAT_NOTIFICATION);
    }

    /**
     * Removes queued ticks from both queues. A tick that is already running when stop arrives
     * still reschedules itself.
     */
    private void handleHeartbeatNotificationStop()
    {
        Log.d(LOG_TAG, "handleHeartbeatNotificationStop");

        mHandler.removeMessages(CMD_HEARTBEAT_NOTIFICATION);
        mHandler.removeRTMessages(CMD_HEARTBEAT_NOTIFICATION);
    }

    /**
     * One heartbeat tick: it schedules the next tick before doing any work, so a missing broker or
     * a failed publish does not end the cycle.
     */
    private void handleHeartbeatNotification()
    {
        Log.d(LOG_TAG, "handleHeartbeatNotification");

        // Removing queued RT ticks first leaves at most one pending tick.
        mHandler.removeRTMessages(CMD_HEARTBEAT_NOTIFICATION);
        mHandler.sendRTEmptyMessageDelayed(CMD_HEARTBEAT_NOTIFICATION, HEARTBEAT_INTERVAL * 1000L);

        // The heartbeat broker comes from getA2CommandBroker with the analytics defaults applied,
        // while sendReport reads encoding and deflate settings from the resulting broker info.
        MQTTConfiguration aConfig = MQTTConfigUtils.getA2CommandBroker(mContext);
        if (aConfig != null)
            aConfig = enhanceAnalyticsConfig(aConfig);
        MQTTBrokerInfo aMbi = null;
        if (aConfig != null)
            aMbi = new MQTTBrokerInfo(aConfig);

        if (aMbi == null)
        {
            Log.d(LOG_TAG, "No valid A2 analytics broker info available");
            return;
        }
        Log.d(LOG_TAG, "A2 analytics broker info available");
        Log.d(LOG_TAG, "A2 analytics broker info " + aMbi);

        // A client that is null or invalid skips this tick; the next one is already scheduled.
        A2MQTTReportPublisher client = A2MQTTReportPublisher.getInstance(mContext, mClientID, aMbi);
        if ((client == null) || (!client.isValid()))
        {
            Log.d(LOG_TAG, "Valid MQTT publish client instance NOT obtained");
            return;
        }
        Log.d(LOG_TAG, "Valid MQTT publish client instance obtained");

        // The heartbeat JSON is packed like any other report, so with the defaults the broker
        // receives "<hash>|" plus the Base64 of the compressed heartbeat.
        boolean result = sendReport(aMbi, MESSAGE_HEARTBEAT);
        if (result)
        {
            Log.d(LOG_TAG, "Heartbeat published successfully");
        }
        else
        {
            Log.d(LOG_TAG, "Heartbeat NOT published successfully");
        }
    }


    //
    // Cleanup stuff
    //

    public static void cleanupReports(Context context)
    {
        // Static helper that deletes every stored report whose content reads as null or
        // whitespace-only; content that is not valid JSON is left alone here. It reads the
        // provider without the handler, so the caller picks the thread.
        Log.d(LOG_TAG, "cleanupReports:");

        String[] projection = { "_id" };
        Cursor cursor = context.getContentResolver().query(MALManagerStorageProvider.MALREPORTS_CONTENT_URI, projection, null, null, null);
        if (cursor != null)
        {
            // All ids are collected and the cursor is closed before any content is read or any row
            // is deleted, so the deletes never change a cursor that is still open.
            ArrayList<String> reportIds = new ArrayList<String>();
            while(cursor.moveToNext())
            {
                if ((cursor.getColumnCount() > 0) && (cursor.getString(0) != null) && (!cursor.getString(0).isEmpty()))
                {
                    reportIds.add(cursor.getString(0));
                }
            }
            cursor.close();
            Log.d(LOG_TAG, "cleanupReports: all report ids loaded");

            if (reportIds.size() > 0)
            {
                HashSet<String> invalidReportIds = new HashSet<String>();
                for (String reportId : reportIds)
                {
                    // loadReportContent returns null on any read error too, so unreadable reports
                    // are deleted as well.
                    String reportContent = loadReportContent(context, reportId);
                    if ((reportContent == null) || (reportContent.isEmpty()))
                    {
                        invalidReportIds.add(reportId);
                    }
                }
                if (invalidReportIds.size() > 0)
                {
                    removeReports(context, invalidReportIds);
                    Log.d(LOG_TAG, "cleanupReports: all invalid reports cleaned up");
                }
                else
                {
                    Log.d(LOG_TAG, "cleanupReports: no invalid reports to cleanup");
                }
            }
            else
            {
                Log.d(LOG_TAG, "cleanupReports: no reports to consider for cleanup");
            }
        }
        else
        {
            Log.e(LOG_TAG, "cleanupReports: could not reload all reports ids");
        }
    }


    //
    // Helper functions
    //

    // all reports - id to type, sorted by id
    private TreeMap<String, String> locateAllReports()
    {
        // Returns id to type for every row with a non-empty id and a non-empty type; rows missing
        // either are skipped. A null cursor gives an empty map.
        Log.d(LOG_TAG, "locateAllReports:");
        // Numeric ordering puts id "9" before "10", where plain string order would put "10" first.
        TreeMap<String, String> reportInfo = new TreeMap<String, String>(new ReportIdComparator());

        String[] projection = { "_id", "_type" };
        Cursor cursor = mContext.getContentResolver().query(MALManagerStorageProvider.MALREPORTS_CONTENT_URI, projection, null, null, null);
        if (cursor != null)
        {
            while(cursor.moveToNext())
            {
                String newReportId = null;
                if ((cursor.getColumnCount() > 0) && (cursor.getString(0) != null) && (!cursor.getString(0).isEmpty()))
                {
                    newReportId = cursor.getString(0);
                }
                if ((cursor.getColumnCount() > 1) && (newReportId != null) && (cursor.getString(1) != null) && (!cursor.getString(1).isEmpty()))
                {
                    String newReportType = cursor.getString(1);
                    // A repeated id replaces the earlier entry, so each id appears once.
                    reportInfo.put(newReportId, newReportType);
                }
            }
            cursor.close();
        }
        else
        {
            Log.e(LOG_TAG, "locateAllReports: could not reload all reports ids and types");
        }

        return reportInfo;
    }

    // by id - sorted by id; reports that fail to load are kept
    private TreeMap<String, String> loadReportsContent(List<String> reportIds)
    {
        // Returns id to content for the given ids in numeric order. Content that is null or empty
        // is left out and stays in storage; content that fails the JSON check is deleted here and
        // left out.
        Log.d(LOG_TAG, "loadReportsContent");
        TreeMap<String, String> reports = new TreeMap<String, String>(new ReportIdComparator());

        // A null or empty list gives an empty map without touching the provider.
        if ((reportIds == null) || (reportIds.isEmpty()))
            return reports;

        for (String reportId : reportIds)
        {
            String reportContent = loadReportContent(mContext, reportId);
            if ((reportContent != null) && (!reportContent.isEmpty()))
            {
                // Each stored report has to be JSON on its own, because createAnalyticsReport
                // pastes it unchanged into a JSON array.
                if (MALManagerStorageUtils.isValidJSON(reportContent))
                {
                    reports.put(reportId, reportContent);
                }
                else
                {
                    removeReport(mContext, reportId);
                }
            }
        }

        Log.d(LOG_TAG, "loadReportsContent: reports content loaded");
        return reports;
    }

    /**
     * Opens the report's URI as a stream and reads it all into a string. Returns the trimmed text,
     * or null when the stream fails, the text is null or the text is only whitespace.
     */
    private static String loadReportContent(Context context, String reportId)
    {
        Log.d(LOG_TAG, "loadReportContent: reportId " + reportId);

        String loadedContent = null;

        Uri newUri = Uri.withAppendedPath(MALManagerStorageProvider.MALREPORTS_CONTENT_URI, reportId);
        String reportContent = null;
        boolean result = false;
        try
        {
            // Any exception, including a null stream, is caught below, leaves result false and
            // gives a null return.
            InputStream in = context.getContentResolver().openInputStream(newUri);
            reportContent = FileUtils.convertStreamToString(in);
            in.close();
            result = true;
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (result)
        {
            if (reportContent == null)
            {
                Log.d(LOG_TAG, "loadReportContent: could not load report content, skipping #1");
            }
            else
            {
                // Trimming also makes whitespace-only content count as empty, and callers treat
                // that as missing.
                reportContent = reportContent.trim();

                if (reportContent.isEmpty())
                {
                    Log.d(LOG_TAG, "loadReportContent: could not load report content, skipping #2");
                }
                else
                {
                    Log.d(LOG_TAG, "loadReportContent: report content loaded " + MQTTConfigUtils.getTail(reportContent, 30));
                    loadedContent = reportContent;
                }
            }
        }

        return loadedContent;
    }

    /**
     * Deletes each id in turn; a failed delete is only logged and does not stop the others.
     */
    private static void removeReports(Context context, Set<String> reportIds)
    {
        for (String reportId : reportIds)
        {
            removeReport(context, reportId);
        }
    }

    /**
     * A null id does nothing. A delete count of 1 is logged as success; any other count is logged
     * and not treated as an error.
     */
    private static void removeReport(Context context, String reportId)
    {
        Log.d(LOG_TAG, "removeReport: reportId " + reportId);

        if (reportId != null)
        {
            Uri newUri = Uri.withAppendedPath(MALManagerStorageProvider.MALREPORTS_CONTENT_URI, reportId);
            int result = context.getContentResolver().delete(newUri, null, null);
            if (result == 1)
            {
                Log.d(LOG_TAG, "removeReport: report " + reportId + " removed successfully");
            }
            else
            {
                Log.d(LOG_TAG, "removeReport: report " + reportId + " removal unknown");
            }
        }
    }


    //
    // Send and remove stuff
    //

    private void sendAndRemoveAnalyticsReports(List<String> collectedInfoIds, List<String> eventInfoIds)
    {
        // Sends collectedInfo and eventInfo reports either one envelope per report or all in a
        // single envelope, chosen by the broker's granularity, and deletes what was sent or could
        // not be built.
        Log.d(LOG_TAG, "sendAndRemoveAnalyticsReports");

        // An empty input is only logged here; the code goes on, and the empty maps below end it at
        // the content check.
        if (((collectedInfoIds == null) || (collectedInfoIds.isEmpty())) && ((eventInfoIds == null) || (eventInfoIds.isEmpty())))
        {
            Log.d(LOG_TAG, "sendAndRemoveAnalyticsReports: no valid analytics reports to send - id");
        }

        // The default maps use natural String order, but they are replaced by numerically sorted
        // maps whenever ids are given.
        TreeMap<String, String> collectedInfoReports = new TreeMap<String, String>(); // empty by default
        if ((collectedInfoIds != null) && (!collectedInfoIds.isEmpty()))
            collectedInfoReports = loadReportsContent(collectedInfoIds);

        TreeMap<String, String> eventInfoReports = new TreeMap<String, String>(); // empty by default
        if ((eventInfoIds != null) && (!eventInfoIds.isEmpty()))
            eventInfoReports = loadReportsContent(eventInfoIds);

        // Without content no broker lookup is done.
        if ((collectedInfoReports.isEmpty()) && (eventInfoReports.isEmpty()))
        {
            Log.d(LOG_TAG, "sendAndRemoveAnalyticsReports: no valid analytics reports to send - content");
        }
        else
        {
            // This config is not used further; getAnalyticsBrokerInfo below loads and enhances its
            // own copy.
            MQTTConfiguration aConfig = MQTTConfigUtils.getA2AnalyticsBroker(mContext);
            if (aConfig != null)
                enhanceAnalyticsConfig(aConfig);
            MQTTBrokerInfo aMbi = getAnalyticsBrokerInfo();
            if (aMbi == null)
            {
                Log.d(LOG_TAG, "No valid A2 analytics broker info available");
            }
            else
            {
                Log.d(LOG_TAG, "A2 analytics broker info available");
                Log.d(LOG_TAG, "A2 analytics broker info " + aMbi);

                // - single - send each report independently; remove report after it is successfully sent
                // - aggregated - send all reports together; remove reports after they are successfully sent

                if ((aMbi.getAnalyticsPayloadInfo() != null) && (aMbi.getAnalyticsPayloadInfo().getGranularity() != null) && (aMbi.getAnalyticsPayloadInfo().getGranularity().equals(AnalyticsPayloadInfo.PAYLOAD_GRANULARITY_TYPE.SINGLE)))
                {
                    // Single mode: collectedInfo reports go first, then eventInfo reports, each
                    // wrapped in its own envelope and published on its own. Only the reports that
                    // were sent or could not be built are deleted.
                    Log.d(LOG_TAG, "Publishing single reports");

                    TreeMap<String, String> tmpCollectedInfoReports = new TreeMap<String, String>(new ReportIdComparator());
                    TreeMap<String, String> tmpEventInfoReports = new TreeMap<String, String>(new ReportIdComparator());

                    for (String reportId : collectedInfoReports.keySet())
                    {
                        // Both temporary maps are cleared every time, so each envelope carries
                        // exactly one report in exactly one of its two arrays.
                        tmpCollectedInfoReports.clear();
                        tmpEventInfoReports.clear();
                        tmpCollectedInfoReports.put(reportId, collectedInfoReports.get(reportId));

                        String singleReport = createAnalyticsReport(tmpCollectedInfoReports, tmpEventInfoReports);
                        Log.d(LOG_TAG, "Single report created");

                        // A report that yields no usable envelope is deleted right away, so it
                        // cannot block later passes.
                        if ((singleReport == null) || (singleReport.isEmpty()) || (!MALManagerStorageUtils.isValidJSON(singleReport)))
                        {
                            removeReport(mContext, reportId); // discard invalid report
                            Log.d(LOG_TAG, "Single report invalid, cleaned up");
                            continue;
                        }

                        // A failed publish keeps the report in storage for the next pass or guard,
                        // so it may be sent again later.
                        boolean result = sendReport(aMbi, singleReport);
                        if (result)
                        {
                            removeReport(mContext, reportId);
                            Log.d(LOG_TAG, "Single report published successfully, cleaned up");
                        }
                        else
                        {
                            Log.d(LOG_TAG, "Single report NOT published successfully");
                        }
                    }
                    for (String reportId : eventInfoReports.keySet())
                    {
                        tmpCollectedInfoReports.clear();
                        tmpEventInfoReports.clear();
                        tmpEventInfoReports.put(reportId, eventInfoReports.get(reportId));

                        String singleReport = createAnalyticsReport(tmpCollectedInfoReports, tmpEventInfoReports);
                        Log.d(LOG_TAG, "Single report created");

                        if ((singleReport == null) || (singleReport.isEmpty()) || (!MALManagerStorageUtils.isValidJSON(singleReport)))
                        {
                            removeReport(mContext, reportId); // discard invalid report
                            Log.d(LOG_TAG, "Single report invalid, cleaned up");
                            continue;
                        }

                        boolean result = sendReport(aMbi, singleReport);
                        if (result)
                        {
                            removeReport(mContext, reportId);
                            Log.d(LOG_TAG, "Single report published successfully, cleaned up");
                        }
                        else
                        {
                            Log.d(LOG_TAG, "Single report NOT published successfully");
                        }
                    }
                }
                else // send reports aggregated
                {
                    Log.d(LOG_TAG, "Publishing aggregated report");

                    // send report
                    String aggregatedReport = createAnalyticsReport(collectedInfoReports, eventInfoReports);
                    Log.d(LOG_TAG, "Aggregated report created");

                    // In aggregated mode everything is handled as one unit: a bad envelope deletes
                    // every report in it, a successful publish deletes all of them, and a failed
                    // one keeps all of them.
                    if ((aggregatedReport == null) || (aggregatedReport.isEmpty()) || (!MALManagerStorageUtils.isValidJSON(aggregatedReport)))
                    {
                        removeReports(mContext, collectedInfoReports.keySet());
                        removeReports(mContext, eventInfoReports.keySet());
                        Log.d(LOG_TAG, "Aggregated report invalid, cleaned up");
                        return;
                    }

                    boolean result = sendReport(aMbi, aggregatedReport);
                    if (result)
                    {
                        removeReports(mContext, collectedInfoReports.keySet());
                        removeReports(mContext, eventInfoReports.keySet());
                        Log.d(LOG_TAG, "Aggregated report published successfully, cleaned up");
                    }
                    else
                    {
                        Log.d(LOG_TAG, "Aggregated report NOT published successfully");
                    }
                }
            }
        }
    }

    /**
     * Publishes client request or response reports one at a time through the analytics broker,
     * sending each stored JSON as it is, without an envelope, and deletes each one that is sent or
     * invalid.
     */
    private void sendAndRemoveClientReports(List<String> clientReportIds)
    {
        Log.d(LOG_TAG, "sendAndRemoveClientReports");

        // As in the analytics path, an empty list is only logged and then ends at the content
        // check below.
        if ((clientReportIds == null) || (clientReportIds.isEmpty()))
        {
            Log.d(LOG_TAG, "sendAndRemoveClientReports: no valid client reports to send - id");
        }

        TreeMap<String, String> collectedClientReports = new TreeMap<String, String>(); // empty by default
        if ((clientReportIds != null) && (!clientReportIds.isEmpty()))
            collectedClientReports = loadReportsContent(clientReportIds);

        if ((collectedClientReports.isEmpty()))
        {
            Log.d(LOG_TAG, "sendAndRemoveClientReports: no valid client reports to send - content");
        }
        else
        {
            MQTTBrokerInfo aMbi = getAnalyticsBrokerInfo();
            if (aMbi == null)
            {
                Log.d(LOG_TAG, "No valid A2 analytics broker info available");
            }
            else
            {
                Log.d(LOG_TAG, "A2 analytics broker info available");
                Log.d(LOG_TAG, "A2 analytics broker info " + aMbi);

                Log.d(LOG_TAG, "Publishing client reports");

                // Reports go out in ascending numeric id order; a failure on one report does not
                // stop the rest.
                for (String reportId : collectedClientReports.keySet())
                {
                    String report = collectedClientReports.get(reportId);
                    Log.d(LOG_TAG, "Client report created");

                    // loadReportsContent already drops empty and non-JSON content, so this check
                    // is a second guard before publishing.
                    if ((report == null) || (report.isEmpty()) || (!MALManagerStorageUtils.isValidJSON(report)))
                    {
                        removeReport(mContext, reportId); // discard invalid report
                        Log.d(LOG_TAG, "Client report invalid, cleaned up");
                        continue;
                    }

                    boolean result = sendReport(aMbi, report);
                    if (result)
                    {
                        removeReport(mContext, reportId);
                        Log.d(LOG_TAG, "Client report published successfully, cleaned up");
                    }
                    else
                    {
                        Log.d(LOG_TAG, "Client report NOT published successfully");
                    }
                }
            }
        }
    }

    /**
     * Loads the analytics broker config, applies the analytics defaults and wraps it in
     * MQTTBrokerInfo; returns null when either the loaded or the enhanced config is null.
     */
    private MQTTBrokerInfo getAnalyticsBrokerInfo()
    {
        Log.d(LOG_TAG, "getAnalyticsBrokerInfo");

        MQTTConfiguration aConfig = MQTTConfigUtils.getA2AnalyticsBroker(mContext);
        if (aConfig != null)
            aConfig = enhanceAnalyticsConfig(aConfig);

        MQTTBrokerInfo aMbi = null;
        if (aConfig != null)
            aMbi = new MQTTBrokerInfo(aConfig);

        return aMbi;
    }

    /**
     * Builds {"collectedInfo":[...],"eventInfo":[...]} from the stored JSON strings, leaving out
     * an empty array, then wraps that text in an MIEnvelope and serializes it with Gson. With both
     * maps empty it returns "".
     */
    private static String createAnalyticsReport(TreeMap<String, String> collectedInfoReports, TreeMap<String, String> eventInfoReports)
    {
        Log.d(LOG_TAG, "createAnalyticsReport");

        StringBuilder sb = new StringBuilder();

        boolean validReport = false;
        // A null map is treated like an empty one.
        if (((collectedInfoReports != null) && (!collectedInfoReports.isEmpty())) || ((eventInfoReports != null) && (!eventInfoReports.isEmpty())))
            validReport = true;
        if (!validReport)
            return sb.toString();

        // Example: collected {1:"{a}"} and event {2:"{b}"} give
        // {"collectedInfo":[{a}],"eventInfo":[{b}]}; with only event data it is
        // {"eventInfo":[{b}]}.
        sb.append("{");
        String mainPrefix = "";

        if ((collectedInfoReports != null) && (!collectedInfoReports.isEmpty()))
        {
            sb.append(mainPrefix + "\"collectedInfo\":[");

            String localPrefix = "";
            for (String reportId : collectedInfoReports.keySet())
            {
                sb.append(localPrefix);
                sb.append(collectedInfoReports.get(reportId));
                localPrefix = ",";
            }

            sb.append("]");
            // The comma before "eventInfo" is added only when a collectedInfo array was written.
            mainPrefix = ",";
        }

        if ((eventInfoReports != null) && (!eventInfoReports.isEmpty()))
        {
            sb.append(mainPrefix + "\"eventInfo\":[");

            String localPrefix = "";
            for (String reportId : eventInfoReports.keySet())
            {
                sb.append(localPrefix);
                sb.append(eventInfoReports.get(reportId));
                localPrefix = ",";
            }

            sb.append("]");
        }

        sb.append("}");

        // The JSON text is handed to setRawData together with an empty ResponseReportAnalytics20,
        // and the whole envelope is what gets published.
        String rawData = sb.toString();
        ResponseReportAnalytics20 data = new ResponseReportAnalytics20();
        MIEnvelope envResponse = new MIEnvelope();
        envResponse.miEnvelope.setRawData(data, rawData);

        Gson gson = new Gson();
        String report = gson.toJson(envResponse);

        if (report == null)
            report = "";

        Log.d(LOG_TAG, "createReport: report=" + report);

        return report;
    }

    // helper method - used only in sendReport()
    private String packReport(String report)
    {
        // The broker receives "<deviceIdHash>|<payload>"; the device id hash is computed once in
        // the constructor.
        return mDeviceIDHash + "|" + report;
    }

    /**
     * Runs a report through UTF-8 bytes, optional deflate and optional Base64 as the broker's
     * payload info says, adds the hash prefix and publishes. It returns true only when the
     * publisher's send returns 0; any earlier failure returns false with nothing sent.
     */
    private boolean sendReport(MQTTBrokerInfo aMbi, String report)
    {
        boolean success = false;

        Log.d(LOG_TAG, "sendReport");

        // The encoding has to be set even when it is not BASE64, because the switch below cannot
        // take a null enum.
        if ((report == null) || (aMbi == null) || (aMbi.getAnalyticsPayloadInfo() == null) || (aMbi.getAnalyticsPayloadInfo().getEncoding() == null))
            return success;
        byte[] inputReport = null;
        try
        {
            inputReport = report.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            Log.d(LOG_TAG, "sendReport: could not get bytes");
            return success;
        }
        if (inputReport == null)
        {
            Log.d(LOG_TAG, "sendReport: could not get bytes");
            return success;
        }

        byte[] outputReport = null;

        // deflate zip the original report only if needed
        if (aMbi.getAnalyticsPayloadInfo().isDeflated())
            outputReport = deflateZip(inputReport);
        else
            outputReport = inputReport;

        if (outputReport == null)
        {
            return success;
        }
        // Later steps read inputReport, so it now holds the deflated bytes, or the original bytes
        // when deflate is off.
        inputReport = outputReport; // for next step

        // encode the unmodified or deflated report only if needed
        switch(aMbi.getAnalyticsPayloadInfo().getEncoding())
        {
            // With the defaults (deflated 1, base64) the bytes are compressed and then
            // Base64-encoded without line breaks, so the payload is one line of ASCII.
            case BASE64:
                outputReport = encodeBase64(inputReport);
                break;
            default:
                outputReport = inputReport;
                break;
        }

        if (outputReport == null)
        {
            return success;
        }

        // The bytes are turned back into text with the platform default charset.
        String packagedReport = packReport(new String(outputReport));

        // Starts as a non-zero value, so an exception thrown by send counts as failure.
        int ret = 2; // default error response
        // The publisher comes from getInstance with the fixed client id and the current broker
        // info on every send.
        A2MQTTReportPublisher client = A2MQTTReportPublisher.getInstance(mContext, mClientID, aMbi);
        if ((client == null) || (!client.isValid()))
        {
            Log.d(LOG_TAG, "sendReport: could not send report - client null or invalid");
            return success;
        }
        Log.d(LOG_TAG, "Valid MQTT publish client instance obtained " + client);

        // The id is raised before the send, so failed attempts use up ids too.
        mMessageID++;
        Log.d(LOG_TAG, "sendReport: message " + mMessageID + " content prepared for sending");

        try
        {
            ret = client.send(mMessageID, packagedReport);
        }
        catch (Exception e)
        {
            Log.d(LOG_TAG, "sendReport: " + e);
        }
        Log.d(LOG_TAG, "sendReport: attempted to send message " + mMessageID);

        // Any non-zero return counts as failure, and the caller then keeps the report.
        if (ret == 0)
            success = true;
        else
            success = false;

        return success;
    }

    /**
     * Returns the Encoder.compress output for the input, or null when the input is null or
     * compress throws IOException; sendReport treats null as a failed send.
     */
    private static byte[] deflateZip(byte[] inputReport)
    {
        Log.d(LOG_TAG, "deflateZip");

        byte[] outputReport = null;

        if (inputReport != null)
            try
            {
                outputReport = Encoder.compress(inputReport);
            }
            catch (IOException e)
            {
                Log.d(LOG_TAG, "deflateZip: could not zip");
            }

        return outputReport;
    }

    /**
     * NO_WRAP keeps the Base64 output on one line, so nothing breaks the single-line
     * "hash|payload" message.
     */
    private static byte[] encodeBase64(byte[] inputReport)
    {
        Log.d(LOG_TAG, "encodeBase64");

        byte[] outputReport = null;

        if (inputReport != null)
            outputReport = Base64.encode(inputReport, Base64.NO_WRAP);

        return outputReport;
    }


    /**
     * Hands the config and the analytics defaults to MQTTConfigUtils.enhanceMQTTConfiguration and
     * returns its result unchanged; callers treat a null result as no broker.
     */
    private static MQTTConfiguration enhanceAnalyticsConfig(MQTTConfiguration aConfig)
    {
        return MQTTConfigUtils.enhanceMQTTConfiguration(aConfig, MQTT_ANALYTICS_2_ENCRYPTION_DEFAULT, MQTT_ANALYTICS_2_TOPIC_DEFAULT, MQTT_ANALYTICS_2_QOS_DEFAULT, MQTT_ANALYTICS_2_ENCODING_DEFAULT, MQTT_ANALYTICS_2_DEFLATED_DEFAULT, MQTT_ANALYTICS_2_GRANULARITY_DEFAULT);
    }


    /**
     * Orders report ids by their integer values, so ids read back in creation order when they are
     * increasing numbers.
     */
    private class ReportIdComparator implements Comparator<String>
    {
        @Override
        public int compare(String lhs, String rhs)
        {
            Integer iLHS = null;
            Integer iRHS = null;

            try
            {
                // Both ids must parse; if either fails, the exception is printed and the pair is
                // compared as below.
                iLHS = Integer.valueOf(lhs);
                iRHS = Integer.valueOf(rhs);
            }
            catch (NumberFormatException e)
            {
                e.printStackTrace();
            }

            // When either id is not an integer the result is -1, whichever side it is on.
            if ((iLHS == null) || (iRHS == null))
                return -1;
            // Example: "10" against "9" gives 10 - 9 = 1, so "9" sorts first.
            return iLHS - iRHS;
        }
    }
}

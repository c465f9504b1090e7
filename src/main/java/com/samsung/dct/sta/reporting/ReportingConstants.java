/*
 * Holds constants shared by the reporting code: timeouts in milliseconds, intent extra and
 * preference keys, field delimiters, log file names and report type names.
 */
package com.samsung.dct.sta.reporting;

public class ReportingConstants {

    /**
     * 60000 ms (60 s), used by LegacyLocationFetcher when the "location_timeout" setting is not
     * above zero.
     */
    public static final int LOCATION_TIMEOUT = 60000;
    public static final String EXTRA_SESSION_ID = "extra_session_id";
    public static final String EXTRA_REPORT_TYPE = "extra_report_type";
    public static final String REPORT_PATH = "report_path";
    public static final String ENCODED = "encoded";
    public static final String PREF_INSTALL_TIME="pref_install_time";
    /**
     * 1000 * 30 = 30000 ms; SignalStrengthFetcher waits this long before its timeout task reports
     * 99.
     */
    public static final long STOP_COLLECTION_TIMER = 1000*30;
    public static final String PREF_REBOOTS="pref_reboots";
    public static final String DELIMITER="@";
    public static final String PREF_LAST_REPORT_TIME = "pref_last_report_time";
    public static final String SPACE_DELIMITER=" ";
    public static final String COLON_DELIMITER=":";
    public static final String COMMA_DELIMITER=",";
    public static final String HASH_DELIMITER="#";
    public static final int MAX_SESSION_REPORTS = 2000;
    public static final String INPUT_LOG_FILE = "input_log.txt";
    public static final String APP_LOG_FILE = "app_log.txt";
    public static final String OTHER_EVENT_LOG_FILE = "edge_event_log.txt";
    public static final String WEARABLES_SESSION_FILE = "wearablesessiondata_combined.txt";
    public static final String WEARABLES_INPUT_FILE = "wearablesessiondata.txt";
    public static final String INPUT_LOG_FILTER_FILE = "input_log_filter.txt";
    public static final String APP_LOG_FILTER_FILE = "app_log_filter.txt";
    public static final String KEYGUARD_LOG_FILTER_FILE = "keyguard_log.txt";

    /**
     * String values that name the kind of report being produced.
     */
    public static class ReportType {
        public static final String COMPLIANCE = "compliance";
        public static final String ANALYTICS = "analytics";
    }
}

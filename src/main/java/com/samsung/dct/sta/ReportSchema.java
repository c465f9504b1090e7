/*
 * Holds boolean flags for which parts a report contains, with one fixed preset per schema version.
 * getSchema maps a VERSION to a shared static preset and falls back to V1 for JSON_SCHEMA_V1 and
 * for null. Each preset subclass sets every flag in its constructor. Each version has a single
 * preset instance, so a caller that changes a field changes it for every later caller of that
 * version.
 */
package com.samsung.dct.sta;

public class ReportSchema {
	public enum VERSION {
		JSON_SCHEMA_V1,
		JSON_SCHEMA_V1_1,
		JSON_SCHEMA_V2
	};

	public static ReportSchema getSchema(VERSION v) {
		ReportSchema schema;
		if (v == VERSION.JSON_SCHEMA_V1_1) {
			schema = REPORT_JSON_SCHEMA_V1_1;
		} else if (v == VERSION.JSON_SCHEMA_V2) {
			schema = REPORT_JSON_SCHEMA_V2;
		} else {
			schema = REPORT_JSON_SCHEMA_V1;
		}
		
		return schema;
	}
	
	/**
	 * Public and mutable; a plain ReportSchema made with new has every flag false.
	 */
	public boolean APP_JSON;
	public boolean APP_COUNT;
	public boolean PRELOADED_APPLICATIONS;
	public boolean EXISTING_DOWNLOADED_APPLICATIONS;
	public boolean SESSION_APP_LOG_RAW;
	public boolean SESSION_APP_LOG_JSON;
	public boolean SESSION_APP_LOG_COUNT;
	public boolean SESSION_INPUT_LOG_RAW;
	public boolean SESSION_INPUT_LOG_JSON;
	public boolean SESSION_INPUT_LOG_COUNT;
	public boolean SESSION_N_APP_TIMES;
	public boolean SESSION_N_APP_TIMES_LOCAL;
	public boolean REPORT_TIME;
	public boolean REPORT_TIME_LOCAL;
	public boolean STORAGE_INFO;
	public boolean DEVICE_INFO_ROOTED;
	public boolean DEVICE_INFO_WIFIMAC_LOCAL;
	public boolean CURRENT_GOOGLE_ACCOUNTS;
	
	private static final ReportJSONSchemaV1 REPORT_JSON_SCHEMA_V1 = new ReportJSONSchemaV1();
	public static class ReportJSONSchemaV1 extends ReportSchema {
		public ReportJSONSchemaV1() {
			APP_JSON = false;
			APP_COUNT = false;
			PRELOADED_APPLICATIONS = false;
			EXISTING_DOWNLOADED_APPLICATIONS = false;
			// V1 turns on raw session app and input logs, per-app session times and report time;
			// every other flag is off.
			SESSION_APP_LOG_RAW = true;
			SESSION_APP_LOG_JSON = false;
			SESSION_APP_LOG_COUNT = false;
			SESSION_INPUT_LOG_RAW = true;
			SESSION_INPUT_LOG_JSON = false;
			SESSION_INPUT_LOG_COUNT = false;
			SESSION_N_APP_TIMES = true;
			SESSION_N_APP_TIMES_LOCAL = false;
			REPORT_TIME = true;
			REPORT_TIME_LOCAL = false;
			STORAGE_INFO = false;
			DEVICE_INFO_ROOTED = false;
			DEVICE_INFO_WIFIMAC_LOCAL = false;
			CURRENT_GOOGLE_ACCOUNTS = false;
		}
	}
	
	private static final ReportJSONSchemaV1_1 REPORT_JSON_SCHEMA_V1_1 = new ReportJSONSchemaV1_1();
	public static class ReportJSONSchemaV1_1 extends ReportSchema {
		public ReportJSONSchemaV1_1() {
			// V1_1 keeps V1's app times and report time, swaps both raw logs for their JSON form,
			// and adds APP_JSON.
			APP_JSON = true;
			APP_COUNT = false;
			PRELOADED_APPLICATIONS = false;
			EXISTING_DOWNLOADED_APPLICATIONS = false;
			SESSION_APP_LOG_RAW = false;
			SESSION_APP_LOG_JSON = true;
			SESSION_APP_LOG_COUNT = false;
			SESSION_INPUT_LOG_RAW = false;
			SESSION_INPUT_LOG_JSON = true;
			SESSION_INPUT_LOG_COUNT = false;
			SESSION_N_APP_TIMES = true;
			SESSION_N_APP_TIMES_LOCAL = false;
			REPORT_TIME = true;
			REPORT_TIME_LOCAL = false;
			STORAGE_INFO = false;
			DEVICE_INFO_ROOTED = false;
			DEVICE_INFO_WIFIMAC_LOCAL = false;
			CURRENT_GOOGLE_ACCOUNTS = false;
		}
	}
	
	private static final ReportJSONSchemaV2 REPORT_JSON_SCHEMA_V2 = new ReportJSONSchemaV2();
	public static class ReportJSONSchemaV2 extends ReportSchema {
		public ReportJSONSchemaV2() {
			// V2 drops APP_JSON and all input logs, keeps JSON app logs, moves app times to the
			// local variant, and adds app count, preloaded and existing downloaded applications,
			// local report time, storage, rooted, local Wi-Fi MAC and account flags.
			APP_JSON = false;
			APP_COUNT = true;
			PRELOADED_APPLICATIONS = true;
			EXISTING_DOWNLOADED_APPLICATIONS = true;
			SESSION_APP_LOG_RAW = false;
			SESSION_APP_LOG_JSON = true;
			SESSION_APP_LOG_COUNT = false;
			SESSION_INPUT_LOG_RAW = false;
			SESSION_INPUT_LOG_JSON = false;
			SESSION_INPUT_LOG_COUNT = false;
			SESSION_N_APP_TIMES = false;
			SESSION_N_APP_TIMES_LOCAL = true;
			REPORT_TIME = true;
			REPORT_TIME_LOCAL = true;
			STORAGE_INFO = true;
			DEVICE_INFO_ROOTED = true;
			DEVICE_INFO_WIFIMAC_LOCAL = true;
			CURRENT_GOOGLE_ACCOUNTS = true;
		}
	}
}

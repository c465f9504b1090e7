/*
 * Holds settings as static fields: an input folder, a server address, paired install and update
 * flags, the chosen reporting transport, and broker settings built as objects. The path and the
 * broker objects are built once, when the class is first loaded.
 */
package com.samsung.dct.sta;

import android.os.Environment;

import com.samsung.dct.sta.reporting.ReportingIntentService;
import com.samsung.dct.sta.storage.mqtt.MQTTConfiguration;
import com.samsung.dct.sta.storage.mqtt.SurveyMQTTConnectionParams;

import java.io.File;

public class ConsumerConfig {
	/**
	 * External storage root joined to the standard Downloads folder name with File.separator. The
	 * root is read at class load, so later changes are not seen.
	 */
	public final static String INPUT_FILE_PATH = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DOWNLOADS;
	public final static String INPUT_FILE_PREFIX = "mik";
	public final static String INPUT_FILE_SUFFIX = ".txt";
	/*
	 * MQTT Params	
	 */
	
	public final static String TCP_SERVER_ADDRESS = "insights.example:6090";
	
	/**
	 * Flags come in ON_INSTALL and ON_UPDATE pairs. Every pair is true for both, except the two
	 * token-clearing pairs, which are true on install and false on update.
	 */
	public final static boolean REPORT_EXISTING_APPS_ON_INSTALL = true;
	public final static boolean REPORT_EXISTING_APPS_ON_UPDATE = true;
	public final static boolean CLEAR_ANALYTICS_1_SESSION_DATA_ON_UPDATE = true;
	public final static boolean CLEAR_ANALYTICS_1_SESSION_DATA_ON_INSTALL = true;
	public final static boolean CLEAR_ANALYTICS_BROKERS_ON_UPDATE = true;
	public final static boolean CLEAR_ANALYTICS_BROKERS_ON_INSTALL = true;
	public final static boolean CLEAR_ANALYTICS_2_ALL_DATA_ON_UPDATE = true;
	public final static boolean CLEAR_ANALYTICS_2_ALL_DATA_ON_INSTALL = true;
	public final static boolean INSTALL_UPDATE_ASSET_APKS_ON_UPDATE = true;
	public final static boolean INSTALL_UPDATE_ASSET_APKS_ON_INSTALL = true;
	public final static boolean CLEAR_TOKEN_ON_UPDATE = false;
	public final static boolean CLEAR_TOKEN_ON_INSTALL = true;
	public final static boolean REQUEST_REACTIVATION_ON_UPDATE = true;
	public final static boolean REQUEST_REACTIVATION_ON_INSTALL = true;
	public final static boolean CLEAR_USER_TOKEN_ON_UPDATE = false;
    public final static boolean CLEAR_USER_TOKEN_ON_INSTALL = true;
	/**
	 * Has no install or update counterpart, unlike the flags above.
	 */
	public final static boolean PERSISTENT_MQTT_SETTINGS = false;

	public final static ReportingIntentService.TRANSPORT_TYPES SELECTED_TRANSPORT = ReportingIntentService.TRANSPORT_TYPES.KINESIS;

	/**
	 * Both bootstrap entries share host and port and differ only in the sixth argument.
	 */
	public final static MQTTConfiguration MQTT_A1_BOOTSTRAP_BROKER = new MQTTConfiguration("bootstrap.example", 1892, null, null, 0, "M_INSIGHTS_CFG", null, null, null, null);

	public final static MQTTConfiguration MQTT_A2_BOOTSTRAP_BROKER = new MQTTConfiguration("bootstrap.example", 1892, null, null, 0, "M_INSIGHTS_CFG_2", null, null, null, null);

	/**
	 * Unlike the bootstrap entries, this one sets the third and fourth arguments and uses a
	 * different port.
	 */
	public final static MQTTConfiguration MQTT_A2_ERLANG_BROKER = new MQTTConfiguration("203.0.113.10", 1883, "device", "MQTT_PASSWORD_PLACEHOLDER", 0, "M_INSIGHTS_20", null, null, null, null);

	/**
	 * Port is passed here as a string, while MQTTConfiguration takes an int. The survey and
	 * publish entries use identical arguments.
	 */
	public final static SurveyMQTTConnectionParams MQTT_SURVEY_BROKER = new SurveyMQTTConnectionParams("survey.example", "8883", "", "");
	public final static SurveyMQTTConnectionParams MQTT_SURVEY_PUBLISH_BROKER = new SurveyMQTTConnectionParams("survey.example", "8883", "", "");

}

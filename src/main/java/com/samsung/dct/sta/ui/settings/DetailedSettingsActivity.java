/*
 * Shows a settings screen where a user picks one of three reporting setups (a TCP server, an MQTT
 * bootstrap broker or an MQTT analytics broker) and edits the compliance interval, location
 * timeout, report dump folder and log level flags. onCreate binds every widget, opens the panel
 * that matches the stored transport and wires the shared buttons. The three
 * enable…ConfigurationMenu methods switch which panel is visible, fill it from storage and attach
 * that panel's Set, Default and Revert handlers. Values move between the widgets and RMSettings,
 * FileUtils preferences, MQTTConfigUtils and ReportingUtils, and the log check boxes edit the bit
 * mask held by Log. Every handler uses widget fields that onCreate assigns, so onCreate must run
 * first.
 */
package com.samsung.dct.sta.ui.settings;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.samsung.dct.retailagent.library.R;
import com.samsung.dct.sta.ConsumerConfig;
import com.samsung.dct.sta.StaActivity;
import com.samsung.dct.sta.reporting.ReportingIntentService;
import com.samsung.dct.sta.storage.RMSettings;
import com.samsung.dct.sta.reporting.mqtt.MQTTConfigUtils;
import com.samsung.dct.sta.storage.mqtt.MQTTConfiguration;
import com.samsung.dct.sta.utils.FileUtils;
import com.samsung.dct.sta.utils.ReportingUtils;
import com.samsung.dct.utils.ConsumerActivationUtils;
import com.samsung.dct.utils.Log;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Besides its button listeners, the activity acts as the single OnCheckedChangeListener for all
 * seven log level check boxes and sends each change to the private onCheckedChanged(int, boolean).
 */
public class DetailedSettingsActivity extends StaActivity implements
		CompoundButton.OnCheckedChangeListener {

	/**
	 * Static so that the anonymous listeners and the storage helpers can pass a Context. onCreate
	 * sets it and onDestroy clears it only if it still points to the instance being destroyed.
	 */
	static private Context mContext;

	private static final String LOG_TAG = DetailedSettingsActivity.class
			.getSimpleName();

	/**
	 * Static, like mContext, and cleared together with it in onDestroy. Its checked state is saved
	 * as the "encoded" preference when the dump report Set button is pressed.
	 */
	static CheckBox doCompress = null;

	/***** Different menu configuration settings *****/
	RadioButton checkedTCPButton = null;
	/**
	 * Only one of the three radio buttons is checked at a time. The enable…ConfigurationMenu
	 * methods set all three together rather than relying on a RadioGroup.
	 */
	RadioButton checkedMQTTBootstrapButton = null;
	RadioButton checkedMQTTAnalyticsButton = null;

	/**
	 * The three panels are shown one at a time: the visible one matches the checked radio button
	 * and the other two are GONE.
	 */
	RelativeLayout tcpLayout = null;
	RelativeLayout mqttBootstrapLayout = null;
	RelativeLayout mqttAnalyticsLayout = null;

	/***** TCP configuration variable declaration **********/
	RMSettings settings = null;
	/**
	 * Holds the TCP server as a single "address:port" style string, which is saved as a whole
	 * through ConsumerActivationUtils.setServerAddress.
	 */
	EditText serverValue = null;

	/**
	 * Kept as a field, unlike the other log boxes, because onCheckedChanged updates it whenever
	 * one of the individual level boxes changes.
	 */
	CheckBox chkLogAll = null;

	/**
	 * Together with the minutes field, this gives the compliance interval, which is stored in
	 * milliseconds under "compliance_interval".
	 */
	EditText reportingIntervalHour = null;
	EditText reportingIntervalMintue = null;

	/**
	 * Shown in seconds but stored in milliseconds under "location_timeout".
	 */
	EditText locationTimeout = null;

	/**
	 * Folder path for dumped reports, stored as the "report_path" preference only when it names an
	 * existing directory.
	 */
	EditText dumpReports = null;

	/***** MQTT Bootstrap configuration variable declaration *****/
	EditText mqttBootstrapIP = null;

	EditText mqttBootstrapPort = null;

	EditText mqttBootstrapUsername = null;

	EditText mqttBootstrapPassword = null;

	/**
	 * The selected position itself is stored as the encryption value and later restored with
	 * setSelection, so the order of spinner entries must match the stored numbers.
	 */
	Spinner mqttBootstrapEncryption = null;

	EditText mqttBootstrapTopic = null;

	/***** MQTT Analytics configuration variable declaration *****/
	EditText mqttAnalyticsIP = null;

	EditText mqttAnalyticsPort = null;

	EditText mqttAnalyticsUsername = null;

	EditText mqttAnalyticsPassword = null;

	Spinner mqttAnalyticsEncryption = null;

	EditText mqttAnalyticsTopic = null;

	Spinner mqttAnalyticsQoS = null;

	/**
	 * Encoding and granularity are stored as the item text and restored by a case-insensitive text
	 * match in getSpinnerIndex. QoS, encryption and deflate are stored as positions.
	 */
	Spinner mqttAnalyticsEncoding = null;

	Spinner mqttAnalyticsDeflate = null;

	Spinner mqttAnalyticsGranularity = null;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Assigned before any lookup below, because getSelectedTransport and initializeDumpReports
		// read mContext.
		mContext = this;
		setContentView(R.layout.detailed_settings);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.actionbar));

		// Shared settings store used for the TCP address fallback, the compliance interval and the
		// location timeout.
		settings = RMSettings.getInstance(getApplicationContext());

		/***** TCP configuration menu variable initialization *****/
		serverValue = (EditText) findViewById(R.id.ip_port_edit);
		reportingIntervalHour = (EditText) findViewById(R.id.compliance_interval_hh_edit);
		reportingIntervalMintue = (EditText) findViewById(R.id.compliance_interval_mm_edit);
		locationTimeout = (EditText) findViewById(R.id.location_timeout_edit);
		dumpReports = (EditText) findViewById(R.id.dump_report_edit);
		doCompress = (CheckBox) findViewById(R.id.dump_report_check_box);

		/***** Bootstrap MQTT menu variable initialization *****/
		mqttBootstrapIP = (EditText) findViewById(R.id.mqtt_bootstrap_ip_edit);
		mqttBootstrapPort = (EditText) findViewById(R.id.mqtt_bootstrap_port_edit);
		mqttBootstrapUsername = (EditText) findViewById(R.id.mqtt_bootstrap_username_edit);
		mqttBootstrapPassword = (EditText) findViewById(R.id.mqtt_bootstrap_password_edit);
		mqttBootstrapEncryption = (Spinner) findViewById(R.id.mqtt_bootstrap_encryption_spinner);
		mqttBootstrapTopic = (EditText) findViewById(R.id.mqtt_bootstrap_topic_edit);

		/***** Analytics MQTT menu variable initialization *****/
		mqttAnalyticsIP = (EditText) findViewById(R.id.mqtt_analytics_ip_edit);
		mqttAnalyticsPort = (EditText) findViewById(R.id.mqtt_analytics_port_edit);
		mqttAnalyticsUsername = (EditText) findViewById(R.id.mqtt_analytics_username_edit);
		mqttAnalyticsPassword = (EditText) findViewById(R.id.mqtt_analytics_password_edit);
		mqttAnalyticsEncryption = (Spinner) findViewById(R.id.mqtt_analytics_encryption_spinner);
		mqttAnalyticsTopic = (EditText) findViewById(R.id.mqtt_analytics_topic_edit);
		mqttAnalyticsQoS = (Spinner) findViewById(R.id.mqtt_analytics_QoS_spinner);
		mqttAnalyticsEncoding = (Spinner) findViewById(R.id.mqtt_analytics_encoding_spinner);
		mqttAnalyticsDeflate = (Spinner) findViewById(R.id.mqtt_analytics_deflate_spinner);
		mqttAnalyticsGranularity = (Spinner) findViewById(R.id.mqtt_analytics_granularity_spinner);

		/**** Initialize menu for different configuration settings *****/
		tcpLayout = (RelativeLayout) findViewById(R.id.tcp_configuration_layout);
		mqttBootstrapLayout = (RelativeLayout) findViewById(R.id.mqtt_bootstrap_configuration_layout);
		mqttAnalyticsLayout = (RelativeLayout) findViewById(R.id.mqtt_analytics_configuration_layout);

		checkedTCPButton = (RadioButton) findViewById(R.id.using_tcp);
		checkedMQTTBootstrapButton = (RadioButton) findViewById(R.id.using_mqtt_bootstrap);
		checkedMQTTAnalyticsButton = (RadioButton) findViewById(R.id.using_mqtt_analytics);

		// A stored MQTT transport (KINESIS, which the MQTT panels set) opens the Bootstrap panel.
		// Any other value, or null, opens the TCP panel.
		String selectedTransport = this.getSelectedTransport();
		if (selectedTransport != null) {
			if (selectedTransport.equals(ReportingIntentService.TRANSPORT_TYPES.KINESIS.toString())) {
				// Opening a panel also fills it from storage and registers its Set, Default and
				// Revert handlers, so the buttons of at least one panel are live as soon as
				// onCreate finishes.
				enableMQTTBootstrapConfigurationMenu();
			} else {
				enableTCPConfigurationMenu();
			}
		} else {
			enableTCPConfigurationMenu();
		}

		// Set on click listener for TCP configuration menu
		checkedTCPButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				enableTCPConfigurationMenu();
			}
		});
		// Set on click listener for MQTT Bootstrap configuration menu
		checkedMQTTBootstrapButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				enableMQTTBootstrapConfigurationMenu();
			}
		});
		// Set on click listener for MQTT Analytics configuration menu
		checkedMQTTAnalyticsButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				enableMQTTAnalyticsConfigurationMenu();
			}
		});

		// These run after every field is bound, because each writes into the EditTexts and the
		// check box found above.
		initializeComplianceInterval();
		initializeLocationTimeout();
		initializeDumpReports();

		// Initializing check boxes for different log levels

		int log_level = Log.getLogLevel();
		chkLogAll = (CheckBox) findViewById(R.id.chkLogAll);
		if (chkLogAll != null) {
			// "All" is checked only when the mask equals LOG_LEVEL_ALL exactly, not merely when it
			// includes every single level.
			chkLogAll.setChecked(log_level == Log.LOG_LEVEL_ALL);
			chkLogAll.setOnCheckedChangeListener(this);
		}

		CheckBox chk = (CheckBox) findViewById(R.id.chkLogError);
		if (chk != null) {
			chk.setChecked(Log.canLog(Log.LOG_LEVEL_ERROR));
			chk.setOnCheckedChangeListener(this);
		}
		CheckBox chkLogWarning = (CheckBox) findViewById(R.id.chkLogWarning);
		if (chkLogWarning != null) {
			chkLogWarning.setChecked(Log.canLog(Log.LOG_LEVEL_WARNING));
			chkLogWarning.setOnCheckedChangeListener(this);
		}
		CheckBox chkLogDebug = (CheckBox) findViewById(R.id.chkLogDebug);
		if (chkLogDebug != null) {
			chkLogDebug.setChecked(Log.canLog(Log.LOG_LEVEL_DEBUG));
			chkLogDebug.setOnCheckedChangeListener(this);
		}
		CheckBox chkLogInfo = (CheckBox) findViewById(R.id.chkLogInfo);
		if (chkLogInfo != null) {
			chkLogInfo.setChecked(Log.canLog(Log.LOG_LEVEL_INFO));
			chkLogInfo.setOnCheckedChangeListener(this);
		}
		CheckBox chkLogVerbose = (CheckBox) findViewById(R.id.chkLogVerbose);
		if (chkLogVerbose != null) {
			chkLogVerbose.setChecked(Log.canLog(Log.LOG_LEVEL_VERBOSE));
			chkLogVerbose.setOnCheckedChangeListener(this);
		}
		CheckBox chkLogToast = (CheckBox) findViewById(R.id.chkLogToast);
		if (chkLogToast != null) {
			chkLogToast.setChecked(Log.canLog(Log.LOG_LEVEL_TOAST));
			chkLogToast.setOnCheckedChangeListener(this);
		}

		Button compliacneSetBtn = (Button) findViewById(R.id.compliance_interval_set_btn);
		compliacneSetBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				// Interval in milliseconds, built from the hour and minute fields.
				int hrMin = 0;

				String hour = reportingIntervalHour.getText().toString();
				String mintue = reportingIntervalMintue.getText().toString();

				// If both fields are empty, only a toast is shown. If just one is empty it counts
				// as 0, so "2" and "" give 2 hours.
				if (hour.length() <= 0 && mintue.length() <= 0) {
					Toast.makeText(getApplicationContext(),
							"Please provide time interval", Toast.LENGTH_SHORT)
							.show();
				} else {
					if ((hour.length() <= 0) && (mintue.length() > 0)) {
						hour = "0";
					} else if ((hour.length() > 0) && (mintue.length() <= 0)) {
						mintue = "0";
					}
					try {
						// A parse trial only: text that is not a number, such as "1.5", logs an
						// error and returns with nothing saved. Signed text such as "-1" parses
						// and is accepted.
						Integer.parseInt(hour);
						Integer.parseInt(mintue);
					} catch (NumberFormatException e) {
						Log.e(LOG_TAG,
								"Hour or Mintues are not in number formate: "
										+ e.toString());
						return;
					}

					// Example: 6 hours and 30 minutes give 6*3600000 + 30*60000 = 23400000 ms. The
					// sum is int arithmetic, so 597 hours or more go past Integer.MAX_VALUE and
					// wrap.
					hrMin = (Integer.parseInt(hour) * 60 * 60 * 1000)
							+ (Integer.parseInt(mintue) * 60 * 1000);
					Log.d(LOG_TAG, "compliance interval: " + hrMin);
					saveComplianceReportIntervalInDB(hrMin);
					try {
						// Called after the new interval is stored, so that resetting the alarm
						// picks up the saved value.
						staService.resetComplianceAlram();
					} catch (RemoteException e) {
						Log.e(LOG_TAG, "Compliance Failed", e);
					}
				}
			}
		});

		Button compliacneResetBtn = (Button) findViewById(R.id.compliance_interval_reset_btn);
		compliacneResetBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				// Clears the stored interval, then refills the fields, which fall back to 6 hours
				// and 00 minutes once nothing positive is stored, and then restarts monitoring.
				deleteComplianceReportIntervalFromDB();
				initializeComplianceInterval();
				try {
					staService.startComplianceMonitoring();
				} catch (RemoteException e) {
					Log.e(LOG_TAG, "Compliance Failed", e);
				}
			}
		});

		Button locatioinTimeoutSetBtn = (Button) findViewById(R.id.location_timeout_set_btn);
		locatioinTimeoutSetBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {

				String timeout = locationTimeout.getText().toString();

				if (timeout.length() <= 0) {
					Toast.makeText(getApplicationContext(),
							"Please provide time interval", Toast.LENGTH_SHORT)
							.show();
				} else {
					try {
						Integer.parseInt(timeout);
					} catch (NumberFormatException e) {
						Log.e(LOG_TAG,
								" Location timeout value is not in number : "
										+ e.toString());
						return;
					}

					// Despite its name, the value holds milliseconds: typing 60 stores 60000,
					// which initializeLocationTimeout later shows as 60 again.
					int seconds = Integer.parseInt(timeout) * 1000;
					Log.d(LOG_TAG, "Location timout: " + seconds);
					saveLocationTimoutInDB(seconds);
				}
			}
		});

		Button locationTimeoutResetBtn = (Button) findViewById(R.id.location_timeout_reset_btn);
		locationTimeoutResetBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				// The clear happens first so that initializeLocationTimeout finds no positive
				// value and shows the default of 60 seconds.
				deleteLocationTimoutFromDB();
				initializeLocationTimeout();
			}
		});

		Button dumpreportSetBtn = (Button) findViewById(R.id.dump_report_set_btn);
		dumpreportSetBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {

				String reportsLocation = dumpReports.getText().toString();
				boolean isChecked = doCompress.isChecked();
				// The compress flag is stored before the path is checked, so it is saved even when
				// the path is empty or rejected.
				FileUtils.putBoolInPrefs(mContext, "encoded", isChecked);

				if (reportsLocation.length() <= 0) {
					Toast.makeText(getApplicationContext(),
							"Please provide the report location",
							Toast.LENGTH_SHORT).show();
				} else {
					Log.d(LOG_TAG, "dumped report location: " + reportsLocation);
					File f = new File(reportsLocation);

					// Only an existing directory is saved. A missing path or a plain file empties
					// the field and leaves the stored "report_path" unchanged.
					if (f.isDirectory()) {
						FileUtils.putStringInPrefs(mContext, "report_path",
								reportsLocation);
						Toast.makeText(getApplicationContext(),
								"Dump report path has been set successfully",
								Toast.LENGTH_LONG).show();
					} else {
						// reset edit text
						dumpReports.setText("");
						Toast.makeText(getApplicationContext(),
								"Please create the directory path!",
								Toast.LENGTH_LONG).show();
					}

				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {

			// finish() follows so that this screen is closed even when up navigation leaves it on
			// the back stack.
			NavUtils.navigateUpFromSameTask(this);

			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**** TCP configuration menu handlers *****/
	private void enableTCPConfigurationMenu() {

		// Disable the other configuration menu
		checkedTCPButton.setChecked(true);
		// Calling setChecked on the radio buttons keeps them in step when this method runs from
		// onCreate rather than from a click.
		checkedMQTTBootstrapButton.setChecked(false);
		checkedMQTTAnalyticsButton.setChecked(false);
		tcpLayout.setVisibility(View.VISIBLE);
		mqttBootstrapLayout.setVisibility(View.GONE);
		mqttAnalyticsLayout.setVisibility(View.GONE);
		// Each call hides the other two panels with GONE, so they take no layout space.
		tcpLayout.invalidate();
		mqttBootstrapLayout.invalidate();
		mqttAnalyticsLayout.invalidate();

		// Display TCP stored information
		displayTCPServerInfo();

		// Each call to this method sets these listeners again. setOnClickListener replaces the
		// previous listener, so reopening the panel does not stack handlers.
		Button ipPortSetBtn = (Button) findViewById(R.id.ip_port_set_btn);
		ipPortSetBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				String serverAddress = serverValue.getText().toString();
				if (serverAddress.length() <= 0) {
					Toast.makeText(getApplicationContext(),
							"Please provide server info", Toast.LENGTH_SHORT)
							.show();
				} else {
					Log.d(LOG_TAG, "ServerAddress: " + serverAddress);
					// A blank field is rejected with a toast. Any other text is passed on
					// unchanged, with no format check on host or port.
					saveTCPServerInDB(serverAddress);
				}
			}
		});

		Button defaultipPortBtn = (Button) findViewById(R.id.ip_port_default_btn);
		defaultipPortBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				// Only fills the field with the built-in default. Nothing is saved until Set is
				// pressed.
				serverValue.setText("insights.example:6090");
			}
		});

		Button revertipPortBtn = (Button) findViewById(R.id.ip_port_revert_btn);
		revertipPortBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				// Restores the last saved address, or the same built-in default as
				// displayTCPServerInfo when nothing is stored.
				String ip_port = settings.getSetting("server_ip_port");
				if (ip_port != null) {
					serverValue.setText(ip_port);
				} else {
					serverValue.setText("insights.example:6090");
				}
			}
		});
	}

	/**** MQTT Bootstrap configuration menu handlers *****/
	private void enableMQTTBootstrapConfigurationMenu() {

		// Disable the other configuration menu
		checkedTCPButton.setChecked(false);
		checkedMQTTBootstrapButton.setChecked(true);
		checkedMQTTAnalyticsButton.setChecked(false);
		tcpLayout.setVisibility(View.GONE);
		mqttBootstrapLayout.setVisibility(View.VISIBLE);
		mqttAnalyticsLayout.setVisibility(View.GONE);
		tcpLayout.invalidate();
		mqttBootstrapLayout.invalidate();
		mqttAnalyticsLayout.invalidate();

		// Display MQTT Bootstrap stored information
		displayMQTTBootstrapInfo();

		Button mqttBootstrapSetBtn = (Button) findViewById(R.id.mqtt_bootstrap_set_button);
		mqttBootstrapSetBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				String serverIP = mqttBootstrapIP.getText().toString();
				String serverPort = mqttBootstrapPort.getText().toString();
				String username = mqttBootstrapUsername.getText().toString();
				String password = mqttBootstrapPassword.getText().toString();
				int encryption = mqttBootstrapEncryption
						.getSelectedItemPosition();
				String topic = mqttBootstrapTopic.getText().toString();

				// Checks run in order: server, then port, then topic. Only the first failure is
				// reported, and username and password may be empty.
				if (serverIP.isEmpty()) {
					Toast.makeText(getApplicationContext(),
							"Please provide a valid server IP",
							Toast.LENGTH_SHORT).show();
				} else if (!isPositiveInteger(serverPort)) {
					Toast.makeText(getApplicationContext(),
							"Please provide a valid server port",
							Toast.LENGTH_SHORT).show();
				} else if (topic.isEmpty()) {
					Toast.makeText(getApplicationContext(),
							"Please provide a topic", Toast.LENGTH_SHORT)
							.show();
				} else {
					Log.d(LOG_TAG, "MQTT Bootstrap IP: " + serverIP
							+ " #Port: " + serverPort + " #Encryption: "
							+ encryption);

					// The port is parsed again here. It is a positive int, because
					// isPositiveInteger passed for the same text.
					saveMQTTBootstrapInDB(serverIP,
							Integer.parseInt(serverPort), username, password,
							encryption, topic);
				}
			}
		});

		Button mqttBootstrapDefaultBtn = (Button) findViewById(R.id.mqtt_bootstrap_default_button);
		mqttBootstrapDefaultBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				// Puts the ConsumerConfig built-in bootstrap broker into the form without storing
				// it. Set must be pressed to save it.
				displayMQTTBootstrapInfo(ConsumerConfig.MQTT_A1_BOOTSTRAP_BROKER);
			}
		});

		Button mqttBootstrapRevertBtn = (Button) findViewById(R.id.mqtt_bootstrap_revert_button);
		mqttBootstrapRevertBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				// Reloads the stored bootstrap broker, which undoes unsaved edits. If nothing is
				// stored, the fields keep their current text.
				displayMQTTBootstrapInfo();
			}
		});
	}

	/**** MQTT Analytics configuration menu handlers *****/
	private void enableMQTTAnalyticsConfigurationMenu() {

		// Disable the other configuration menu
		checkedTCPButton.setChecked(false);
		checkedMQTTBootstrapButton.setChecked(false);
		checkedMQTTAnalyticsButton.setChecked(true);
		tcpLayout.setVisibility(View.GONE);
		mqttBootstrapLayout.setVisibility(View.GONE);
		mqttAnalyticsLayout.setVisibility(View.VISIBLE);
		tcpLayout.invalidate();
		mqttBootstrapLayout.invalidate();
		mqttAnalyticsLayout.invalidate();

		// Display MQTT Analytics stored information
		displayMQTTAnalyticsInfo();

		Button mqttAnalyticsSetBtn = (Button) findViewById(R.id.mqtt_analytics_set_button);
		mqttAnalyticsSetBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				String serverIP = mqttAnalyticsIP.getText().toString();
				String serverPort = mqttAnalyticsPort.getText().toString();
				String username = mqttAnalyticsUsername.getText().toString();
				String password = mqttAnalyticsPassword.getText().toString();
				int encryption = mqttAnalyticsEncryption
						.getSelectedItemPosition();
				String topic = mqttAnalyticsTopic.getText().toString();
				// QoS and deflate are taken as spinner positions, while encoding and granularity
				// are taken as the selected item's text.
				int QoS = mqttAnalyticsQoS.getSelectedItemPosition();
				String encoding = mqttAnalyticsEncoding.getSelectedItem()
						.toString();
				int deflate = mqttAnalyticsDeflate.getSelectedItemPosition();
				String granularity = mqttAnalyticsGranularity
						.getSelectedItem().toString();

				if (serverIP.isEmpty()) {
					Toast.makeText(getApplicationContext(),
							"Please provide a valid server IP",
							Toast.LENGTH_SHORT).show();
				} else if (!isPositiveInteger(serverPort)) {
					Toast.makeText(getApplicationContext(),
							"Please provide a valid server port",
							Toast.LENGTH_SHORT).show();
				} else if (topic.isEmpty()) {
					Toast.makeText(getApplicationContext(),
							"Please provide a topic", Toast.LENGTH_SHORT)
							.show();
				} else {
					Log.d(LOG_TAG, "MQTT Analytics IP: " + serverIP
							+ " #Port: " + serverPort + " #Encryption: "
							+ encryption + " #Deflate: " + deflate
							+ " #Granularity: " + granularity);

					// Saving analytics also sets the transport to KINESIS, so the next onCreate
					// opens the Bootstrap panel, not this one.
					saveMQTTAnalyticsInDB(serverIP,
							Integer.parseInt(serverPort), username, password,
							encryption, topic, QoS, encoding, deflate,
							granularity);
				}
			}
		});

		Button mqttAnalyticsRevertBtn = (Button) findViewById(R.id.mqtt_analytics_revert_button);
		mqttAnalyticsRevertBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				displayMQTTAnalyticsInfo();
			}
		});

		Button mqttAnalyticsRemoveBtn = (Button) findViewById(R.id.mqtt_analytics_remove_button);
		mqttAnalyticsRemoveBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				// The stored analytics broker is cleared first, then the form is reset to the same
				// defaults that displayMQTTAnalyticsInfo uses for null values.
				removeMQTTAnalyticsFromDB();
				initMQTTAnalyticsInfo();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A recreated instance may set mContext before the old one is destroyed. This check keeps
		// the old instance from clearing the new instance's references.
		if (mContext == this) {
			mContext = null;
			doCompress = null;
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
	}

	private String getSelectedTransport() {
		// Returns the stored transport enum as text, and onCreate compares it with
		// KINESIS.toString().
		return ReportingUtils.getSelectedTransport(mContext).toString();
	}

	private void saveTCPServerInDB(String serverAddress) {
		boolean success;

		// Set selected transport in DB to TCP
		ReportingUtils.setSelectedTransport(mContext,
				ReportingIntentService.TRANSPORT_TYPES.TCP);

		// Store selected TCP server in DB
		success = ConsumerActivationUtils.setServerAddress(serverAddress);

		if (success) {
			Log.d(LOG_TAG, "TCP Server sucessfully saved in DB");
			Toast.makeText(getApplicationContext(),
					"TCP Server sucessfully Saved in DB", Toast.LENGTH_SHORT)
					.show();
		} else {
			Log.e(LOG_TAG, "Unable to save TCP Server into DB");
			Toast.makeText(getApplicationContext(),
					"Unable to save TCP Server into DB", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Returns true only for text that Integer.parseInt accepts and that is above zero: "8883"
	 * gives true, while "0", "-1", "" and "abc" give false.
	 */
	public boolean isPositiveInteger(String s) {
		// Check we can parse this as an int
		try {
			Integer.parseInt(s);
		}
		// If exception thrown, it isn't an integer
		catch (NumberFormatException e) {
			return false;
		}
		// It is an int, but is it positive?
		return (Integer.parseInt(s) > 0);
	}

	private void displayTCPServerInfo() {
		// Get stored information from DB
		String ip_port = settings.getSetting("server_ip_port");
		if (ip_port != null) {
			serverValue.setText(ip_port);
		} else {
			// Same built-in default as the Default and Revert buttons use.
			serverValue.setText("insights.example:6090");
		}
	}

	private void displayMQTTBootstrapInfo() {
		// Shows the stored bootstrap broker. The overload does nothing when storage returns null.
		displayMQTTBootstrapInfo(MQTTConfigUtils.getA2BootstrapBroker(mContext));
	}

	private void displayMQTTBootstrapInfo(MQTTConfiguration mqttBootstrap) {
		// A null configuration leaves every field as it is. A non-null one resets each missing
		// value to an empty field or to spinner position 0.
		if (mqttBootstrap != null) {
			if (mqttBootstrap.getServer() != null) {
				mqttBootstrapIP.setText(mqttBootstrap.getServer());
			} else {
				mqttBootstrapIP.setText("");
			}
			if (mqttBootstrap.getPort() != null) {
				mqttBootstrapPort.setText(Integer.toString(mqttBootstrap
						.getPort()));
			} else {
				mqttBootstrapPort.setText("");
			}
			if (mqttBootstrap.getUsername() != null) {
				mqttBootstrapUsername.setText(mqttBootstrap.getUsername());
			} else {
				mqttBootstrapUsername.setText("");
			}
			if (mqttBootstrap.getPassword() != null) {
				mqttBootstrapPassword.setText(mqttBootstrap.getPassword());
			} else {
				mqttBootstrapPassword.setText("");
			}
			if (mqttBootstrap.getEncryption() != null) {
				// The stored encryption number is used directly as a spinner position.
				mqttBootstrapEncryption.setSelection(mqttBootstrap
						.getEncryption());
			} else {
				mqttBootstrapEncryption.setSelection(0);
			}
			if (mqttBootstrap.getTopic() != null) {
				mqttBootstrapTopic.setText(mqttBootstrap.getTopic().toString());
			} else {
				mqttBootstrapTopic.setText("");
			}
		}
	}

	private void displayMQTTAnalyticsInfo() {
		displayMQTTAnalyticsInfo(MQTTConfigUtils.getA2AnalyticsBroker(mContext));
	}

	/**
	 * Compares each item's lowercased text with value, which callers pass already lowercased. The
	 * last match wins, and 0 is returned when nothing matches: with items "JSON" and "Binary",
	 * "binary" gives 1 and "xml" gives 0.
	 */
	private int getSpinnerIndex(Spinner spinner, String value) {
		int index = 0;

		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).toString().toLowerCase()
					.equals(value)) {
				index = i;
			}
		}
		return index;
	}

	private void displayMQTTAnalyticsInfo(MQTTConfiguration mqttAnalytics) {
		if (mqttAnalytics != null) {
			if (mqttAnalytics.getServer() != null) {
				mqttAnalyticsIP.setText(mqttAnalytics.getServer());
			} else {
				mqttAnalyticsIP.setText("");
			}
			if (mqttAnalytics.getPort() != null) {
				mqttAnalyticsPort.setText(Integer.toString(mqttAnalytics
						.getPort()));
			} else {
				mqttAnalyticsPort.setText("");
			}
			if (mqttAnalytics.getUsername() != null) {
				mqttAnalyticsUsername.setText(mqttAnalytics.getUsername());
			} else {
				mqttAnalyticsUsername.setText("");
			}
			if (mqttAnalytics.getPassword() != null) {
				mqttAnalyticsPassword.setText(mqttAnalytics.getPassword());
			} else {
				mqttAnalyticsPassword.setText("");
			}
			if (mqttAnalytics.getEncryption() != null) {
				mqttAnalyticsEncryption.setSelection(mqttAnalytics
						.getEncryption());
			} else {
				mqttAnalyticsEncryption.setSelection(0);
			}
			if (mqttAnalytics.getTopic() != null) {
				mqttAnalyticsTopic.setText(mqttAnalytics.getTopic().toString());
			} else {
				mqttAnalyticsTopic.setText("");
			}
			if (mqttAnalytics.getQos() != null) {
				mqttAnalyticsQoS.setSelection(mqttAnalytics.getQos());
			} else {
				mqttAnalyticsQoS.setSelection(0);
			}
			if (mqttAnalytics.getEncoding() != null) {
				mqttAnalyticsEncoding.setSelection(getSpinnerIndex(
						mqttAnalyticsEncoding, mqttAnalytics.getEncoding()
								.toLowerCase()));
			} else {
				mqttAnalyticsEncoding.setSelection(0);
			}
			if (mqttAnalytics.getDeflated() != null) {
				// The stored deflate number is used as a position. A missing value selects
				// position 1, the same default that initMQTTAnalyticsInfo uses.
				mqttAnalyticsDeflate.setSelection(mqttAnalytics.getDeflated());
			} else {
				mqttAnalyticsDeflate.setSelection(1);
			}
			if (mqttAnalytics.getGranularity() != null) {
				mqttAnalyticsGranularity.setSelection(getSpinnerIndex(
						mqttAnalyticsGranularity, mqttAnalytics
								.getGranularity().toLowerCase()));
			} else {
				mqttAnalyticsGranularity.setSelection(0);
			}
		}
	}

	/**
	 * Mirrors the null branches of displayMQTTAnalyticsInfo, including deflate at position 1
	 * rather than 0.
	 */
	private void initMQTTAnalyticsInfo() {
		// Initialized screen elements for MQTT Analytics configuration
		mqttAnalyticsIP.setText("");
		mqttAnalyticsPort.setText("");
		mqttAnalyticsUsername.setText("");
		mqttAnalyticsPassword.setText("");
		mqttAnalyticsEncryption.setSelection(0);
		mqttAnalyticsTopic.setText("");
		mqttAnalyticsQoS.setSelection(0);
		mqttAnalyticsEncoding.setSelection(0);
		mqttAnalyticsDeflate.setSelection(1);
		mqttAnalyticsGranularity.setSelection(0);
	}

	public void saveMQTTBootstrapInDB(String server, Integer port,
			String username, String password, Integer encryption, String topic) {
		// Bootstrap entries carry no QoS, encoding, deflate or granularity, so those four values
		// are stored as null.
		MQTTConfigUtils.setA2BootstrapBroker(mContext, new MQTTConfiguration(server, port, username, password, encryption,
				topic, null, null, null, null));
		// This KINESIS value is what makes onCreate open the Bootstrap panel on the next start.
		ReportingUtils.setSelectedTransport(mContext,
				ReportingIntentService.TRANSPORT_TYPES.KINESIS);
	}

	public void saveMQTTAnalyticsInDB(String server, Integer port,
			String username, String password, Integer encryption, String topic,
			Integer qos, String encoding, Integer deflated, String granularity) {
		MQTTConfigUtils.setA2AnalyticsBroker(mContext, new MQTTConfiguration(server, port, username, password, encryption,
				topic, qos, encoding, deflated, granularity));
		ReportingUtils.setSelectedTransport(mContext,
				ReportingIntentService.TRANSPORT_TYPES.KINESIS);
	}

	public void removeMQTTAnalyticsFromDB() {
		MQTTConfigUtils.clearA2AnalyticsBroker(mContext);
	}

	public void initializeComplianceInterval() {
		int interval = settings.getSettingAsInteger("compliance_interval");

		// A stored interval of zero or less counts as not set, and the fields show 6 hours and 00
		// minutes.
		if (interval > 0) {
			reportingIntervalHour.setText(String.valueOf(TimeUnit.MILLISECONDS
					.toHours(interval)));
			// Only the minutes left over after the full hours
			reportingIntervalMintue.setText(String
					.valueOf(TimeUnit.MILLISECONDS.toMinutes(interval) % 60));
		} else {
			reportingIntervalHour.setText(String.valueOf(6));
			reportingIntervalMintue.setText("00");
		}
		// Moves the cursor to the end of each field's text so that typing appends to it.
		reportingIntervalHour
				.setSelection(reportingIntervalHour.getText().length());
		reportingIntervalMintue
				.setSelection(reportingIntervalMintue.getText().length());
	}

	public void initializeLocationTimeout() {
		int interval = settings.getSettingAsInteger("location_timeout");
		if (interval > 0) {
			// Stored milliseconds are shown as whole seconds by integer division: 60000 shows 60
			// and 1500 shows 1.
			locationTimeout.setText(String.valueOf(interval / 1000));
		} else {
			locationTimeout.setText(String.valueOf(60));
		}
		locationTimeout.setSelection(locationTimeout.getText().length());
	}

	public void initializeDumpReports() {
		String reportLocation = FileUtils.getStringFromPrefs(mContext,
				"report_path");
		// A missing or empty path leaves the field as the layout defines it.
		if (reportLocation != null && reportLocation.length() > 0) {
			dumpReports.setText(reportLocation);
		}

		boolean isEncode = FileUtils.getBoolFromPrefs(mContext, "encoded");

		// doCompress must already be bound, which onCreate does before calling this method.
		doCompress.setChecked(isEncode);
	}

	public void saveComplianceReportIntervalInDB(int interval) {
		settings.setSetting("compliance_interval", interval);
		Toast.makeText(getApplicationContext(),
				"Compliance Report Interval Sucessfully Saved in DB",
				Toast.LENGTH_SHORT).show();
	}

	public void deleteComplianceReportIntervalFromDB() {

		boolean isDeleted = false;
		// Clears only when a positive interval is stored. Otherwise isDeleted stays false, an
		// error is logged and no toast appears.
		int interval = settings.getSettingAsInteger("compliance_interval");

		if (interval > 0) {
			Log.d(LOG_TAG, "Compliance interval before delete: " + interval);
			isDeleted = settings.clearSetting("compliance_interval");
		}

		if (isDeleted == false) {
			Log.d(LOG_TAG, "error : deleteing compliance interval from DB ");
		} else {
			Toast.makeText(getApplicationContext(),
					"Compliance Report Interval successfully get reset",
					Toast.LENGTH_SHORT).show();
		}
	}

	public void saveLocationTimoutInDB(int interval) {
		settings.setSetting("location_timeout", interval);
		Toast.makeText(getApplicationContext(),
				"Server Location timeout successfully set in DB",
				Toast.LENGTH_SHORT).show();
	}

	public void deleteLocationTimoutFromDB() {

		boolean isDeleted = false;
		// Same rule as the compliance reset: only a stored positive value is cleared and confirmed
		// with a toast.
		int interval = settings.getSettingAsInteger("location_timeout");

		if (interval > 0) {
			Log.d(LOG_TAG, "Location timeout before delete: " + interval);
			isDeleted = settings.clearSetting("location_timeout");
		}

		if (isDeleted == false) {
			Log.d(LOG_TAG, "error : deleteing location timeout value from DB ");
		} else {
			Toast.makeText(getApplicationContext(),
					"Server Location timeout successfully get reset",
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton checkView, boolean isChecked) {
		try {
			// Any exception from the level update is logged and dropped, so a failing Log call
			// does not reach the UI thread.
			onCheckedChanged(checkView.getId(), isChecked);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception: " + e);
		}
	}

	/**
	 * Maps a check box id to its level bit, sets or clears that bit in Log's mask, then keeps the
	 * "All" box and the single boxes in step. Ids that are not log boxes return at once.
	 */
	private void onCheckedChanged(int resId, boolean isChecked) {
		int new_level;

		if (resId == R.id.chkLogAll) {
			new_level = Log.LOG_LEVEL_ALL;
		} else if (resId == R.id.chkLogError) {
			new_level = Log.LOG_LEVEL_ERROR;
		} else if (resId == R.id.chkLogWarning) {
			new_level = Log.LOG_LEVEL_WARNING;
		} else if (resId == R.id.chkLogDebug) {
			new_level = Log.LOG_LEVEL_DEBUG;
		} else if (resId == R.id.chkLogInfo) {
			new_level = Log.LOG_LEVEL_INFO;
		} else if (resId == R.id.chkLogVerbose) {
			new_level = Log.LOG_LEVEL_VERBOSE;
		} else if (resId == R.id.chkLogToast) {
			new_level = Log.LOG_LEVEL_TOAST;
		}

		else {
			return;
		}

		int log_level = Log.getLogLevel();
		// Log.setLogLevel is called only when the bit's current state differs from the box, so a
		// repeat event with the same state changes nothing.
		boolean isEnabled = Log.canLog(new_level);

		if (isChecked) {
			if (!isEnabled) {
				// Sets the bit: with a mask of binary 0100 and a new level of 0010, the result is
				// 0110.
				log_level = log_level | new_level;
				Log.setLogLevel(this, log_level);
			}
		} else {
			if (isEnabled) {
				// XOR with all ones flips every bit, so mask is ~new_level. With 0110 and a level
				// of 0010, 0110 & 1101 gives 0100.
				int mask = 0xFFFFFFFF ^ new_level;
				log_level = log_level & mask;
				Log.setLogLevel(this, log_level);
			}
		}

		// After a single level changes, "All" is checked only if the new mask equals
		// LOG_LEVEL_ALL. After "All" changes, each single box is reread from Log.canLog.
		if (resId != R.id.chkLogAll) {
			if (chkLogAll != null) {
				if (log_level == Log.LOG_LEVEL_ALL) {
					// setChecked calls this listener again only when the box's state actually
					// changes.
					chkLogAll.setChecked(true);
				}

				else {
					chkLogAll.setChecked(false);
				}
			}
		} else {

			CheckBox chk = (CheckBox) findViewById(R.id.chkLogError);
			if (chk != null) {
				chk.setChecked(Log.canLog(Log.LOG_LEVEL_ERROR));
			}
			CheckBox chkLogWarning = (CheckBox) findViewById(R.id.chkLogWarning);
			if (chkLogWarning != null) {
				chkLogWarning.setChecked(Log.canLog(Log.LOG_LEVEL_WARNING));
			}
			CheckBox chkLogDebug = (CheckBox) findViewById(R.id.chkLogDebug);
			if (chkLogDebug != null) {
				chkLogDebug.setChecked(Log.canLog(Log.LOG_LEVEL_DEBUG));
			}
			CheckBox chkLogInfo = (CheckBox) findViewById(R.id.chkLogInfo);
			if (chkLogInfo != null) {
				chkLogInfo.setChecked(Log.canLog(Log.LOG_LEVEL_INFO));
			}
			CheckBox chkLogVerbose = (CheckBox) findViewById(R.id.chkLogVerbose);
			if (chkLogVerbose != null) {
				chkLogVerbose.setChecked(Log.canLog(Log.LOG_LEVEL_VERBOSE));
			}
			CheckBox chkLogToast = (CheckBox) findViewById(R.id.chkLogToast);
			if (chkLogToast != null) {
				chkLogToast.setChecked(Log.canLog(Log.LOG_LEVEL_TOAST));
			}
		}
	}
}

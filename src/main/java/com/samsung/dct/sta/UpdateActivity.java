/*
 * Drives the post-update sequence through a chain of callbacks. onStart shows a progress dialog
 * and runs the admin re-activation task. On success, onAdminActivation applies device policies,
 * clears retired settings and rewrites the reporting, MQTT and survey configuration, then runs the
 * app installation task. onAppInstallation connects to the consumer service, and
 * onStaServiceConnected starts compliance monitoring, installs the baseline and opens
 * DcaMainActivity. If re-activation reports failure, the chain stops after the dialog closes.
 */
package com.samsung.dct.sta;

import android.app.ActionBar;
import android.content.ComponentName;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

import com.samsung.dct.receivers.EnterpriseDeviceAdminReceiver;
import com.samsung.dct.retailagent.library.R;
import com.samsung.dct.sta.reporting.Analytics20Controller;
import com.samsung.dct.sta.reporting.malmanager.MALManagerStorageDefs;
import com.samsung.dct.sta.reporting.malmanager.MALManagerStorageUtils;
import com.samsung.dct.sta.reporting.mqtt.MQTTConfigUtils;
import com.samsung.dct.sta.service.StaService;
import com.samsung.dct.sta.storage.RMSettings;
import com.samsung.dct.sta.surveys.SurveyUtils;
import com.samsung.dct.sta.surveys.core.provider.SurveySettingsProvider;
import com.samsung.dct.sta.utils.DeviceUtils;
import com.samsung.dct.sta.utils.FileUtils;
import com.samsung.dct.sta.utils.Log;
import com.samsung.dct.sta.utils.Preference;
import com.samsung.dct.sta.utils.ReportingUtils;
import com.samsung.dct.utils.AsyncAdminReActivationTask;
import com.samsung.dct.utils.AsyncAppInstallationTask;
import com.samsung.dct.utils.ConsumerActivationUtils;

import java.security.PrivateKey;

public class UpdateActivity extends RMActivity implements
		IAdminNotification, IAppInstallationNotification, ConsumerServiceClient.IConsumerServiceListener {

	private static final String LOG_TAG = "UpdateActivity";
    private TextView mRmText1;
    private AsyncAdminReActivationTask reActivateTask;
    /**
     * Stays null until onAppInstallation runs; onStaServiceConnected dereferences it, so it relies
     * on that order.
     */
    private ConsumerServiceClient mConsumerService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_main);
        FileUtils.putBoolInPrefs(this, "SESSION_CACHED", false);

        // Use the regular action bar background
        ActionBar actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(false);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar));

        mRmText1 = (TextView) findViewById(R.id.retailmodeText1);
        // Typeface.createFromAsset throws a runtime exception if the font asset is absent, which
        // would abort onCreate.
        mRmText1.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/roboto_light.ttf"));

        // The task is only executed in onStart. The activity finishes whenever it stops, so
        // onStart runs once per instance.
        reActivateTask = AsyncAdminReActivationTask.getInstance(this);
    }

	@Override
	public void onStart() {
		super.onStart();
		// This dialog stays up until onAdminActivation closes it.
		showProgressDialog(getString(R.string.updating_admin));
		//wait for admin re-activation before continuing
        reActivateTask.setCallback(this);
        ComponentName cn = new ComponentName(this, EnterpriseDeviceAdminReceiver.class);
        reActivateTask.execute(cn);
	}

    @Override
    protected void onStop() {
		super.onStop();
        // Finishing on every stop means the activity is never restarted, so the update chain
        // cannot run twice on one instance. When gotoNextActivity has already called finish,
        // isFinishing is true and nothing more happens.
        if (!isFinishing()) {
            finish();
        }
	}

    @Override
	protected void onPause() {
		super.onPause();
	}

	// IAdminNotification methods
	@Override
    public void onAdminActivation(boolean adminActivated) {
        // The dialog is closed in both cases. On failure no further step runs and the activity
        // stays on screen.
        closeProgressDialog();
        if (adminActivated) {
			Log.d(LOG_TAG, "Admin reactivated");
            // Policies are applied first, then retired keys are cleared, then configuration is
            // rewritten, and only then does installation start.
            ConsumerActivationUtils.setupDeviceAdminPolicies();
            cleanupObsoleteConfig();
            applyConfigChanges();
            showProgressDialog(getString(R.string.configuring_app));

            // Start activity after app installation finished.
            AsyncAppInstallationTask appInstallTask = AsyncAppInstallationTask.getInstance(this);
            Log.d(LOG_TAG, "Calling async task for apk installation");
            AsyncAppInstallationTask.AsyncAppInstallationTaskParams params =
					new AsyncAppInstallationTask.AsyncAppInstallationTaskParams();
			params.callback = this;
			params.assetDir = "";
			params.tempDir = Analytics20Controller.PACKAGE_TEMP_DIR;
			params.apkName = null;
			appInstallTask.execute(params);
        }

    }

    /**
     * Removes the values of settings which are no longer used.
     */
    private void cleanupObsoleteConfig() {
        Log.d(LOG_TAG, "cleanupObsoleteConfig:");

        RMSettings settings = RMSettings.getInstance(getApplicationContext());

	    // Each key is cleared independently. Adding a name here removes that setting whenever this
	    // update path runs.
	    String[] obsoleteSettings = {
			    "report_existing_apps",
			    "channel_pwd_cookie"
	    };

	    for (String oSet : obsoleteSettings) {
		    settings.clearSetting(oSet);
	    }
    }

    private void applyConfigChanges() {
        Log.d(LOG_TAG, "applyConfigChanges:");
        Preference prefs = Preference.getInstance(getApplicationContext());
        RMSettings settings = RMSettings.getInstance(getApplicationContext());

        ReportingUtils.setSelectedTransport(getApplicationContext(), ConsumerConfig.SELECTED_TRANSPORT);
        ConsumerActivationUtils.setServerAddress("analytics-broker.example:6090");

	    //clear existing A2 broker
	    prefs.setPersistentMQTTSettings(true);
	    MQTTConfigUtils.clearA2AnalyticsBroker(getApplicationContext());
	    Log.d(LOG_TAG, "applyConfigChanges: analytic brokers cleared on update");
	    prefs.setPersistentMQTTSettings(false);
	    MQTTConfigUtils.setA2BootstrapBroker(getApplicationContext(), ConsumerConfig.MQTT_A2_BOOTSTRAP_BROKER);
	    MQTTConfigUtils.setA2DefaultCommandBroker(getApplicationContext(), ConsumerConfig.MQTT_A2_ERLANG_BROKER);

        //clear all input/session data from analytics 1.0
	    MALManagerStorageUtils.cleanupA1SessionDataOnUpdate(getApplicationContext(), getApplicationContext().getFilesDir().getPath());
	    Log.d(LOG_TAG, "applyConfigChanges: analytic 1 session data cleared on update");

	    //clear all analytics 2 data (data still to be sent may be lost)
	    MALManagerStorageUtils.cleanupA2AllDataOnUpdate(getApplicationContext(), MALManagerStorageDefs.INTERNAL_FILES_DIR, MALManagerStorageDefs.EXTERNAL_FILES_DIR);
	    Log.d(LOG_TAG, "applyConfigChanges: analytic 2 data cleared on update");

	    // AnalyticsIntentService sets this back to false after a successful analytics report
	    // cleanup.
	    prefs.setReportExistingApps(true);

        //Force update Admin config
        prefs.setRequestReactivation(true);

	    //Update survey configuration
	    SurveySettingsProvider.setParams(getApplicationContext(), ConsumerConfig.MQTT_SURVEY_BROKER);
	    SurveySettingsProvider.setPublishParams(getApplicationContext(), ConsumerConfig.MQTT_SURVEY_PUBLISH_BROKER);
	    SurveySettingsProvider.setBrokerTopic(getApplicationContext(), "mi_survey_" + settings.getSetting("channel"));
	    final String deviceId = DeviceUtils.getDeviceID(getApplicationContext());
	    // Without a device id, survey keys and existing surveys are left untouched.
	    if (deviceId != null && !deviceId.isEmpty()) {
		    // The old key must be read before setupOwnKeys replaces it, so existing surveys can be
		    // updated from it.
		    final PrivateKey oldKey = SurveyUtils.getKeyB(getApplicationContext(), deviceId);
		    SurveyUtils.setupOwnKeys(getApplicationContext(), deviceId);
		    SurveyUtils.updateExistingSurveys(getApplicationContext(), oldKey);
	    }

	    ConsumerActivationUtils.setExcludeInputLogInAnalyticsReport(true);
	    // Defaults to false only when the setting was never initialized, so an existing user
	    // choice is kept.
	    if (!ConsumerActivationUtils.isSendDataOverWifiOnlyInitialized()) {
		    Log.d(LOG_TAG, "SendDataOverWifi - Not initialized");
		    ConsumerActivationUtils.setSendDataOverWifiOnly(false);
	    }
    }

	private void gotoNextActivity() {
        Log.d(LOG_TAG, "gotoNextActivity:");
        startActivity(DcaMainActivity.class);
        // Finishing here makes isFinishing true, so the later onStop does not finish again.
        finish();
    }

	// IConsumerService methods
	@Override
	public void onStaServiceConnected() {
		Log.d(LOG_TAG, "onStaServiceConnected");
		// Monitoring and baseline installation happen before navigating away.
		mConsumerService.startComplianceMonitoring();
		StaService.installBaseline(this);
        // Clearing the listener under the same key it was registered with stops further callbacks
        // to this finishing activity.
        mConsumerService.setListener("UpdateActivity", null);
        gotoNextActivity();
	}

	@Override
	public void onStaServiceDisconnected() {
		// A disconnect is only logged; the flow does not react to it.
		Log.d(LOG_TAG, "onStaServiceDisconnected");
	}
	// end IConsumerService methods

	// IAppInstallationNotification methods
	@Override
	public void onAppInstallation(boolean dependentAppsInstalled) {
		Log.d(LOG_TAG, "onAppInstallation: dependentAppsInstalled=" + dependentAppsInstalled);
		// Connection proceeds whether or not dependent apps installed; the flag is only logged.
		closeProgressDialog();
		// Connect to Service
		mConsumerService = ConsumerServiceClient.getInstance(this);
		// Registering under the "UpdateActivity" key is the step that leads to
		// onStaServiceConnected, which clears the same key.
		mConsumerService.setListener("UpdateActivity", this);
	}
	// end IAppInstallationNotification methods

}

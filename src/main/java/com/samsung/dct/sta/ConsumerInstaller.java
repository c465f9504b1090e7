package com.samsung.dct.sta;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.EditText;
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
import com.samsung.dct.sta.utils.NewFileUtils;
import com.samsung.dct.sta.utils.Preference;
import com.samsung.dct.sta.utils.ReportingUtils;
import com.samsung.dct.utils.ActivationUtils;
import com.samsung.dct.utils.AsyncAppInstallationTask;
import com.samsung.dct.utils.ConsumerActivationUtils;
import com.samsung.dct.utils.Log;
import com.cyretra.retailmode.tool.RmPayload;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

public class ConsumerInstaller implements ConsumerServiceClient.IConsumerServiceListener, IAppInstallationNotification {

    private static final String LOG_TAG = "ConsumerInstaller";

    // Optional file holding the program name directly
    private static String DI_CONFIG_FILE = "DIconfig.txt";
    private static String DI_CONFIG_PATH = "/storage/emulated/0/Contents";

    private ConsumerServiceClient mConsumerService;
    private String mProgramNameFromFile = null;

    private RMActivity mActivity;                    // Strong reference to activity context
    private final Context mAppContext;

    private ConsumerInstaller(Context context) {
        mAppContext = context.getApplicationContext();
        mActivity = null;
        Log.i(LOG_TAG, "ConsumerInstaller()");
    }

    private static ConsumerInstaller gConsumerInstaller;
    private static final Object mSync = new Object();

    public static ConsumerInstaller getInstance(Context context) {
        synchronized (mSync) {
            if (gConsumerInstaller == null) {
                gConsumerInstaller = new ConsumerInstaller(context.getApplicationContext());
            }
            return gConsumerInstaller;
        }
    }

    public void start(RMActivity activity, boolean autoMode) {
        mActivity = activity;

        setErrorMsg("");
        enableScrollingForDescription();

        if (autoMode) {
            readInput();
        }
    }

    public void stop(RMActivity activity) {
        if (mActivity == activity) {
            mActivity = null;
        }
    }

    private void showDecryptError() {
        Log.d(LOG_TAG, "showDecryptError:");

        DialogInterface.OnClickListener doneButtonListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        };
        AlertDialog.Builder dialog = createDialog();
        if (dialog != null) {
            dialog.setMessage(R.string.can_not_decrypt_content)
                    .setNeutralButton(R.string.ok, doneButtonListener)
                    .show();
        }
    }

    private void disableAdmin() {
        Log.d(LOG_TAG, "disableAdmin:");
        try {
            ConsumerActivationUtils.setAdminRemovable(true);
        } catch (Exception e) {
            Log.e(LOG_TAG, "disableAdmin: failed: " + e);
        }
    }

    private void removeAdmin() {
        Log.d(LOG_TAG, "removeAdmin:");
        try {
            DevicePolicyManager mDPM = (DevicePolicyManager) mAppContext.getSystemService(android.content.Context.DEVICE_POLICY_SERVICE);
            mDPM.removeActiveAdmin(
                    new ComponentName(mAppContext, EnterpriseDeviceAdminReceiver.class));
        } catch (Exception e) {
            Log.e(LOG_TAG, "removeAdmin: failed: " + e);
        }
    }

    public void onCancel(View v) {
        Log.d(LOG_TAG, "onCancel:");

        String channelName = RMSettings.getInstance(mAppContext).getSetting("channel");
        if (channelName == null) {
            Log.d(LOG_TAG, "onCancel: disabling and removing admin");
            disableAdmin();
            removeAdmin();
        }
    }

    public void onConfirm(View v) {
        {
            String message = mAppContext.getResources().getString(R.string.configuring_app);
            showProgressDialog(message);
        }

        Log.d(LOG_TAG, "onConfirm:");

        setErrorMsg("");

        List<RmPayload> payloads = RmPayload.readRmPayload();
        if (!ActivationUtils.verifyPayloads(payloads)) {
            Log.e(LOG_TAG, "onConfirm: unable to read payloads file");
            disableAdmin();
            showDecryptError();
            closeProgressDialog();
        } else {

            File configFile = new File(DI_CONFIG_PATH, DI_CONFIG_FILE);

            if (configFile.exists()) {

                StringBuilder text = new StringBuilder();

                {
                    BufferedReader br;
                    try {
                        br = new BufferedReader(new FileReader(configFile));
                        String line;

                        while ((line = br.readLine()) != null) {
                            text.append(line);
                        }

                        br.close();
                    } catch (IOException e) {

                    }
                }

                configFile.delete();
                mProgramNameFromFile = text.toString();
            }

            String inputStr = null;

            if (mProgramNameFromFile == null) {
                inputStr = getPasswordText();

                if (inputStr == null || inputStr.trim().isEmpty()) {
                    Log.e(LOG_TAG, "onConfirm: invalid entered password");
                    setPasswordText("");
                    setErrorMsg(R.string.check_password);
                    closeProgressDialog();
                    return;
                }

                inputStr = inputStr.trim();
            }

            boolean result = processInput(payloads, inputStr);
            if (!result) {
                setPasswordText("");
                setErrorMsg(R.string.check_password);
                closeProgressDialog();
            } else {
                continueInstallation();
            }
        }
    }

    private String readFile(String filePath) {
        Log.d(LOG_TAG, "readFile:");

        String inputStr = null;

        if (filePath == null || filePath.isEmpty()) {
            Log.e(LOG_TAG, "readFile: filePath invalid");
        } else {
            File inputFile = new File(filePath);
            if (!inputFile.exists() || !inputFile.canRead() || !inputFile.isFile()) {
                Log.e(LOG_TAG, "readFile: inputFile invalid");
            } else {

                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new FileReader(inputFile));
                    inputStr = reader.readLine();
                } catch (FileNotFoundException e) {
                    Log.e(LOG_TAG, "readFile: inputFile cannot be opened");
                    e.printStackTrace();
                } catch (IOException e1) {
                    Log.e(LOG_TAG, "readFile: inputFile cannot be read");
                    e1.printStackTrace();
                } finally {
                    try {
                        if (reader != null) {
                            reader.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                NewFileUtils.deleteFile(filePath);
                Log.d(LOG_TAG, "readFile: inputFile removed");
            }
        }

        return inputStr;
    }

    private String[] getFilePaths(Context context) {
        Log.d(LOG_TAG, "getFilePaths:");

        String[] filePaths;
        String deviceId = DeviceUtils.getDeviceID(context);
        String tmpStr = ConsumerConfig.INPUT_FILE_PATH + File.separator + "mik";

        if (deviceId != null && !deviceId.isEmpty()) {
            Log.d(LOG_TAG, "getFilePaths: two input files");
            filePaths = new String[]{tmpStr + ".txt", tmpStr + "-" + deviceId + ".txt"};
        } else {
            Log.d(LOG_TAG, "getFilePaths: single input file");
            filePaths = new String[]{tmpStr + ".txt"};
        }

        return filePaths;
    }

    private void readInput() {
        Log.d(LOG_TAG, "readInput:");

        String message = mAppContext.getResources().getString(R.string.activating_app);
        showProgressDialog(message);

        List<RmPayload> payloads = RmPayload.readRmPayload();
        if (!ActivationUtils.verifyPayloads(payloads)) {
            Log.e(LOG_TAG, "readInput: unable to read payloads file");
            closeProgressDialog();
            Log.d(LOG_TAG, "readInput: disabling and removing admin");
            disableAdmin();
            removeAdmin();
        } else {

            String inputStr = null;

            String[] filePaths = getFilePaths(mAppContext);
            for (String filePath : filePaths) {
                inputStr = readFile(filePath);
                if (inputStr != null && !inputStr.trim().isEmpty()) {
                    break;
                }
            }

            if (inputStr == null || inputStr.trim().isEmpty()) {
                Log.e(LOG_TAG, "readInput: input invalid");
                closeProgressDialog();
                gotoNextActivity(true);
                finish();
            } else {

                inputStr = inputStr.trim();
                boolean result = processInput(payloads, inputStr);
                if (!result) {
                    Log.e(LOG_TAG, "readInput: input incorrect");
                    closeProgressDialog();
                    gotoNextActivity(true);
                    finish();
                } else {
                    closeProgressDialog();
                    continueInstallation();
                }
            }
        }
    }

    private boolean processInput(List<RmPayload> payloads, String input) {
        Log.d(LOG_TAG, "processInput:");

        boolean result = false;
        String programName = null;

        if (mProgramNameFromFile != null) {
            boolean success = false;
            for (RmPayload aPayload : payloads) {
                if (aPayload.customer.equals(mProgramNameFromFile)) {
                    success = true;
                    break;
                }
            }

            programName = success ? mProgramNameFromFile : null;
        } else {
            Log.d(LOG_TAG, "processInput: first attempt");
            RmPayload payload = ActivationUtils.verifySpecificInput(
                    payloads, input, DeviceUtils.getDeviceID(mAppContext));
            if (payload == null) {
                Log.d(LOG_TAG, "processInput: second attempt");
                payload = ActivationUtils.verifyGenericInput(payloads, input);
            }

            if (payload == null) {
                Log.e(LOG_TAG, "processInput: unable to find match");
                return result;
            }

            Log.d(LOG_TAG, "processInput: match found");
            programName = payload.customer;
        }

        if (programName == null) {
            Log.e(LOG_TAG, "processInput: unable to identify carrier name");
        } else {
            RMSettings.getInstance(mAppContext).setSetting("channel", programName);
            Log.d(LOG_TAG, "processInput: carrier name saved");
            result = true;
        }

        return result;
    }

    private void applyConfig() {
        Log.d(LOG_TAG, "applyConfig:");

        RMSettings settings = RMSettings.getInstance(mAppContext);

        // Set selected transport
        ReportingUtils.setSelectedTransport(mAppContext, ConsumerConfig.SELECTED_TRANSPORT);

        // Server Address
        ConsumerActivationUtils.setServerAddress("activation-server.example:6090");

        // Remove old broker config
        Preference.getInstance(mAppContext).setPersistentMQTTSettings(true);
        MQTTConfigUtils.clearA2AnalyticsBroker(mAppContext);
        Log.d(LOG_TAG, "applyConfig: analytic brokers cleared on install");

        Preference.getInstance(mAppContext).setPersistentMQTTSettings(false);

        // A2 bootstrap broker, from which Analytics20Controller gets its configuration
        MQTTConfigUtils.setA2BootstrapBroker(mAppContext, ConsumerConfig.MQTT_A2_BOOTSTRAP_BROKER);
        // eMQTT command broker, whose server the shard list replaces
        MQTTConfigUtils.setA2DefaultCommandBroker(mAppContext, ConsumerConfig.MQTT_A2_ERLANG_BROKER);

        MALManagerStorageUtils.cleanupA1SessionDataOnInstall(mAppContext);
        Log.d(LOG_TAG, "applyConfig: analytic 1 session data cleared on install");

        // Reset Analytics Reporting
        MALManagerStorageUtils.cleanupA2AllDataOnInstall(mAppContext,
                MALManagerStorageDefs.INTERNAL_FILES_DIR,
                MALManagerStorageDefs.EXTERNAL_FILES_DIR);
        Log.d(LOG_TAG, "applyConfig: analytic 2 all data cleared on install");

        settings.clearSetting("token_cookie");
        settings.clearSetting("user_token_cookie");

        Preference.getInstance(mAppContext).setReportExistingApps(true);

        Preference.getInstance(mAppContext).setRequestReactivation(true);

        SurveySettingsProvider.setParams(mAppContext, ConsumerConfig.MQTT_SURVEY_BROKER);

        // Survey Publish Broker
        {
            SurveySettingsProvider.setPublishParams(mAppContext, ConsumerConfig.MQTT_SURVEY_PUBLISH_BROKER);
        }

        SurveySettingsProvider.setBrokerTopic(mAppContext, "mi_survey_" + settings.getSetting("channel"));

        String deviceId = DeviceUtils.getDeviceID(mAppContext);
        if (deviceId != null && !deviceId.isEmpty()) {
            SurveyUtils.setupOwnKeys(mAppContext, deviceId);
        }
        // Turn on Exclude Input Data In analytics Report
        ConsumerActivationUtils.setExcludeInputLogInAnalyticsReport(true);

        //Mobile Data Settings for Transport
        ConsumerActivationUtils.setSendDataOverWifiOnly(false);
    }

    private void continueInstallation() {

        {
            String message = mAppContext.getResources().getString(R.string.configuring_app);
            showProgressDialog(message);
        }

        Log.d(LOG_TAG, "continueInstallation:");

        ConsumerActivationUtils.setupDeviceAdminPolicies();
        ConsumerActivationUtils.requirePasswordReset(false);

        // Apply all Config Settings
        applyConfig();

        // Start app installation
        AsyncAppInstallationTask appInstallTask = AsyncAppInstallationTask.getInstance(mAppContext);

        Log.d(LOG_TAG, "continueInstallation: calling async task for apk installation");
        AsyncAppInstallationTask.AsyncAppInstallationTaskParams params =
                new AsyncAppInstallationTask.AsyncAppInstallationTaskParams();
        params.callback = this;
        params.assetDir = "";
        params.tempDir = Analytics20Controller.PACKAGE_TEMP_DIR;
        params.apkName = null;

        appInstallTask.execute(params);
    }

    private void finish() {
        if (isActive()) {
            mActivity.finish();
        }
        mActivity = null;
    }

    private boolean isActive() {
        return mActivity != null && !mActivity.isDestroyed() && !mActivity.isFinishing();
    }

    private AlertDialog.Builder createDialog() {
        return isActive() ? mActivity.createDialog() : null;
    }

    private void closeProgressDialog() {
        if (isActive()) {
            mActivity.closeProgressDialog();
        }
    }

    private ProgressDialog showProgressDialog(CharSequence message) {
        return isActive() ? mActivity.showProgressDialog(message) : null;
    }

    public void setPasswordText(String msg) {
        if (isActive()) {
            EditText passwordEdit = (EditText) (mActivity.findViewById(R.id.editText1));
            if (passwordEdit != null) {
                passwordEdit.setText(msg);
            }
        }
    }

    private String getPasswordText() {
        if (isActive()) {
            EditText passwordEdit = (EditText) (mActivity.findViewById(R.id.editText1));
            if (passwordEdit != null) {
                return passwordEdit.getText().toString();
            }
        }
        return null;
    }

    private void setErrorMsg(String msg) {
        if (isActive()) {
            TextView errorMsgTextView = (TextView) (mActivity.findViewById(R.id.textView4));
            if (errorMsgTextView != null) {
                errorMsgTextView.setText(msg);
            }
        }
    }

    private void setErrorMsg(int msg) {
        if (isActive()) {
            TextView errorMsgTextView = (TextView) (mActivity.findViewById(R.id.textView4));
            if (errorMsgTextView != null) {
                errorMsgTextView.setText(msg);
            }
        }
    }

    private void enableScrollingForDescription() {
        if (isActive()) {
            TextView descMsgTextView = (TextView) (mActivity.findViewById(R.id.textView1));
            if (descMsgTextView != null) {
                descMsgTextView.setMovementMethod(new ScrollingMovementMethod());
            }
        }
    }

    private void gotoNextActivity(boolean manualRetry) {
        Log.d(LOG_TAG, "gotoNextActivity:");

        if (isActive()) {
            if (manualRetry) {
                mActivity.startActivity(ConsumerActivationActivity.class);
            } else {
                mActivity.startActivity(DcaMainActivity.class);
            }

            finish();
        }
    }

    @Override
    public void onStaServiceConnected() {
        Log.d(LOG_TAG, "onStaServiceConnected");
        mConsumerService.startComplianceMonitoring();
        StaService.installBaseline(mAppContext);
        mConsumerService.setListener(LOG_TAG, null);
        gotoNextActivity(false);
    }

    @Override
    public void onStaServiceDisconnected() {
        Log.d(LOG_TAG, "onStaServiceDisconnected");
    }

    @Override
    public void onAppInstallation(boolean dependentAppsInstalled) {
        Log.d(LOG_TAG, "onAppInstallation: dependentAppsInstalled=" + dependentAppsInstalled);
        closeProgressDialog();

        mConsumerService = ConsumerServiceClient.getInstance(mAppContext);
        mConsumerService.setListener(LOG_TAG, this);
    }
}

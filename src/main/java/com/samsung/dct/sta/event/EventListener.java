/*
 * Receives system broadcasts (boot, package add, replace, remove, full removal and change, and
 * connectivity) and routes each action to its own branch. On boot it starts StaService with the
 * restore action, counts reboots in prefs, and reposts the survey notification if saved prefs ask
 * for it. Package events do three things: they restart the service, stop or restart the internal
 * survey service as the external survey app comes and goes, and open the update screen when this
 * app is updated. Uninstall, enable and disable events are appended to a JSON list kept in the
 * "packageRemoved" prefs. Connectivity changes are passed to the analytics and survey modules.
 */
package com.samsung.dct.sta.event;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.samsung.dct.retailagent.library.R;
import com.samsung.dct.sta.ConsumerServiceClient;
import com.samsung.dct.sta.UpdateActivity;
import com.samsung.dct.sta.analytics.AnalyticsHandlerThread;
import com.samsung.dct.sta.analytics.AnalyticsIntentService;
import com.samsung.dct.sta.reporting.Analytics20Controller;
import com.samsung.dct.sta.reporting.model.ChangedAppsInfo;
import com.samsung.dct.sta.service.StaService;
import com.samsung.dct.sta.surveys.SurveyUtils;
import com.samsung.dct.sta.ui.settings.UserSettingsActivity;
import com.samsung.dct.sta.utils.DeviceUtils;
import com.samsung.dct.sta.utils.FileUtils;
import com.samsung.dct.sta.utils.Log;
import com.samsung.dct.sta.utils.NotificationUtils;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class EventListener extends BroadcastReceiver {

    public static final String NOTIFICATION_EXTRA_SURVEY = "survey";
    public static final int NOTIFICATION_NEW_SURVEY = 103;

    private static final String LOG_TAG = EventListener.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each branch compares the action string in turn; an action that matches none of them is
        // ignored.
        String action = intent.getAction();

        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            Log.i(LOG_TAG, "ACTION_BOOT_COMPLETED");
            // The "SESSION_CACHED" flag is reset to false on every boot.
            FileUtils.putBoolInPrefs(context, "SESSION_CACHED", false);

            // start the service, which returns to the baseline
            ComponentName comp = new ComponentName("com.samsung.dct.consumerretailagent.h",
                    "com.samsung.dct.sta.service.StaService");
            // The explicit component makes this intent reach StaService in the named package,
            // instead of being resolved by its action.
            Intent startServiceIntent = new Intent(StaService.ACTION_RESTORE);
            startServiceIntent.setComponent(comp);
            context.startService(startServiceIntent);

            // The instance returned here is not kept; the call is made only for its effect on the
            // shared client.
            ConsumerServiceClient.getInstance(context);

            // increment the number of reboots
            int reboots = FileUtils.getIntFromPrefs(context, "pref_reboots");
            reboots++;
            FileUtils.putIntInPrefs(context, "pref_reboots", reboots);
            // "isNotificationShowing" is reset to false by the boot, package-added and
            // package-replaced branches.
            FileUtils.putBoolInPrefs(context, "isNotificationShowing", false);

            SharedPreferences savedSurveys = context.getSharedPreferences("savedSurveysPref", 0);
            // The "displayNotification" flag in "savedSurveysPref" decides whether the survey
            // notification is posted again after a reboot, since posted notifications do not
            // survive a restart.
            boolean isNotificationPosted =
                    savedSurveys.getBoolean("displayNotification", false);

            if (isNotificationPosted) {
                android.util.Log.d(LOG_TAG, "displaying notification on restart");
                showNewSurveyNotification(context);
            } else {
                android.util.Log.d(LOG_TAG, "not displaying notification on restart");
            }

        } else if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
            Log.i(LOG_TAG, "ACTION_PACKAGE_ADDED");

            ComponentName comp = new ComponentName("com.samsung.dct.consumerretailagent.h",
                    "com.samsung.dct.sta.service.StaService");
            // Unlike the boot branch, this intent carries no action, only the explicit component.
            Intent startServiceIntent = new Intent();
            startServiceIntent.setComponent(comp);
            context.startService(startServiceIntent);

            ConsumerServiceClient.getInstance(context);

            FileUtils.putBoolInPrefs(context, "isNotificationShowing", false);


            // getSchemeSpecificPart() gives the bare package name, so only the survey app matches.
            String packageName = intent.getData().getSchemeSpecificPart();
            // Installing the external survey app stops the internal survey service; the
            // package-removed branch below starts it again.
            if (SurveyUtils.SURVEY_EXT_PACKAGE_NAME.equals(packageName)) {
                SurveyUtils.stopIntSurveyService(context);
            }

        } else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
            Log.i(LOG_TAG, "ACTION_PACKAGE_REPLACED");

            String packageName = intent.getData().getSchemeSpecificPart();
            // Only an update of this app's own package opens UpdateActivity.
            // FLAG_ACTIVITY_NEW_TASK is required because the start comes from a receiver context
            // rather than an activity.
            if (context.getPackageName().equals(packageName)) {
                // this package was updated; show the update screen
                Intent updateIntent = new Intent(context, UpdateActivity.class);
                updateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(updateIntent);
            }

            FileUtils.putBoolInPrefs(context, "isNotificationShowing", false);

        } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
            // Removing the external survey app restarts the internal survey service that the
            // package-added branch stopped.
            String packageName = intent.getData().getSchemeSpecificPart();
            if (SurveyUtils.SURVEY_EXT_PACKAGE_NAME.equals(packageName)) {
                SurveyUtils.startIntSurveyService(context);
            }
        } else if (action.equals(Intent.ACTION_PACKAGE_FULLY_REMOVED)) {

            // Each full removal becomes an "uninstall" entry stamped with local time and appended
            // to the JSON list under key "package" in the "packageRemoved" prefs.
            String packageName = intent.getData().getSchemeSpecificPart();

            ChangedAppsInfo changedAppsInfo = new ChangedAppsInfo();
            changedAppsInfo.setPackageName(packageName);
            changedAppsInfo.setEvent("uninstall");

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getDefault());
            String currentDateandTime = sdf.format(new Date());
            changedAppsInfo.setEventTime(currentDateandTime);

            SharedPreferences remPckgSharedPref = context.getSharedPreferences("packageRemoved", 0);
            // With nothing stored yet, the default "[]" parses to an empty list, so the first
            // event starts a fresh list.
            String listStr = remPckgSharedPref.getString("package", "[]");
            //converting JSON string back to object
            Gson gson = new Gson();
            Type type = new TypeToken<List<ChangedAppsInfo>>() {
            }.getType();
            // The stored list is read, extended and rewritten in full, so it grows by one entry
            // per event.
            ArrayList<ChangedAppsInfo> uninstalledAppsStored = gson.fromJson(listStr, type);
            uninstalledAppsStored.add(changedAppsInfo);


            String uninstalledApps = gson.toJson(uninstalledAppsStored);
            SharedPreferences.Editor editor = remPckgSharedPref.edit();
            editor.putString("package", uninstalledApps);
            // apply() saves in the background, but the in-memory prefs already hold the new list
            // when the next event reads it.
            editor.apply();
        } else if (action.equals(Intent.ACTION_PACKAGE_CHANGED)) {
            String[] compList = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_COMPONENT_NAME_LIST);

            for (String compListItem : compList) {
                try {
                    // The app's current enabled flag decides whether the entry is logged as
                    // "enable" or "disable".
                    boolean status = context.getPackageManager().getApplicationInfo(compListItem, 0).enabled;
                    ChangedAppsInfo changedAppsInfo = new ChangedAppsInfo();
                    changedAppsInfo.setPackageName(compListItem);

                    if (status) {
                        changedAppsInfo.setEvent("enable");
                    } else {
                        changedAppsInfo.setEvent("disable");
                    }
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    sdf.setTimeZone(TimeZone.getDefault());
                    String currentDateandTime = sdf.format(new Date());
                    changedAppsInfo.setEventTime(currentDateandTime);

                    // These entries go into the same "packageRemoved" list as the uninstall
                    // records, which is loaded and saved once per name in the array.
                    SharedPreferences remPckgSharedPref = context.getSharedPreferences("packageRemoved", 0);
                    String listStr = remPckgSharedPref.getString("package", "[]");
                    //converting JSON string back to object
                    Gson gson = new Gson();
                    Type type = new TypeToken<List<ChangedAppsInfo>>() {
                    }.getType();
                    ArrayList<ChangedAppsInfo> appsStored = gson.fromJson(listStr, type);
                    appsStored.add(changedAppsInfo);

                    String appList = gson.toJson(appsStored);
                    SharedPreferences.Editor editor = remPckgSharedPref.edit();
                    editor.putString("package", appList);
                    editor.apply();

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            Log.i(LOG_TAG, "CONNECTIVITY_ACTION");
            handleConnectivityChange(context, intent);
        }
    }

    /**
     * Builds a pending intent for the survey action with the "survey" extra and posts it under
     * NOTIFICATION_NEW_SURVEY. FLAG_CANCEL_CURRENT cancels any existing matching pending intent
     * before the new one is created.
     */
    private static void showNewSurveyNotification(Context context) {
        Intent i = new Intent("com.sec.android.surveyapp.SURVEY");
        i.putExtra("notify", NOTIFICATION_EXTRA_SURVEY);
        PendingIntent pInt = PendingIntent.getActivity(context.getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationUtils.displayNotification(
                context.getApplicationContext(),
                NOTIFICATION_NEW_SURVEY, // notification identifier
                R.drawable.notification_normal, // small icon
                context.getResources().getString(R.string.notification_title), // notification title
                context.getResources().getString(R.string.survey_available), // notification message
                pInt, // target intent
                false);
    }

    /**
     * Reads the connection state and the Wi-Fi-only setting once, then passes the same three flags
     * to the analytics and survey modules so each decides from one snapshot.
     */
    private void handleConnectivityChange(Context context, Intent intent) {

        Log.d(LOG_TAG, "handleConnectivityChange");
        // The network type defaults to 0 when the extra is missing, and it is only logged.
        int networkType = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, 0);
        Log.d(LOG_TAG, "handleConnectivityChange - networkType=" + networkType);

        boolean netConn = DeviceUtils.isConnected(context);
        boolean netWifiConn = DeviceUtils.isWiFiConnected(context);
        boolean sendWifi = UserSettingsActivity.isSendDataOverWifiOnly(context);

        // start the old log collection if it is not started yet
        if(!AnalyticsHandlerThread.isLogCollectionStarted() && netConn) {
            // Reached only when legacy collection has not started and a network is up. On Wi-Fi,
            // reporting always starts; on other networks it starts only when the user has not
            // limited sending to Wi-Fi.
            if (netWifiConn) {
                AnalyticsIntentService.startAnalyticsReporting(context);
            } else if (!sendWifi) {
                AnalyticsIntentService.startAnalyticsReporting(context);
            }
        }

        // handle the network change on Analytics2.0 level
        Analytics20Controller.switchModuleStateCxAw(context, netConn, netWifiConn, sendWifi, true);

        // handle the network change for the internal survey service
        SurveyUtils.switchSurveyService(context, netConn, netWifiConn, sendWifi);
    }
}

/*
 * Admin preference screen with three switches: disabling factory reset through the enterprise
 * device policy, requiring a password reset, and dumping battery stats. Each switch's state is
 * stored in the app's Preference singleton. onCreate loads the current states, and
 * onPreferenceChange routes each change by key to its handler. The options menu opens either
 * device info or a password check, and a successful check opens developer settings. The activity
 * finishes itself on pause unless the password check is showing, which isShowingPasswordDlg
 * tracks.
 */
package com.samsung.dct.sta.ui.settings;

import android.app.Activity;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.samsung.dct.retailagent.library.R;
import com.samsung.dct.sta.CheckPwActivity;
import com.samsung.dct.sta.DeviceInfoActivity;
import com.samsung.dct.sta.manager.AppRestoreManager;
import com.samsung.dct.sta.manager.EnterpriseDeviceMgr;
import com.samsung.dct.utils.Log;
import com.samsung.dct.utils.StaUtils;

public class AdminSettingsActivity extends PreferenceActivity implements
        Preference.OnPreferenceChangeListener {

    private static final String TAG = AdminSettingsActivity.class.getSimpleName();
    /**
     * These keys must match the keys in R.xml.admin_settings, or findPreference returns null in
     * onCreate.
     */
    private static final String KEY_DISABLE_FACTORY_DATA_RESET = "disable_factory_data_reset";
    private static final String KEY_REQUIRE_PASSWORD_RESET = "require_password_reset";
    private static final String KEY_DUMP_BATTERY_STATS = "dump_battery_stats";
    SwitchPreference disableFactoryDataReset;
    SwitchPreference requirePasswordReset;
    SwitchPreference dumpBatteryStats;
    EnterpriseDeviceMgr edmanager;
    private EnterpriseDeviceManager edm;
    /**
     * Set before the password check starts and cleared when its result returns; onPause reads it
     * to keep this activity alive meanwhile.
     */
    private boolean isShowingPasswordDlg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.admin_settings);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        getActionBar()
                .setBackgroundDrawable(
                        getResources().getDrawable(R.drawable.actionbar));
        // The policy manager is looked up by service name. Any Throwable is caught so the screen
        // still opens, and in that case edm stays null.
        try {
            edm = (EnterpriseDeviceManager) getApplicationContext()
                    .getSystemService("enterprise_policy");
            edmanager = new EnterpriseDeviceMgr(getApplicationContext());
        } catch (Throwable e) {
            Log.e(TAG, "get EDM Failure.", e);
        }
        disableFactoryDataReset = (SwitchPreference) findPreference(KEY_DISABLE_FACTORY_DATA_RESET);
        disableFactoryDataReset.setOnPreferenceChangeListener(this);
        // The switch shows the inverse of isFactoryResetAllowed. Without a policy manager the
        // switch is disabled so it cannot be toggled.
        if (edm != null)
            disableFactoryDataReset.setChecked(!edm.getRestrictionPolicy().isFactoryResetAllowed());
        else
            disableFactoryDataReset.setEnabled(false);
        requirePasswordReset = (SwitchPreference) findPreference(KEY_REQUIRE_PASSWORD_RESET);
        requirePasswordReset.setOnPreferenceChangeListener(this);
        requirePasswordReset.setChecked(com.samsung.dct.sta.utils.Preference.getInstance(
                getApplicationContext()).requirePasswordReset());

        dumpBatteryStats = (SwitchPreference) findPreference(KEY_DUMP_BATTERY_STATS);
        dumpBatteryStats.setOnPreferenceChangeListener(this);
        dumpBatteryStats.setChecked(com.samsung.dct.sta.utils.Preference.getInstance(
                getApplicationContext()).dumpBatteryStats());
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        if (KEY_DISABLE_FACTORY_DATA_RESET.equals(key)) {
            onFactoryResetPrefChange(preference, newValue);
        } else if (KEY_REQUIRE_PASSWORD_RESET.equals(key)) {
            onRequirePasswordResetPrefChange(preference, newValue);
        } else if (KEY_DUMP_BATTERY_STATS.equals(key)) {
            onDumpBatteryStats(preference, newValue);
        }
        // Returning true for every key lets each switch keep its new value; unknown keys are
        // ignored.
        return true;
    }

    public void onFactoryResetPrefChange(Preference preference, Object newValue) {
        // A SwitchPreference delivers a Boolean, and true means factory reset is to be disabled.
        boolean disabled = (Boolean) newValue;
        if (!disabled) {
            // Turning the switch off allows reset, makes the admin removable and re-enables
            // uninstalling this package, then records false.
            disableFactoryDataReset.setChecked(false);
            edm.getRestrictionPolicy().allowFactoryReset(true);
            edm.setAdminRemovable(true);
            edm.getApplicationPolicy().setApplicationUninstallationEnabled(
                    this.getPackageName());
            com.samsung.dct.sta.utils.Preference.getInstance(getApplicationContext())
                    .setDisableFactoryReset(false);
        } else {
            // Turning the switch on blocks reset and records true. It then forces this app active
            // as admin before marking the admin non-removable.
            edm.getRestrictionPolicy().allowFactoryReset(false);

            // The instance is not kept; only its constructor's effects matter here.
            new AppRestoreManager(getApplicationContext());

            // we store the current state of this preference in the prefs file
            com.samsung.dct.sta.utils.Preference.getInstance(getApplicationContext()).setDisableFactoryReset(
                    true);
            StaUtils.forceActiveAdmin(getApplicationContext());
            edm.setAdminRemovable(false);
        }
    }

    public void onRequirePasswordResetPrefChange(Preference preference,
            Object newValue) {
        boolean isPasswordResetRequired = (Boolean) newValue;

        com.samsung.dct.sta.utils.Preference.getInstance(getApplicationContext()).setRequirePasswordReset(
                isPasswordResetRequired);
    }

    public void onDumpBatteryStats(Preference preference, Object newValue) {
        boolean isDumpBatteryStats = (Boolean) newValue;

        com.samsung.dct.sta.utils.Preference.getInstance(getApplicationContext()).setDumpBatteryStats(
                isDumpBatteryStats);
        // Only turning the option on sends the STATS_CLEAR broadcast; turning it off just stores
        // the flag.
        if (isDumpBatteryStats) {
            Intent startBatteryDump = new Intent(
                    "com.samsung.dct.sta.analytics.STATS_CLEAR");
            sendBroadcast(startBatteryDump);
        }
    }

    /**
     * Matched in onActivityResult to recognise the password check's result.
     */
    private static final int REQUEST_CHECK_PW_SETTINGS = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            final Intent data) {
        switch (requestCode) {
        case REQUEST_CHECK_PW_SETTINGS:
            // Cleared for every result, so later pauses finish the activity again.
            isShowingPasswordDlg = false;
            // Developer settings open only when the result is OK, data is present and the "ret"
            // extra is true; a missing extra counts as false.
            if (resultCode == Activity.RESULT_OK && data != null) {
                if (data.getBooleanExtra("ret", false)) {
                    Intent activeIntent = new Intent(this,
                            DeveloperSettingsActivity.class);
                    startActivity(activeIntent);
                }
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both items are added without ids, so onMenuItemSelected tells them apart by comparing
        // their titles.
        menu.add(R.string.developer_options);
        menu.add(R.string.device_info);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        CharSequence menuStr = item.getTitle();
        if (getString(R.string.developer_options).equals(menuStr)) {
            // The flag is set before starting the check, because starting another activity pauses
            // this one and onPause would otherwise finish it.
            isShowingPasswordDlg = true;
            Intent activeIntent = new Intent(this, CheckPwActivity.class);
            activeIntent.putExtra("auth_type", "developer");
            startActivityForResult(activeIntent, REQUEST_CHECK_PW_SETTINGS);
        } else if (getString(R.string.device_info).equals(menuStr)) {
            Intent activeIntent = new Intent(this, DeviceInfoActivity.class);
            // false requests the basic device info view, while the developer screen passes true.
            activeIntent.putExtra("param_advanced", false);
            startActivity(activeIntent);
        } else {
            // up button
            if (item.getItemId() == android.R.id.home) {
                // Navigates up to the parent activity, then finishes so this screen leaves the
                // task.
                NavUtils.navigateUpFromSameTask(this);
                finish();
                return true;
            }

        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any other pause, such as opening device info or leaving the app, finishes the screen, so
        // it must be opened again to come back.
        if (!isShowingPasswordDlg) {
            finish();
        }
    }

}

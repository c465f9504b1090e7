/*
 * Developer preference screen with two entries, one opening detailed settings and one opening
 * advanced device info, and with up navigation in the action bar. The activity finishes on every
 * pause, so it does not stay in the back stack once the user leaves it.
 */
package com.samsung.dct.sta.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.samsung.dct.retailagent.library.R;
import com.samsung.dct.sta.DeviceInfoActivity;

public class DeveloperSettingsActivity extends PreferenceActivity implements
        Preference.OnPreferenceClickListener {

    private static final String TAG = DeveloperSettingsActivity.class
            .getSimpleName();
    /**
     * These keys must match R.xml.developer_settings, or findPreference returns null in onCreate.
     */
    private static final String KEY_SETTINGS = "settings";
    private static final String KEY_DEVICEINFO = "device_info";
    Preference settings;
    Preference deviceInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.developer_settings);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        getActionBar()
                .setBackgroundDrawable(
                        getResources().getDrawable(R.drawable.actionbar));
        settings = findPreference(KEY_SETTINGS);
        settings.setOnPreferenceClickListener(this);

        deviceInfo = findPreference(KEY_DEVICEINFO);
        deviceInfo.setOnPreferenceClickListener(this);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // respond to menu item selection
        if (item.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing on every pause, including when a launched screen covers this one, means Back
        // from those screens skips this activity.
        finish();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Returns false for a null preference or an unknown key so default handling continues;
        // true marks the click as handled.
        Boolean ret = false;
        if (preference == null) {
            return ret;
        } else if (KEY_SETTINGS.equals(preference.getKey())) {
            Intent activeIntent = new Intent(this, DetailedSettingsActivity.class);
            startActivity(activeIntent);
            ret = true;
        } else if (KEY_DEVICEINFO.equals(preference.getKey())) {
            Intent activeIntent = new Intent(this, DeviceInfoActivity.class);
            // true requests the advanced device info view, unlike the admin menu, which passes
            // false.
            activeIntent.putExtra("param_advanced", true);
            startActivity(activeIntent);
            ret = true;
        }
        return ret;
    }

}

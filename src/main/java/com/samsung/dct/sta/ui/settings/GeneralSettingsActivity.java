/*
 * General preference screen loaded from XML. A click on the notification entry opens the
 * notification settings activity, and the up button returns to the parent activity.
 */
package com.samsung.dct.sta.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.samsung.dct.retailagent.library.R;

public class GeneralSettingsActivity extends PreferenceActivity {

    public static final String PREF_KEY_NOTIFICATION_SETTINGS = "notification_settings";
    /**
     * Launching notification settings uses NotificationSettingsActivity.REQUEST_CODE, not this
     * value.
     */
    public static final int REQUEST_CODE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.general_settings_preference);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        getActionBar()
                .setBackgroundDrawable(
                        getResources().getDrawable(R.drawable.actionbar));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // respond to menu item selection
        if (item.getItemId() == android.R.id.home) {
            // Navigates up to the parent activity and finishes this one so it leaves the task.
            NavUtils.navigateUpFromSameTask(this);
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
            Preference preference) {

        // Comparing with compareTo to zero tests string equality. Only the notification entry is
        // intercepted; any other click falls through to the default handling below.
        if (preference.getKey().compareTo(PREF_KEY_NOTIFICATION_SETTINGS) == 0) {
            Intent notificationSettingsIntent = new Intent(GeneralSettingsActivity.this,
                                    NotificationSettingsActivity.class);
            // Uses request code 4, which is defined by the launched activity.
            startActivityForResult(notificationSettingsIntent, NotificationSettingsActivity.REQUEST_CODE);
            return true;
        }

        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
}

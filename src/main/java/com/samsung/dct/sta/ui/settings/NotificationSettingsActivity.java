/*
 * Notification preference screen that keeps the ringtone entry's summary set to the title of the
 * chosen sound. The summary is set once in onCreate and updated again whenever the stored ringtone
 * changes. The change listener is registered in onCreate and unregistered in onDestroy.
 */
package com.samsung.dct.sta.ui.settings;

import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.samsung.dct.retailagent.library.R;

public class NotificationSettingsActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final int REQUEST_CODE = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.notification_settings_preference);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        // When no ringtone is stored, the system default notification sound URI is used.
        String ringtonePath = settings.getString("pref_ringtone",
                                                 "content://settings/system/notification_sound");
        Uri ringtoneUri = Uri.parse(ringtonePath);
        Ringtone ringtone = RingtoneManager.getRingtone(this, ringtoneUri);
        // getRingtone returns null when the URI cannot be resolved, and the summary is then left
        // as defined in the XML.
        if (ringtone != null) {
            Preference ring = getPreferenceScreen().findPreference("pref_ringtone");
            ring.setSummary(ringtone.getTitle(this));
        }

        // Registered after the initial summary is set; onDestroy removes the registration again.
        settings.registerOnSharedPreferenceChangeListener(this);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar));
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
    protected void onDestroy() {
        // Unregistering before super.onDestroy stops callbacks from reaching a destroyed activity.
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Called for every key in the default preferences; only a ringtone change updates the
        // summary.
        if (key.compareTo("pref_ringtone") ==  0) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            String ringtonePath = settings.getString("pref_ringtone",
                                                     "content://settings/system/notification_sound");
            Uri ringtoneUri = Uri.parse(ringtonePath);
            Ringtone ringtone = RingtoneManager.getRingtone(this, ringtoneUri);
            // As in onCreate, a ringtone that cannot be resolved leaves the previous summary in
            // place.
            if (ringtone != null) {
                Preference ring = getPreferenceScreen().findPreference("pref_ringtone");
                ring.setSummary(ringtone.getTitle(this));
            }
        }
    }
}

/*
 * Shows the agent's settings screen with one checkbox that chooses whether data is sent over Wi-Fi
 * only. onCreate loads the preference layout, sets up the action bar and fills the checkbox from
 * the stored setting. When the user toggles it, onPreferenceChange stores the new value through
 * the static setter and then passes the current connectivity and the new choice to the analytics
 * controller. The static getter and setter read and write the same RMSettings key, so other code
 * can use them without opening this screen.
 */
package com.samsung.dct.sta.ui.settings;

import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.samsung.dct.retailagent.library.R;
import com.samsung.dct.sta.reporting.Analytics20Controller;
import com.samsung.dct.sta.storage.RMSettings;
import com.samsung.dct.sta.utils.DeviceUtils;
import com.samsung.dct.sta.utils.Log;

/**
 * Activity for handling Retail Agent settings
 */
public class UserSettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

	private static final String LOG_TAG = "UserSettingsActivity";

	/**
	 * Bound in onCreate to the preference with key data_transfer_over_wifi_only; its checked state
	 * comes from RMSettings, not from that preference's own key.
	 */
	CheckBoxPreference cbPrefSendDataOverWifiOnly;
	Context mAppContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mAppContext = this.getApplicationContext();

		addPreferencesFromResource(R.xml.user_settings);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar));

		// For controlling screening for send data over WIFI only option
		cbPrefSendDataOverWifiOnly = (CheckBoxPreference) findPreference("data_transfer_over_wifi_only");
		cbPrefSendDataOverWifiOnly.setOnPreferenceChangeListener(this);
		// The checkbox is overwritten here so the screen shows the send_data_over_wifi_only value
		// held in RMSettings, which the setter below keeps current.
		boolean bPref = UserSettingsActivity.isSendDataOverWifiOnly(this.getApplicationContext());
		cbPrefSendDataOverWifiOnly.setChecked(bPref);

	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String prefKey = preference.getKey();

		if ("data_transfer_over_wifi_only".equals(prefKey)) {

			// Update shared preference
			boolean isChangeToWifiOnly = (Boolean) newValue;
			// Storing first means handleWifiPrefChange and any later caller of
			// isSendDataOverWifiOnly already see the new value; a non-Boolean newValue would fail
			// the cast with a ClassCastException.
			UserSettingsActivity.setSendDataOverWifiOnly(mAppContext,
					(Boolean) newValue);

			// Handle for data sent over Wifi only option
			handleWifiPrefChange(isChangeToWifiOnly);

		}

		// Returning true lets the checkbox keep the value the user picked.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bHandled = false;

		int id = item.getItemId();

		// Handle item selection
		switch (id) {
		case android.R.id.home:

			// Up navigation goes to the parent activity, and this activity is then finished.
			NavUtils.navigateUpFromSameTask(this);
			this.finish();

			bHandled = true;
			break;
		default:
			bHandled = super.onOptionsItemSelected(item);
		}

		return bHandled;
	}

	/*
	 * Static methods used for setting or retrieving the setting for
	 * sending data over wifi only or any connection
	 */

	public static void setSendDataOverWifiOnly(Context context, boolean isWifiOnly) {
		RMSettings.getInstance(context).setSetting(
				"send_data_over_wifi_only", isWifiOnly);

		Log.d(LOG_TAG, "setSendDataOverWifiOnly - " + isWifiOnly);
	}

	public static boolean isSendDataOverWifiOnly(Context context) {

		boolean isWifiOnly = RMSettings.getInstance(context).getSettingAsBoolean(
				"send_data_over_wifi_only");
		Log.d(LOG_TAG, "sendDataOverWifiOnly - " + isWifiOnly);

		return isWifiOnly;

	}

	/*
	 * Local methods to handle settings activity-related tasks
	 */

	private void handleWifiPrefChange(boolean isChangeToWifiOnly) {
		Log.d(LOG_TAG, "handleWifiPrefChange - " + isChangeToWifiOnly);

		// Connectivity is read at the moment of the change, so the controller receives the current
		// link state together with the new Wi-Fi-only choice.
		boolean isDeviceConnected = DeviceUtils.isConnected(this.mAppContext);
		boolean isWiFiConnected = DeviceUtils
				.isWiFiConnected(this.mAppContext);

		Analytics20Controller.switchModuleStateCxAw(this.mAppContext,
				isDeviceConnected, isWiFiConnected, isChangeToWifiOnly, true);

	}
}

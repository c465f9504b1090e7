package com.samsung.dct.receivers;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.dct.sta.utils.Preference;

/**
 * The app's device admin. Keeps Preference "admin" in step with the admin being enabled, as
 * AdminActivity reads it.
 */
public class EnterpriseDeviceAdminReceiver extends DeviceAdminReceiver {

    @Override
    public void onEnabled(Context context, Intent intent) {
        Preference.getInstance(context.getApplicationContext()).setAdmin(true);
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        Preference.getInstance(context.getApplicationContext()).setAdmin(false);
    }
}

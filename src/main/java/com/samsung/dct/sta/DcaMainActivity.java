package com.samsung.dct.sta;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.samsung.dct.retailagent.library.R;
import com.samsung.dct.sta.storage.RMSettings;
import com.samsung.dct.sta.ui.settings.AdminSettingsActivity;
import com.samsung.dct.sta.ui.settings.GeneralSettingsActivity;
import com.samsung.dct.sta.ui.settings.UserSettingsActivity;

/**
 * The launcher. A device without a program ("channel") goes to activation; an activated one shows
 * the main screen, from which the settings, the licence and the surveys open. Admin settings open
 * only after CheckPwActivity accepts the carrier password.
 */
public class DcaMainActivity extends RMActivity implements View.OnClickListener {

    private static final int REQUEST_CHECK_PW_ADMIN = 1;
    private static final String ACTION_SURVEYS = "com.sec.android.surveyapp.SURVEY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String channel = RMSettings.getInstance(getApplicationContext()).getSetting("channel");
        if (channel == null) {
            startActivity(AutoActivationActivity.class);
            finish();
            return;
        }

        setContentView(R.layout.dca_main);
        ((TextView) findViewById(R.id.dca_program)).setText(channel);
        findViewById(R.id.dca_admin_settings).setOnClickListener(this);
        findViewById(R.id.dca_general_settings).setOnClickListener(this);
        findViewById(R.id.dca_user_settings).setOnClickListener(this);
        findViewById(R.id.dca_license).setOnClickListener(this);
        findViewById(R.id.dca_surveys).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.dca_admin_settings) {
            startActivityForResult(new Intent(this, CheckPwActivity.class), REQUEST_CHECK_PW_ADMIN);
        } else if (id == R.id.dca_general_settings) {
            startActivity(GeneralSettingsActivity.class);
        } else if (id == R.id.dca_user_settings) {
            startActivity(UserSettingsActivity.class);
        } else if (id == R.id.dca_license) {
            startActivity(LicenseActivity.class);
        } else if (id == R.id.dca_surveys) {
            startActivity(new Intent(ACTION_SURVEYS).setPackage(getPackageName()));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CHECK_PW_ADMIN && resultCode == Activity.RESULT_OK
                && data != null && data.getBooleanExtra("ret", false)) {
            startActivity(AdminSettingsActivity.class);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}

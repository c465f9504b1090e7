package com.samsung.dct.sta;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.samsung.dct.retailagent.library.R;
import com.samsung.dct.sta.storage.RMSettings;
import com.samsung.dct.sta.utils.DeviceUtils;
import com.samsung.dct.sta.utils.ReportingUtils;
import com.samsung.dct.utils.StaUtils;

/**
 * Shows the device's information. The extra "param_advanced" (developer settings) adds the
 * agent's own configuration.
 */
public class DeviceInfoActivity extends RMActivity {

    public static final String PARAM_ADVANCED = "param_advanced";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_info);

        Context ctx = getApplicationContext();
        RMSettings settings = RMSettings.getInstance(ctx);
        StringBuilder sb = new StringBuilder();
        line(sb, "Device ID", DeviceUtils.getDeviceID(ctx));
        line(sb, "Model", DeviceUtils.getDeviceModel());
        line(sb, "Platform", DeviceUtils.getPlatform());
        line(sb, "Software version", DeviceUtils.getSoftwareVersion(ctx));
        line(sb, "Build", DeviceUtils.getBuildID() + " " + DeviceUtils.getBuildTime());
        line(sb, "Carrier", DeviceUtils.getCarrier(ctx));
        line(sb, "Program", settings.getSetting("channel"));
        line(sb, "App version", String.valueOf(DeviceUtils.getAppVersionCode(ctx)));

        if (getIntent().getBooleanExtra(PARAM_ADVANCED, false)) {
            line(sb, "Hardware version", DeviceUtils.getHardwareVersion());
            line(sb, "Android ID", DeviceUtils.getAndroidID(ctx));
            line(sb, "Wi-Fi MAC", DeviceUtils.getLocalWifiMAC(ctx));
            line(sb, "Rooted", String.valueOf(DeviceUtils.isDeviceRooted(ctx)));
            line(sb, "Transport", String.valueOf(ReportingUtils.getSelectedTransport(ctx)));
            line(sb, "Server", settings.getSetting("server_ip_port"));
            line(sb, "Compliance interval (ms)", settings.getSetting("compliance_interval"));
            line(sb, "Demo package", StaUtils.getRetailDemoPackageName(ctx));
            line(sb, "Launcher package", StaUtils.getLauncherPackageName(ctx));
        }
        ((TextView) findViewById(R.id.device_info_text)).setText(sb.toString());
    }

    private static void line(StringBuilder sb, String label, String value) {
        sb.append(label).append(": ").append(value != null ? value : "-").append('\n');
    }
}

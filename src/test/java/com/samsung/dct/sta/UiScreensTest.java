package com.samsung.dct.sta;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import com.samsung.dct.retailagent.library.R;
import com.samsung.dct.sta.storage.RMSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UiScreensTest {
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        RMSettings.getInstance(app).setSetting("channel", "ExampleStore");
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(UiActivationTest.IMEI);
    }

    private static boolean tryPassword(String authType, String input) {
        android.content.Intent i = new android.content.Intent(RuntimeEnvironment.getApplication(), CheckPwActivity.class);
        if (authType != null) {
            i.putExtra(CheckPwActivity.KEY_AUTH_TYPE, authType);
        }
        CheckPwActivity a = Robolectric.buildActivity(CheckPwActivity.class, i).setup().get();
        ((EditText) a.findViewById(R.id.passwordInput)).setText(input);
        a.findViewById(R.id.passwordOk).performClick();
        if (!a.isFinishing()) {
            return false;
        }
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent().getBooleanExtra("ret", false);
    }

    @Test
    public void passwordChecksAcceptOnlyTheirKeys() {
        assertTrue(tryPassword(null, "example-store-key"));
        assertFalse(tryPassword(null, "example-developer-key"));
        assertFalse(tryPassword(null, "wrong"));
        assertTrue(tryPassword(CheckPwActivity.AUTH_TYPE_DEVELOPER, "example-developer-key"));
        assertFalse(tryPassword(CheckPwActivity.AUTH_TYPE_DEVELOPER, "example-store-key"));
        // a program without a channel has no carrier password
        RMSettings.getInstance(app).clearSetting("channel");
        assertFalse(tryPassword(null, "example-store-key"));
    }

    @Test
    public void deviceInfoShowsAdvancedPartOnlyWhenAsked() {
        TextView t = Robolectric.buildActivity(DeviceInfoActivity.class).setup().get()
                .findViewById(R.id.device_info_text);
        assertTrue(t.getText().toString().contains("Device ID: " + UiActivationTest.IMEI));
        assertTrue(t.getText().toString().contains("Program: ExampleStore"));
        assertFalse(t.getText().toString().contains("Server:"));
        android.content.Intent i = new android.content.Intent(app, DeviceInfoActivity.class)
                .putExtra("param_advanced", true);
        t = Robolectric.buildActivity(DeviceInfoActivity.class, i).setup().get().findViewById(R.id.device_info_text);
        assertTrue(t.getText().toString().contains("Server:"));
    }

    @Test
    public void adminScreenRefusesAnAppWithoutThePlatformSignature() {
        AdminActivity a = Robolectric.buildActivity(AdminActivity.class).setup().get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(a).getNextStartedActivityForResult());

        // as on a device whose platform key signed the app
        Signature platform = new Signature(new byte[] {1, 2, 3});
        for (String pkg : new String[] {"android", app.getPackageName()}) {
            PackageInfo pi = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(pkg);
            if (pi == null) {
                pi = new PackageInfo();
                pi.packageName = pkg;
                shadowOf(app.getPackageManager()).installPackage(pi);
                pi = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(pkg);
            }
            pi.signatures = new Signature[] {platform};
        }
        ShadowDialog.reset();
        a = Robolectric.buildActivity(AdminActivity.class).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(android.app.admin.DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN,
                shadowOf(a).getNextStartedActivityForResult().intent.getAction());
    }
}

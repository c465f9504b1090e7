package com.samsung.dct.sta;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import com.samsung.dct.consumerretailagent.h.EnterpriseServiceShadow;
import com.samsung.dct.receivers.EnterpriseDeviceAdminReceiver;
import com.samsung.dct.retailagent.library.R;
import com.samsung.dct.sta.reporting.mqtt.MQTTConfigUtils;
import com.samsung.dct.sta.service.IStaService;
import com.samsung.dct.sta.storage.RMSettings;
import com.samsung.dct.sta.storage.mqtt.MQTTSettings;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UiActivationTest {
    static final String IMEI = "356938035643809";
    Application app;
    RMSettings settings;
    static final AtomicInteger monitoring = new AtomicInteger();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        settings = RMSettings.getInstance(app);
        settings.clearSetting("channel");
        monitoring.set(0);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(IMEI);
        IBinder sta = new IStaService.Stub() {
            public void startComplianceMonitoring() { monitoring.incrementAndGet(); }
            public void resetComplianceAlram() { }
        };
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(
                "com.samsung.dct.consumerretailagent.h", "com.samsung.dct.sta.service.StaService"), sta);
    }

    /** Lets background tasks finish and runs what they post to the main thread. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    static String next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test
    public void launcherSendsNewDeviceToActivationAndAdminSettingsBehindPassword() {
        DcaMainActivity a = Robolectric.buildActivity(DcaMainActivity.class).setup().get();
        assertEquals(AutoActivationActivity.class.getName(), next(a));
        assertTrue(a.isFinishing());

        settings.setSetting("channel", "ExampleStore");
        a = Robolectric.buildActivity(DcaMainActivity.class).setup().get();
        assertEquals("ExampleStore", ((TextView) a.findViewById(R.id.dca_program)).getText().toString());
        a.findViewById(R.id.dca_admin_settings).performClick();
        Intent pw = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).getNextStartedActivity();
        assertEquals(CheckPwActivity.class.getName(), pw.getComponent().getClassName());
        shadowOf(a).receiveResult(pw, Activity.RESULT_OK, new Intent().putExtra("ret", false));
        assertNull(next(a));
        shadowOf(a).receiveResult(pw, Activity.RESULT_OK, new Intent().putExtra("ret", true));
        assertEquals("com.samsung.dct.sta.ui.settings.AdminSettingsActivity", next(a));
    }

    @Test
    public void activationAcceptsOnlyTheProgramCodeThenOpensMainScreen() throws Exception {
        ConsumerActivationActivity a = Robolectric.buildActivity(ConsumerActivationActivity.class).setup().get();
        EditText code = a.findViewById(R.id.editText1);
        code.setText("0123456789abcdef");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        a.findViewById(R.id.button2).performClick();
        assertNull(settings.getSetting("channel"));
        assertEquals(app.getString(R.string.check_password),
                ((TextView) a.findViewById(R.id.textView4)).getText().toString());

        code.setText("example-store-key");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        a.findViewById(R.id.button2).performClick();
        assertEquals("ExampleStore", settings.getSetting("channel"));
        assertEquals("activation-server.example:6090", settings.getSetting("server_ip_port"));
        settle();
        assertTrue(monitoring.get() > 0);
        assertEquals(DcaMainActivity.class.getName(), next(a));
    }

    @Test
    public void autoActivationTakesTheCodeFileElseAsksForTheCode() throws Exception {
        AutoActivationActivity a = Robolectric.buildActivity(AutoActivationActivity.class).setup().get();
        assertEquals(ConsumerActivationActivity.class.getName(), next(a));
        assertNull(settings.getSetting("channel"));

        File mik = new File(ConsumerConfig.INPUT_FILE_PATH, "mik-" + IMEI + ".txt");
        mik.getParentFile().mkdirs();
        Files.write(mik.toPath(), "example-store-key\n".getBytes());
        a = Robolectric.buildActivity(AutoActivationActivity.class).setup().get();
        assertEquals("ExampleStore", settings.getSetting("channel"));
        assertFalse(mik.exists());
        settle();
        assertEquals(DcaMainActivity.class.getName(), next(a));
    }

    @Test
    public void updateReactivatesAdminReappliesConfigAndOpensMainScreen() throws Exception {
        settings.setSetting("channel", "ExampleStore");
        settings.setSetting("channel_pwd_cookie", "old");
        UpdateActivity a = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        settle();
        assertNull(settings.getSetting("channel_pwd_cookie"));
        assertEquals("analytics-broker.example:6090", settings.getSetting("server_ip_port"));
        assertEquals("bootstrap.example", MQTTConfigUtils.getA2BootstrapBroker(app).getServer());
        assertEquals("M_INSIGHTS_20", MQTTSettings.getInstance(app).getSetting(MQTTSettings.ITEM.A2_COMMANDDEFAULT).getTopic());
        assertTrue(monitoring.get() > 0);
        assertEquals(DcaMainActivity.class.getName(), next(a));
    }

    @Test
    public void updateStopsWhenTheAdminCannotBeRemoved() throws Exception {
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app, EnterpriseDeviceAdminReceiver.class));
        EnterpriseServiceShadow.edm();
        ReflectionHelpers.setStaticField(EnterpriseServiceShadow.class, "sEdm", new EnterpriseDeviceManager(app) {
            @Override
            public void removeActiveAdmin(ComponentName admin) { }
        });
        UpdateActivity a = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        for (int i = 0; i < 8 && ShadowDialog.getLatestDialog().isShowing(); i++) settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(next(a));
    }

    @Test
    public void lateListenerIsToldTheServiceIsConnected() {
        ConsumerServiceClient client = ConsumerServiceClient.getInstance(app);
        shadowOf(Looper.getMainLooper()).idle();
        AtomicInteger told = new AtomicInteger();
        client.setListener("test", new ConsumerServiceClient.IConsumerServiceListener() {
            public void onStaServiceConnected() { told.incrementAndGet(); }
            public void onStaServiceDisconnected() { }
        });
        assertEquals(1, told.get());
        client.setListener("test", null);
    }
}

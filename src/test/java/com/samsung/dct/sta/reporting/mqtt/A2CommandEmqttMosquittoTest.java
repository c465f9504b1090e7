package com.samsung.dct.sta.reporting.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.google.gson.JsonObject;
import com.samsung.dct.sta.ConsumerConfig;
import com.samsung.dct.sta.reporting.Analytics20Controller;
import com.samsung.dct.sta.reporting.transportclient.brokerclient.MosquittoBroker;
import com.samsung.dct.sta.storage.RMSettings;
import com.samsung.dct.sta.storage.mqtt.MQTTConfiguration;
import com.samsung.dct.sta.surveys.SurveyUtils;
import com.samsung.dct.sta.surveys.core.SurveyService;
import com.samsung.dct.sta.surveys.core.provider.Survey;
import com.samsung.dct.sta.utils.HashingUtils;
import com.samsung.dct.sta.utils.Preference;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * As deployed: the command thread on the bootstrap broker, the eMQTT thread on the broker of the shard list,
 * two brokers on this machine; the eMQTT thread listens on the channel, model and device topics.
 */
@RunWith(RobolectricTestRunner.class)
public class A2CommandEmqttMosquittoTest {
    private static final String IMEI = "356938035643809";

    private static String envelope(String type, String data) {
        JsonObject env = new JsonObject();
        env.addProperty("type", type);
        env.addProperty("data", data);
        JsonObject root = new JsonObject();
        root.add("miEnvelope", env);
        return root.toString();
    }

    @Test
    public void surveyOnTheEmqttBrokerLandsInTheSurveyProvider() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(IMEI);
        SurveyUtils.setupOwnKeys(app, IMEI);
        MosquittoBroker commands = new MosquittoBroker(), emqtt = new MosquittoBroker();
        MosquittoBroker.Server backend = commands.server("M_INSIGHTS_CFG_2"), server = emqtt.server();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/mi/miClientInfo.json", ex -> {
            byte[] body = "{\"shards\":[\"127.0.0.1\"]}".getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        });
        http.start();
        try {
            Preference.getInstance(app).setDependentAppsInstalled(true);
            RMSettings settings = RMSettings.getInstance(app);
            settings.setSetting("mi_client_info_url", "http://127.0.0.1:" + http.getAddress().getPort() + "/mi/miClientInfo.json");
            settings.setSetting("channel", "store7");
            // the brokers of the installer's configuration step, on this machine's ports
            MQTTConfigUtils.setA2BootstrapBroker(app, new MQTTConfiguration("127.0.0.1", commands.port, null, null, 0, "M_INSIGHTS_CFG_2", null, null, null, null));
            MQTTConfiguration eConfig = new MQTTConfiguration(ConsumerConfig.MQTT_A2_ERLANG_BROKER);
            eConfig.setPort(emqtt.port);
            MQTTConfigUtils.setA2DefaultCommandBroker(app, eConfig);

            // retained, so each waits for the eMQTT thread's subscription
            server.client.publish("store7/" + Build.MODEL, envelope("CommandSetToken", "{\"newToken\":\"n1\"}").getBytes("UTF-8"), 1, true);
            String survey = envelope("CommandSurvey", "<survey id=\"7\" title=\"Store visit\" name=\"visit\">"
                    + "<question id=\"q1\" type=\"2\" value=\"Say\" name=\"say\"/></survey>");
            server.client.publish(MQTTConfigUtils.generateDeviceIDHash(IMEI), survey.getBytes("UTF-8"), 1, true);
            Analytics20Controller.switchModuleStateCxAw(app, true, true, false, false);
            // the backend answers the command thread's configuration request
            String request = backend.poll(30);
            backend.publish(request.split("\\|")[1], String.format(A2MQTTConfiguratorMosquittoTest.REPLY, commands.port));

            Intent started = null;
            for (long end = System.currentTimeMillis() + 30000; started == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idle();
                for (Intent i; started == null && (i = shadowOf(app).getNextStartedService()) != null; ) {
                    if (SurveyService.class.getName().equals(i.getComponent().getClassName())) started = i;
                }
            }
            assertEquals("127.0.0.1", MQTTConfigUtils.getA2CommandBroker(app).getServer());
            assertEquals(HashingUtils.generate256Hash("n1"), settings.getSetting("token_cookie"));
            Robolectric.buildService(SurveyService.class, started).create().startCommand(0, 1);
            for (int i = 0; i < 5; i++) {
                for (Looper l : ShadowLooper.getAllLoopers()) shadowOf(l).idle();
            }
            try (Cursor c = app.getContentResolver().query(Survey.CONTENT_URI, null, null, null, null)) {
                assertEquals(1, c.getCount());
                c.moveToFirst();
                assertEquals("Store visit", c.getString(1));
            }
        } finally {
            Analytics20Controller.switchModuleStateCxAw(app, false, false, false, true);
            server.close();
            backend.close();
            http.stop(0);
            commands.stop();
            emqtt.stop();
        }
    }

    @Test
    public void anEmptyShardListLeavesTheEmqttThreadRunning() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/mi/miClientInfo.json", ex -> {
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        http.start();
        A2MQTTCommandEmqttHandlerThread emqttThread = new A2MQTTCommandEmqttHandlerThread("emqtt", app, IMEI, null);
        try {
            RMSettings.getInstance(app).setSetting("mi_client_info_url", "http://127.0.0.1:" + http.getAddress().getPort() + "/mi/miClientInfo.json");
            emqttThread.start();
            emqttThread.getHandler().sendEmptyMessage(A2MQTTCommandEmqttHandlerThread.CMD_START);
            Thread.sleep(2000);
            assertTrue(emqttThread.isAlive());
        } finally {
            emqttThread.quit();
            http.stop(0);
        }
    }
}

package com.samsung.dct.sta.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.gson.Gson;
import com.samsung.dct.sta.micommand.model.MIEnvelope;
import com.samsung.dct.sta.micommand.model.commands.CommandSetToken;
import com.samsung.dct.sta.reporting.mqtt.MQTTConfigUtils;
import com.samsung.dct.sta.reporting.transportclient.brokerclient.MosquittoBroker;
import com.samsung.dct.sta.storage.RMSettings;
import com.samsung.dct.sta.storage.mqtt.MQTTConfiguration;
import com.samsung.dct.sta.utils.HashingUtils;
import com.samsung.dct.sta.utils.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Connectivity switches the A2 modules on; the controller builds its threads from the stored bootstrap broker. */
@RunWith(RobolectricTestRunner.class)
public class Analytics20ControllerMosquittoTest {

    @Test
    public void connectedDeviceGetsItsBrokerAndTakesCommands() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        MosquittoBroker broker = new MosquittoBroker();
        MosquittoBroker.Server server = broker.server("M_INSIGHTS_CFG_2");
        try {
            Preference.getInstance(ctx).setDependentAppsInstalled(true);
            Preference.getInstance(ctx).setPersistentMQTTSettings(false);
            MQTTConfigUtils.setA2BootstrapBroker(ctx, new MQTTConfiguration("127.0.0.1", broker.port, null, null, 0, null, null, null, null, null));
            // the eMQTT thread's shard list: a closed port on this machine
            RMSettings.getInstance(ctx).setSetting("mi_client_info_url", "http://127.0.0.1:9/mi/miClientInfo.json");

            Analytics20Controller.switchModuleStateCxAw(ctx, true, true, false, false);

            String request = server.poll(30);
            assertTrue(request, request != null && request.startsWith("M_INSIGHTS_CFG_2|"));
            String hash = request.split("\\|")[1];
            server.publish(hash, "{\"configuration-analytics-2.0\":{\"connection\":{\"server\":\"127.0.0.1\",\"port\":" + broker.port
                    + ",\"topic\":\"M_INSIGHTS_20\",\"qos\":1},\"security\":{\"username\":\"\",\"password\":\"\",\"ssl\":false},"
                    + "\"payload\":{\"encoding\":\"base64\",\"deflated\":true}}}");

            CommandSetToken cmd = new CommandSetToken();
            cmd.newToken = "t0";
            MIEnvelope env = new MIEnvelope();
            env.miEnvelope.setData(cmd);
            String cookie = HashingUtils.generate256Hash("t0");
            long end = System.currentTimeMillis() + 30000;
            long next = 0;
            while (!cookie.equals(RMSettings.getInstance(ctx).getSetting("token_cookie")) && System.currentTimeMillis() < end) {
                // repeated until the command thread has subscribed to the device topic
                if (System.currentTimeMillis() > next) {
                    server.publish(hash, new Gson().toJson(env));
                    next = System.currentTimeMillis() + 1000;
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertEquals(cookie, RMSettings.getInstance(ctx).getSetting("token_cookie"));
        } finally {
            Analytics20Controller.switchModuleStateCxAw(ctx, false, false, false, true);
            server.close();
            broker.stop();
        }
    }
}

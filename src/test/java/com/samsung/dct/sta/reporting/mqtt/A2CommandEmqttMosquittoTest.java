package com.samsung.dct.sta.reporting.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.google.gson.Gson;
import com.samsung.dct.sta.micommand.MICommandProcessorHandlerThread;
import com.samsung.dct.sta.micommand.model.MIEnvelope;
import com.samsung.dct.sta.micommand.model.commands.CommandSetToken;
import com.samsung.dct.sta.micommand.model.commands.CommandSurvey;
import com.samsung.dct.sta.reporting.transportclient.brokerclient.MosquittoBroker;
import com.samsung.dct.sta.storage.RMSettings;
import com.samsung.dct.sta.storage.mqtt.MQTTConfiguration;
import com.samsung.dct.sta.surveys.core.SurveyService;
import com.samsung.dct.sta.utils.HashingUtils;
import com.samsung.dct.sta.utils.Preference;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;

/** The eMQTT command thread takes its broker from the shard list and listens on the channel, model and device topics. */
@RunWith(RobolectricTestRunner.class)
public class A2CommandEmqttMosquittoTest {

    @Test
    public void shardBrokerDeliversChannelAndSurveyCommands() throws Exception {
        final Context ctx = RuntimeEnvironment.getApplication();
        MosquittoBroker broker = new MosquittoBroker();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/mi/miClientInfo.json", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                byte[] body = "{\"shards\":[\"127.0.0.1\"]}".getBytes("UTF-8");
                ex.sendResponseHeaders(200, body.length);
                OutputStream os = ex.getResponseBody();
                os.write(body);
                os.close();
            }
        });
        http.start();
        A2MQTTCommandEmqttHandlerThread ht = null;
        MICommandProcessorHandlerThread mi = new MICommandProcessorHandlerThread("mi", ctx);
        MosquittoBroker.Server server = broker.server();
        try {
            RMSettings.getInstance(ctx).setSetting("mi_client_info_url", "http://127.0.0.1:" + http.getAddress().getPort() + "/mi/miClientInfo.json");
            RMSettings.getInstance(ctx).setSetting("channel", "store7");
            // kept in the database: the default command broker has no topic of its own
            Preference.getInstance(ctx).setPersistentMQTTSettings(true);
            MQTTConfigUtils.setA2DefaultCommandBroker(ctx, new MQTTConfiguration("shard.placeholder", broker.port, null, null, 0, null, null, null, null, null));

            mi.start();
            ht = new A2MQTTCommandEmqttHandlerThread("emqtt", ctx, "dev9", null);
            ht.start();
            ht.setMICommandProcessor(mi.getHandler());
            ht.getHandler().sendEmptyMessage(A2MQTTCommandEmqttHandlerThread.CMD_START);
            waitUntilSubscribed(ht);
            assertEquals("127.0.0.1", MQTTConfigUtils.getA2CommandBroker(ctx).getServer());

            // a command for every device of this model in the channel
            CommandSetToken ch = new CommandSetToken();
            ch.id = "e1";
            ch.newToken = "n1";
            MIEnvelope env = new MIEnvelope();
            env.miEnvelope.setData(ch);
            server.publish("store7/" + Build.MODEL, new Gson().toJson(env));
            long end = System.currentTimeMillis() + 20000;
            String cookie = HashingUtils.generate256Hash("n1");
            while (!cookie.equals(RMSettings.getInstance(ctx).getSetting("token_cookie")) && System.currentTimeMillis() < end) Thread.sleep(50);
            assertEquals(cookie, RMSettings.getInstance(ctx).getSetting("token_cookie"));

            // a survey on the device topic goes to the survey service with the whole envelope
            env = new MIEnvelope();
            env.miEnvelope.setRawData(new CommandSurvey(), "{\"surveys\":[{\"id\":\"s1\"}]}");
            String raw = new Gson().toJson(env);
            server.publish(MQTTConfigUtils.generateDeviceIDHash("dev9"), raw);
            Intent started = null;
            end = System.currentTimeMillis() + 20000;
            while (started == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
                Thread.sleep(50);
            }
            assertEquals(SurveyService.class.getName(), started.getComponent().getClassName());
            assertEquals("com.sec.android.surveyservice.new_survey", started.getAction());
            assertEquals(raw, started.getStringExtra("new_data"));
        } finally {
            if (ht != null) ht.quit();
            mi.quit();
            server.close();
            http.stop(0);
            broker.stop();
        }
    }

    private static void waitUntilSubscribed(A2MQTTCommandEmqttHandlerThread ht) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!ht.isSubscribed()) {
            assertTrue("not subscribed", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}

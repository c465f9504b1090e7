package com.samsung.dct.sta.reporting.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.gson.Gson;
import com.samsung.dct.sta.micommand.MICommandProcessorHandlerThread;
import com.samsung.dct.sta.micommand.model.MIEnvelope;
import com.samsung.dct.sta.micommand.MICommandUtils;
import com.samsung.dct.sta.micommand.model.commands.CommandDeactivate;
import com.samsung.dct.sta.micommand.model.commands.CommandGetCompliance;
import com.samsung.dct.sta.micommand.model.commands.CommandMalConfig;
import com.samsung.dct.sta.micommand.model.commands.CommandManageReset;
import com.samsung.dct.sta.micommand.model.commands.CommandSetChannel;
import com.samsung.dct.sta.micommand.model.commands.CommandSetToken;
import com.samsung.dct.sta.micommand.model.commands.CommandSetUserToken;
import com.samsung.dct.sta.micommand.model.commands.CommandShowMessage;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import org.robolectric.shadows.ShadowAlarmManager;
import com.samsung.dct.sta.reporting.malmanager.MALManagerHandlerThread;
import com.samsung.dct.sta.reporting.malmanager.MALManagerStorageProvider;
import com.sec.malcoreobjects.MALConfiguration;
import com.samsung.dct.sta.reporting.transportclient.brokerclient.MosquittoBroker;
import com.samsung.dct.sta.storage.RMSettings;
import com.samsung.dct.sta.storage.mqtt.MQTTConfiguration;
import com.samsung.dct.sta.utils.FileUtils;
import com.samsung.dct.sta.utils.HashingUtils;
import com.samsung.dct.sta.utils.Preference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.zip.InflaterInputStream;
import android.util.Base64;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** The server side publishes command envelopes to mosquitto; the device's command thread hands them to the MI processors. */
@RunWith(RobolectricTestRunner.class)
public class A2CommandChainMosquittoTest {

    private static final String DEVICE = "dev1";
    private Context ctx;
    private MosquittoBroker broker;
    private MosquittoBroker.Server server;
    private A2MQTTCommandHandlerThread cmdHT;
    private MICommandProcessorHandlerThread miHT;
    private String hash;
    private int seen;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        broker = new MosquittoBroker();
        server = broker.server("M_INSIGHTS_CFG_2");
        hash = MQTTConfigUtils.generateDeviceIDHash(DEVICE);
        // what the installer's configuration step does, with the broker on this machine
        Preference.getInstance(ctx).setPersistentMQTTSettings(false);
        MQTTConfigUtils.clearA2AnalyticsBroker(ctx);
        RMSettings.getInstance(ctx).clearSetting("token_cookie");
        RMSettings.getInstance(ctx).clearSetting("channel");
        seen = responses().size();
        MQTTConfigUtils.setA2BootstrapBroker(ctx, new MQTTConfiguration("127.0.0.1", broker.port, null, null, 0, "M_INSIGHTS_CFG_2", null, null, null, null));
        MQTTConfiguration boot = MQTTConfigUtils.enhanceMQTTConfiguration(MQTTConfigUtils.getA2BootstrapBroker(ctx), 0, "M_INSIGHTS_CFG_2", null, null, null, null);

        miHT = new MICommandProcessorHandlerThread("mi", ctx);
        miHT.start();
        cmdHT = new A2MQTTCommandHandlerThread("cmd", ctx, DEVICE, new MQTTBrokerInfo(boot));
        cmdHT.start();
        cmdHT.setMICommandProcessor(miHT.getHandler());
        cmdHT.getHandler().sendEmptyMessage(A2MQTTCommandHandlerThread.CMD_START);

        // the backend answers the configuration request on the device's hash topic
        String req = server.poll(20);
        assertEquals("M_INSIGHTS_CFG_2|" + hash + "|{\"configuration\" : \"configuration-analytics-2.0\"}", req);
        server.publish(hash, String.format(A2MQTTConfiguratorMosquittoTest.REPLY, broker.port));
        waitFor(new Check() { public boolean ok() { return cmdHT.isSubscribed(); } });
    }

    @After
    public void tearDown() throws Exception {
        cmdHT.quit();
        miHT.quit();
        server.close();
        broker.stop();
    }

    interface Check { boolean ok() throws Exception; }

    private void waitFor(Check c) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!c.ok()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private void send(MIEnvelope.EnvelopeData cmd) throws Exception {
        MIEnvelope env = new MIEnvelope();
        env.miEnvelope.setData(cmd);
        server.publish(hash, new Gson().toJson(env));
    }

    /** Client responses written for the report thread, in order. */
    private List<String> responses() throws Exception {
        List<String> out = new ArrayList<String>();
        Cursor c = ctx.getContentResolver().query(MALManagerStorageProvider.MALREPORTS_CONTENT_URI, null, "_type = ?", new String[] {"client_response"}, "_id");
        while (c.moveToNext()) {
            String id = c.getString(c.getColumnIndex("_id"));
            try {
                InputStream in = ctx.getContentResolver().openInputStream(Uri.withAppendedPath(MALManagerStorageProvider.MALREPORTS_CONTENT_URI, id));
                String content = FileUtils.convertStreamToString(in);
                in.close();
                if (!content.isEmpty()) out.add(content);
            } catch (java.io.FileNotFoundException e) {
                // row inserted, content not written yet
            }
        }
        c.close();
        return out;
    }

    /** Waits for n new client responses and returns them. */
    private List<String> waitForResponses(final int n) throws Exception {
        waitFor(new Check() { public boolean ok() throws Exception { return responses().size() >= seen + n; } });
        List<String> r = responses();
        return r.subList(seen, r.size());
    }

    @Test
    public void tokenGuardsChannelChangeAndEachCommandIsAnswered() throws Exception {
        String secret = "s3cret";
        CommandSetToken setToken = new CommandSetToken();
        setToken.id = "c1";
        setToken.newToken = HashingUtils.generate256Hash(secret);
        send(setToken);
        waitForResponses(1);
        assertEquals(HashingUtils.generate256Hash(setToken.newToken), RMSettings.getInstance(ctx).getSetting("token_cookie"));

        CommandSetChannel wrong = new CommandSetChannel();
        wrong.id = "c2";
        wrong.confirmedToken = "guess";
        wrong.channelName = "evil";
        send(wrong);
        waitForResponses(2);
        assertNull(RMSettings.getInstance(ctx).getSetting("channel"));

        CommandSetChannel right = new CommandSetChannel();
        right.id = "c3";
        right.confirmedToken = secret;
        right.channelName = "store7";
        send(right);
        waitForResponses(3);
        assertEquals("store7", RMSettings.getInstance(ctx).getSetting("channel"));

        CommandSetUserToken user = new CommandSetUserToken();
        user.id = "c4";
        user.confirmedToken = secret;
        user.userToken = "u1";
        send(user);
        List<String> r = waitForResponses(4);
        assertEquals(HashingUtils.generate256Hash("u1"), RMSettings.getInstance(ctx).getSetting("user_token_cookie"));

        assertTrue(r.get(0), r.get(0).contains("ResponseSetToken") && r.get(0).contains("c1") && r.get(0).contains("true"));
        assertTrue(r.get(1), r.get(1).contains("ResponseSetChannel") && r.get(1).contains("false"));
        assertTrue(r.get(2), r.get(2).contains("c3") && r.get(2).contains("true"));
        assertTrue(r.get(3), r.get(3).contains("ResponseSetUserToken") && r.get(3).contains("c4") && r.get(3).contains("true"));
    }

    @Test
    public void commandsStillArriveAfterTheBrokerWasDown() throws Exception {
        server.close();
        broker.stop();
        waitFor(new Check() { public boolean ok() { return !cmdHT.isSubscribed(); } });
        broker.start();
        server = broker.server();
        // the thread retries through its wake-up alarms
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        waitFor(new Check() { public boolean ok() {
            ShadowAlarmManager.ScheduledAlarm a = alarms.peekNextScheduledAlarm();
            if (a != null) alarms.fireAlarm(a);
            return cmdHT.isSubscribed();
        } });

        CommandShowMessage show = new CommandShowMessage();
        show.id = "m1";
        show.message = "Store closes at 9";
        send(show);
        List<String> r = waitForResponses(1);
        final NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(new Check() { public boolean ok() { return shadowOf(nm).getAllNotifications().size() > 0; } });
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Store closes at 9", shadowOf(n).getContentText().toString());
        assertTrue(r.get(0), r.get(0).contains("ResponseShowMessage") && r.get(0).contains("m1"));
    }

    @Test
    public void malConfigIsHandedToTheMALManager() throws Exception {
        final java.util.concurrent.BlockingQueue<Message> got = new java.util.concurrent.LinkedBlockingQueue<Message>();
        HandlerThread mal = new HandlerThread("mal");
        mal.start();
        cmdHT.setMALManagerHandler(new Handler(mal.getLooper()) {
            @Override public void handleMessage(Message m) { got.add(Message.obtain(m)); }
        });
        CommandMalConfig cmd = new CommandMalConfig();
        cmd.malConfig = MALConfiguration.init(new StringReader("{\"malConfig\":[{\"profile\":{\"name\":\"p1\"}}]}"));
        send(cmd);
        Message m = got.poll(20, java.util.concurrent.TimeUnit.SECONDS);
        mal.quit();
        assertEquals(MALManagerHandlerThread.CMD_MONITOR_PROCESS_INCOMING_COMMAND, m.what);
        assertEquals("p1", MALConfiguration.init(new StringReader((String) m.obj)).getProfile(0).profile.name);
    }

    @Test
    public void responseIsPackedAndSentByTheReportThreadOnItsSchedule() throws Exception {
        A2MQTTReportHandlerThread reportHT = new A2MQTTReportHandlerThread("report", ctx, DEVICE);
        reportHT.start();
        reportHT.getHandler().sendEmptyMessage(A2MQTTReportHandlerThread.CMD_START);
        miHT.setA2MQTTReportHandler(reportHT.getHandler());
        // the recorder keeps its files under the context that first built the Kinesis client in this process
        java.lang.reflect.Field f = com.samsung.sea.mi.kinesis.AWSKinesis.class.getDeclaredField("mContext");
        f.setAccessible(true);
        final File sent = new File(((Context) f.get(com.samsung.sea.mi.kinesis.AWSKinesis.getInstance(ctx))).getDir("kinesis", 0), "submitted/consumerDeviceEventStream");
        final int before = sent.exists() ? sent.list().length : 0;

        CommandSetToken setToken = new CommandSetToken();
        setToken.id = "r1";
        setToken.newToken = "abc";
        send(setToken);
        waitForResponses(1);
        // the thread waits REPORT_STD_DELAY on a wake-up alarm, sends, and drops the stored response
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        waitFor(new Check() { public boolean ok() throws Exception {
            ShadowAlarmManager.ScheduledAlarm a = alarms.peekNextScheduledAlarm();
            if (a != null) alarms.fireAlarm(a);
            return sent.exists() && sent.list().length > before && responses().isEmpty();
        } });
        reportHT.quit();

        // the folder may also hold records that earlier tests sent: find this one's
        String json = "";
        for (File file : sent.listFiles()) {
            String record = new String(Files.readAllBytes(file.toPath()), "UTF-8");
            assertTrue(record, record.startsWith(hash + "|"));
            String packed = record.substring(hash.length() + 1).replace("<END>", "");
            InflaterInputStream in = new InflaterInputStream(new java.io.ByteArrayInputStream(Base64.decode(packed, Base64.NO_WRAP)));
            json = FileUtils.convertStreamToString(in);
            if (json.contains("ResponseSetToken") && json.contains("r1")) break;
        }
        assertTrue(json, json.contains("ResponseSetToken") && json.contains("r1"));
    }

    @Test
    public void resetPolicyComplianceAndDeactivationFollowTheServer() throws Exception {
        CommandSetToken setToken = new CommandSetToken();
        setToken.newToken = HashingUtils.generate256Hash("k");
        send(setToken);
        waitFor(new Check() { public boolean ok() { return RMSettings.getInstance(ctx).getSetting("token_cookie") != null; } });

        CommandManageReset reset = new CommandManageReset();
        reset.id = "p1";
        reset.confirmedToken = "k";
        reset.enableReset = !MICommandUtils.isFactoryResetEnabled(ctx);
        send(reset);
        CommandGetCompliance compliance = new CommandGetCompliance();
        compliance.id = "p2";
        send(compliance);
        CommandDeactivate deactivate = new CommandDeactivate();
        deactivate.id = "p3";
        deactivate.unconfirmedToken = "k";
        send(deactivate);

        List<String> r = waitForResponses(3);
        assertEquals(reset.enableReset, MICommandUtils.isFactoryResetEnabled(ctx));
        assertTrue(r.get(0), r.get(0).contains("ResponseManageReset") && r.get(0).contains("true"));
        assertTrue(r.get(1), r.get(1).contains("ResponseGetCompliance")
                && r.get(1).contains("factoryResetEnabled\\\":" + reset.enableReset));
        assertTrue(r.get(2), r.get(2).contains("ResponseDeactivate") && r.get(2).contains("true"));
        // deactivation first makes the admin removable and the app uninstallable
        assertTrue(MICommandUtils.isAdminRemovable(ctx));
        assertTrue(MICommandUtils.isApplicationUninstallationEnabled(ctx, ctx.getPackageName()));
        final NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(new Check() { public boolean ok() {
            for (Notification n : shadowOf(nm).getAllNotifications())
                if (ctx.getString(com.samsung.dct.retailagent.reporting.library.R.string.application_deactivated).equals(shadowOf(n).getContentText().toString())) return true;
            return false;
        } });
        // the removal task runs 5 s later on AsyncTask's serial executor: wait for it
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() { public void run() { done.countDown(); } });
        assertTrue(done.await(30, java.util.concurrent.TimeUnit.SECONDS));
        // with no active device admin the app removes itself and wipes its data
        assertNull(RMSettings.getInstance(ctx).getSetting("token_cookie"));
    }
}

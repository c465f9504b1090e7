package com.samsung.dct.sta.reporting.transportclient.brokerclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrokerClientMosquittoTest {

    private MosquittoBroker broker;
    private MosquittoBroker.Server server;
    private BrokerClient bc;
    private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    private final BlockingQueue<String> messages = new LinkedBlockingQueue<String>();

    private final SubscriptionListener subListener = new SubscriptionListener() {
        @Override public void onMessageArrived(String topic, String message) { messages.add(topic + "|" + message); }
    };

    private final StatusListener statListener = new StatusListener() {
        @Override public void onConnectionStatusChanged(CONNECTION_STATUS status) { events.add(status.toString()); }
        @Override public void onSubscriptionStatusChanged(SUBSCRIPTION_STATUS status, String topic, SubscriptionListener l) { events.add(status + " " + topic); }
        @Override public void onMessagePublished(PUBLISHING_STATUS status, String topic, int messageID) { events.add(status + " " + topic + " " + messageID); }
        @Override public void onDebug(String d) {}
        @Override public SubscriptionListener getSubscriptionListener() { return subListener; }
    };

    @Before
    public void setUp() throws Exception {
        broker = new MosquittoBroker();
    }

    @After
    public void tearDown() throws Exception {
        if (bc != null) { bc.disconnect(); bc.close(); }
        if (server != null) server.close();
        broker.stop();
    }

    private BrokerClient client(int retries, int delay) {
        BrokerClientInfo bci = new BrokerClientInfo("devA2T", 5, 60, null,
                new BrokerClientInfo.RegularRetryPattern(retries, delay));
        BrokerClient c = new BrokerClient(bci, new ConnectionInfo("127.0.0.1", broker.port, null, null, false));
        c.regGlobalStatListener(statListener);
        return c;
    }

    private void expect(String event) throws InterruptedException {
        String e;
        do {
            e = events.poll(20, TimeUnit.SECONDS);
        } while (e != null && !e.equals(event));
        assertEquals(event, e);
    }

    @Test
    public void receivesPublishesAndResubscribesAfterBrokerRestart() throws Exception {
        server = broker.server("dev/out");
        bc = client(40, 250);
        bc.connect(statListener, true);
        expect("CONNECT_OK");
        bc.subscribe("dev/cmd", subListener, statListener);
        expect("SUBSCRIBE_OK dev/cmd");

        server.publish("dev/cmd", "hello");
        assertEquals("dev/cmd|hello", messages.poll(10, TimeUnit.SECONDS));

        bc.publish("dev/out", 7, "report", 1, statListener);
        expect("PUBLISH_OK dev/out 7");
        assertEquals("dev/out|report", server.poll(10));

        server.close();
        server = null;
        broker.stop();
        expect("CONNECTION_LOST");
        broker.start();
        expect("RECONNECT_OK");

        server = broker.server();
        server.publish("dev/cmd", "again");
        assertEquals("dev/cmd|again", messages.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void givesUpWhenBrokerStaysDownAndRefusesBadInput() throws Exception {
        bc = client(2, 100);
        bc.connect(statListener, true);
        expect("CONNECT_OK");
        broker.stop();
        expect("CONNECTION_LOST");
        expect("RECONNECT_NOK");
        assertTrue(!bc.isClientConnected());

        // QoS outside 0..2 and wildcard topics are refused without reaching the broker
        bc.publish("dev/out", 1, "x", 3, statListener);
        expect("PUBLISH_NOK dev/out 1");
        bc.subscribe("dev/#", subListener, statListener);
        expect("SUBSCRIBE_NOK dev/#");
    }

    @Test
    public void closingAConnectedClientEndsItsConnection() throws Exception {
        bc = client(2, 100);
        bc.connect(statListener, true);
        expect("CONNECT_OK");
        Thread receiver = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("MQTT Rec: devA2T")).findFirst().get();
        bc.close();
        receiver.join(5000);
        assertFalse(receiver.isAlive());
    }
}

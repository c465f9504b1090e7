package com.samsung.dct.sta.reporting.transportclient.brokerclient;

import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/** Debian's mosquitto on 127.0.0.1 (a free port), run as a child process, plus a plain Paho client playing the server side. */
public class MosquittoBroker {
    public final int port;
    private final File conf;
    private Process process;

    public MosquittoBroker() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        conf = File.createTempFile("mosquitto", ".conf");
        conf.deleteOnExit();
        try (FileWriter w = new FileWriter(conf)) {
            w.write("listener " + port + " 127.0.0.1\nallow_anonymous true\n");
        }
        start();
    }

    public void start() throws Exception {
        String exe = new File("/usr/sbin/mosquitto").exists() ? "/usr/sbin/mosquitto" : "mosquitto";
        process = new ProcessBuilder(exe, "-c", conf.getPath()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("127.0.0.1", port), 200);
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("mosquitto did not start on port " + port);
    }

    public void stop() throws Exception {
        if (process != null) {
            process.destroy();
            process.waitFor(10, TimeUnit.SECONDS);
            process = null;
        }
    }

    /** Server side: connects, subscribes to the given topics and queues "topic|payload" for each message. */
    public Server server(String... topics) throws Exception {
        return new Server(topics);
    }

    public class Server implements MqttCallback {
        public final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        public final MqttClient client;

        Server(String... topics) throws Exception {
            client = new MqttClient("tcp://127.0.0.1:" + port, "srv" + System.nanoTime() % 100000000, new MemoryPersistence());
            client.setCallback(this);
            client.connect();
            for (String t : topics) client.subscribe(t, 1);
        }

        public void publish(String topic, String payload) throws Exception {
            MqttMessage m = new MqttMessage(payload.getBytes("UTF-8"));
            m.setQos(1);
            client.publish(topic, m);
        }

        public String poll(int seconds) throws InterruptedException {
            return received.poll(seconds, TimeUnit.SECONDS);
        }

        public void close() throws Exception {
            if (client.isConnected()) client.disconnectForcibly(1000);
            client.close();
        }

        @Override public void connectionLost(Throwable cause) {}
        @Override public void messageArrived(String topic, MqttMessage message) {
            received.add(topic + "|" + new String(message.getPayload()));
        }
        @Override public void deliveryComplete(IMqttDeliveryToken token) {}
    }
}

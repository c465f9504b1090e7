package com.samsung.dct.sta.surveys;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A one-client MQTT 3.1.1 broker on 127.0.0.1: accepts, grants subscriptions and sends PUBLISH packets. */
final class LoopbackBroker implements AutoCloseable {
    private final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    private final LinkedBlockingQueue<String> subscriptions = new LinkedBlockingQueue<>();
    private volatile Socket client;

    LoopbackBroker() throws IOException {
        Thread t = new Thread(this::serve, "loopback-broker");
        t.setDaemon(true);
        t.start();
    }

    int port() {
        return server.getLocalPort();
    }

    String awaitSubscription() throws InterruptedException {
        return subscriptions.poll(10, TimeUnit.SECONDS);
    }

    synchronized void publish(String topic, String message) throws IOException {
        byte[] t = topic.getBytes(StandardCharsets.UTF_8);
        byte[] m = message.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(t.length >> 8);
        body.write(t.length);
        body.write(t);
        body.write(m);
        send(0x30, body.toByteArray());
    }

    private synchronized void send(int type, byte[] body) throws IOException {
        OutputStream out = client.getOutputStream();
        out.write(type);
        int len = body.length;
        do {
            out.write((len & 0x7f) | (len > 0x7f ? 0x80 : 0));
            len >>= 7;
        } while (len > 0);
        out.write(body);
        out.flush();
    }

    private void serve() {
        try (Socket s = server.accept()) {
            client = s;
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                int type = in.readUnsignedByte() & 0xf0;
                int len = 0;
                for (int shift = 0, b = 0x80; (b & 0x80) != 0; shift += 7) {
                    b = in.readUnsignedByte();
                    len |= (b & 0x7f) << shift;
                }
                byte[] body = new byte[len];
                in.readFully(body);
                if (type == 0x10) { // CONNECT
                    send(0x20, new byte[] { 0, 0 });
                } else if (type == 0x80) { // SUBSCRIBE: packet id, then topic filters with their QoS
                    int tl = ((body[2] & 0xff) << 8) | (body[3] & 0xff);
                    subscriptions.add(new String(body, 4, tl, StandardCharsets.UTF_8));
                    send(0x90, new byte[] { body[0], body[1], body[4 + tl] });
                } else if (type == 0xc0) { // PINGREQ
                    send(0xd0, new byte[0]);
                } else if (type == 0xe0) { // DISCONNECT
                    return;
                }
            }
        } catch (IOException e) {
            // closed
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        if (client != null) {
            client.close();
        }
    }
}

package com.samsung.dct.sta.reporting;

import com.samsung.dct.sta.utils.Log;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Client implementation using TCP which may or may not block depending on
 * isBlock setting
 *
 */
public class TCPClient {

    private static final String LOG_TAG = "TCPClient";

    /** maximum retries the client will attempt */
    private static final int MAX_RETRIES = 5;

    /** retry interval in msec */
    private static final int RETRY_INTERVAL = 3 *1000;

    /** server IP and port */
    private String serverIP;
    private String serverPort;

    /** error codes */
    // no error
    public static final int TCP_CLIENT_ERROR_NONE = 0;
    // server IP-port missing
    public static final int TCP_CLIENT_ERROR_IP_OR_PORT = 1;
    // null data not allowed
    public static final int TCP_CLIENT_ERROR_DATA = 2;
    // could not connect to server
    public static final int TCP_CLIENT_ERROR_CONNECT = 3;
    // generic internal error
    public static final int TCP_CLIENT_ERROR_INTERNAL = 4;

    /**
     * Constructor
     *
     * @param serverIP server IP
     * @param serverPort server port
     */
    public TCPClient(final String serverIP, final String serverPort) {
        this.serverIP = serverIP;
        this.serverPort = serverPort;
    }

    /**
     * Sends the given message to the server as configured during object's creation
     *
     * @param msg the message to be sent
     * @param isBlocking whether the socket will associate with a blocking or non-blocking mode
     *
     * @return 0 on success, error code otherwise
     */
    public int send(final String msg, final boolean isBlocking) {
        if (serverIP == null || serverPort == null) {
            Log.e(LOG_TAG, "Null server IP/server port");
            return TCP_CLIENT_ERROR_IP_OR_PORT;
        } else if (msg == null) {
            Log.e(LOG_TAG, "Null message");
            return TCP_CLIENT_ERROR_DATA;
        }

        Log.t(LOG_TAG, "Send to " + serverIP + ":" + serverPort);
        Log.d(LOG_TAG, "msg : " + msg.length());
        SocketChannel sc = null;
        try {
            sc = SocketChannel.open();
            sc.configureBlocking(isBlocking);
            // A port that is not a number makes Integer.valueOf throw, which is reported as
            // TCP_CLIENT_ERROR_INTERNAL rather than TCP_CLIENT_ERROR_IP_OR_PORT.
            boolean connected = sc.connect(new InetSocketAddress(serverIP, Integer.valueOf(serverPort)));
            // In blocking mode connect returns only once connected or throws, so polling is needed
            // only for non-blocking channels.
            if (!connected) {
                int retries = 0;
                // Post-increment gives at most MAX_RETRIES finishConnect polls with a sleep after
                // each failure, so the wait tops out near 5 × 3 s = 15 s.
                while (retries++ < MAX_RETRIES) {
                    if (sc.finishConnect()) {
                        break;
                    } else {
                        try {
                            Thread.sleep(RETRY_INTERVAL);
                        } catch (InterruptedException e) {
                            // Interruption is logged; the thread's interrupt flag is restored
                            // and polling stops.
                            e.printStackTrace();
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
            }
            if (sc.isConnected()) {
                Log.t(LOG_TAG, "Start sending to server");
                ByteBuffer buf = ByteBuffer.wrap(msg.getBytes("UTF-8"));
                while (buf.hasRemaining()) {
                    sc.write(buf);
                }
                return TCP_CLIENT_ERROR_NONE;
            } else {
                Log.e(LOG_TAG, "Could not connect to server");
                return TCP_CLIENT_ERROR_CONNECT;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Send failed", e);
            return TCP_CLIENT_ERROR_INTERNAL;
        } finally {
            // The channel is closed on every path, including success, so each send uses a fresh
            // connection.
            if (sc != null) {
                try {
                    sc.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}

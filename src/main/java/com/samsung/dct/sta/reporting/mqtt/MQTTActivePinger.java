/*
 * Sends periodic keep-alive pings for registered broker clients from one background handler
 * thread. Callers on any thread add or remove clients in a lock-guarded map and post commands. The
 * handler thread turns each command into a chain of delayed messages whose what field is the
 * client's key, and each ping schedules the next one after the client's keep-alive interval.
 * Pinging runs only between enable and disable, and both of these clear every pending message.
 */
package com.samsung.dct.sta.reporting.mqtt;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.samsung.dct.sta.helper.RTHandler;
import com.samsung.dct.sta.reporting.transportclient.brokerclient.BrokerClient;
import com.samsung.dct.sta.utils.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Process-wide singleton that pings each registered broker client on its own handler thread, every
 * keep-alive interval. Clients are keyed by the String hash of their id with the sign bit cleared,
 * and the first client added under a hash keeps that slot.
 */
public class MQTTActivePinger {
    private static final String LOG_TAG = "MQTTActivePinger";
    /**
     * Seconds before the first ping after a client is added; handleStart multiplies it by 1000
     * before scheduling.
     */
    private static final int START_DELAY = 3;
    private static MQTTActivePinger gMQTTActivePinger;
    private final MQTTActivePingerHandlerThread mHT;
    /**
     * Written by callers on any thread and read on the handler thread, so every access goes
     * through mBCLock.
     */
    private final HashMap<Integer, BrokerClient> mBrokerClients;
    private final Object mBCLock = new Object();

    private MQTTActivePinger(Context context) {
        Log.d(LOG_TAG, "Create MQTTActivePinger");
        mBrokerClients = new HashMap<Integer, BrokerClient>();
        mHT = new MQTTActivePingerHandlerThread(
                MQTTActivePinger.class.getSimpleName(), context.getApplicationContext());
        mHT.start();
    }

    public synchronized static MQTTActivePinger getInstance(Context context) {
        Log.d(LOG_TAG, "getInstance");
        if (gMQTTActivePinger == null) {
            gMQTTActivePinger = new MQTTActivePinger(context);
        }
        return gMQTTActivePinger;
    }

    public void enable() {
        Log.d(LOG_TAG, "enable:");
        // Enable is queued behind earlier messages, so adds posted before it are handled first.
        Message msg = mHT.getHandler().obtainMessage(MQTTActivePingerHandlerThread.CMD_ENABLE);
        mHT.getHandler().sendMessage(msg);
    }

    public void disable() {
        Log.d(LOG_TAG, "disable:");
        // An enable that is still queued was requested earlier, so it is dropped and this request wins.
        mHT.getHandler().removeMessages(MQTTActivePingerHandlerThread.CMD_ENABLE);
        Message msg = mHT.getHandler().obtainMessage(MQTTActivePingerHandlerThread.CMD_DISABLE);
        mHT.getHandler().sendMessageAtFrontOfQueue(msg);
    }

    public void addBC(String bcId, BrokerClient bc) {
        Log.d(LOG_TAG, "addBC: bcId=" + bcId);
        if (bcId == null || bcId.isEmpty() || bc == null) {
            return;
        }
        // Keys travel as a message's what field, so clearing the sign bit keeps them non-negative
        // and apart from the negative command codes. For example, a hash of -5 becomes 2147483643.
        addBC(bcId.hashCode() & Integer.MAX_VALUE, bc);
    }

    private void addBC(int bcIdHash, BrokerClient bc) {
        Log.d(LOG_TAG, "addBC: bcIdHash=" + bcIdHash);
        boolean newElem = false;
        synchronized (mBCLock) {
            if (!mBrokerClients.containsKey(bcIdHash)) {
                mBrokerClients.put(bcIdHash, bc);
                newElem = true;
                Log.d(LOG_TAG, "addBC: bc added");
            }
        }
        // START is posted outside the lock. A repeated add posts nothing, so the ping chain of the
        // client already in the slot keeps its timing.
        if (newElem) {
            Message msg = mHT.getHandler().obtainMessage(MQTTActivePingerHandlerThread.CMD_START);
            msg.arg1 = bcIdHash;
            mHT.getHandler().sendMessage(msg);
            Log.d(LOG_TAG, "addBC: ping initiated");
        }
    }

    public void removeBC(String bcId) {
        Log.d(LOG_TAG, "removeBC: bcId=" + bcId);
        if (bcId == null || bcId.isEmpty()) {
            return;
        }
        removeBC(bcId.hashCode() & Integer.MAX_VALUE);
    }

    private void removeBC(int bcIdHash) {
        Log.d(LOG_TAG, "removeBC: bcIdHash=" + bcIdHash);
        synchronized (mBCLock) {
            // The client leaves the map before STOP is posted, so a ping that runs in between
            // finds no client and ends its chain without rescheduling.
            mBrokerClients.remove(bcIdHash);
            Log.d(LOG_TAG, "removeBC: bc removed");
        }
        // STOP goes to the front of the queue and is posted even when no client was stored under
        // this key.
        Message msg = mHT.getHandler().obtainMessage(MQTTActivePingerHandlerThread.CMD_STOP);
        msg.arg1 = bcIdHash;
        mHT.getHandler().sendMessageAtFrontOfQueue(msg);
        Log.d(LOG_TAG, "removeBC: ping stopped");
    }

    private BrokerClient getBC(int bcIdHash) {
        Log.d(LOG_TAG, "getBC: bcIdHash=" + bcIdHash);
        synchronized (mBCLock) {
            BrokerClient bc = mBrokerClients.get(bcIdHash);
            return bc;
        }
    }

    private int getBCCount() {
        synchronized (mBCLock) {
            return mBrokerClients.size();
        }
    }

    private Set<Integer> getBCIds() {
        Log.d(LOG_TAG, "getBCIds:");
        synchronized (mBCLock) {
            // A copy is returned so handleEnable can iterate without holding the lock while
            // clients are added or removed.
            return new HashSet<Integer>(mBrokerClients.keySet());
        }
    }

    private class MQTTActivePingerHandlerThread extends HandlerThread {
        /**
         * Commands are negative and client keys are non-negative, so handleMessageAwake tells them
         * apart by the sign of what alone.
         */
        public static final int CMD_ENABLE = -1;
        public static final int CMD_DISABLE = -2;
        public static final int CMD_START = -3;
        public static final int CMD_STOP = -4;
        private Context mContext;
        private RTHandler mHandler;
        /**
         * Read and written only inside handler code, so only on the handler thread.
         */
        private boolean mRunning;

        public MQTTActivePingerHandlerThread(String name, Context context) {
            super(name);
            Log.d(LOG_TAG, "Create MQTTActivePingerHandlerThread");
            mContext = context;
            mHandler = null;
            mRunning = false;
        }

        /**
         * The handler can be built only after super.start(), since it needs this thread's looper.
         * MQTTActivePinger's constructor calls start at once, so the handler exists before any
         * instance is handed out.
         */
        @Override
        public synchronized void start() {
            super.start();
            Log.d(LOG_TAG, "start");
            mHandler = new RTHandler(MQTTActivePinger.class.getName(), mContext, getLooper(), true) {
                @Override
                public void handleMessageAwake(Message msg) {
                    if (msg == null) {
                        Log.e(LOG_TAG, "mHandler.handleMessage: received null message");
                        return;
                    }
                    Log.d(LOG_TAG, "mHandler.handleMessages: what=" + msg.what + " arg1=" + msg.arg1
                            + " arg2=" + msg.arg2 + " obj=" + msg.obj + " data=" + msg.getData());
                    // Non-positive "what" values are commands, positive ones are ping requests for a broker client
                    if (msg.what <= 0) {
                        switch (msg.what) {
                        case CMD_ENABLE:
                            handleEnable();
                            break;

                        case CMD_DISABLE:
                            handleDisable();
                            break;

                        case CMD_START:
                            // arg1 defaults to 0, so a command that carries no key is ignored.
                            if (msg.arg1 > 0) {
                                handleStart(msg.arg1);
                            }
                            break;

                        case CMD_STOP:
                            if (msg.arg1 > 0) {
                                handleStop(msg.arg1);
                            }
                            break;

                        default:
                            Log.e(LOG_TAG, "mHandler.handleMessage: command not supported");
                            break;
                        }
                    } else {
                        // Pings that arrive while disabled are dropped and not rescheduled, which
                        // ends their chains.
                        if (mRunning) {
                            handlePing(msg.what);
                        }
                    }

                }

                private void handleEnable() {
                    Log.d(LOG_TAG, "handleEnable:");
                    // Repeated enables do nothing. The first one clears the queue and pings every
                    // registered client at once, and each of those pings starts its own chain.
                    if (!mRunning) {
                        mRunning = true;
                        cleanup();
                        Set<Integer> bcIds = getBCIds();
                        for (int bcId : bcIds) {
                            handlePing(bcId);
                        }
                    }
                }

                private void handleDisable() {
                    Log.d(LOG_TAG, "handleDisable:");
                    if (mRunning) {
                        mRunning = false;
                        cleanup();
                    }
                }

                private void cleanup() {
                    Log.d(LOG_TAG, "cleanup:");
                    // This also drops commands queued behind the current one, such as START or
                    // STOP. On enable, the pings that follow cover every client still in the map,
                    // and clients already removed are no longer found.
                    mHandler.removeCallbacksAndMessages(null);
                    // Pings are scheduled as RT messages, so they need this separate removal
                    // besides the plain message queue.
                    mHandler.removeAllRTMessages();
                }

                private void handleStart(int bcIdHash) {
                    Log.d(LOG_TAG, "handleStart: bcIdHash=" + bcIdHash);
                    // Any pending ping for this key is cancelled first, so each client has at most
                    // one chain. The first ping is scheduled even while disabled; it is then
                    // dropped, and a later enable restarts the client.
                    cleanup(bcIdHash);
                    Message msg = mHandler.obtainMessage(bcIdHash);
                    mHandler.sendRTMessageDelayed(msg, START_DELAY * 1000l);
                    Log.d(LOG_TAG, "handleStart: initial ping rescheduled in " + START_DELAY + "s");
                }

                private void handleStop(int bcIdHash) {
                    Log.d(LOG_TAG, "handleStop: bcIdHash=" + bcIdHash);
                    cleanup(bcIdHash);
                }

                private void cleanup(int bcIdHash) {
                    Log.d(LOG_TAG, "cleanup: bcIdHash=" + bcIdHash);
                    mHandler.removeMessages(bcIdHash);
                    mHandler.removeRTMessages(bcIdHash);
                }

                private void handlePing(int bcIdHash) {
                    Log.d(LOG_TAG, "handlePing: bcIdHash=" + bcIdHash
                            + " bcCount=" + getBCCount() + " running=" + mRunning);
                    if (mRunning) {
                        BrokerClient bc = MQTTActivePinger.this.getBC(bcIdHash);
                        if (bc != null) {
                            // Example: a keep-alive of 180 passes 180 * 1000 = 180000 to
                            // sendRTMessageDelayed before this ping is sent. A value of 0 or less
                            // sends only this ping and ends the chain.
                            long delay = bc.getKeepAliveInterval();
                            if (delay > 0) {
                                Message msg = mHandler.obtainMessage(bcIdHash);
                                mHandler.sendRTMessageDelayed(msg, delay * 1000l);
                                Log.d(LOG_TAG, "handlePing: ping rescheduled in " + delay +"s");
                            }
                            bc.ping();
                            Log.d(LOG_TAG, "handlePing: ping sent");
                        } else {
                            // Nothing is rescheduled here, so this client's chain ends.
                            Log.d(LOG_TAG, "handlePing: ping not sent, stopping pinging");
                        }
                    }
                }
            };
        }

        /**
         * Synchronized with start, so a caller cannot read the handler while start is still
         * building it.
         */
        public synchronized Handler getHandler() {
            return mHandler;
        }

    }

}

/*
 * Stores and reads MQTT broker configurations (A2 bootstrap, analytics and command brokers)
 * through the MQTTSettings singleton, and turns stored records into per-device configs via
 * A2MQTTConfigurator. Writers take a static lock per broker group, while readers go straight to
 * the settings. checkAndAcquireA2AnalyticsBroker ties these together: it reads the stored
 * analytics broker and, only when none is stored, builds a BrokerClientInfo, asks
 * A2MQTTConfigurator to acquire one and saves the result. Helpers validate a configuration and
 * fill in defaults, hash a device ID and take the tail of a string. A private singleton holds
 * retry and delay state for acquisition attempts.
 */
package com.samsung.dct.sta.reporting.mqtt;

import android.content.Context;
import android.os.AsyncTask;

import com.samsung.dct.sta.reporting.transportclient.brokerclient.BrokerClientInfo;
import com.samsung.dct.sta.storage.mqtt.MQTTConfiguration;
import com.samsung.dct.sta.storage.mqtt.MQTTSettings;
import com.samsung.dct.sta.utils.HashingUtils;
import com.samsung.dct.sta.utils.Log;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

/**
 * All members are static and every stored value lives in MQTTSettings, so the locks below only
 * serialise writes made through these methods inside this process.
 */
public class MQTTConfigUtils {

    // Logging
    private static final String TAG = "MQTTConfigUtils";


    // Default Device Hash
    public static final String DEFAULT_DEVICE_HASH = "InvalidDeviceHash";


    // Stored Broker configuration accessor class synchronizers
    private final static Object mSyncA1BtB = new Object();
    private final static Object mSyncA1AnB = new Object();
    /**
     * Guards the A2 bootstrap write.
     */
    private final static Object mSyncA2BtB = new Object();
    /**
     * Guards writes of the A2 analytics, command and default command records and the whole
     * check-and-acquire sequence, so these writes never interleave with each other.
     */
    private final static Object mSyncA2AnB = new Object();

    // Connection timeout
    private static final int CONNECTION_TIMEOUT = 10;

    // KeepAlive interval
    private static final int KEEP_ALIVE_INTERVAL = 60;


    // Methods - Stored Broker Configurations - A2 Bootstrap Broker
    public static MQTTConfiguration getA2BootstrapBroker(Context context) {
        // Instantiate settings
        MQTTSettings settings = MQTTSettings.getInstance(context);

        // Get A2 Bootstrap Broker
        MQTTConfiguration config = settings.getSetting(MQTTSettings.ITEM.A2_BOOTSTRAP);
        Log.d(TAG, "Got A2 bootstrap broker configuration - " + config);

        return config;
    }

    public static boolean setA2BootstrapBroker(Context context, MQTTConfiguration broker) {
        // Locking keeps two concurrent bootstrap writes from interleaving; getA2BootstrapBroker
        // reads without taking this lock.
        synchronized (mSyncA2BtB) {
            boolean isSet = false;

            // Instantiate settings
            MQTTSettings settings = MQTTSettings.getInstance(context);

            // Set A2 bootstrap broker
            isSet = settings.setSetting(MQTTSettings.ITEM.A2_BOOTSTRAP,
                    broker);
            Log.d(TAG, "A2 bootstrap broker set " + isSet);

            return isSet;
        }
    }

    // Methods - Stored Broker Configurations - A2 Analytics Broker
    public static MQTTConfiguration getA2AnalyticsBroker(Context context) {
        // Instantiate settings
        MQTTSettings settings = MQTTSettings.getInstance(context);

        // Get A2 Analytics Broker
        MQTTConfiguration config = settings.getSetting(MQTTSettings.ITEM.A2_ANALYTICS);
        Log.d(TAG, "Got A2 analytics broker configuration - " + config);

        return config;
    }


    /**
     * Unlike the one-argument overload, which returns the stored record as is, this passes the
     * stored record, possibly null, unchecked to A2MQTTConfigurator to build the device-specific
     * analytics config.
     */
    public static MQTTConfiguration getA2AnalyticsBroker(Context context, String deviceID) {
        // Instantiate settings
        MQTTSettings settings = MQTTSettings.getInstance(context);

        // Get A2 Analytics Broker
        MQTTConfiguration analyticsConfig = settings.getSetting(MQTTSettings.ITEM.A2_ANALYTICS);
        Log.d(TAG, "Got A2 analytics broker configuration - " + analyticsConfig);

        return A2MQTTConfigurator.generateAnalyticsConfig(analyticsConfig, deviceID);
    }



    public static boolean setA2AnalyticsBroker(Context context, MQTTConfiguration broker) {
        synchronized (mSyncA2AnB) {
            boolean isSet = false;

            // Instantiate settings
            MQTTSettings settings = MQTTSettings.getInstance(context);

            // Set A2 analytics broker
            isSet = settings.setSetting(MQTTSettings.ITEM.A2_ANALYTICS,
                    broker);
            Log.d(TAG, "A2 analytics broker configuration set " + isSet);

            return isSet;
        }
    }

    /**
     * Runs under the same lock as checkAndAcquireA2AnalyticsBroker, so a clear cannot land in the
     * middle of an acquisition; the next check-and-acquire call then finds the slot empty and
     * acquires afresh.
     */
    public static boolean clearA2AnalyticsBroker(Context context) {
        synchronized (mSyncA2AnB) {
            boolean isCleared = false;

            // Instantiate settings
            MQTTSettings settings = MQTTSettings.getInstance(context);

            // Clear A2 Analytics Broker
            isCleared = settings.clearSetting(MQTTSettings.ITEM.A2_ANALYTICS);
            Log.d(TAG, "A2 analytics broker configuration cleared " + isCleared);

            return isCleared;
        }
    }

    // Methods - Stored MQTT Configurations - A2 Command Broker
    public static MQTTConfiguration getA2CommandBroker(Context context) {
        // Instantiate settings
        MQTTSettings settings = MQTTSettings.getInstance(context);

        // Get A2 Command Broker
        MQTTConfiguration config = settings.getSetting(MQTTSettings.ITEM.A2_COMMAND);
        Log.d(TAG, "Got A2 command broker configuration - " + config);

        return config;
    }

    public static boolean setA2CommandBroker(Context context, MQTTConfiguration broker) {
        // Takes the analytics lock, so command writes are serialised with analytics writes and
        // with checkAndAcquireA2AnalyticsBroker.
        synchronized (mSyncA2AnB) {
            boolean isSet = false;

            // Instantiate settings
            MQTTSettings settings = MQTTSettings.getInstance(context);

            // Set A2 command broker
            isSet = settings.setSetting(MQTTSettings.ITEM.A2_COMMAND,
                    broker);
            Log.d(TAG, "A2 command broker configuration set " + isSet);

            return isSet;
        }
    }

    /**
     * Stores the template record that updateA2CommandServer reads back and saves, with a new
     * server, as the active command broker.
     */
    public static boolean setA2DefaultCommandBroker(Context context, MQTTConfiguration broker) {
        synchronized (mSyncA2AnB) {
            boolean isSet = false;

            // Instantiate settings
            MQTTSettings settings = MQTTSettings.getInstance(context);

            // Set A2 default command broker
            isSet = settings.setSetting(MQTTSettings.ITEM.A2_COMMANDDEFAULT,
                    broker);
            Log.d(TAG, "A2 command broker configuration set " + isSet);

            return isSet;
        }
    }

    /**
     * Builds the active command broker from the stored default by replacing only its server.
     * Returns false when no default is stored or brokerServer is null; otherwise it returns
     * whatever setA2CommandBroker reports.
     */
    public static boolean updateA2CommandServer(Context context, String brokerServer) {
        // Instantiate settings
        MQTTSettings settings = MQTTSettings.getInstance(context);

        // Get A2 command default MQTT
        MQTTConfiguration brokerConfig = settings.getSetting(MQTTSettings.ITEM.A2_COMMANDDEFAULT);
        if (brokerConfig == null || brokerServer == null) {
            return false;
        }
        brokerConfig.setServer(brokerServer);

        // Set A2 command MQTT
        return setA2CommandBroker(context, brokerConfig);
    }

    /**
     * Passes the stored command record, possibly null, unchecked to A2MQTTConfigurator to derive
     * the device-specific command config.
     */
    public static MQTTConfiguration getA2CommandBroker(Context context, String deviceID) {
        // Instantiate settings
        MQTTSettings settings = MQTTSettings.getInstance(context);

        // Get A2 Command Broker
        MQTTConfiguration commandConfig = settings.getSetting(MQTTSettings.ITEM.A2_COMMAND);
        Log.d(TAG, "Got A2 command broker configuration - " + commandConfig);

        return A2MQTTConfigurator.generateCommandConfig(commandConfig, deviceID);
    }

    // Check and acquire A2 broker
    public static boolean checkAndAcquireA2AnalyticsBroker(Context context,
                                                           MQTTBrokerInfo brokerInfo, String clientID, String deviceID) {
        // The lock is held across read, acquisition and store, so two callers cannot both see an
        // empty slot and acquire twice. The nested setA2AnalyticsBroker call takes the same
        // monitor again, which Java allows because monitors are reentrant. The whole acquisition
        // runs inside the lock, so other analytics and command writes block until it returns.
        synchronized (mSyncA2AnB) {
            boolean isSet = false;

            // Check Context is set
            if (context == null) {
                // Failure - config has not been set
                return isSet;
            }

            // Check stored analytics broker
            MQTTConfiguration a2Config = getA2AnalyticsBroker(context);
            // An already stored broker counts as success and skips acquisition entirely, so true
            // does not mean a new broker was fetched.
            isSet = (a2Config != null);
            Log.d(TAG, "A2 analytics broker already set " + isSet);

            // If brokerInfo, clientID or deviceID is null, isSet stays false and the method
            // reports failure without raising an error.
            if (!isSet) {
                // Check BrokerInfo
                if (brokerInfo != null && clientID != null && deviceID != null) {
                    // Acquire A2 analytics broker
                    //   1) Prepare BrokerClientInfo
                    String persistentPath = null;
                    // The persistence path is a subfolder of the app's files directory named after
                    // this class. If canonicalising it throws, the path stays null and is handed
                    // to BrokerClientInfo as null.
                    try {
                        persistentPath = new File(context.getFilesDir(),
                                MQTTConfigUtils.class.getSimpleName()).getCanonicalPath();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    BrokerClientInfo brokerClientInfo = new BrokerClientInfo(clientID,
                            CONNECTION_TIMEOUT, KEEP_ALIVE_INTERVAL, persistentPath, null);

                    //    2) Acquire analytics configuration
                    MQTTConfiguration acquiredConfig = A2MQTTConfigurator.acquireAnalyticsConfig(
                            brokerClientInfo, brokerInfo.getConnectionInfo(), brokerInfo.getTopic(),
                            deviceID);
                    isSet = (acquiredConfig != null);
                    Log.d(TAG, "A2 analytics broker acquired " + isSet);
                    // Only a non-null acquired config is saved. The result then reflects whether
                    // saving succeeded, so a broker that was fetched but not stored still yields
                    // false.
                    if (isSet) {
                        // Set acquired A2 analytics broker
                        isSet = setA2AnalyticsBroker(context, acquiredConfig);
                        Log.d(TAG, "A2 analytics broker set " + isSet);
                    }
                }
            }

            return isSet;
        }
    }


    // Methods - Generate Device ID Hash
    public static String generateDeviceIDHash(String deviceID) {
        // Returns the hex encoding of the digest from HashingUtils.stringSHA2_256. It falls back
        // to DEFAULT_DEVICE_HASH when hashing returns null or the hex string is null or empty, so
        // callers get a non-null string either way.
        String deviceIDHash = DEFAULT_DEVICE_HASH;
        byte[] deviceIDHashRaw = HashingUtils.stringSHA2_256(deviceID);
        if (deviceIDHashRaw != null) {
            String genDeviceIDHash = HashingUtils.encodeHexString(deviceIDHashRaw);
            if (genDeviceIDHash != null && !genDeviceIDHash.isEmpty()) {
                deviceIDHash = genDeviceIDHash;
            }
        }
        return deviceIDHash;
    }



    // Methods - MQTTConfiguration validation & enhancement
    public static MQTTConfiguration enhanceMQTTConfiguration(MQTTConfiguration config,
                                                             Integer encryptionDefault,
                                                             String topicDefault,
                                                             Integer qosDefault,
                                                             String encodingDefault,
                                                             Integer deflatedDefault,
                                                             String granularityDefault) {
        // Returns null for any rejected input: a null config, a null or empty server, a null or
        // non-positive port, or exactly one of username and password present.
        MQTTConfiguration configuration = null;

        if (config == null) {
            return configuration;
        }

        if (config.getServer() == null || config.getServer().isEmpty()) {
            return configuration;
        }

        if (config.getPort() == null || config.getPort() <= 0) {
            return configuration;
        }

        // Empty credential strings are turned into null, so the pairing check below treats empty
        // and absent alike; for example, username "u" with password "" is rejected.
        String username = null;
        if (config.getUsername() != null && !config.getUsername().isEmpty()) {
            username = config.getUsername();
        }

        String password = null;
        if (config.getPassword() != null && !config.getPassword().isEmpty()) {
            password = config.getPassword();
        }

        if ((username == null && password != null) || (username != null && password == null)) {
            return configuration;
        }

        // Encryption accepts only 0 or 1. Any other stored value, such as 2, falls back to
        // encryptionDefault, and that default is used without being checked.
        Integer encryption = encryptionDefault;
        if (config.getEncryption() != null && (config.getEncryption() == 0 || config.getEncryption() == 1)) {
            encryption = config.getEncryption();
        }

        String topic = topicDefault;
        if (config.getTopic() != null && !config.getTopic().isEmpty()) {
            topic = config.getTopic();
        }

        Integer qos = qosDefault;
        String encoding = encodingDefault;
        Integer deflated = deflatedDefault;
        String granularity = granularityDefault;
        // When all four payload fields are absent, the defaults are used as passed. Otherwise each
        // field is checked on its own, and an invalid one falls back to its default without
        // affecting the others.
        if (!(config.getQos() == null && config.getEncoding() == null && config.getDeflated() == null && config.getGranularity() == null)) {
            // QoS is kept only for 0, 1 or 2. Anything else keeps qosDefault.
            if (config.getQos() != null && (config.getQos() == 0 || config.getQos() == 1 || config.getQos() == 2)) {
                qos = config.getQos();
            }
            // Encoding is matched case-insensitively against the BASE64 name and stored
            // lowercased, so "Base64" becomes "base64". Any other encoding keeps encodingDefault.
            // toLowerCase here uses the default locale.
            if (config.getEncoding() != null && config.getEncoding().toLowerCase().equals(AnalyticsPayloadInfo.PAYLOAD_ENCODING_TYPE.BASE64.toString().toLowerCase())) {
                encoding = config.getEncoding().toLowerCase();
            }
            if (config.getDeflated() != null && (config.getDeflated() == 0 || config.getDeflated() == 1)) {
                deflated = config.getDeflated();
            }
            // Granularity must match SINGLE or MULTIPLE ignoring case and is stored lowercased;
            // the defaults passed in are used exactly as given, without lowercasing.
            if (config.getGranularity() != null && (config.getGranularity().toLowerCase().equals(AnalyticsPayloadInfo.PAYLOAD_GRANULARITY_TYPE.SINGLE.toString().toLowerCase()) || config.getGranularity().toLowerCase().equals(AnalyticsPayloadInfo.PAYLOAD_GRANULARITY_TYPE.MULTIPLE.toString().toLowerCase()))) {
                granularity = config.getGranularity().toLowerCase();
            }
        }

        // A new object is built from the checked values, and the passed config is not modified
        // here.
        configuration = new MQTTConfiguration(config.getServer(), config.getPort(), username,
                password, encryption, topic, qos, encoding, deflated, granularity);

        return configuration;
    }


    // Capture tail data
    public static final String getTail(String text, int length) {
        // Returns the last length characters, or the whole text when it is shorter. For example,
        // "abcdef" with 4 gives start 2 and "cdef"; with 10, start is clamped from -4 to 0. Null
        // text gives "". A negative length makes start exceed text.length(), and substring then
        // throws StringIndexOutOfBoundsException.
        String result = "";
        if (text != null) {
            int start = text.length() - length;
            if (start < 0) {
                start = 0;
            }
            result = text.substring(start);
        }
        return result;
    }


    /**
     * Holds one acquisition request (context, broker info, client and device IDs) with its retry
     * schedule and a gate, canAcquire, that DelayTask reopens after a wait. getInstance reuses the
     * single instance only while every argument matches.
     */
    private static class A1_Acquirer {
        // Singleton
        private static A1_Acquirer gAcquirer = null;

        // Context
        private final Context context;

        // A1 broker info
        private final MQTTBrokerInfo brokerInfo;

        // Bootstrap request material
        private final String clientID;
        private final String deviceID;

        /**
         * Iterator of retry delays, where each call of next yields the wait before the following
         * attempt.
         */
        private class DefaultBoundedRetryPattern implements Iterator<Integer> {
            // Acquisition attempts
            private int nextRetry = 0;

            // Supported number of attempts
            private int maxRetryNo;
            private int maxActiveRetryNo;
            private int retryDelayUnit;

            public DefaultBoundedRetryPattern(int maxRetryNo, int maxActiveRetryNo, int retryDelayUnit) {
                // Instantiate retry pattern from parameters
                this.maxRetryNo = maxRetryNo;
                this.maxActiveRetryNo = maxActiveRetryNo;
                this.retryDelayUnit = retryDelayUnit;
            }

            @Override
            public boolean hasNext() {
                // A non-positive maxRetryNo means no limit, so hasNext stays true forever;
                // otherwise exactly maxRetryNo calls of next return a value.
                return maxRetryNo <= 0 || (maxRetryNo > 0 && nextRetry < maxRetryNo);
            }

            @Override
            public Integer next() {
                if (!hasNext()) {
                    // Returns null rather than throwing NoSuchElementException once the sequence
                    // is exhausted, so callers must check for null.
                    return null;
                } else {
                    // The delay grows linearly with the attempt number and is capped at
                    // maxActiveRetryNo steps. For example, maxRetryNo 5, maxActiveRetryNo 3 and
                    // unit 1000 yield 1000, 2000, 3000, 3000, 3000, then null. A non-positive unit
                    // gives 0 every time, and maxActiveRetryNo 0 makes crtRetry -1, so every delay
                    // is 0.
                    int crtRetry = nextRetry;
                    if (crtRetry >= this.maxActiveRetryNo) {
                        crtRetry = this.maxActiveRetryNo - 1;
                    }

                    ++nextRetry;

                    return (retryDelayUnit <= 0 ? 0 : (crtRetry + 1) * retryDelayUnit);
                }
            }

            /**
             * Does nothing and does not throw; the retry count only advances through next.
             */
            @Override
            public void remove() {
            }
        }

        /**
         * Created in the constructor, so a replaced singleton starts its retry count from zero.
         */
        private DefaultBoundedRetryPattern retryPattern = null;

        // Delay task - async task will do delay
        private class DelayTask extends AsyncTask<Void, Void, Void> {
            /**
             * Wait length in milliseconds, passed straight to Thread.sleep.
             */
            private long duration;

            public DelayTask(long duration) {
                super();
                this.duration = duration;
                Log.d(TAG, "DelayTask for " + duration + "msecs");
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // Sleeps on AsyncTask's background thread. An interrupt ends the wait early
                    // and is swallowed, so onPostExecute still runs and reopens the gate.
                    Thread.sleep(duration);
                } catch (InterruptedException e) {
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                // onPostExecute runs on the main thread, so the flag is written under
                // canAcquireLock for any thread that reads it with the same lock.
                synchronized (canAcquireLock) {
                    canAcquire = true;
                    Log.d(TAG, "TOck");
                }
            }
        }

        private DelayTask timer = null;

        private final int maxRetryNo;
        private final int maxActiveRetryNo;
        private final int retryDelayUnit;

        /**
         * Gate for starting an acquisition; the constructor sets it to true, and each finished
         * DelayTask sets it back to true.
         */
        private boolean canAcquire = true;
        private final Object canAcquireLock = new Object();

        // Private constructor
        private A1_Acquirer(Context context, MQTTBrokerInfo brokerInfo, String clientID,
                            String deviceID, int maxRetryNo, int maxActiveRetryNo, int retryDelayUnit) {
            // Instantiate request arguments from parameters
            this.context = context;
            this.brokerInfo = brokerInfo;
            this.clientID = clientID;
            this.deviceID = deviceID;
            this.maxRetryNo = maxRetryNo;
            this.maxActiveRetryNo = maxActiveRetryNo;
            this.retryDelayUnit = retryDelayUnit;

            this.retryPattern = new DefaultBoundedRetryPattern(this.maxRetryNo,
                    this.maxActiveRetryNo, this.retryDelayUnit);

            this.timer = null;
            this.canAcquire = true;
        }

        public static A1_Acquirer getInstance(Context context, MQTTBrokerInfo brokerInfo,
                                              String clientID, String deviceID, int maxRetryNo,
                                              int maxActiveRetryNo, int retryDelayUnit) {
            // The instance is rebuilt, with fresh retry state and an open gate, whenever any
            // argument differs from the stored one. Identical arguments return the existing
            // instance, so its retry progress carries over.
            if ((gAcquirer == null) || (!gAcquirer.checkIdentical(context, brokerInfo, clientID,
                    deviceID, maxRetryNo, maxActiveRetryNo, retryDelayUnit))) {
                gAcquirer = new A1_Acquirer(context, brokerInfo, clientID, deviceID, maxRetryNo,
                        maxActiveRetryNo, retryDelayUnit);
            }
            return gAcquirer;
        }

        private boolean checkIdentical(Context context, MQTTBrokerInfo brokerInfo, String clientID,
                                       String deviceID, int maxRetryNo, int maxActiveRetryNo, int retryDelayUnit) {
            // Null-safe field-by-field comparison: two nulls match, a null against a non-null does
            // not, and otherwise equals decides. The three int settings must match exactly.
            return (((this.context == null && context == null) ||
                    (this.context != null && context != null && this.context.equals(context))) &&
                    ((this.brokerInfo == null && brokerInfo == null) ||
                            (this.brokerInfo != null && brokerInfo != null && this.brokerInfo.equals(brokerInfo))) &&
                    ((this.clientID == null && clientID == null) ||
                            (this.clientID != null && clientID != null && this.clientID.equals(clientID))) &&
                    ((this.deviceID == null && deviceID == null) ||
                            (this.deviceID != null && deviceID != null && this.deviceID.equals(deviceID))) &&
                    (this.maxRetryNo == maxRetryNo && this.maxActiveRetryNo == maxActiveRetryNo &&
                            this.retryDelayUnit == retryDelayUnit));
        }

    }

}

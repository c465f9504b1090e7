/*
 * Fetches an MQTT analytics configuration in the "configuration-analytics-2.0" JSON format by
 * supplying the topic, request and parsing steps that the MQTTConfigurator base class declares.
 * The static acquireAnalyticsConfig overloads create a fresh instance for each call and delegate
 * to the inherited acquireConfigurationHelper. Because both overloads are static synchronized on
 * the class, only one acquisition runs at a time. The input topic and the request payload are both
 * keyed on the hash of the client ID, and parseConfiguration turns the JSON reply into an
 * MQTTConfiguration or null. generateCommandConfig and generateAnalyticsConfig derive further
 * configurations from an acquired one, reusing its server, port, credentials and encryption and
 * replacing only the topic and QoS.
 */
package com.samsung.dct.sta.reporting.mqtt;

import android.os.Build;

import com.samsung.dct.sta.reporting.transportclient.brokerclient.BrokerClientInfo;
import com.samsung.dct.sta.reporting.transportclient.brokerclient.ConnectionInfo;
import com.samsung.dct.sta.storage.RMSettings;
import com.samsung.dct.sta.storage.mqtt.MQTTConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

public class A2MQTTConfigurator extends MQTTConfigurator {

    private static final String LOG_TAG = "A2MQTTConfigurator";

    /**
     * Default for the first wait interval, used by the four-argument acquireAnalyticsConfig.
     */
    private static final int STD_WAIT_INTERVAL = 4000;

    /**
     * Default for the second wait interval, used by the four-argument acquireAnalyticsConfig.
     */
    private static final int REC_WAIT_INTERVAL = 20000;

    /**
     * A2 MQTT configurator constructor
     */
    private A2MQTTConfigurator() { 
    }

    /**
     * Acquires the analytics configuration using the default wait intervals.
     * 
     * @param bcInfo - BrokerClientInfo of the broker.
     * 
     * @param conInfo - connection information.
     * 
     * @param configTopic - topic the configuration is requested on.
     * 
     * @param clientID - Device Unique ID.
     * 
     * @return The retrieved {@link MQTTConfiguration} or null if retrieval didn't succeed.
     * 
     * @see ConnectionInfo
     * @see MQTTConfiguration
     */
    public static synchronized MQTTConfiguration acquireAnalyticsConfig(final BrokerClientInfo bcInfo,
            final ConnectionInfo conInfo, final String configTopic,
            final String clientID) {

        // Supplies the defaults 4000 and 20000 to the six-argument overload; both overloads share
        // the class lock.
        return A2MQTTConfigurator
                .acquireAnalyticsConfig(bcInfo, conInfo,
                        configTopic, clientID, STD_WAIT_INTERVAL, REC_WAIT_INTERVAL);
    }
    
    public static synchronized MQTTConfiguration acquireAnalyticsConfig(final BrokerClientInfo bcInfo,
            final ConnectionInfo conInfo, final String configTopic, final String clientID,
            final int stdWaitInterval, final int recWaitInterval) {
        
        // A new instance per call means no instance state carries over between acquisitions; only
        // the overridden hooks differ from the base class.
        A2MQTTConfigurator mqttConf = new A2MQTTConfigurator();
        
        return mqttConf.acquireConfigurationHelper(bcInfo, conInfo, configTopic, clientID, stdWaitInterval, recWaitInterval);
    }

    /**
     * Generates the command configuration from the analytics configuration.
     * 
     * @param analyticsConfig - analytics configuration providing the connection settings.
     * 
     * @param clientID - Device Unique ID.
     * 
     * @return the command configuration, or null if either parameter is null.
     */
    public static MQTTConfiguration generateCommandConfig(final MQTTConfiguration analyticsConfig,
            final String clientID) {

        // Both inputs are required because the connection fields are copied and the client ID is
        // hashed.
        if (analyticsConfig == null || clientID == null) {
            return null;
        }
        // The payload topic is a comma-separated list of three topics: the channel setting, the
        // channel with the device model appended, and the device ID hash. For example, channel
        // "ch" on model "M1" gives "ch,ch/M1,<hash>".
        String payloadTopic = RMSettings.getInstance().getSetting("channel") +
            "," + RMSettings.getInstance().getSetting("channel") + "/" + Build.MODEL + "," +
                MQTTConfigUtils.generateDeviceIDHash(clientID);
        
        // QoS is fixed at 1, and encoding, deflated and granularity are left null rather than
        // copied from analyticsConfig.
        return new MQTTConfiguration(analyticsConfig.getServer(), analyticsConfig.getPort(),
                analyticsConfig.getUsername(), analyticsConfig.getPassword(),
                analyticsConfig.getEncryption(),
                payloadTopic, 1, null, null, null);
    }
    
    public static MQTTConfiguration generateAnalyticsConfig(final MQTTConfiguration analyticsConfig,
            final String clientID) {

        if (analyticsConfig == null || clientID == null) {
            return null;
        }
        // Unlike the command configuration, the topic here is only the device ID hash, which is
        // the same value createInputTopic returns.
        String payloadTopic = MQTTConfigUtils.generateDeviceIDHash(clientID);
        
        return new MQTTConfiguration(analyticsConfig.getServer(), analyticsConfig.getPort(),
                analyticsConfig.getUsername(), analyticsConfig.getPassword(),
                analyticsConfig.getEncryption(),
                payloadTopic, 1, null, null, null);
    }

    /**
     * Generates the input topic from the device ID hash.
     * 
     * @see MQTTConfigurator#createInputTopic(String)
     */
    protected String createInputTopic(final String clientID) {

        // Same value used as the request prefix in createConfigRequest, so the request and the
        // input topic are keyed alike.
        return MQTTConfigUtils.generateDeviceIDHash(clientID);
    }

    /**
     * Generates a payload to ask for configuration.
     * 
     * @see MQTTConfigurator#createConfigRequest(String)
     */
    protected String createConfigRequest(final String clientID) {

        String prefixRequest = MQTTConfigUtils.generateDeviceIDHash(clientID) + "|";
        String suffixRequest = "";
        // CONFIGURATION.TAG is sent as the requested configuration name and is also the top-level
        // key that parseConfiguration expects in the reply.
        String coreRequest = "{\"configuration\" : \"" + CONFIGURATION.TAG + "\"}";

        // With an empty suffix the request has the form "<hash>|{"configuration" :
        // "configuration-analytics-2.0"}".
        return prefixRequest + coreRequest + suffixRequest;
    }

    /**
     * Parses the payload and extracts MQTT configuration information.
     * 
     * @see MQTTConfigurator#parseConfiguration(String)
     */
    protected MQTTConfiguration parseConfiguration(final String configurationPayload) {

        MQTTConfiguration mqttConf = null;

        try {
            // Malformed JSON throws JSONException here, which is caught below and makes the method
            // return null.
            JSONObject jsonObj = new JSONObject(configurationPayload);
            JSONObject jsonCFG = jsonObj.getJSONObject(CONFIGURATION.TAG);
            if (jsonCFG != null) {

                // getJSONObject throws JSONException when a section is absent, so all three
                // sections must be present in the reply.
                JSONObject jsonCONNECTION = jsonCFG.getJSONObject(CONFIGURATION.CONNECTION.TAG);
                JSONObject jsonSECURITY = jsonCFG.getJSONObject(CONFIGURATION.SECURITY.TAG);
                JSONObject jsonPAYLOAD = jsonCFG.getJSONObject(CONFIGURATION.PAYLOAD.TAG);

                String server = null;
                Integer port = null;
                String topic = null;
                Integer qos = null;
                if (jsonCONNECTION != null) {
                    // Every connection and security field is read with a getter that throws when
                    // the key is missing, so each of them is mandatory.
                    server = jsonCONNECTION.getString(CONFIGURATION.CONNECTION.SERVER_TAG);
                    port = jsonCONNECTION.getInt(CONFIGURATION.CONNECTION.PORT_TAG);
                    topic = jsonCONNECTION.getString(CONFIGURATION.CONNECTION.TOPIC_TAG);
                    qos = jsonCONNECTION.getInt(CONFIGURATION.CONNECTION.QOS_TAG);
                }

                String username = null;
                String password = null;
                Integer ssl = null;
                if (jsonSECURITY != null) {
                    username = jsonSECURITY.getString(CONFIGURATION.SECURITY.USERNAME_TAG);
                    password = jsonSECURITY.getString(CONFIGURATION.SECURITY.PASSWORD_TAG);
                    // The boolean flag is stored as an Integer: true becomes 1, false becomes 0,
                    // and the same mapping is used for deflated.
                    ssl = jsonSECURITY.getBoolean(CONFIGURATION.SECURITY.SSL_TAG) ? 1 : 0;
                }

                String encoding = null;
                Integer deflated = null;
                String granularity = null;
                if (jsonPAYLOAD != null) {
                    encoding = jsonPAYLOAD.getString(CONFIGURATION.PAYLOAD.ENCODING.TAG);
                    if (encoding != null) {
                        // Lower-cased so that, for example, "JSON" and "json" yield the same
                        // encoding value.
                        encoding = encoding.toLowerCase();
                    }
                    deflated = jsonPAYLOAD.getBoolean(CONFIGURATION.PAYLOAD.DEFLATED_TAG) ? 1 : 0;
                    granularity = jsonPAYLOAD.optString(CONFIGURATION.PAYLOAD.GRANULARITY.TAG, null);
                }

                // The constructor takes its arguments in this order: server, port, username,
                // password, ssl, topic, qos, encoding, deflated, granularity. Granularity is
                // optional and stays null when the payload section has none.
                mqttConf = new MQTTConfiguration(server, port, username, password,
                        ssl,
                        topic, qos, encoding, deflated, granularity);
            }

        } catch (JSONException je) {

            // Any parse failure, including one after some fields were read, leaves mqttConf null,
            // so callers get null rather than a partly filled configuration.
            je.printStackTrace();
        }

        return mqttConf;
    }

    /**
     * A class containing configuration relative json fields.
     */
    private static final class CONFIGURATION {
        /**
         * Top-level reply key and requested configuration name; changing it affects both
         * createConfigRequest and parseConfiguration.
         */
        public static final String TAG = "configuration-analytics-2.0";

        public static final class CONNECTION {
            public static final String TAG = "connection";
            public static final String SERVER_TAG = "server";
            public static final String PORT_TAG = "port";
            public static final String TOPIC_TAG = "topic";
            public static final String QOS_TAG = "qos";
        }

        public static final class SECURITY {
            public static final String TAG = "security";
            public static final String USERNAME_TAG = "username";
            public static final String PASSWORD_TAG = "password";
            public static final String SSL_TAG = "ssl";
        }

        public static final class PAYLOAD {
            public static final String TAG = "payload";
            public static final String DEFLATED_TAG = "deflated";

            public static final class ENCODING {
                public static final String TAG = "encoding";
            }

            public static final class GRANULARITY {
                public static final String TAG = "granularity";
            }
        }
    }
}

/*
 * Holds one broker setup: connection details, a topic and payload settings. It is either given
 * directly or parsed from a stored MQTTConfiguration, and toMQTTConfiguration writes it back in
 * that stored form. Integer flags become booleans and strings become enum constants, matched
 * regardless of letter case. A missing or unrecognized required value leaves its whole group null
 * instead of half filled. Equality is by value and null-safe, so two setups read from the same
 * configuration compare equal.
 */
package com.samsung.dct.sta.reporting.mqtt;

import com.samsung.dct.sta.reporting.transportclient.brokerclient.ConnectionInfo;
import com.samsung.dct.sta.storage.mqtt.MQTTConfiguration;

public class MQTTBrokerInfo {

    private ConnectionInfo connectionInfo;
    private String topic;
    private AnalyticsPayloadInfo analyticsPayloadInfo;

    /**
     * Values are stored as given, with no null checks.
     */
    public MQTTBrokerInfo(ConnectionInfo connectionInfo, String topic,
            AnalyticsPayloadInfo analyticsPayloadInfo) {
        this.connectionInfo = connectionInfo;
        this.topic = topic;
        this.analyticsPayloadInfo = analyticsPayloadInfo;
    }

    public MQTTBrokerInfo(MQTTConfiguration mqttConfiguration) {
        // Connection info
        String server = mqttConfiguration.getServer();
        // Username and password may be null; connection info needs only server, port and the
        // encryption flag.
        Integer port = mqttConfiguration.getPort();
        String username = mqttConfiguration.getUsername();
        String password = mqttConfiguration.getPassword();
        // 1 means true and 0 means false. Any other value leaves this null, and then no
        // connection info is built.
        Boolean encryption = null;
        if (mqttConfiguration.getEncryption() != null) {
            if (mqttConfiguration.getEncryption() == 1) {
                encryption = true;
            }
            if (mqttConfiguration.getEncryption() == 0) {
                encryption = false;
            }
        }

        // Analytics payload info
        Integer qos = mqttConfiguration.getQos();
        AnalyticsPayloadInfo.PAYLOAD_ENCODING_TYPE encoding = null;
        // Matches "base64" in any letter case, such as "Base64". Any other value leaves encoding
        // null, which payload info still accepts.
        if (mqttConfiguration.getEncoding() != null &&
                mqttConfiguration.getEncoding().toLowerCase().equals(
                        AnalyticsPayloadInfo.PAYLOAD_ENCODING_TYPE.BASE64.toString().toLowerCase())) {
            encoding = AnalyticsPayloadInfo.PAYLOAD_ENCODING_TYPE.BASE64;
        }

        Boolean deflated = null;
        if (mqttConfiguration.getDeflated() != null) {
            // Same mapping as encryption: 1 gives true, 0 gives false, any other value leaves it
            // null.
            if (mqttConfiguration.getDeflated() == 1) {
                deflated = true;
            }
            if (mqttConfiguration.getDeflated() == 0) {
                deflated = false;
            }
        }

        AnalyticsPayloadInfo.PAYLOAD_GRANULARITY_TYPE granularity = null;
        if (mqttConfiguration.getGranularity() != null) {
            // The two checks cannot both match. A value other than single or multiple leaves
            // granularity null and so drops the payload info.
            if (mqttConfiguration.getGranularity().toLowerCase().equals(
                    AnalyticsPayloadInfo.PAYLOAD_GRANULARITY_TYPE.SINGLE.toString().toLowerCase())) {
                granularity = AnalyticsPayloadInfo.PAYLOAD_GRANULARITY_TYPE.SINGLE;
            }
            if (mqttConfiguration.getGranularity().toLowerCase().equals(
                    AnalyticsPayloadInfo.PAYLOAD_GRANULARITY_TYPE.MULTIPLE.toString().toLowerCase())) {
                granularity = AnalyticsPayloadInfo.PAYLOAD_GRANULARITY_TYPE.MULTIPLE;
            }
        }

        this.connectionInfo = null;
        this.topic = null;
        this.analyticsPayloadInfo = null;

        if (server != null && port != null && encryption != null) {
            this.connectionInfo = new ConnectionInfo(server, port, username, password, encryption);
        }

        // The topic is copied as is, even when the other groups are null.
        this.topic = mqttConfiguration.getTopic();

        // Payload info needs only its own fields; encryption is not one of them.
        if (qos != null && deflated != null && granularity != null) {
            this.analyticsPayloadInfo = new AnalyticsPayloadInfo(qos, encoding, deflated, granularity);
        }
    }

    public ConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }

    public String getTopic() {
        return topic;
    }

    public AnalyticsPayloadInfo getAnalyticsPayloadInfo() {
        return analyticsPayloadInfo;
    }

    public MQTTConfiguration toMQTTConfiguration() {
        // Fields of a null group stay null. For example, a configuration with encryption 2 reads
        // back with server, port, username, password and encryption all null.
        String server = null;
        Integer port = null;
        String username = null;
        String password = null;
        Integer encryption = null;
        if (connectionInfo != null) {
            server = connectionInfo.getServer();
            port = connectionInfo.getPort();
            username = connectionInfo.getUsername();
            password = connectionInfo.getPassword();
            encryption = connectionInfo.isEncryption()? 1 : 0;
        }

        Integer qos = null;
        String encoding = null;
        Integer deflated = null;
        String granularity = null;
        if (analyticsPayloadInfo != null) {
            qos = analyticsPayloadInfo.getQos();
            if (analyticsPayloadInfo.getEncoding() != null) {
                // Enums are written in lowercase, the form the parsing constructor accepts back,
                // so BASE64 becomes "base64".
                encoding = analyticsPayloadInfo.getEncoding().toString().toLowerCase();
            }
            // Booleans go back to 1 and 0, matching the flags the constructor reads.
            deflated = analyticsPayloadInfo.isDeflated()? 1 : 0;
            granularity = analyticsPayloadInfo.getGranularity().toString().toLowerCase();
        }

        return new MQTTConfiguration(server, port, username, password, encryption, topic,
                qos, encoding, deflated, granularity);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Combines the same three fields that equals compares, so equal objects hash alike.
        result = prime * result + ((analyticsPayloadInfo == null) ? 0 : analyticsPayloadInfo.hashCode());
        result = prime * result + ((connectionInfo == null) ? 0 : connectionInfo.hashCode());
        result = prime * result + ((topic == null) ? 0 : topic.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        MQTTBrokerInfo other = (MQTTBrokerInfo) obj;
        // Each field is compared null-safely: two nulls match, and a null against a non-null does
        // not.
        if (analyticsPayloadInfo == null) {
            if (other.analyticsPayloadInfo != null)
                return false;
        } else if (!analyticsPayloadInfo.equals(other.analyticsPayloadInfo))
            return false;
        if (connectionInfo == null) {
            if (other.connectionInfo != null)
                return false;
        } else if (!connectionInfo.equals(other.connectionInfo))
            return false;
        if (topic == null) {
            if (other.topic != null)
                return false;
        } else if (!topic.equals(other.topic))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "AnalyticsBrokerInfo [connectionInfo=" + connectionInfo + ", topic="
                + topic + ", analyticsPayloadInfo=" + analyticsPayloadInfo + "]";
    }
}

/*
 * Holds one MQTT connection setup: broker address and credentials, an encryption value, topic,
 * QoS, and how payloads are encoded, deflated and grouped. Both constructors store encoding and
 * granularity lowercased, so readers can compare them without regard to case. Only server, port
 * and credentials have setters, so the other six fields are fixed once the object is built.
 */
package com.samsung.dct.sta.storage.mqtt;

public class MQTTConfiguration {
    private String server;
    private Integer port;
    private String username;
    private String password;
    private Integer encryption;
    private String topic;
    private Integer qos;
    private String encoding;
    private Integer deflated;
    private String granularity;

    /**
     * Any argument may be null. Only encoding and granularity are altered, so an encoding of "AbC"
     * is kept as "abc".
     */
    public MQTTConfiguration(String server, Integer port, String username, String password, Integer encryption,
                             String topic, Integer qos, String encoding, Integer deflated, String granularity) {
        this.server = server;
        this.port = port;
        this.username = username;
        this.password = password;
        this.encryption = encryption;
        this.topic = topic;
        this.qos = qos;
        this.encoding = encoding;
        if (this.encoding != null)
            this.encoding = this.encoding.toLowerCase();
        this.deflated = deflated;
        this.granularity = granularity;
        if (this.granularity != null)
            this.granularity = this.granularity.toLowerCase();
    }

    /**
     * Copies field by field. Since String and Integer are immutable, a later setter call on either
     * object does not affect the other. The config argument must be non-null.
     */
    public MQTTConfiguration(MQTTConfiguration config) {
        this.server = config.getServer();
        this.port = config.getPort();
        this.username = config.getUsername();
        this.password = config.getPassword();
        this.encryption = config.getEncryption();
        this.topic = config.getTopic();
        this.qos = config.getQos();
        this.encoding = config.getEncoding();
        if (this.encoding != null)
            this.encoding = this.encoding.toLowerCase();
        this.deflated = config.getDeflated();
        this.granularity = config.getGranularity();
        if (this.granularity != null)
            this.granularity = this.granularity.toLowerCase();
    }

    public String getServer() { return server; }
    public Integer getPort() { return port; }
    public String getUsername() { return username; }
    public String getPassword() { return password; }

    public void setServer(String server) { this.server = server; }
    public void setPort(Integer port) { this.port = port; }
    public void setUsername(String username) { this.username = username; }
    public void setPassword(String password) { this.password = password; }

    public Integer getEncryption() { return encryption; }
    public String getTopic() { return topic; }
    public Integer getQos() { return qos; }
    public String getEncoding() { return encoding; }
    public Integer getDeflated() { return deflated; }
    public String getGranularity() { return granularity; }

    /**
     * A null password prints as null, and any other password, even an empty one, prints as four
     * asterisks. The text therefore shows only whether a password is set.
     */
    @Override
    public String toString() {
        // the password is masked so that it never ends up in logs
        return "MQTTConfiguration [server=" + server + ", port=" + port + ", username=" + username + ", password=" + (password != null ? "****" : null) + ", encryption=" + encryption + ", topic=" + topic + ", qos=" + qos + ", encoding=" + encoding + ", deflated=" + deflated + ", granularity=" + granularity + "]";
    }
}

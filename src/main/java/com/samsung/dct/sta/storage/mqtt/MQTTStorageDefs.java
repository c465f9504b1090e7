/*
 * Shared names for the MQTT settings table and its columns. The column names follow the
 * MQTTConfiguration field order, with "ssl" at the position of encryption, plus an extra
 * "configuration" name.
 */
package com.samsung.dct.sta.storage.mqtt;

public class MQTTStorageDefs {

    public static final String MQTT_SETTINGS_TABLE = "mqttsettings";
    public static final String MQTT_SETTINGS_SERVER = "server";
    public static final String MQTT_SETTINGS_PORT = "port";
    public static final String MQTT_SETTINGS_USERNAME = "username";
    public static final String MQTT_SETTINGS_PASSWORD = "password";
    public static final String MQTT_SETTINGS_SSL = "ssl";
    public static final String MQTT_SETTINGS_TOPIC = "topic";
    public static final String MQTT_SETTINGS_QOS = "qos";
    public static final String MQTT_SETTINGS_ENCODING = "encoding";
    public static final String MQTT_SETTINGS_DEFLATED = "deflated";
    public static final String MQTT_SETTINGS_GRANULARITY = "granularity";
    public static final String MQTT_SETTINGS_CONFIGURATION = "configuration";
}

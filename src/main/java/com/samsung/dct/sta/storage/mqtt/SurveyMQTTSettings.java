/*
 * Saves and loads two independent sets of broker connection parameters, one under plain keys and
 * one under publish keys, plus a root topic. All of them live in the private "survey_settings"
 * shared preferences. Each setter opens an editor and commits at once, so a following getter sees
 * the new values. Getters fill any missing key with an empty string, and the client ID is never
 * stored, so loaded parameters always carry an empty one.
 */
package com.samsung.dct.sta.storage.mqtt;

import android.content.Context;
import android.content.SharedPreferences;

public class SurveyMQTTSettings {
    public static final String SETTINGS_PREFERENCES = "survey_settings";
    public static final String BROKER_HOST = "broker_host";
    public static final String BROKER_PORT = "broker_port";
    public static final String BROKER_USERNAME = "broker_username";
    public static final String BROKER_PASSWORD = "broker_password";

    public static final String BROKER_PUBLISH_HOST = "broker_publish_host";
    public static final String BROKER_PUBLISH_PORT = "broker_publish_port";
    public static final String BROKER_PUBLISH_USERNAME = "broker_publish_username";
    public static final String BROKER_PUBLISH_PASSWORD = "broker_publish_password";
    public static final String BROKER_PUBLISH_TOPIC = "broker_publish_topic";

    private static final String DEFAULT_BROKER_TOPIC = "mi_survey";
    public static final String BROKER_TOPIC = "broker_topic";

    /**
     * Overwrites all four plain keys in one commit. The params argument must be non-null.
     */
    public static void setParams(Context context, SurveyMQTTConnectionParams params) {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(BROKER_HOST, params.mHost);
        editor.putString(BROKER_PORT, params.mPort);
        editor.putString(BROKER_USERNAME, params.mUsername);
        editor.putString(BROKER_PASSWORD, params.mPassword);
        editor.commit();
    }

    /**
     * Writes only the publish keys and leaves the plain set written by setParams untouched.
     */
    public static void setPublishParams(Context context, SurveyMQTTConnectionParams params) {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(BROKER_PUBLISH_HOST, params.mHost);
        editor.putString(BROKER_PUBLISH_PORT, params.mPort);
        editor.putString(BROKER_PUBLISH_USERNAME, params.mUsername);
        editor.putString(BROKER_PUBLISH_PASSWORD, params.mPassword);
        editor.commit();
    }

    /**
     * Before any setParams call, this returns params whose four fields are all empty strings, so
     * compares on two such results gives true.
     */
    public static SurveyMQTTConnectionParams getParams(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_PREFERENCES, Context.MODE_PRIVATE);
        String host = settings.getString(BROKER_HOST, "");
        String port = settings.getString(BROKER_PORT, "");
        String username = settings.getString(BROKER_USERNAME, "");
        String password = settings.getString(BROKER_PASSWORD, "");

        return new SurveyMQTTConnectionParams(host, port, username, password);
    }

    public static SurveyMQTTConnectionParams getPublishParams(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_PREFERENCES, Context.MODE_PRIVATE);
        String host = settings.getString(BROKER_PUBLISH_HOST, "");
        String port = settings.getString(BROKER_PUBLISH_PORT, "");
        String username = settings.getString(BROKER_PUBLISH_USERNAME, "");
        String password = settings.getString(BROKER_PUBLISH_PASSWORD, "");

        return new SurveyMQTTConnectionParams(host, port, username, password);
    }

    /**
     * Spaces become underscores before saving, so "field team a" is stored as "field_team_a". A
     * null topic throws NullPointerException.
     */
    public static void setBrokerTopic(Context context, String topic) {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(BROKER_TOPIC, topic.replace(" ", "_"));
        editor.commit();
    }

    /**
     * Returns "mi_survey" until setBrokerTopic has stored a value.
     */
    public static String getBrokerRootTopic(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_PREFERENCES, Context.MODE_PRIVATE);
        return settings.getString(BROKER_TOPIC, DEFAULT_BROKER_TOPIC);
    }

    /**
     * Differs from that default root topic only by its trailing underscore.
     */
    public static final String BROKER_TOPIC_BASE = "mi_survey_";
}

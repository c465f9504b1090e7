/*
 * Keeps one shared MQTT report publisher per process. It rebuilds the publisher when it has become
 * invalid, or when a caller asks for another client id or broker setup. All factory methods
 * synchronize on the class, so the shared reference and the failure counter change together. The
 * private constructor passes fixed connection and publish settings to the base class.
 */
package com.samsung.dct.sta.reporting.mqtt;

import android.content.Context;

import com.samsung.dct.sta.utils.Log;

public class A2MQTTReportPublisher extends MQTTReportPublisher {
    private static final String LOG_TAG = "A2MQTTReportPublisher";
    private static A2MQTTReportPublisher gA2MqttReportPublisher;

    /**
     * Fixed settings that the private constructor hands, unchanged and in this order, to the base
     * constructor.
     */
    private static final int BCI_CONNECTION_TIMEOUT = 10;
    private static final int BCI_KEEP_ALIVE_INTERVAL = 180;
    private static final String BCI_PERSISTENCE_PATH = null;
    private static final int CON_WAIT_INTERVAL = 4000;
    private static final int PUB_STD_WAIT_INTERVAL = 30000;
    private static final int PUB_MIN_WAIT_INTERVAL = 2000;
    private static final int MAX_FAILED_PUBLISH_COUNT = 3;
    private static final boolean USE_ACTIVEPINGER = true;

    private static final int MAX_FAILED_INIT_COUNT = 10;
    /**
     * Counts consecutive getInstance calls that end with an invalid instance; it is not reset when
     * an invalid instance is only rebuilt.
     */
    private static int failedInitCount = 0;

    public synchronized static A2MQTTReportPublisher getInstance(Context context, String clientId, MQTTBrokerInfo mbInfo)
    {
        Log.i(LOG_TAG, "getInstance");

        if (gA2MqttReportPublisher == null) {
            gA2MqttReportPublisher = new A2MQTTReportPublisher(context, clientId, mbInfo);
            failedInitCount = 0;
        }
        else if(gA2MqttReportPublisher.isValid() == false) {
            gA2MqttReportPublisher = new A2MQTTReportPublisher(context, clientId, mbInfo);
        }
        else if(clientId.equals(gA2MqttReportPublisher.getClientId()) == false ||
                mbInfo.equals(gA2MqttReportPublisher.getMQTTBrokerInfo()) == false) {
            // A publisher that is still valid but was built for another client id or broker is
            // disconnected before it is dropped. Broker setups compare by value through
            // MQTTBrokerInfo.equals. Both arguments are dereferenced on this path, so they must be
            // non-null.
            gA2MqttReportPublisher.disconnectAndInvalidate();
            gA2MqttReportPublisher = new A2MQTTReportPublisher(context, clientId, mbInfo);
            failedInitCount = 0;
        }

        if(gA2MqttReportPublisher.isValid() == true) {
            failedInitCount = 0;
        }
        else {
            // Example: if every build fails, calls one to nine return invalid instances and the
            // tenth returns null. The next call then builds afresh and resets the count to 0.
            failedInitCount++;
            if(failedInitCount >= MAX_FAILED_INIT_COUNT) {
                gA2MqttReportPublisher = null;
            }
        }

        Log.i(LOG_TAG, "getInstance.");
        return gA2MqttReportPublisher;
    }

    // NOTE:: This routine may return null object!
    public synchronized static A2MQTTReportPublisher getInstance()
    {
        Log.i(LOG_TAG, "getInstance#");
        return gA2MqttReportPublisher;
    }

    public synchronized static void destroyInstance()
    {
        // Only a valid instance is disconnected, but the reference is cleared either way, so the
        // next factory call builds a new one.
        if(gA2MqttReportPublisher != null && gA2MqttReportPublisher.isValid() == true) {
            gA2MqttReportPublisher.disconnectAndInvalidate();
        }
        gA2MqttReportPublisher = null;
    }

    private A2MQTTReportPublisher(Context context, String clientId, MQTTBrokerInfo mbInfo)
    {
        super(context, clientId, mbInfo , BCI_CONNECTION_TIMEOUT, BCI_KEEP_ALIVE_INTERVAL,
                BCI_PERSISTENCE_PATH, CON_WAIT_INTERVAL, PUB_STD_WAIT_INTERVAL, PUB_MIN_WAIT_INTERVAL,
                MAX_FAILED_PUBLISH_COUNT, USE_ACTIVEPINGER);
    }
}

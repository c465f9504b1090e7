package com.samsung.dct.sta.reporting.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.samsung.dct.sta.reporting.transportclient.brokerclient.BrokerClientInfo;
import com.samsung.dct.sta.reporting.transportclient.brokerclient.ConnectionInfo;
import com.samsung.dct.sta.reporting.transportclient.brokerclient.MosquittoBroker;
import com.samsung.dct.sta.storage.mqtt.MQTTConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class A2MQTTConfiguratorMosquittoTest {

    static final String REPLY = "{\"configuration-analytics-2.0\":{"
            + "\"connection\":{\"server\":\"127.0.0.1\",\"port\":%d,\"topic\":\"M_INSIGHTS_20\",\"qos\":0},"
            + "\"security\":{\"username\":\"dev\",\"password\":\"pw\",\"ssl\":false},"
            + "\"payload\":{\"encoding\":\"BASE64\",\"deflated\":true,\"granularity\":\"Single\"}}}";

    @Test
    public void acquiresAnalyticsConfigurationFromBootstrapBroker() throws Exception {
        MosquittoBroker broker = new MosquittoBroker();
        final MosquittoBroker.Server server = broker.server("M_INSIGHTS_CFG_2");
        final String hash = MQTTConfigUtils.generateDeviceIDHash("dev1");
        final String[] request = new String[1];
        Thread responder = new Thread() {
            public void run() {
                try {
                    request[0] = server.poll(20);
                    server.publish(hash, String.format(REPLY, 1883));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        responder.start();
        try {
            MQTTConfiguration cfg = A2MQTTConfigurator.acquireAnalyticsConfig(
                    new BrokerClientInfo("dev1A2C", 5, 60, null, null),
                    new ConnectionInfo("127.0.0.1", broker.port, null, null, false), "M_INSIGHTS_CFG_2", "dev1");
            responder.join(20000);
            assertEquals("M_INSIGHTS_CFG_2|" + hash + "|{\"configuration\" : \"configuration-analytics-2.0\"}", request[0]);
            assertEquals("127.0.0.1", cfg.getServer());
            assertEquals(Integer.valueOf(1883), cfg.getPort());
            assertEquals("M_INSIGHTS_20", cfg.getTopic());
            assertEquals("dev", cfg.getUsername());
            assertEquals(Integer.valueOf(0), cfg.getEncryption());
            assertEquals("base64", cfg.getEncoding());
            assertEquals(Integer.valueOf(1), cfg.getDeflated());
            assertEquals("single", cfg.getGranularity());
            // QoS 0 is a valid level and survives the defaults; 3 is not
            assertEquals(Integer.valueOf(0), MQTTConfigUtils.enhanceMQTTConfiguration(cfg, 0, null, 1, null, null, null).getQos());
            MQTTConfiguration bad = new MQTTConfiguration("127.0.0.1", 1883, null, null, 0, "t", 3, null, null, null);
            assertEquals(Integer.valueOf(1), MQTTConfigUtils.enhanceMQTTConfiguration(bad, 0, null, 1, null, null, null).getQos());
        } finally {
            server.close();
            broker.stop();
        }
    }

    @Test
    public void noConfigurationWhenBrokerIsDown() throws Exception {
        int port;
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        assertNull(A2MQTTConfigurator.acquireAnalyticsConfig(
                new BrokerClientInfo("dev2A2C", 2, 60, null, null),
                new ConnectionInfo("127.0.0.1", port, null, null, false), "M_INSIGHTS_CFG_2", "dev2", 3000, 3000));
    }
}

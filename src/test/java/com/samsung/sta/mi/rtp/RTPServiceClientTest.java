package com.samsung.sta.mi.rtp;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RTPServiceClientTest {

    /** Data sent through the client reaches the bound RTP service with the stream chosen for its kind. */
    @Test
    public void sendsReachTheServiceOnTheirStream() {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> received = new ArrayList<String>();
        IRTPService.Stub service = new IRTPService.Stub() {
            @Override
            public boolean sendData(byte[] data, String subject) {
                received.add(subject + "|" + new String(data, StandardCharsets.UTF_8));
                return true;
            }
        };
        String cls = RTPServiceClient.SERVICE_PKG_NAME + ".StaService";
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setClassName(RTPServiceClient.SERVICE_PKG_NAME, cls),
                new ComponentName(RTPServiceClient.SERVICE_PKG_NAME, cls), service);

        RTPServiceClient client = RTPServiceClient.getInstance(app);
        shadowOf(Looper.getMainLooper()).idle();
        RTPClient.setComplianceStream("complianceStream");
        assertTrue(client.sendComplianceData("{\"a\":1}"));
        assertTrue(client.sendAnalyticsData("x"));
        assertEquals("complianceStream|{\"a\":1}<END>", received.get(0));
        assertEquals("retailDeviceStream|x<END>", received.get(1));
    }
}

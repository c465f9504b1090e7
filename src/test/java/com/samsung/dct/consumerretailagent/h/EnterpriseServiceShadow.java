package com.samsung.dct.consumerretailagent.h;

import android.app.Application;
import android.app.enterprise.EnterpriseDeviceManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host device's "enterprise_policy" system service: every context of the app gets the one stand-in
 * EnterpriseDeviceManager of the running application (Robolectric returns null for unknown service names).
 * Registered for all tests and the start in robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class EnterpriseServiceShadow extends ShadowContextImpl {

    private static Application sApp;
    private static EnterpriseDeviceManager sEdm;

    public static synchronized EnterpriseDeviceManager edm() {
        Application app = RuntimeEnvironment.getApplication();
        if (sEdm == null || sApp != app) {
            sApp = app;
            sEdm = new EnterpriseDeviceManager(app);
        }
        return sEdm;
    }

    @Implementation
    @Override
    protected Object getSystemService(String name) {
        if (EnterpriseDeviceManager.ENTERPRISE_POLICY_SERVICE.equals(name)) {
            return edm();
        }
        return super.getSystemService(name);
    }
}

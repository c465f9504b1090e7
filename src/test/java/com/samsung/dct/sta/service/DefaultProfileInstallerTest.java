package com.samsung.dct.sta.service;

import android.app.admin.DevicePolicyManager;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.ComponentName;
import android.content.Context;

import com.samsung.dct.receivers.EnterpriseDeviceAdminReceiver;
import com.samsung.dct.sta.manager.EnterpriseDeviceMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DefaultProfileInstallerTest {

    @Test
    public void retailProfileNeedsTheActiveAdminWhichTheManagerRemoves() {
        Context app = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        EnterpriseDeviceManager edm = (EnterpriseDeviceManager) app.getSystemService("enterprise_policy");
        ComponentName admin = new ComponentName(app, EnterpriseDeviceAdminReceiver.class);

        assertFalse(DefaultProfileInstaller.install(app));
        assertTrue(edm.getRestrictionPolicy().isFactoryResetAllowed());

        shadowOf(dpm).setActiveAdmin(admin);
        assertTrue(DefaultProfileInstaller.install(app));
        assertFalse(edm.getRestrictionPolicy().isFactoryResetAllowed());

        new EnterpriseDeviceMgr(app).removeActiveAdmin();
        assertFalse(dpm.isAdminActive(admin));
        assertFalse(DefaultProfileInstaller.install(app));
    }
}

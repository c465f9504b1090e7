package com.samsung.dct.sta.manager;

import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.samsung.dct.sta.model.InstallInfoByUser;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppRestoreManagerTest {

    private static void install(Context ctx, String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(ctx.getPackageManager()).installPackage(info);
    }

    @Test
    public void backupKeepsTheUserAppsAsBaselineAndRestoreResetsToIt() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getFileStreamPath("sta").mkdirs();
        install(ctx, "com.example.baseline");
        AppRestoreManager manager = new AppRestoreManager(ctx);
        manager.initManager();
        manager.onBackup();
        assertEquals(Arrays.asList("com.example.baseline"), InstallInfoByUser.getInstalledApks(ctx));

        install(ctx, "com.example.later");
        manager.onRestore();
        ApplicationPolicy policy = ((EnterpriseDeviceManager) ctx.getSystemService("enterprise_policy")).getApplicationPolicy();
        assertFalse(policy.isApplicationInstalled("com.example.later"));
        assertTrue(policy.isApplicationInstalled("com.example.baseline"));
        assertTrue(policy.getWipedApplications().containsAll(Arrays.asList("com.example.baseline", "com.android.chrome")));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("http://www.homepage.example", sent.get(sent.size() - 1).getStringExtra("homepage"));
    }
}

package com.samsung.dct.consumerretailagent.h;

import android.app.Application;
import android.app.enterprise.NetworkStats;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.samsung.dct.sta.trafficstats.ITrafficStatsService;
import com.samsung.dct.sta.trafficstats.NetworkStatsInfo;
import com.samsung.dct.sta.utils.InstallationUtils;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrafficStatsServiceTest {

    /**
     * After the MAL asset package was installed, in a new process a bound caller signed like it gets
     * per-package traffic; others are refused.
     */
    @Test
    public void answersOnlyTheMALSignedCaller() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Signature malKey = new Signature("0a1b2c3d");
        install(app, "com.sec.android.mal", 10101, malKey);
        install(app, "com.example.other", 10102, new Signature("0f0e0d0c"));
        // the MAL asset APK (an asset file stands in for its bytes) as its archive reads
        PackageInfo apk = new PackageInfo();
        apk.packageName = "com.sec.android.mal";
        apk.signatures = new Signature[] { malKey };
        apk.requestedPermissions = new String[] { "com.samsung.dct.consumerretailagent.TrafficStatsService.permission.SERVICE_USER" };
        String tmp = app.getCacheDir() + "/apks";
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(tmp + "/roboto_light.ttf", apk);
        assertEquals("com.sec.android.mal", InstallationUtils.installOrUpdateAssetPackage(app, "roboto_light.ttf", "fonts", tmp));
        Field cached = InstallationUtils.class.getDeclaredField("mCachedSignatures");
        cached.setAccessible(true);
        cached.set(null, null); // a new process
        NetworkStats ns = new NetworkStats();
        ns.uid = 10102;
        ns.wifiRxBytes = 500;
        ns.mobileTxBytes = 7;
        // the device's count of that uid's traffic
        EnterpriseServiceShadow.edm().getApplicationPolicy().getApplicationNetworkStats().add(ns);

        TrafficStatsService service = Robolectric.buildService(TrafficStatsService.class).create().get();
        ITrafficStatsService api = ITrafficStatsService.Stub.asInterface(service.onBind(new Intent()));

        ShadowBinder.setCallingUid(10101);
        List<NetworkStatsInfo> info = api.getTrafficInfo();
        assertEquals(1, info.size());
        assertEquals("com.example.other", info.get(0).getPackageName());
        assertEquals(500, info.get(0).getPackageWifiRxBytes());
        assertEquals(7, info.get(0).getPackageMobileTxBytes());

        for (int uid : new int[] { 10102, 10999 }) { // other signature; unknown caller
            ShadowBinder.setCallingUid(uid);
            try {
                api.getTrafficInfo();
                fail("uid " + uid + " was answered");
            } catch (SecurityException expected) {
            }
        }
    }

    private static void install(Application app, String pkg, int uid, Signature key) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.signatures = new Signature[] { key };
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.uid = uid;
        shadowOf(app.getPackageManager()).installPackage(pi);
        shadowOf(app.getPackageManager()).setNameForUid(uid, pkg);
    }
}

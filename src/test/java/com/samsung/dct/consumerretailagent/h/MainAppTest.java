package com.samsung.dct.consumerretailagent.h;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.samsung.dct.sta.LibraryApp;
import com.samsung.dct.sta.helper.CustomUncaughtExceptionHandler;
import com.samsung.dct.utils.AppSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainAppTest {

    @Test
    public void manifestApplicationHandsItsSettingsToTheLibrary() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApp);
        assertSame(RuntimeEnvironment.getApplication(), LibraryApp.getAppContext());
        AppSettings settings = LibraryApp.getSettings();
        assertEquals("com.samsung.retailexperience.h", settings.getDemoLoopPackageName());
        assertEquals(Constants.BASE64_PUBLIC_KEY, settings.getBase64PublisherKey());
        assertArrayEquals(Constants.SALT, settings.getSalt());
    }

    @Test
    public void crashHandlerPassesTheExceptionToThePreviousHandler() {
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> seen = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> seen.add(e));
        try {
            RuntimeException crash = new RuntimeException("boom");
            new CustomUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(1, seen.size());
            assertSame(crash, seen.get(0));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }

    @Test
    public void delayedBroadcastLeavesTheMainThreadFreeAndGoesOutAfterItsDelay() {
        assertTrue(LibraryApp.broadcastIntent(new Intent("com.example.PING"), 10000));
        ShadowLooper.idleMainLooper();
        assertFalse(sent("com.example.PING"));
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(sent("com.example.PING"));
    }

    private static boolean sent(String action) {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> action.equals(i.getAction()));
    }
}

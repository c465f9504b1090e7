package com.samsung.dct.consumerretailagent.h;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.samsung.dct.sta.LibraryApp;
import com.samsung.dct.sta.helper.CustomUncaughtExceptionHandler;
import com.samsung.dct.utils.AppSettings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
}

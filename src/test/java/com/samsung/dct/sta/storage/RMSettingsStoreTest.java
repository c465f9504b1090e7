package com.samsung.dct.sta.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RMSettingsStoreTest {

    @Test
    public void settingsOutliveTheInstanceThroughRetailmodeDb() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Field f = RMSettings.class.getDeclaredField("mInstance");
        f.setAccessible(true);
        RMSettings s = RMSettings.getInstance(app);
        assertTrue(s.setSetting("kept_number", 30));
        assertTrue(s.setSetting("kept_number", 45));
        assertTrue(s.setSetting("kept_flag", true));
        assertTrue(s.setChannelName("ExampleStore"));
        assertTrue(s.setSetting("gone", "x"));
        assertTrue(s.clearSetting("gone"));
        assertFalse(s.clearSetting("gone"));

        // drop both singletons: the next instance can only read what retailmode.db kept
        f.set(null, null);
        RMDatabaseHelper.reset(app);
        assertTrue(app.getDatabasePath(RMDatabaseHelper.DATABASE_NAME).exists());

        RMSettings fresh = RMSettings.getInstance();
        assertEquals(45, fresh.getSettingAsInteger("kept_number"));
        assertTrue(fresh.getSettingAsBoolean("kept_flag"));
        assertEquals("ExampleStore", RMSettings.getChannelName(app));
        assertNull(fresh.getSetting("gone"));
        assertFalse(fresh.hasSetting("gone"));
        assertEquals(0, fresh.getSettingAsInteger("gone"));
        fresh.setSetting("bad_number", "12a");
        assertEquals(0, fresh.getSettingAsInteger("bad_number"));
    }
}

package com.samsung.dct.sta.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.samsung.dct.sta.model.config.StoreDefineAccount;
import com.samsung.dct.sta.storage.RMSettings;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigLoadTest {
    final Context app = RuntimeEnvironment.getApplication();
    final File sta = new File(app.getFilesDir(), "sta");

    void write(String name, String text) throws Exception {
        sta.mkdirs();
        Files.write(new File(sta, name).toPath(), text.getBytes("UTF-8"));
    }

    @Test
    public void xmlGivesAccountPatternsAndChannelConfigPropertiesGiveFlags() throws Exception {
        write(Config.CONFIG_XML_NAME, "<retailMode>"
                + "<accounts><account name=\"store[0-9]+@example\\.com\" type=\"com.google\"/></accounts>"
                + "<channels><channelConfig name=\"ExampleStore\"><channelconfig key=\"force_5ghz_wifi\">true</channelconfig></channelConfig></channels>"
                + "</retailMode>");
        // the XML has no config map, so the flags come from the properties file beside it
        write(Config.CONFIG_FILE_NAME, "use_set_volume=false\nuse_set_brightness=false\nvolume_value=40\nscreen_timeout=15000\n");
        RMSettings s = RMSettings.getInstance(app);
        s.setChannelName("ExampleStore");
        Config.loadConfig(app);
        Config c = Config.instance(app);

        List<StoreDefineAccount> accounts = c.getAccounts();
        assertEquals(1, accounts.size());
        assertEquals("com.google", accounts.get(0).getType());
        assertTrue("store12@example.com".matches(accounts.get(0).getName()));
        assertFalse(c.USE_SET_VOLUME);
        assertFalse(c.USE_SET_BRIGHTNESS);
        assertEquals(40, c.VOLUME_VALUE);
        assertEquals(15000, c.SCREEN_OFF_TIMEOUT_VALUE);
        assertTrue(c.USE_TURN_ON_WIFI);
        assertTrue(c.getForce5GhzWifi());

        // a stored choice beats the channel's config on the next load
        c.setForce5GhzWifi(false);
        Config.loadConfig(app);
        assertFalse(Config.instance(app).getForce5GhzWifi());
    }

    @Test
    public void configMapInXmlWinsAndBrokenXmlFallsBackToDefaults() throws Exception {
        write(Config.CONFIG_FILE_NAME, "volume_value=40\n");
        write(Config.CONFIG_XML_NAME, "<retailMode><configs><config key=\"volume_value\">70</config></configs></retailMode>");
        Config.loadConfig(app);
        assertEquals(70, Config.instance(app).VOLUME_VALUE);
        assertNull(Config.instance(app).getAccounts());

        new File(sta, Config.CONFIG_FILE_NAME).delete();
        write(Config.CONFIG_XML_NAME, "<retailMode><configs>");
        Config.loadConfig(app);
        assertEquals(100, Config.instance(app).VOLUME_VALUE);
        assertNull(Config.instance(app).getAccounts());
    }
}

package com.samsung.dct.sta.manager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;

import com.samsung.dct.sta.config.Config;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingRestoreManagerTest {

    @Test
    public void restoreForcesDemoSettingsAndRemovesAccountsAddedAfterBackup() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File sta = app.getFileStreamPath("sta");
        sta.mkdirs();
        try (FileWriter w = new FileWriter(new File(sta, Config.CONFIG_XML_NAME))) {
            w.write("<retailMode><configs><config key=\"volume_value\">50</config></configs></retailMode>");
        }
        Config.loadConfig(app);
        AccountManager accounts = AccountManager.get(app);
        Account store = new Account("store@example", "com.google");
        shadowOf(accounts).addAccount(store);
        ContentResolver.setMasterSyncAutomatically(false);

        SettingRestoreManager manager = new SettingRestoreManager(app);
        manager.initManager();
        manager.onBackup();
        shadowOf(accounts).addAccount(new Account("visitor@example", "com.google"));
        manager.onRestore();
        ShadowLooper.idleMainLooper();

        // Each stream goes to half of its own maximum.
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        for (int stream : new int[] {AudioManager.STREAM_VOICE_CALL, AudioManager.STREAM_DTMF, AudioManager.STREAM_MUSIC}) {
            assertEquals((int) ((audio.getStreamMaxVolume(stream) * 50 + 0.5) / 100.0), audio.getStreamVolume(stream));
        }
        assertTrue(ContentResolver.getMasterSyncAutomatically());
        assertTrue(ContentResolver.getSyncAutomatically(store, android.provider.ContactsContract.AUTHORITY));
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), "motion_engine"));
        assertArrayEquals(new Account[] {store}, accounts.getAccounts());
    }
}

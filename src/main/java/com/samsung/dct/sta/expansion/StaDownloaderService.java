/*
 * Configures the expansion-file downloader service: the publisher key and salt come from the
 * application settings, and retry alarms are routed to DownloadAlarmReceiver, which starts this
 * same service again.
 */
package com.samsung.dct.sta.expansion;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.samsung.dct.sta.LibraryApp;
import com.samsung.dct.utils.AppSettings;

public class StaDownloaderService extends DownloaderService {

    @Override
    public String getPublicKey() {
        String pubKey = null;
        AppSettings settings = LibraryApp.getSettings();
        // If LibraryApp has no settings yet, both getters return null instead of throwing, and the
        // base service receives that null.
        if (settings != null) {
            pubKey = settings.getBase64PublisherKey();
        }
        return pubKey;
    }

    @Override
    public byte[] getSALT() {
        byte [] salt = null;
        AppSettings settings = LibraryApp.getSettings();
        if (settings != null) {
            salt = settings.getSalt();
        }
        return salt;
    }

    @Override
    public String getAlarmReceiverClassName() {
        return DownloadAlarmReceiver.class.getName();
    }

    @Override
    protected boolean shouldStop() {
        // Always answers false to the base class's stop check, whatever the download state.
        return false;
    }
}

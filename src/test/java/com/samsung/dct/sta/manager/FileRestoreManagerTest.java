package com.samsung.dct.sta.manager;

import android.content.Context;
import android.os.FileObserver;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileRestoreManagerTest {

    @Test
    public void filesAndDirectoriesAddedAfterBackupAreDeletedOnRestore() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File watched = new File(app.getCacheDir(), "watched");
        File kept = new File(watched, "kept.txt");
        watched.mkdirs();
        kept.createNewFile();
        app.getFileStreamPath("sta").mkdirs();
        FileRestoreManager manager = new FileRestoreManager(app, watched.getAbsolutePath());
        manager.initManager();
        manager.onBackup();

        File added = new File(watched, "added.txt");
        File addedDir = new File(watched, "added-dir");
        added.createNewFile();
        addedDir.mkdir();
        File inner = new File(addedDir, "inner.txt");
        inner.createNewFile(); // not reported: the observer sees only direct children
        // inotify does not run under Robolectric: the observer gets the events as the kernel sends them.
        Field f = FileRestoreManager.class.getDeclaredField("observers");
        f.setAccessible(true);
        FileObserver observer = ((List<FileObserver>) f.get(manager)).get(0);
        observer.onEvent(FileObserver.CREATE, "added.txt");
        observer.onEvent(FileObserver.CREATE | 0x40000000 /* IN_ISDIR */, "added-dir");

        manager.onRestore();
        assertFalse(added.exists());
        assertFalse(addedDir.exists());
        assertFalse(inner.exists());
        assertTrue(kept.exists());
    }
}

package com.samsung.dct.sta.manager;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Settings;

import com.samsung.dct.utils.StaUtils;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenRestoreManagerTest {

    /** The launcher's favorites table, as the vendor launcher's settings provider keeps it. */
    public static class Favorites extends ContentProvider {
        SQLiteDatabase db;
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE favorites (_id INTEGER PRIMARY KEY, title TEXT, intent TEXT, container INTEGER,"
                    + " screen INTEGER, cellX INTEGER, cellY INTEGER, spanX INTEGER, spanY INTEGER, itemType INTEGER, appWidgetId INTEGER)");
            return true;
        }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return db.query("favorites", p, s, a, null, null, "_id"); }
        public Uri insert(Uri u, ContentValues v) { return Uri.withAppendedPath(u, "" + db.insert("favorites", null, v)); }
        public int delete(Uri u, String s, String[] a) { return db.delete("favorites", s, a); }
        public int update(Uri u, ContentValues v, String s, String[] a) { return db.update("favorites", v, s, a); }
        public String getType(Uri u) { return null; }
    }

    private static ComponentName app(Context ctx, String pkg) {
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(cn);
        shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(cn,
                new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        return cn;
    }

    @Test
    public void backupFillsTheHomeScreenFromTheShortcutsFileAndRestoreMakesTheLauncherHome() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Favorites favorites = Robolectric.setupContentProvider(Favorites.class, "com.sec.android.app.launcher.settings");
        app(ctx, "com.example.mail");
        app(ctx, "com.example.calc");
        File sta = ctx.getFileStreamPath("sta");
        sta.mkdirs();
        try (FileWriter w = new FileWriter(new File(sta, "shortcuts"))) {
            w.write("0,1,1,com.example.mail\n0,1,1,com.example.calc\n+0,2,2,Tools\n-com.example.calc\n0,9,9,com.example.missing\n");
        }

        HomeScreenRestoreManager manager = new HomeScreenRestoreManager(ctx);
        manager.initManager();
        manager.onBackup();

        // A taken cell moves the next shortcut to the first free one; folder members sit in the folder row.
        Cursor c = favorites.query(null, new String[] {"title", "container", "cellX", "cellY", "itemType"}, null, null, null);
        StringBuilder rows = new StringBuilder();
        while (c.moveToNext()) {
            rows.append(c.getString(0)).append(c.getInt(1) == -100 ? "@" + c.getInt(2) + "," + c.getInt(3) : " in folder").append(c.getInt(4) == 2 ? " (folder)" : "").append(';');
        }
        assertEquals("com.example.mail.Main@1,1;com.example.calc.Main@0,0;Tools@2,2 (folder);com.example.calc.Main in folder;", rows.toString());

        Settings.System.putInt(ctx.getContentResolver(), "easy_mode_switch", 0);
        manager.onRestore();
        assertEquals(1, Settings.System.getInt(ctx.getContentResolver(), "easy_mode_switch"));
    }

    @Test
    public void launcherIsEnabledAgainWhenWipingItsDataFails() throws Exception {
        // A device without the vendor's enterprise service: the manager gets no application policy.
        Context ctx = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Object getSystemService(String name) {
                return "enterprise_policy".equals(name) ? null : super.getSystemService(name);
            }
        };
        HomeScreenRestoreManager manager = new HomeScreenRestoreManager(ctx);
        assertThrows(NullPointerException.class, manager::onBackup);
        ComponentName launcher = new ComponentName(StaUtils.getLauncherPackageName(ctx), StaUtils.getLauncherClassName(ctx));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, ctx.getPackageManager().getComponentEnabledSetting(launcher));
    }
}

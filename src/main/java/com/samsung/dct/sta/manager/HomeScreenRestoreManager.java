/*
 * Rebuilds a launcher's home screen through the launcher's favorites content provider and the
 * platform's wallpaper, widget and package services. onRestore, when configuration allows it,
 * makes the configured launcher the preferred home, disables its dependent packages and then the
 * launcher activity, wipes the launcher's data, re-inserts desktop shortcuts and folders read from
 * a text file, re-enables everything, switches easy mode off and reloads a saved wallpaper.
 * onBackup saves the current wallpaper to a PNG and runs the same wipe-and-refill. Placement goes
 * through mOccupied, a page-by-row-by-column grid that initWidgetStatusAndGetMaxId rebuilds from
 * the provider before each insert, so findPosition sees the rows already written.
 */
package com.samsung.dct.sta.manager;

import android.annotation.TargetApi;
import android.app.WallpaperManager;
import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.samsung.dct.retailagent.library.R;
import com.samsung.dct.sta.config.Config;
import com.samsung.dct.utils.Log;
import com.samsung.dct.utils.StaUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Resets the launcher home screen. On restore it makes LAUNCHER_PACKAGE the preferred home, wipes
 * the launcher's data, refills its favorites table from the shortcuts file, turns easy mode off
 * and puts back the wallpaper saved by onBackup. mOccupied mirrors which desktop cells are taken,
 * so new items are placed only in free cells.
 */
public class HomeScreenRestoreManager implements RestoreManager
{
    private static final String LOG_TAG = "HomeScreenRestoreManager";

    /**
     * Fallback grid and page sizes for phones, used when the cell-count resources are missing or
     * the platform reports no more than one page; the TABLET_ values play the same role for large
     * screens.
     */
    private static final int DEFAULT_CELL_COUNT_X = 4;
    private static final int DEFAULT_CELL_COUNT_Y = 4;
    private static final int DEFAULT_SCREEN_COUNT_Y = 7;
    private static final int TABLET_CELL_COUNT_X = 8;
    private static final int TABLET_CELL_COUNT_Y = 7;
    private static final int TABLET_SCREEN_COUNT_Y = 7;
    /**
     * System setting set to 0 before and 1 after each wallpaper change in clearWallpaper and
     * restoreWallpaper, alongside lockscreen_wallpaper_transparent.
     */
    private static final String SETTINGS_SYSTEMUI_TRANSPARENCY = "android.wallpaper.settings_systemui_transparency";
    private static final String AUTHORITY = "com.sec.android.app.launcher.settings";
    /**
     * Resolved through StaUtils in the constructor; LAUNCHER_PACKAGE and LAUNCHER_CLASS name the
     * home activity that is disabled, wiped and made preferred.
     */
    private String LAUNCHER_PACKAGE = null;
    private String EASY_LAUNCHER_PACKAGE = null;
    private String LAUNCHER_CLASS = null;
    private static final String FAVORITE_WIDGET_PACKAGE = "com.sec.android.favoriteappwidget";
    private static final String FAVORITE_CONTACT_WIDGET_PACKAGE = "com.sec.android.widgetapp.favoriteswidget";
    private static final String HOME_WALLPAPER_NAME = "homescreen_default.png";
    private static final String RETAIL_DEMO_ALIAS = "retaildemo";
    /**
     * Favorites table URIs; every insert, query and delete in this class uses the notifying form,
     * and CONTENT_URI_NO_NOTIFICATION is the variant with notify=false.
     */
    static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/favorites?notify=true");
    static final Uri CONTENT_URI_NO_NOTIFICATION = Uri.parse("content://" + AUTHORITY + "/favorites?notify=false");
    /**
     * Container value for items placed directly on a home page; only rows with this container are
     * marked in mOccupied, while folder members store the folder's row id instead.
     */
    static final int CONTAINER_DESKTOP = -100;

    static final String TABLE_FAVORITES = "favorites";
    static final String PARAMETER_NOTIFY = "notify";

    static final String ITEM_TYPE = "itemType";
    static final String CONTAINER = "container";
    static final String TITLE = "title";
    static final String SCREEN = "screen";
    static final String CELLX = "cellX";
    static final String CELLY = "cellY";
    static final String SPANX = "spanX";
    static final String SPANY = "spanY";
    static final String DISPLAY_MODE = "displayMode";

    static final String INTENT = "intent";
    static final String APPWIDGET_ID = "appWidgetId";
    static final String URI = "uri";

    /**
     * itemType codes written to the favorites table: applications and folders come from
     * addAppShortcut, widgets from addWidgetToHomeScreen, and deleteAppWidgetFromPackage filters
     * on 4.
     */
    static final int ITEM_TYPE_APPLICATION = 0;
    static final int ITEM_TYPE_SHORTCUT = 1;
    static final int ITEM_TYPE_FOLDER = 2;
    static final int ITEM_TYPE_LIVE_FOLDER = 3;
    static final int ITEM_TYPE_APPWIDGET = 4;

    private Context mContext;
    /**
     * Both stay null if the enterprise service lookup in the constructor fails.
     */
    private EnterpriseDeviceManager edm = null;
    private ApplicationPolicy applicationPolicy = null;

    private List<String> dependentPackage = null;
    /**
     * True only when the platform reports more than one home page; when false, addAppShortcut
     * forces every desktop shortcut onto page 0.
     */
    boolean hasPageCount = false;
    int mCellW = DEFAULT_CELL_COUNT_X;
    int mCellH = DEFAULT_CELL_COUNT_Y;
    int mPageCnt = DEFAULT_SCREEN_COUNT_Y;
    /**
     * Cell map indexed [page][row][column]; 1 marks a cell covered by a desktop item and 0 a free
     * one.
     */
    private int[][][] mOccupied = null;

    /**
     * Any failure obtaining the enterprise service or its application policy is caught and logged,
     * so construction continues with null policy objects; the launcher names are resolved before
     * initOccupied sizes the cell map.
     */
    public HomeScreenRestoreManager(Context ctxt)
    {
        mContext = ctxt;
        try
        {
            edm = (EnterpriseDeviceManager) mContext.getSystemService("enterprise_policy");
            applicationPolicy = edm.getApplicationPolicy();
        }
        catch (Throwable e)
        {
            Log.e(LOG_TAG, "get EDM Failure.", e);
        }
        LAUNCHER_PACKAGE = StaUtils.getLauncherPackageName(ctxt);
        EASY_LAUNCHER_PACKAGE = StaUtils.getEasyLauncherPackageName(ctxt);
        LAUNCHER_CLASS = StaUtils.getLauncherClassName(ctxt);

        // packages that are disabled together with the launcher while its data is reset
        dependentPackage = new ArrayList<String>();
        dependentPackage.add(FAVORITE_WIDGET_PACKAGE);
        dependentPackage.add(FAVORITE_CONTACT_WIDGET_PACKAGE);
        dependentPackage.add(EASY_LAUNCHER_PACKAGE);
        initOccupied();
    }

    /**
     * Builds a single-row favorites URI; for id 5 and notify false the path ends in
     * /favorites/5?notify=false.
     */
    static Uri getContentUri(long id, boolean notify)
    {
        return Uri.parse("content://" + AUTHORITY + "/favorites/" + id + "?" + PARAMETER_NOTIFY + "=" + notify);
    }

    /**
     * Sizes mOccupied from two sources: the cell counts come from integer resources, falling back
     * to the phone or tablet constants when either resource is missing, and the page count comes
     * from getHomeScreenPageCount when it is above 1. For example, a phone where the page lookup
     * returns -1 gets 7 pages and hasPageCount false, while one reporting 5 pages gets 5.
     */
    private void initOccupied()
    {
        int i, j, k;
        int pageCount = getHomeScreenPageCount();
        hasPageCount = (pageCount > 1) ? true : false;
        Log.d(LOG_TAG, "pageCount = " + pageCount);
        boolean resFound = true;
        try
        {
            mCellW = mContext.getResources().getInteger(R.integer.home_cellCountX);
            mCellH = mContext.getResources().getInteger(R.integer.home_cellCountY);
        }
        catch (Resources.NotFoundException e)
        {
            Log.e(LOG_TAG, "Resources not found");
            resFound = false;
        }

        if (isTabletDevice(mContext))
        {
            mCellW = (resFound) ? mCellW : TABLET_CELL_COUNT_X;
            mCellH = (resFound) ? mCellH : TABLET_CELL_COUNT_Y;
            mPageCnt = (pageCount > 1) ? pageCount : TABLET_SCREEN_COUNT_Y;
        }
        else
        {
            mCellW = (resFound) ? mCellW : DEFAULT_CELL_COUNT_X;
            mCellH = (resFound) ? mCellH : DEFAULT_CELL_COUNT_Y;
            mPageCnt = (pageCount > 1) ? pageCount : DEFAULT_SCREEN_COUNT_Y;
        }

        // New int arrays already hold 0; the loops below set the same free state explicitly for
        // every cell.
        mOccupied = new int[mPageCnt][mCellH][mCellW];
        for (i = 0; i < mPageCnt; i++)
        {
            for (j = 0; j < mCellH; j++)
            {
                for (k = 0; k < mCellW; k++)
                {
                    mOccupied[i][j][k] = 0;
                }
            }
        }

        Log.d(LOG_TAG, "mPageCnt = " + mPageCnt + "mCellH = " + mCellH + "mCellW = " + mCellW);
    }

    /**
     * Converts a widget's minimum size in pixels to a span in cells. Cell width and height are
     * read from dimension resources looked up by name, and both spans divide by the smaller of the
     * two, so a cell is treated as square.
     */
    public int[] rectToCell(final int width, final int height)
    {
        final int w_res = mContext.getResources().getIdentifier("cell_width", "dimen", "com.samsung.dct.agent.library");
        final int h_res = mContext.getResources().getIdentifier("cell_height", "dimen", "com.samsung.dct.agent.library");
        int w = mContext.getResources().getDimensionPixelSize(w_res);
        int h = mContext.getResources().getDimensionPixelSize(h_res);
        final int smallerSize = Math.min(w, h);
        // we assume that the view always ends at the next cell
        // boundary. this is done because the final pixel size of the view
        // can fluctuate due to integer div & mod arithmetic, but we want
        // the view to remain consistent from pixel differences that don't
        // affect which cell it occupies.

        final int spanX = (int) Math.ceil((float) width / smallerSize);
        // Example: cells of 80 by 100 px give smallerSize 80, so a 250 by 110 px widget rounds up
        // to spans 4 and 2.
        final int spanY = (int) Math.ceil((float) height / smallerSize);

        return new int[] { spanX, spanY };
    }

    /**
     * Inserts one favorites row for an application, a folder or a folder member and returns the
     * row id it chose, or 0 when an application package has no launch intent. The id is one past
     * the largest existing _id but never below 101, and the same call refreshes mOccupied from the
     * provider, so consecutive calls see each other's rows.
     */
    public int addAppShortcut(ShortcutInfo shortcutInfo, Integer folderId)
    {
        PackageManager packageManager;
        Uri uri;
        Intent intent;
        // folderId is null unless the shortcut is placed inside a folder

        int maxId = this.initWidgetStatusAndGetMaxId();
        // Example: an empty table gives maxId 0, raised to 100 and then incremented to 101; a
        // table whose highest id is 150 gives 151.
        if (maxId < 100)
            maxId = 100;

        maxId++;

        ContentResolver cr = this.mContext.getContentResolver();
        int screen = shortcutInfo.getScreen();
        int x = shortcutInfo.getX();
        int y = shortcutInfo.getY();

        String packageName = shortcutInfo.getPackageName();
        packageManager = this.mContext.getPackageManager();

        // For folder members this default is kept: screen carries the member's index in the
        // folder, the cell is 0,0, and no free-cell check is made.
        WidgetPosition pos = new WidgetPosition(screen, x, y, 1, 1);

        if (shortcutInfo.isInFolder() == false)
        {
            // Without a reported page count everything goes to page 0; otherwise an out-of-range
            // page is clamped to the last one, so page 9 with 7 pages becomes 6.
            if (hasPageCount == false)
            {
                screen = 0;
            }
            else if (screen >= mPageCnt)
            {
                screen = mPageCnt - 1;
            }

            pos = new WidgetPosition(screen, x, y, 1, 1);

            // A cell beyond the grid or already taken sends the shortcut to the first free cell
            // found by findPosition; if none exists pos is null and nothing is inserted.
            if (x >= this.mCellW || y >= this.mCellH
                    || this.mOccupied[screen][y][x] != 0)
            {
                pos = this.findPosition(1, 1);
            }
        }
        if (pos != null)
        {
            try
            {
                Log.d(LOG_TAG, "Add Shortcut : " + packageName + " at " + pos.getScreen() + "," + pos.getX() + "," + pos.getY());
                uri = HomeScreenRestoreManager.CONTENT_URI;
                ContentValues c = new ContentValues();
                c.put("_id", Integer.valueOf(maxId));

                // Folder rows store the folder name from the file in the title column instead of
                // resolving a package.
                if (shortcutInfo.isFolder() == false)
                {
                    c.put(HomeScreenRestoreManager.ITEM_TYPE, HomeScreenRestoreManager.ITEM_TYPE_APPLICATION);
                }
                else
                {
                    c.put(HomeScreenRestoreManager.ITEM_TYPE, HomeScreenRestoreManager.ITEM_TYPE_FOLDER);
                }

                if (shortcutInfo.isInFolder() == false)
                {
                    c.put(HomeScreenRestoreManager.CONTAINER, Integer.valueOf(HomeScreenRestoreManager.CONTAINER_DESKTOP));
                }
                else
                {
                    c.put(HomeScreenRestoreManager.CONTAINER, folderId);
                }
                c.put(HomeScreenRestoreManager.APPWIDGET_ID, Integer.valueOf(-1));
                c.put(HomeScreenRestoreManager.CELLX, Integer.valueOf(pos.getX()));
                c.put(HomeScreenRestoreManager.CELLY, Integer.valueOf(pos.getY()));
                c.put(HomeScreenRestoreManager.SPANX, Integer.valueOf(1));
                c.put(HomeScreenRestoreManager.SPANY, Integer.valueOf(1));
                c.put(HomeScreenRestoreManager.SCREEN, Integer.valueOf(pos.getScreen()));

                if (shortcutInfo.isFolder() == false)
                {
                    // The launch intent identifies the package's launcher activity; its label
                    // becomes the title, and a fresh MAIN/LAUNCHER intent with new-task and
                    // reset-task flags is stored, serialized by toUri(0).
                    intent = packageManager.getLaunchIntentForPackage(packageName);
                    if (intent == null)
                    {
                        Log.w(LOG_TAG, "Invalid Package : " + packageName);
                        return 0;
                    }

                    ComponentName cn = intent.getComponent();
                    c.put(HomeScreenRestoreManager.TITLE, packageManager
                            .getActivityInfo(cn, 0).loadLabel(packageManager)
                            .toString());

                    Intent test = new Intent(Intent.ACTION_MAIN);
                    test.addCategory(Intent.CATEGORY_LAUNCHER);
                    test.setComponent(cn);
                    test.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                    c.put(HomeScreenRestoreManager.INTENT, test.toUri(0));
                }
                else
                {
                    c.put(HomeScreenRestoreManager.TITLE, packageName);
                }

                // The URI carries notify=true, so the provider is asked to signal each insert.
                cr.insert(uri, c);

            }

            catch (PackageManager.NameNotFoundException e)
            {
                // getActivityInfo throws this when the resolved activity cannot be found; the row
                // is then not inserted.
                Log.w(LOG_TAG, "Unable to add favorite: " + packageName + "/", e);

            }
        }

        return maxId;
    }

    /**
     * Adds the first installed widget provider whose package matches packageName and returns its
     * allocated widget id, or 0 when no provider matches. The wrapper context reports the
     * launcher's package name, so the AppWidgetManager and the AppWidgetHost with host id 1024 act
     * as the launcher; the favorites row is written before the id is bound to the provider with
     * bindAppWidgetIdIfAllowed.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public int addAppWidgetFromPackage(String packageName)
    {
        int widgetId = 0;

        Context dummy = new ContextWrapper(this.mContext) {
            @Override
            public String getPackageName() {
                return HomeScreenRestoreManager.this.LAUNCHER_PACKAGE;
            }
        };

        AppWidgetManager widgets = AppWidgetManager.getInstance(dummy);
        AppWidgetHost widgetHost = new AppWidgetHost(dummy, 1024);

        List<AppWidgetProviderInfo> infos = widgets.getInstalledProviders();
        AppWidgetProviderInfo widgetToAdd = null;

        for (AppWidgetProviderInfo info : infos)
        {
            if (info.provider.getPackageName().equals(packageName))
            {
                widgetToAdd = info;
                break;
            }
        }

        if (widgetToAdd != null)
        {
            // The span comes from the provider's minimum size; see rectToCell.
            int[] span = this.rectToCell(widgetToAdd.minWidth,
                    widgetToAdd.minHeight);

            int widgetH = span[1];
            int widgetW = span[0];
            widgetId = widgetHost.allocateAppWidgetId();
            // Refreshes mOccupied from the provider so findPosition avoids current items; unlike
            // addAppShortcut, the new row id is simply the largest id plus one.
            int maxId = this.initWidgetStatusAndGetMaxId();
            this.addWidgetToHomeScreen(maxId + 1, widgetW, widgetH, widgetId);
            widgets.bindAppWidgetIdIfAllowed(widgetId, widgetToAdd.provider);
        }

        return widgetId;
    }

    /**
     * Reads only the package name from the APK archive; the widget provider itself must already be
     * installed for addAppWidgetFromPackage to find it.
     */
    public int addAppWidgetFromApk(String apkPath)
    {
        PackageInfo info = this.mContext.getPackageManager()
                .getPackageArchiveInfo(apkPath, 0);
        return this.addAppWidgetFromPackage(info.packageName);
    }

    public int addAppWidgetFromApk(File f)
    {
        return addAppWidgetFromApk(f.getAbsolutePath());
    }

    /**
     * Removes each desktop widget row whose bound provider belongs to packageName, deleting the
     * row and then releasing its id from a host that uses the launcher's package name and host id
     * 1024, matching addAppWidgetFromPackage.
     */
    public void deleteAppWidgetFromPackage(String packageName)
    {
        Context dummy = new ContextWrapper(this.mContext) {
            @Override
            public String getPackageName() {
                return HomeScreenRestoreManager.this.LAUNCHER_PACKAGE;
            }
        };

        AppWidgetManager widgets = AppWidgetManager.getInstance(dummy);
        AppWidgetHost widgetHost = new AppWidgetHost(dummy, 1024);
        int appWidgetId = 0;

        ContentResolver cr = this.mContext.getContentResolver();
        Uri uri = HomeScreenRestoreManager.CONTENT_URI;
        // The selection writes the CONTAINER_DESKTOP and ITEM_TYPE_APPWIDGET values literally as
        // -100 and 4.
        Cursor cursor = cr.query(
                uri,
                new String[] { HomeScreenRestoreManager.APPWIDGET_ID },
                "container=-100 and itemType=4", null, null);
        AppWidgetProviderInfo appWidgetInfo;
        final int indexAppWidgetId = cursor.getColumnIndex(HomeScreenRestoreManager.APPWIDGET_ID);
        while (cursor.moveToNext())
        {
            appWidgetId = cursor.getInt(indexAppWidgetId);
            // Ids with no provider info give null and their rows are left in place.
            appWidgetInfo = widgets.getAppWidgetInfo(appWidgetId);

            if (appWidgetInfo != null && appWidgetInfo.provider.getPackageName().equals(packageName))
            {
                cr.delete(uri, "appWidgetId=" + appWidgetId, null);
                widgetHost.deleteAppWidgetId(appWidgetId);
            }
        }
        cursor.close();
    }

    public void deleteAppWidgetFromApk(String apkPath)
    {
        PackageInfo info = this.mContext.getPackageManager()
                .getPackageArchiveInfo(apkPath, 0);
        this.deleteAppWidgetFromPackage(info.packageName);
    }

    public void deleteAppWidgetFromApk(File f)
    {
        deleteAppWidgetFromApk(f.getAbsolutePath());
    }

    /**
     * Clears mOccupied, then scans every favorites row to return the largest _id and to mark each
     * cell covered by a desktop item's span. Cells beyond the current page, row or column limits
     * are skipped rather than marked. Example: on a 4 by 4 grid, a row at page 0, cellX 3, cellY 1
     * with span 2 by 2 marks (3,1) and (3,2) only, since column 4 is out of range.
     */
    private int initWidgetStatusAndGetMaxId()
    {
        for (int[][] page : mOccupied)
            for (int[] line : page)
                for (int i = 0; i < line.length; i++)
                    line[i] = 0;
        int maxId = 0;

        ContentResolver cr = this.mContext.getContentResolver();
        Uri uri = HomeScreenRestoreManager.CONTENT_URI;
        Cursor cursor = cr.query(uri, null, null, null, null);

        final int indexId = cursor.getColumnIndex("_id");
        final int indexContainer = cursor.getColumnIndex(CONTAINER);
        final int indexScreen = cursor.getColumnIndex(SCREEN);
        final int indexCellX = cursor.getColumnIndex(CELLX);
        final int indexCellY = cursor.getColumnIndex(CELLY);
        final int indexSpanX = cursor.getColumnIndex(SPANX);
        final int indexSpanY = cursor.getColumnIndex(SPANY);

        while (cursor.moveToNext())
        {
            int id = cursor.getInt(indexId);
            int container = cursor.getInt(indexContainer);
            int screen = cursor.getInt(indexScreen);
            int cellX = cursor.getInt(indexCellX);
            int cellY = cursor.getInt(indexCellY);
            int spanX = cursor.getInt(indexSpanX);
            int spanY = cursor.getInt(indexSpanY);

            if (id > maxId)
            {
                maxId = id;

            }

            if (container == CONTAINER_DESKTOP)
            {
                for (int y = cellY; y < (cellY + spanY); y++)
                {
                    for (int x = cellX; x < (cellX + spanX); x++)
                    {
                        if (screen >= mPageCnt || x >= this.mCellW
                                || y >= this.mCellH)
                        {

                            continue;

                        }
                        this.mOccupied[screen][y][x] = 1;
                    }
                }
            }
        }

        cursor.close();

        return maxId;
    }

    /**
     * Returns true only if every cell of a widgetW by widgetH block starting at cellX, cellY lies
     * inside page and is 0; running off the bottom or right edge fails rather than wrapping.
     */
    private boolean checkPos(int[][] page, int cellX, int cellY, int widgetW, int widgetH)
    {
        for (int y = cellY; y < (cellY + widgetH); y++)
        {
            if (y >= page.length)
                return false;
            for (int x = cellX; x < (cellX + widgetW); x++)
            {
                if (x >= page[0].length || page[y][x] != 0)
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * First-fit search: pages in order from 0, rows top to bottom, columns left to right. The loop
     * limits stop where the block would overhang, so w 2 on a 4-column grid tries x 0 to 2 only; a
     * block wider or taller than the grid never enters the loops and gets null, as it does when
     * every page is full.
     */
    private WidgetPosition findPosition(int w, int h)
    {
        int[] screenSeq = new int[mPageCnt];
        for (int i = 0; i < mPageCnt; i++)
            screenSeq[i] = i;

        for (int screen : screenSeq)
        {
            int[][] page = this.mOccupied[screen];
            for (int y = 0; y < (this.mCellH - (h - 1)); y++)
            {
                for (int x = 0; x < (this.mCellW - (w - 1)); x++)
                {
                    // Cheap test on the top-left cell before checking the whole block.
                    if (this.mOccupied[screen][y][x] == 0)
                    {
                        if (checkPos(page, x, y, w, h))
                            return new WidgetPosition(screen, x, y, w, h);
                    }
                }
            }
        }

        Log.w(LOG_TAG, "Not enough Space");

        return null;
    }

    /**
     * Writes a desktop widget row at the first free block from findPosition, storing the spans and
     * the host's widget id; when no block fits, no row is written. mOccupied must have been
     * refreshed first, as addAppWidgetFromPackage does.
     */
    private void addWidgetToHomeScreen(int id, int widgetW, int widgetH, int widgetId)
    {
        ContentResolver cr = this.mContext.getContentResolver();
        WidgetPosition pos;

        {

            pos = this.findPosition(widgetW, widgetH);
        }
        if (pos != null)
        {
            Uri uri = HomeScreenRestoreManager.CONTENT_URI;
            ContentValues c = new ContentValues();
            c.put("_id", Integer.valueOf(id));
            c.put(HomeScreenRestoreManager.ITEM_TYPE,
                    HomeScreenRestoreManager.ITEM_TYPE_APPWIDGET);
            c.put(HomeScreenRestoreManager.CONTAINER,
                    Integer.valueOf(HomeScreenRestoreManager.CONTAINER_DESKTOP));
            c.put(HomeScreenRestoreManager.APPWIDGET_ID, Integer.valueOf(widgetId));
            c.put(HomeScreenRestoreManager.CELLX, Integer.valueOf(pos.getX()));
            c.put(HomeScreenRestoreManager.CELLY, Integer.valueOf(pos.getY()));
            c.put(HomeScreenRestoreManager.SPANX, Integer.valueOf(widgetW));
            c.put(HomeScreenRestoreManager.SPANY, Integer.valueOf(widgetH));
            c.put(HomeScreenRestoreManager.SCREEN, pos.getScreen());
            cr.insert(uri, c);
        }
    }

    /**
     * Resets mOccupied, disables the dependent packages and then the launcher activity, wipes the
     * launcher package's data through the enterprise application policy, and, when
     * USE_SET_SHORTCUTS_ON_HOMESCREEN is set, inserts the shortcut list. The finally block
     * re-enables the launcher activity and then the dependent packages even when the wipe throws;
     * errors from addShortcutList are caught and logged so they cannot skip that step.
     */
    private void addShortcuts()
    {
        initOccupied();
        PackageManager pm = this.mContext.getPackageManager();
        ComponentName cn = new ComponentName(LAUNCHER_PACKAGE, LAUNCHER_CLASS);

        Log.i(LOG_TAG, "disable Launcher");
        this.disableApplications(pm, dependentPackage);
        pm.setComponentEnabledSetting(cn,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);

        try
        {
            Log.v(LOG_TAG, "wipeApplicationData : " + LAUNCHER_PACKAGE);
            applicationPolicy.wipeApplicationData(LAUNCHER_PACKAGE);

            if (Config.instance(mContext).USE_SET_SHORTCUTS_ON_HOMESCREEN)
            {
                try
                {
                    addShortcutList();
                }
                catch (Exception e)
                {
                    Log.e(LOG_TAG, "Add Shortcut fail", e);
                }
            }
        }
        finally
        {
            Log.i(LOG_TAG, "enable Launcher");
            pm.setComponentEnabledSetting(cn,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
            this.enalbleApplications(pm, dependentPackage);
        }
    }

    /**
     * Parses filesDir/sta/shortcuts line by line after trimming. A line screen,x,y,package adds a
     * desktop shortcut; +screen,x,y,name adds a folder and makes it current; -package adds a
     * member to the current folder. The alias retaildemo in the package position is replaced by
     * the retail demo package from StaUtils. A missing file or read error is only logged.
     */
    private void addShortcutList()
    {
        List<String> customShortcuts = new ArrayList<String>();

        File f = new File(mContext.getFilesDir().getAbsolutePath()
                + File.separator + "sta" + File.separator + "shortcuts");
        BufferedReader br = null;
        try
        {
            br = new BufferedReader(new FileReader(f));
            String str;
            // Row id of the folder that - lines go into; a desktop line resets it to null, so
            // members after a desktop line are dropped.
            Integer lastFolder = null;
            // Member index within the current folder, reset by each + line and stored as the
            // member's screen value: the first member gets 0, the second 1.
            int i = 0;

            while ((str = br.readLine()) != null)
            {
                str = str.trim();
                String[] strs;
                if (str.startsWith("+") == true)
                // folder
                {
                    i = 0;
                    str = str.substring(1).trim();
                    strs = str.split(",");
                    if (strs.length == 4)
                    {
                        try
                        {
                            // Fields are not trimmed one by one, so a line such as 0, 1,2,Tools
                            // fails to parse at " 1" and is logged and skipped.
                            int screen = Integer.parseInt(strs[0]);
                            int x = Integer.parseInt(strs[1]);
                            int y = Integer.parseInt(strs[2]);
                            String packageName;
                            if (RETAIL_DEMO_ALIAS.equals(strs[3]) == true)
                            {
                                packageName = StaUtils.getRetailDemoPackageName(this.mContext);
                            }
                            else
                            {
                                packageName = strs[3];
                            }
                            lastFolder = addAppShortcut(new ShortcutInfo(
                                    screen, x, y, packageName, true), null);
                        }
                        catch (NumberFormatException e)
                        {
                            Log.e(LOG_TAG, "invalid shortcut format : " + str);
                        }
                    }
                }
                else if (str.startsWith("-") == true)
                // in folder
                {
                    str = str.substring(1).trim();
                    if (lastFolder != null)
                    {
                        String packageName;
                        if (RETAIL_DEMO_ALIAS.equals(str) == true)
                        {
                            packageName = StaUtils.getRetailDemoPackageName(this.mContext);
                        }
                        else
                        {
                            packageName = str;
                        }
                        addAppShortcut(new ShortcutInfo(i++, 0, 0,
                                packageName), lastFolder);
                    }
                }
                else
                // shortcut to desktop
                {
                    strs = str.split(",");

                    try
                    {
                        // Lines that do not split into exactly four fields, including blank ones,
                        // are skipped without a log entry.
                        if (strs.length == 4)
                        {
                            // As with folders, a space inside a numeric field makes parseInt throw
                            // and the line is logged and skipped.
                            int screen = Integer.parseInt(strs[0]);
                            int x = Integer.parseInt(strs[1]);
                            int y = Integer.parseInt(strs[2]);
                            String packageName;

                            if (RETAIL_DEMO_ALIAS.equals(strs[3]) == true)
                            {
                                packageName = StaUtils.getRetailDemoPackageName(this.mContext);
                            }
                            else
                            {
                                packageName = strs[3];
                            }
                            customShortcuts.add(packageName);
                            addAppShortcut(new ShortcutInfo(screen, x, y,
                                    packageName, false), null);
                        }
                    }
                    catch (NumberFormatException e)
                    {
                        Log.e(LOG_TAG, "invalid shortcut format : " + str);
                    }

                    lastFolder = null;
                }
            }
        }
        catch (FileNotFoundException e)
        {
            Log.w(LOG_TAG, "shortcuts list is not found");
        }
        catch (IOException e)
        {
            Log.w(LOG_TAG, "shortcuts list IO Exception");
        }
        finally
        {
            if (br != null)
            {
                try
                {
                    br.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }

    @Override
    public void initManager() throws Exception
    {
    }

    @Override
    public void onRestore() throws Exception
    {
        // Nothing runs unless USE_RESET_HOME_SCREEN is set. The configured launcher becomes the
        // preferred home before its data is wiped and refilled, easy mode is switched to normal,
        // and the wallpaper is cleared before the saved file is applied.
        if (Config.instance(mContext).USE_RESET_HOME_SCREEN)
        {
            resetDefaultLauncher();
            addShortcuts();
            this.setEasymode(false, false);
            clearWallpaper();
            restoreWallpaper();
        }
    }

    @Override
    public void onBackup() throws Exception
    {
        // Saves the current wallpaper to the file restoreWallpaper reads, then wipes and refills
        // the launcher data as onRestore does, without the USE_RESET_HOME_SCREEN check.
        backupWallpaper();
        addShortcuts();
    }

    @Override
    public void deinitManager() throws Exception
    {
    }

    /**
     * Sets both transparency settings to 0, clears the wallpaper, then sets both to 1; without a
     * wallpaper service only the 0 writes happen. A failed clear is logged and the settings are
     * still set to 1.
     */
    private void clearWallpaper()
    {
        WallpaperManager wallpaperManager = (WallpaperManager) mContext.getSystemService(Context.WALLPAPER_SERVICE);
        ContentResolver cr = mContext.getContentResolver();

        android.provider.Settings.System.putInt(cr, "lockscreen_wallpaper_transparent", 0);
        android.provider.Settings.System.putInt(cr, SETTINGS_SYSTEMUI_TRANSPARENCY, 0);

        if (wallpaperManager == null)
        {
            Log.e(LOG_TAG, "[clearWallpaper]wallpaperManager is null ");
        }
        else
        {
            try
            {
                wallpaperManager.clear();
            }
            catch (IOException e)
            {
                Log.e(LOG_TAG, "clear wallpaper fail ");
            } // end of try-catch

            Log.v(LOG_TAG, "SETTINGS_SYSTEMUI_TRANSPARENCY -> 1");
            android.provider.Settings.System.putInt(cr, "lockscreen_wallpaper_transparent", 1);
            android.provider.Settings.System.putInt(cr, SETTINGS_SYSTEMUI_TRANSPARENCY, 1);
        }
    }

    /**
     * Applies filesDir/sta/homescreen_default.png, the file backupWallpaper writes, as the
     * wallpaper. Any failure, including a missing file, is logged; the transparency settings are
     * still set to 1 afterward and the stream is closed in finally.
     */
    private void restoreWallpaper()
    {
        FileInputStream fis = null;

        ContentResolver cr = mContext.getContentResolver();

        Log.v(LOG_TAG, "SETTINGS_SYSTEMUI_TRANSPARENCY -> 0");
        android.provider.Settings.System.putInt(cr, SETTINGS_SYSTEMUI_TRANSPARENCY, 0);

        WallpaperManager wallpaperManager = (WallpaperManager) mContext.getSystemService(Context.WALLPAPER_SERVICE);
        if (wallpaperManager == null)
        {
            Log.e(LOG_TAG, "[restoreWallpaper]wallpaperManager is null ");
        }
        else
        {
            String filePath = mContext.getFileStreamPath("sta")
                    .getAbsolutePath() + File.separator + HOME_WALLPAPER_NAME;
            try
            {
                File file = new File(filePath);
                fis = new FileInputStream(file);
                wallpaperManager.setStream(fis);
            }
            catch (Exception e)
            {
                Log.e(LOG_TAG, "Restore Wallpaper Failed!! " + e);
            }
            finally
            {
                if (fis != null)
                    try
                    {
                        fis.close();
                    }
                    catch (IOException e)
                    {
                    }
            }

            android.provider.Settings.System.putInt(cr, "lockscreen_wallpaper_transparent", 1);
            Log.v(LOG_TAG, "SETTINGS_SYSTEMUI_TRANSPARENCY2 -> 1");
            android.provider.Settings.System.putInt(cr, SETTINGS_SYSTEMUI_TRANSPARENCY, 1);
        }
    }

    private void backupWallpaper()
    {
        WallpaperManager wallpaperManager = (WallpaperManager) mContext.getSystemService(Context.WALLPAPER_SERVICE);
        if (wallpaperManager == null)
        {

            Log.e(LOG_TAG, "[backupWallpaper]wallpaperManager is null ");
        }
        else
        {
            // The drawable is cast to BitmapDrawable, and its bitmap is what gets saved.
            Drawable wallpaperDrawable = wallpaperManager.getDrawable();
            BitmapDrawable wallpaperBitmap = (BitmapDrawable) wallpaperDrawable;

            if (wallpaperBitmap != null)
            {
                // Save the wallpaper.
                SaveBitmapToFileCache(wallpaperBitmap.getBitmap(), mContext.getFileStreamPath("sta")
                        .getAbsolutePath() + File.separator + HOME_WALLPAPER_NAME);
            }
            if (wallpaperManager != null)
            {
                // Releases the wallpaper drawable the manager cached for getDrawable.
                wallpaperManager.forgetLoadedWallpaper();
            }
        }
    }

    /**
     * Writes bitmap as PNG to strFilePath, replacing any existing file; PNG is lossless, so the
     * quality argument 100 has no effect. The sta directory must already exist, otherwise opening
     * the stream fails and the error is only logged.
     */
    private void SaveBitmapToFileCache(Bitmap bitmap, String strFilePath)
    {
        FileOutputStream fos = null;

        try
        {
            File fileCacheItem = new File(strFilePath);
            fos = new FileOutputStream(fileCacheItem);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "Save Wallpaper Failed!! " + e);
        }
        finally
        {
            if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }

    /**
     * Treats LARGE and XLARGE screen-layout sizes as tablets; NORMAL and SMALL use the phone
     * defaults.
     */
    private boolean isTabletDevice(Context ctxt)
    {
        final int screenSize = ctxt.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE || screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Reads the launcher page count through reflection on a platform feature class: getInstance,
     * then getInteger with the page-count key. Returns -1 when the class or its methods are absent
     * or the call fails, which initOccupied turns into the default page count.
     */
    private int getHomeScreenPageCount()
    {
        int totalPage = -1;

        ClassLoader classLoader = ClassLoader.getSystemClassLoader();

        try
        {
            Class<?> cscClass = classLoader.loadClass("com.sec.android.app.CscFeature");
            Method method = cscClass.getMethod("getInstance");
            Object csc = method.invoke(null);
            method = cscClass.getMethod("getInteger", String.class);
            totalPage = (Integer) method.invoke(csc, "CscFeature_Launcher_TotalPageCount");
        }
        catch (ClassNotFoundException e)
        {
            Log.w("HomeScreenRestoreManager", "getHomeScreenPageCount failure!" + e);
        }
        catch (NoSuchMethodException e)
        {
            Log.w("HomeScreenRestoreManager", "getHomeScreenPageCount failure!" + e);
        }
        catch (IllegalArgumentException e)
        {
            Log.w("HomeScreenRestoreManager", "getHomeScreenPageCount failure!" + e);
        }
        catch (IllegalAccessException e)
        {
            Log.w("HomeScreenRestoreManager", "getHomeScreenPageCount failure!" + e);
        }
        catch (InvocationTargetException e)
        {
            Log.w("HomeScreenRestoreManager", "getHomeScreenPageCount failure!" + e);
        }

        return totalPage;
    }

    /**
     * Page and top-left cell chosen for an item, with its span in cells.
     */
    class WidgetPosition
    {
        private int screen;
        private int x;
        private int y;
        private int w;
        private int h;

        public WidgetPosition(int screen, int x, int y, int w, int h)
        {
            this.screen = screen;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }

        public int getScreen()
        {
            return screen;
        }

        public int getX()
        {
            return x;
        }

        public int getY()
        {
            return y;
        }

        public int getW()
        {
            return w;
        }

        public int getH()
        {
            return h;
        }
    }

    /**
     * Parsed entry of the shortcut list. The five-argument constructor is for desktop shortcuts
     * and folders, with inFolder false; the four-argument one is for folder members, leaving
     * folder false and setting inFolder true.
     */
    class ShortcutInfo
    {
        private int screen;
        private int x;
        private int y;
        private String packageName;
        private boolean folder;
        private boolean inFolder;

        public ShortcutInfo(int screen, int x, int y, String packageName, boolean isFolder)
        {
            this.screen = screen;
            this.x = x;
            this.y = y;
            this.packageName = packageName;
            this.folder = isFolder;
            this.inFolder = false;
        }

        public ShortcutInfo(int screen, int x, int y, String packageName)
        {
            this.screen = screen;
            this.x = x;
            this.y = y;
            this.packageName = packageName;
            this.inFolder = true;
        }

        public int getScreen()
        {
            return screen;
        }

        public int getX()
        {
            return x;
        }

        public int getY()
        {
            return y;
        }

        public String getPackageName()
        {
            return packageName;
        }

        public boolean isFolder()
        {
            return this.folder;
        }

        public boolean isInFolder()
        {
            return this.inFolder;
        }

    }

    /**
     * Disables each package in turn; any Throwable, such as for a package absent from the device,
     * is logged and the loop goes on to the next package.
     */
    void disableApplications(PackageManager pm, List<String> packages)
    {
        for (String packageName : packages)
        {
            try
            {
                pm.setApplicationEnabledSetting(packageName,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
            }
            catch (Throwable e)
            {
                Log.w(LOG_TAG, "this platform doesn't have " + packageName + ". " + e);
            }
        }
    }

    /**
     * Re-enables each package with the same per-package error handling as disableApplications.
     */
    void enalbleApplications(PackageManager pm, List<String> packages)
    {
        for (String packageName : packages)
        {
            try
            {
                pm.setApplicationEnabledSetting(
                        packageName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
            }
            catch (Throwable e)
            {
                Log.w(LOG_TAG, "this platform doesn't have " + packageName + ". " + e);
            }
        }
    }

    void saveCurrentHomeScreen()
    {
        ContentResolver cr = this.mContext.getContentResolver();
        Uri uri = HomeScreenRestoreManager.CONTENT_URI;
        Cursor cursor = cr.query(uri, null, null, null, null);

        final int indexId = cursor.getColumnIndex("_id");
        final int indexItemType = cursor.getColumnIndex(ITEM_TYPE);
        final int indexContainer = cursor.getColumnIndex(CONTAINER);
        final int indexScreen = cursor.getColumnIndex(SCREEN);
        final int indexCellX = cursor.getColumnIndex(CELLX);
        final int indexCellY = cursor.getColumnIndex(CELLY);
        final int indexSpanX = cursor.getColumnIndex(SPANX);
        final int indexSpanY = cursor.getColumnIndex(SPANY);
        final int indexAppWidgetId = cursor.getColumnIndex(APPWIDGET_ID);

        while (cursor.moveToNext())
        {
            int id = cursor.getInt(indexId);
            int container = cursor.getInt(indexContainer);
            int screen = cursor.getInt(indexScreen);
            int cellX = cursor.getInt(indexCellX);
            int cellY = cursor.getInt(indexCellY);
            int spanX = cursor.getInt(indexSpanX);
            int spanY = cursor.getInt(indexSpanY);
            int appWidgetId = cursor.getInt(indexAppWidgetId);
        }

        cursor.close();
    }

    /**
     * Writes easy_mode_switch, where 0 means easy mode and 1 normal mode, and an unset value reads
     * as normal. The setting is written and the change broadcast only when the current mode
     * differs from enabled. Example: enabled false with the setting at 0 makes now true, so 1 is
     * written and the broadcast carries easymode false.
     */
    private void setEasymode(boolean enabled, boolean isCustom)
    {
        boolean now;
        final int NORMAL_MODE = 1;
        final int EASY_MODE = 0;

        int switchValue = (enabled) ? EASY_MODE : NORMAL_MODE;

        ContentResolver cr = mContext.getContentResolver();
        int easymode = Settings.System.getInt(cr, "easy_mode_switch",
                NORMAL_MODE);

        now = (easymode == EASY_MODE) ? true : false;

        if (now != enabled)
        {
            Settings.System.putInt(cr, "easy_mode_switch", switchValue);

            Intent intent = new Intent("com.android.launcher.action.EASY_MODE_CHANGE");
            intent.putExtra("easymode", enabled);
            intent.putExtra("easymode_from", "settings");
            this.mContext.getApplicationContext().sendBroadcast(intent);
        }

    }

    /**
     * Starts the home activity in a new, cleared task that is kept out of recents.
     */
    private void startHome()
    {
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        this.mContext.startActivity(homeIntent);
    }

    /**
     * Adds the four listed widget packages to the enterprise widget blacklist, leaving out any
     * already on it; the add call is made only when at least one package remains.
     */
    private void removeAppWidget()
    {
        List<String> blackList = new ArrayList<String>();
        blackList.add("com.samsung.android.tripwidget");
        blackList.add("flipboard.app");
        blackList.add("com.sec.everglades");
        blackList.add("android.googleSearch.googleSearchWidget");

        List<String> list = applicationPolicy.getPackagesFromWidgetBlackList();
        if (list != null)
        {
            blackList.removeAll(list);
        }

        if (blackList.size() > 0)
            applicationPolicy.addPackagesToWidgetBlackList(blackList);
    }

    /**
     * Makes the configured launcher the preferred home activity. Preferred activities of every
     * other package that answers the home intent are cleared; if there is none, the method
     * returns. Otherwise all home components form the set given to addPreferredActivity, with the
     * launcher's own component as the choice and its match value as bestMatch. Example: homes A,
     * the launcher, and B clear B's preferences and register A from the set {A, B}.
     */
    private void resetDefaultLauncher()
    {
        boolean isDefaultHomeChanged = false;

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);

        PackageManager mPackageManager = this.mContext.getPackageManager();
        List<ResolveInfo> mAllHomes = mPackageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);

        for (ResolveInfo info : mAllHomes)
        {
            String defaultLauncherPackageName = info.activityInfo.packageName;
            if (!defaultLauncherPackageName.equals(LAUNCHER_PACKAGE))
            {
                mPackageManager.clearPackagePreferredActivities(defaultLauncherPackageName);
                isDefaultHomeChanged = true;
            }
        }

        // With no other home activity the launcher is already the only home, and the set below
        // would hold only nulls.
        if (!isDefaultHomeChanged)
            return;

        int n = mAllHomes.size();
        ComponentName[] set = new ComponentName[n];

        // Kept as the preferred component when the launcher is not among the resolved homes;
        // bestMatch then stays 0.
        ComponentName activity = new ComponentName(LAUNCHER_PACKAGE, LAUNCHER_CLASS);

        int bestMatch = 0;
        if (isDefaultHomeChanged)
        {
            for (int i = 0; i < n; ++i)
            {
                ResolveInfo r = mAllHomes.get(i);
                set[i] = new ComponentName(r.activityInfo.packageName, r.activityInfo.name);
                if (LAUNCHER_PACKAGE.equals(r.activityInfo.packageName))
                {
                    activity = set[i];
                    if (r.match > bestMatch)
                        bestMatch = r.match;
                }
            }
        }

        // The filter matches MAIN with the HOME and DEFAULT categories, the same activities
        // queryIntentActivities returned under MATCH_DEFAULT_ONLY.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        mPackageManager.addPreferredActivity(filter, bestMatch, set, activity);

    }

}

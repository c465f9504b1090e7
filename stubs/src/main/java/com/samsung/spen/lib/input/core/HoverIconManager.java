// Stand-in for the S Pen input library core (com.samsung.spen.lib.input.core), which is not on
// Maven Central: keeps the hover icon in use and the custom icons added. The library reaches the
// device's pointer icons by reflection, hence the checked exceptions its callers catch.
package com.samsung.spen.lib.input.core;

import android.graphics.drawable.Drawable;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public class HoverIconManager {

    private static HoverIconManager sInstance;

    private final Map<Integer, Drawable> mCustomIcons = new HashMap<Integer, Drawable>();
    private int mNextId = 1;

    public static synchronized HoverIconManager getInstance() {
        if (sInstance == null) {
            sInstance = new HoverIconManager();
        }
        return sInstance;
    }

    /** Adds a custom icon; returns its id. */
    public synchronized int addCustomIcon(int type, Drawable drawable) throws ClassNotFoundException,
            NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        if (drawable == null) {
            throw new IllegalArgumentException("drawable is null");
        }
        int id = mNextId++;
        mCustomIcons.put(id, drawable);
        return id;
    }

    public synchronized void setHoveringIcon(int type) throws ClassNotFoundException,
            NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        if (type < 0) {
            throw new IllegalArgumentException("invalid hover icon: " + type);
        }
    }

    /** Removes a custom icon; an unknown id (such as -1) removes nothing. */
    public synchronized void removeCustomIcon(int id) throws ClassNotFoundException,
            NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        mCustomIcons.remove(id);
    }
}

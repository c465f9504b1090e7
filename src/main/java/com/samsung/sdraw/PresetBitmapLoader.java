package com.samsung.sdraw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the library's images by file name ("/snote_....png"): from the given directory when it
 * holds the file, else from the app's assets, its drawable resources, or the class path under
 * /resource/drawable-xhdpi. Also converts dips to pixels for the layouts built around them.
 */
class PresetBitmapLoader {
    private final Context context;
    private final String directory;

    PresetBitmapLoader(Context context, String directory) {
        this.context = context;
        this.directory = directory;
    }

    Bitmap loadBitmap(String name) {
        if (name == null) {
            return null;
        }
        String plain = name.startsWith("/") ? name.substring(1) : name;
        if (directory != null && directory.length() > 0) {
            File file = new File(directory, plain);
            if (file.isFile()) {
                Bitmap b = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (b != null) {
                    return b;
                }
            }
        }
        Bitmap b = decode(openAsset(plain));
        if (b != null) {
            return b;
        }
        String resName = plain.replaceAll("\\.9\\.png$|\\.png$", "");
        int id = context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
        if (id != 0) {
            b = BitmapFactory.decodeResource(context.getResources(), id);
            if (b != null) {
                return b;
            }
        }
        return decode(PresetBitmapLoader.class.getResourceAsStream("/resource/drawable-xhdpi/" + plain));
    }

    private InputStream openAsset(String plain) {
        try {
            return context.getAssets().open(plain);
        } catch (IOException e) {
            return null;
        }
    }

    private static Bitmap decode(InputStream in) {
        if (in == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                Log2.debug("PresetBitmapLoader close failed");
            }
        }
    }

    Drawable loadDrawable(String name) {
        Bitmap b = loadBitmap(name);
        return b == null ? null : new BitmapDrawable(context.getResources(), b);
    }

    Drawable getDrawable(String name) {
        return loadDrawable(name);
    }

    StateListDrawable createStateDrawable(String normal, String pressed, String focused) {
        StateListDrawable states = new StateListDrawable();
        add(states, new int[] { android.R.attr.state_pressed }, pressed);
        add(states, new int[] { android.R.attr.state_focused }, focused);
        add(states, new int[0], normal);
        return states;
    }

    StateListDrawable createSelectableStateDrawable(String normal, String pressed, String focused, String selected) {
        StateListDrawable states = new StateListDrawable();
        add(states, new int[] { android.R.attr.state_pressed }, pressed);
        add(states, new int[] { android.R.attr.state_focused }, focused);
        add(states, new int[] { android.R.attr.state_selected }, selected);
        add(states, new int[0], normal);
        return states;
    }

    private void add(StateListDrawable states, int[] state, String name) {
        Drawable d = loadDrawable(name);
        if (d != null) {
            states.addState(state, d);
        }
    }

    int toPixels(float dip) {
        return Math.round(dip * context.getResources().getDisplayMetrics().density);
    }

    int dipToPixel(float dip) {
        return toPixels(dip);
    }

    int dpToPx(float dip) {
        return toPixels(dip);
    }
}

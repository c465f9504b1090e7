/*
 * Stand-in for the enterprise service's miscellaneous policy (device vendor SDK): keeps font and bookmarks.
 */
package android.app.enterprise;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

public class MiscPolicy {
    private String mFont;
    private float mFontSize = 1.0f;
    private final Map<Uri, String> mBookmarks = new LinkedHashMap<Uri, String>();

    public boolean setSystemActiveFont(String fontName, String apkPath) {
        mFont = fontName;
        return true;
    }

    public String getSystemActiveFont() {
        return mFont;
    }

    public boolean setSystemActiveFontSize(float size) {
        mFontSize = size;
        return true;
    }

    public float getSystemActiveFontSize() {
        return mFontSize;
    }

    public boolean addWebBookmarkBitmap(Uri url, String title, Bitmap icon) {
        mBookmarks.put(url, title);
        return true;
    }

    public Map<Uri, String> getWebBookmarks() {
        return mBookmarks;
    }
}

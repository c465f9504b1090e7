/*
 * Stand-in for the enterprise service's miscellaneous policy (device vendor SDK): accepts what it is told.
 */
package android.app.enterprise;

import android.graphics.Bitmap;
import android.net.Uri;

public class MiscPolicy {

    public boolean setSystemActiveFont(String fontName, String apkPath) {
        return true;
    }

    public boolean setSystemActiveFontSize(float size) {
        return true;
    }

    public boolean addWebBookmarkBitmap(Uri url, String title, Bitmap icon) {
        return true;
    }
}

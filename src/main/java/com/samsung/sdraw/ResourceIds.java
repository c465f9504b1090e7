package com.samsung.sdraw;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

/** Images the library builds itself: the colour dropper's background, as PNG bytes. */
final class ResourceIds {
    static final byte[] spoidBackground = solidPng(8, 8, Color.rgb(0xee, 0xee, 0xee));

    private ResourceIds() {
    }

    private static byte[] solidPng(int width, int height, int color) {
        try {
            Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            b.eraseColor(color);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
            b.recycle();
            return out.toByteArray();
        } catch (RuntimeException e) {
            return new byte[0];
        }
    }
}

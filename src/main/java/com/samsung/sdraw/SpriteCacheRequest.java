package com.samsung.sdraw;

import android.graphics.Bitmap;

/** A sprite whose cache the SpriteCacheBuilder is to build, with the bitmaps it may reuse. */
class SpriteCacheRequest {
    final AbstractSprite sprite;
    Bitmap foregroundBitmap;
    Bitmap backgroundBitmap;
    /** Whether the cache is also written to a file in the cache directory. */
    final boolean saveToFile;

    SpriteCacheRequest(AbstractSprite sprite, Bitmap foregroundBitmap, Bitmap backgroundBitmap, boolean saveToFile) {
        this.sprite = sprite;
        this.foregroundBitmap = foregroundBitmap;
        this.backgroundBitmap = backgroundBitmap;
        this.saveToFile = saveToFile;
    }
}

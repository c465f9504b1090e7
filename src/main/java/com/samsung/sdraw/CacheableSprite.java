package com.samsung.sdraw;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Region;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A sprite whose pixels can be kept as a cached bitmap (and a region of the pixels it covers), so
 * it is drawn and hit-tested without being rebuilt.
 */
abstract class CacheableSprite extends AbstractSprite {
    /** Where the cached pixels sit on the canvas. */
    Rect cacheRect = new Rect();
    Bitmap cachedBitmap;
    /** Id of the thread building this sprite's cache, -1 when none is. */
    final AtomicLong renderThreadId = new AtomicLong(-1);
    protected Region region;
    protected boolean cached;

    boolean hasCachedBitmap() {
        return cachedBitmap != null && !cachedBitmap.isRecycled();
    }

    void clearRenderCache() {
        BitmapRecycler.recycle(cachedBitmap);
        cachedBitmap = null;
    }

    boolean isRendering() {
        return renderThreadId.get() != -1;
    }

    void setCached(boolean cached) {
        this.cached = cached;
    }

    boolean isCached() {
        return cached;
    }

    void setRegion(Region region) {
        this.region = region;
    }

    @Override
    public void dispose() {
        clearRenderCache();
        deleteCache();
        region = null;
    }
}

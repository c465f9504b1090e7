package com.samsung.sdraw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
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

    void setRegion(Region region) {
        this.region = region;
    }

    /** Draws the sprite into the bitmap (made at the rect's size when missing), offset by the rect. */
    @Override
    public Bitmap createOffscreen(Rect rect, Bitmap bitmap, boolean forExport) throws OutOfMemoryError {
        if (rect == null || rect.width() <= 0 || rect.height() <= 0) {
            return bitmap;
        }
        if (bitmap == null || bitmap.isRecycled()) {
            bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(-rect.left, -rect.top);
        draw(canvas, new RectF(rect));
        return bitmap;
    }

    /** Writes the buffer to a new file in dir and makes it the sprite's cache file. */
    void writeSpriteCache(File dir, ByteBuffer buffer) throws IOException {
        File file = writeBuffer(dir, buffer);
        if (file != null) {
            setCachePath(file.getAbsolutePath());
        }
    }

    /** Writes the buffer's content to a new temporary file in dir; null when either is null. */
    static File writeBuffer(File dir, ByteBuffer buffer) throws IOException {
        if (buffer == null || dir == null) {
            return null;
        }
        File file = File.createTempFile("stroke", ".raw", dir);
        FileOutputStream out = new FileOutputStream(file);
        try {
            ByteBuffer copy = buffer.duplicate();
            copy.rewind();
            byte[] bytes = new byte[copy.remaining()];
            copy.get(bytes);
            out.write(bytes);
        } finally {
            out.close();
        }
        return file;
    }

    @Override
    public void dispose() {
        clearRenderCache();
        deleteCache();
        region = null;
    }
}

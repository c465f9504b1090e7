package com.samsung.sdraw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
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

    /**
     * Hit testing and transforms of a stroke: each transform becomes a matrix handed to apply with
     * the factor the stroke width scales by; subclasses test a point and map their own points.
     */
    abstract class Transform implements HitBehavior, Transformable {
        /** Maps the sprite's points with m; widthScale is how much the stroke width scales. */
        abstract void apply(Matrix m, float widthScale);

        @Override
        public boolean isHitted(RectF rect, int accurate) {
            RectF b = computeBounds();
            if (!RectF.intersects(b, rect) && !rect.contains(b)) {
                return false;
            }
            return accurate < 2 || isHitted(new PointF(rect.centerX(), rect.centerY()));
        }

        @Override
        public boolean isContained(RectF rect) {
            return rect.contains(computeBounds());
        }

        @Override
        public void moveBy(PointF delta) {
            Matrix m = new Matrix();
            m.setTranslate(delta.x, delta.y);
            apply(m, 1f);
        }

        @Override
        public void moveTo(float x, float y) {
            RectF b = computeBounds();
            moveBy(new PointF(x - b.left, y - b.top));
        }

        @Override
        public void resizeTo(RectF size) {
            RectF b = new RectF(computeBounds());
            if (b.width() <= 0 || b.height() <= 0) {
                return;
            }
            Matrix m = new Matrix();
            m.setRectToRect(b, size, Matrix.ScaleToFit.FILL);
            apply(m, (float) Math.sqrt(Math.abs(size.width() * size.height() / (b.width() * b.height()))));
        }

        @Override
        public void resizeTo(PointF[] target) {
            if (points == null || target == null || target.length < 4) {
                return;
            }
            float[] src = { points[0].x, points[0].y, points[1].x, points[1].y, points[2].x, points[2].y };
            float[] dst = { target[0].x, target[0].y, target[1].x, target[1].y, target[2].x, target[2].y };
            Matrix m = new Matrix();
            if (m.setPolyToPoly(src, 0, dst, 0, 3)) {
                float w0 = PointF.calculateDistance(points[0], points[1]);
                float h0 = PointF.calculateDistance(points[0], points[2]);
                float w1 = PointF.calculateDistance(target[0], target[1]);
                float h1 = PointF.calculateDistance(target[0], target[2]);
                apply(m, w0 * h0 == 0 ? 1f : (float) Math.sqrt(Math.abs(w1 * h1 / (w0 * h0))));
            }
        }

        @Override
        public void rotateBy(float degrees) {
            RectF b = computeBounds();
            Matrix m = new Matrix();
            m.setRotate(degrees, b.centerX(), b.centerY());
            apply(m, 1f);
            angle = GeometryUtil.normalizeAngle((int) (angle + degrees));
        }

        @Override
        public void rotateTo(float degrees) {
            rotateBy(degrees - angle);
        }

        /** Maps the input points and then the corner points (when there are any) with m. */
        void mapPoints(Matrix m, List<PathPoint> input) {
            float[] xy = new float[2];
            for (PathPoint p : input) {
                xy[0] = p.x;
                xy[1] = p.y;
                m.mapPoints(xy);
                p.x = xy[0];
                p.y = xy[1];
            }
            if (points != null) {
                for (PointF p : points) {
                    xy[0] = p.x;
                    xy[1] = p.y;
                    m.mapPoints(xy);
                    p.x = xy[0];
                    p.y = xy[1];
                }
            }
        }
    }
}

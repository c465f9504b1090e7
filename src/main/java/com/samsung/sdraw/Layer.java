/*
 * Holds an offscreen ARGB bitmap with its own canvas, into which sprites are drawn and from which
 * areas are erased to transparency. A scale and an offset are kept as a view matrix, and its
 * inverse is refreshed with every change so points can be mapped both ways. The bitmap is cleared
 * whenever it is created or resized.
 */
package com.samsung.sdraw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

class Layer {
    public static final Matrix tempMatrix = new Matrix();
    protected Bitmap bitmap;
    protected Canvas canvas;
    public Matrix inverseMatrix;
    public Matrix matrix;
    public PointF offset;
    private Paint paint;
    public float scale;

    public Layer(int width, int height) throws OutOfMemoryError {
        this.offset = new PointF();
        this.scale = 1.0f;
        this.paint = new Paint();
        // Colour is irrelevant in CLEAR mode, which makes every covered pixel transparent.
        this.paint.setColor(0);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        this.matrix = new Matrix();
        this.inverseMatrix = new Matrix();
        this.updateMatrix();
        initBitmap(width, height);
    }

    public void release() {
        BitmapRecycler.recycle(this.bitmap);
        this.bitmap = null;
        this.canvas = null;
    }

    public void setOffset(PointF point) {
        this.offset = new PointF(point);
        this.updateMatrix();
    }

    public void setScale(float value) {
        this.scale = value;
        this.updateMatrix();
    }

    public void resize(int width, int height) throws OutOfMemoryError {
        // Old contents are discarded, and the new bitmap starts fully transparent.
        BitmapRecycler.recycle(this.bitmap);
        initBitmap(width, height);
    }

    protected void initBitmap(int width, int height) throws OutOfMemoryError {
        this.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        this.canvas = new Canvas();
        this.canvas.setBitmap(this.bitmap);
        this.clear();
    }

    public void clear() {
        // Needs a live bitmap and canvas, so it cannot run after release.
        this.clearRect(new RectF(0.0f, 0.0f, this.bitmap.getWidth(), this.bitmap.getHeight()));
    }

    // Paint uses CLEAR mode, so this erases the area to transparent.
    public void clearRect(RectF bounds) {
        this.canvas.drawRect(bounds, this.paint);
    }

    public void renderSprite(AbstractSprite sprite, RectF bounds) throws OutOfMemoryError {
        // Only visible sprites whose hit test at accuracy 0 reports the area are drawn.
        if (sprite.isVisible() && sprite.isHitted(bounds, 0)) {
            sprite.draw(this.canvas, bounds);
        }
    }

    protected void updateMatrix() {
        // The offset is subtracted after scaling; with scale 2 and offset (100,50), the point
        // (60,40) maps to (20,30).
        this.matrix.setScale(this.scale, this.scale);
        this.matrix.postTranslate(-this.offset.x, -this.offset.y);
        // If the matrix cannot be inverted, for example at scale 0, the inverse keeps its previous
        // value.
        this.matrix.invert(this.inverseMatrix);
    }

    public void setMatrix(Matrix m) {
        // The scale and offset fields are not updated here, so the next setScale or setOffset
        // rebuilds the matrix from them and discards this one.
        this.matrix.set(m);
        this.matrix.invert(this.inverseMatrix);
    }
}

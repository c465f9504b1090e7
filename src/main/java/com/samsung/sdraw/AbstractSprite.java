/*
 * Represents a drawable object placed by four corner points, with its pixels kept in an image file
 * and a cache file on disk. Hit tests, selection and every move, resize and rotation are handed to
 * three behaviour objects supplied through setBehavior. After each transform the axis-aligned
 * bounds are rebuilt from the corner points. draw loads one of the two files and either warps the
 * image onto the corners or copies a ready-made bitmap at its rectangle. Files are deleted before
 * their paths are replaced.
 */
package com.samsung.sdraw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.File;

abstract class AbstractSprite implements HitBehavior, Shape, SelectBehavior, Transformable {
    /**
     * One paint is shared by every sprite, so any change to its transfer mode must be undone
     * before another sprite draws with it.
     */
    protected static Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Corner indices follow the order rectToPoints builds: 0 top-left, 1 top-right, 2 bottom-left,
     * 3 bottom-right.
     */
    protected final int corner0 = 0, corner1 = 1, corner2 = 2, corner3 = 3;
    protected int angle, state;
    public int mObjectID;
    protected boolean visible;
    protected RectF bounds = new RectF();
    /** The sprite's rect as first laid out (text layout size, stroke bounds as drawn). */
    public RectF bounds2;
    /**
     * Four corners in the corner order above; while null, bounds stands in for them.
     */
    protected PointF[] points;
    /**
     * Eight floats handed to drawBitmapMesh on the last export drawn without a cache file.
     */
    protected float[] meshVertices;
    protected String imagePath, cachePath;
    /** Raw pixel files the cache builder wrote for the sprite and for what lies under it. */
    protected String foregroundPath, backgroundPath;

    void setForegroundPath(String path) {
        this.foregroundPath = path;
    }

    void setBackgroundPath(String path) {
        this.backgroundPath = path;
    }

    void setImagePath(String path) {
        // The old file is removed first, so passing the path already held deletes that file and
        // keeps a path to nothing.
        deleteImage();
        this.imagePath = path;
    }

    boolean imageFileExists() {
        return (this.imagePath != null && new File(this.imagePath).exists());
    }

    void deleteImage() {
        // The path is cleared only when the file existed; a path to a missing file stays set.
        if (imageFileExists()) {
            FileUtil.delete(this.imagePath);
            this.imagePath = null;
        }
    }

    void setCachePath(String path) {
        deleteCache();
        this.cachePath = path;
    }

    boolean cacheFileExists() {
        return (this.cachePath != null && new File(this.cachePath).exists());
    }

    void deleteCache() {
        if (cacheFileExists()) {
            FileUtil.delete(this.cachePath);
            this.cachePath = null;
        }
    }

    public abstract void dispose();

    // Draws the image file (isExport) or the cache file onto the canvas.
    void draw(Canvas canvas, boolean isExport) throws OutOfMemoryError {
        // Bounds are rebuilt here so the fallback draw rectangle matches the current corners.
        RectF rectF = computeBounds();
        Bitmap bitmap = BitmapRecycler.loadBitmap(isExport ? this.imagePath : this.cachePath);
        if (bitmap != null) {
            if (isExport) {
                if (!cacheFileExists()) {
                    // No cache: warp the image onto the four corner points
                    meshVertices = pointsToFloats(points);
                    canvas.drawBitmapMesh(bitmap, 1, 1, meshVertices, 0, null, 0, paint);
                    BitmapRecycler.recycle(bitmap);
                    return;
                }
                Rect drawRect;
                if (this instanceof CacheableSprite) {
                    drawRect = ((CacheableSprite) this).cacheRect;
                } else {
                    drawRect = new Rect();
                    rectF.roundOut(drawRect);
                }
                // Negative rectangle edges are clamped to 0, so a rect starting at (-5, 12) is
                // drawn at (0, 12).
                canvas.drawBitmap(bitmap, Math.max(0, drawRect.left), Math.max(0, drawRect.top), paint);
            } else {
                Rect drawRect;
                if (this instanceof CacheableSprite) {
                    drawRect = ((CacheableSprite) this).cacheRect;
                } else {
                    drawRect = new Rect();
                    rectF.roundOut(drawRect);
                }
                // SRC replaces the destination pixels, alpha included, instead of blending;
                // SRC_OVER is put back straight after because the paint is shared.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                canvas.drawBitmap(bitmap, drawRect.left, drawRect.top, paint);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            }
        }
        BitmapRecycler.recycle(bitmap);
    }

    public void setAngle(int newAngle) {
        this.angle = newAngle;
    }

    @Override
    public void deselect() {
        // The three behaviour fields stay null until setBehavior is called, so these delegating
        // methods need it first.
        this.selectBehavior.deselect();
    }

    @Override
    public boolean isSelected() {
        return this.selectBehavior.isSelected();
    }

    @Override
    public void select() {
        this.selectBehavior.select();
    }

    @Override
    public void moveBy(PointF point) {
        // Bounds are recomputed after every delegated transform so getBounds reflects the new
        // corners.
        this.dragBehavior.moveBy(point);
        this.computeBounds();
    }

    @Override
    public void resizeTo(RectF rectF) {
        this.dragBehavior.resizeTo(rectF);
        this.computeBounds();
    }

    @Override
    public void resizeTo(PointF[] ptarray) {
        this.dragBehavior.resizeTo(ptarray);
        this.computeBounds();
    }

    @Override
    public void rotateBy(float angle) {
        this.dragBehavior.rotateBy(angle);
        this.computeBounds();
    }

    @Override
    public void rotateTo(float angle) {
        this.dragBehavior.rotateTo(angle);
        this.computeBounds();
    }

    @Override
    public void moveTo(float x, float y) {
        this.dragBehavior.moveTo(x, y);
        this.computeBounds();
    }

    @Override
    public boolean isHitted(RectF rectF, int accurate) {
        return this.hitBehavior.isHitted(rectF, accurate);
    }

    @Override
    public boolean isHitted(PointF point) {
        return this.hitBehavior.isHitted(point);
    }

    @Override
    public boolean isContained(RectF rectF) {
        return this.hitBehavior.isContained(rectF);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return this.visible;
    }

    /** Whether the sprite is kept but not shown (an erased stroke); plain sprites never are. */
    boolean isHidden() {
        return false;
    }

    // Axis-aligned bounding box of the four corner points.
    public RectF computeBounds() {
        // For corners (10,20), (30,5), (0,40), (25,50) the loop yields left 0, right 30, top 5,
        // bottom 50.
        int i;
        if (this.points == null) {
            // With no corners the stored bounds are returned unchanged.
            return this.bounds;
        }
        this.bounds.left = this.points[0].x;
        this.bounds.right = this.points[0].x;
        this.bounds.top = this.points[0].y;
        this.bounds.bottom = this.points[0].y;
        for (i = 0; i < 4; i++) {
            if (this.points[i].x < this.bounds.left) {
                this.bounds.left = this.points[i].x;
            }
            if (this.points[i].x > this.bounds.right) {
                this.bounds.right = this.points[i].x;
            }
            if (this.points[i].y > this.bounds.bottom) {
                this.bounds.bottom = this.points[i].y;
            }
            if (this.points[i].y < this.bounds.top) {
                this.bounds.top = this.points[i].y;
            }
        }
        return this.bounds;
    }

    public RectF getBounds() {
        return this.bounds;
    }

    public void setBehavior(HitBehavior hitBehavior, Transformable transformable, SelectBehavior selectBehavior) {
        this.hitBehavior = hitBehavior;
        this.dragBehavior = transformable;
        this.selectBehavior = selectBehavior;
    }

    // Unrotated rectangle of the sprite's size centred on the corner points' centre.
    protected RectF computeRect() {
        // For corners (0,0), (40,0), (0,20), (40,20) the centre is (20,10), width 40 and height
        // 20, giving left 0, top 0, right 40, bottom 20; a rotated sprite gets the same-sized
        // rectangle without the rotation.
        RectF rectF = new RectF();
        PointF pointF = new PointF();
        if (this.points == null) {
            // This hands back the bounds object itself, so changing the result changes the
            // sprite's bounds.
            rectF = this.bounds;
        } else {
            pointF.x = (((this.points[0].x + this.points[1].x) + this.points[2].x) + this.points[3].x) / 4.0f;
            pointF.y = (((this.points[0].y + this.points[1].y) + this.points[2].y) + this.points[3].y) / 4.0f;
            rectF.left = pointF.x - (getWidth() / 2.0f);
            rectF.right = pointF.x + (getWidth() / 2.0f);
            rectF.top = pointF.y - (getHeight() / 2.0f);
            rectF.bottom = pointF.y + (getHeight() / 2.0f);
        }
        return rectF;
    }

    protected float getWidth() {
        // Width runs along the top edge and height along the left edge, so rotation leaves both
        // unchanged.
        return PointF.calculateDistance(this.getPoint(0), this.getPoint(1));
    }

    protected float getHeight() {
        return PointF.calculateDistance(this.getPoint(0), this.getPoint(2));
    }

    protected PointF getPoint(int index) {
        if (this.points == null) {
            // Corners are filled in from the bounds the first time a point is asked for.
            this.points = this.rectToPoints(this.bounds);
        }
        return new PointF(this.points[index]);
    }

    protected PointF[] getPoints() {
        // Copies are returned so callers cannot move the corners; points must already be set.
        return new PointF[]{new PointF(this.points[0]), new PointF(this.points[1]), new PointF(this.points[2]), new PointF(this.points[3])};
    }

    protected void setPoints(PointF[] source) {
        // The array must already hold four slots; the source points are copied, not shared.
        this.points[0] = new PointF(source[0]);
        this.points[1] = new PointF(source[1]);
        this.points[2] = new PointF(source[2]);
        this.points[3] = new PointF(source[3]);
    }

    protected void setPoint(int index, PointF point) {
        this.points[index] = new PointF(point.x, point.y);
    }

    protected PointF[] rectToPoints(RectF rectF) {
        return new PointF[]{new PointF(rectF.left, rectF.top), new PointF(rectF.right, rectF.top), new PointF(rectF.left, rectF.bottom), new PointF(rectF.right, rectF.bottom)};
    }

    protected float[] pointsToFloats(PointF[] pointFArray) {
        return new float[]{pointFArray[0].x, pointFArray[0].y, pointFArray[1].x, pointFArray[1].y, pointFArray[2].x, pointFArray[2].y, pointFArray[3].x, pointFArray[3].y};
    }

    public abstract ObjectInfo getObjectInfo(boolean forSave);
    public abstract Bitmap createOffscreen(Rect rect, Bitmap bitmap, boolean forExport);

    private HitBehavior hitBehavior;
    private Transformable dragBehavior;
    private SelectBehavior selectBehavior;

    public AbstractSprite() {
        // Sprites start hidden, and Layer.renderSprite skips them until setVisible(true) is
        // called.
        this.setVisible(false);
    }
}

package com.samsung.sdraw;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * A stroke drawn with the beautify pen: the input points are joined by a smoothed curve drawn
 * with the beautify style (style id, style parameters, line fill style and slant).
 */
class BeautifySprite extends CacheableSprite {
    private final Paint paint;
    private final List<PathPoint> input = new ArrayList<PathPoint>();
    private Path path = new Path();
    private final int styleId;
    private final int[] styleParams;
    private final int lineFillStyle;
    private final int slant;
    private final StrokeSprite.InputMethod inputMethod;
    private boolean finished;

    BeautifySprite(int color, float width, int styleId, int[] styleParams, int lineFillStyle, int slant,
            StrokeSprite.InputMethod inputMethod) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(width);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Slant tilts the pen: a square cap gives a calligraphic edge.
        if (slant != 0) {
            paint.setStrokeCap(Paint.Cap.SQUARE);
        }
        this.styleId = styleId;
        this.styleParams = styleParams == null ? new int[0] : styleParams.clone();
        this.lineFillStyle = lineFillStyle;
        this.slant = slant;
        this.inputMethod = inputMethod;
        Behavior b = new Behavior();
        setBehavior(b, b, new SpriteFactory.Selection());
    }

    Paint getPaint() {
        return paint;
    }

    /** Adds a point and returns the area the curve grew into. */
    RectF addPoint(float x, float y, float pressure, long time) {
        if (finished) {
            return new RectF();
        }
        if (!input.isEmpty()) {
            PathPoint last = input.get(input.size() - 1);
            if (last.x == x && last.y == y) {
                return new RectF();
            }
        }
        input.add(new PathPoint(x, y, pressure, time));
        RectF before = new RectF(bounds);
        rebuildPath();
        RectF dirty = new RectF(bounds);
        dirty.union(before);
        return dirty;
    }

    RectF finish() {
        finished = true;
        rebuildPath();
        points = rectToPoints(new RectF(bounds));
        return new RectF(bounds);
    }

    /** Quadratic curves through the mid points of the input, which smooths the hand's jitter. */
    private void rebuildPath() {
        path = new Path();
        if (input.isEmpty()) {
            return;
        }
        PathPoint first = input.get(0);
        path.moveTo(first.x, first.y);
        if (input.size() == 1) {
            path.lineTo(first.x + 0.1f, first.y);
        }
        for (int i = 1; i < input.size(); i++) {
            PathPoint prev = input.get(i - 1);
            PathPoint p = input.get(i);
            if (i == input.size() - 1) {
                path.quadTo(prev.x, prev.y, p.x, p.y);
            } else {
                path.quadTo(prev.x, prev.y, (prev.x + p.x) / 2f, (prev.y + p.y) / 2f);
            }
        }
        RectF r = new RectF();
        path.computeBounds(r, true);
        float half = paint.getStrokeWidth() / 2f + 1f;
        r.inset(-half, -half);
        bounds.set(r);
    }

    void releaseEffects() {
        clearRenderCache();
    }

    @Override
    public void draw(Canvas canvas, RectF dirty) {
        if (visible || !finished) {
            canvas.drawPath(path, paint);
        }
    }

    @Override
    public ObjectInfo getObjectInfo(boolean forSave) {
        int n = input.size();
        PointF[] pts = new PointF[n];
        float[] pressures = new float[n];
        for (int i = 0; i < n; i++) {
            pts[i] = new PointF(input.get(i).x, input.get(i).y);
            pressures[i] = input.get(i).pressure;
        }
        int color = paint.getColor();
        BeautifyInfo info = new BeautifyInfo(color | 0xff000000, color >>> 24, paint.getStrokeWidth(), pressures, pts,
                inputMethod == StrokeSprite.InputMethod.Tablet ? 1 : 0, n > 0 ? input.get(0).time : 0L, styleId,
                styleParams.clone(), lineFillStyle, slant);
        info.rectf = new RectF(computeBounds());
        info.originalRect = new RectF(info.rectf);
        info.angle = angle;
        info.setID(mObjectID);
        return info;
    }

    private class Behavior implements HitBehavior, Transformable {
        @Override
        public boolean isHitted(RectF rect, int accurate) {
            RectF b = computeBounds();
            if (!RectF.intersects(b, rect) && !rect.contains(b)) {
                return false;
            }
            return accurate < 2 || isHitted(new PointF(rect.centerX(), rect.centerY()));
        }

        @Override
        public boolean isHitted(PointF p) {
            float r = paint.getStrokeWidth() / 2f + 2f;
            for (PathPoint q : input) {
                if (Math.hypot(q.x - p.x, q.y - p.y) <= r) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean isContained(RectF rect) {
            return rect.contains(computeBounds());
        }

        @Override
        public void moveBy(PointF d) {
            Matrix m = new Matrix();
            m.setTranslate(d.x, d.y);
            apply(m);
        }

        @Override
        public void moveTo(float x, float y) {
            RectF b = computeBounds();
            moveBy(new PointF(x - b.left, y - b.top));
        }

        @Override
        public void resizeTo(RectF size) {
            RectF b = new RectF(computeBounds());
            if (b.width() > 0 && b.height() > 0) {
                Matrix m = new Matrix();
                m.setRectToRect(b, size, Matrix.ScaleToFit.FILL);
                apply(m);
            }
        }

        @Override
        public void resizeTo(PointF[] target) {
            if (points == null || target == null || target.length < 4) {
                return;
            }
            Matrix m = new Matrix();
            if (m.setPolyToPoly(GeometryUtil.toFloatArray(new PointF[] { points[0], points[1], points[2] }), 0,
                    GeometryUtil.toFloatArray(new PointF[] { target[0], target[1], target[2] }), 0, 3)) {
                apply(m);
            }
        }

        @Override
        public void rotateBy(float degrees) {
            RectF b = computeBounds();
            Matrix m = new Matrix();
            m.setRotate(degrees, b.centerX(), b.centerY());
            apply(m);
            angle = GeometryUtil.normalizeAngle((int) (angle + degrees));
        }

        @Override
        public void rotateTo(float degrees) {
            rotateBy(degrees - angle);
        }

        private void apply(Matrix m) {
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
            rebuildPath();
        }
    }
}

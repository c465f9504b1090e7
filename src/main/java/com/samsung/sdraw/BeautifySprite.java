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

    /** Hit tests against the input points and moves them with the corners; the width stays. */
    private class Behavior extends Transform {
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
        void apply(Matrix m, float widthScale) {
            mapPoints(m, input);
            rebuildPath();
        }
    }
}

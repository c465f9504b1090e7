package com.samsung.sdraw;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * A pen stroke: the input points, the samples (centre, half width and outline sides) computed
 * from them, and a renderer that turns the samples into a filled outline. Pen types map to Type
 * by index (PenSettingInfo.toStrokeType): 4 is the eraser, 7 the beautify pen.
 */
class StrokeSprite extends CacheableSprite {
    enum Type {
        Solid, Brush, Zenbrush, Pencil, Eraser, Hightlighter, Blur, Beautify, Emboss
    }

    enum ThicknessParameter {
        Speed, Pressure, SpeedAndPressure, Constant
    }

    enum InputMethod {
        Hand, Tablet
    }

    private static final float[] SPEED_RANGE = { 1f, 4f, 12f, 40f };
    private static final float[] PRESSURE_RANGE = { 0.05f, 0.3f, 0.6f, 1f };

    private final Type type;
    private final ThicknessParameter thicknessParameter;
    private final InputMethod inputMethod;
    private final Paint paint;
    private final Vector<PathPoint> pathPoints = new Vector<PathPoint>();
    private final Vector<SamplePoint> samples = new Vector<SamplePoint>();
    private final ThicknessCalculator calculator = new ThicknessCalculator();
    /** The renderer; named after the transform slot it fills for the cache builder. */
    SpriteDrawer dragBehavior;
    float currentSpeedFactor;
    private boolean drawing, finished, pending;

    StrokeSprite(Type type, int color, float width, ThicknessParameter parameter, InputMethod inputMethod) {
        this.type = type == null ? Type.Solid : type;
        this.thicknessParameter = parameter == null ? ThicknessParameter.Constant : parameter;
        this.inputMethod = inputMethod == null ? InputMethod.Hand : inputMethod;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setStrokeWidth(width);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        if (this.type == Type.Eraser) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
        StrokeTransform behavior = new StrokeTransform();
        setBehavior(behavior, behavior, new SpriteFactory.Selection());
        refreshRenderer();
    }

    Paint getPaint() {
        return paint;
    }

    Vector<PathPoint> getPathPoints() {
        return pathPoints;
    }

    Vector<SamplePoint> getSamples() {
        return samples;
    }

    Type getType() {
        return type;
    }

    ThicknessParameter getThicknessParameter() {
        return thicknessParameter;
    }

    InputMethod getInputMethod() {
        return inputMethod;
    }

    SpriteDrawer getRenderer() {
        return dragBehavior;
    }

    float[] getSpeedRange() {
        return SPEED_RANGE;
    }

    float[] getPressureRange() {
        return PRESSURE_RANGE;
    }

    float getLastWidth() {
        return samples.isEmpty() ? paint.getStrokeWidth() : samples.lastElement().radius * 2f;
    }

    boolean isRecordingHistogram() {
        return false;
    }

    boolean isDrawing() {
        return drawing;
    }

    boolean isFinished() {
        return finished;
    }

    boolean isPending() {
        return pending;
    }

    void setPending(boolean pending) {
        this.pending = pending;
    }

    /**
     * Adds an input point and builds the outline up to it; returns the area to redraw.
     */
    RectF addPoint(float x, float y, float pressure, long time) {
        if (finished) {
            return new RectF();
        }
        drawing = true;
        float dx = 0, dy = 0;
        long interval = 0;
        if (!pathPoints.isEmpty()) {
            PathPoint last = pathPoints.lastElement();
            dx = x - last.x;
            dy = y - last.y;
            interval = time - last.time;
            if (dx == 0 && dy == 0) {
                return new RectF();
            }
        }
        calculator.setSprite(this);
        float width = calculator.computeWidth(dx, dy, interval, pressure);
        pathPoints.add(new PathPoint(x, y, pressure, time));
        if (samples.size() == 1) {
            // The first sample had no direction: it takes the first segment's.
            SamplePoint first = samples.firstElement();
            samples.set(0, new SamplePoint(first.x, first.y, first.radius, dx, dy));
        }
        samples.add(new SamplePoint(x, y, width / 2f, dx, dy));
        int index = samples.size() - 1;
        return new RectF(dragBehavior.buildSegment(index, index > 1));
    }

    /** Closes the stroke: the end cap is added and its corners are taken from the bounds. */
    RectF finish() {
        RectF dirty = new RectF();
        if (!samples.isEmpty()) {
            dirty.set(dragBehavior.buildSegment(-1, false));
        }
        drawing = false;
        finished = true;
        rebuild();
        points = rectToPoints(new RectF(bounds));
        bounds2 = new RectF(bounds);
        return new RectF(bounds);
    }

    void refreshRenderer() {
        StrokeRenderer renderer = new StrokeRenderer();
        renderer.init(this);
        dragBehavior = renderer;
    }

    /** Builds the whole outline again from the samples. */
    private void rebuild() {
        bounds.setEmpty();
        refreshRenderer();
        if (!samples.isEmpty()) {
            dragBehavior.buildSegment(0, false);
            dragBehavior.buildSegment(-1, false);
        }
    }

    void releaseSamples() {
        // The samples are what the outline is rebuilt from, so they stay while the sprite lives.
    }

    void writeStrokeCache(File dir, ByteBuffer buffer) throws IOException {
        File file = writeBuffer(dir, buffer);
        if (file != null) {
            setForegroundPath(file.getAbsolutePath());
        }
    }

    @Override
    public void draw(Canvas canvas, RectF dirty) {
        if (dragBehavior != null && (visible || drawing)) {
            dragBehavior.draw(canvas, dirty == null ? new RectF(bounds) : dirty);
        }
    }

    StrokeInfo toStrokeInfo(boolean forSave) {
        int n = pathPoints.size();
        PointF[] pts = new PointF[n];
        float[] pressures = new float[n];
        for (int i = 0; i < n; i++) {
            PathPoint p = pathPoints.get(i);
            pts[i] = new PointF(p.x, p.y);
            pressures[i] = p.pressure;
        }
        int color = paint.getColor();
        StrokeInfo info = new StrokeInfo(type.ordinal(), color | 0xff000000, color >>> 24, paint.getStrokeWidth(),
                pressures, pts, inputMethod == InputMethod.Tablet ? 1 : 0, n > 0 ? pathPoints.firstElement().time : 0L);
        info.rectf = new RectF(computeBounds());
        info.originalRect = new RectF(info.rectf);
        info.angle = angle;
        info.setID(mObjectID);
        return info;
    }

    @Override
    public ObjectInfo getObjectInfo(boolean forSave) {
        return toStrokeInfo(forSave);
    }

    @Override
    public void dispose() {
        super.dispose();
        if (dragBehavior != null) {
            dragBehavior.reset();
        }
    }

    /** Hit tests against the samples and moves all points of the stroke with its corners. */
    private class StrokeTransform extends Transform {
        @Override
        public boolean isHitted(PointF p) {
            for (int i = 0; i < samples.size(); i++) {
                SamplePoint s = samples.get(i);
                float r = s.radius + 2f;
                if (segmentDistance(p, i) <= r) {
                    return true;
                }
            }
            return false;
        }

        private float segmentDistance(PointF p, int i) {
            SamplePoint b = samples.get(i);
            SamplePoint a = i > 0 ? samples.get(i - 1) : b;
            float vx = b.x - a.x, vy = b.y - a.y;
            float len2 = vx * vx + vy * vy;
            float t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((p.x - a.x) * vx + (p.y - a.y) * vy) / len2));
            float cx = a.x + t * vx, cy = a.y + t * vy;
            return (float) Math.hypot(p.x - cx, p.y - cy);
        }

        @Override
        void apply(Matrix m, float widthScale) {
            mapPoints(m, pathPoints);
            for (SamplePoint s : samples) {
                float[] pts = { s.x, s.y, s.leftX, s.leftY, s.rightX, s.rightY };
                m.mapPoints(pts);
                s.x = pts[0];
                s.y = pts[1];
                s.leftX = pts[2];
                s.leftY = pts[3];
                s.rightX = pts[4];
                s.rightY = pts[5];
                s.radius *= widthScale;
            }
            rebuild();
        }
    }
}

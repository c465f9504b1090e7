package com.samsung.sdraw;

import android.graphics.RectF;

/** A stroke: pen type, colour, alpha, width and its input points with their pressures. */
public class StrokeInfo extends ObjectInfo {
    public int type;
    public int color;
    public int alpha;
    public float width;
    public float[] pressure;
    public PointF[] points;
    public int meta_state;
    public long event_time;
    /** Bounds of the stroke as placed on the canvas, and as first drawn. */
    public RectF rectf;
    public RectF originalRect;
    public int angle;
    public boolean isScaled;

    public StrokeInfo(int type, int color, int alpha, float width, float[] pressure, PointF[] points,
            int meta_state, long event_time) {
        this.type = type;
        this.color = color;
        this.alpha = alpha;
        this.width = width;
        this.pressure = pressure;
        this.points = points;
        this.meta_state = meta_state;
        this.event_time = event_time;
    }

    public int getAngle() {
        return angle;
    }
}

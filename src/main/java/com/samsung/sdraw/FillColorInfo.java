package com.samsung.sdraw;

import android.graphics.RectF;

/** A flood fill: its colour, the start point, the filled bounds and the cached fill image. */
public class FillColorInfo extends ObjectInfo {
    public int color;
    public int x;
    public int y;
    public RectF fillingBound;
    public String cachePath;
    public int angle;

    public FillColorInfo(int color, int x, int y, RectF fillingBound, String cachePath) {
        this.color = color;
        this.x = x;
        this.y = y;
        this.fillingBound = fillingBound;
        this.cachePath = cachePath;
    }

    public int getAngle() {
        return angle;
    }
}

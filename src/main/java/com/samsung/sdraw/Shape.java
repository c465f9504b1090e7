package com.samsung.sdraw;

import android.graphics.Canvas;
import android.graphics.RectF;

/** Something drawn on a layer's canvas within a dirty area. */
interface Shape {
    boolean isVisible();

    void draw(Canvas canvas, RectF dirty);
}

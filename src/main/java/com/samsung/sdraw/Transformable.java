package com.samsung.sdraw;

import android.graphics.RectF;

/** Moves, resizes and rotates a sprite's corner points. */
interface Transformable {
    void moveBy(PointF delta);

    void moveTo(float x, float y);

    void resizeTo(RectF size);

    void resizeTo(PointF[] points);

    void rotateBy(float angle);

    void rotateTo(float angle);
}

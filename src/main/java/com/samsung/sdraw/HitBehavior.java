package com.samsung.sdraw;

import android.graphics.RectF;

/** Hit testing of a sprite against a point or an area. */
interface HitBehavior {
    boolean isHitted(RectF rect, int accurate);

    boolean isHitted(PointF point);

    boolean isContained(RectF rect);
}

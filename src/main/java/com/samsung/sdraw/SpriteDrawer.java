package com.samsung.sdraw;

import android.graphics.Canvas;
import android.graphics.RectF;

/** Builds a stroke's outline segment by segment and draws it. */
interface SpriteDrawer {
    void init(StrokeSprite sprite);

    RectF buildSegment(int from, boolean segmented);

    void draw(Canvas canvas, RectF clipRect);

    void reset();
}

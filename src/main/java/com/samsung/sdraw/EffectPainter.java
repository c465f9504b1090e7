package com.samsung.sdraw;

import android.graphics.Canvas;
import android.graphics.RectF;

/** Extra painting a stroke type adds around its outline. */
interface EffectPainter {
    void init(StrokeSprite sprite);

    void draw(Canvas canvas);

    RectF getDirtyBounds(boolean start);

    void setStarted(boolean started);
}

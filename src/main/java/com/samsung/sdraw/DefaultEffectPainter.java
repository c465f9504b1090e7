package com.samsung.sdraw;

import android.graphics.Canvas;
import android.graphics.RectF;

/** Plain strokes have no effect: nothing is drawn and nothing extra is dirtied. */
class DefaultEffectPainter implements EffectPainter {
    protected StrokeSprite sprite;
    protected boolean started;

    @Override
    public void init(StrokeSprite sprite) {
        this.sprite = sprite;
    }

    @Override
    public void draw(Canvas canvas) {
    }

    @Override
    public RectF getDirtyBounds(boolean start) {
        return new RectF();
    }

    @Override
    public void setStarted(boolean started) {
        this.started = started;
    }
}

package com.samsung.sdraw;

import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * The beautify pen (mode 7): each touch draws a BeautifySprite with the current beautify style,
 * shown on the selection layer while drawn and put on the stage when the finger lifts.
 */
class StrokeMode extends AbstractMode {
    private BeautifySprite sprite;

    @Override
    int getModeType() {
        return 7;
    }

    BeautifySprite getSprite() {
        return sprite;
    }

    @Override
    boolean onTouchEvent(ModeContext context, MotionEvent event) {
        PointerInput input = new PointerInput(event.getActionMasked(), event.getX(), event.getY(),
                event.getDownTime(), event.getEventTime(), pressureOf(event), event.getMetaState());
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            startStroke(context, input);
            return true;
        case MotionEvent.ACTION_MOVE:
            continueStroke(context, input);
            return true;
        case MotionEvent.ACTION_UP:
            endStroke(context, input);
            return true;
        case MotionEvent.ACTION_CANCEL:
            onFinishJob(context);
            return true;
        default:
            return false;
        }
    }

    void startStroke(ModeContext context, PointerInput input) {
        Setting s = context.mSetting;
        sprite = new BeautifySprite(s.getStrokeColor(), s.getStrokeWidth(), s.getBeautifyId(), s.getStyleParams(),
                s.getLineFillStyle(), s.getSlantValue(), s.getStrokeInput());
        add(context, input);
    }

    void continueStroke(ModeContext context, PointerInput input) {
        if (sprite != null) {
            add(context, input);
        }
    }

    void endStroke(ModeContext context, PointerInput input) {
        if (sprite == null) {
            return;
        }
        add(context, input);
        BeautifySprite done = sprite;
        sprite = null;
        RectF bounds = done.finish();
        context.mStage.clearLayer(1, new RectF(bounds));
        context.mStage.addSprite(done, true);
        context.mStage.renderAllSprites(null, new RectF(bounds));
        context.invalidate(context.mStage.mapFromScene(bounds));
    }

    private void add(ModeContext context, PointerInput input) {
        PointF p = context.mStage.mapToScene(new PointF(input.x, input.y));
        RectF dirty = sprite.addPoint(p.x, p.y, input.pressure, input.eventTime);
        if (!dirty.isEmpty()) {
            context.mStage.clearLayer(1, dirty);
            android.graphics.Canvas canvas = context.mStage.getLayerCanvas(1);
            if (canvas != null) {
                sprite.draw(canvas, dirty);
            }
            context.invalidate(context.mStage.mapFromScene(dirty));
        }
    }

    @Override
    void onFinishJob(ModeContext context) {
        if (sprite != null) {
            RectF bounds = new RectF(sprite.getBounds());
            sprite = null;
            context.mStage.clearLayer(1, bounds);
            context.invalidate(context.mStage.mapFromScene(bounds));
        }
    }
}

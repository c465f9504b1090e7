package com.samsung.sdraw;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * Pen (mode 1) and eraser (mode 2): each touch from down to up draws one StrokeSprite with the
 * current stroke settings. The stroke is painted onto the object layer as it grows and joins the
 * stage (with history) when the finger lifts.
 */
class PenMode extends AbstractMode {
    StrokeSprite mStroke;
    private final boolean eraser;
    private boolean eventEnabled = true;
    private boolean historyEnabled = true;

    PenMode() {
        this(false);
    }

    PenMode(boolean eraser) {
        this.eraser = eraser;
    }

    @Override
    int getModeType() {
        return eraser ? CanvasView.ERASER_MODE : CanvasView.PEN_MODE;
    }

    StrokeSprite getSprite() {
        return mStroke;
    }

    int getStrokeVertorSize() {
        return mStroke == null ? 0 : mStroke.getPathPoints().size();
    }

    void setEventEnabled(boolean enabled) {
        eventEnabled = enabled;
    }

    void setHistoryEnabled(boolean enabled) {
        historyEnabled = enabled;
    }

    @Override
    boolean onTouchEvent(ModeContext context, MotionEvent event) {
        int action = event.getActionMasked();
        PointerInput input = new PointerInput(action, event.getX(), event.getY(), event.getDownTime(),
                event.getEventTime(), pressureOf(event), event.getMetaState());
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            onTouchDownEvent(context, input);
            break;
        case MotionEvent.ACTION_MOVE:
            if (context.mSetting.isUseHistoricalEvents()) {
                for (int h = 0; h < event.getHistorySize(); h++) {
                    input.set(2, event.getHistoricalX(h), event.getHistoricalY(h), event.getDownTime(),
                            event.getHistoricalEventTime(h), event.getHistoricalPressure(h));
                    onTouchMoveEvent(context, input);
                }
                input.set(2, event.getX(), event.getY(), event.getDownTime(), event.getEventTime(), pressureOf(event));
            }
            onTouchMoveEvent(context, input);
            break;
        case MotionEvent.ACTION_UP:
            onTouchUpEvent(context, input);
            break;
        case MotionEvent.ACTION_CANCEL:
            cancel(context);
            break;
        default:
            return false;
        }
        return true;
    }

    void onTouchDownEvent(ModeContext context, PointerInput input) {
        if (mStroke != null) {
            cancel(context);
        }
        Setting s = context.mSetting;
        StrokeSprite.Type type = eraser ? StrokeSprite.Type.Eraser : s.getStrokeType();
        mStroke = new StrokeSprite(type, s.getStrokeColor(), s.getStrokeWidth(), s.getStrokeParameter(),
                s.getStrokeInput());
        addPoint(context, input);
    }

    void onTouchMoveEvent(ModeContext context, PointerInput input) {
        if (mStroke != null) {
            addPoint(context, input);
        }
    }

    void onTouchUpEvent(ModeContext context, PointerInput input) {
        if (mStroke == null) {
            return;
        }
        addPoint(context, input);
        StrokeSprite stroke = mStroke;
        mStroke = null;
        RectF bounds = stroke.finish();
        context.mStage.addSprite(stroke, historyEnabled);
        context.mStage.renderAllSprites(null, new RectF(bounds));
        if (eventEnabled && context.mEventBusManager != null && context.mSetting.isEventBusEnabled()) {
            ObjectInfo info = stroke.getObjectInfo(false);
            context.mEventBusManager.onObjectInserted(info, false, false, false);
            stroke.mObjectID = info.getID();
        }
        context.invalidate(context.mStage.mapFromScene(bounds));
    }

    private void addPoint(ModeContext context, PointerInput input) {
        PointF p = context.mStage.mapToScene(new PointF(input.x, input.y));
        RectF dirty = mStroke.addPoint(p.x, p.y, input.pressure, input.eventTime);
        Canvas canvas = context.mStage.getLayerCanvas(0);
        if (canvas != null && !dirty.isEmpty()) {
            mStroke.draw(canvas, dirty);
        }
        if (!dirty.isEmpty()) {
            context.invalidate(context.mStage.mapFromScene(dirty));
        }
    }

    /** Drops the stroke being drawn and repaints what it covered. */
    void cancel(ModeContext context) {
        if (mStroke != null) {
            RectF bounds = new RectF(mStroke.getBounds());
            mStroke.dispose();
            mStroke = null;
            context.mStage.renderAllSprites(null, bounds);
            context.invalidate(context.mStage.mapFromScene(bounds));
        }
    }

    @Override
    void onFinishJob(ModeContext context) {
        cancel(context);
    }
}

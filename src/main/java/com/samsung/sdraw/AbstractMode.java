package com.samsung.sdraw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

/**
 * What a canvas mode does with touches and how it draws: every mode shows the stage's layers
 * (background, objects, temporary and selection) through the context's matrix.
 */
abstract class AbstractMode {
    private static final Paint layerPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    protected boolean animating;

    abstract int getModeType();

    abstract boolean onTouchEvent(ModeContext context, MotionEvent event);

    void onActivate(ModeContext context, boolean active) {
    }

    void onFinishJob(ModeContext context) {
    }

    void setAnimating(boolean animating) {
        this.animating = animating;
    }

    void onDraw(AbstractModeContext context, Canvas canvas) {
        AbstractStage stage = context.mStage;
        if (stage == null) {
            return;
        }
        canvas.save();
        canvas.concat(context.matrix);
        drawLayer(canvas, stage, stage.getBackgroundId());
        drawLayer(canvas, stage, 0);
        if (stage.getTemporaryId() > 1) {
            drawLayer(canvas, stage, stage.getTemporaryId());
        }
        drawLayer(canvas, stage, 1);
        drawOverlay(context, canvas);
        canvas.restore();
    }

    /** Mode-specific marks drawn over the layers, in scene coordinates. */
    protected void drawOverlay(AbstractModeContext context, Canvas canvas) {
    }

    private static void drawLayer(Canvas canvas, AbstractStage stage, int index) {
        if (index < 0) {
            return;
        }
        Bitmap bitmap = stage.getLayerBitmap(index);
        if (bitmap != null && bitmap.getWidth() > 1) {
            canvas.drawBitmap(bitmap, 0, 0, layerPaint);
        }
    }

    static float pressureOf(MotionEvent event) {
        float p = event.getPressure();
        return p <= 0 ? 1f : p;
    }
}

package com.samsung.sdraw;

import android.graphics.RectF;
import android.view.MotionEvent;

/** Filling (modes 5 and 6): a tap flood-fills the area under it with the filling colour. */
class FillMode extends AbstractMode {
    private final int type;

    FillMode(int type) {
        this.type = type;
    }

    @Override
    int getModeType() {
        return type;
    }

    @Override
    boolean onTouchEvent(ModeContext context, MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_UP || context.mSetting.isObjectDisabled()) {
            return true;
        }
        SystemResourceMonitor monitor = context.mThreadGroup.resourceMonitor;
        if (monitor != null && !monitor.isAvailable()) {
            return true;
        }
        FillColorSprite sprite = context.mFactory.createFill(context, (int) event.getX(), (int) event.getY(),
                context.mSetting.getFillingColor() | 0xff000000, null, null);
        if (!sprite.imageFileExists() && !sprite.hasCachedBitmap()) {
            // Nothing to fill: the tapped colour is already the filling colour.
            sprite.dispose();
            return true;
        }
        sprite.computeBounds();
        context.mStage.addSprite(sprite, true);
        RectF bounds = new RectF(sprite.getBounds());
        context.mStage.renderAllSprites(null, bounds);
        context.invalidate(context.mStage.mapFromScene(bounds));
        return true;
    }
}

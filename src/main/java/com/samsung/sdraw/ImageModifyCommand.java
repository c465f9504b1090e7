package com.samsung.sdraw;

import android.graphics.RectF;

/** An image placed on a new rectangle and angle. */
class ImageModifyCommand extends SpriteChangeCommand {
    private final RectF oldRect, newRect;
    private final int newAngle, oldAngle;

    ImageModifyCommand(ImageSprite sprite, AbstractStage stage, RectF oldRect, RectF newRect, int newAngle,
            int oldAngle) {
        super(one(sprite), stage);
        this.oldRect = new RectF(oldRect);
        this.newRect = new RectF(newRect);
        this.newAngle = newAngle;
        this.oldAngle = oldAngle;
    }

    @Override
    void apply(boolean forward) {
        place(targets.get(0), forward ? newRect : oldRect, forward ? newAngle : oldAngle);
    }
}

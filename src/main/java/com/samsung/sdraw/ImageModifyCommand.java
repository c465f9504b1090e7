package com.samsung.sdraw;

import android.graphics.RectF;

/** An image placed on a new rectangle and angle. */
class ImageModifyCommand extends StrokeBasedSpriteModifyCommand {
    ImageModifyCommand(ImageSprite sprite, AbstractStage stage, RectF oldRect, RectF newRect, int newAngle,
            int oldAngle) {
        super(sprite, stage, oldRect, newRect, newAngle, oldAngle);
    }
}

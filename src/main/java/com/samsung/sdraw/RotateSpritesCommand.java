package com.samsung.sdraw;

import java.util.List;

/** Sprites already turned to a new angle; undo turns them back to the previous one. */
class RotateSpritesCommand extends SpriteChangeCommand {
    private final float[] newAngles;
    private final float[] oldAngles;

    RotateSpritesCommand(List<AbstractSprite> sprites, AbstractStage stage) {
        super(sprites, stage);
        newAngles = new float[targets.size()];
        oldAngles = new float[targets.size()];
    }

    void rotateSprite(int index, float newAngle, float oldAngle) {
        newAngles[index] = newAngle;
        oldAngles[index] = oldAngle;
    }

    @Override
    void apply(boolean forward) {
        for (int i = 0; i < targets.size(); i++) {
            AbstractSprite s = targets.get(i);
            s.rotateBy((forward ? newAngles[i] : oldAngles[i]) - s.angle);
        }
    }
}

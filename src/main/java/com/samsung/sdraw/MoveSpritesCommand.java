package com.samsung.sdraw;

import java.util.List;

/** Sprites already moved by an offset each; undo moves them back. */
class MoveSpritesCommand extends SpriteChangeCommand {
    private final float[] dx;
    private final float[] dy;

    MoveSpritesCommand(List<AbstractSprite> sprites, AbstractStage stage) {
        super(sprites, stage);
        dx = new float[targets.size()];
        dy = new float[targets.size()];
    }

    void offsetSprite(int index, float x, float y) {
        dx[index] = x;
        dy[index] = y;
    }

    @Override
    void apply(boolean forward) {
        float sign = forward ? 1 : -1;
        for (int i = 0; i < targets.size(); i++) {
            targets.get(i).moveBy(new PointF(sign * dx[i], sign * dy[i]));
        }
    }
}

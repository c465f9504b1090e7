package com.samsung.sdraw;

import android.graphics.RectF;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the commands that change sprites in place (move, resize, rotate, modify): undo and
 * redo re-render the stage and report the changed area; the events tell of changed objects.
 */
abstract class SpriteChangeCommand implements SpriteCommand {
    final ArrayList<AbstractSprite> targets = new ArrayList<AbstractSprite>();
    final AbstractStage stage;

    SpriteChangeCommand(List<AbstractSprite> sprites, AbstractStage stage) {
        if (sprites != null) {
            targets.addAll(sprites);
        }
        this.stage = stage;
    }

    abstract void apply(boolean forward);

    private RectF run(boolean forward) {
        RectF dirty = new RectF();
        for (AbstractSprite s : targets) {
            dirty.union(s.computeBounds());
        }
        apply(forward);
        for (AbstractSprite s : targets) {
            dirty.union(s.computeBounds());
        }
        stage.relocateFrontAndBackSprites();
        return dirty;
    }

    @Override
    public RectF undo() {
        return run(false);
    }

    @Override
    public RectF redo() {
        return run(true);
    }

    @Override
    public boolean contains(AbstractSprite sprite) {
        return targets.contains(sprite);
    }

    private void notifyChanged(boolean byUndo) {
        EventBusManager bus = stage.mModeContext.mEventBusManager;
        for (AbstractSprite s : targets) {
            bus.post(bus.new OnObjectChanged(s.getObjectInfo(false), byUndo, !byUndo));
        }
    }

    @Override
    public void notifyUndoEvent() {
        notifyChanged(true);
    }

    @Override
    public void notifyRedoEvent() {
        notifyChanged(false);
    }

    /** Puts a sprite on a rectangle at an angle, unrotated first. */
    static void place(AbstractSprite sprite, RectF rect, int angle) {
        if (sprite instanceof GroupSprite) {
            sprite.rotateBy(-sprite.angle);
            sprite.resizeTo(new RectF(rect));
            sprite.rotateBy(angle);
        } else {
            sprite.resizeTo(new RectF(rect));
            sprite.setAngle(0);
            sprite.rotateTo(angle);
        }
    }

    static List<AbstractSprite> one(AbstractSprite sprite) {
        ArrayList<AbstractSprite> l = new ArrayList<AbstractSprite>();
        l.add(sprite);
        return l;
    }
}

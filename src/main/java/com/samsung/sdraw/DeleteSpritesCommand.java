package com.samsung.sdraw;

import android.graphics.RectF;
import java.util.LinkedList;

/** Deleting sprites: they stay on the stage hidden, so undo shows them again. */
class DeleteSpritesCommand implements SpriteCommand {
    final LinkedList<AbstractSprite> sprites;
    private final AbstractStage stage;
    private final boolean modeChange;

    DeleteSpritesCommand(LinkedList<AbstractSprite> sprites, AbstractStage stage, boolean modeChange) {
        this.sprites = new LinkedList<AbstractSprite>(sprites);
        this.stage = stage;
        this.modeChange = modeChange;
    }

    private RectF show(boolean visible) {
        RectF dirty = new RectF();
        for (AbstractSprite s : sprites) {
            if (!visible && s.isSelected()) {
                s.deselect();
            }
            s.setVisible(visible);
            dirty.union(s.computeBounds());
        }
        stage.relocateFrontAndBackSprites();
        return dirty;
    }

    @Override
    public RectF undo() {
        return show(true);
    }

    @Override
    public RectF redo() {
        return show(false);
    }

    @Override
    public boolean contains(AbstractSprite sprite) {
        return sprites.contains(sprite);
    }

    @Override
    public void notifyUndoEvent() {
        for (AbstractSprite s : sprites) {
            stage.mModeContext.mEventBusManager.onObjectInserted(s.getObjectInfo(false), true, false, modeChange);
        }
    }

    @Override
    public void notifyRedoEvent() {
        EventBusManager bus = stage.mModeContext.mEventBusManager;
        for (AbstractSprite s : sprites) {
            bus.post(bus.new OnObjectDeleted(s.getObjectInfo(false), false, true, modeChange, false));
        }
    }
}

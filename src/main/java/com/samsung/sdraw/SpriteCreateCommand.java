package com.samsung.sdraw;

import android.graphics.RectF;

/** Adding a sprite: undo hides it, redo shows it again. */
class SpriteCreateCommand implements SpriteCommand {
    final AbstractSprite sprite;
    private final AbstractStage stage;

    SpriteCreateCommand(AbstractSprite sprite, AbstractStage stage) {
        this.sprite = sprite;
        this.stage = stage;
    }

    @Override
    public RectF undo() {
        if (sprite.isSelected()) {
            sprite.deselect();
        }
        sprite.setVisible(false);
        stage.relocateFrontAndBackSprites();
        return new RectF(sprite.computeBounds());
    }

    @Override
    public RectF redo() {
        sprite.setVisible(true);
        stage.relocateFrontAndBackSprites();
        return new RectF(sprite.computeBounds());
    }

    @Override
    public boolean contains(AbstractSprite s) {
        return sprite == s;
    }

    @Override
    public void notifyUndoEvent() {
        EventBusManager bus = stage.mModeContext.mEventBusManager;
        bus.post(bus.new OnObjectDeleted(sprite.getObjectInfo(false), true, false, false, false));
    }

    @Override
    public void notifyRedoEvent() {
        stage.mModeContext.mEventBusManager.onObjectInserted(sprite.getObjectInfo(false), false, true, false);
    }
}

package com.samsung.sdraw;

import android.graphics.RectF;
import java.util.ArrayList;

/**
 * A change of z-order. Entries are replayed in recorded order on redo and backwards on undo;
 * reversed tells that the selection was recorded top first (for the depth events).
 */
class SpriteOrderCommand implements SpriteCommand {
    final ArrayList<OrderEntry> entries = new ArrayList<OrderEntry>();
    private final ArrayList<AbstractSprite> sprites;
    private final AbstractStage stage;
    private final boolean reversed;

    SpriteOrderCommand(ArrayList<AbstractSprite> sprites, AbstractStage stage) {
        this(sprites, stage, false);
    }

    SpriteOrderCommand(ArrayList<AbstractSprite> sprites, AbstractStage stage, boolean reversed) {
        this.sprites = new ArrayList<AbstractSprite>(sprites);
        this.stage = stage;
        this.reversed = reversed;
        for (AbstractSprite s : this.sprites) {
            entries.add(new OrderEntry(s));
        }
    }

    void record(int i, int from, int to) {
        entries.get(i).from = from;
        entries.get(i).index = to;
    }

    private RectF bounds() {
        RectF dirty = new RectF();
        for (AbstractSprite s : sprites) {
            dirty.union(s.computeBounds());
        }
        return dirty;
    }

    @Override
    public RectF undo() {
        for (int i = entries.size() - 1; i >= 0; i--) {
            OrderEntry e = entries.get(i);
            if (stage.sprites.contains(e.sprite)) {
                stage.moveSpriteToIndex(e.sprite, e.from);
            }
        }
        stage.relocateFrontAndBackSprites();
        return bounds();
    }

    @Override
    public RectF redo() {
        for (OrderEntry e : entries) {
            if (stage.sprites.contains(e.sprite)) {
                stage.moveSpriteToIndex(e.sprite, e.index);
            }
        }
        stage.relocateFrontAndBackSprites();
        return bounds();
    }

    @Override
    public boolean contains(AbstractSprite sprite) {
        return sprites.contains(sprite);
    }

    @Override
    public void notifyUndoEvent() {
        stage.notifyDepthChanges(sprites, reversed);
    }

    @Override
    public void notifyRedoEvent() {
        stage.notifyDepthChanges(sprites, reversed);
    }
}

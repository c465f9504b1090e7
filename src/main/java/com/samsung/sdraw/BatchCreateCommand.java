package com.samsung.sdraw;

import android.graphics.RectF;
import java.util.ArrayList;

/** Several sprite creations undone and redone as one step. */
class BatchCreateCommand implements SpriteCommand {
    private final ArrayList<SpriteCommand> commands = new ArrayList<SpriteCommand>();
    private final AbstractStage stage;

    BatchCreateCommand(AbstractStage stage) {
        this.stage = stage;
    }

    void add(SpriteCreateCommand command) {
        if (command != null) {
            commands.add(command);
        }
    }

    static RectF undoAll(ArrayList<SpriteCommand> commands) {
        RectF dirty = new RectF();
        for (int i = commands.size() - 1; i >= 0; i--) {
            RectF r = commands.get(i).undo();
            if (r != null) {
                dirty.union(r);
            }
        }
        return dirty;
    }

    static RectF redoAll(ArrayList<SpriteCommand> commands) {
        RectF dirty = new RectF();
        for (SpriteCommand c : commands) {
            RectF r = c.redo();
            if (r != null) {
                dirty.union(r);
            }
        }
        return dirty;
    }

    static boolean containsAny(ArrayList<SpriteCommand> commands, AbstractSprite sprite) {
        for (SpriteCommand c : commands) {
            if (c.contains(sprite)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public RectF undo() {
        return undoAll(commands);
    }

    @Override
    public RectF redo() {
        return redoAll(commands);
    }

    @Override
    public boolean contains(AbstractSprite sprite) {
        return containsAny(commands, sprite);
    }

    @Override
    public void notifyUndoEvent() {
        for (SpriteCommand c : commands) {
            c.notifyUndoEvent();
        }
    }

    @Override
    public void notifyRedoEvent() {
        for (SpriteCommand c : commands) {
            c.notifyRedoEvent();
        }
    }
}

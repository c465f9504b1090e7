package com.samsung.sdraw;

import android.graphics.RectF;
import java.util.ArrayList;

/** Several modifications undone and redone as one step. */
class ModifyBatchCommand implements SpriteCommand {
    private final ArrayList<SpriteCommand> commands = new ArrayList<SpriteCommand>();

    ModifyBatchCommand(AbstractStage stage) {
    }

    void add(SpriteCommand command) {
        if (command != null) {
            commands.add(command);
        }
    }

    /** Undoes the commands last to first; returns the union of their dirty areas. */
    @Override
    public RectF undo() {
        RectF dirty = new RectF();
        for (int i = commands.size() - 1; i >= 0; i--) {
            RectF r = commands.get(i).undo();
            if (r != null) {
                dirty.union(r);
            }
        }
        return dirty;
    }

    /** Redoes the commands first to last; returns the union of their dirty areas. */
    @Override
    public RectF redo() {
        RectF dirty = new RectF();
        for (SpriteCommand c : commands) {
            RectF r = c.redo();
            if (r != null) {
                dirty.union(r);
            }
        }
        return dirty;
    }

    @Override
    public boolean contains(AbstractSprite sprite) {
        for (SpriteCommand c : commands) {
            if (c.contains(sprite)) {
                return true;
            }
        }
        return false;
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

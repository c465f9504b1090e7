package com.samsung.sdraw;

import android.graphics.RectF;
import java.util.ArrayList;

/** Several modifications undone and redone as one step. */
class ModifyBatchCommand implements SpriteCommand {
    private final ArrayList<SpriteCommand> commands = new ArrayList<SpriteCommand>();
    private final AbstractStage stage;

    ModifyBatchCommand(AbstractStage stage) {
        this.stage = stage;
    }

    void add(SpriteCommand command) {
        if (command != null) {
            commands.add(command);
        }
    }

    @Override
    public RectF undo() {
        return BatchCreateCommand.undoAll(commands);
    }

    @Override
    public RectF redo() {
        return BatchCreateCommand.redoAll(commands);
    }

    @Override
    public boolean contains(AbstractSprite sprite) {
        return BatchCreateCommand.containsAny(commands, sprite);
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

package com.samsung.sdraw;

import android.graphics.RectF;

/** One undoable step of the stage's history. undo/redo return the scene area they changed. */
interface SpriteCommand {
    RectF undo();

    RectF redo();

    boolean contains(AbstractSprite sprite);

    void notifyUndoEvent();

    void notifyRedoEvent();
}

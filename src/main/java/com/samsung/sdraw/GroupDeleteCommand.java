package com.samsung.sdraw;

import android.graphics.RectF;

/** Ungrouping: undo groups the members again at the group's old index, redo ungroups. */
class GroupDeleteCommand extends GroupCreateCommand {
    GroupDeleteCommand(GroupSprite group, AbstractStage stage) {
        super(group, stage);
    }

    void setIndex(int index) {
        this.index = index;
    }

    @Override
    public RectF undo() {
        return regroup();
    }

    @Override
    public RectF redo() {
        return ungroup();
    }

    @Override
    public void notifyUndoEvent() {
        stage.mModeContext.mEventBusManager.onObjectInserted(group.getObjectInfo(false), true, false, true);
    }

    @Override
    public void notifyRedoEvent() {
        EventBusManager bus = stage.mModeContext.mEventBusManager;
        bus.post(bus.new OnObjectDeleted(group.getObjectInfo(false), false, true, true, false));
    }
}

package com.samsung.sdraw;

import android.graphics.RectF;
import java.util.List;

/** Grouping sprites: undo puts the members back in the group's place, redo groups them again. */
class GroupCreateCommand implements SpriteCommand {
    final GroupSprite group;
    final AbstractStage stage;
    int index = -1;

    GroupCreateCommand(GroupSprite group, AbstractStage stage) {
        this.group = group;
        this.stage = stage;
    }

    /** Takes the members off the stage and puts the group at the first member's place. */
    RectF regroup() {
        int at = index;
        for (int k = 0; k < group.getChildCount(); k++) {
            AbstractSprite child = group.getChild(k);
            int i = stage.sprites.indexOf(child);
            if (i >= 0) {
                if (at < 0 || i < at) {
                    at = i;
                }
                stage.sprites.remove(i);
            }
        }
        if (!stage.sprites.contains(group)) {
            stage.sprites.add(Math.max(0, Math.min(at, stage.sprites.size())), group);
        }
        group.setVisible(true);
        stage.relocateFrontAndBackSprites();
        return new RectF(group.computeBounds());
    }

    RectF ungroup() {
        index = stage.sprites.indexOf(group);
        List<AbstractSprite> members = stage.ungroup(group, false, false);
        if (members != null) {
            for (AbstractSprite s : members) {
                s.setVisible(true);
            }
        }
        stage.relocateFrontAndBackSprites();
        return new RectF(group.computeBounds());
    }

    @Override
    public RectF undo() {
        return ungroup();
    }

    @Override
    public RectF redo() {
        return regroup();
    }

    @Override
    public boolean contains(AbstractSprite sprite) {
        return sprite == group;
    }

    @Override
    public void notifyUndoEvent() {
        EventBusManager bus = stage.mModeContext.mEventBusManager;
        bus.post(bus.new OnObjectDeleted(group.getObjectInfo(false), true, false, true, false));
    }

    @Override
    public void notifyRedoEvent() {
        stage.mModeContext.mEventBusManager.onObjectInserted(group.getObjectInfo(false), false, true, true);
    }
}

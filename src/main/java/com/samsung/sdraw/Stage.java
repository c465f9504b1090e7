/*
 * Holds the drawing's sprites, its undo and redo command lists and a vector of bitmap layers, and
 * keeps the three in step. Edit methods (add, delete, move, resize, rotate, modify) change
 * sprites, may build a command and push it onto undoList, and post event-bus notifications. When
 * the history setting is off, the caller's addHistory flag is overridden, and compatible mode
 * calls prepareCompatibleHistory before a command is recorded. Several modify paths dispose
 * sprites created by redo-only commands and then clear redoList. Render methods clear layers and
 * redraw: compatible mode splits sprites across layers 0, 1 and 2, and other modes use layer 0
 * plus layer 1 or the temporary layer. Temporary and background layers are appended on demand, and
 * their ids are adjusted when the other one is removed.
 */
package com.samsung.sdraw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Editable;
import android.text.Layout;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * The history lists are used as stacks: push adds at the head, and undo and redo read getFirst, so
 * index 0 of undoList is the newest step.
 */
class Stage extends AbstractStage {
    /**
     * Index into layers, or -1 when there is no background layer; ensureBackgroundLayer sets it
     * and removeBackgroundLayer resets it, and removing the temporary layer below it lowers it.
     */
    protected int backgroundLayerId = -1;
    /**
     * Index into layers, or -1 when absent; renderSpritesInRect uses it only when it is above 0,
     * and removeBackgroundLayer lowers it when the background layer sat below it.
     */
    protected int temporaryLayerId = -1;

    public Stage(AbstractModeContext modeContext) {
        super(modeContext);
        // Three layers are built, indexed 0 to 2: the first two at screen width by screen height,
        // the third at 1 by 1 pixel.
        initializeLayers(3, new int[] { modeContext.mSetting.getScreenWidth(), modeContext.mSetting.getScreenWidth(), 1},
                new int[] { modeContext.mSetting.getScreenHeight(), modeContext.mSetting.getScreenHeight(), 1});

        BitmapRecycler.recycle(bitmapCache);
    }

    @Override
    public void addSprite(AbstractSprite sprite, boolean addHistory) {

        LinkedList<SpriteCreateCommand> additionalCreateList = new LinkedList<SpriteCreateCommand>();

        for (SpriteCommand c : redoList) {
            if (c instanceof SpriteCreateCommand) {
                additionalCreateList.add((SpriteCreateCommand) c);
            }
        }

        // The sprite joins the stage before any history or event work, so the create command and
        // event listeners below already see it in sprites.
        sprites.add(sprite);

        // A disabled history setting overrides the caller; because the id block further down also
        // tests addHistory, it turns off object-id assignment and insert events too.
        if (mModeContext != null && mModeContext.mSetting != null) {
            if (!mModeContext.mSetting.mHistoricalOperationSupport) {
                addHistory = false;
            }
        }
        if (addHistory) {
            if (mModeContext != null && mModeContext.mSetting != null) {
                // In compatible mode prepareCompatibleHistory must run before the command is added
                // so it sees the history as it was before this step.
                if (mModeContext.mSetting.isCompatibleMode()) {
                    prepareCompatibleHistory();
                }
            }
            addHistory(new SpriteCreateCommand(sprite, this));
        }
        sprite.setVisible(true);

        // Stroke and beautify sprites post no HistoryChangeEvent here; other sprites report the
        // undo and redo availability as it is after the command was added.
        if (!(sprite instanceof StrokeSprite) && !(sprite instanceof BeautifySprite)) {
            if (mModeContext != null) {
                boolean undoEnabled = isUndoable();
                boolean redoEnabled = isRedoable();
                mModeContext.mEventBusManager.post(mModeContext.mEventBusManager.new HistoryChangeEvent(
                        undoEnabled, redoEnabled));
            }
        }

        if (addHistory) {
            ObjectInfo oInfo = null;

            // getObjectInfo(true) asks for full info; if that runs out of memory, memory is
            // released and the call is repeated with false.
            try {
                oInfo = sprite.getObjectInfo(true);
            } catch (OutOfMemoryError e) {
                handleOutOfMemory();
                oInfo = sprite.getObjectInfo(false);
            }

            boolean assignId = true;
            // assignId is fixed before the insert notification, but the id copied at the end is
            // read afterwards, so the sprite takes the info's id only when it was -1 before
            // notifying.
            if (sprite instanceof TextSprite) {
                assignId = oInfo.getID() == -1;

                if (mModeContext != null) {
                    if (mModeContext.mSetting != null
                            && mModeContext.mSetting.isEventBusEnabled()) {
                        if (mModeContext.mEventBusManager != null)
                            mModeContext.mEventBusManager.onObjectInserted(oInfo, false, false, false);
                    }
                }
                if (assignId) {
                    sprite.mObjectID = oInfo.getID();
                }

            } else if ((sprite instanceof StrokeSprite) || (sprite instanceof BeautifySprite)) {

            } else {

                if (mModeContext != null) {
                    if (mModeContext.mSetting != null
                            && mModeContext.mSetting.isEventBusEnabled()) {
                        if (mModeContext.mEventBusManager != null)
                            mModeContext.mEventBusManager.onObjectInserted(oInfo, false, false, false);
                    }
                }

                // Other sprite kinds take whatever id the info carries after the insert
                // notification, unconditionally.
                sprite.mObjectID = oInfo.getID();
            }
        }
    }

    /**
     * 해당 스프라이트에 대한 SpriteCommand를 검색하는 함수
     * 
     * @param sprite :
     *            SpriteCommand를 검색할 스프라이트 오브젝트
     * @return SpriteCommand - 주어진 스프라이트 오브젝트에 대한 SpriteCommand, 없으면 null
     */
    private SpriteCreateCommand findCreateCommand(AbstractSprite sprite) {
        SpriteCreateCommand command = null;

        // undoList is searched first and redoList second; in each list the first matching create
        // command found wins, and null comes back when neither has one.
        for (SpriteCommand searchCommand : undoList) {
            if (searchCommand instanceof SpriteCreateCommand && searchCommand.contains(sprite)) {
                command = (SpriteCreateCommand) searchCommand;
                break;
            }
        }
        if (command != null) {
            return command;
        }
        for (SpriteCommand searchCommand : redoList) {
            if (searchCommand instanceof SpriteCreateCommand && searchCommand.contains(sprite)) {
                command = (SpriteCreateCommand) searchCommand;
                break;
            }
        }

        return command;
    }

    /**
     * 스프라이트들의 생성 command를 하나로 묶어 undo list에 추가하는 함수
     * 
     * @param sprites :
     *            undo list에 추가할 스프라이트 list
     * @param addHistory :
     *            사용되지 않음
     */
    @Override
    public void addSprites(List<AbstractSprite> sprites, boolean addHistory) {
        // All sprites end up in one batch that is pushed as a single undo step; the addHistory
        // argument is not read.
        BatchCreateCommand batch = new BatchCreateCommand(this);
        for (AbstractSprite sprite : sprites) {
            // The create command must be looked up before the two deleteSpriteHistory calls, which
            // would otherwise remove it; it is null when neither list has one, and that null goes
            // to batch.add unchanged.
            SpriteCreateCommand createCommand = findCreateCommand(sprite);
            // Removes every command whose contains matches, so a move or delete command covering
            // this sprite and others is dropped for all of them.
            deleteSpriteHistory(sprite, true);
            deleteSpriteHistory(sprite, false);
            batch.add(createCommand);
            try {
                // The insert notification carries full object info; on OutOfMemoryError memory is
                // released and that sprite's notification is skipped, while the loop goes on.
                mModeContext.mEventBusManager.onObjectInserted(sprite.getObjectInfo(true), false, false,
                        false);
            } catch (OutOfMemoryError e) {
                handleOutOfMemory();
            }
        }

        // The batch goes to the head of undoList, and redoList is emptied because redoing older
        // steps after this new one no longer applies.
        undoList.push(batch);
        redoList.clear();
        // Logs each undo command and then both list sizes after the batch was pushed.
        for (SpriteCommand sprite : undoList)
            Log2.log("%s", sprite);

        Log2.log("%d %d", undoList.size(), redoList.size());
    }

    /**
     * 해당 스프라이트를 undo, redo list에서 삭제하는 함수
     * 
     * @param p_sprite :
     *            undo, redo list에서 삭제할 스프라이트 오브젝트
     * @param p_undo :
     *            true이면 undo list, false이면 redo list에서 삭제
     */
    public void deleteSpriteHistory(AbstractSprite p_sprite, boolean p_undo) {
        LinkedList<SpriteCommand> commands;
        if (p_undo == true) {
            commands = undoList;
        } else {
            commands = redoList;
        }

        // A null or empty list leaves nothing to do.
        if (commands != null && commands.size() > 0) {
            // Walking from the last index down keeps indices not yet visited valid when a command
            // is removed.
            for (int index = commands.size() - 1; index >= 0; index--) {
                SpriteCommand searchCommand = commands.get(index);

                if (searchCommand.contains(p_sprite)) {
                    commands.remove(searchCommand);
                }
            }
        }
    }

    @Override
    void removeSpriteEntirely(AbstractSprite sprite) {
        // Unlike the no-history path of deleteSprites, this removes the sprite from the stage and
        // from both lists without disposing it or posting an event.
        sprites.remove(sprite);
        deleteSpriteHistory(sprite, true);
        deleteSpriteHistory(sprite, false);
    }

    /**
     * 해당 스프라이트를 stage, undo, redo list에서 삭제하는 함수
     * 
     * @param sprite :
     *            stage, undo, redo list에서 삭제할 스프라이트 오브젝트
     * @param addHistory :
     *            undo, redo list에서 삭제
     */
    @Override
    public void deleteSprite(AbstractSprite sprite, boolean addHistory) {
        // A single sprite is wrapped in a one-element list and passed on with modeChange set to
        // true.
        LinkedList<AbstractSprite> spriteList = new LinkedList<AbstractSprite>();
        spriteList.add(sprite);
        this.deleteSprites(spriteList, addHistory, true);
    }

    /**
     * 해당 스프라이트들을 stage, undo, redo list에서 삭제하는 함수
     * 
     * @param sprites :
     *            stage, undo, redo list에서 삭제할 스프라이트 list
     * @param addHistory :
     *            undo, redo list에서 삭제
     * @param modeChange :
     *            모드 변경의 값
     */
    @Override
    public void deleteSprites(LinkedList<AbstractSprite> sprites, boolean addHistory, boolean modeChange) {
        // The history setting overrides the caller's flag, which chooses between hiding (undoable)
        // and disposing below.
        if (mModeContext != null && mModeContext.mSetting != null) {
            if (!mModeContext.mSetting.mHistoricalOperationSupport) {
                addHistory = false;
            }
        }
        if (addHistory) {
            if (mModeContext != null && mModeContext.mSetting != null && mModeContext.mSetting.isCompatibleMode()) {
                prepareCompatibleHistory();
            }
            // The command is built from the list while the sprites are still visible and in the
            // stage, before the loop changes them.
            addHistory(new DeleteSpritesCommand(sprites, this, modeChange));
        }

        // The select mode is fetched once; mModeContext is cast to ModeContext to reach it.
        SelectMode selectMode = null;
        if (mModeContext != null) {
            selectMode = ((ModeContext) mModeContext).getSelectMode();
        }
        for (AbstractSprite sprite : sprites) {

            if (mModeContext != null && mModeContext.mEventBusManager != null) {
                // A deletion event with shallow info is posted for each sprite on both the hide
                // and the dispose path.
                mModeContext.mEventBusManager.post(mModeContext.mEventBusManager.new OnObjectDeleted(
                        sprite.getObjectInfo(false), false, false, false, false));
            }
            // Selected sprites are deselected so the select mode holds no reference to a hidden or
            // disposed sprite.
            if (mModeContext != null && selectMode != null && sprite.isSelected()) {
                selectMode.deselectSprite(mModeContext, sprite);
            }
            if (addHistory) {
                // With history on, the sprite stays in sprites and is only hidden, so undoing the
                // delete command can show it again.
                sprite.setVisible(false);

            } else {
                // command의 스프라이트 삭제
                deleteSpriteHistory(sprite, true);
                // Without history the sprite is removed from both history lists and from the
                // stage, then disposed, so nothing refers to it afterwards.
                deleteSpriteHistory(sprite, false);
                this.sprites.remove(sprite);
                sprite.dispose();
            }
        }
    }

    @Override
    public void moveSprite(List<AbstractSprite> sprites, PointF pointNow, PointF pointOri,
            boolean addHistory) {
        // All the work sits inside the addHistory branch, so with history off this method posts no
        // events and builds no command.
        if ((mModeContext != null && mModeContext.mSetting != null && !mModeContext.mSetting.mHistoricalOperationSupport)) {
            addHistory = false;
        }
        if (addHistory) {
            MoveSpritesCommand command = new MoveSpritesCommand(sprites, this);

            for (int index = 0; index < sprites.size(); index++) {
                // Every sprite gets the same offset, now minus original: now (30, 40) and original
                // (10, 15) give (20, 25).
                command.offsetSprite(index, pointNow.x - pointOri.x, pointNow.y - pointOri.y);

                if (mModeContext != null && mModeContext.mEventBusManager != null) {
                    mModeContext.mEventBusManager.post(mModeContext.mEventBusManager.new OnObjectChanged(
                            sprites.get(index).getObjectInfo(false), false, false));
                }
            }
            // prepareCompatibleHistory runs after the command is filled in but before it enters
            // the history.
            if ((mModeContext != null && mModeContext.mSetting != null && mModeContext.mSetting.isCompatibleMode()))
            {
                prepareCompatibleHistory();
            }
            addHistory(command);
        }
    }

    @Override
    public void resizeSprite(List<SpriteSnapshot> sprites, boolean addHistory) {
        // As in moveSprite, nothing happens here unless history is recorded.
        if ((mModeContext != null && mModeContext.mSetting != null && !mModeContext.mSetting.mHistoricalOperationSupport)) {
            addHistory = false;
        }
        if (addHistory) {
            ResizeSpritesCommand command = new ResizeSpritesCommand(sprites, this);
            // Walking backwards means removing the current entry from command.sprites leaves the
            // lower indices still to be visited unchanged.
            for (int index = sprites.size() - 1; index >= 0; index--) {
                SpriteSnapshot sprite = sprites.get(index);
                // A text sprite is recorded only if normalizing its box changed a corner;
                // isTextSpriteChanged also adjusts the sprite itself.
                if (sprite.sprite instanceof TextSprite) {
                    if (isTextSpriteChanged(sprite)) {
                        // The command receives the sprite's current corners and the snapshot's
                        // earlier corners for this index.
                        command.resizeSprite(index, sprite.sprite.getPoints(), sprite.points);

                        if (mModeContext != null && mModeContext.mEventBusManager != null) {
                            mModeContext.mEventBusManager.post(mModeContext.mEventBusManager.new OnObjectChanged(
                                    sprites.get(index).sprite.getObjectInfo(false), false, false));
                        }

                    } else {
                        // An unchanged text sprite is dropped from the command, so it gets no
                        // change event and no undo entry.
                        command.sprites.remove(sprite);
                    }
                } else {
                    command.resizeSprite(index, sprite.sprite.getPoints(), sprite.points);

                    if (mModeContext != null && mModeContext.mEventBusManager != null) {
                        mModeContext.mEventBusManager.post(mModeContext.mEventBusManager.new OnObjectChanged(
                                sprites.get(index).sprite.getObjectInfo(false), false, false));
                    }
                }
            }
            // A command left empty, such as one for a single unchanged text sprite, is not added
            // to the history.
            if (command.sprites.size() > 0) {
                if ((mModeContext != null && mModeContext.mSetting != null && mModeContext.mSetting.isCompatibleMode())) {
                    prepareCompatibleHistory();
                }
                addHistory(command);
            }
        }
    }

    /**
     * Normalizes a text sprite's box and reports whether any of its four corners moved from the
     * snapshot; non-text snapshots count as changed.
     */
    private boolean isTextSpriteChanged(SpriteSnapshot sprite) {
        if (sprite.sprite instanceof TextSprite) {
            final PointF originPoints[] = sprite.points;

            final float height = sprite.sprite.getHeight();
            // The bottom is fitted to the laid-out text height before corners are compared, so a
            // box taller or shorter than its text counts as a change.
            final float actualHeight = ((TextSprite) sprite.sprite).getLayout().getHeight();
            ((TextSprite) sprite.sprite).adjustBottom(height, actualHeight);

            final float width = sprite.sprite.getWidth();
            // Minimum width is four times the text size: a size of 20 gives 80, so a 60-wide box
            // is widened to 80.
            final float minWidth = ((TextSprite) sprite.sprite).getTextSize() * 4;
            if (width < minWidth) {
                ((TextSprite) sprite.sprite).adjustRight(width, minWidth);
            }

            final PointF newPoints[] = sprite.sprite.getPoints();
            // The first differing corner returns true; equals compares exact float coordinates
            // from the snapshot.
            for (int i = 0; i < 4; i++) {
                if (!newPoints[i].equals(originPoints[i].x, originPoints[i].y)) {
                    return true;
                }
            }
            return false;

        } else {
            return true;
        }
    }

    @Override
    public void rotateSprite(List<AbstractSprite> sprites, float radian, float radians,
            boolean addHistory) {
        // As in moveSprite, the rotation is only recorded and announced when history is on.
        if ((mModeContext != null && mModeContext.mSetting != null && !mModeContext.mSetting.mHistoricalOperationSupport)) {
            addHistory = false;
        }
        if (addHistory) {
            RotateSpritesCommand command = new RotateSpritesCommand(sprites, this);
            for (int index = 0; index < sprites.size(); index++) {
                // Both angle arguments are passed unchanged to the command for each sprite index.
                command.rotateSprite(index, radian, radians);

                if (mModeContext != null && mModeContext.mEventBusManager != null) {
                    mModeContext.mEventBusManager.post(mModeContext.mEventBusManager.new OnObjectChanged(
                            sprites.get(index).getObjectInfo(false), false, false));
                }
            }
            if ((mModeContext != null && mModeContext.mSetting != null && mModeContext.mSetting.isCompatibleMode())) {
                prepareCompatibleHistory();
            }
            addHistory(command);
        }
    }

    @Override
    public SpriteCommand modifyTextSprite(TextSprite sprite, PointF point, int width, int bottom,
            Layout.Alignment align, Editable origin, boolean addHistory) {
        // The old text is copied before setTextAtPoint replaces it, so the command can restore it
        // and the two strings can be compared.
        Editable originText = Editable.Factory.getInstance().newEditable(sprite.getText());
        Editable newText = Editable.Factory.getInstance().newEditable(origin);

        // Width, laid-out height, first point and alignment are captured before the text is
        // changed, forming the command's before state.
        int beforeTextWidth = (int) sprite.getWidth();

        int beforeTextBottom = sprite.getLayout().getHeight();

        PointF beforePoint = sprite.getPoint(0);

        Layout.Alignment beforeAlign = sprite.getLayout().getAlignment();
        // After the new text is set the sprite is moved to the point, and rotating by the negative
        // of its angle cancels the current rotation.
        sprite.setTextAtPoint(origin, point, width, bottom, align);
        sprite.moveTo(point.x, point.y);
        {
            final float angle = -sprite.angle;
            sprite.rotateBy(angle);
        }

        // The caller's bottom is replaced by the fitted height when it equals the old laid-out
        // height or is below the new one: old 100, new layout 140 and bottom 100 give a bottom
        // equal to the sprite height after fitting.
        if (bottom == beforeTextBottom || bottom < sprite.getLayout().getHeight()) {
            final float height = sprite.getHeight();
            sprite.adjustBottom(height, sprite.getLayout().getHeight());
            bottom = (int) sprite.getHeight();
        }
        TextModifyCommand command = null;
        // Only a position or text change, or a forced addHistory, records a step; a width or
        // alignment change alone does not.
        if (point.x != beforePoint.x || point.y != beforePoint.y
                || !originText.toString().equals(newText.toString()) || addHistory == true) {
            // The command is pushed straight onto undoList rather than through addHistory, and
            // stays null when history is off, so callers may receive null.
            if ((mModeContext != null && mModeContext.mSetting != null && mModeContext.mSetting.mHistoricalOperationSupport)) {
                if ((mModeContext != null && mModeContext.mSetting != null && mModeContext.mSetting.isCompatibleMode())) {
                    prepareCompatibleHistory();
                }
                command = new TextModifyCommand(sprite, this, originText, newText, beforePoint,
                        point, beforeTextWidth, width, beforeTextBottom, bottom, beforeAlign,
                        align);
                undoList.push(command);
            }
            // The change event is posted with full info even when history is off.
            if (mModeContext != null && mModeContext.mEventBusManager != null) {
                mModeContext.mEventBusManager.post(mModeContext.mEventBusManager.new OnObjectChanged(
                        sprite.getObjectInfo(true), false, false));
            }
        }
        // Sprites created by commands still on the redo list are disposed here. This must run
        // before redoList is cleared, or those sprites could no longer be found.
        cleanUpOutOfHistorySprites();
        redoList.clear();
        return command;
    }

    @Override
    public SpriteCommand modifyImageSprite(ImageSprite sprite, ImageInfo info, boolean imageChanged) {
        // When the image changed, its pixels are drawn into a new ARGB_8888 bitmap of the same
        // size, and that bitmap is given to the sprite.
        if (imageChanged) {
            Canvas canvas = new Canvas();
            Bitmap bitmap = Bitmap.createBitmap(info.getImg().getWidth(), info.getImg()
                    .getHeight(), Bitmap.Config.ARGB_8888);
            canvas.setBitmap(bitmap);
            canvas.drawBitmap(info.getImg(), 0, 0, new Paint());
            sprite.setBitmapCopy(bitmap);
        }

        // Bounds and angle are read before resizing so the command can restore them.
        RectF prevRds = sprite.computeRect();
        int prevAngle = sprite.angle;
        sprite.resizeTo(info.getRect());
        int boxingAngle = 0;

        // Only style 2 takes the angle from the info, resetting the sprite to 0 before rotating;
        // other styles keep their angle and record 0.
        if (sprite.getStyle() == 2) {
            boxingAngle = (int) info.getAngle();
            sprite.setAngle(0);
            sprite.rotateTo(boxingAngle);
        }

        // The command is built and returned whether or not history is on, but only pushed onto
        // undoList when it is.
        ImageModifyCommand t_Command = new ImageModifyCommand(sprite, this, prevRds, info.getRect(),
                boxingAngle, prevAngle);

        if ((mModeContext != null && mModeContext.mSetting != null && mModeContext.mSetting.mHistoricalOperationSupport)) {
            if ((mModeContext != null && mModeContext.mSetting != null && mModeContext.mSetting.isCompatibleMode())) {
                prepareCompatibleHistory();
            }
            undoList.push(t_Command);
        }

        if (mModeContext != null && mModeContext.mEventBusManager != null) {
            try {
                // Full object info is requested only when the bitmap changed; running out of
                // memory releases memory and skips the event.
                mModeContext.mEventBusManager.post(mModeContext.mEventBusManager.new OnObjectChanged(
                        sprite.getObjectInfo(imageChanged), false, false));
            } catch (OutOfMemoryError e) {
                handleOutOfMemory();
            }
        }

        // Sprites from redo-only create commands are disposed before redoList is cleared, so they
        // are still reachable.
        cleanUpOutOfHistorySprites();

        redoList.clear();
        return t_Command;
    }

    @Override
    public void modifySprites(List<AbstractSprite> sprites, List<ObjectInfo> infos) {
        // Each delegate pushes its own command and clears redo; mergeCommand pulls that command
        // back out of undoList into the batch so the whole set undoes as one step.
        ModifyBatchCommand batch = new ModifyBatchCommand(this);

        for (int i = 0; i < sprites.size(); i++) {
            AbstractSprite sprite = sprites.get(i);

            // CacheableSprite is tested first; sprites of other kinds than the three tested get no
            // command and no change.
            if (sprite instanceof CacheableSprite) {
                SpriteCommand command = modifySprite(sprite, infos.get(i));
                mergeCommand(undoList, batch, command);
            } else if (sprite instanceof TextSprite) {
                TextInfo info = (TextInfo) infos.get(i);
                // The info rectangle maps to the point (left, top), width and height as bottom;
                // addHistory true forces a command even when only width or alignment changed.
                SpriteCommand command = modifyTextSprite((TextSprite) sprite, new PointF(
                        info.rectf.left, info.rectf.top), // point
                        (int) info.rectf.width(), // width,
                        (int) info.rectf.height(), // bottom,
                        info.alignment, info.getText(), true);
                mergeCommand(undoList, batch, command);
            } else if (sprite instanceof ImageSprite) {
                ImageInfo info = (ImageInfo) infos.get(i);
                SpriteCommand command = modifyImageSprite((ImageSprite) sprite, info, info.isBitmapChanged());
                mergeCommand(undoList, batch, command);
            }
        }

        // The batch is pushed even when no sprite produced a command, such as for an empty list.
        undoList.push(batch);
        redoList.clear();
    }

    private void mergeCommand(LinkedList<SpriteCommand> commands, ModifyBatchCommand batch,
            SpriteCommand command) {
        // A null command from a delegate with history off is not in the list and is still passed
        // to batch.add.
        if (commands.contains(command)) {
            commands.remove(command);
        }
        batch.add(command);
    }

    @Override
    public SpriteCommand modifySprite(AbstractSprite sprite, ObjectInfo info) {

        RectF bounds = null;
        int angle = 0;

        StrokeBasedSpriteModifyCommand command = null;
        // Only cacheable and group sprites are handled; for others nothing changes and null is
        // returned.
        if ((sprite instanceof CacheableSprite) || (sprite instanceof GroupSprite)) {

            // Bounds and angle come from whichever of the three info types is given; any other
            // info type returns null before the sprite is touched.
            if (info instanceof StrokeInfo) {
                bounds = new RectF(((StrokeInfo) info).rectf);
                angle = ((StrokeInfo) info).getAngle();
            } else if (info instanceof FillColorInfo) {
                bounds = new RectF(((FillColorInfo) info).fillingBound);
                angle = ((FillColorInfo) info).getAngle();
            } else if (info instanceof GroupInfo) {
                bounds = new RectF(((GroupInfo) info).getRect());
                angle = ((GroupInfo) info).getAngle();
            } else {
                return command;

            }

            RectF prevRds = sprite.computeRect();
            int prevAngle = sprite.angle;

            // A cacheable sprite is resized, its angle set to 0 and rotated to the target; a group
            // is first rotated back by its own angle so the resize works on the unrotated shape,
            // then rotated by the target.
            if (sprite instanceof CacheableSprite) {
                sprite.resizeTo(bounds);
                sprite.setAngle(0);
                sprite.rotateTo(angle);
            } else if (sprite instanceof GroupSprite) {
                sprite.rotateBy(-sprite.angle);
                sprite.resizeTo(bounds);
                sprite.rotateBy(angle);
            }

            if ((mModeContext != null && mModeContext.mSetting != null && mModeContext.mSetting.mHistoricalOperationSupport)) {
                if ((mModeContext != null && mModeContext.mSetting != null && mModeContext.mSetting.isCompatibleMode())) {
                    prepareCompatibleHistory();
                }
                command = new StrokeBasedSpriteModifyCommand(sprite, this, prevRds, bounds, angle,
                        prevAngle);
                undoList.push(command);
            }

            if (mModeContext != null && mModeContext.mEventBusManager != null) {
                mModeContext.mEventBusManager.post(mModeContext.mEventBusManager.new OnObjectChanged(
                        sprite.getObjectInfo(false), false, false));

            }

            // Redo-only sprites are disposed and redo is cleared for every handled sprite, whether
            // or not a command was recorded.
            cleanUpOutOfHistorySprites();
            redoList.clear();
        }
        return command;
    }

    @Override
    public void initializeLayers(int numOfLayers, int[] width, int[] height) {
        // Existing layers are released first, and layer i is built from width[i] and height[i], so
        // both arrays need at least numOfLayers entries.
        resetLayers();

        for (int i = 0; i < numOfLayers; i++) {
            Layer layer = new Layer(width[i], height[i]);
            layers.add(layer);
        }
    }

    @Override
    protected void resetLayers() {
        // Existing layers are released before the list is replaced so their bitmaps are freed.
        if (layers != null) {
            releaseLayers();
        }

        layers = new Vector<Layer>();
    }

    @Override
    public AbstractSprite selectedSprite() {
        // Returns the first selected sprite in list order, or null when none is selected.
        int size = sprites.size();
        AbstractSprite sprite, returnval = null;
        for (int i = 0; i < size; i++) {
            sprite = sprites.get(i);
            if (sprite.isSelected()) {
                returnval = sprite;
                break;
            }
        }
        return returnval;
    }

    public static Rect getSpritesBounds(LinkedList<AbstractSprite> sprites) {
        Rect returnval = new Rect();
        Rect unionRect = new Rect();
        int size = sprites.size();
        for (int i = 0; i < size; i++) {
            // Each sprite's float bounds are rounded into a scratch rectangle and merged;
            // Rect.union takes the first non-empty rectangle as is, so (0,0,10,10) and (5,5,20,30)
            // give (0,0,20,30), and an empty list gives an empty rectangle.
            sprites.get(i).getBounds().round(returnval);
            unionRect.union(returnval);
        }
        return unionRect;
    }

    @Override
    public void redo() {
        if (redoList.size() == 0) {
            super.redo();
        } else {

            // The head command is read before super.redo runs, so the notification goes to the
            // command that was at the head when redo was called.
            SpriteCommand command = redoList.getFirst();
            super.redo();

            command.notifyRedoEvent();
        }
    }

    @Override
    public void undo() {
        if (undoList.size() == 0) {
            super.undo();
        } else {

            // As in redo, the head command is taken before super.undo changes the lists and is
            // notified afterwards; an empty list skips the notification.
            SpriteCommand c = undoList.getFirst();
            super.undo();

            c.notifyUndoEvent();
        }
    }

    boolean isStageEmpty() {
        return sprites.isEmpty();
    }

    @Override
    public void cleanUpOutOfHistorySprites() {
        // The sprites of redo-only create commands are removed and disposed, but the commands stay
        // in redoList; callers clear the list next.
        for (SpriteCommand c : redoList) {
            if (c instanceof SpriteCreateCommand) {
                deleteSprite(((SpriteCreateCommand) c).sprite);
            }
        }
    }

    public void deleteSprite(AbstractSprite text) {
        if (mModeContext != null && mModeContext.mEventBusManager != null) {
            // The deletion event's last flag is true here, unlike the false that deleteSprites
            // passes; history lists are not touched.
            mModeContext.mEventBusManager.post(mModeContext.mEventBusManager.new OnObjectDeleted(
                    text.getObjectInfo(false), false, false, false, true));
        }
        sprites.remove(text);
        text.dispose();
    }

    @Override
    public void cleanUpObjectLayer() {
        if (layers == null)
            return;

        // The object layer is layer 2 in compatible mode and layer 0 otherwise; it is cleared,
        // then redrawn from the remaining sprites.
        if (mModeContext.mSetting.isCompatibleMode()) {
            layers.get(2).clear();
        } else {
            layers.get(0).clear();
        }

        // Text and image sprites are deleted; the backwards walk keeps indices valid while
        // deleteSprite shrinks the list.
        for (int i = sprites.size() - 1; i >= 0; i--) {
            AbstractSprite sprite = sprites.get(i);

            if ((sprite instanceof TextSprite) || (sprite instanceof ImageSprite)) {
                deleteSprite(sprite);
            }
        }

        if (mModeContext.mSetting.isCompatibleMode()) {
            renderSprites(2, sprites);
        } else {
            renderSprites(0, sprites);
        }

        // Undo entries are removed when they create or delete a text or image sprite and for every
        // other command type, so only create commands of other sprites and delete commands without
        // text or image sprites are kept.
        if (undoList != null) {
            for (int i = undoList.size() - 1; i >= 0; i--) {
                SpriteCommand command = undoList.get(i);

                if (command instanceof SpriteCreateCommand) {
                    if ((((SpriteCreateCommand) command).sprite instanceof TextSprite)
                            || (((SpriteCreateCommand) command).sprite instanceof ImageSprite)) {
                        undoList.remove(command);
                    }

                } else if (command instanceof DeleteSpritesCommand) {
                    // A delete command holding several text or image sprites is removed on the
                    // first match; later remove calls for it find nothing.
                    for (AbstractSprite sprite : ((DeleteSpritesCommand) command).sprites) {
                        if ((sprite instanceof TextSprite) || (sprite instanceof ImageSprite)) {
                            undoList.remove(command);
                        }
                    }
                } else {
                    undoList.remove(command);
                }

            }

        }

        // The redo list is filtered by the same rules as the undo list.
        if (redoList != null) {
            for (int i = redoList.size() - 1; i >= 0; i--) {
                SpriteCommand command = redoList.get(i);

                if (command instanceof SpriteCreateCommand) {
                    if ((((SpriteCreateCommand) command).sprite instanceof TextSprite)
                            || (((SpriteCreateCommand) command).sprite instanceof ImageSprite)) {
                        redoList.remove(command);
                    }

                } else if (command instanceof DeleteSpritesCommand) {
                    for (AbstractSprite sprite : ((DeleteSpritesCommand) command).sprites) {
                        if ((sprite instanceof TextSprite) || (sprite instanceof ImageSprite)) {
                            redoList.remove(command);
                        }
                    }
                } else {
                    redoList.remove(command);
                }

            }
        }
    }

    /**
     * 버퍼와 적층 지점의 바로 위에 그려진 선택된 샘플을 렌더링
     * 
     * @param sprite :
     *            현재 선택된 샘플
     */
    @Override
    public void renderAllSprites(AbstractSprite sprite) {
        // The render thread and motion sensor are paused while layers are cleared and redrawn, and
        // re-enabled at the end; running out of memory is caught so the re-enable still runs.
        mModeContext.mThreadGroup.renderThread.setEnabled(false);
        mModeContext.mMotionEventSensor.setEnabled(false);
        clearLayers();
        renderFixedSprites();

        if (mModeContext.mSetting.isCompatibleMode()) {
            // Compatible mode draws image and text sprites on layer 2 and cacheable and
            // fill-colour sprites on layer 0.
            LinkedList<AbstractSprite> imageSprites = getSpritesByClass(ImageSprite.class);
            LinkedList<AbstractSprite> textSprites = getSpritesByClass(TextSprite.class);
            LinkedList<AbstractSprite> fillSprites = getSpritesByClasses(CacheableSprite.class,
                    FillColorSprite.class);

            try {
                if (sprite == null) {
                    renderSprites(2, imageSprites);
                    renderSprites(2, textSprites);
                    renderSprites(0, fillSprites);
                } else {
                    // The selected sprite is passed to the render call for the list of its own
                    // kind, then drawn alone on layer 1.
                    if (sprite instanceof ImageSprite) {
                        renderSprites(2, imageSprites, sprite);
                        renderSprites(2, textSprites);
                    } else {
                        renderSprites(2, imageSprites);
                        renderSprites(2, textSprites, sprite);
                    }

                    renderSprites(0, fillSprites);
                    renderSprite(1, sprite);
                }
            } catch (OutOfMemoryError e) {
                handleOutOfMemory();
            }

        } else {
            LinkedList<AbstractSprite> spritesList = getSprites();

            try {
                if (sprite == null) {
                    // Other modes draw the whole sprite list on layer 0 and, when a sprite is
                    // given, draw it on layer 1 as well.
                    renderSprites(0, spritesList);
                } else {
                    renderSprites(0, spritesList, sprite);
                    renderSprite(1, sprite);
                }
            } catch (OutOfMemoryError e) {
                handleOutOfMemory();
            }
        }

        mModeContext.mThreadGroup.renderThread.setEnabled(true);
        mModeContext.mMotionEventSensor.setEnabled(true);
    }

    /**
     * 파라미터 내에 하나의 스프라이트를 텍스트 스프라이트이외에 다시 렌더링
     * 
     * @param sprite :
     *            해당 스프라이트 객체
     * @param bounds :
     *            bounding box 객체
     */
    @Override
    public void renderAllSprites(AbstractSprite sprite, RectF bounds) {
        // With neither a sprite nor bounds nothing is redrawn; a missing rectangle is taken from
        // the sprite's bounds.
        if (sprite == null && bounds == null)
            return;
        if (bounds == null) {
            bounds = sprite.computeBounds();
        }

        mModeContext.mThreadGroup.renderThread.setEnabled(false);
        mModeContext.mMotionEventSensor.setEnabled(false);

        // Compatible mode ignores the rectangle and redraws everything; that nested call
        // re-enables the thread and sensor itself before this method does so again.
        if (mModeContext.mSetting.isCompatibleMode()) {
            renderAllSprites(null);
        } else {
            renderSpritesInRect(sprite, bounds);
        }

        mModeContext.mThreadGroup.renderThread.setEnabled(true);
        mModeContext.mMotionEventSensor.setEnabled(true);
    }

    private void renderSpritesInRect(AbstractSprite sprite, RectF bounds) {
        // Only the given rectangle is cleared on layer 0 and, when its id is above 0, on the
        // temporary layer.
        clearLayer(0, bounds);

        if (getTemporaryId() > 0) {
            clearLayer(getTemporaryId(), bounds);
        }

        Canvas canvas = getLayerCanvas(0);
        if (canvas != null) {
            canvas.save();
            // Clipping to the rectangle limits the redraw on layer 0 to the cleared area; save and
            // restore keep the clip from lasting past this call.
            canvas.clipRect(bounds);

            renderFixedSprites();

            LinkedList<AbstractSprite> spritesList = getHittedSprites(bounds, 0);

            if (sprite == null) {
                renderSprites(0, spritesList);
            } else {
                if (getTemporaryId() > 0) {
                    // The given sprite goes on the temporary layer and is also passed to the layer
                    // 0 render call.
                    renderSprite(getTemporaryId(), sprite);
                }
                renderSprites(0, spritesList, sprite);
            }
            canvas.restore();
        }
    }

    /**
     * 아래 레이어와 임시 레이어에 파라미터 내의 샘플을 렌더링
     * 
     * @param selectedSprites :
     *            multi-selection 스프라이트 list
     * @param backSprites :
     *            selectedSprites의 뒤에 위치한 모든 스프라이트 list
     * @param frontSprites :
     *            selectedSprites의 앞에 위치한 모든 스프라이트 list
     */
    @Override
    public void renderAllSprites(List<AbstractSprite> selectedSprites,
            List<AbstractSprite> backSprites, List<AbstractSprite> frontSprites) {
        // An empty or null selection falls back to a full redraw and invalidates the view here,
        // since the main path below does not invalidate.
        if ((selectedSprites == null) || selectedSprites.isEmpty()) {
            renderAllSprites(null);
            mModeContext.invalidate();
            return;
        }
        mModeContext.mThreadGroup.renderThread.setEnabled(false);
        mModeContext.mMotionEventSensor.setEnabled(false);

        clearLayers();
        renderFixedSprites();

        // Back sprites go to layer 0 and selected ones to layer 1; front sprites go to layer 0 or
        // the temporary layer depending on the setting.
        renderSprites(0, backSprites);
        renderSprites(1, selectedSprites);

        if (mModeContext.mSetting.isRenderFrontOnBackground()) {
            renderSprites(0, frontSprites);
        } else {
            renderSprites(temporaryLayerId, frontSprites);
        }

        mModeContext.mThreadGroup.renderThread.setEnabled(true);
        mModeContext.mMotionEventSensor.setEnabled(true);
    }

    @Override
    public void relocateFrontAndBackSprites() {
        ArrayList<AbstractSprite> sprites = new ArrayList<AbstractSprite>();
        ArrayList<AbstractSprite> frontSprites = new ArrayList<AbstractSprite>();
        ArrayList<AbstractSprite> backSprites = new ArrayList<AbstractSprite>();

        // Compatible mode redraws fully around the first selected sprite, or none, and skips
        // partitioning.
        if (mModeContext.mSetting.isCompatibleMode()) {
            ArrayList<AbstractSprite> selected = getSelectedSprites();
            renderAllSprites(selected.size() > 0 ? selected.get(0) : null);
            mModeContext.invalidate();
            return;
        }

        // Non-compatible mode splits the sprite list at the topmost selected sprite and renders
        // the three parts to their layers.
        partitionSprites(getSprites(), sprites, backSprites, frontSprites);
        renderAllSprites(sprites, backSprites, frontSprites);
        mModeContext.invalidate();
    }

    private int findLastSelectedIndex(LinkedList<AbstractSprite> allSprites) {
        // With no selected sprite the default is the last index, so every sprite falls into the
        // back list; an empty list gives -1.
        int sc = allSprites.size() - 1;
        for (int i = allSprites.size() - 1; i >= 0; i--) {
            if (allSprites.get(i).isSelected()) {
                sc = i;
                break;
            }
        }

        return sc;
    }

    /**
     * allSprites를 선택된 스프라이트, 뒤쪽 스프라이트, 앞쪽 스프라이트로 나눔. allSprites는 수정되지 않음
     */
    private void partitionSprites(LinkedList<AbstractSprite> allSprites,
            ArrayList<AbstractSprite> selectedSprites, ArrayList<AbstractSprite> backSprites,
            ArrayList<AbstractSprite> frontSprites) {

        // For [A, B*, C, D*, E] with B and D selected, the last selected index is 3, giving
        // selected [B, D], back [A, C] and front [E].
        int sc = findLastSelectedIndex(allSprites);
        for (int i = 0; i <= sc; i++) {
            AbstractSprite s = allSprites.get(i);
            if (s.isSelected()) {
                selectedSprites.add(s);
            } else {
                backSprites.add(s);
            }
        }

        for (int i = sc + 1; i < allSprites.size(); i++) {
            AbstractSprite s = allSprites.get(i);
            // An eraser stroke above the selection is added to both the back and the front list;
            // with E an eraser, back becomes [A, C, E] and front [E].
            if ((s instanceof StrokeSprite)
                    && ((StrokeSprite) s).getType() == StrokeSprite.Type.Eraser) {
                backSprites.add(s);
            }
            frontSprites.add(s);
        }
    }

    @Override
    public int getColor(float x, float y) {
        if (null != mModeContext) {
            if (null != (mModeContext.mStage)) {
                int color = 0;
                // The point's coordinates are cut to int when the pixel is read.
                final PointF p = new PointF(x, y);

                // The layer 0 pixel is drawn onto a blank 1 by 1 bitmap and read back; a missing
                // layer leaves that bitmap blank and returns its pixel.
                Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);

                Bitmap cur = getLayerBitmap(0);
                int height;
                if (null != cur) {
                    height = cur.getHeight();
                    // A point outside the layer returns 0.
                    if (p.y >= height || p.y < 0 || p.x >= cur.getWidth() || p.x < 0) {
                        return color;
                    }
                    int curColor = cur.getPixel((int) p.x, (int) p.y);
                    Paint paint = new Paint();
                    paint.setColor(curColor);
                    canvas.drawPoint(0, 0, paint);
                }

                color = bitmap.getPixel(0, 0);
                BitmapRecycler.recycle(bitmap);
                return color;
            }
        }

        return 0;
    }

    @Override
    protected boolean ensureTemporaryLayer() {
        boolean success = true;

        // A new layer is needed when the id is negative, past the end of the list, or points at a
        // null entry; it gets canvas size, not screen size.
        if (temporaryLayerId < 0 || layers.size() <= temporaryLayerId || layers.get(temporaryLayerId) == null) {
            temporaryLayerId = addLayer(mModeContext.mSetting.getCanvasWidth(),
                    mModeContext.mSetting.getCanvasHeight());

            // addLayer returns -1 when the bitmap cannot be allocated, which leaves the id at -1
            // and reports failure.
            if (temporaryLayerId < 0) {
                success = false;
            }
        }

        return success;
    }

    @Override
    protected boolean removeTemporaryLayer() {
        boolean success = true;

        // An id that is negative or past the end reports failure without changing anything.
        if (temporaryLayerId >= 0 && layers.size() > temporaryLayerId) {
            Layer temporaryLayer = layers.get(temporaryLayerId);

            // A null entry counts as success and leaves the id unchanged.
            if (temporaryLayer == null) {
                return true;
            }

            temporaryLayer.release();

            // Removing the layer shifts later layers down by one index: temporary 3 and background
            // 4 leave the background at index 3, which is stored as its new id.
            layers.remove(temporaryLayer);

            if (backgroundLayerId > temporaryLayerId) {
                backgroundLayerId = temporaryLayerId;

            }

            // Marked absent so the next ensureTemporaryLayer builds a new one.
            temporaryLayerId = -1;
        } else {
            success = false;
        }

        return success;
    }

    @Override
    protected boolean ensureBackgroundLayer() {
        boolean success = true;

        // Mirrors ensureTemporaryLayer, building a canvas-sized layer when the id is negative, out
        // of range or null.
        if (backgroundLayerId < 0 || layers.size() <= backgroundLayerId || layers.get(backgroundLayerId) == null) {
            backgroundLayerId = addLayer(mModeContext.mSetting.getCanvasWidth(),
                    mModeContext.mSetting.getCanvasHeight());

            if (backgroundLayerId < 0) {
                success = false;
            }
        }

        return success;
    }

    @Override
    protected boolean removeBackgroundLayer() {
        boolean success = true;

        // Mirrors removeTemporaryLayer: out of range fails, a null entry succeeds, and the
        // temporary id is moved to the removed index when it sat above.
        if (backgroundLayerId >= 0 && layers.size() > backgroundLayerId) {
            Layer backgroundLayer = layers.get(backgroundLayerId);

            if (backgroundLayer == null) {
                return true;
            }

            backgroundLayer.release();

            layers.remove(backgroundLayer);

            if (temporaryLayerId > backgroundLayerId) {
                temporaryLayerId = backgroundLayerId;

            }

            backgroundLayerId = -1;
        } else {
            success = false;
        }

        return success;
    }

    @Override
    public int getTemporaryId() {
        return temporaryLayerId;
    }

    @Override
    public int getBackgroundId() {
        return backgroundLayerId;
    }

    protected int addLayer(int width, int height) {

        Layer newLayer;
        try {
            // On OutOfMemoryError no layer is added and -1 is returned.
            newLayer = new Layer(width, height);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return -1;
        }

        layers.add(newLayer);

        // The new layer is appended, so its index is normally the last one.
        return layers.indexOf(newLayer);
    }

    @Override
    boolean isFullRenderRequired() {
        // True in compatible mode, or when the history limit is at least the number of sprites: a
        // limit of 30 with 12 sprites is true, with 40 sprites false.
        return mModeContext.mSetting.isCompatibleMode()
                || mModeContext.mSetting.getHistoryLimit() >= sprites.size();
    }

    /** Kept for a stage that caches its whole picture; released at construction. */
    protected Bitmap bitmapCache;

    @Override
    protected boolean shouldRecordHistory() {
        // Without a context or setting, history is recorded by default.
        return mModeContext == null || mModeContext.mSetting == null
                || mModeContext.mSetting.mHistoricalOperationSupport;
    }

    @Override
    protected boolean shouldCacheSprites() {
        // Caching needs both a context and a setting and is off in compatible mode.
        return mModeContext != null && mModeContext.mSetting != null && !mModeContext.mSetting.isCompatibleMode();
    }

    @Override
    protected void createLayers() {
        // Unlike resetLayers, the old layers are not released before the list is replaced.
        layers = new Vector<Layer>();
    }

    @Override
    protected boolean resetBackground() {
        // Delegates to removeBackgroundLayer and returns its success flag.
        return removeBackgroundLayer();
    }

    @Override
    protected boolean prepareBackground() {
        return ensureBackgroundLayer();
    }

    @Override
    void insertSprite(AbstractSprite sprite) {
        // Unlike addSprite, this adds and shows the sprite with no history, events or id
        // assignment.
        sprites.add(sprite);
        sprite.setVisible(true);
    }
}

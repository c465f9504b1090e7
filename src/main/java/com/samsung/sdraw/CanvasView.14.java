package com.samsung.sdraw;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import java.util.LinkedList;
import java.util.List;

public class CanvasView extends View implements ResourceListener, CanvasListener {

    public enum ObjectType {
        None, Stroke, Image, Text
    }

    public interface InitializeFinishListener {
        public void onFinish();
    }

    public interface OnInitializeFinishListener {
        public void onFinish();
    }

    public interface OnHoverScrollListener {
        public void onHoverScrollChange(int f);
        public void onHoverScrollEnd();
    }

    public interface OnModeChangedListener {
        public void onModeChanged(int modeFlag);
    }

    public interface OnHistoryChangeListener {
        public void onHistoryChanged(boolean isUndoable, boolean isRedoable);
    }

    public interface OnSelectChangeListener {
        public void onSelectChanged();
    }

    public interface OnCanvasMatrixChangeListener {
        public void onMatrixChangeEnd();

        public void onMatrixChanged(Matrix matrix);

        public void onMatrixChangedByScrollbar(Matrix matrix);
    }

    public interface OnDropperColorChangeListener {
        public void onDropperColorChanged(int color);
    }

    public interface OnDropperModeEnabledListener {
        public void onDropperModeEnabled(boolean enabled);
    }

    public interface OnLongPressListener {
        public void onLongPress(float x, float y);

        public void onLongPress();
    }

    public interface OutOfMemoryListener {
        public void onOutOfMemory();
    }

    public interface OnOrientationChangedListener {
        public void onOrientationChanged(boolean switchChecked);
    }

    public interface OnVideoObjectListener {
        void onVideoObjectPlay(ObjectInfo objectInfo);
    }

    public interface OnSettingViewShowListener {
        public void onPenSettingViewShow(boolean show);

        public void onEraserSettingViewShow(boolean show);

        public void onTextSettingViewShow(boolean show);

        public void onFillingSettingViewShow(boolean show);
    }

    public interface OnObjectListener {
        public boolean onStrokeInserting(StrokeInfo stroke);

        public void onObjectInserted(ObjectInfo objectInfo, boolean bTransaction, boolean bSelectObject);

        public void onObjectInserted(ObjectInfo objectInfo, boolean bTransaction, boolean bSelectObject, boolean bRelocate);

        public void onObjectChanged(ObjectInfo objectInfo, boolean bTransaction, boolean bSelectObject);

        public void onObjectDeleted(ObjectInfo objectInfo, boolean bTransaction, boolean bSelectObject, boolean bRelocate);

        public void onObjectDeleted(ObjectInfo objectInfo, boolean bTransaction, boolean bSelectObject, boolean bRelocate,
                boolean bUpdate);

        public void onObjectSelected(ObjectInfo objectInfo, boolean isselected);

        public void onObjectClearAll(boolean isClearAll);
    }

    public interface ObjectDepthChangeListener {
        public void onObjectDepthChanged(ObjectInfo prevObject, ObjectInfo newObject);
    }

    private static int[] alignmentOrdinals;

    ModeContext modeContext;
    int previousMode = 1;
    boolean isScrolling = false;
    private boolean isInitialized = false;
    boolean dropperActive = false;
    private boolean applyTransform = true;
    private boolean isEditing = false;
    private boolean zoomEnabled = true;
    private boolean isFocusable = true;
    private boolean canvasBoundaryScroll = true;
    private boolean hoverScrollEnabled = false;
    private float pendingZoom = 1.0f;
    private boolean isTextTouched = false;
    private boolean isEnabled = true;
    private boolean bindSettings = true;
    private boolean hoverScrollEdgeEnabled = true;
    private FinishJobHandler resizeHandler;

    /**
     * Adds one sprite per ObjectInfo, then either records them as one transaction, selects them,
     * or just redraws. Works only in mode 3 with multi-select on; returns false for a null or
     * empty list or when a sprite cannot be created.
     */
    protected boolean drawObject(LinkedList<ObjectInfo> objectInfoList, boolean bTransaction, boolean bSelectObject) {
        if (objectInfoList == null || objectInfoList.isEmpty())
            return false;
        if (getMode() != 3 || !getMultiSelectMode()) {
            DebugLog.log("multiObjectAPI", "This is not multiselection mode");
            return false;
        }

        List<AbstractSprite> spriteList = new LinkedList<AbstractSprite>();
        RectF dirtyRect = new RectF();
        // Remembers whether blocking mode was already on, so it is only switched back off if this
        // method turned it on.
        boolean blockingMode = modeContext.mSetting.isBlockingMode();
        if (!blockingMode)
            setBlockingMode(true);
        // Notifications stay off while the sprites are created, so listeners are not told about
        // each sprite one at a time.
        modeContext.mSetting.setNotifyEnabled(false);
        for (ObjectInfo info : objectInfoList) {
            // The same dirtyRect goes to every call, and is later used to redraw only the area the
            // new sprites cover.
            AbstractSprite sprite = createSprite(info, dirtyRect);
            if (sprite == null) {
                // roll back the sprites created so far
                for (AbstractSprite addedSprite : spriteList) {
                    modeContext.mStage.removeSprite(addedSprite);
                }
                return false;
            }
            spriteList.add(sprite);
            sprite.mObjectID = info.getID();
        }
        modeContext.mSetting.setNotifyEnabled(true);
        if (!blockingMode)
            setBlockingMode(false);
        // Without a transaction the sprites are drawn but no undo entry is recorded for them.
        if (bTransaction)
            modeContext.mStage.addSprites(spriteList, modeContext.mStage.getCurrentLayer());
        if (bSelectObject) {
            SelectMode selectMode = prepareSelectMode(true, false);
            for (AbstractSprite selectSprite : spriteList) {
                if (selectSprite.isVisible() && !selectSprite.isSelected() && selectMode != null) {
                    selectMode.addToSelection(modeContext, selectSprite);
                }
            }
            // The selection path returns here, so the renderAllSprites call below is only reached
            // when nothing is selected.
            modeContext.mStage.relocateFrontAndBackSprites();
            return true;
        }
        modeContext.mStage.renderAllSprites(null, dirtyRect);
        return true;
    }

    /**
     * Moves every listed object by the same offset. Returns false if any object is not found, so a
     * partly missing list moves nothing.
     */
    protected boolean moveObject(LinkedList<ObjectInfo> objectInfoList, float offsetX, float offsetY, boolean bTransaction) {
        if (objectInfoList == null || objectInfoList.isEmpty())
            return false;
        if (getMode() != 3 || !getMultiSelectMode()) {
            DebugLog.log("multiObjectAPI", "This is not multiselection mode");
            return false;
        }

        // A zero offset counts as success and is checked before the lookup, so ids are not checked
        // in that case.
        if (offsetX == 0 && offsetY == 0)
            return true;

        boolean ret;
        LinkedList<AbstractSprite> spriteList = new LinkedList<AbstractSprite>();
        ret = modeContext.mStage.findSprites(objectInfoList, spriteList);
        if (!ret)
            return ret;

        PointF offset = new PointF(offsetX, offsetY);
        for (AbstractSprite sprite : spriteList) {
            sprite.moveBy(offset);
        }

        // Corner 0 of the first sprite is read after moveBy, so it is already the moved position.
        PointF destPosition = spriteList.get(0).getCorner(0);
        PointF srcPosition = new PointF(destPosition.x + offsetX, destPosition.y + offsetY);
        if (bTransaction) {
            modeContext.mStage.moveSprite(spriteList, srcPosition, destPosition, modeContext.mStage.getCurrentLayer());
        } else {
            // Each sprite gets its own single-element list, so every move is recorded separately
            // instead of as one group.
            for (AbstractSprite sprite : spriteList) {
                LinkedList<AbstractSprite> spriteTempList = new LinkedList<AbstractSprite>();
                spriteTempList.add(sprite);
                modeContext.mStage.moveSprite(spriteTempList, srcPosition, destPosition, modeContext.mStage.getCurrentLayer());
            }
        }
        modeContext.mStage.relocateFrontAndBackSprites();

        return true;
    }

    protected boolean changeObject(LinkedList<ObjectInfo> objectInfoList, boolean bTransaction) {
        if (objectInfoList == null || objectInfoList.isEmpty())
            return false;
        if (getMode() != 3 || !getMultiSelectMode()) {
            DebugLog.log("multiObjectAPI", "This is not multiselection mode");
            return false;
        }

        boolean ret;
        // Checks that every object exists before anything is changed.
        LinkedList<AbstractSprite> spriteList = new LinkedList<AbstractSprite>(); // to check that the objects exist
        ret = modeContext.mStage.findSprites(objectInfoList, spriteList);
        if (!ret)
            return ret;
        // Without a transaction each object is changed on its own. With one, updateSprites records
        // them as a single change.
        if (!bTransaction) {
            for (ObjectInfo info : objectInfoList) {
                changeObject(info);
            }
        } else {
            updateSprites(objectInfoList);
        }
        modeContext.mStage.relocateFrontAndBackSprites();

        return true;
    }

    /**
     * Applies each ObjectInfo to its sprite. The batch is recorded and a history event posted only
     * if at least one apply reported a change.
     */
    private LinkedList<AbstractSprite> updateSprites(LinkedList<ObjectInfo> objectInfoList) {
        LinkedList<AbstractSprite> spriteList = new LinkedList<AbstractSprite>();
        boolean isExecuted = false;
        for (ObjectInfo info : objectInfoList) {
            // An open text box is finished before each info is applied.
            if (isShowTextBox())
                resizeHandler.onFinishJob(modeContext);
            if (info instanceof ImageInfo) {
                // Using |= means one successful apply is enough to record the whole batch.
                isExecuted |= applyImageInfo((ImageInfo) info, false, false);
            } else if (info instanceof TextInfo) {
                isExecuted |= applyTextInfo((TextInfo) info, false);
            } else {
                isExecuted |= applyObjectInfo(info, false);
            }
            // The sprite is added even when its apply made no change, so the list stays in step
            // with objectInfoList for modifySprites.
            spriteList.add(modeContext.mStage.findSpriteById(info.getID()));
        }
        if (isExecuted) {
            modeContext.mStage.modifySprites(spriteList, objectInfoList);
            modeContext.mEventBusManager.post(modeContext.mEventBusManager.new HistoryChangeEvent(modeContext.mStage
                    .isUndoable(), modeContext.mStage.isRedoable()));
        }
        return spriteList;
    }

    /**
     * Groups the listed objects in the current layer and returns the group's info. Returns null
     * for an empty list, the wrong mode, a missing object or a failed grouping.
     */
    protected ObjectInfo groupObject(LinkedList<ObjectInfo> objectInfoList, boolean bSelecteObject) {
        if (objectInfoList == null || objectInfoList.isEmpty())
            return null;
        if (getMode() != 3 || !getMultiSelectMode()) {
            DebugLog.log("multiObjectAPI", "This is not multiselection mode");
            return null;
        }

        boolean ret;
        LinkedList<AbstractSprite> spriteList = new LinkedList<AbstractSprite>(); // to check that the objects exist
        ret = modeContext.mStage.findSprites(objectInfoList, spriteList);
        if (!ret)
            return null;
        GroupSprite groupSprite = modeContext.mStage.groupSprites(spriteList, modeContext.mStage.getCurrentLayer());
        if (groupSprite == null)
            return null;
        else {
            if (bSelecteObject)
                selectObject(groupSprite.getObjectInfo(false));
            return groupSprite.getObjectInfo(false);
        }
    }

    protected LinkedList<ObjectInfo> ungroupObject(ObjectInfo objectInfo, boolean bSelecteObject) {
        // This instanceof test also rejects null.
        if (!(objectInfo instanceof GroupInfo))
            return null;
        if (getMode() != 3 || !getMultiSelectMode()) {
            DebugLog.log("multiObjectAPI", "This is not multiselection mode");
            return null;
        }

        GroupSprite groupSprite = (GroupSprite) modeContext.mStage.findSpriteById(objectInfo.getID());
        if (groupSprite == null)
            return null;
        // The returned list holds the former members; null passes through toObjectInfos as null.
        List<AbstractSprite> unGroupedSprites = modeContext.mStage.ungroupSprite(groupSprite, true, bSelecteObject);
        modeContext.mStage.relocateFrontAndBackSprites();
        return toObjectInfos(unGroupedSprites);
    }

    /**
     * Returns null for a null list and an empty list for an empty one.
     */
    private LinkedList<ObjectInfo> toObjectInfos(List<AbstractSprite> spriteList) {
        if (spriteList != null) {
            LinkedList<ObjectInfo> objectInfoList = new LinkedList<ObjectInfo>();
            for (AbstractSprite sprite : spriteList) {
                objectInfoList.add(sprite.getObjectInfo(false));
            }
            return objectInfoList;
        }
        return null;
    }

    protected void setCanvasBoundaryScroll(boolean bEnabled) {
        canvasBoundaryScroll = bEnabled;
    }

    protected boolean getCanvasBoundaryScroll() {
        return canvasBoundaryScroll;
    }

    protected boolean getScrollEdgeOnHover() {
        return hoverScrollEdgeEnabled;
    }

    void setHoverScrollEnabled(boolean bEnabled) {
        hoverScrollEnabled = bEnabled;
    }

    void setZoomFactor(float zoomFactor) {
        pendingZoom = zoomFactor;
    }

    boolean isModified() {
        return isTextTouched;
    }

    /**
     * Returns false, and stores nothing, when there is no mode context or setting yet.
     */
    protected boolean setSelectBoxTolerance(int value) {
        boolean result = false;

        if (modeContext != null && modeContext.mSetting != null) {
            modeContext.mSetting.setSelectBoxTolerance(value);
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    // Shows the selection popup below the sprite's bounds
    private void showSelectPopup(AbstractSprite sprite) {
        if (sprite == null || modeContext == null)
            return;
        RectF bounds = sprite.getBounds();
        boolean isTextLike = false;
        // Default popup type is 2. A TypedSprite supplies its own type and is never treated as
        // text because of the else-if order.
        int popupType = 2;
        if (sprite instanceof TypedSprite) {
            popupType = ((TypedSprite) sprite).getPopupType();
        } else if (sprite instanceof TextSprite) {
            isTextLike = true;
        } else if (sprite instanceof GroupSprite && ((GroupSprite) sprite).containsText()) {
            isTextLike = true;
        }
        // The popup is placed from the sprite's top, horizontal centre and bottom.
        modeContext.getSelectMode().showPopup(modeContext, bounds.top, bounds.centerX(), bounds.bottom, popupType,
                isTextLike);
    }

    private class LongPressHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Does nothing while system resources are unavailable.
            if (!resourceMonitor.isAvailable()) {
                super.handleMessage(msg);
                return;
            }

            switch (msg.what) {
            case 2:
                if (modeContext != null && !isScrolling && resourceMonitor.isAvailable()) {
                    Bundle bundle = msg.getData();
                    // A synthetic down event at the stored press position. It drives hit-testing
                    // and is passed on to select mode.
                    MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bundle.getFloat("pos_x"),
                            bundle.getFloat("pos_y"), 0);

                    // Only modes 1, 2 and 7 try to select an object under the finger. Other modes
                    // report a plain long press.
                    if (modeContext.getMode() == 1 || modeContext.getMode() == 2
                            || modeContext.getMode() == 7) {
                        previousMode = modeContext.getMode();
                        AbstractSprite selectedSprite = null;
                        // Hit-testing is skipped when the object limit is reached, unless
                        // compatible mode is on.
                        if (modeContext.mSetting.isCompatibleMode()
                                || modeContext.mSetting.getMaxObjectCount() > modeContext.mStage.sprites.size()) {
                            RectF selectArea = modeContext.mStage.createHitTestArea(event.getX(), event.getY(),
                                    modeContext.mSetting.getStrokeInput() == StrokeSprite.InputMethod.Tablet ? 10 : 12);
                            selectedSprite = modeContext.mStage
                                    .getHittedSprite(modeContext.mStage.mapToScene(selectArea));
                        }
                        if (selectedSprite != null) {
                            // The long-click select options can turn off selecting text or
                            // stroke-based sprites. In that case the press is ignored.
                            if ((selectedSprite instanceof TextSprite && !modeContext.mSetting
                                    .getTextLongClickSelectOption())
                                    || (selectedSprite instanceof BaseObjectSprite && !modeContext.mSetting
                                            .getStrokeLongClickSelectOption())) {
                                return;
                            }
                            // selection the object
                            modeContext.getSelectMode().selectSprite(modeContext, selectedSprite);
                            // Drops the stroke started by the same touch, so the long press does
                            // not also leave a stroke mark.
                            modeContext.removeCurrentStrokeSpriteForce();

                            if (selectedSprite instanceof TextSprite) {
                                // When transforms are not applied, a selected text box is edited
                                // at zoom 1.0. Zoom is then switched off, and isEditing records
                                // that this handler turned it off.
                                if (!applyTransform) {
                                    setMinZoom(1.0f);
                                    zoomTo(1.0f);
                                    if (zoomEnabled) {
                                        isEditing = true;
                                        setZoomEnable(false);
                                    }
                                }
                                modeContext.mSetting.setIsTextSelected(true);
                            }

                            // Marking the gesture as scrolling keeps this handler from running
                            // again, because it checks !isScrolling.
                            isScrolling = true;

                            setEraserEnabled(false);
                            // Switches to mode 3 before passing the event on, so select mode
                            // receives the down event.
                            modeContext.changeModeTo(3);
                            modeContext.onTouchEvent(event); // select mode delegated
                            modeContext.mEventBusManager.post(modeContext.mEventBusManager.new ModeChangedEvent(3));
                        } else {
                            // onLongPress to developer.
                            if (isFocusable) {
                                // Long presses are only reported to listeners when the view is
                                // focusable.
                                modeContext.mEventBusManager.post(modeContext.mEventBusManager.new LongPressEvent(event.getX(),
                                        event.getY()));
                                isScrolling = true;
                            }
                            if (isEnabled) {
                                modeContext.removeCurrentStrokeSpriteForce();
                            }
                            modeContext.invalidate();
                        }
                    } else {
                        // onLongPress to developer.
                        if (isFocusable) {
                            // An open text box has its input method hidden before the long press
                            // is reported.
                            if (isShowTextBox()) {
                                hideImm();
                            }
                            modeContext.mEventBusManager.post(modeContext.mEventBusManager.new LongPressEvent(event.getX(),
                                    event.getY()));
                            isScrolling = true;
                        }
                    }
                    event.recycle();
                }
                break;
            default:
                // Message 2 is the only long-press message; any other value is treated as an
                // error.
                throw new RuntimeException("Unknown message " + msg);
            }

            super.handleMessage(msg);
        }
    }

    static class HoverListenerHolder {
        public OnHoverListener hoverListener;
        /**
         * Forwards to whatever hoverListener is set at call time, so the listener can be swapped
         * after this one is registered. Returns false when none is set.
         */
        public OnHoverListener defaultHoverListener = new OnHoverListener() {
            @Override
            public boolean onHover(View v, MotionEvent event) {
                if (hoverListener != null)
                    return hoverListener.onHover(v, event);
                return false;
            }
        };

        public void setHoverListener(OnHoverListener listener) {
            hoverListener = listener;
        }
    }

    private enum ResizeHandle {
        NONE,
        LEFT,
        TOP,
        RIGHT,
        BOTTOM,
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT;
    }

    private SystemResourceMonitor resourceMonitor;
    LinkedList<ObjectInfo> objectList;
    private Drawable backgroundDrawable;

    InitializeFinishListener initializeFinishListener;
    float lastTouchY;
}

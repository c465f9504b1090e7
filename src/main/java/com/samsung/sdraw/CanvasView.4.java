package com.samsung.sdraw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;

public class CanvasView extends View implements ResourceListener, CanvasListener {
    private static int[] alignmentOrdinals;
    PointerInput inputHandler;
    PenSettingsStore settingProvider;
    private SettingView settingView;
    ModeContext modeContext;
    private CursorEditText textEditor;
    private Drawable backgroundDrawable;
    PenSettingInfo penSettingInfo;
    private SystemResourceMonitor.MainResource mainResource;
    private SystemResourceMonitor resourceMonitor;
    private View dropperView;
    private View dropperColorView;
    TextSettingInfo textSettingInfo2;
    private Drawable horizontalScrollbar;
    private Drawable horizontalScrollDrawable;
    private Drawable horizontalScrollPressedDrawable;
    private Drawable iconDrawable4;
    private Drawable activeScrollDrawable;
    private Drawable activeScrollPressedDrawable;
    FillingSettingInfo fillingSettingInfo;
    InitializeFinishListener initializeFinishListener;
    OnObjectListener objectListener;
    OutOfMemoryListener outOfMemoryListener;
    OnLongPressListener longPressListener;
    /**
     * The mode to return to after selection mode. It starts as mode 1.
     */
    int previousMode = 1;
    boolean isSettingShown = false;
    boolean isMoving = false;
    boolean dropperActive = false;
    private boolean applyTransform = true;
    String fontDirectory = "";
    private boolean isEditing = false;
    private boolean attachPending = false;
    private boolean zoomEnabled = true;
    private boolean dropperMode = false;
    OnDropperColorChangeListener dropperColorChangeListener = null;
    private boolean isDropperOpen = false;
    boolean fillColorMode = false;
    private int backgroundColor = 0;
    private ViewGroup dropperParent = null;
    private String deleteButtonText = "Delete";
    private String closeButtonText = "Close";
    private String dropperColorLabel = "DropperView Color";
    int lastPenType = 0;
    private boolean bindSettings = true;
    private boolean edgeOffsetEnabled = false;
    private Matrix scrollMatrix = new Matrix();
    private float leftGlowSpeed = 0.0F;
    private float offsetTop = 0.0F;
    private float offsetRight = 0.0F;
    private float bottomGlowSpeed = 0.0F;
    private int handleSize = 10;
    private boolean isMultiSelect = false;
    private Drawable cornerDrawableTopLeft = null;
    private Drawable cornerDrawableTopRight = null;
    private Drawable cornerDrawableBottomLeft = null;
    private Drawable bottomGlow = null;
    private boolean isHovering = false;
    private boolean isHoverScrolling = false;
    private boolean isHoverScrollEnabled = false;
    private boolean bottomEdgeHit = false;
    private Context context;

    public interface OnHistoryChangeListener {
        void onHistoryChanged(boolean isUndoable, boolean isRedoable);
    }

    public void setBitmap(Bitmap bm, boolean bCopy) {
        // Acts only on a non-null bitmap that is either mutable or copied. An immutable bitmap
        // with bCopy false is silently ignored.
        if (bm != null && (bm.isMutable() || bCopy)) {
            if (bCopy) {
                // With bCopy the caller's bitmap is never touched. The copy matches its size and
                // config and is recycled at the end.
                Bitmap bitmap = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), bm.getConfig());
                Canvas canvas = new Canvas(bitmap);
                canvas.drawBitmap(bm, 0.0F, 0.0F, null);
                bm = bitmap;
            }

            // The render thread is paused while the stage is cleared and redrawn, so it never
            // draws a half-replaced stage. It is resumed at the end.
            this.modeContext.mThreadGroup.renderThread.setRunning(false);
            // Leaves selection mode before the stage is cleared, so no selection outlives the
            // sprites.
            if (this.modeContext.getMode() == 3) {
                this.changeModeTo(this.previousMode);
            }

            this.modeContext.mStage.clearStage(false);
            if (this.modeContext.mStage.baseBitmap == null) {
                try {
                    this.modeContext.mStage.baseBitmap = Bitmap.createBitmap(this.modeContext.mSetting.getCanvasWidth(), this.modeContext.mSetting.getCanvasHeight(), Bitmap.Config.ARGB_8888);
                } catch (OutOfMemoryError e) {
                    this.handleOutOfMemory();
                    BitmapUtils.recycleBitmap(this.modeContext.mStage.baseBitmap);
                    this.modeContext.mStage.baseBitmap = null;
                }
            }

            (new Canvas(this.modeContext.mStage.baseBitmap)).drawBitmap(bm, 0.0F, 0.0F, null);
            Canvas stageCanvas = this.modeContext.mStage.getLayerCanvas(0);
            if (stageCanvas != null) {
                stageCanvas.drawBitmap(bm, 0.0F, 0.0F, null);
            }

            this.modeContext.mThreadGroup.renderThread.setRunning(true);
            // Object listeners are told everything was removed, and undo and redo are both
            // reported unavailable.
            this.modeContext.mEventBusManager.post(this.modeContext.mEventBusManager.new OnObjectClearAll(true));
            this.modeContext.mEventBusManager.post(this.modeContext.mEventBusManager.new HistoryChangeEvent(false, false));
            this.modeContext.invalidate();
            if (bCopy) {
                BitmapUtils.recycleBitmap(bm);
            }

        }
    }

    /**
     * Returns null without a mode context, and an empty array when there is no bitmap. PNG is
     * lossless, so the quality argument 0 has no effect.
     */
    public byte[] getData() {
        byte[] data = null;
        if (this.modeContext != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Bitmap bitmap = this.getBitmap(false);
            if (bitmap != null) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 0, baos);
            }

            data = baos.toByteArray();
        }

        return data;
    }

    public void setData(byte[] data) {
        if (data != null && this.modeContext != null) {
            // Undecodable data gives null, and then nothing changes. Unlike setBitmap, this does
            // not leave selection mode or post OnObjectClearAll, but it still resets history.
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap != null) {
                this.modeContext.mThreadGroup.renderThread.setRunning(false);
                this.modeContext.mStage.clearStage(false);
                if (this.modeContext.mStage.baseBitmap == null) {
                    try {
                        this.modeContext.mStage.baseBitmap = Bitmap.createBitmap(this.modeContext.mSetting.getCanvasWidth(), this.modeContext.mSetting.getCanvasHeight(), Bitmap.Config.ARGB_8888);
                    } catch (OutOfMemoryError e) {
                        this.handleOutOfMemory();
                        BitmapUtils.recycleBitmap(this.modeContext.mStage.baseBitmap);
                        this.modeContext.mStage.baseBitmap = null;
                    }
                }

                (new Canvas(this.modeContext.mStage.baseBitmap)).drawBitmap(bitmap, 0.0F, 0.0F, null);
                Canvas stageCanvas = this.modeContext.mStage.getLayerCanvas(0);
                if (stageCanvas != null) {
                    stageCanvas.drawBitmap(bitmap, 0.0F, 0.0F, null);
                }

                this.modeContext.mThreadGroup.renderThread.setRunning(true);
                this.modeContext.invalidate();
                this.modeContext.mEventBusManager.post(this.modeContext.mEventBusManager.new HistoryChangeEvent(false, false));
            }
        }

    }

    /**
     * Only in selection mode. Rotates the first selected image sprite by 90 degrees,
     * counter-clockwise when rotateLeft is true.
     */
    public void rotateImageSprite(boolean rotateLeft) {
        if (this.modeContext != null && this.modeContext.getMode() == 3) {
            LinkedList<AbstractSprite> sprites = this.modeContext.mStage.getSprites();
            int i = 0;

            for (int count = sprites.size(); i < count; ++i) {
                AbstractSprite sprite = sprites.get(i);
                ArrayList<AbstractSprite> spriteList = new ArrayList<>();
                spriteList.add(sprite);
                if (sprite instanceof BitmapSprite && sprite.isSelected()) {
                    BitmapSprite bitmapSprite = (BitmapSprite) sprite;
                    // The old angle is read before rotating so the stage can record the change
                    // from prevAngle to the new angle for undo.
                    int prevAngle = bitmapSprite.angle;
                    bitmapSprite.rotateBy(rotateLeft ? -90 : 90);
                    this.modeContext.mStage.rotateSprite(spriteList, bitmapSprite.angle, prevAngle, true);
                    break;
                }
            }

            ((SelectMode) this.modeContext.mMode).updateSelection(this.modeContext);
            this.modeContext.mEventBusManager.post(this.modeContext.mEventBusManager.new HistoryChangeEvent(this.modeContext.mStage.isUndoable(), this.modeContext.mStage.isRedoable()));
        }

    }

    /**
     * Deletes only the first selected image or text sprite and returns right away, so the loop
     * never continues after deleteSprite. Failing that, closing an open text box also counts as a
     * delete.
     */
    public boolean deleteSelectedObject() {
        for (AbstractSprite sprite : this.modeContext.mStage.getSprites()) {
            if (sprite.isSelected()) {
                RectF rectF;
                if (sprite instanceof BitmapSprite) {
                    this.modeContext.mEventBusManager.post(this.modeContext.mEventBusManager.new OnObjectSelected(sprite.getObjectInfo(false), false));
                    // Bounds are taken before deletion so the area the sprite covered can be
                    // re-rendered and invalidated in view coordinates.
                    rectF = sprite.computeBounds();
                    this.modeContext.mStage.deleteSprite(sprite, true);
                    this.changeModeTo(this.previousMode);
                    this.modeContext.mStage.renderAllSprites(sprite, rectF);
                    this.modeContext.invalidate(this.modeContext.mStage.mapFromScene(rectF));
                    this.modeContext.mEventBusManager.post(this.modeContext.mEventBusManager.new HistoryChangeEvent(this.modeContext.mStage.isUndoable(), this.modeContext.mStage.isRedoable()));
                    return true;
                }

                if (sprite instanceof TextSprite) {
                    // The running text job is finished before its sprite is removed.
                    this.modeContext.getTextMode().onFinishJob(this.modeContext);
                    this.modeContext.mEventBusManager.post(this.modeContext.mEventBusManager.new OnObjectSelected(sprite.getObjectInfo(false), false));
                    this.modeContext.mStage.deleteSprite(sprite, true);
                    sprite.deselect();
                    this.showTextBox(false);
                    this.restoreTextSettingInfo();
                    if (this.textEditor != null) {
                        this.textEditor.setText("");
                    }

                    this.modeContext.onActivate(true);
                    this.modeContext.mEventBusManager.post(this.modeContext.mEventBusManager.new HistoryChangeEvent(this.modeContext.mStage.isUndoable(), this.modeContext.mStage.isRedoable()));
                    return true;
                }
            }
        }

        // Nothing selected: an open text box is closed and its contents are discarded, and this is
        // reported as a delete.
        if (this.isShowTextBox()) {
            this.showTextBox(false);
            this.restoreTextSettingInfo();
            if (this.textEditor != null) {
                this.textEditor.setText("");
            }

            return true;
        } else {
            return false;
        }
    }

    protected boolean drawImageObject(ImageInfo imageInfo, boolean isSelectAfterInsert) {
        boolean isCompatible = false;
        if (!this.resourceMonitor.isAvailable()) {
            return false;
        } else if (this.modeContext != null && !this.modeContext.mSetting.isObjectDisabled()) {
            // Waits in 1 ms steps for the job thread before touching the stage.
            while (this.modeContext.mThreadGroup.jobThread.isBusy()) {
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException e) {
                    DebugLog.log("CanvasView drawImageObject(ImageInfo, boolean) InterruptedException");
                }
            }

            this.modeContext.mSetting.setInputEnabled(false);
            boolean successful = false;
            if (imageInfo != null && imageInfo.getImg() != null && !imageInfo.getImg().isRecycled() && this.modeContext != null && this.modeContext.mFactory != null) {
                isCompatible = this.modeContext.mSetting.isCompatibleMode();
                // True in compatible mode or while there is room. For example, with a max of 5 and
                // 4 images this gives true.
                isCompatible = isCompatible || this.modeContext.mSetting.getMaxImageCount() > this.modeContext.mStage.imageObjects.size();
                if (isSelectAfterInsert) {
                    // previousMode is updated only when coming from another mode, so re-inserting
                    // while selecting keeps the mode to return to.
                    if (this.modeContext.getMode() != 3) {
                        this.previousMode = this.modeContext.getMode();
                        this.modeContext.onFinishJob();
                    }

                    BitmapSprite sprite = createImageSprite(imageInfo, isCompatible);
                    if (sprite != null) {
                        enterSpriteSelection(sprite);
                        renderAndInvalidate(sprite);
                    }
                } else {
                    BitmapSprite sprite = createImageSprite(imageInfo, isCompatible);
                    if (sprite != null) {
                        renderSpriteWithCache(sprite);
                    }
                }

                this.modeContext.mSetting.setInputEnabled(true);
                successful = true;
            }

            return successful;
        } else {
            return false;
        }
    }

    /**
     * Turns the dropper off first. Already in selection mode, the new sprite replaces the
     * selection; otherwise the mode switches to 3 and the change is announced.
     */
    private void enterSpriteSelection(AbstractSprite sprite) {
        if (this.dropperMode) {
            this.setDropperMode(false);
        }

        if (this.modeContext.getMode() == 3) {
            this.modeContext.getSelectMode().reselectSprite(this.modeContext, sprite);
        } else {
            this.modeContext.getSelectMode().selectSprite(this.modeContext, sprite);
            this.modeContext.changeModeTo(3);
            this.modeContext.mEventBusManager.post(this.modeContext.mEventBusManager.new ModeChangedEvent(3));
        }

    }

    protected void dispose() {
        if (this.modeContext.mThreadGroup != null) {
            // Stops the job thread, then waits for its current job before input and the context
            // are released. Assumes modeContext is set.
            this.modeContext.mThreadGroup.jobThread.setRunning(false);

            while (this.modeContext.mThreadGroup.jobThread.isBusy()) {
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException e) {
                    DebugLog.log("CanvasView dispose() InterruptedException");
                }
            }
        }

        if (this.inputHandler != null) {
            this.inputHandler.release();
        }

        this.modeContext.dispose();
    }

    public void changeModeTo(int modeType) {
        // Waits in 1 ms steps until the job thread is idle, so a mode switch never runs while a
        // job is still using the current mode.
        while (this.modeContext.mThreadGroup.jobThread.isBusy()) {
            try {
                Thread.sleep(1L);
            } catch (InterruptedException e) {
                DebugLog.log("CanvasView changeModeTo(int) InterruptedException");
            }
        }

        // No-op when there is no current mode, when the target equals the current mode, or when
        // resources are unavailable. In those cases no event is posted.
        if (this.modeContext.mMode != null && this.modeContext.getMode() != modeType && this.resourceMonitor.isAvailable()) {
            if (this.getDropperMode()) {
                this.setDropperMode(false);
            }

            // Cleared on every switch; only the mode 5 branch sets it again.
            this.fillColorMode = false;
            if (modeType != 1 && modeType != 7) {
                if (modeType == 2) {
                    if (this.isEditing) {
                        this.setZoomEnable(true);
                        this.isEditing = false;
                    }

                    // Remembers the last real pen type when switching from pen to eraser. Pen type
                    // 4 is not stored, so returning from the eraser does not restore type 4.
                    if (this.modeContext.getMode() == 1 && this.penSettingInfo != null && this.penSettingInfo.getPenType() != 4) {
                        this.lastPenType = this.penSettingInfo.getPenType();
                    }

                    this.setEraserEnabled(true);
                    if (!this.applyTransform) {
                        int prevMode = this.modeContext.getMode();
                        this.modeContext.changeModeTo(2);
                        if (prevMode == 4 && !this.applyTransform) {
                            // Leaving text mode without a transform restores zoom for the view
                            // size, because text mode pinned min zoom and zoom to 1.0.
                            this.updateZoomForSize(this.getWidth(), this.getHeight());
                        }
                    } else {
                        this.modeContext.changeModeTo(2);
                    }

                    if (this.settingView != null) {
                        PenHistory penHistory = this.settingView.getPenHistory();
                        if (penHistory != null && penHistory.size() > 0) {
                            penHistory.setCurrentIndex(penHistory.size() - 1);
                        }
                    }
                } else if (modeType == 3) {
                    // Refuses selection mode when the image count is above the limit. For example,
                    // with a max of 5 and 6 images it stays put, but exactly 5 is allowed.
                    if (!this.modeContext.mSetting.isCompatibleMode() && this.modeContext.mSetting.getMaxImageCount() < this.modeContext.mStage.imageObjects.size()) {
                        return;
                    }

                    if (this.isEditing) {
                        this.setZoomEnable(true);
                        this.isEditing = false;
                    }

                    if (this.modeContext.getMode() == 1 && this.penSettingInfo != null) {
                        this.applyPenSetting(this.penSettingInfo);
                    }

                    this.previousMode = this.modeContext.getMode();
                    if (!this.applyTransform) {
                        int prevMode = this.modeContext.getMode();
                        this.modeContext.changeModeTo(3);
                        if (prevMode == 4) {
                            this.updateZoomForSize(this.getWidth(), this.getHeight());
                        }
                    } else {
                        this.modeContext.changeModeTo(3);
                    }
                } else if (modeType == 4) {
                    if (this.modeContext.mSetting.isObjectDisabled()) {
                        return;
                    }

                    // The text box is initialised only on the first switch into text mode.
                    if (!this.attachPending) {
                        this.initTextBox();
                        this.attachPending = true;
                    }

                    if (this.modeContext.getMode() == 1 && this.penSettingInfo != null) {
                        this.applyPenSetting(this.penSettingInfo);
                    }

                    this.modeContext.changeModeTo(4);
                    // Without a transform, text editing fixes zoom at 1.0 and disables zooming.
                    // isEditing records this, so every other branch turns zooming back on when it
                    // leaves.
                    if (!this.applyTransform) {
                        this.setMinZoom(1.0F);
                        this.zoomTo(1.0F);
                        if (this.zoomEnabled) {
                            this.isEditing = true;
                            this.setZoomEnable(false);
                        }
                    }
                } else if (modeType == 5) {
                    this.fillColorMode = true;
                    if (this.isEditing) {
                        this.setZoomEnable(true);
                        this.isEditing = false;
                    }

                    if (this.modeContext.getMode() == 1 && this.penSettingInfo != null) {
                        this.applyPenSetting(this.penSettingInfo);
                    }

                    if (!this.applyTransform) {
                        int prevMode = this.modeContext.getMode();
                        this.modeContext.changeModeTo(5);
                        if (prevMode == 4) {
                            this.updateZoomForSize(this.getWidth(), this.getHeight());
                        }
                    } else {
                        this.modeContext.changeModeTo(5);
                    }
                } else if (modeType == 6) {
                    if (this.isEditing) {
                        this.setZoomEnable(true);
                        this.isEditing = false;
                    }

                    if (this.modeContext.getMode() == 1 && this.penSettingInfo != null) {
                        this.lastPenType = this.penSettingInfo.getPenType();
                    }

                    if (!this.applyTransform) {
                        int prevMode = this.modeContext.getMode();
                        this.modeContext.changeModeTo(6);
                        if (prevMode == 4) {
                            this.updateZoomForSize(this.getWidth(), this.getHeight());
                        }
                    } else {
                        this.modeContext.changeModeTo(6);
                    }
                }
            } else {
                if (this.isEditing) {
                    this.setZoomEnable(true);
                    this.isEditing = false;
                }

                this.setEraserEnabled(false);
                int prevMode = this.modeContext.getMode();
                // Pen type 7 picks mode 7 instead of mode 1. penSettingInfo must be set before
                // this branch runs, because it is read without a null check.
                if (this.penSettingInfo.getPenType() == 7) {
                    this.modeContext.changeModeTo(7);
                } else {
                    this.modeContext.changeModeTo(1);
                }

                if (prevMode == 4 && !this.applyTransform) {
                    this.updateZoomForSize(this.getWidth(), this.getHeight());
                }

                // Modes 1 and 7 are both reported as 1, even when the context actually went to
                // mode 7.
                modeType = 1;
            }

            // Posted for every call that gets past the guard, even when no branch switched modes:
            // an unknown mode number like 8 changes nothing but is still announced. The early
            // returns for modes 3 and 4 post nothing.
            this.modeContext.mEventBusManager.post(this.modeContext.mEventBusManager.new ModeChangedEvent(modeType));
        }

    }

    private void applyModeChange(int targetMode, boolean force) {
        // force skips the null and same-mode checks. Unlike changeModeTo, this does not wait for
        // the job thread, check resources or post ModeChangedEvent.
        if (force || this.modeContext != null && this.modeContext.mMode != null && this.modeContext.getMode() != targetMode) {
            if (this.getDropperMode()) {
                this.setDropperMode(false);
            }

            if (targetMode == 1) {
                this.setEraserEnabled(false);
                // A forced switch to pen goes to mode 7, not mode 1.
                if (force) {
                    this.modeContext.changeModeTo(7);
                } else {
                    this.modeContext.changeModeTo(1);
                }
            } else if (targetMode == 2) {
                if (this.modeContext.getMode() == 1 && this.penSettingInfo != null && this.penSettingInfo.getPenType() != 4) {
                    this.lastPenType = this.penSettingInfo.getPenType();
                }

                this.setEraserEnabled(true);
                this.modeContext.changeModeTo(2);
            } else if (targetMode == 3) {
                // Here selection is refused when objects are disabled, not by image count as in
                // changeModeTo.
                if (this.modeContext.mSetting.isObjectDisabled()) {
                    return;
                }

                if (this.modeContext.getMode() == 1 && this.penSettingInfo != null) {
                    this.applyPenSetting(this.penSettingInfo);
                }

                this.modeContext.changeModeTo(3);
            } else if (targetMode == 4) {
                if (this.modeContext.mSetting.isObjectDisabled()) {
                    return;
                }

                if (this.settingView != null) {
                    this.settingView.closeView();
                }

                if (this.modeContext.getMode() == 1 && this.penSettingInfo != null) {
                    this.lastPenType = this.penSettingInfo.getPenType();
                }

                this.modeContext.changeModeTo(4);
            } else if (targetMode == 5) {
                if (this.modeContext.getMode() == 1 && this.penSettingInfo != null) {
                    this.lastPenType = this.penSettingInfo.getPenType();
                }

                this.modeContext.changeModeTo(5);
            } else if (targetMode == 6) {
                if (this.modeContext.getMode() == 1 && this.penSettingInfo != null) {
                    this.lastPenType = this.penSettingInfo.getPenType();
                }

                this.modeContext.changeModeTo(6);
            }
        }

    }

    ModeContext getModeContext() {
        return this.modeContext;
    }

    /**
     * The matrix is kept by reference, so later changes by the caller also change scrollMatrix.
     */
    void setMatrix2(Matrix matrix) {
        this.modeContext.applyMatrix(matrix);
        this.modeContext.mEventBusManager.post(this.modeContext.mEventBusManager.new OnMatrixChanged(matrix));
        this.invalidate();
        this.scrollMatrix = matrix;
    }

    /**
     * Sides 1 to 4 set their flag and offset; other values are ignored. Sides 3 and 4 store the
     * negated value, so an offset of 12 on side 3 gives offsetRight -12.
     */
    void setEdgeOffset(int side, float offset) {
        if (this.edgeOffsetEnabled) {
            if (side == 1) {
                this.isHovering = true;
                this.leftGlowSpeed = offset;
            } else if (side == 2) {
                this.isHoverScrolling = true;
                this.offsetTop = offset;
            } else if (side == 3) {
                this.isHoverScrollEnabled = true;
                this.offsetRight = -offset;
            } else if (side == 4) {
                this.bottomEdgeHit = true;
                this.bottomGlowSpeed = -offset;
            }
        }

    }

    public void setOnHistoryChangeListener(OnHistoryChangeListener historyChangeListener) {
        this.modeContext.mHistoryChangeListener = historyChangeListener;
    }

    public boolean isUndoable() {
        return this.modeContext.isUndoable();
    }

    public boolean isRedoable() {
        return this.modeContext.isRedoable();
    }

    public boolean undo() {
        // A null setting counts as history-supported. Returns false only without a context, with
        // history disabled, or with nothing to undo.
        if (this.modeContext != null && (this.modeContext.mSetting == null || this.modeContext.mSetting.mHistoricalOperationSupport)) {
            if (!this.modeContext.isUndoable()) {
                return false;
            } else {
                // In async, non-blocking mode the undo is only queued, so true is returned before
                // it takes effect.
                if (this.modeContext.mThreadGroup.isAsync() && this.modeContext.mSetting != null && !this.modeContext.mSetting.isBlockingMode()) {
                    this.modeContext.mThreadGroup.jobThread.requestUndo();
                } else {
                    this.modeContext.undo();
                }

                // The undone step may have changed text settings shown in the open text box.
                if (this.isShowTextBox()) {
                    this.restoreTextSettingInfo();
                }

                return true;
            }
        } else {
            return false;
        }
    }

    public boolean redo() {
        if (this.modeContext != null && (this.modeContext.mSetting == null || this.modeContext.mSetting.mHistoricalOperationSupport)) {
            if (!this.modeContext.isRedoable()) {
                return false;
            } else {
                // In async, non-blocking mode the redo is only queued, so true is returned before
                // it takes effect.
                if (this.modeContext.mThreadGroup.isAsync() && this.modeContext.mSetting != null && !this.modeContext.mSetting.isBlockingMode()) {
                    this.modeContext.mThreadGroup.jobThread.requestRedo();
                } else {
                    this.modeContext.redo();
                }

                if (this.isShowTextBox()) {
                    this.restoreTextSettingInfo();
                }

                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Null is ignored. Labels, pen, text and fill settings, and drawables are taken from the view.
     * Drawables and the dropper view are created only once.
     */
    public void setSettingView(SettingView view) {
        if (view != null) {
            this.settingView = view;
            this.fontDirectory = this.settingView.fontDirectory;
            this.closeButtonText = this.settingView.getCloseText();
            this.dropperColorLabel = this.settingView.getDropperColorText();
            if (this.dropperView == null) {
                this.addDropperSettingView2(this.dropperParent);
            }

            this.settingView.updateLayout(this.isPortrait(), true);
            if (this.penSettingInfo == null) {
                this.penSettingInfo = new PenSettingInfo(this.getContext());
                if (this.penSettingInfo != null) {
                    this.penSettingInfo.setModeContext(this.modeContext);
                }
            } else {
                this.penSettingInfo.setModeContext(this.modeContext);
            }

            if (this.textSettingInfo2 == null) {
                this.textSettingInfo2 = new TextSettingInfo(this.getContext());
                if (this.textSettingInfo2 != null) {
                    this.textSettingInfo2.setModeContext(this.modeContext);
                }
            } else {
                this.textSettingInfo2.setModeContext(this.modeContext);
            }

            if (this.isMultiSelect) {
                this.textSettingInfo2.setTextSize(this.handleSize);
            }

            this.settingView.setCanvasView(this);
            if (this.textEditor != null) {
                this.textEditor.setHint(this.settingView.getTextHint());
            }

            this.deleteButtonText = this.settingView.getDeleteText();
            SelectMode selectMode = this.modeContext.getSelectMode();
            if (selectMode != null) {
                selectMode.setFirstMenuLabel(this.settingView.getFirstMenuLabel());
                selectMode.setSecondMenuLabel(this.settingView.getSecondMenuLabel());
                selectMode.setThirdMenuLabel(this.settingView.getThirdMenuLabel());
            }

            this.isSettingShown = false;
            this.isMoving = false;
            this.dropperActive = false;
            // With bindSettings, settings are loaded from the view's source. Pen settings are
            // skipped when objects support only pen input.
            if (this.bindSettings) {
                this.settingProvider = new PenSettingsStore(this.settingView.getSettingSource());
                this.applyFillingSettings();
                this.applyTextSettings();
                if (!this.getObjectSupportPenOnly()) {
                    this.applyPenSettings2();
                }

                if (this.settingView.penSettingLayout != null) {
                    if (this.settingView.penTypeView != null) {
                        // Pen type 5 sets the first state flag and type 7 the second; any other
                        // type clears both.
                        if (this.penSettingInfo.getPenType() == 5) {
                            this.settingView.penTypeView.setPenTypeState(true, false);
                        } else if (this.penSettingInfo.getPenType() == 7) {
                            this.settingView.penTypeView.setPenTypeState(false, true);
                        } else {
                            this.settingView.penTypeView.setPenTypeState(false, false);
                        }
                    }

                    // Re-posts the current pen values so listeners match the newly bound settings.
                    this.modeContext.mEventBusManager.post(this.modeContext.mEventBusManager.new OnPenTypeChanged(this.penSettingInfo.getPenType()));
                    this.modeContext.mEventBusManager.post(this.modeContext.mEventBusManager.new OnPenColorChanged(this.penSettingInfo.getPenColor()));
                    this.modeContext.mEventBusManager.post(this.modeContext.mEventBusManager.new OnPenWidthChanged(this.penSettingInfo.getPenWidth()));
                    this.modeContext.mEventBusManager.post(this.modeContext.mEventBusManager.new OnPenAlphaChanged(this.penSettingInfo.getPenAlpha()));
                }
            } else {
                this.settingView.currentSettingLayout = this.settingView.penSettingLayout;
            }

            if (this.cornerDrawableTopLeft == null) {
                // One glow image is rotated 270, 0, 90 and 180 degrees for the four drawables.
                this.cornerDrawableTopLeft = this.loadGlowDrawable(this.context, "/tw_overscroll_glow_holo.png", 270.0F);
            }

            if (this.cornerDrawableTopRight == null) {
                this.cornerDrawableTopRight = this.loadGlowDrawable(this.context, "/tw_overscroll_glow_holo.png", 0.0F);
            }

            if (this.cornerDrawableBottomLeft == null) {
                this.cornerDrawableBottomLeft = this.loadGlowDrawable(this.context, "/tw_overscroll_glow_holo.png", 90.0F);
            }

            if (this.bottomGlow == null) {
                this.bottomGlow = this.loadGlowDrawable(this.context, "/tw_overscroll_glow_holo.png", 180.0F);
            }

            if (this.horizontalScrollbar == null) {
                this.horizontalScrollbar = this.loadGlowDrawable(this.context, "/snote_scroll_h.9.png", 0.0F);
            }

            if (this.horizontalScrollDrawable == null) {
                this.horizontalScrollDrawable = this.loadGlowDrawable(this.context, "/snote_scroll_press_h.9.png", 0.0F);
            }

            if (this.horizontalScrollPressedDrawable == null) {
                this.horizontalScrollPressedDrawable = this.loadGlowDrawable(this.context, "/snote_scroll_v.9.png", 0.0F);
            }

            if (this.iconDrawable4 == null) {
                this.iconDrawable4 = this.loadGlowDrawable(this.context, "/snote_scroll_press_v.9.png", 0.0F);
            }

            this.activeScrollDrawable = this.horizontalScrollbar;
            this.activeScrollPressedDrawable = this.horizontalScrollPressedDrawable;
        }

    }

    void updateStrokeWidth(int penType, int eraserType) {
        if (this.modeContext != null && this.modeContext.mSetting != null && this.penSettingInfo != null) {
            this.modeContext.mSetting.setStrokeWidth(this.penSettingInfo.getPenWidth());
        }
    }

    void setPenMode2(int penType) {
        this.applyStrokeType(penType);
    }

    void updateStrokeColor(int penType, int eraserType) {
        if (this.modeContext != null && this.modeContext.mSetting != null && this.penSettingInfo != null) {
            this.modeContext.mSetting.setStrokeColor(this.penSettingInfo.getPenAlphaColor());
        }
    }

    void updateStrokeColorFromPen(int penType, int eraserType) {
        if (this.modeContext != null && this.modeContext.mSetting != null && this.penSettingInfo != null) {
            this.modeContext.mSetting.setStrokeColor(this.penSettingInfo.getPenAlphaColor());
        }
    }

    void updateEraserWidth(int eraserType) {
        // Applies only in eraser mode, because pen and eraser share the same stroke width setting.
        if (this.modeContext != null && this.modeContext.mSetting != null && this.penSettingInfo != null && this.modeContext.getMode() == 2) {
            this.modeContext.mSetting.setStrokeWidth(this.penSettingInfo.getEraserWidth());
        }
    }

    void updateFillingColor(int fillingColor) {
        if (this.modeContext != null && this.modeContext.mSetting != null && this.fillingSettingInfo != null) {
            this.modeContext.mSetting.setFillingColor(this.fillingSettingInfo.getFillingColor());
        }
    }

    void updateTextType(int textType) {
        if (this.modeContext != null) {
            // The text box is created on demand so a type change works before text mode was ever
            // entered.
            if (this.textEditor == null) {
                this.initTextBox();
            }

            if (this.modeContext.mSetting != null && this.textSettingInfo2 != null) {
                this.modeContext.mSetting.setTextType(this.textSettingInfo2.getTextType());
                // A one-shot: the text style is applied once after the dropper, then the flag is
                // cleared.
                if (this.isDropperOpen) {
                    this.applyTextStyle(this.textSettingInfo2.getTextType());
                    this.isDropperOpen = false;
                }
            }

        }
    }

    /**
     * Keeps one fixed forwarding listener whose target can be swapped. Events are reported as not
     * handled while no target is set.
     */
    static class HoverListenerHolder {
        public View.OnHoverListener hoverListener;
        // Forwards hover events to whichever listener is currently set.
        public View.OnHoverListener forwardingListener = new View.OnHoverListener() {
            @Override
            public boolean onHover(View v, MotionEvent event) {
                return HoverListenerHolder.this.hoverListener != null ? HoverListenerHolder.this.hoverListener.onHover(v, event) : false;
            }
        };

        public void setHoverListener(View.OnHoverListener listener) {
            this.hoverListener = listener;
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
        BOTTOM_RIGHT
    }
}

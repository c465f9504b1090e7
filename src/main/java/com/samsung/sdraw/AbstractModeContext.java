package com.samsung.sdraw;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * What the stage, sprites, commands and threads of one canvas share: its settings, stage, event
 * bus, work units, sprite factory, current mode, the view it draws into, and the scene-to-view
 * matrix (with its inverse).
 */
abstract class AbstractModeContext {
    static final Matrix IDENTITY_MATRIX = new Matrix();

    Setting mSetting;
    Stage mStage;
    SystemThreadGroup mThreadGroup;
    EventBusManager mEventBusManager;
    SpriteFactory mFactory;
    AbstractMode mMode;
    MotionEventSensor mMotionEventSensor;
    View mView;
    /** Scene to view. */
    Matrix matrix = new Matrix();
    Matrix inverseMatrix = new Matrix();
    /** Extra transform applied to the whole screen image (identity unless the host sets one). */
    Matrix totalMatrix = new Matrix();
    CanvasView.OnHistoryChangeListener mHistoryChangeListener;
    protected ScreenUpdater screenUpdater;
    private boolean bUpdateScreen = true;
    /** The stage's sprites and their corners, kept by serializeContext for a later restore. */
    private List<AbstractSprite> serializedSprites;
    private List<PointF[]> serializedPoints;

    boolean isBUpdateScreen() {
        return bUpdateScreen;
    }

    void setBUpdateScreen(boolean update) {
        bUpdateScreen = update;
    }

    void invalidate() {
        if (screenUpdater != null && mSetting != null) {
            screenUpdater.invalidate();
        } else if (mView != null) {
            mView.postInvalidate();
        }
    }

    void invalidate(RectF rect) {
        if (rect == null || rect.isEmpty()) {
            invalidate();
        } else if (screenUpdater != null) {
            screenUpdater.invalidateRect(rect);
        } else if (mView != null) {
            mView.postInvalidate();
        }
    }

    void invalidate(Rect rect) {
        invalidate(rect == null ? null : new RectF(rect));
    }

    void invalidate(PointF p) {
        invalidate(new RectF(p.x - 1, p.y - 1, p.x + 1, p.y + 1));
    }

    void onDraw(Canvas canvas) {
        if (screenUpdater != null) {
            screenUpdater.onDraw2(canvas);
        }
    }

    void undo() {
        if (mStage != null && mStage.isUndoable()) {
            mStage.undo();
            notifyHistory();
        }
    }

    void redo() {
        if (mStage != null && mStage.isRedoable()) {
            mStage.redo();
            notifyHistory();
        }
    }

    boolean isUndoable() {
        return mStage != null && mStage.isUndoable();
    }

    boolean isRedoable() {
        return mStage != null && mStage.isRedoable();
    }

    protected void notifyHistory() {
        if (mEventBusManager != null) {
            mEventBusManager.post(mEventBusManager.new HistoryChangeEvent(isUndoable(), isRedoable()));
        }
    }

    /** Forgets any earlier snapshot. */
    void initializeSerializeData() {
        serializedSprites = null;
        serializedPoints = null;
    }

    void deleteSerializedFile() {
        initializeSerializeData();
    }

    /**
     * Keeps the stage's current sprites and their corners, so deserializeContext can put the stage
     * back as it is now. The snapshot is held in memory either way.
     */
    void serializeContext(boolean inMemory) {
        serializedSprites = new ArrayList<AbstractSprite>(mStage.getSprites());
        serializedPoints = new ArrayList<PointF[]>();
        for (AbstractSprite s : serializedSprites) {
            serializedPoints.add(s.points != null && s.points[0] != null ? s.getPoints() : null);
        }
    }

    /** Puts back the sprites serializeContext kept; false when there is no snapshot. */
    boolean deserializeContext(boolean inMemory) {
        if (serializedSprites == null) {
            return false;
        }
        LinkedList<AbstractSprite> sprites = mStage.getSprites();
        sprites.clear();
        for (int i = 0; i < serializedSprites.size(); i++) {
            AbstractSprite s = serializedSprites.get(i);
            PointF[] pts = serializedPoints.get(i);
            if (pts != null) {
                s.resizeTo(pts);
            }
            s.setVisible(true);
            sprites.add(s);
        }
        mStage.renderAllSprites(null);
        invalidate();
        return true;
    }

    /** Takes every sprite off the stage. */
    abstract void clearAll();
}

package com.samsung.sdraw;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.MotionEvent;

import java.io.File;

/**
 * The mode context of one CanvasView: it owns the settings, stage, event bus and work units,
 * switches between the modes (1 pen, 2 eraser, 3 select, 4 text, 5 fill, 6 image fill, 7
 * beautify pen), hands touches to the current mode and keeps the zoom and pan matrix.
 */
class ModeContext extends AbstractModeContext {
    private final PenMode penMode = new PenMode(false);
    private final PenMode eraserMode = new PenMode(true);
    private final SelectMode selectMode = new SelectMode();
    private final TextMode textMode;
    private final FillMode fillMode = new FillMode(CanvasView.FILLING_MODE);
    private final FillMode imageFillMode = new FillMode(CanvasView.IMAGE_FILLING_MODE);
    private final StrokeMode strokeMode = new StrokeMode();
    private int mode = CanvasView.PEN_MODE;
    private int previousMode = CanvasView.PEN_MODE;
    private float zoom = 1f;
    private float panX, panY;
    private boolean offscreenMode;
    private boolean cursorVisible;
    /** Builds the pen previews the setting view shows. */
    PenSpriteBuilder penSpriteBuilder;

    ModeContext(CanvasView view) {
        mView = view;
        Context context = view.getContext();
        mSetting = new Setting();
        int w = Math.max(1, view.getWidth());
        int h = Math.max(1, view.getHeight());
        mSetting.setCanvasRect(new Rect(0, 0, w, h));
        mSetting.setScreenRect(new Rect(0, 0, w, h));
        File cache = new File(context.getCacheDir(), "sdraw");
        FileUtil.makeDirectory(cache);
        mSetting.setCacheDirectory(cache.getAbsolutePath());
        mEventBusManager = new EventBusManager();
        mEventBusManager.setCanvasView(view);
        mThreadGroup = new SystemThreadGroup(this, new SystemResourceMonitor());
        mMotionEventSensor = new MotionEventSensor();
        mFactory = new SpriteFactory(context);
        penSpriteBuilder = new PenSpriteBuilder(context);
        screenUpdater = new ScreenUpdater(this);
        mStage = new Stage(this);
        textMode = new TextMode(view);
        mMode = penMode;
    }

    private AbstractMode modeFor(int type) {
        switch (type) {
        case CanvasView.ERASER_MODE:
            return eraserMode;
        case CanvasView.SELECT_MODE:
            return selectMode;
        case CanvasView.TEXT_MODE:
            return textMode;
        case CanvasView.FILLING_MODE:
            return fillMode;
        case CanvasView.IMAGE_FILLING_MODE:
            return imageFillMode;
        case 7:
            return strokeMode;
        default:
            return penMode;
        }
    }

    void changeModeTo(int type) {
        if (type < 1 || type > 7 || (type == mode && mMode == modeFor(type))) {
            return;
        }
        if (mMode != null) {
            mMode.onFinishJob(this);
            mMode.onActivate(this, false);
        }
        previousMode = mode;
        mode = type;
        mMode = modeFor(type);
        mMode.onActivate(this, true);
    }

    int getMode() {
        return mode;
    }

    int getPreviousMode() {
        return previousMode;
    }

    /** The beautify pen counts as the pen to the canvas's users. */
    int toCanvasMode(int type) {
        return type == 7 ? CanvasView.PEN_MODE : type;
    }

    SelectMode getSelectMode() {
        return selectMode;
    }

    TextMode getTextMode() {
        return textMode;
    }

    PenMode getPenMode() {
        return mode == CanvasView.ERASER_MODE ? eraserMode : penMode;
    }

    StrokeMode getStrokeMode() {
        return strokeMode;
    }

    boolean onTouchEvent(MotionEvent event) {
        if (!mMotionEventSensor.isEnabled() || mMode == null) {
            return false;
        }
        return mMode.onTouchEvent(this, event);
    }

    void onLayout(Rect rect) {
        if (mSetting.getScreenWidth() <= 1 && rect.width() > 0 && rect.height() > 0) {
            mSetting.setScreenRect(new Rect(0, 0, rect.width(), rect.height()));
        }
    }

    void onActivate(boolean active) {
        if (mMode != null) {
            mMode.onActivate(this, active);
        }
    }

    void onFinishJob() {
        if (mMode != null) {
            mMode.onFinishJob(this);
        }
    }

    void setZoom(float scale) {
        zoom = scale;
        updateMatrix();
    }

    void setZoom(int scale) {
        setZoom((float) scale);
    }

    void setPanning(int x, int y) {
        panX = x;
        panY = y;
        updateMatrix();
    }

    private void updateMatrix() {
        Matrix m = new Matrix();
        m.setScale(zoom, zoom);
        m.postTranslate(-panX, -panY);
        applyMatrix(m);
    }

    void applyMatrix(Matrix m) {
        matrix.set(m);
        if (!matrix.invert(inverseMatrix)) {
            inverseMatrix.reset();
        }
    }

    /** Resizes the object and selection layers (and the background and temporary ones) to the canvas. */
    void changeCanvasSize(Rect rect) {
        int w = Math.max(1, rect.width());
        int h = Math.max(1, rect.height());
        mSetting.setCanvasRect(new Rect(rect.left, rect.top, rect.left + w, rect.top + h));
        mStage.resizeLayer(0, w, h);
        mStage.resizeLayer(1, w, h);
        if (mStage.getBackgroundId() > 0) {
            mStage.resizeLayer(mStage.getBackgroundId(), w, h);
        }
        if (mStage.getTemporaryId() > 0) {
            mStage.resizeLayer(mStage.getTemporaryId(), w, h);
        }
        mStage.renderAllSprites(null);
    }

    void changeScreenSize(Rect rect) {
        mSetting.setScreenRect(new Rect(0, 0, Math.max(1, rect.width()), Math.max(1, rect.height())));
    }

    void useLimitedScreen(Rect rect) {
        changeScreenSize(rect);
    }

    /** Removes every sprite and the history, with no undo. */
    void clear() {
        mStage.clearStage(false);
        invalidate();
        notifyHistory();
    }

    /** Takes every sprite off the stage; a ResourceCommand recorded before brings them back. */
    @Override
    void clearAll() {
        mStage.clearAllStage();
        mStage.getSprites().clear();
        invalidate();
        notifyHistory();
    }

    void dispose() {
        onFinishJob();
        mThreadGroup.dispose();
        screenUpdater.cleanUp();
        mStage.dispose();
    }

    void drawBackgroundTheme() {
        mStage.drawBackgroundTheme();
        invalidate();
    }

    void removeCurrentStrokeSpriteForce() {
        getPenMode().cancel(this);
    }

    void setInputMethod(StrokeSprite.InputMethod method) {
        mSetting.setStrokeInput(method);
    }

    void setOffscreenMode(boolean offscreen) {
        offscreenMode = offscreen;
    }

    void setCursorVisible(boolean visible) {
        cursorVisible = visible;
    }
}

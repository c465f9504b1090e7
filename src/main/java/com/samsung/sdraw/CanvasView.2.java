package com.samsung.sdraw;

import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.StatFs;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

public class CanvasView extends View implements TextBoxHost, TextBoxCallbacks {
    /**
     * canvas rect
     */
    private Rect canvasRect;

    // rotation flag
    private boolean wasLandscape;

    // Gesture Controller
    private ZoomPanController zoomController;

    private boolean isMenuOpen = false;

    // text mode of the mode context
    private TextMode resizeHandler;

    // internal modeContext instance
    ModeContext modeContext;

    // pen setting information
    PenSettingInfo penSettingInfo;

    // Text Setting Information
    TextSettingInfo textSettingInfo;

    // second Text Setting Information
    private TextSettingInfo textSettingInfo2;

    // Filling Setting Information
    FillingSettingInfo fillingSettingInfo;

    // canvas create flag
    private boolean canvasCreated;

    // id passed to the settings (hash code of this view)
    private int lastTouchAction;

    // custom resize flag
    private boolean customResize;

    // pending canvas/screen/image custom size flag
    private boolean pendingSize;

    // pending canvas/screen/image custom width
    private int pendingWidth;

    // pending canvas/screen/image custom height
    private int pendingHeight;

    // zoom factor default value
    private float defaultMinZoom = 1.0F;

    // use defaultMinZoom as the minimum zoom
    private boolean isDrawingStarted = false;

    // OS specific value, set in applyOsSpecificSettings()
    private int eraserMask;

    // OS specific value, set in applyOsSpecificSettings()
    private int memoryReserve;

    private boolean applyTransform = true;

    /**
     * This default is replaced by the settings' canvas rect in setupCanvas.
     */
    private RectF canvasBounds = new RectF(0.0F, 0.0F, 800.0F, 480.0F);

    // edge and corner positions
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

    private LongPressHandler eventHandler;

    static class HoverListenerHolder {
        public View.OnHoverListener hoverListener;
        /**
         * The default listener forwards to whichever listener is currently set, so it can be
         * swapped without registering again. With no listener set it returns false.
         */
        public View.OnHoverListener defaultHoverListener = new View.OnHoverListener() {
            @Override
            public boolean onHover(View possibleTouchedView, MotionEvent hoverEvent) {
                return hoverListener != null ? hoverListener.onHover(possibleTouchedView, hoverEvent) : false;
            }
        };

        public void setHoverListener(View.OnHoverListener hoverListener) {
            this.hoverListener = hoverListener;
        }
    }

    private HoverListenerHolder hoverDelegate;

    private View.OnHoverListener hoverListener = null;

    // setting view
    private SettingView settingView;

    int previousMode = 1;

    private boolean isInitialized = false;

    private Rect portraitBounds = new Rect(0, 0, 0, 0);
    private Rect landscapeBounds = new Rect(0, 0, 0, 0);
    private boolean fixedZoom = false;

    /**
     * long press listener
     */
    OnLongPressListener longPressListener;

    /**
     * @brief call finish listener
     */
    OnInitializeFinishListener onInitializeFinishListener;

    /**
     * @brief call orientation changed listener
     */
    OnOrientationChangedListener orientationListener;

    private static int[] intBuffer;
    boolean isMoving = false;
    boolean dropperActive = false;
    boolean isScaling = false;
    private int touchState;
    private TextEditor textEditor;
    boolean isHandleVisible = false;
    private boolean autoSave = true;
    private boolean hoverScrollEnabled = false;
    private float pendingZoom = 1.0F;
    private boolean backgroundPending = false;
    private View dropperView;
    private RectF clipRect = null;
    private RectF dirtyRect = null;
        private Drawable iconDrawable1;
        private Drawable iconDrawable2;
        private Drawable iconDrawable5;
        private Drawable iconDrawable4;
        private Drawable activeScrollDrawable;
        private Drawable activeScrollPressedDrawable;
    private int gestureState = 0;

    @Override
    protected void onDetachedFromWindow() {
        modeContext.mSetting.removeCacheFiles();
        // available storage in MB
        long availableStorage = 0;
        // Free space in MB is available blocks times block size, divided by 1 MiB. For example,
        // 10000 blocks of 4096 bytes is 40960000 bytes, which gives 39 MB. State is saved only
        // above 30 MB and only when autoSave is on.
        StatFs stat = new StatFs("/mnt/sdcard");
        long blocks = stat.getAvailableBlocks();
        long availSize = blocks * stat.getBlockSize();
        availableStorage = availSize / (1024 * 1024);
        if (availableStorage > 30 && autoSave) {
            saveCanvasState();
        }

        // dispose() runs after the save, so the save still reads live objects.
        dispose();

        textEditor = null;

        // This flag is what makes the next attach rebuild the view. With 30 MB or less, a later
        // attach does nothing.
        if (availableStorage > 30) {
            isHandleVisible = true;
        }
        if (settingView != null) {
            settingView.onCanvasDetached();
        }
        super.onDetachedFromWindow();
    }

    private boolean attachPending = false;

    @Override
    protected void onAttachedToWindow() {
        // Everything here, including super.onAttachedToWindow, runs only after a detach that set
        // isHandleVisible.
        if (isHandleVisible) {
            initialize();

            setupCanvas();

            if (autoSave) {
                restoreCanvasState();
            }

            // The history state is published after restore, so undo/redo listeners match the
            // restored stage.
            if (modeContext != null) {
                modeContext.mEventBusManager.post(modeContext.mEventBusManager.new HistoryChangeEvent(
                        modeContext.mStage.isUndoable(), modeContext.mStage.isRedoable()));
            }

            isHandleVisible = false;
            attachPending = false;

            super.onAttachedToWindow();
        }
    }

    // method apply OS Specific setting
    private void applyOsSpecificSettings() {
        // Only release prefixes "2.3", "3" and "4" are handled. Any other version leaves
        // eraserMask and memoryReserve at 0 and keeps the current applyTransform.
        String osVersion = Build.VERSION.RELEASE;
        // Android 2.3
        if (osVersion.startsWith("2.3")) {
            eraserMask = 1024;
            memoryReserve = 512;
            applyTransform = false;
            modeContext.mSetting.setTextZoomRotateMode(false);
        } else {
            // Android 3.x
            if (osVersion.startsWith("3")) {
                eraserMask = 67108864;
                memoryReserve = 33554432;
                applyTransform = true;
                modeContext.mSetting.setTextZoomRotateMode(true);
            } else {
                // Android 4.x
                if (osVersion.startsWith("4")) {
                    eraserMask = 4;
                    memoryReserve = 2;
                    applyTransform = true;
                    modeContext.mSetting.setTextZoomRotateMode(true);
                }
            }
        }
    }

    /**
     * method for canvas view initialize
     */
    private void initialize() {
        canvasCreated = false;
        // The hash code is used as this view's owner id in the settings.
        lastTouchAction = hashCode();

        // main modecontext
        modeContext = new ModeContext(this);
        modeContext.mSetting.setOwnerId(lastTouchAction);

        penSettingInfo = new PenSettingInfo(getContext());
        // pen setting information
        if (penSettingInfo != null) {
            penSettingInfo.setModeContext(modeContext);
        }

        // Text Setting Information
        textSettingInfo = new TextSettingInfo(getContext());
        textSettingInfo2 = new TextSettingInfo(getContext());
        if (textSettingInfo != null) {
            textSettingInfo.setModeContext(modeContext);
        }
        // Filling Setting Information
        fillingSettingInfo = new FillingSettingInfo(getContext());
        if (fillingSettingInfo != null) {
            fillingSettingInfo.setModeContext(modeContext);
        }

        // event handler initialize
        eventHandler = new LongPressHandler();
        setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View possibeTouchedView) {
                return false;
            }
        });

        // This must run after modeContext is created, because it writes to modeContext.mSetting.
        applyOsSpecificSettings();

        String osVersion = Build.VERSION.RELEASE;
        // The hover delegate is created only on release "4" versions and only once.
        if (hoverDelegate == null && osVersion.startsWith("4")) {
            hoverDelegate = new HoverListenerHolder();
        }
    }

    /**
     * setup canvas
     */
    private void setupCanvas() {
        // If resizing runs out of memory, an event is posted and setup stops. canvasBounds, zoom
        // and the zoom controller then keep their previous values.
        try {
            // set external size
            modeContext.changeCanvasSize(canvasRect);
            modeContext.changeScreenSize(canvasRect);
        } catch (OutOfMemoryError e) {
            // OOM EXCEPTION
            modeContext.mEventBusManager.post(modeContext.mEventBusManager.new OutOfMemoryEvent());
            return;
        }
        // The bounds are read only after the size change, so they reflect the new canvas rect.
        canvasBounds = new RectF(modeContext.mSetting.getReadOnlyCanvasRect());

        // reset values
        modeContext.setZoom(1.0f);
        modeContext.setPanning(0, 0);

        modeContext.onActivate(true);
        zoomController = new ZoomPanController(getContext(), canvasRect, new Rect());
        if (zoomController != null) {
            zoomController.setContext(modeContext);
            zoomController.forwardTouch = isMenuOpen;
            // The cast requires the parent to be a View. Touches are forwarded to it while the
            // menu is open.
            zoomController.forwardedView = (View) getParent();
        }

        modeContext.drawBackgroundTheme();
        resizeHandler = modeContext.getTextMode();
    }

    void setMeasuredSize(int width, int height) {
        setMeasuredDimension(width, height);
    }

    // device rotation
    private int orientation = 0;

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // orientation starts at 0, so the first configuration change always finishes the current
        // mode's job.
        if (orientation != newConfig.orientation) {
            // config changed
            if (modeContext != null && modeContext.mMode != null) {
                modeContext.mMode.onFinishJob(modeContext);
            }
        }

        orientation = newConfig.orientation;
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Zero-size layouts are ignored, so the size and zoom sums below never divide by a zero
        // extent.
        if (r - l <= 0 || b - t <= 0) {
            return;
        }
        if (changed) {
            if (customResize && wasLandscape != isPortrait() && modeContext != null
                    && modeContext.getMode() == 4) {
                hideImm();
            }
            if (zoomController != null) {
                zoomController
                        .onLayout(changed, l - getPaddingLeft(), t - getPaddingTop(), r - getPaddingRight(),
                                b - getPaddingBottom());
            }

            if (modeContext != null) {
                Rect rect = new Rect(l, t, r, b);
                modeContext.onLayout(rect);
            }

            if (!customResize) {
                // A pending custom size is applied once and then cleared. Otherwise the canvas
                // takes the laid-out size.
                if (pendingSize) {
                    pendingSize = false;
                    setCanvasSize(pendingWidth, pendingHeight);
                }
                else {
                    setCanvasSize(r - l, b - t);
                }

                // When isPortrait() is true the size is stored in landscapeBounds, otherwise in
                // portraitBounds. updateZoomForSize picks from the same pair using isInitialized.
                isInitialized = isPortrait();
                if (isInitialized) {
                    landscapeBounds = new Rect(0, 0, r - l, b - t);
                } else {
                    portraitBounds = new Rect(0, 0, r - l, b - t);
                }

                if (isDrawingStarted) {
                    setMinZoom(defaultMinZoom);
                    zoomTo(defaultMinZoom);
                }
                else {
                    setMinZoom(1.0f);
                    zoomTo(1.0f);
                }

                wasLandscape = isPortrait();
                attachEventBus();

                if (modeContext != null && modeContext.mEventBusManager != null) {
                    modeContext.mEventBusManager.initializeFinishEvent();
                }

                // only created on Android 4
                if (hoverDelegate != null && hoverListener != null) {
                    hoverDelegate.setHoverListener(hoverListener);
                }
            }
            else {
                // handle orientation event
                if (modeContext != null) {
                    if (wasLandscape != isPortrait()) {
                        if (modeContext.getMode() == 4) {
                            // In mode 4 without applyTransform, a rotation only records the
                            // orientation and keeps the current zoom.
                            if (applyTransform) {
                                updateZoomForSize(r - l, b - t);
                            } else {
                                wasLandscape = isPortrait();
                            }
                        } else {
                            updateZoomForSize(r - l, b - t);
                            if (modeContext.getMode() == 3 &&
                                    modeContext.getSelectMode() != null) {
                                // The select-mode relayout is delayed 100 ms so it runs after the
                                // rotated layout and zoom have taken effect.
                                postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        modeContext.getSelectMode().relayout(modeContext);
                                    }
                                }, 100);
                            }
                        }
                    }
                    else {
                        if (!fixedZoom) {
                            updateZoomForSize(r - l, b - t);
                        }
                    }

                    if (getDropperMode() && dropperView != null && dropperView.getVisibility() == View.VISIBLE) {
                        // The dropper update is posted so it runs after the current layout pass.
                        dropperView.post(new Runnable() {
                            @Override
                            public void run() {
                                updateDropperView();
                                dropperView.requestLayout();
                                dropperView.invalidate();
                            }
                        });
                    }

                    if (modeContext.mEventBusManager != null) {
                        modeContext.mEventBusManager
                                .post(modeContext.mEventBusManager.new OnOrientationChanged(isPortrait()));
                    }

                    modeContext.invalidate();
                }
            }
            if (settingView != null) {
                settingView.updateOrientation(isPortrait(), true);
            }

        }
        else {
            // When nothing changed, only a rotation with the dropper showing is handled.
            if (getDropperMode()) {
                if (wasLandscape != isPortrait()) {
                    wasLandscape = isPortrait();
                    if (dropperView != null && dropperView.getVisibility() == View.VISIBLE) {
                        dropperView.post(new Runnable() {
                            @Override
                            public void run() {
                                updateDropperView();
                                dropperView.requestLayout();
                                dropperView.invalidate();
                            }
                        });
                    }
                }
            }

        }
    }

    private void updateZoomForSize(int w, int h) {
        wasLandscape = isPortrait();
        if (!fixedZoom) {
            // hoverScrollEnabled skips exactly one rezoom and is then cleared.
            if (hoverScrollEnabled) {
                hoverScrollEnabled = false;
            } else {
                // The minimum zoom is the larger ratio of the new size to the stored bounds. For
                // example, stored 800x480 and a new size of 480x800 give max(0.6, 1.667) = 1.667.
                float minZoom = Math.max(
                        (float) w / (isInitialized ? landscapeBounds.width() : portraitBounds.width()),
                        (float) h / (isInitialized ? landscapeBounds.height() : portraitBounds.height()));
                if (isDrawingStarted) {
                    setMinZoom(defaultMinZoom);
                    zoomTo(defaultMinZoom);
                } else {
                    setMinZoom(minZoom);
                    // A pending zoom is applied once, and then reset to 1 so later resizes use
                    // minZoom.
                    if (pendingZoom != 1) {
                        zoomTo(pendingZoom);
                        pendingZoom = 1;
                    } else {
                        zoomTo(minZoom);
                    }
                }
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w <= 0 || h <= 0) {
            return;
        }
        // The canvas is created once, on the first non-zero size change. canvasRect is computed
        // only if it was not set before.
        if (!canvasCreated) {
            if (w != oldw || h != oldh) {
                if (canvasRect == null) {
                    // canvas rect from the view size minus padding
                    canvasRect = new Rect(getPaddingLeft(), getPaddingTop(), getLeft() + w - getPaddingRight(),
                            getTop() + h - getPaddingBottom());
                }

                canvasCreated = true;
                setupCanvas();

                // A background requested before the canvas existed is drawn here, after
                // setupCanvas.
                if (backgroundPending) {
                    backgroundPending = false;
                    if (modeContext != null) {
                        modeContext.drawBackgroundTheme();
                    }
                }
            }
        }

        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Precondition: getParent() must be non-null. Every caller checks it before calling.
     */
    private void setParentInterceptDisabled(boolean f) {
        ViewParent pa = ((ViewParent) getParent().getParent());
        if (pa != null && pa instanceof CanvasScrollContainer) {
            ((CanvasScrollContainer) pa).requestDisallowInterceptTouchEvent(f);
        }
    }

    private boolean horizontalScrollDragging = false;
    private float dragStartX = 0;
    private float dragOriginX = 0;
    private float dragStartY = 0;
    private float dragOriginY = 0;

    OnCanvasMatrixChangeListener matrixChangeListener = null;
    private Matrix scrollMatrix = new Matrix();
    private boolean horizontalTrackDragging = false;
    private boolean isTextFocused = false;
    private boolean isImeActive = false;
    private boolean cornerScrollDragging = false;
    private boolean isDropperEnabled = false;
    private int alphaMin = 255;
    private int alphaMax = 255;
    private long horizontalScrollTime = 0;
    private long lastReleaseTime = 0;

    private boolean handleScrollbarTouch(MotionEvent evt) {
        boolean handled = false;

        int action = evt.getAction();
        // Scrollbar touches are handled only when the scaled canvas is larger than the view on at
        // least one axis. When it fits, every event falls through and false is returned.
        if ((canvasRect.height() * zoomController.getScale() <= getHeight())
                && (canvasRect.width() * zoomController.getScale() <= getWidth())) {
            // canvas fits in the view, no scrollbars to handle
        } else {

            // An alpha of 0 is put back to fully opaque once the canvas is scrollable and a touch
            // arrives.
            if (alphaMin == 0) {
                alphaMin = 255;
            }
            if (alphaMax == 0) {
                alphaMax = 255;
            }

            if (evt.getAction() == MotionEvent.ACTION_DOWN) {
                isDropperEnabled = true;
            } else if (evt.getAction() == MotionEvent.ACTION_UP || evt.getAction() == MotionEvent.ACTION_CANCEL) {
                isDropperEnabled = false;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }

                if (horizontalScrollDragging || isImeActive || isTextFocused || horizontalTrackDragging
                        || cornerScrollDragging) {
                    invalidate();
                }
            }

            // A MOVE that arrives after an UP or CANCEL, with no DOWN seen since, is treated as a
            // DOWN so that the hit tests below still run for it.
            if ((!isDropperEnabled) && (action == MotionEvent.ACTION_MOVE)) {
                action = MotionEvent.ACTION_DOWN;
                isDropperEnabled = true;
            }

            if ((clipRect != null) && (dirtyRect != null)) {
                RectF horizontalLargeRect = new RectF(clipRect);
                RectF verticalLargeRect = new RectF(dirtyRect);

                // These unions make the touch targets larger than the drawn thumbs. The horizontal
                // thumb grows upward by gestureState and the vertical thumb grows leftward by it.
                // For example, a clipRect of (100,460,200,470) with gestureState 20 becomes
                // (100,440,200,470). With gestureState 0 the rects keep their size.
                horizontalLargeRect.union(clipRect.right, clipRect.top - gestureState);
                verticalLargeRect.union(dirtyRect.left - gestureState, dirtyRect.bottom);

                // The horizontal thumb can be grabbed only while the scaled width is larger than
                // the view width. The vertical thumb has the same rule for height.
                if (action == MotionEvent.ACTION_DOWN && horizontalLargeRect.contains(evt.getX(), evt.getY())
                        && !(canvasRect.width() * zoomController.getScale() <= getWidth())) {

                    // Both the direct parent and the CanvasScrollContainer grandparent are stopped
                    // from intercepting, so the scroll gesture stays with this view.
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                        setParentInterceptDisabled(true);
                    }

                    // scrolling started
                    horizontalScrollDragging = true;

                    // The start point and pan origin are captured on DOWN. Each MOVE pans relative
                    // to these values, not to the previous event, so rounding does not build up.
                    dragStartX = evt.getX();
                    dragStartY = evt.getY();
                    dragOriginX = zoomController.getPanX();
                    dragOriginY = zoomController.getPanY();
                    activeScrollDrawable = iconDrawable2;
                    activeScrollPressedDrawable = iconDrawable5;

                    // invalidate handle area
                    invalidate(new Rect((int) horizontalLargeRect.left, (int) horizontalLargeRect.top,
                            (int) horizontalLargeRect.right, (int) horizontalLargeRect.bottom));
                    return true;

                }
                if (action == MotionEvent.ACTION_DOWN && verticalLargeRect.contains(evt.getX(), evt.getY())
                        && !(canvasRect.height() * zoomController.getScale() <= getHeight())) {

                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                        setParentInterceptDisabled(true);
                    }

                    // scrolling started
                    isImeActive = true;

                    dragStartX = evt.getX();
                    dragStartY = evt.getY();
                    dragOriginX = zoomController.getPanX();
                    dragOriginY = zoomController.getPanY();
                    activeScrollDrawable = iconDrawable1;
                    activeScrollPressedDrawable = iconDrawable4;

                    // invalidate handle area
                    invalidate(new Rect((int) verticalLargeRect.left, (int) verticalLargeRect.top,
                            (int) verticalLargeRect.right, (int) verticalLargeRect.bottom));
                    return true;

                }
                // end touch event
                if (action == MotionEvent.ACTION_UP) {
                    horizontalScrollDragging = false;
                    isImeActive = false;

                    activeScrollDrawable = iconDrawable1;
                    activeScrollPressedDrawable = iconDrawable5;

                }

                if (action == MotionEvent.ACTION_DOWN) {

                    // These are the track strips, each gestureState thick, and the corner square
                    // is kept out of both strips. For an 800x480 view with gestureState 20: bottom
                    // (0,460,780,480), right (780,0,800,460), corner (780,460,800,480).
                    RectF bottomLargeRect = new RectF(0, getHeight() - gestureState, getWidth() - gestureState,
                            getHeight());
                    RectF rightLargeRect = new RectF(getWidth() - gestureState, 0, getWidth(),
                            getHeight() - gestureState);
                    RectF cornerRect = new RectF(getWidth() - gestureState, getHeight() - gestureState, getWidth(),
                            getHeight());

                    // click on scroll corner
                    if (cornerRect.contains(evt.getX(), evt.getY())) {

                        if (getParent() != null) {
                            getParent().requestDisallowInterceptTouchEvent(true);
                            setParentInterceptDisabled(true);
                        }

                        // scrolling started
                        cornerScrollDragging = true;

                        dragOriginX = zoomController.getPanX();
                        dragOriginY = zoomController.getPanY();

                        // One page step is the scaled canvas size times the thumb size divided by
                        // the view size. For example, a canvas 1600 wide at scale 1 in an 800-wide
                        // view with a 400-wide thumb steps 800. A corner tap steps both axes at
                        // once.
                        dragOriginX -= (canvasRect.width() * zoomController.getScale())
                                / (getWidth() / horizontalLargeRect.width());
                        dragOriginY -= (canvasRect.height() * zoomController.getScale())
                                / (getHeight() / verticalLargeRect.height());

                        // panTo receives the negated origin, the same sign used by the thumb-drag
                        // MOVE handling below. The listener is told after every scrollbar-driven
                        // pan.
                        zoomController.panTo(-dragOriginX, -dragOriginY);
                        if (matrixChangeListener != null)
                            matrixChangeListener.onMatrixChangedByScrollbar(scrollMatrix);
                        // The horizontal bar's alpha and timestamp are reset here, and the
                        // vertical bar's alphaMin and lastReleaseTime further down, so both bars
                        // stay fully opaque after this touch.
                        alphaMax = 255;
                        horizontalScrollTime = System.currentTimeMillis();

                        alphaMin = 255;
                        lastReleaseTime = System.currentTimeMillis();

                        return true;

                    }
                    // click on scroll bar
                    else if (bottomLargeRect.contains(evt.getX(), evt.getY())) {
                        if (!horizontalLargeRect.contains(evt.getX(), evt.getY())) {

                            if (getParent() != null) {
                                getParent().requestDisallowInterceptTouchEvent(true);
                                setParentInterceptDisabled(true);
                            }

                            // scrolling started
                            horizontalTrackDragging = true;

                            dragOriginX = zoomController.getPanX();
                            dragOriginY = zoomController.getPanY();

                            // A tap right of the thumb moves one page forward and a tap left of it
                            // moves one page back.
                            if (evt.getX() > horizontalLargeRect.right) {
                                dragOriginX -= (canvasRect.width() * zoomController.getScale())
                                        / (getWidth() / horizontalLargeRect.width());
                            } else {
                                dragOriginX += (canvasRect.width() * zoomController.getScale())
                                        / (getWidth() / horizontalLargeRect.width());
                            }

                            zoomController.panTo(-dragOriginX, -dragOriginY);
                            if (matrixChangeListener != null)
                                matrixChangeListener.onMatrixChangedByScrollbar(scrollMatrix);
                            alphaMax = 255;
                            horizontalScrollTime = System.currentTimeMillis();

                            return true;
                        }
                    } else if (rightLargeRect.contains(evt.getX(), evt.getY())) {
                        if (!verticalLargeRect.contains(evt.getX(), evt.getY())) {

                            if (getParent() != null) {
                                getParent().requestDisallowInterceptTouchEvent(true);
                                setParentInterceptDisabled(true);
                            }

                            // scrolling started
                            isTextFocused = true;

                            dragOriginX = zoomController.getPanX();
                            dragOriginY = zoomController.getPanY();

                            // The test uses the thumb's top edge: a tap below that edge pages down
                            // and any other tap pages up.
                            if (evt.getY() > verticalLargeRect.top) {
                                dragOriginY -= (canvasRect.height() * zoomController.getScale())
                                        / (getHeight() / verticalLargeRect.height());
                            } else {
                                dragOriginY += (canvasRect.height() * zoomController.getScale())
                                        / (getHeight() / verticalLargeRect.height());
                            }

                            zoomController.panTo(-dragOriginX, -dragOriginY);
                            if (matrixChangeListener != null)
                                matrixChangeListener.onMatrixChangedByScrollbar(scrollMatrix);
                            alphaMin = 255;
                            lastReleaseTime = System.currentTimeMillis();

                            return true;

                        }
                    }
                }

                if (horizontalScrollDragging) {
                    // moving
                    if (action == MotionEvent.ACTION_MOVE) {

                        // control scroller movement.
                        float offsetX = evt.getX() - dragStartX;
                        // Thumb travel is mapped onto canvas travel as offset * (scaled width -
                        // view width) / (view width - thumb width - 36). For example, a canvas
                        // 1600 wide at scale 1, an 800-wide view and a 200-wide thumb give a
                        // scrollable range of 800 over a track of 564, so a 56 px drag pans about
                        // 79.4 px.
                        float valueOfMoveOffsetX = offsetX
                                * ((zoomController.getScale() * canvasRect.width()) - getWidth());
                        offsetX = valueOfMoveOffsetX
                                / (getWidth() - clipRect.width() - 36.0F);

                        zoomController.panTo(-dragOriginX + offsetX, -dragOriginY);

                        if (matrixChangeListener != null)
                            matrixChangeListener.onMatrixChangedByScrollbar(scrollMatrix);
                        alphaMax = 255;
                        horizontalScrollTime = System.currentTimeMillis();

                        // In mode 3 with an active select mode, the selection handles are moved
                        // with the pan so they stay on the selection.
                        if (getMode() == 3 && modeContext.getSelectMode() != null) {
                            updateSelectionHandles(modeContext.getSelectMode().getSelection());
                        }

                        return true;
                    } else if (action == MotionEvent.ACTION_UP) {
                        horizontalScrollDragging = false;
                        return true;
                    }
                } else if (isImeActive) {
                    if (action == MotionEvent.ACTION_MOVE) {
                        // control scroller movement.
                        float offsetY = evt.getY() - dragStartY;
                        // This is the vertical form of the same mapping, using canvas height, view
                        // height and the vertical thumb's height.
                        float valueOfMoveOffsetY = offsetY
                                * ((zoomController.getScale() * canvasRect.height()) - getHeight());
                        offsetY = valueOfMoveOffsetY
                                / (getHeight() - dirtyRect.height() - 36.0F);

                        zoomController.panTo(-dragOriginX, -dragOriginY + offsetY);

                        if (matrixChangeListener != null)
                            matrixChangeListener.onMatrixChangedByScrollbar(scrollMatrix);

                        alphaMin = 255;
                        lastReleaseTime = System.currentTimeMillis();

                        if (getMode() == 3 && modeContext.getSelectMode() != null) {
                            updateSelectionHandles(modeContext.getSelectMode().getSelection());
                        }

                        return true;

                    } else if (action == MotionEvent.ACTION_UP) {
                        isImeActive = false;
                        return true;
                    }
                } else if (cornerScrollDragging) {

                    // Corner and track taps have already paged on DOWN. Their MOVEs are only
                    // consumed until UP, so the canvas below never sees them.
                    if (action == MotionEvent.ACTION_MOVE) {
                        return true;
                    } else if (action == MotionEvent.ACTION_UP) {
                        cornerScrollDragging = false;
                        return true;
                    }

                } else if (horizontalTrackDragging) {
                    if (action == MotionEvent.ACTION_MOVE) {
                        return true;
                    } else if (action == MotionEvent.ACTION_UP) {
                        horizontalTrackDragging = false;
                        return true;
                    }

                } else if (isTextFocused) {

                    if (action == MotionEvent.ACTION_MOVE) {

                        return true;

                    } else if (action == MotionEvent.ACTION_UP) {

                        isTextFocused = false;
                        return true;

                    }
                }
            }
        }
        // Any event not consumed above returns false here.
        return handled;
    }

}

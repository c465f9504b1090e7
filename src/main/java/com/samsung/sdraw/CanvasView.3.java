package com.samsung.sdraw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import java.util.ArrayList;
import java.util.LinkedList;

public class CanvasView extends View implements TextBoxHost, TextBoxCallbacks {

    private static enum ResizeHandle {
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

    private static int[] switchMap;
    private static final int LONG_PRESS_TIMEOUT;
    private static final int TAP_TIMEOUT;

    static {
        LONG_PRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();
        TAP_TIMEOUT = ViewConfiguration.getTapTimeout();
    }

    private Rect canvasRect;
    private SettingView settingView;
    private TextSettingInfo textSettingInfo;
    private float savedStrokeWidth;
    private boolean isTextDragging;
    ModeContext modeContext;
    private CursorEditText textEditor;
    private ZoomPanController zoomController;
    private int eraserMask;
    private int memoryReserve;
    private StrokeMode eventHandler;
    private int downX;
    private int downY;
    private int alignmentType;
    private ResizeHandle activeResizeHandle;
    private View dropperView;
    TextSettingInfo textSettingInfo2;
    private Drawable activeScrollDrawable;
    private Drawable activeScrollPressedDrawable;
    OnDropperModeEnabledListener dropperModeListener;
    private boolean textSettingStored = false;
    int previousMode = 1;
    boolean isScrolling = false;
    boolean dropperActive = false;
    private boolean applyTransform = true;
    private boolean isHoverEnabled = false;
    private boolean isDirty = false;
    private boolean gestureEnded = false;
    private boolean isVisibleOnScreen = true;
    private boolean drawable = true;
    private boolean dropperMode = false;
    private boolean isHighlighted = false;
    private boolean isLocked = false;
    private boolean isRotatable = false;
    private boolean pencilStrokeSplit = false;
    private boolean isMenuOpen = false;
    private boolean ignoreMultiTouch = false;
    private boolean isDropperVisible = false;
    private boolean canvasBoundaryScroll = true;
    private boolean canvasInteractive = true;
    private int alphaMin = 255;
    private int alphaMax = 255;
    private RectF clipRect = null;
    private RectF dirtyRect = null;
    private boolean hoverFlag = false;
    OnCanvasMatrixChangeListener matrixChangeListener = null;
    private Context context;

    /**
     * Touch routing used while the dropper is active. It returns the zoom controller's result for
     * pinches and text dragging, otherwise true.
     */
    private boolean dispatchTouch(MotionEvent event){
        boolean ret = true;
        int action = event.getAction();

        if(isHighlighted) {
            if(isTextDragging) {
                if(zoomController != null)
                    ret = zoomController.onTouch2(this, event);
            }
            else if (zoomController == null || event.getPointerCount() <= 1 || modeContext.getMode() == 3) {
                if (zoomController != null && action == MotionEvent.ACTION_UP) {
                    gestureEnded = true;
                    isDirty = false;
                    if (zoomController != null)
                        zoomController.onTouch2(this, event);
                }
            }
            else {
                isScrolling = true;
                isDirty = true;
                if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
                    // A copy of the second-pointer-down event is sent as ACTION_CANCEL so the
                    // current mode drops its single-finger work before the zoom controller takes
                    // the pinch. The copy is recycled right after use.
                    MotionEvent fakeEvent = MotionEvent.obtain(event);
                    fakeEvent.setAction(MotionEvent.ACTION_CANCEL);
                    modeContext.onTouchEvent(fakeEvent);
                    fakeEvent.recycle();
                }
                ret = zoomController.onTouch2(this, event);
            }
        }else if(isTextDragging) {
            if(zoomController != null)
                ret = zoomController.onTouch2(this, event);
        }
        else if (zoomController == null || event.getPointerCount() <= 1 || modeContext.getMode() == 3 || isRotatable == true) {
            if (zoomController != null && action == MotionEvent.ACTION_UP) {
                gestureEnded = true;
                isDirty = false;
                if (zoomController != null)
                    zoomController.onTouch2(this, event);
            }
        }
        else // Multi Touch
        {
            // Drops message 1, which onTouchEvent posts on ACTION_DOWN, so a pinch never triggers
            // it.
            messageHandler.removeMessages(1);
            isScrolling = true;
            isDirty = true;
            if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
                MotionEvent fakeEvent = MotionEvent.obtain(event);
                fakeEvent.setAction(MotionEvent.ACTION_CANCEL);
                modeContext.onTouchEvent(fakeEvent);
                fakeEvent.recycle();
            }

            ret = zoomController.onTouch2(this, event);
        }

        return ret;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = true;

        if(isLocked)
            return false;

        if(modeContext == null || modeContext.mSetting == null)
            return true;

        if (canvasInteractive && canvasBoundaryScroll) {
            if (handleScrollbarTouch(event)) {
                return true;
            }
        }

        if(event.getAction() == MotionEvent.ACTION_DOWN)
        {
            PointF evPos = new PointF(event.getX(), event.getY());
            evPos = modeContext.mStage.mapToScene(evPos);
            // The down point is mapped to scene coordinates before testing canvasRect. Returning
            // false on ACTION_DOWN means this view receives no further events of that gesture.
            if(!canvasRect.contains((int)evPos.x, (int)evPos.y)) {
                return false;
            }
        }

        if(ignoreMultiTouch && event.getPointerCount() > 1 ) {
            return true;
        }

        if(dropperMode && drawable && modeContext.getMode() != 3) {
            // In dropper mode, single-pointer events other than ACTION_UP only move the dropper.
            // ACTION_UP and multi-touch fall through to dispatchTouch.
            if (event.getPointerCount() <= 1 && event.getAction() != MotionEvent.ACTION_UP) {
                updateDropperView(event, modeContext, canvasRect);
                return true;
            }
            if (this.dropperView != null) {
                this.dropperView.invalidate();
            }
            return dispatchTouch(event);
        }

        final int action = event.getAction();

        if (isHighlighted) {
            if(isTextDragging) {
                if(zoomController != null)
                    ret = zoomController.onTouch2(this, event);
            }
            else if (zoomController == null || event.getPointerCount() <= 1 || modeContext.getMode() == 3) {
                if (action == MotionEvent.ACTION_DOWN) {
                    if (getParent() != null && getParent() instanceof ViewGroup) {
                        ViewGroup parent = (ViewGroup)getParent();
                        // Stops the parent from intercepting the rest of this gesture. The empty
                        // ACTION_CANCEL with zero times then resets any gesture the parent had
                        // already started.
                        parent.requestDisallowInterceptTouchEvent(true);
                        setParentInterceptDisabled(true);

                        MotionEvent cancelParentEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0.0f,0.0f, 0);
                        parent.onTouchEvent(cancelParentEvent);
                        cancelParentEvent.recycle();
                    }
                } else if (zoomController != null && action == MotionEvent.ACTION_UP) {
                    gestureEnded = true;
                    if (zoomController != null)
                        zoomController.onTouch2(this, event);
                    // Notify the end of the matrix change
                    if (isDirty && matrixChangeListener != null) {
                        matrixChangeListener.onMatrixChangeEnd();
                    }
                    isDirty = false;

                }
            }
            else {
                isScrolling = true;
                isDirty = true;
                if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
                    MotionEvent fakeEvent = MotionEvent.obtain(event);
                    fakeEvent.setAction(MotionEvent.ACTION_CANCEL);
                    modeContext.onTouchEvent(fakeEvent);
                    fakeEvent.recycle();
                }
                ret = zoomController.onTouch2(this, event);
            }
            return ret;
        }

        if(action == MotionEvent.ACTION_DOWN) {
            if (getParent() != null && getParent() instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup)getParent();
                parent.requestDisallowInterceptTouchEvent(true);
                setParentInterceptDisabled(true);

                isDropperVisible = true;
                MotionEvent cancelParentEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0.0f,0.0f, 0);
                parent.onTouchEvent(cancelParentEvent);
                cancelParentEvent.recycle();
            }
            messageHandler.removeMessages(1);
            // Message 1 fires at downTime + TAP_TIMEOUT + 300 ms unless removed first by a pinch
            // or the next ACTION_DOWN.
            messageHandler.sendEmptyMessageAtTime(1,
                    event.getDownTime()
                            + TAP_TIMEOUT
                            + 300L);

        }else if (!isDropperVisible && action == MotionEvent.ACTION_MOVE) {
            if (getParent() != null && getParent() instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup)getParent();
                parent.requestDisallowInterceptTouchEvent(true);
                setParentInterceptDisabled(true);

                isDropperVisible = true;
                MotionEvent cancelParentEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0.0f,0.0f, 0);
                parent.onTouchEvent(cancelParentEvent);
                cancelParentEvent.recycle();
            }
        } else if(action == MotionEvent.ACTION_UP) {
            isRotatable = false;
            hoverFlag = true;
            if (getParent() != null && getParent() instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup)getParent();
                parent.requestDisallowInterceptTouchEvent(false);
                isDropperVisible = false;
            }
        }
        else if(action == MotionEvent.ACTION_CANCEL) {
            isRotatable = false;
            hoverFlag = true;
        }

        if(isTextDragging) {
            if(zoomController != null)
                ret = zoomController.onTouch2(this, event);
            return ret;
        }
        // With one pointer, mode 3, or isRotatable set, events go to the current mode. The zoom
        // controller only sees ACTION_UP so it can finish, and OnMatrixChangeEnd is posted once if
        // a pinch changed the matrix.
        if (zoomController == null || event.getPointerCount() <= 1 || modeContext.getMode() == 3 || isRotatable == true) {
            if (zoomController != null && action == MotionEvent.ACTION_UP) {
                gestureEnded = true;
                if (zoomController != null)
                    zoomController.onTouch2(this, event);
                // Notify the end of the matrix change
                if (isDirty) {
                    modeContext.mEventBusManager.post(modeContext.mEventBusManager.new OnMatrixChangeEnd());
                    invalidate();
                }
                isDirty = false;
            }
        } else // Multi Touch
        {
            messageHandler.removeMessages(1);
            isScrolling = true;
            isDirty = true;
            if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
                MotionEvent fakeEvent = MotionEvent.obtain(event);
                fakeEvent.setAction(MotionEvent.ACTION_CANCEL);
                // The synthetic cancel reaches the mode only when drawing is enabled, but the
                // pinch still goes to the zoom controller.
                if (getDrawable()) {
                    modeContext.onTouchEvent(fakeEvent);
                }
                fakeEvent.recycle();
            }
            ret = zoomController.onTouch2(this, event);
            return ret;
        }

        // Without drawing enabled, pinch zoom above still works but single-pointer input is
        // swallowed here.
        if(!drawable){
            return true;
        }

        if(event.getAction() == MotionEvent.ACTION_DOWN)
            isScrolling = false;

        if (modeContext.getMode() == 4 && !isEventOutsideRect(event)) {
            if (isShowTextBox()) {
                int px = textEditor.getRight() - 1;
                int py = textEditor.getBottom() - 1;
                float SIZE = 30;
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        boolean bX = -1 > px - SIZE && -1 < px + SIZE;
                        boolean bY = -1 > py - SIZE && -1 < py + SIZE;

                        if (bX && bY) {
                            activeResizeHandle = ResizeHandle.BOTTOM_RIGHT;
                        } else if (bX) {
                            activeResizeHandle = ResizeHandle.RIGHT;
                        } else if (bY) {
                            activeResizeHandle = ResizeHandle.BOTTOM;
                        } else {
                            activeResizeHandle = ResizeHandle.NONE;
                        }
                        if (activeResizeHandle != ResizeHandle.NONE) {
                            textEditor.cancelLongPress();
                            return true;
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        activeResizeHandle = ResizeHandle.NONE;
                        textEditor.setLongClickable(true);
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        if (activeResizeHandle != ResizeHandle.NONE) {
                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) textEditor.getLayoutParams();
                            Rect rc = new Rect(lp.leftMargin, lp.topMargin, lp.width, lp.height);
                            if (activeResizeHandle == ResizeHandle.RIGHT || activeResizeHandle == ResizeHandle.BOTTOM_RIGHT) {
                                rc.right = (int) (-1 - textEditor.getLeft());
                            }
                            if (activeResizeHandle == ResizeHandle.BOTTOM || activeResizeHandle == ResizeHandle.BOTTOM_RIGHT) {
                                rc.bottom = (int) (-1 - textEditor.getTop());
                            }
                            if (fitTextBoxToRect(rc, false)) {
                                lp.width = rc.right;
                                lp.height = rc.bottom;
                            }
                            textEditor.setLayoutParams(lp);
                            return true;
                        }
                    }
                    default:
                        break;
                }
            }
        }

        if(event.getAction() == MotionEvent.ACTION_MOVE && modeContext.getMode() != 3)
        {
            // More than 15 px from the last ACTION_DOWN position on either axis marks the gesture
            // as scrolling. downX/downY are updated further down, on ACTION_DOWN only.
            if(Math.abs((int)event.getX() - downX) > 15 || Math.abs((int)event.getY() - downY) > 15)
                isScrolling = true;
        }

        // Releases starting with "4" test the tool type of pointer 0 against the masks. All other
        // releases test the meta state instead.
        if (Build.VERSION.RELEASE.startsWith("4")) {
            // Switch to erasing while the tool reports the eraser
            if (modeContext.getMode() == 1 || modeContext.getMode() == 7) {
                // isHoverEnabled ensures the stroke width is saved only once per gesture. The
                // saved width and mode 1 are restored on ACTION_UP at the end of this method.
                if ((event.getToolType(0) & eraserMask) != 0 && isHoverEnabled == false) {
                    changeModeTo(2);
                    savedStrokeWidth = modeContext.mSetting.getStrokeWidth();
                    modeContext.mSetting.setStrokeWidth(40.0f);
                    isHoverEnabled = true;
                }
            }

            // Tablet input requires every bit of memoryReserve to be set. A partial match counts
            // as Hand.
            if ((event.getToolType(0) & memoryReserve) == memoryReserve) {
                modeContext.setInputMethod(StrokeSprite.InputMethod.Tablet);
            } else
                modeContext.setInputMethod(StrokeSprite.InputMethod.Hand);
        } else {
            // Switch to erasing while the meta state reports the eraser
            if (modeContext.getMode() == 1 || modeContext.getMode() == 7) {
                if ((event.getMetaState() & eraserMask) != 0 && isHoverEnabled == false) {
                    changeModeTo(2);
                    savedStrokeWidth = modeContext.mSetting.getStrokeWidth();
                    modeContext.mSetting.setStrokeWidth(40.0f);
                    isHoverEnabled = true;
                }
            }

            if ((event.getMetaState() & memoryReserve) == memoryReserve)
                modeContext.setInputMethod(StrokeSprite.InputMethod.Tablet);
            else
                modeContext.setInputMethod(StrokeSprite.InputMethod.Hand);
        }

        // The text hit-test runs only on ACTION_DOWN in mode 4, and only in compatible mode or
        // while the stage holds fewer text sprites than the configured maximum.
        if (modeContext.getMode() == 4 && event.getAction() == MotionEvent.ACTION_DOWN &&
                (modeContext.mSetting.isCompatibleMode() || modeContext.mSetting.getMaxTextCount() > modeContext.mStage.textSprites.size())) {
            AbstractSprite sprite = modeContext.mStage.getHittedSprite(new Class[] {TextSprite.class}, modeContext.mStage.mapToScene(new PointF(event.getX(), event.getY())));
            if (sprite != null && sprite instanceof TextSprite) {
                previousMode = modeContext.getMode();
                modeContext.onFinishJob();
                modeContext.getSelectMode().selectSprite(modeContext, sprite);
                modeContext.changeModeTo(3);
                modeContext.mEventBusManager.post(modeContext.mEventBusManager.new ModeChangedEvent(3));
                // textSettingStored limits this copy of textSettingInfo2 into textSettingInfo to
                // once while the flag stays set. The copy happens before the view is switched to
                // the hit sprite's settings.
                if (textSettingStored == false) {
                    if (settingView != null && textSettingInfo2 != null) {
                        textSettingInfo.setTextColor(textSettingInfo2.getTextColor());
                        textSettingInfo.setTextSize(textSettingInfo2.getTextSize());
                        textSettingInfo.setTextType(textSettingInfo2.getTextType());
                        textSettingInfo.setTextFont(textSettingInfo2.getTextFont());
                        textSettingInfo.setTextAlignment(textSettingInfo2.getTextAlignment());
                        textSettingStored = true;
                    }
                }
                TextInfo textInfo = (TextInfo)sprite.getObjectInfo(true);
                TextSettingInfo tempInfo = new TextSettingInfo();
                tempInfo.setTextColor(textInfo.color);
                tempInfo.setTextSize(textInfo.size);
                tempInfo.setTextType(textInfo.textStyle);
                tempInfo.setTextFont(textInfo.textFont);
                tempInfo.setTextAlignment(textInfo.alignment);
                setTextSettingViewInfo(tempInfo);
                // The same ACTION_DOWN is forwarded after the switch to mode 3, so the new mode
                // starts the gesture on the selected sprite.
                modeContext.onTouchEvent(event);
                modeContext.mSetting.setIsTextSelected(true);
            } else {
                modeContext.onTouchEvent(event);
            }
        } else {
            modeContext.onTouchEvent(event);
        }
        if (modeContext.getMode() == 1 && getPenSettingInfo().getPenType() == 3 && action == MotionEvent.ACTION_MOVE) {
            // Split an overlong pencil stroke by ending it and starting a new one here
            int vectorSize = ((PenMode)modeContext.mMode).getStrokeVertorSize();
            // Once the pencil stroke exceeds the maximum vector size, a synthetic ACTION_UP then
            // ACTION_DOWN at the same point closes the stroke and opens a new one.
            // pencilStrokeSplit blocks a repeat until the vector count drops back to 0.
            if( vectorSize > modeContext.mSetting.getMaxStrokeVectorSize() && pencilStrokeSplit == false) {
                pencilStrokeSplit = true;
                MotionEvent eventUp = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), MotionEvent.ACTION_UP, event.getX(), event.getY(), 0);
                modeContext.onTouchEvent(eventUp);
                eventUp.recycle();
                MotionEvent eventDown = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), MotionEvent.ACTION_DOWN, event.getX(), event.getY(), 0);
                modeContext.onTouchEvent(eventDown);
                eventDown.recycle();
            }
            if( vectorSize == 0 ) {
                pencilStrokeSplit = false;
            }

        }

        // Message 2 is replaced on every event so its Bundle holds the latest position, but its
        // deadline stays fixed per gesture. With a 100 ms tap timeout and a 500 ms long-press
        // timeout, it fires 600 ms after the down time unless ACTION_UP removes it.
        eventHandler.removeMessages(2);
        Message m = Message.obtain(eventHandler, 2);
        Bundle b = new Bundle();
        b.putFloat("pos_x", event.getX());
        b.putFloat("pos_y", event.getY());

        m.setData(b);

        if (action == MotionEvent.ACTION_DOWN) {
            downX = (int)event.getX();
            downY = (int)event.getY();
        }

        eventHandler.sendMessageAtTime(m, event.getDownTime() + TAP_TIMEOUT + LONG_PRESS_TIMEOUT);

        if(event.getAction() == MotionEvent.ACTION_UP)
            eventHandler.removeMessages(2);

        if (action == MotionEvent.ACTION_UP && isHoverEnabled) {
            isHoverEnabled = false;
            modeContext.mSetting.setStrokeWidth(savedStrokeWidth);
            changeModeTo(1);
        }

        return true;
    }

    /**
     * Returns null when the stage or settings are missing, or when memory runs out. The output
     * size follows layer 0.
     */
    public Bitmap getBitmap(boolean bOnlyIncludeForegroud) {
        if(modeContext == null || modeContext.mStage == null || modeContext.mSetting == null){
            return null;
        }

        if(modeContext.mThreadGroup != null)
        {
            // Busy-waits in 1 ms sleeps until the worker thread is idle. An interrupt is only
            // logged and the wait continues.
            while (modeContext.mThreadGroup.workerThread.isBusy()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException ex) {
                    Logger.log("CanvasView getBitmap(boolean) InterruptedException");
                }
            }
        }

        Bitmap bitmap = null;
        try {
            Bitmap b = modeContext.mStage.getLayerBitmap(0);

            if(b != null){
                bitmap = Bitmap.createBitmap(b.getWidth(),
                        b.getHeight(), Bitmap.Config.ARGB_8888);
            }

            Canvas canvas = new Canvas(bitmap);

            // The render thread is paused while layers are composited into the result and resumed
            // afterwards.
            if(modeContext.mThreadGroup != null)
                modeContext.mThreadGroup.renderThread.setActive(false);

            if(bOnlyIncludeForegroud == false){
                Bitmap bgBmp = getBackgroundImage();
                canvas.drawBitmap(bgBmp, 0, 0, null);
            }

            LinkedList<AbstractSprite> sprites = modeContext.mStage.getSprites();
            ArrayList<AbstractSprite> selectedSprites = modeContext.mStage.getSelectedSprites();
            AbstractSprite sp = null;
            // The first selected sprite is made visible and re-rendered so it appears in the
            // result. Afterwards the layer is redrawn without it.
            if(modeContext.mSetting.isCompatibleMode()){
                if(selectedSprites.size() != 0){
                    sp = selectedSprites.get(0);
                    sp.setVisible(true);
                    modeContext.mStage.renderAllSprites(null);
                }
                // In compatible mode, layer 2 is drawn first and layer 0 on top of it.
                Bitmap fgBmp = modeContext.mStage.getLayerBitmap(2);
                canvas.drawBitmap(fgBmp, 0, 0, null);
                Bitmap fgBmp2 = modeContext.mStage.getLayerBitmap(0);
                canvas.drawBitmap(fgBmp2, 0, 0, null);
                if(selectedSprites.size() != 0){
                    modeContext.mStage.renderAllSprites(sp);
                }
            }else{
                if(selectedSprites.size() != 0){
                    sp = selectedSprites.get(0);
                    sp.setVisible(true);
                    modeContext.mStage.clearLayer(0);
                    modeContext.mStage.drawSpritesToLayer(0, sprites);
                }
                Bitmap fgBmp = modeContext.mStage.getLayerBitmap(0);
                canvas.drawBitmap(fgBmp, 0, 0, null);
                if(selectedSprites.size() != 0){
                    modeContext.mStage.clearLayer(0);
                    modeContext.mStage.drawSpritesToLayerExcept(0, sprites, sp);
                }
            }

            if(modeContext.mThreadGroup != null)
                modeContext.mThreadGroup.renderThread.setActive(true);
        } catch (OutOfMemoryError e) {
            handleOutOfMemory();
            BitmapUtil.recycleBitmap(bitmap);
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Renders the scene into the given bitmap: the canvas is resized to the bitmap and mode 1 is
     * selected before drawing, then offscreen mode is switched on.
     */
    protected void onDraw(Bitmap bitmap) {
        if (modeContext == null || bitmap == null) {
            return ;
        }

        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        setCanvasSize(bw, bh);
        changeModeTo(1);

        Canvas cs = new Canvas(bitmap);
        modeContext.onDraw(cs);

        setOffscreenMode(true);
    }

    @Override
    public void onDraw(android.graphics.Canvas cs) {
        if (modeContext != null && modeContext.isBUpdateScreen()) {
            if (modeContext.mSetting.isBlockingMode() == false && applyTransform == true) {
                // Blocking mode is enabled on hardware-accelerated canvases when it is not already
                // on and applyTransform is set.
                if (cs.isHardwareAccelerated()) {
                    applyBlockingMode(true);
                }
            }
            cs.save();
            cs.translate(getPaddingLeft(), getPaddingTop());

            // The zoom controller is created lazily on the first draw, so touch handling before
            // then must cope with a null zoomController.
            if(zoomController == null){
                zoomController = new ZoomPanController(getContext(), canvasRect, new Rect());
                zoomController.forwardTouch = isMenuOpen;
                zoomController.forwardedView = (View) getParent();

                if (zoomController == null) {
                    cs.restore();
                    return;
                }
            }

            if(modeContext == null) {
                cs.restore();
                throw new NullPointerException();
            }

            if (modeContext.mMode == null) {
                modeContext.mMode = new PenMode();
            }

            // Set animation mode to modeContext object
            modeContext.mMode.setAnimating(zoomController.isPinching());

            modeContext.onDraw(cs);

            drawGlows(cs);

            // Restoring here undoes the padding translation, so the scrollbars are drawn in view
            // coordinates.
            cs.restore();

            drawScrollBars(cs);

            updateHoverScroll();
        }
    }

    /**
     * Each bar is 36 px thick and fully transparent when the scaled canvas fits the view on that
     * axis. A visible bar on one axis shortens the other bar's track by 36 px.
     */
    private void drawScrollBars(android.graphics.Canvas cs) {
        if (isVisibleOnScreen && modeContext != null) {
            cs.save();
            Paint vPaint = new Paint();
            Paint hPaint = new Paint();

            vPaint.setColor(Color.DKGRAY);
            hPaint.setColor(Color.DKGRAY);

            if ((int) (canvasRect.height() * zoomController.getScale()) <= getHeight())
                vPaint.setAlpha(0x0);
            else
                vPaint.setAlpha(alphaMin);

            if ((int) (canvasRect.width() * zoomController.getScale()) <= getWidth())
                hPaint.setAlpha(0x0);
            else
                hPaint.setAlpha(alphaMax);

            float sc = zoomController.getScale();
            /* Drawing horizontal scrollbar */
            int vOffsetY = (hPaint.getAlpha() == 0) ? 0 : 36;
            int hOffsetX = (vPaint.getAlpha() == 0) ? 0 : 36;
            int barWidth = 0;
            if (sc != 0) {
                if (activeScrollDrawable != null) {
                    // Bar length is the view size times the track size over the scaled canvas
                    // size, never shorter than the drawable. For example, a 1000 px view on a 2000
                    // px canvas at scale 1 with no vertical bar gives 1000 * 1000 / 2000 = 500.
                    barWidth = (int)(getWidth() * (getWidth() - hOffsetX) / (canvasRect.width() * sc));
                    barWidth = Math.max(barWidth, activeScrollDrawable.getIntrinsicWidth());
                }
            }

            clipRect = new RectF(0, getHeight() - 36, barWidth, getHeight());

            float tx = -zoomController.getTranslateX();
            // The offset maps the scroll position onto the free part of the track. Continuing the
            // example, a 500 px scroll gives 500 * (1000 - 500) / (2000 - 1000) = 250. When the
            // scaled size equals the view size, the float divisor is zero and gives infinity or
            // NaN rather than throwing, but that bar is then transparent.
            float offsetX = tx * (getWidth() - barWidth - hOffsetX) / (zoomController.getScale() * (canvasRect.width()) - getWidth());
            clipRect.offset((int)offsetX, 0);

            // Odd bar lengths are trimmed by 1 px to make them even.
            if (clipRect.width() % 2 != 0)
                clipRect.right = clipRect.right - 1;

            if (activeScrollDrawable != null) {
                activeScrollDrawable.setAlpha(hPaint.getAlpha());
                activeScrollDrawable.setBounds((int)clipRect.left, (int)clipRect.top, (int)clipRect.right, (int)clipRect.bottom);
                if (Rect.intersects(activeScrollDrawable.getBounds(), cs.getClipBounds()))
                    activeScrollDrawable.draw(cs);
            } else if (context != null) {
                // Scrollbar drawables are loaded on the first draw that has a context. Each is
                // drawn only when it intersects the clip bounds.
                activeScrollDrawable = loadGlowDrawable(context, "/snote_scroll_h.9.png", 0.0f);
                if (activeScrollDrawable != null) {
                    activeScrollDrawable.setAlpha(hPaint.getAlpha());
                    activeScrollDrawable.setBounds((int)clipRect.left, (int)clipRect.top, (int)clipRect.right, (int)clipRect.bottom);
                    if (Rect.intersects(activeScrollDrawable.getBounds(), cs.getClipBounds()))
                        activeScrollDrawable.draw(cs);
                }
            }

            /* Drawing vertical scrollbar */
            if (sc != 0 && activeScrollPressedDrawable != null) {
                // barWidth is reused here as the vertical bar's length and follows the same
                // formula along the height.
                int vHeight = (int)(getHeight() * (getHeight() - vOffsetY) / (canvasRect.height() * sc));
                vHeight = Math.max(vHeight, activeScrollPressedDrawable.getIntrinsicHeight());
                barWidth = vHeight;
            } else {
                barWidth = 0;
            }

            dirtyRect = new RectF(getWidth() - 36, 0, getWidth(), barWidth);

            float ty = -zoomController.getTranslateY();
            float offsetY = ty * (getHeight() - barWidth - vOffsetY) / (zoomController.getScale() * (canvasRect.height()) - getHeight());
            dirtyRect.offset(0, (int)offsetY);
            if (dirtyRect.height() % 2 != 0)
                dirtyRect.bottom = dirtyRect.bottom - 1;

            if (activeScrollPressedDrawable != null) {
                activeScrollPressedDrawable.setAlpha(vPaint.getAlpha());
                activeScrollPressedDrawable.setBounds((int)dirtyRect.left, (int)dirtyRect.top, (int)dirtyRect.right, (int)dirtyRect.bottom);
                if (Rect.intersects(activeScrollPressedDrawable.getBounds(), cs.getClipBounds()))
                    activeScrollPressedDrawable.draw(cs);
            } else if (context != null) {
                activeScrollPressedDrawable = loadGlowDrawable(context, "/snote_scroll_v.9.png", 0.0f);
                if (activeScrollPressedDrawable != null) {
                    activeScrollPressedDrawable.setAlpha(vPaint.getAlpha());
                    activeScrollPressedDrawable.setBounds((int)dirtyRect.left, (int)dirtyRect.top, (int)dirtyRect.right, (int)dirtyRect.bottom);
                    if (Rect.intersects(activeScrollPressedDrawable.getBounds(), cs.getClipBounds()))
                        activeScrollPressedDrawable.draw(cs);
                }
            }
            cs.restore();
        }
    }

}

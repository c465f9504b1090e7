package com.samsung.sdraw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.common.io.Closeables;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedList;

public class CanvasView extends View implements ResourceListener, CanvasListener {

    static class HoverListenerHolder {
        public View.OnHoverListener hoverListener;
        public View.OnHoverListener defaultHoverListener = new View.OnHoverListener() {
            @Override
            public boolean onHover(View v, MotionEvent event) {
                // With no listener set, the default listener reports the event as unhandled. It
                // can therefore be installed once while its target is swapped later.
                return (hoverListener != null) ? hoverListener.onHover(v, event) : false;
            }
        };

        public void setHoverListener(View.OnHoverListener hoverListener) {
            this.hoverListener = hoverListener;
        }
    }

    private boolean hoverScrollActive = false;

    public interface ObjectDepthChangeListener {
        void onObjectDepthChanged(ObjectInfo objectInfo, ObjectInfo otherObjectInfo);
    }

    public interface OnHoverScrollListener {
        public void onHoverScrollEnd();

        public void onHoverScrollChange(int direction);
    }

    public interface OnVideoObjectListener {
        void onVideoObjectPlay(ObjectInfo objectInfo);
    }

    private void updateHoverScroll() {
        int val = Settings.System
                .getInt(context.getContentResolver(), "pen_hovering", 0);
        int valHoverScroll = Settings.System
                .getInt(context.getContentResolver(), "pen_hovering_list_scroll", 0);
        // Nothing happens unless both pen hover system settings are on, edge scrolling is enabled,
        // a direction is set and hover scrolling is active.
        if (val == 0 || valHoverScroll == 0 || !hoverScrollEdgeEnabled || hoverDirection == 0 || !hoverScrollActive) {
            return;
        }

        // The listener is told only when the direction differs from the one recorded on the
        // previous call.
        if (hoverScrollListener != null && hoverDirection != hoverScrollOffset && hoverDirection != 0) {
            hoverScrollListener.onHoverScrollChange(hoverDirection);
        }

        float scrollX = 0.0f;
        float scrollY = 0.0f;

        // hoverDirection is a bit mask: 1 gives +x, 4 gives -x, 2 gives +y and 8 gives -y. If both
        // x bits are set only 1 counts, and likewise 2 wins over 8. The step scales with zoom, so
        // scrollLength 10 at scale 2 moves 20.
        if ((hoverDirection & 1) != 0) {
            scrollX = scrollLength * zoomController.getScale();
        } else if ((hoverDirection & 4) != 0) {
            scrollX = -(scrollLength * zoomController.getScale());
        }

        if ((hoverDirection & 2) != 0) {
            scrollY = scrollLength * zoomController.getScale();
        } else if ((hoverDirection & 8) != 0) {
            scrollY = -(scrollLength * zoomController.getScale());
        }

        if (scrollX != 0 || scrollY != 0) {
            zoomController.scrollBy(scrollX, scrollY);
            modeContext.mEventBusManager.post(
                    modeContext.mEventBusManager.new OnMatrixChangedByScrollbar(scrollMatrix));

            // In mode 3 the selection box is shown again for the selected sprite so it follows the
            // scrolled content.
            if (getMode() == 3) {
                if (modeContext.getSelectMode() != null) {
                    SelectMode selectMode = modeContext.getSelectMode();
                    AbstractSprite selBitmapSprite = selectMode.getSelectedSprite();
                    showSelectBox(selBitmapSprite);
                }
            }

            invalidate();
        }
        // This is recorded even when nothing scrolled, so the change check above always compares
        // with the last call.
        hoverScrollOffset = hoverDirection;
    }

    protected int getHoverScrollState() {
        return hoverDirection;
    }

    /**
     * While its flag is set the glow width grows by the speed each frame, capped at
     * scrollWidthMax; otherwise it shrinks by 10 each frame. The int += float narrows, so 3 plus
     * 2.7 gives 5. From 100 it takes eleven frames to reach -10, and then the guard below stops
     * drawing.
     */
    private void drawLeftGlow(Canvas canvas) {
        if (!(isHovering || (boundsLeft >= 0))) {
          return;
        }

        if (cornerDrawableTopLeft == null) {
          return;
        }

        if (isHovering) {
            boundsLeft += leftGlowSpeed;
            if (boundsLeft > scrollWidthMax) {
              boundsLeft = scrollWidthMax;
            }
        } else {
            boundsLeft -= 10;
        }

        // Invalidating the glow strip requests another frame, which keeps the grow or fade going
        // until the width drops below zero.
        invalidate(0, 0, scrollWidthMax, getHeight());
        cornerDrawableTopLeft.setBounds(0, 0, boundsLeft, getHeight());
        cornerDrawableTopLeft.draw(canvas);
    }

    private void drawTopGlow(Canvas canvas) {
        if (!(isHoverScrolling || (boundsTop >= 0))) {
          return;
        }

        if (cornerDrawableTopRight == null) {
          return;
        }

        if (isHoverScrolling) {
            boundsTop += offsetTop;
            if(boundsTop > scrollWidthMax ){
              boundsTop = scrollWidthMax;
            }
        } else {
            boundsTop -= 10;
        }

        invalidate(0, 0, getWidth(), scrollWidthMax);
        cornerDrawableTopRight.setBounds(0, 0, getWidth(), boundsTop);
        cornerDrawableTopRight.draw(canvas);
    }

    private void drawRightGlow(Canvas canvas) {
        if (!(isHoverScrollEnabled || (boundsRight >= 0))) {
          return;
        }

        if (cornerDrawableBottomLeft == null) {
          return;
        }

        if (isHoverScrollEnabled) {
            boundsRight += offsetRight;
            if (boundsRight > scrollWidthMax){
              boundsRight = scrollWidthMax;
            }
        } else {
            boundsRight -= 10;
        }

        invalidate(getWidth() - scrollWidthMax, 0, getWidth(), getHeight());
        // This glow is anchored to the right edge, so its left side moves inward as boundsRight
        // grows.
        cornerDrawableBottomLeft.setBounds(getWidth() - boundsRight, 0, getWidth(), getHeight());
        cornerDrawableBottomLeft.draw(canvas);
    }

    private void drawBottomGlow(Canvas canvas) {
        if (!(bottomEdgeHit || (bottomGlowSize >= 0))) {
          return;
        }

        if (bottomGlow == null) {
          return;
        }

        if (bottomEdgeHit) {
            bottomGlowSize += bottomGlowSpeed;
            if (bottomGlowSize > scrollWidthMax){
              bottomGlowSize = scrollWidthMax;
            }
        } else {
            bottomGlowSize -= 10;
        }

        invalidate(0, getHeight() - scrollWidthMax, getWidth(), getHeight());
        // This glow is anchored to the bottom edge, so its top moves upward as bottomGlowSize
        // grows.
        bottomGlow.setBounds(0, getHeight() - bottomGlowSize, getWidth(), getHeight());
        bottomGlow.draw(canvas);
    }

    protected void setScrollHoverMoveUnit(float unit) {
      scrollLength = unit;
    }

    protected void setScrollHoverWidthMax(int width) {
      scrollWidthMax = width;
    }

    public void setOnHoverScrollListener(OnHoverScrollListener listener) {
        hoverScrollListener = listener;
    }

    /**
     * The glows are drawn in this order, so where they overlap the later ones paint over the
     * earlier ones.
     */
    private void drawGlows(Canvas canvas) {
      drawLeftGlow(canvas);
      drawTopGlow(canvas);
      drawRightGlow(canvas);
      drawBottomGlow(canvas);
    }

    protected void setScrollEdgeOnHover(boolean isEnabled) {
        hoverScrollEdgeEnabled = isEnabled;
        // Each glow uses the same image rotated 270, 0, 90 and 180 degrees and is loaded only
        // once. A null left by a failed load is retried the next time this is enabled. Disabling
        // keeps the drawables already loaded.
        if (hoverScrollEdgeEnabled) {
            if (cornerDrawableTopLeft == null) {
              cornerDrawableTopLeft  = loadGlowDrawable(
                  context,
                  "/tw_overscroll_glow_holo.png",
                  270.0f);
            }
            if (cornerDrawableTopRight == null) {
              cornerDrawableTopRight = loadGlowDrawable(
                  context,
                  "/tw_overscroll_glow_holo.png",
                  0.0f);
            }
            if (cornerDrawableBottomLeft == null) {
              cornerDrawableBottomLeft = loadGlowDrawable(
                  context,
                  "/tw_overscroll_glow_holo.png",
                  90.0f);
            }
            if (bottomGlow == null) {
              bottomGlow = loadGlowDrawable(
                  context,
                  "/tw_overscroll_glow_holo.png",
                  180.0f);
            }
        }
    }

    /**
     * Loads the glow image from the assets, or from the bundled resources as a
     * fallback, and rotates it by the given angle.
     */
    private Drawable loadGlowDrawable(
        Context context,
        String assetPath,
        float rotateAngle) {

        Drawable drawable = null;
        Bitmap bmp = null;
        InputStream inputStream = null;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int densityDpi = dm.densityDpi;
        if (dm.densityDpi != 160) {
            // Any density other than 160 becomes 160 * 320 / densityDpi and is passed as
            // inDensity. After the int cast, 320 gives 160, 240 gives 213 and 480 gives 106.
            densityDpi = (int) (160f * (320f / (float) dm.densityDpi));
        }

        Rect padding = new Rect();

        // The asset under fontDirectory is tried first. A failure here is ignored so that the
        // drawable-xhdpi copy on the class path can be tried.
        try {
            inputStream = this.context.getAssets().open(
                fontDirectory +
                assetPath);
        } catch (IOException e) {
        }

        if (inputStream == null) {
            URL url = getClass().getResource("/resource/drawable-xhdpi" + assetPath);
            if (url != null) {
                try {
                    inputStream = url.openStream();

                } catch (IOException e) {
                    // A class path resource that exists but cannot be opened returns null without
                    // the log line below.
                    return drawable;
                }
            }
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDensity = densityDpi;

        if (inputStream != null) {
            // On 4.1 releases the bitmap is decoded without options, so padding stays empty and
            // inDensity is not applied.
            if (Build.VERSION.RELEASE.startsWith("4.1")) {
                bmp = BitmapFactory.decodeStream(inputStream);
            } else {
                bmp = BitmapFactory.decodeStream(inputStream, padding, options);
            }
            Closeables.closeQuietly(inputStream);
        } else {
            Log.e("SPen", String.format("Loading resource failed: %s", fontDirectory + assetPath));
            return null;
        }

        if (bmp == null) {
          return null;
        }

        // The chunk and padding come from the bitmap before rotation, and the same ones are paired
        // with the rotated bitmap below.
        byte[] chunk = bmp.getNinePatchChunk();
        boolean result = NinePatch.isNinePatchChunk(chunk);
        if (rotateAngle != 0.0) {
            Matrix matrix = new Matrix();
            matrix.setRotate((float) rotateAngle);
            Bitmap rotateBmp = null;
            try {
                rotateBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix,
                        false);
                // createBitmap may return the source bitmap itself. Recycling it then would
                // destroy the result, so the source is freed only when a distinct copy came back.
                if (!bmp.equals(rotateBmp)) {
                    bmp.recycle();
                }
            } catch (OutOfMemoryError e) {
                handleOutOfMemory();
                rotateBmp = bmp;
            }
            if (result) {
                drawable = new NinePatchDrawable(this.context.getResources(), rotateBmp, chunk, padding, null);
            } else {
                drawable = new BitmapDrawable(this.context.getResources(), rotateBmp);
            }
        } else {
            if (result) {
                drawable = new NinePatchDrawable(this.context.getResources(), bmp, chunk, padding, null);
            } else {
                drawable = new BitmapDrawable(this.context.getResources(), bmp);
            }
        }
        return drawable;
    }

    void setSelectionDirty(boolean isDropperOpen) {
      this.isDropperOpen = isDropperOpen;
    }

    protected boolean setColorDropperViewOffset(int x, int y) {
        // The dropper view is looked up on first use; if none is found, the offset cannot be set.
        if (dropperView == null) {
            if (!findColorDropperView(dropperParent)) {
                return false;
            }
        }

        int parentWidth = ((View) dropperView.getParent()).getWidth();
        int parentHeight = ((View) dropperView.getParent()).getHeight();

        // -1 means not yet measured. The first measured size is cached and is not refreshed
        // afterwards.
        if (colorDropperWidth == -1) {
            colorDropperWidth = dropperView.getMeasuredWidth();
        }
        if (colorDropperHeight == -1) {
            colorDropperHeight = dropperView.getMeasuredHeight();
        }
        // The whole view must stay inside its parent, so 0 <= x <= parentWidth - width. A 200 wide
        // view in a 1080 wide parent accepts x up to 880.
        if ((x < 0) || (x + colorDropperWidth > parentWidth)) {
            DebugLog.log("setColorDropperViewOffset, offsetX range is invalid. (0 <= offsetX <= "
                    + (parentWidth - colorDropperWidth) + ")");
            return false;
        }

        if ((y < 0) || (y + colorDropperHeight > parentHeight)) {
            DebugLog.log("setColorDropperViewOffset, offsetY range is invalid. (0 <= offsetY <= "
                    + (parentHeight - colorDropperHeight) + ")");
            return false;
        }

        // Only FrameLayout and RelativeLayout parents are handled; any other parent returns false
        // and leaves the view unchanged.
        if (dropperView.getParent() instanceof FrameLayout) {
            FrameLayout.LayoutParams params =
                    (FrameLayout.LayoutParams) dropperView.getLayoutParams();
            params.leftMargin = x;
            params.topMargin = y;
            dropperView.setLayoutParams(params);
            dropperView.invalidate();
            return true;
        } else if (dropperView.getParent() instanceof RelativeLayout) {
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) dropperView.getLayoutParams();
            params.leftMargin = x;
            params.topMargin = y;
            dropperView.setLayoutParams(params);
            dropperView.invalidate();
            return true;
        }
        return false;
    }

    OnVideoObjectListener videoObjectListener;

    public void setOnVideoObjectListener(OnVideoObjectListener listener) {
        videoObjectListener = listener;
    }

    int previousMode = 1;
    PenSettingInfo penSettingInfo;

    boolean dropperActive = false;

    protected void drawStrokeDownPoint(int action, float x, float y, float pressure, int toolType,
            long downTime, long eventTime, int angle, RectF aniRect, RectF originalRect) {
        // Only a down action is replayed, and only while a stage exists.
        if (modeContext.mStage == null || action != MotionEvent.ACTION_DOWN) {
            return;
        }

        PointF screenPoint = new PointF(x, y);
        PointF localPoint = modeContext.mStage.mapFromScene(screenPoint);
        int spenTooltype = 0;

        // Map the caller's state code to the meta state of the synthetic event
        if (toolType == 1) {
            spenTooltype = memoryReserve;
        } else if (toolType == 2) {
            spenTooltype = eraserMask;
        }

        // Stroke animation is set up when an angle is given, or when both rects are given and
        // differ. With a zero angle and either rect null, it is skipped.
        if (angle != 0 || ((aniRect != null && originalRect != null) && !isSameRect(aniRect,
                originalRect))) {
            modeContext.mSetting.setStrokeAnimationAngle(angle);
            modeContext.mSetting.setStrokeAnimationRect(aniRect);
            modeContext.mSetting.setStrokeAnimationOriginalRect(originalRect);
            modeContext.mSetting.setStrokeAnimationMode(true);
        }

        // In pen mode the point is mapped through the stage and the caller's pressure is kept. The
        // other branch uses the raw point with pressure 1 and meta state 1.
        if (modeContext.mMode instanceof PenMode) {
            MotionEvent motionEvent = MotionEvent.obtain(downTime, eventTime, action,
                    localPoint.x, localPoint.y, pressure, 1.0f, spenTooltype, 0f, 0f, 0, 0);
            handleTouchEvent(motionEvent);
            motionEvent.recycle();
        } else if (modeContext.getMode() == 7) {

            // Unless the pen type is 7, the mode is switched first: to 2 for pen type 4, and to 1
            // otherwise.
            if (penSettingInfo.getPenType() != 7) {
                if (penSettingInfo.getPenType() == 4) {
                    applyModeChange(2, false);
                } else {
                    applyModeChange(1, false);
                }
            }

            MotionEvent motionEvent = MotionEvent.obtain(downTime, eventTime, action, x, y, 1.0f,
                    1.0f, 1, 0f, 0f, 0, 0);
            handleTouchEvent(motionEvent);
            motionEvent.recycle();
        }
    }

    private boolean isSameRect(RectF original, RectF target) {
        if (original.left == target.left
                && original.right == target.right
                && original.top == target.top
                && original.bottom == target.bottom) {
            return true;
        } else {
            return false;
        }
    }

    protected boolean isPointInObject(ObjectInfo objectInfo, android.graphics.PointF point) {
        if (modeContext == null) {
            return false;
        }
        if (objectInfo == null)
            return false;

        com.samsung.sdraw.PointF pointF =
                new com.samsung.sdraw.PointF(point.x, point.y);

        // The first sprite carrying the object's ID decides the result; later sprites with the
        // same ID are never consulted.
        for (AbstractSprite sprite : modeContext.mStage.getSprites()) {
            if (sprite.mObjectID == objectInfo.getID()) {
                if (sprite.isHitted(pointF)) {
                    return true;
                } else if (sprite instanceof TextSprite && sprite.isSelected()) {
                    // A selected text sprite may be hidden while it is edited; hit-test it as visible
                    boolean isVisibleStatus = sprite.isVisible();
                    if (!isVisibleStatus) {
                        sprite.setVisible(true);
                    }

                    boolean isHitted = sprite.isHitted(pointF);
                    // The hidden state is restored before returning, so the hit test leaves no
                    // visible change.
                    if (!isVisibleStatus) {
                        sprite.setVisible(false);
                    }
                    return isHitted ? true : false;
                }
                return false;
            }
        }
        return false;
    }

    protected boolean isObjectInRect(ObjectInfo objectInfo, RectF rect) {
        if (modeContext == null) {
            return false;
        }
        if (objectInfo == null)
            return false;

        for (AbstractSprite sprite : modeContext.mStage.getSprites()) {
            // The sprite's bounds must lie wholly inside rect, and a matching sprite that is not
            // contained does not end the search. A hidden sprite counts only when it is a selected
            // text sprite.
            if (sprite.mObjectID == objectInfo.getID() && rect.contains(sprite.getBounds())) {
                if (sprite.isVisible())
                    return true;
                if ((sprite instanceof TextSprite) && sprite.isSelected())
                    return true;
                return false;
            }
        }
        return false;
    }

    protected void setZoomPivotCenter(boolean enable) {
        if (zoomController != null) {
          zoomController.setClampToBounds(enable);
        }
    }

    protected LinkedList<ObjectInfo> selectObjects(android.graphics.PointF pointF) {
        if (modeContext == null)
            return null;

        LinkedList<ObjectInfo> listInfoResult = new LinkedList<ObjectInfo>();

        boolean isCompatibleMode = modeContext.mSetting.isCompatibleMode();
        // Outside compatible mode, a stage holding more objects than the configured maximum
        // selects nothing and returns an empty list.
        if (((!isCompatibleMode && modeContext.mSetting.getMaxObjectCount() < modeContext.mStage.objectList.size()))) {
            return listInfoResult;
        }

        com.samsung.sdraw.PointF point = new com.samsung.sdraw.PointF(pointF.x, pointF.y);

        int currentEditingMode = modeContext.getMode();
        if (modeContext.getSelectMode().isMultiSelect()) {
            // previousMode is saved only when leaving a mode other than 3, so repeated selections
            // keep the mode to return to.
            if (currentEditingMode != 3) {
                previousMode = currentEditingMode;
                changeModeTo(3);
            }

            // process selection
            boolean needUnblocking = true;

            // Blocking mode is switched on just for the synthetic tap, and it is switched off
            // afterwards only if this call turned it on.
            if (modeContext.mSetting.isBlockingMode()) {
                needUnblocking = false;
            } else {
                applyBlockingMode(true);
            }

            // Feed a tap (down, move, up) at the point to the select mode
            PointF scenePoint = modeContext.mStage.mapFromScene(point);
            MotionEvent motionEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                    scenePoint.x, scenePoint.y, 0);
            modeContext.onTouchEvent(motionEvent);
            // The same event is reused with only its action changed, so all three share one point
            // and zero times.
            motionEvent.setAction(MotionEvent.ACTION_MOVE);
            modeContext.onTouchEvent(motionEvent);
            motionEvent.setAction(MotionEvent.ACTION_UP);
            modeContext.onTouchEvent(motionEvent);
            motionEvent.recycle();

            if (needUnblocking) {
                applyBlockingMode(false);
                modeContext.invalidate();
            }
        } else {
            AbstractSprite sprite = modeContext.mStage.selectHittedSprite(point);
            modeContext.getSelectMode().selectSprite(modeContext, sprite);
            if (sprite == null) {
                // A miss returns from select mode to the saved mode and reports whatever is still
                // selected.
                if (currentEditingMode == 3) {
                    changeModeTo(previousMode);
                }
                return getSelectedObjectInfos();
            }

            if (currentEditingMode != 3) {
                previousMode = currentEditingMode;
                changeModeTo(3);
            }
        }
        listInfoResult = getSelectedObjectInfos();
        return listInfoResult;
    }

    protected LinkedList<ObjectInfo> selectObjects(RectF rect) {
        if (modeContext == null)
            return null;

        LinkedList<ObjectInfo> listInfoResult = new LinkedList<ObjectInfo>();

        // Rect selection needs multi-select and returns null without it, unlike the empty list
        // returned for the object limit below.
        if (!modeContext.getSelectMode().isMultiSelect()) {
            return null;
        }

        boolean isCompatibleMode = modeContext.mSetting.isCompatibleMode();
        if (((!isCompatibleMode && modeContext.mSetting.getMaxObjectCount() < modeContext.mStage.objectList
                .size()))) {
            return listInfoResult;
        }

        if (modeContext.getMode() != 3) {
            previousMode = modeContext.getMode();
            changeModeTo(3);
        }

        LinkedList<AbstractSprite> pickedSprites = modeContext.mStage.getSpritesFromArea(rect);
        SelectMode selectMode = modeContext.getSelectMode();

        selectMode.selectSprites(modeContext, pickedSprites);

        listInfoResult = getSelectedObjectInfos();
        return listInfoResult;
    }

    protected PointF getCanvasTouchPosition(float fTouchX, float fTouchY) {
        if (modeContext == null)
            return null;

        PointF tmpPoint = new PointF(fTouchX, fTouchY);
        return modeContext.mStage.mapToScene(tmpPoint);
    }

    protected boolean deleteObjects(float x, float y, boolean saveHistory) {
        if (modeContext == null) {
            return false;
        }

        boolean isCompatibleMode = modeContext.mSetting.isCompatibleMode();
        if (((!isCompatibleMode && modeContext.mSetting.getMaxObjectCount() < modeContext.mStage.objectList
                .size()))) {
            return false;
        }

        com.samsung.sdraw.PointF pointF =
                new com.samsung.sdraw.PointF(x, y);
        boolean isUndoableChanged = false;

        LinkedList<AbstractSprite> deletedSprites = new LinkedList<AbstractSprite>();
        LinkedList<AbstractSprite> sprites = modeContext.mStage.getSprites();

        // The loop walks from the end of the sprite list and only collects sprites. Deletion
        // happens after the loop, so the list is never changed while it is indexed.
        for (int i = sprites.size() - 1; i >= 0; i--) {
            AbstractSprite sprite = sprites.get(i);
            if (sprite.isHitted(pointF)) {
                if (objectListener != null && sprite.isSelected()) {
                    modeContext.getSelectMode().deselectSprite(modeContext, sprite);
                    modeContext.mEventBusManager.post(modeContext.mEventBusManager.new OnObjectSelected(
                            sprite.getObjectInfo(false), false));
                }

                // Only visible bitmap, text and stroke sprites are removed. A hit sprite, even a
                // hidden one, never reaches the selected-text check below.
                if ((sprite instanceof BitmapSprite) && sprite.isVisible()) {
                    deletedSprites.add(sprite);
                    isUndoableChanged = true;
                } else if (sprite instanceof TextSprite && sprite.isVisible()) {
                    deletedSprites.add(sprite);
                    showTextBox(false);
                    restoreTextSettingInfo();
                    if (textEditor != null)
                        textEditor.setText("");
                    isUndoableChanged = true;
                } else if (sprite instanceof StrokeSprite && sprite.isVisible()) {
                    deletedSprites.add(sprite);
                    isUndoableChanged = true;
                }
                continue;
            }
            // A hidden selected text sprite is tested with visibility forced on, its edit is
            // finished on a hit, and its hidden state is restored afterwards.
            if ((sprite instanceof TextSprite) && sprite.isSelected()) {
                // A selected text sprite may be hidden while it is edited; hit-test it as visible
                boolean isVisibleStatus = sprite.isVisible();
                if (!isVisibleStatus) {
                    sprite.setVisible(true);
                }

                if (sprite.isHitted(pointF)) {
                    modeContext.getTextMode().onFinishJob(modeContext);

                    if (objectListener != null) {
                        modeContext.getSelectMode().deselectSprite(modeContext, sprite);
                        modeContext.mEventBusManager.post(modeContext.mEventBusManager.new OnObjectSelected(
                                sprite.getObjectInfo(false),
                                false));
                    }

                    deletedSprites.add(sprite);
                    showTextBox(false);
                    restoreTextSettingInfo();
                    if (textEditor != null)
                        textEditor.setText("");
                    isUndoableChanged = true;
                }
                if (!isVisibleStatus) {
                    sprite.setVisible(false);
                }
            }
        }

        if (deletedSprites.size() > 0) {
            modeContext.mStage.deleteSprites(deletedSprites, saveHistory, false);

            if (modeContext != null) {
                // This is posted after the deletion so the undo and redo flags reflect it.
                modeContext.mEventBusManager.post(modeContext.mEventBusManager.new HistoryChangeEvent(
                        modeContext.mStage.isUndoable(),
                        modeContext.mStage.isRedoable()));
            }

            modeContext.mStage.relocateFrontAndBackSprites();
        }
        // This is true exactly when at least one sprite was queued for deletion.
        return isUndoableChanged;
    }

    private void setInteractionBlocked(boolean blocked) {
        if (blocked) {
            canvasInteractive = false;
        } else {
            canvasInteractive = true;
        }
    }

    protected void setIgnoreMultiTouch(boolean set) {
        ignoreMultiTouch = set;
    }

    protected boolean getIgnoreMultiTouch() {
        return ignoreMultiTouch;
    }

    public void setObjectDepthChangeListener(ObjectDepthChangeListener listener) {
        depthChangeListener = listener;
    }

    /**
     * Keeps the color dropper view inside its parent.
     */
    private void clampColorDropperView() {
        if (dropperView != null && dropperView.getParent() != null) {
            if (colorDropperWidth == -1) {
                colorDropperWidth = dropperView.getMeasuredWidth();
            }
            if (colorDropperHeight == -1) {
                colorDropperHeight = dropperView.getMeasuredHeight();
            }
            if (dropperView.getParent() instanceof FrameLayout) {
                FrameLayout parent = (FrameLayout) dropperView.getParent();
                int parentWidth = parent.getWidth();
                int parentHeight = parent.getHeight();
                FrameLayout.LayoutParams params =
                        (FrameLayout.LayoutParams) dropperView.getLayoutParams();
                // Only overflow past the right and bottom edges is pulled back. A 200 wide view at
                // leftMargin 900 in a 1000 wide parent moves to 800. A view larger than its parent
                // ends up with a negative margin.
                if (params.leftMargin + colorDropperWidth > parentWidth) {
                    params.leftMargin = parentWidth - colorDropperWidth;
                }
                if (params.topMargin + colorDropperHeight > parentHeight) {
                    params.topMargin = parentHeight - colorDropperHeight;
                }
                dropperView.setLayoutParams(params);
            } else if (dropperView.getParent() instanceof RelativeLayout) {
                RelativeLayout parent = (RelativeLayout) dropperView.getParent();
                int parentWidth = parent.getWidth();
                int parentHeight = parent.getHeight();
                RelativeLayout.LayoutParams params =
                        (RelativeLayout.LayoutParams) dropperView.getLayoutParams();
                if (params.leftMargin + colorDropperWidth > parentWidth) {
                    params.leftMargin = parentWidth - colorDropperWidth;
                }
                if (params.topMargin + colorDropperHeight > parentHeight) {
                    params.topMargin = parentHeight - colorDropperHeight;
                }
                dropperView.setLayoutParams(params);
            }
        }
    }

    protected void unSelectAll() {
        // Outside mode 3 only the input method is hidden.
        if (modeContext.getMode() != 3) {
            hideImm();
        } else {
            SelectMode selectMode = modeContext.getSelectMode();
            if (selectMode.isMultiSelect()) {
                selectMode.deselectAll(modeContext);
                modeContext.mStage.relocateFrontAndBackSprites();
            } else {
                // In single select the canvas returns to its previous mode, but only when that
                // maps to a canvas mode of zero or more.
                int restoredMode = modeContext.toCanvasMode(modeContext.getPreviousMode());
                if (restoredMode >= 0) {
                    changeModeTo(restoredMode);
                }
            }
        }
    }

    protected void setGUIStyle(int style) {
        // Values other than 0 and 1 leave the popup style unchanged.
        if (style == 0) {
            modeContext.mSetting.useKidsPopup(false);
        } else if (style == 1) {
            modeContext.mSetting.useKidsPopup(true);
        }
    }

    private ZoomPanController zoomController;
    private Drawable backgroundDrawable;
    OnOrientationChangedListener orientationListener;
    OnDropperModeEnabledListener dropperModeListener;

    String fontDirectory = "";

    private int eraserMask;
    private int memoryReserve;
    private TextBoxView textEditor;
    private View dropperView;
    private boolean isDropperOpen = false;

    ObjectDepthChangeListener depthChangeListener;
    OnObjectListener objectListener;
    ModeContext modeContext;

    private boolean canvasInteractive = true;

    private boolean ignoreMultiTouch = false;

    private ViewGroup dropperParent = null;

    /**
     * -1 marks a size that has not been measured yet.
     */
    private int colorDropperWidth = -1;
    private int colorDropperHeight = -1;

    /**
     * This holds the bit mask of hover scroll directions, and 0 means none.
     */
    private int hoverDirection = 0;
    private int hoverScrollOffset = 0;
    private boolean hoverScrollEdgeEnabled = true;

    private float scrollLength = 10.0f;
    private Matrix scrollMatrix = new Matrix();

    private int boundsLeft = 0;
    private int boundsTop = 0;
    private int boundsRight = 0;
    private int bottomGlowSize = 0;

    private float leftGlowSpeed = 0.0f;
    private float offsetTop = 0.0f;
    private float offsetRight = 0.0f;
    private float bottomGlowSpeed = 0.0f;
    /**
     * This is the largest glow thickness, and also the depth of the strip each glow invalidates.
     */
    private int scrollWidthMax = 100;

    private Drawable cornerDrawableTopLeft = null;
    private Drawable cornerDrawableTopRight = null;
    private Drawable cornerDrawableBottomLeft = null;
    private Drawable bottomGlow = null;

    private boolean isHovering = false;
    private boolean isHoverScrolling = false;
    private boolean isHoverScrollEnabled = false;
    private boolean bottomEdgeHit = false;

    private OnHoverScrollListener hoverScrollListener = null;

    private enum ResizeHandle { NONE, LEFT, TOP, RIGHT, BOTTOM, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }

    private static int[] alignmentOrdinals;

    private Context context;

}

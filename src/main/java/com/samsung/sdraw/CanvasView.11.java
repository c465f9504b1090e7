package com.samsung.sdraw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class CanvasView extends View implements ResourceListener, CanvasListener {

  private enum ResizeHandle {
    NONE, LEFT, TOP, RIGHT, BOTTOM, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
  }

  private static int[] alignmentOrdinals;

  ModeContext modeContext;

  // is this the first time we got a size?
  private boolean canvasCreated;

  PenSettingInfo penSettingInfo;

  private ZoomPanController zoomController;

  private HoverListenerHolder hoverDelegate;

  private Rect canvasRect;

  private SettingView settingView;

  private View dropperView;

  private View dropperColorView;

  private CursorEditText textEditor;

  private SystemResourceMonitor resourceMonitor;

  private SystemResourceMonitor.MainResource mainResource;

  private PresetBitmapLoader dropperResources;

  private boolean wasLandscape;

  private boolean backgroundPending = false;

  int previousMode = 1;

  private Rect landscapeBounds = new Rect();

  private Rect portraitBounds = new Rect();

  private boolean isInitialized = false;

  boolean penSettingApplied = false;

  boolean isMoving = false;

  boolean dropperActive = false;

  private boolean applyTransform = true;

  private int defaultTextBoxWidth = 300;

  private int defaultTextBoxHeight = 200;

  private boolean customCanvasSize = false;

  TextSettingInfo textSettingInfo2;

  FillingSettingInfo fillingSettingInfo;

  String fontDirectory = "";

  private boolean isDirty = false;

  private boolean gestureEnded = false;

  private int previewMode = 0;

  private boolean attachPending = false;

  private boolean zoomEnabled = true;

  private boolean hasPendingSize = false;

  private int pendingWidth = 0;

  private int pendingHeight = 0;

  private boolean dropperMode = false;

  private boolean dropperEnabled = true;

  private float defaultMinZoom = 1.0f;

  private boolean isDrawingStarted = false;

  private boolean hoverScrollActive = false;

  private boolean hoverTimerStarted = false;

  OnDropperColorChangeListener dropperColorChangeListener = null;

  private View.OnHoverListener hoverListener = null;

  boolean isHandleVisible = false;

  private boolean autoSave = true;

  OnSettingViewShowListener settingViewShowListener;

  private int currentSubMode = ColorPalette.defaultColor;

  private boolean dropperColorSet = false;

  private int blockingCounter = 0;

  private ViewGroup dropperParent = null;

  InitializeFinishListener initializeFinishListener;

  OnInitializeFinishListener onInitializeFinishListener;

  private int alphaMin = 0xff;

  private int alphaMax = 0xff;

  private long horizontalScrollTime = 0L;

  private long lastReleaseTime = 0L;

  private boolean hoverFlag = false;

  private boolean isEnabled = true;

  private boolean bindSettings = true;

  OnLongPressListener longPressListener;

  private long hoverScrollDelay = 300L;

  private int defaultTextSize = 36;

  // Edge bits: 1 left, 2 top, 4 right, 8 bottom
  private int hoverDirection = 0;

  private int hoverScrollOffset = 0;

  private boolean hoverScrollEdgeEnabled = true;

  ObjectDepthChangeListener depthChangeListener;

  float currentZoom;

  private boolean edgeOffsetEnabled = false;

  private boolean isHovering = false;

  private boolean isHoverScrolling = false;

  private boolean isHoverScrollEnabled = false;

  private boolean bottomEdgeHit = false;

  private OnHoverScrollListener hoverScrollListener = null;

  OnOrientationChangedListener orientationListener;

  private Context context;

  /**
   * Builds the dropper once. It returns true only when it both builds and attaches the view. The
   * view is kept even when it cannot be attached, so later calls return false without trying
   * again.
   */
  private boolean makeDropperSettingView(ViewGroup group) {
    boolean added;
    if (dropperView != null) {
      added = false;
    } else {
      dropperResources = new PresetBitmapLoader(context, fontDirectory);
      DropperLayout dropperLayout = new DropperLayout(context);
      DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
      // At 240 dpi the size is fixed at 99x32 dip. Other densities wrap the content.
      dropperLayout.setLayoutParams(displayMetrics.densityDpi == 240
          ? new LinearLayout.LayoutParams(dropperResources.dipToPixel(99.0f), dropperResources.dipToPixel(32.0f))
          : params);
      dropperLayout.setBackgroundDrawable(dropperResources.getDrawable("/snote_spoid_bg.png"));
      // The content view's first flag is true only at 160 and 213 dpi.
      if (displayMetrics.densityDpi != 160 && displayMetrics.densityDpi != 213) {
        dropperLayout.addView(makeDropperContentView(false, displayMetrics.densityDpi));
      } else {
        dropperLayout.addView(makeDropperContentView(true, displayMetrics.densityDpi));
      }
      dropperView = dropperLayout;
      dropperView.setOnTouchListener(dragTouchListener);
      dropperView.setVisibility(View.INVISIBLE);
      // An explicit parent wins. Otherwise the dropper joins the setting view's parent, which must
      // be a FrameLayout or RelativeLayout.
      if (group != null) {
        group.addView(dropperView);
        added = true;
      } else if (settingView != null) {
        if (settingView.getParent() != null) {
          if (settingView.getParent() instanceof FrameLayout) {
            ((FrameLayout) settingView.getParent()).addView(dropperView);
            added = true;
          } else if (settingView.getParent() instanceof RelativeLayout) {
            ((RelativeLayout) settingView.getParent()).addView(dropperView);
            added = true;
          } else {
            DebugLog.log("makeDropperSettingView, SettingView must set on RelativeLayout or FrameLayout.");
            added = false;
          }
        } else {
          DebugLog.log("makeDropperSettingView, SettingView has no parent.");
          added = false;
        }
      } else {
        DebugLog.log("makeDropperSettingView, SettingView is null.");
        added = false;
      }
    }
    return added;
  }

  /**
   * Sets the height and width of text box initially when you insert text box.
   *
   * @param nTextBoxDefaultWidth Default width of text box in pixel.
   * @param nTextBoxDefaultHeight Default height of text box in pixel.
   */
  protected void setTextBoxDefaultSize(int nTextBoxDefaultWidth, int nTextBoxDefaultHeight) {
    defaultTextBoxWidth = nTextBoxDefaultWidth;

    defaultTextBoxHeight = nTextBoxDefaultHeight;

    // The first call creates the text box. Later calls only resize it, and this assumes its layout
    // params are RelativeLayout ones.
    if (!attachPending) {
      this.initTextBox();
      attachPending = true;
    } else {
      RelativeLayout.LayoutParams rParam = (RelativeLayout.LayoutParams) textEditor.getLayoutParams();
      rParam.width = defaultTextBoxWidth;
      rParam.height = defaultTextBoxHeight;
      textEditor.setLayoutParams(rParam);
    }
  }

  protected void setRemoveLongPressStroke(boolean isRemove) {
    isEnabled = isRemove;
  }

  protected boolean getRemoveLongPressStroke() {
    return isEnabled;
  }

  protected void setRestoreEnable(boolean isRestoreEnable) {
    bindSettings = isRestoreEnable;
  }

  protected boolean getRestoreEnable() {
    return bindSettings;
  }

  protected void createCanvasView(int w, int h) {

    final int sizeW = w - 0;
    final int sizeH = h - 0;

    // Runs once, on the first size. canvasRect is kept from then on, so later size changes never
    // move it.
    if (!canvasCreated) {
      if (canvasRect == null) {
        canvasRect = new Rect(getPaddingLeft(), getPaddingTop(), getLeft() + w - getPaddingRight(),
            getTop() + h - getPaddingBottom());
      }
      canvasCreated = true;
      setupCanvas();

      // A background requested before the canvas existed is drawn here, once the canvas exists.
      if (backgroundPending) {
        backgroundPending = false;
        if (modeContext != null) {
          modeContext.drawBackgroundTheme();
        }
      }

    }

    if (customCanvasSize && wasLandscape != isPortrait() &&
        modeContext != null && modeContext.getMode() == 4) {
      hideImm();
    }
    if (zoomController != null) {
      // The controller gets negative padding as its origin, so its layout covers the padded area.
      zoomController.onLayout(true, 0 - getPaddingLeft(), 0 - getPaddingTop(), w - getPaddingRight(),
          h - getPaddingBottom());
    }
    if (modeContext != null) {
      Rect canvasBounds = new Rect(canvasRect);
      modeContext.onLayout(canvasBounds);
    }
    if (!customCanvasSize) {
      // A size stored before layout takes priority over the view size, and it is used only once.
      if (hasPendingSize) {
        hasPendingSize = false;
        this.setCanvasSize(this.pendingWidth, this.pendingHeight);
      } else {
        this.setCanvasSize(sizeW, sizeH);
      }
      isInitialized = isPortrait();
      if (isInitialized) {
        landscapeBounds = new Rect(0, 0, (w - 0), (h - 0));
      } else {
        portraitBounds = new Rect(0, 0, (w - 0), (h - 0));
      }
      if (isDrawingStarted) {
        this.setMinZoom(defaultMinZoom);
        this.zoomTo(defaultMinZoom);
      } else {
        this.setMinZoom(1.0f);
        this.zoomTo(1.0f);
      }
      // The current orientation is stored here so later calls can tell when it has changed.
      wasLandscape = isPortrait();
      this.attachEventBus();

      if (initializeFinishListener != null) {
        initializeFinishListener.onFinish();
      }
      if (hoverDelegate != null && hoverListener != null) {
        hoverDelegate.setHoverListener(hoverListener);
      }
      if (onInitializeFinishListener != null) {
        onInitializeFinishListener.onFinish();
      }
    } else {
      if (modeContext != null) {

        // With a custom size, zoom is recomputed only on an orientation change. In mode 4 with
        // applyTransform off, only the new orientation is recorded.
        if (wasLandscape != isPortrait()) {
          if (modeContext.getMode() == 4) {
            if (applyTransform) {
              updateZoomForSize(sizeW, sizeH);
            } else {
              wasLandscape = isPortrait();
            }
          } else {
            updateZoomForSize(sizeW, sizeH);
          }
        }
        modeContext.invalidate();
      }
    }
    if (settingView != null) {
      settingView.updateLayout(isPortrait(), true);
    }
  }

  // Binds the setting info of the given setting view type once
  void showSettingView(int nMode) {
    switch (nMode) {
      case 1:

        if (!penSettingApplied) {
          settingView.applyPenSettingInfo(penSettingInfo);
          penSettingApplied = true;
        }
        break;

      case 2:
        if (!penSettingApplied) {
          settingView.applyPenSettingInfo(penSettingInfo);
          if (modeContext.getMode() == 2) {
            setEraserEnabled(true);
          }
          penSettingApplied = true;
        }
        break;

      case 3:
        if (!isMoving) {
          settingView.applyTextSettingInfo(textSettingInfo2);
          isMoving = true;
        }
        break;

      case 4:
        if (!dropperActive) {
          settingView.applyFillingSettingInfo(fillingSettingInfo);
          dropperActive = true;
        }
        break;

      default:
        break;
    }
  }

  @Override
  public void setResourcePolicy(SystemResourceMonitor.MainResource policy) {
    mainResource = policy;
    // Out of memory turns off the motion sensor. Any other policy turns it back on when it exists.
    if (mainResource == SystemResourceMonitor.MainResource.OutOfMemory) {
      modeContext.mMotionEventSensor.setEnabled(false);
    } else {
      if (modeContext != null && modeContext.mMotionEventSensor != null) {
        modeContext.mMotionEventSensor.setEnabled(true);
      }
    }
  }

  @Override
  public void setResourceMonitor(SystemResourceMonitor monitor) {
    this.resourceMonitor = monitor;
  }

  protected void setSerializeEnable(boolean enable) {
    this.autoSave = enable;
  }

  protected void panBy(float dx, float dy, boolean hideScroll) {

    if (zoomController != null) {
      // Without hiding, the scroll indicators are made fully opaque and marked dirty. With hiding,
      // their alpha is zeroed and the time is stamped as a finished gesture.
      if (!hideScroll) {
        previewMode = 255;
        alphaMin = 0xff;
        alphaMax = 0xff;
        isDirty = true;
      } else {
        horizontalScrollTime = System.currentTimeMillis();
        lastReleaseTime = System.currentTimeMillis();
        alphaMin = 0;
        alphaMax = 0;
        gestureEnded = true;
        isDirty = false;
      }

      zoomController.scrollBy(dx, dy);
    }
  }

  protected void zoomTo(float scale, boolean hideScroll) {
    // Zoom calls also need zoomEnabled. Panning does not check it.
    if (zoomEnabled && zoomController != null) {
      if (!hideScroll) {
        previewMode = 255;
        alphaMin = 0xff;
        alphaMax = 0xff;
        isDirty = true;
      } else {
        horizontalScrollTime = System.currentTimeMillis();
        lastReleaseTime = System.currentTimeMillis();
        alphaMin = 0;
        alphaMax = 0;
        gestureEnded = true;
        isDirty = false;
      }
      zoomController.setScaleCentered(scale);
    }
  }

  protected void panTo(float x, float y, boolean hideScroll) {

    if (zoomController != null) {

      if (!hideScroll) {
        previewMode = 255;
        alphaMin = 0xff;
        alphaMax = 0xff;
        isDirty = true;
      } else {
        horizontalScrollTime = System.currentTimeMillis();
        lastReleaseTime = System.currentTimeMillis();
        alphaMin = 0;
        alphaMax = 0;
        gestureEnded = true;
        isDirty = false;
      }

      zoomController.clampTranslation(x, y);

    }
  }

  protected void zoomTo(float scale, float cx, float cy, boolean hideScroll) {
    if (zoomEnabled && zoomController != null) {

      if (!hideScroll) {
        previewMode = 255;
        alphaMin = 0xff;
        alphaMax = 0xff;
        isDirty = true;
      } else {
        horizontalScrollTime = System.currentTimeMillis();
        lastReleaseTime = System.currentTimeMillis();
        alphaMin = 0;
        alphaMax = 0;
        gestureEnded = true;
        isDirty = false;
      }

      zoomController.zoomTo(scale, cx, cy);

    }
  }

  /**
   * Returns a copy, so the caller can change it without touching the live transform. Returns null
   * before a context exists.
   */
  protected Matrix getMatrix(boolean isInversed) {
    if (modeContext != null) {
      return isInversed ? new Matrix(modeContext.inverseMatrix) : new Matrix(modeContext.matrix);
    }
    return null;
  }

  protected void setOffscreenMode(boolean isOffScreenMode) {
    if (modeContext != null) {
      modeContext.setOffscreenMode(isOffScreenMode);
    }
  }

  public void setBlockingMode(boolean isBlockingMode) {
    if (modeContext != null && modeContext.mSetting != null && modeContext.mStage != null) {
      // If the mode is already in the requested state, the method returns early, so threads are
      // never paused or resumed twice. Without a setting and a stage it does nothing at all.
      if (modeContext.mSetting.isBlockingMode() != isBlockingMode) {
        modeContext.mSetting.setBlockingMode(isBlockingMode);
        if (modeContext.mThreadGroup != null) {
          if (isBlockingMode) {
            modeContext.mThreadGroup.pauseThreads(false);
          } else {
            modeContext.mThreadGroup.resumeThreads(false);
          }
        }
      } else {
        return;
      }

      // Only leaving blocking mode redraws and clears blockingCounter.
      if (!isBlockingMode) {
        modeContext.invalidate();
        // reset counter
        blockingCounter = 0;
      }

    }
  }

  /**
   * Same as setBlockingMode, except that blockingCounter is left untouched.
   */
  void applyBlockingMode(boolean blockingMode) {

    if (modeContext != null
        && modeContext.mSetting != null
        && modeContext.mStage != null) {
      if (modeContext.mSetting.isBlockingMode() != blockingMode) {
        modeContext.mSetting.setBlockingMode(blockingMode);
        if (modeContext.mThreadGroup != null) {
          if (blockingMode) {
            modeContext.mThreadGroup.pauseThreads(false);
          } else {
            modeContext.mThreadGroup.resumeThreads(false);
          }
        }
      } else {
        return;
      }

      if (!blockingMode) {
        modeContext.invalidate();
      }

    }
  }

  public interface OnDropperModeEnabledListener {
    /**
     * Called when the dropper mode is enabled or disabled.
     */
    void onDropperModeEnabled(boolean enabled);
  }

  OnDropperModeEnabledListener dropperModeListener;

  public void setOnDropperModeEnabledListener(OnDropperModeEnabledListener listener) {
    this.dropperModeListener = listener;

  }

  protected int getDropperColor() {
    return currentSubMode;
  }

  protected void setDropperColor(int color) {
    // 0 is rejected here because applyDropperColor would drop it anyway, and a transparent color
    // is treated as "nothing picked".
    if (color == 0) {
      DebugLog.log("setDropperColor, Transparent can not be set.");
    } else {
      applyDropperColor(color);
    }
  }

  protected void updateDropperView(MotionEvent event, ModeContext modeContext, Rect canvasRect) {
    if (dropperView != null) {
      dropperView.invalidate();
    }
    // Samples only on ACTION_DOWN inside this view's bounds. Moves and touches outside the view
    // only redraw the dropper.
    if (event.getAction() == MotionEvent.ACTION_DOWN
        && new RectF(0.0f, 0.0f, getWidth(), getHeight()).contains(event.getX(), event.getY())) {
      float x = event.getX();
      float y = event.getY();
      // Move the touch point into the coordinates of the given canvas rect
      if (!canvasRect.equals(this.canvasRect)) {
        int offsetX = canvasRect.left - getLeft();
        int offsetY = canvasRect.top - getTop();
        x -= (float) offsetX;
        y -= (float) offsetY;
        canvasRect = new Rect(0, 0, canvasRect.right - offsetX, canvasRect.bottom - offsetY);
      }
      // When the caller passes another context, this view's own layers are sampled first and the
      // caller's result is applied last. Because applyDropperColor ignores 0, a transparent hit in
      // the caller's context leaves this view's color in place.
      if (!this.modeContext.equals(modeContext)) {
        applyDropperColor(pickColor(x, y, this.modeContext, canvasRect));
      }
      applyDropperColor(pickColor(x, y, modeContext, canvasRect));
    }
  }

  // Composes the layers under the given point and returns the resulting color
  private int pickColor(float x, float y, ModeContext context, Rect rect) {
    int color = 0;
    if (context.mStage != null) {
      PointF point = context.mStage.mapToScene(new PointF(x, y));
      Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      // Keeps the sampled pixel at least one pixel inside the rect on each side, so getPixel stays
      // within the layer bitmap. For example, with a rect of 0..800 a scene x of -5 becomes 1 and
      // 900 becomes 799.
      if (point.x < rect.left + 1) {
        point.x = rect.left + 1;
      }
      if (point.y < rect.top + 1) {
        point.y = rect.top + 1;
      }
      if (point.x > rect.right - 1) {
        point.x = rect.right - 1;
      }
      if (point.y > rect.bottom - 1) {
        point.y = rect.bottom - 1;
      }
      Bitmap backgroundLayer = context.mStage.getLayerBitmap(context.mStage.getBackgroundId());
      if (backgroundLayer != null && !backgroundLayer.isRecycled()) {
        int pixel = backgroundLayer.getPixel((int) point.x, (int) point.y);
        Paint paint = new Paint();
        paint.setColor(pixel);
        canvas.drawPoint(0.0f, 0.0f, paint);
      }
      if (modeContext.mSetting.isCompatibleMode()) {
        Bitmap compatibleLayer = context.mStage.getLayerBitmap(2);
        if (compatibleLayer != null && !compatibleLayer.isRecycled()) {
          int pixel = compatibleLayer.getPixel((int) point.x, (int) point.y);
          Paint paint = new Paint();
          paint.setColor(pixel);
          canvas.drawPoint(0.0f, 0.0f, paint);
        }
      }
      Bitmap firstLayer = context.mStage.getLayerBitmap(0);
      if (firstLayer != null && !firstLayer.isRecycled()) {
        int pixel = firstLayer.getPixel((int) point.x, (int) point.y);
        Paint paint = new Paint();
        paint.setColor(pixel);
        canvas.drawPoint(0.0f, 0.0f, paint);
      }
      Bitmap secondLayer = context.mStage.getLayerBitmap(1);
      if (secondLayer != null && !secondLayer.isRecycled()) {
        int pixel = secondLayer.getPixel((int) point.x, (int) point.y);
        Paint paint = new Paint();
        paint.setColor(pixel);
        canvas.drawPoint(0.0f, 0.0f, paint);
      }
      color = bitmap.getPixel(0, 0);
      HoverListenerHolder.releaseBitmap(bitmap);
      if (color != 0) {
        context.mEventBusManager.post(context.mEventBusManager.new DropperColorChangeEvent(color));
      }
    }
    return color;
  }

  private void refreshDropperView(int nMode) {
    if (settingView != null) {
      settingView.closeView();
    }

    if (dropperView != null || makeDropperSettingView(dropperParent)) {
      // In mode 3 the view returns to the previous mode, unless that was mode 2, in which case
      // dropper mode is cleared and nothing is shown. A visible text editor in mode 4 is finished
      // first.
      if (modeContext.getMode() == 4) {
        if (textEditor.getVisibility() == View.VISIBLE) {
          modeContext.getTextMode().onFinishJob(modeContext);
        }
      } else if (modeContext.getMode() == 3) {
        if (previousMode == 2) {
          dropperMode = false;
          return;
        } else {
          changeModeTo(previousMode);
          dropperMode = true;
          nMode = previousMode;
        }

      }

      // Once a color has been picked, it is reused. Otherwise the color is seeded from the active
      // tool's setting. Any other mode returns without showing the dropper.
      if (dropperColorSet) {
        dropperColorView.setBackgroundColor(currentSubMode);
      } else {
        if (nMode == 1
            || nMode == 7) {
          if (penSettingInfo != null) {
            currentSubMode = penSettingInfo.getPenColor();
          }
        } else

        if (nMode == 4) {
          if (textSettingInfo2 != null) {
            currentSubMode = textSettingInfo2.getTextColor();
          }
        } else

        if (nMode == 5) {
          if (fillingSettingInfo != null) {
            currentSubMode = fillingSettingInfo.getFillingColor();
          }
        } else {
          return;
        }
        // The seeded tool color is forced to full alpha, the same way as a picked color.
        currentSubMode = 0xff000000 | currentSubMode;
        dropperColorView.setBackgroundDrawable(new BitmapDrawable(BitmapFactory.decodeByteArray(ResourceIds.spoidBackground, 0,
            ResourceIds.spoidBackground.length)));
        dropperColorSet = true;
      }
      clampColorDropperView();
      if (dropperView.getVisibility() == View.INVISIBLE) {
        dropperView.setVisibility(View.VISIBLE);
      }
      dropperView.invalidate();
    }

  }

  private void applyDropperColor(int nColor) {
    if (nColor != 0) {
      // Forces full alpha on the picked color, for example 0x00123456 becomes 0xFF123456. An input
      // of 0 is treated as "no color" and changes nothing.
      currentSubMode = 0xff << 24 | nColor;
      dropperColorSet = true;

      if (dropperView != null && dropperColorView != null) {
        dropperColorView.setBackgroundColor(currentSubMode);
        dropperView.invalidate();
      }
    }

  }

  private void setModeColor(int nMode, int nColor, boolean isSetDefault) {
    if (dropperView.getVisibility() == View.VISIBLE) {
      dropperView.setVisibility(View.INVISIBLE);
    }
    // Mode 3 maps back to the mode that was active before it, so the color goes to that tool.
    if (nMode == 3) {
      nMode = previousMode;
    }

    // Setting view types used here are 1 for pen, 3 for text and 4 for filling. isSetDefault opens
    // that panel; otherwise the panel is closed.
    if (nMode == 1
        || nMode == 7) {
      penSettingInfo.setPenColor(nColor);
      applyPenSetting(penSettingInfo);
      if (settingView != null) {
        settingView.setSettingColor(1, nColor);
        if (isSetDefault) {
          settingView.showView(1);
        } else {
          settingView.closeView();
        }
      }
    } else if (nMode == 4) {
      textSettingInfo2.setTextColor(nColor);

      if (settingView != null) {
        settingView.setSettingColor(3, nColor);
        if (isSetDefault) {
          settingView.showView(3);
        } else {
          settingView.closeView();
        }
      }
    } else if (nMode == 5) {

      fillingSettingInfo.setFillingColor(nColor);
      if (settingView != null) {
        settingView.setSettingColor(4, nColor);
        if (isSetDefault) {
          settingView.showView(4);
        } else {
          settingView.closeView();
        }
      }

    }

    this.changeModeTo(nMode);
  }

  OnObjectListener objectListener;

  private void startHoverScrollTimer() {
    messageHandler.sendEmptyMessageDelayed(2, hoverScrollDelay);
  }

  private void stopHoverScrollTimer() {
    messageHandler.removeMessages(2);
  }

  @Override
  public boolean onHoverEvent(MotionEvent event) {
    if (!hoverScrollEdgeEnabled) {
      return super.onHoverEvent(event);
    }

    int previousDirection = hoverDirection;

    if (modeContext == null) {
      return super.onHoverEvent(event);
    }

    if (modeContext.mStage == null ||
        modeContext.mSetting == null) {
      return super.onHoverEvent(event);
    }

    Rect canvasBounds = modeContext.mStage.mapFromScene(modeContext.mSetting.getReadOnlyCanvasRect());

    switch (event.getAction()) {
      case MotionEvent.ACTION_HOVER_MOVE:

        // Don't allow hover scrolling when the canvas fits in the view
        if (canvasBounds.width() > this.getWidth()) {
          if (event.getX() > this.getWidth() - defaultTextSize) {
            hoverDirection |= 4;
            invalidate();
          } else if (event.getX() < defaultTextSize) {
            hoverDirection |= 1;
            invalidate();
          } else {
            hoverDirection &= ~5;
          }
        }
        // Same rule vertically. Clearing ~0xa removes bits 2 and 8, the top and bottom edges.
        if (canvasBounds.height() > this.getHeight()) {
          if (event.getY() > this.getHeight() - defaultTextSize) {
            hoverDirection |= 8;
            invalidate();
          } else if (event.getY() < defaultTextSize) {
            hoverDirection |= 2;
            invalidate();
          } else {
            hoverDirection &= ~0xa;
          }

        }
        // hoverTimerStarted keeps the delayed message 2 from being queued again on every move
        // while the pointer stays on an edge.
        if (hoverDirection == 0) {
          stopHoverScrollTimer();
        } else if (!hoverTimerStarted) {
          startHoverScrollTimer();
          hoverTimerStarted = true;
        }
        // The pointer left the edges
        if (previousDirection != 0 && hoverDirection == 0 && hoverScrollListener != null
            && Settings.System.getInt(context.getContentResolver(), "pen_hovering", 0) != 0
            && Settings.System.getInt(context.getContentResolver(), "pen_hovering_list_scroll", 0) != 0) {
          if (hoverScrollActive) {
            hoverScrollListener.onHoverScrollEnd();
            isDirty = false;
          }
          hoverScrollOffset = 0;
          hoverDirection = 0;
          stopHoverScrollTimer();
          // reset flag when hovering ends
          hoverScrollActive = false;
          hoverTimerStarted = false;
          isHovering = false;
          isHoverScrolling = false;
          isHoverScrollEnabled = false;
          bottomEdgeHit = false;
          invalidate();
        }
        break;

      case MotionEvent.ACTION_HOVER_ENTER:

        edgeOffsetEnabled = true;
        if (hoverFlag) {
          hoverFlag = false;
        }

        // Don't allow hover scrolling when the canvas fits in the view
        if (canvasBounds.width() > this.getWidth()) {
          if (event.getX() > this.getWidth() - defaultTextSize) {
            hoverDirection |= 4;
          } else if (event.getX() < defaultTextSize) {
            hoverDirection |= 1;
          } else {
            hoverDirection &= ~5;
          }
        }

        if (canvasBounds.height() > this.getHeight()) {
          if (event.getY() > this.getHeight() - defaultTextSize) {
            hoverDirection |= 8;
          } else if (event.getY() < defaultTextSize) {
            hoverDirection |= 2;
          } else {
            hoverDirection &= ~0xa;
          }

        }

        if (hoverDirection == 0) {
          stopHoverScrollTimer();
          hoverScrollActive = false;
          break;
        }
        // ENTER starts the timer without setting hoverTimerStarted, so the first edge MOVE after
        // it queues one more message.
        startHoverScrollTimer();
        break;

      // For stylus detached from input surface
      case MotionEvent.ACTION_HOVER_EXIT:
        edgeOffsetEnabled = false;
        isDirty = false;
        // The end callback fires only if a scroll actually started. The state below is reset on
        // every exit either way.
        if (previousDirection != 0 && hoverScrollListener != null
            && Settings.System.getInt(context.getContentResolver(), "pen_hovering", 0) != 0
            && Settings.System.getInt(context.getContentResolver(), "pen_hovering_list_scroll", 0) != 0
            && hoverScrollActive) {
          hoverScrollListener.onHoverScrollEnd();
          isDirty = false;
        }
        hoverScrollOffset = 0;
        hoverDirection = 0;
        // Redraws only if some hover state was set, to avoid an extra invalidate when nothing was
        // shown.
        if (isHovering || isHoverScrolling || isHoverScrollEnabled || bottomEdgeHit) {
          invalidate();
        }
        stopHoverScrollTimer();
        // reset flag when hovering ends
        hoverScrollActive = false;
        hoverTimerStarted = false;
        isHovering = false;
        isHoverScrolling = false;
        isHoverScrollEnabled = false;
        bottomEdgeHit = false;
        break;

      default:
        break;
    }
    return super.onHoverEvent(event);
  }

}

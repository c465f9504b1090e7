package com.samsung.sdraw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import java.util.LinkedList;

public class CanvasView extends View implements ResourceListener, CanvasListener {
    private static int[] alignmentOrdinals;
    private SettingView settingView;
    ModeContext modeContext;
    private CursorEditText textEditor;
    private ZoomPanController zoomController;
    private CanvasComponent canvasComponent;
    private Drawable backgroundDrawable;
    PenSettingInfo penSettingInfo;
    private SystemResourceMonitor resourceMonitor;
    TextSettingInfo textSettingInfo;
    FillingSettingInfo fillingSettingInfo;
    PenPreset defaultPenBundle;
    InitializeFinishListener initializeFinishListener;
    PenSettingInfo latestPenInfo;
    int previousMode = 1;
    boolean isPrepared = false;
    boolean dropperActive = false;
    private boolean zoomEnabled = true;
    // When set, the next text setting change is also applied to the text box, then cleared
    private boolean pendingTextBoxUpdate = false;
    private int backgroundColor = 0;
    private boolean backgroundColorDirty = false;
    private int alphaMin = 255;
    private int alphaMax = 255;
    private boolean active = true;

    private enum HandleDirection {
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

    /**
     * The default listener forwards to whichever listener is current, so replacing it needs no
     * re-registration. With none set it returns false and does not consume the event.
     */
    static class HoverListenerHolder {
        public View.OnHoverListener hoverListener;
        public View.OnHoverListener defaultHoverListener = new View.OnHoverListener() {
            @Override
            public boolean onHover(View v, MotionEvent event) {
                if (HoverListenerHolder.this.hoverListener != null) {
                    return HoverListenerHolder.this.hoverListener.onHover(v, event);
                }
                return false;
            }
        };

        public void setHoverListener(View.OnHoverListener listener) {
            this.hoverListener = listener;
        }
    }

    void applyTextColor(int textColor) {
        if (this.modeContext != null) {
            if (this.textEditor == null) {
                initTextBox();
            }
            if (this.modeContext.mSetting != null && this.textSettingInfo != null) {
                this.modeContext.mSetting.setTextColor(this.textSettingInfo.getTextColor());
                // The pushed value is the one stored in textSettingInfo. Clearing the flag here
                // means that, in setTextSettingInfo, only the color applied first reaches the text
                // box.
                if (this.pendingTextBoxUpdate) {
                    applyTextBoxColor(this.textSettingInfo.getTextColor());
                    this.pendingTextBoxUpdate = false;
                }
            }
        }
    }

    void applyTextSize(int textSize) {
        if (this.modeContext != null) {
            if (this.textEditor == null) {
                initTextBox();
            }
            if (this.modeContext.mSetting != null && this.textSettingInfo != null) {
                this.modeContext.mSetting.setTextSize(this.textSettingInfo.getTextSize());
                if (this.pendingTextBoxUpdate) {
                    applyTextBoxSize(this.textSettingInfo.getTextSize());
                    this.pendingTextBoxUpdate = false;
                }
            }
        }
    }

    void applyTextFont(String textFont) {
        if (this.modeContext != null) {
            if (this.textEditor == null) {
                initTextBox();
            }
            if (this.modeContext.mSetting != null && this.textSettingInfo != null) {
                this.modeContext.mSetting.setTextFont(this.textSettingInfo.getTextFont());
                if (this.pendingTextBoxUpdate) {
                    applyFontFamily(this.textSettingInfo.getTextFont());
                    this.pendingTextBoxUpdate = false;
                }
            }
        }
    }

    void applyTextAlignment(Layout.Alignment alignment) {
        if (this.modeContext != null) {
            if (this.textEditor == null) {
                initTextBox();
            }
            if (this.modeContext.mSetting != null && this.textSettingInfo != null) {
                this.modeContext.mSetting.setTextAlignment(this.textSettingInfo.getTextAlignment());
                if (this.pendingTextBoxUpdate) {
                    setTextAlignment(this.textSettingInfo.getTextAlignment());
                    this.pendingTextBoxUpdate = false;
                }
            }
        }
    }

    void applyBeautifyId(int beautifyId) {
        if (this.modeContext != null && this.modeContext.mSetting != null) {
            this.modeContext.mSetting.setBeautifyId(beautifyId);
        }
    }

    void applyStyleParams(int paramIndex, int styleResId) {
        if (!(this.modeContext == null || this.modeContext.mSetting == null || this.penSettingInfo == null)) {
            this.modeContext.mSetting.setStyleParams(paramIndex, styleResId);
        }
    }

    void applyLineFillStyle(int lineFillStyleIndex, int slantValueIndex) {
        if (!(this.modeContext == null || this.modeContext.mSetting == null || this.penSettingInfo == null)) {
            this.modeContext.mSetting.setLineFillStyle(lineFillStyleIndex);
            this.modeContext.mSetting.setSlantValue(slantValueIndex);
        }
    }

    public TextSettingInfo getTextSettingInfo() {
        if (this.textSettingInfo == null) {
            this.textSettingInfo = new TextSettingInfo(getContext());
            this.textSettingInfo.setModeContext(this.modeContext);
        }
        return this.textSettingInfo;
    }

    /**
     * Copies into the existing object rather than keeping the caller's, and does nothing until
     * getTextSettingInfo has created one. The type is applied before color, size, font and
     * alignment.
     */
    public void setTextSettingInfo(TextSettingInfo info) {
        if (info != null && this.textSettingInfo != null) {
            this.textSettingInfo.setTextType(info.getTextType());
            this.textSettingInfo.setTextColor(info.getTextColor());
            this.textSettingInfo.setTextSize(info.getTextSize());
            this.textSettingInfo.setTextFont(info.getTextFont());
            this.textSettingInfo.setTextAlignment(info.getTextAlignment());
            this.textSettingInfo.setModeContext(this.modeContext);
            updateTextType(this.textSettingInfo.getTextType());
            applyTextColor(this.textSettingInfo.getTextColor());
            applyTextSize(this.textSettingInfo.getTextSize());
            applyTextFont(this.textSettingInfo.getTextFont());
            applyTextAlignment(this.textSettingInfo.getTextAlignment());
        }
    }

    /**
     * Never creates the settings object, unlike getTextSettingInfo, so this may return null.
     */
    protected TextSettingInfo getTextSettingViewInfo() {
        if (this.textSettingInfo == null) {
            return null;
        }
        return this.textSettingInfo;
    }

    protected void setTextSettingViewInfo(TextSettingInfo info) {
        if (info != null && this.modeContext != null && this.modeContext.mSetting != null && this.textSettingInfo != null) {
            this.textSettingInfo.setTextType(info.getTextType());
            this.textSettingInfo.setTextColor(info.getTextColor());
            this.textSettingInfo.setTextSize(info.getTextSize());
            this.textSettingInfo.setTextFont(info.getTextFont());
            this.textSettingInfo.setTextAlignment(info.getTextAlignment());
            this.textSettingInfo.setModeContext(this.modeContext);
            updateTextType(this.textSettingInfo.getTextType());
            applyTextColor(this.textSettingInfo.getTextColor());
            applyTextSize(this.textSettingInfo.getTextSize());
            applyTextFont(this.textSettingInfo.getTextFont());
            applyTextAlignment(this.textSettingInfo.getTextAlignment());
            if (this.settingView != null) {
                this.settingView.refreshTextSetting(this.textSettingInfo);
            }
        }
    }

    public PenSettingInfo getPenSettingInfo() {
        if (this.penSettingInfo == null) {
            this.penSettingInfo = new PenSettingInfo(getContext());
            this.penSettingInfo.setModeContext(this.modeContext);
        }
        return this.penSettingInfo;
    }

    protected PenSettingInfo getPenSettingViewInfo() {
        if (this.penSettingInfo == null) {
            return null;
        }
        return this.penSettingInfo;
    }

    /**
     * Copies into the existing settings object; it does nothing until getPenSettingInfo has
     * created one.
     */
    public void setPenSettingInfo(PenSettingInfo info) {
        if (info != null && this.penSettingInfo != null) {
            this.penSettingInfo.setPenType(info.getPenType());
            this.penSettingInfo.setPenColor(info.getPenColor());
            this.penSettingInfo.setPenWidth(info.getPenWidth());
            this.penSettingInfo.setPenAlpha(info.getPenAlpha());
            int penType = this.penSettingInfo.getPenType();
            // Eraser width is copied only for type 4 and beautify settings only for type 7; other
            // types keep their stored values.
            if (penType == 4) {
                this.penSettingInfo.setEraserWidth(info.getEraserWidth());
            } else if (penType == 7) {
                this.penSettingInfo.setBeautifyId(info.getBeautifyId());
                this.penSettingInfo.setBeautifyEffectParams(info.getBeautifyLineFillStyleIndex(), info.getBeautifySlantIndex());
                int[] styleParams = info.getBeautifyStyleParams();
                for (int i = 0; i < styleParams.length; i++) {
                    this.penSettingInfo.setBeautifyStyleParams(i, styleParams[i]);
                }
            }
            this.penSettingInfo.setModeContext(this.modeContext);
            applyPenSettings();
        }
    }

    /**
     * The type is applied first because it can change the mode. Eraser width is applied only for
     * type 4, beautify settings only for type 7.
     */
    private void applyPenSettings() {
        if (this.penSettingInfo != null) {
            int type = this.penSettingInfo.getPenType();
            applyPenType(type);
            if (this.penSettingInfo.getPenType() == 4) {
                updateEraserWidth(this.penSettingInfo.getEraserWidth());
            }
            updateStrokeAlpha(type, this.penSettingInfo.getPenAlpha(type));
            updateStrokeColor(type, this.penSettingInfo.getPenColor(type));
            updateStrokeWidth(type, this.penSettingInfo.getPenWidth(type));
            if (type == 7) {
                applyBeautifyId(this.penSettingInfo.getBeautifyId());
                applyLineFillStyle(this.penSettingInfo.getBeautifyLineFillStyleIndex(), this.penSettingInfo.getBeautifySlantIndex());
                int[] styleParams = this.penSettingInfo.getBeautifyStyleParams();
                for (int i = 0; i < styleParams.length; i++) {
                    applyStyleParams(i, styleParams[i]);
                }
            }
        }
    }

    protected void setPenSettingViewInfo(PenSettingInfo info) {
        if (info != null && this.penSettingInfo != null) {
            this.penSettingInfo.setPenType(info.getPenType());
            this.penSettingInfo.setPenColor(info.getPenColor());
            this.penSettingInfo.setPenWidth(info.getPenWidth());
            this.penSettingInfo.setPenAlpha(info.getPenAlpha());
            int penType = this.penSettingInfo.getPenType();
            if (penType == 4) {
                this.penSettingInfo.setEraserWidth(info.getEraserWidth());
            } else if (penType == 7) {
                this.penSettingInfo.setBeautifyId(info.getBeautifyId());
                this.penSettingInfo.setBeautifyEffectParams(info.getBeautifyLineFillStyleIndex(), info.getBeautifySlantIndex());
                int[] styleParams = info.getBeautifyStyleParams();
                for (int i = 0; i < styleParams.length; i++) {
                    this.penSettingInfo.setBeautifyStyleParams(i, styleParams[i]);
                }
            }
            this.penSettingInfo.setModeContext(this.modeContext);
            applyPenSettings();
            if (this.settingView != null) {
                this.settingView.refreshPenSetting(this.penSettingInfo);
            }
            // The mode is switched only from mode 1 or 7: type 7 goes to mode 7 and other
            // non-eraser types to mode 1. Type 4 leaves the mode as it is.
            if (this.modeContext.getMode() == 1 || this.modeContext.getMode() == 7) {
                if (this.penSettingInfo.getPenType() == 7) {
                    this.modeContext.changeModeTo(7);
                } else if (this.penSettingInfo.getPenType() != 4) {
                    this.modeContext.changeModeTo(1);
                }
            }
        }
    }

    protected FillingSettingInfo getFillingSettingInfo() {
        if (this.fillingSettingInfo == null) {
            this.fillingSettingInfo = new FillingSettingInfo();
            this.fillingSettingInfo.setModeContext(this.modeContext);
        }
        return this.fillingSettingInfo;
    }

    protected void setFillingSettingInfo(FillingSettingInfo info) {
        if (info != null && this.fillingSettingInfo != null) {
            this.fillingSettingInfo.setFillingColor(info.getFillingColor());
            this.fillingSettingInfo.setModeContext(this.modeContext);
            updateFillingColor(this.fillingSettingInfo.getFillingColor());
        }
    }

    protected FillingSettingInfo getFillingSettingViewInfo() {
        if (this.fillingSettingInfo == null) {
            return null;
        }
        return this.fillingSettingInfo;
    }

    protected void setFillingSettingViewInfo(FillingSettingInfo info) {
        if (info != null && this.fillingSettingInfo != null) {
            this.fillingSettingInfo.setFillingColor(info.getFillingColor());
            this.fillingSettingInfo.setModeContext(this.modeContext);
            updateFillingColor(this.fillingSettingInfo.getFillingColor());
            if (this.settingView != null) {
                this.settingView.refreshFillingSetting(this.fillingSettingInfo);
            }
        }
    }

    private void applyStrokeType(int penType) {
        if (this.penSettingInfo != null && this.modeContext != null) {
            StrokeSprite.Type strokeType = PenSettingInfo.toStrokeType(penType);
            StrokeSprite.ThicknessParameter param = AbstractSettingView.toThicknessParameter(penType);
            // Only modes 1, 2 and 7 follow the pen type: 7 goes to mode 7, 4 to mode 2 and the
            // rest to mode 1. Other modes keep their mode but still get the stroke settings.
            if (this.modeContext.getMode() == 1 || this.modeContext.getMode() == 2 || this.modeContext.getMode() == 7) {
                if (this.penSettingInfo.getPenType() == 7) {
                    this.modeContext.changeModeTo(7);
                } else if (this.penSettingInfo.getPenType() != 4) {
                    this.modeContext.changeModeTo(1);
                } else {
                    this.modeContext.changeModeTo(2);
                }
            }
            if (this.modeContext.mSetting != null) {
                this.modeContext.mSetting.setStrokeType(strokeType);
                this.modeContext.mSetting.setStrokeColor(this.penSettingInfo.getPenAlphaColor());
                this.modeContext.mSetting.setStrokeParameter(param);
            }
        }
    }

    /**
     * Turning the eraser on first applies the current pen, then switches the type to 4 with the
     * eraser width. Turning it off needs the current type to be 4 and a default preset; the type
     * comes from the preset, and the stroke width goes back to the pen width.
     */
    void setEraserEnabled(boolean isEraser) {
        if (this.modeContext != null && this.modeContext.mSetting != null) {
            if (isEraser) {
                if (this.penSettingInfo != null) {
                    if (this.penSettingInfo.getPenType() != 4) {
                        applyPenSetting(this.penSettingInfo);
                    }
                    if (this.penSettingInfo.getPenType() != 4) {
                        this.penSettingInfo.setPenType(4);
                        this.modeContext.mSetting.setStrokeWidth(this.penSettingInfo.getEraserWidth());
                    }
                }
            } else if (this.penSettingInfo != null && this.penSettingInfo.getPenType() == 4 && this.defaultPenBundle != null) {
                this.penSettingInfo.setPenType(this.defaultPenBundle.getType());
                this.penSettingInfo.setPenWidth(this.penSettingInfo.getPenWidth());
                this.modeContext.mSetting.setStrokeWidth(this.penSettingInfo.getPenWidth());
            }
        }
    }

    public void clearAll(boolean isUndoable) {
        if (this.modeContext != null) {
            // Waits until the render thread is idle, then disables it for the whole clear so it
            // never draws a half-cleared stage. An interrupt is only logged and the wait goes on.
            while (this.modeContext.mThreadGroup.renderThread.isBusy()) {
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException e) {
                    DebugLog.log("CanvasView clearAll(boolean) InterruptedException");
                }
            }
            this.modeContext.mThreadGroup.renderThread.setEnabled(false);
            // Any text in progress is dropped and the text box closed before the sprites are
            // cleared.
            this.modeContext.getTextMode().editingSprite = null;
            if (isShowTextBox()) {
                this.textEditor.setText("");
                showTextBox(false);
                restoreTextSettingInfo();
            }
            // Each selected sprite is deselected and announced before OnObjectClearAll, so
            // listeners see the deselection first.
            for (AbstractSprite sprite : this.modeContext.mStage.getSprites()) {
                if (sprite.isSelected()) {
                    sprite.deselect();
                    this.modeContext.mEventBusManager.post(this.modeContext.mEventBusManager.new OnObjectSelected(sprite.getObjectInfo(false), false));
                }
            }
            this.modeContext.mEventBusManager.post(this.modeContext.mEventBusManager.new OnObjectClearAll(!isUndoable));
            // History is saved only when the clear is undoable, enough memory remains and
            // historical operations are supported. Otherwise the stage is cleared with no undo
            // record.
            if ((this.resourceMonitor.hasEnoughMemory() && isUndoable) && this.modeContext.mSetting.mHistoricalOperationSupport) {
                this.modeContext.mStage.saveHistory();
                this.modeContext.clearAll();
            } else {
                this.modeContext.clear();
            }
            this.modeContext.mThreadGroup.renderThread.setEnabled(true);
        }
    }

    @Deprecated
    public void clearAll() {
        clearAll(true);
    }

    public void clear() {
        if (this.modeContext != null) {
            this.modeContext.mThreadGroup.renderThread.setEnabled(false);
            this.modeContext.clear();
            this.modeContext.mThreadGroup.renderThread.setEnabled(true);
        }
    }

    /**
     * Ignored while zoom is disabled; panBy is not gated this way.
     */
    public void zoomTo(float scale) {
        if (this.zoomEnabled && this.zoomController != null) {
            this.zoomController.zoomTo(scale);
            // A zero alpha bound is reset to 255 after each zoom or pan.
            if (this.alphaMin == 0) {
                this.alphaMin = 255;
            }
            if (this.alphaMax == 0) {
                this.alphaMax = 255;
            }
        }
    }

    public void panBy(float dx, float dy) {
        if (this.zoomController != null) {
            this.zoomController.panBy(dx, dy);
            if (this.alphaMin == 0) {
                this.alphaMin = 255;
            }
            if (this.alphaMax == 0) {
                this.alphaMax = 255;
            }
        }
    }

    /**
     * Any non-null image marks the color dirty and resets it to 0, so a later setBackgroundColor
     * repaints even when given the color it had before the images. Null arguments reach the stage
     * as null layers.
     */
    private boolean applyBackgroundBitmaps(Bitmap topImage, Bitmap middleImage, Bitmap bottomImage) {
        if (this.modeContext == null || this.modeContext.mSetting == null) {
            return false;
        }
        int width = this.modeContext.mSetting.getCanvasWidth();
        int height = this.modeContext.mSetting.getCanvasHeight();
        Bitmap topImageScaled = null;
        if (topImage != null) {
            this.backgroundColorDirty = true;
            this.backgroundColor = 0;
            topImageScaled = scaleBitmap(topImage, width, height);
        }
        Bitmap middleImageScaled = null;
        if (middleImage != null) {
            this.backgroundColorDirty = true;
            this.backgroundColor = 0;
            middleImageScaled = scaleBitmap(middleImage, width, height);
        }
        Bitmap bottomImageScaled = null;
        if (bottomImage != null) {
            this.backgroundColorDirty = true;
            this.backgroundColor = 0;
            bottomImageScaled = scaleBitmap(bottomImage, width, height);
        }
        this.modeContext.mStage.setBackgroundImages(topImageScaled, middleImageScaled, bottomImageScaled);
        this.modeContext.drawBackgroundTheme();
        return true;
    }

    // A canvas dimension of 1 keeps the image's own size along that axis
    private Bitmap scaleBitmap(Bitmap image, int canvasWidth, int canvasHeight) {
        Bitmap result = null;
        int newWidth = image.getWidth();
        int newHeight = image.getHeight();
        if (canvasWidth != 1) {
            newWidth = Math.min(canvasWidth, image.getWidth());
        }
        if (canvasHeight != 1) {
            newHeight = Math.min(canvasHeight, image.getHeight());
        }
        try {
            result = Bitmap.createScaledBitmap(image, newWidth, newHeight, true);
        } catch (OutOfMemoryError e) {
            handleOutOfMemory();
        }
        return result;
    }

    /**
     * Clears the custom-background flag that setBackgroundImage sets. Unlike setBackgroundImage,
     * this does not check the background lock.
     */
    public boolean setBackgroundTemplate(Bitmap topBG, Bitmap middleBG, Bitmap bottomBG) {
        if (this.modeContext != null) {
            this.modeContext.mSetting.setCustomBackground(false);
        }
        return applyBackgroundBitmaps(topBG, middleBG, bottomBG);
    }

    public boolean setBackgroundImage(Bitmap middle) {
        if (this.modeContext == null || this.modeContext.mSetting.isBackgroundLocked() || middle == null || middle.isRecycled()) {
            return false;
        }
        int width = this.modeContext.mSetting.getCanvasWidth();
        int height = this.modeContext.mSetting.getCanvasHeight();
        int imageWidth = middle.getWidth();
        int imageHeight = middle.getHeight();
        Bitmap scaledImage = null;
        try {
            // Unlike scaleBitmap, the image is stretched to exactly the canvas size. On out of
            // memory the method still returns true and marks the color dirty.
            if (width == imageWidth && height == imageHeight) {
                scaledImage = Bitmap.createBitmap(middle);
            } else {
                scaledImage = Bitmap.createScaledBitmap(middle, width, height, true);
            }
            this.modeContext.mSetting.setCustomBackground(true);
            this.modeContext.mStage.setBackgroundImages(null, scaledImage, null);
            this.modeContext.drawBackgroundTheme();
        } catch (OutOfMemoryError e) {
            handleOutOfMemory();
            BitmapUtils.recycleBitmap(scaledImage);
        }
        this.backgroundColorDirty = true;
        this.backgroundColor = 0;
        return true;
    }

    @Override
    public void setBackgroundColor(int argb) {
        // Skipped when the color is unchanged and no image has replaced it since. The color and
        // dirty flag are updated only after the new background is applied, so after out of memory
        // a retry repaints.
        if (this.modeContext != null && !this.modeContext.mSetting.isBackgroundLocked() && (this.backgroundColor != argb || this.backgroundColorDirty)) {
            try {
                Bitmap newBackground = Bitmap.createBitmap(this.modeContext.mSetting.getCanvasWidth(), this.modeContext.mSetting.getCanvasHeight(), Bitmap.Config.ARGB_8888);
                newBackground.eraseColor(argb);
                applyBackgroundBitmaps(null, newBackground, null);
                this.backgroundColor = argb;
                this.backgroundColorDirty = false;
                BitmapUtils.recycleBitmap(newBackground);
            } catch (OutOfMemoryError e) {
                handleOutOfMemory();
            }
        }
    }

    /**
     * Builds a canvas-sized bitmap from the top, middle and bottom drawables, sized against the
     * layer 0 bitmap. Returns null when locked, when there is no stage, or on out of memory.
     * Without a layer 0 bitmap the result is left blank.
     */
    public Bitmap getBackgroundImage() {
        if (this.modeContext == null || this.modeContext.mStage == null || this.modeContext.mSetting.isBackgroundLocked()) {
            return null;
        }
        Bitmap backgroundImage = null;
        Canvas canvas = null;
        try {
            backgroundImage = Bitmap.createBitmap(this.modeContext.mSetting.getCanvasWidth(), this.modeContext.mSetting.getCanvasHeight(), Bitmap.Config.ARGB_8888);
            canvas = new Canvas(backgroundImage);
        } catch (OutOfMemoryError e) {
            handleOutOfMemory();
            backgroundImage = null;
        }
        Bitmap background = this.modeContext.mStage.getLayerBitmap(0);
        if (!(canvas == null || background == null)) {
            int backgroundWidth = background.getWidth();
            int backgroundHeight = background.getHeight();
            float topOffset = 0.0f;
            if (this.modeContext.mStage.topBackground != null) {
                int topImageWidth = this.modeContext.mStage.topBackground.getIntrinsicWidth();
                int intrinsicHeight = this.modeContext.mStage.topBackground.getIntrinsicHeight();
                // The width ratio is rounded up to one decimal before it scales the image height.
                // For example, a 700 px layer and a 480 px image give 1.458, rounded up to 1.5, so
                // a 100 px image is drawn 150 px tall. The middle tiles start at this offset.
                topOffset = ((float) (Math.ceil((double) ((((float) backgroundWidth) / ((float) topImageWidth)) * 10.0f)) / 10.0d)) * ((float) intrinsicHeight);
                this.modeContext.mStage.topBackground.setBounds(0, 0, backgroundWidth, (int) topOffset);
                this.modeContext.mStage.topBackground.draw(canvas);
            }
            if (this.modeContext.mStage.middleBackground != null) {
                int middleContentWidth = this.modeContext.mStage.middleBackground.getIntrinsicWidth();
                int intrinsicHeight2 = this.modeContext.mStage.middleBackground.getIntrinsicHeight();
                float middleImageHeight = ((float) (Math.ceil((double) ((((float) backgroundWidth) / ((float) middleContentWidth)) * 10.0f)) / 10.0d)) * ((float) intrinsicHeight2);
                // Tile the middle image downwards from the bottom of the top image
                for (int i = (int) topOffset; i <= backgroundHeight && ((int) middleImageHeight) != 0; i = (int) (((float) i) + middleImageHeight)) {
                    this.modeContext.mStage.middleBackground.setBounds(0, i, backgroundWidth, (int) (((float) i) + middleImageHeight));
                    this.modeContext.mStage.middleBackground.draw(canvas);
                }
            }
            if (this.modeContext.mStage.bottomBackground != null) {
                int lowerImageWidth = this.modeContext.mStage.bottomBackground.getIntrinsicWidth();
                int intrinsicHeight3 = this.modeContext.mStage.bottomBackground.getIntrinsicHeight();
                float lowerImageHeight = ((float) (Math.ceil((double) ((((float) backgroundWidth) / ((float) lowerImageWidth)) * 10.0f)) / 10.0d)) * ((float) intrinsicHeight3);
                // The bottom image is drawn last and anchored to the bottom edge, so it covers any
                // middle tiles under it.
                this.modeContext.mStage.bottomBackground.setBounds(0, (int) (((float) backgroundHeight) - lowerImageHeight), backgroundWidth, backgroundHeight);
                this.modeContext.mStage.bottomBackground.draw(canvas);
            }
        }
        return backgroundImage;
    }

    /**
     * Returns 0 when there is no zoom controller.
     */
    public float getZoomLevel() {
        if (this.zoomController != null) {
            return this.zoomController.getZoomLevel();
        }
        return 0.0f;
    }

    public void setEraserMode() {
        if (this.modeContext != null && this.modeContext.mSetting != null) {
            this.modeContext.mSetting.setStrokeType(StrokeSprite.Type.Eraser);
            if (this.penSettingInfo != null) {
                this.modeContext.mSetting.setStrokeWidth(this.penSettingInfo.getEraserWidth());
            }
            // The mode changes before ModeChangedEvent is posted, so listeners already see mode 2.
            this.modeContext.changeModeTo(2);
            this.modeContext.mEventBusManager.post(this.modeContext.mEventBusManager.new ModeChangedEvent(2));
        }
    }

    public void setPenMode() {
        if (this.modeContext != null && this.modeContext.mSetting != null) {
            if (this.penSettingInfo != null) {
                this.modeContext.mSetting.setStrokeType(PenSettingInfo.toStrokeType(this.penSettingInfo.getPenType()));
                this.modeContext.mSetting.setStrokeWidth(this.penSettingInfo.getPenWidth());
            }
            this.modeContext.changeModeTo(1);
            this.modeContext.mEventBusManager.post(this.modeContext.mEventBusManager.new ModeChangedEvent(1));
        }
    }

    /**
     * Mode 7 is reported as 1. Unknown modes, or no mode context, give -1.
     */
    public int getMode() {
        if (this.modeContext == null) {
            return -1;
        }
        if (this.modeContext.getMode() == 1 || this.modeContext.getMode() == 7) {
            return 1;
        }
        if (this.modeContext.getMode() == 2) {
            return 2;
        }
        if (this.modeContext.getMode() == 3) {
            return 3;
        }
        if (this.modeContext.getMode() == 4) {
            return 4;
        }
        if (this.modeContext.getMode() == 5) {
            return 5;
        }
        if (this.modeContext.getMode() == 6) {
            return 6;
        }
        return -1;
    }

    /**
     * Snapshots only type, width, color and alpha; eraser width and beautify settings are not
     * kept.
     */
    private void saveLatestPenInfo() {
        PenSettingInfo info = getPenSettingInfo();
        this.latestPenInfo = new PenSettingInfo();
        this.latestPenInfo.setPenType(info.getPenType());
        this.latestPenInfo.setPenWidth(info.getPenWidth());
        this.latestPenInfo.setPenColor(info.getPenColor());
        this.latestPenInfo.setPenAlpha(info.getPenAlpha());
    }

    /**
     * Does nothing until a snapshot exists, because setPenSettingInfo ignores null.
     */
    protected void setLatestPenInfo() {
        setPenSettingInfo(this.latestPenInfo);
    }

    /**
     * Also saves the pen snapshot. Hidden BaseObjectSprites are included with the visible sprites.
     * On out of memory the list built so far is returned.
     */
    public LinkedList<ObjectInfo> getObjectInfos() {
        saveLatestPenInfo();
        LinkedList<AbstractSprite> arrObjects = this.modeContext.mStage.getSprites();
        LinkedList<ObjectInfo> arrObjectInfos = new LinkedList<>();
        try {
            for (int i = 0; i < arrObjects.size(); i++) {
                AbstractSprite sprite = arrObjects.get(i);
                if (sprite.isVisible() || ((sprite instanceof BaseObjectSprite) && ((BaseObjectSprite) sprite).isHidden())) {
                    arrObjectInfos.add(arrObjects.get(i).getObjectInfo(true));
                }
            }
            return arrObjectInfos;
        } catch (OutOfMemoryError e) {
            handleOutOfMemory();
        }
        return arrObjectInfos;
    }

    public LinkedList<StrokeInfo> getStrokeInfos() {
        LinkedList<AbstractSprite> arrObjects = this.modeContext.mStage.getSpritesOf(StrokeSprite.class);
        LinkedList<StrokeInfo> arrPathInfo = new LinkedList<>();
        for (int i = 0; i < arrObjects.size(); i++) {
            // Hidden strokes are included, while text, image and fill lists take only visible
            // sprites.
            if (arrObjects.get(i).isVisible() || ((StrokeSprite) arrObjects.get(i)).isHidden()) {
                arrPathInfo.add(((StrokeSprite) arrObjects.get(i)).toStrokeInfo(true));
            }
        }
        return arrPathInfo;
    }

    public LinkedList<TextInfo> getTextInfos() {
        LinkedList<AbstractSprite> arrObjects = this.modeContext.mStage.getSpritesOf(TextSprite.class);
        LinkedList<TextInfo> arrTextInfo = new LinkedList<>();
        for (int i = 0; i < arrObjects.size(); i++) {
            if (arrObjects.get(i).isVisible()) {
                arrTextInfo.add(((TextSprite) arrObjects.get(i)).toTextInfo(true));
            }
        }
        return arrTextInfo;
    }

    public LinkedList<ImageInfo> getImageInfos() {
        LinkedList<AbstractSprite> arrObjects = this.modeContext.mStage.getSpritesOf(BitmapSprite.class);
        LinkedList<ImageInfo> arrImageInfo = new LinkedList<>();
        for (int i = 0; i < arrObjects.size(); i++) {
            if (arrObjects.get(i).isVisible()) {
                arrImageInfo.add(((BitmapSprite) arrObjects.get(i)).createImageInfo(true));
            }
        }
        return arrImageInfo;
    }

    protected LinkedList<FillColorInfo> getFillColorInfos() {
        LinkedList<AbstractSprite> arrObjects = this.modeContext.mStage.getSpritesOf(FillColorTool.class);
        LinkedList<FillColorInfo> arrFillColorInfo = new LinkedList<>();
        for (int i = 0; i < arrObjects.size(); i++) {
            if (arrObjects.get(i).isVisible()) {
                arrFillColorInfo.add(((FillColorTool) arrObjects.get(i)).buildFillColorInfo(true));
            }
        }
        return arrFillColorInfo;
    }
}

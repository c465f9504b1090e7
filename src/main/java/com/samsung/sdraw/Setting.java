package com.samsung.sdraw;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;

/**
 * The state one canvas shares between its modes, stage and threads: canvas and screen size,
 * current stroke and text style, limits and the many switches the canvas view sets.
 */
class Setting {
    static final int DEFAULT_TEXT_COLOR = Color.BLACK;
    static final String DEFAULT_TEXT_FONT = "Sans";
    static final Layout.Alignment DEFAULT_TEXT_ALIGNMENT = Layout.Alignment.ALIGN_NORMAL;
    static String defaultFontName = DEFAULT_TEXT_FONT;

    /** Whether operations are recorded for undo and redo. */
    boolean mHistoricalOperationSupport = true;
    /** The canvas area a fill may cover. */
    Rect stageRect = new Rect();

    private final Rect canvasRect = new Rect();
    private final Rect screenRect = new Rect();
    private String cacheDirectory;
    /** Steps kept for undo: 100, or 30 in compatible mode (CanvasView.setCompatibleMode). */
    private int historySize = 100;
    private int maxImageCount = 20;
    private int maxObjectCount = 500;
    private int maxTextCount = 50;
    private int maxStrokeVectorSize = 1000;
    private int imageObjectMinimumEditableSize = 32;
    private StrokeSprite.InputMethod strokeInput = StrokeSprite.InputMethod.Hand;
    private StrokeSprite.Type strokeType = StrokeSprite.Type.Solid;
    private StrokeSprite.ThicknessParameter strokeParameter = StrokeSprite.ThicknessParameter.Constant;
    private float strokeWidth = 10f;
    private int strokeColor = Color.BLACK;
    private int fillingColor = Color.BLACK;
    private int beautifyId;
    private int[] styleParams = new int[PenSettingInfo.BEAUTIFY_PARAM_COUNT];
    private int lineFillStyle;
    private int slantValue;
    private int textType;
    private int textColor = DEFAULT_TEXT_COLOR;
    private int textSize = 10;
    private int maxTextSize = 50;
    private String textFont = DEFAULT_TEXT_FONT;
    private Layout.Alignment textAlignment = DEFAULT_TEXT_ALIGNMENT;
    private boolean strokeLongClickSelectOption, textLongClickSelectOption = true;
    private int selectBoxTolerance;
    private int ownerId;
    private boolean blockingMode, compatibleMode, customBackground, drawingReady, inputEnabled = true;
    private boolean textSelected, loading, notifyEnabled = true, objectSupportPenOnly, patentMode, renderBusy;
    private boolean strokeAnimationMode, textEditable = true, textZoomRotateMode, useHistoricalEvents;
    private boolean kidsPopup;
    private int strokeAnimationAngle;
    private RectF strokeAnimationRect, strokeAnimationOriginalRect;

    String getCacheDirectory() {
        return cacheDirectory;
    }

    void setCacheDirectory(String dir) {
        cacheDirectory = dir;
    }

    /** Deletes the cache files the sprites left in the cache directory. */
    void removeCacheFiles() {
        if (cacheDirectory != null) {
            FileUtil.prepareDirectory(cacheDirectory, false);
        }
    }

    void setCanvasRect(Rect r) {
        canvasRect.set(r);
        stageRect.set(0, 0, r.width(), r.height());
    }

    int getCanvasWidth() {
        return canvasRect.width();
    }

    int getCanvasHeight() {
        return canvasRect.height();
    }

    Rect getReadOnlyCanvasRect() {
        return new Rect(canvasRect);
    }

    void setScreenRect(Rect r) {
        screenRect.set(r);
    }

    int getScreenWidth() {
        return screenRect.width();
    }

    int getScreenHeight() {
        return screenRect.height();
    }

    Rect getReadOnlyScreenRect() {
        return new Rect(screenRect);
    }

    int getHistoryLimit() {
        return historySize;
    }

    int getMaxHistorySize() {
        return historySize;
    }

    void setHistorySize(int size) {
        historySize = size;
    }

    /** Layers a stage keeps besides its temporary layer: objects, selection and overlay. */
    int getLayerCount() {
        return 3;
    }

    int getMaxImageCount() {
        return maxImageCount;
    }

    int getMaxObjectCount() {
        return maxObjectCount;
    }

    int getMaxTextCount() {
        return maxTextCount;
    }

    int getMaxStrokeVectorSize() {
        return maxStrokeVectorSize;
    }

    int getImageObjectMinimumEditableSize() {
        return imageObjectMinimumEditableSize;
    }

    void setImageObjectMinimumEditableSize(int size) {
        imageObjectMinimumEditableSize = size;
    }

    StrokeSprite.InputMethod getStrokeInput() {
        return strokeInput;
    }

    void setStrokeInput(StrokeSprite.InputMethod input) {
        strokeInput = input;
    }

    StrokeSprite.Type getStrokeType() {
        return strokeType;
    }

    void setStrokeType(StrokeSprite.Type type) {
        strokeType = type;
    }

    StrokeSprite.ThicknessParameter getStrokeParameter() {
        return strokeParameter;
    }

    void setStrokeParameter(StrokeSprite.ThicknessParameter parameter) {
        strokeParameter = parameter;
    }

    float getStrokeWidth() {
        return strokeWidth;
    }

    void setStrokeWidth(float width) {
        strokeWidth = width;
    }

    int getStrokeColor() {
        return strokeColor;
    }

    void setStrokeColor(int color) {
        strokeColor = color;
    }

    int getFillingColor() {
        return fillingColor;
    }

    void setFillingColor(int color) {
        fillingColor = color;
    }

    int getBeautifyId() {
        return beautifyId;
    }

    void setBeautifyId(int id) {
        beautifyId = id;
    }

    int[] getStyleParams() {
        return styleParams;
    }

    void setStyleParams(int index, int value) {
        if (index >= 0 && index < styleParams.length) {
            styleParams[index] = value;
        }
    }

    void setStyleParams(int[] values) {
        if (values != null) {
            styleParams = values.clone();
        }
    }

    int getLineFillStyle() {
        return lineFillStyle;
    }

    void setLineFillStyle(int style) {
        lineFillStyle = style;
    }

    int getSlantValue() {
        return slantValue;
    }

    void setSlantValue(int value) {
        slantValue = value;
    }

    void setTextType(int type) {
        textType = type;
    }

    int getTextColor() {
        return textColor;
    }

    void setTextColor(int color) {
        textColor = color;
    }

    int getTextSize() {
        return textSize;
    }

    void setTextSize(int size) {
        textSize = size;
    }

    void setMaxTextSize(int size) {
        maxTextSize = size;
    }

    String getTextFont() {
        return textFont;
    }

    void setTextFont(String font) {
        textFont = font;
    }

    void setTextAlignment(Layout.Alignment alignment) {
        textAlignment = alignment;
    }

    boolean getStrokeLongClickSelectOption() {
        return strokeLongClickSelectOption;
    }

    void setStrokeLongClickSelectOption(boolean on) {
        strokeLongClickSelectOption = on;
    }

    boolean getTextLongClickSelectOption() {
        return textLongClickSelectOption;
    }

    void setTextLongClickSelectOption(boolean on) {
        textLongClickSelectOption = on;
    }

    void setSelectBoxTolerance(int tolerance) {
        selectBoxTolerance = tolerance;
    }

    void setOwnerId(int id) {
        ownerId = id;
    }

    boolean isBackgroundBitmapEnabled() {
        return customBackground;
    }

    boolean isBackgroundHidden() {
        return false;
    }

    boolean isBackgroundLocked() {
        return loading;
    }

    void setCustomBackground(boolean custom) {
        customBackground = custom;
    }

    boolean isBlockingMode() {
        return blockingMode;
    }

    void setBlockingMode(boolean on) {
        blockingMode = on;
    }

    boolean isBusy() {
        return renderBusy || loading;
    }

    void setRenderBusy(boolean busy) {
        renderBusy = busy;
    }

    void setLoading(boolean on) {
        loading = on;
    }

    boolean isCompatibleMode() {
        return compatibleMode;
    }

    void setCompatibleMode(boolean on) {
        compatibleMode = on;
    }

    boolean isDrawingBlocked() {
        return !inputEnabled;
    }

    void setDrawingReady(boolean ready) {
        drawingReady = ready;
    }

    void setInputEnabled(boolean enabled) {
        inputEnabled = enabled;
    }

    boolean isEventBusEnabled() {
        return notifyEnabled;
    }

    void setNotifyEnabled(boolean enabled) {
        notifyEnabled = enabled;
    }

    boolean isInvalidateDeferred() {
        return renderBusy;
    }

    boolean isInvalidateSuspended() {
        return loading;
    }

    boolean isKidsPopup() {
        return kidsPopup;
    }

    void useKidsPopup(boolean on) {
        kidsPopup = on;
    }

    boolean isObjectDisabled() {
        return loading;
    }

    boolean isObjectSupportPenOnly() {
        return objectSupportPenOnly;
    }

    void setObjectSupportPenOnly(boolean on) {
        objectSupportPenOnly = on;
    }

    boolean isPatentMode() {
        return patentMode;
    }

    void setPatentMode(boolean on) {
        patentMode = on;
    }

    /** Without a temporary layer, sprites in front of the selection go to the object layer. */
    boolean isRenderFrontOnBackground() {
        return compatibleMode;
    }

    boolean isStrokeAnimationMode() {
        return strokeAnimationMode;
    }

    void setStrokeAnimationMode(boolean on) {
        strokeAnimationMode = on;
    }

    void setStrokeAnimationAngle(int angle) {
        strokeAnimationAngle = angle;
    }

    void setStrokeAnimationRect(RectF rect) {
        strokeAnimationRect = rect;
    }

    void setStrokeAnimationOriginalRect(RectF rect) {
        strokeAnimationOriginalRect = rect;
    }

    boolean isTextEditable() {
        return textEditable;
    }

    void setTextEditable(boolean on) {
        textEditable = on;
    }

    boolean isTextInputBlocked() {
        return !inputEnabled;
    }

    void setIsTextSelected(boolean selected) {
        textSelected = selected;
    }

    /** Text follows zoom and rotation when on. */
    void setTextZoomRotateMode(boolean on) {
        textZoomRotateMode = on;
    }

    boolean isTransformEnabled() {
        return true;
    }

    void setUseHistoricalEvents(boolean on) {
        useHistoricalEvents = on;
    }

    boolean isUseHistoricalEvents() {
        return useHistoricalEvents;
    }
}

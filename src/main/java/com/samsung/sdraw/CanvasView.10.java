package com.samsung.sdraw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

public class CanvasView extends View implements ResourceListener, CanvasListener {
    ModeContext modeContext;
    FillingSettingInfo fillingSettingInfo;
    PenSettingInfo penSettingInfo;
    PenPreset defaultPenBundle;
    private TextSettingInfo textSettingInfo;
    private boolean textSettingPending = false;
    int previousMode = 1;
    OnLongPressListener longPressListener;
    boolean isActivated = false;
    boolean isMoving = false;
    boolean dropperActive = false;
    private static int[] alignmentOrdinals;
    private Rect canvasRect;
    private RectF canvasBounds = new RectF(0.0F, 0.0F, 800.0F, 480.0F);
    private Context context;
    private ZoomPanController zoomController;
    String fontDirectory = "";
    OnInitializeFinishListener onInitializeFinishListener;
    OutOfMemoryListener outOfMemoryListener;
    private boolean drawable = true;
    private boolean dropperMode = false;
    private boolean isFocusable = true;
    private boolean isLocked = false;
    private View.OnHoverListener hoverListener = null;
    private SettingView settingView;
    private View dropperColorView;
    private ImageButton closeButton;
    private PresetBitmapLoader dropperResources;
    boolean fillColorMode = false;
    private SystemResourceMonitor resourceMonitor;
    private SystemResourceMonitor.MainResource mainResource;
    OnModeChangedListener modeChangedListener;
    private String closeButtonText = "Close";
    private String dropperColorLabel = "DropperView Color";
    int lastPenType = 0;
    private PenPreset customPenBundle = null;
    private boolean bindSettings = true;

    /* forwards hover events to the listener that is currently set */
    static class HoverListenerProxy {
        public View.OnHoverListener listener;
        public View.OnHoverListener proxy = new View.OnHoverListener() {
            @Override
            public boolean onHover(View v, MotionEvent event) {
                // With no listener set the event is reported as not handled. The target listener
                // can be swapped without registering the proxy again.
                return HoverListenerProxy.this.listener != null
                        ? HoverListenerProxy.this.listener.onHover(v, event) : false;
            }
        };

        public void setListener(View.OnHoverListener listener) {
            this.listener = listener;
        }
    }

    public interface OnLongPressListener {
        public void onLongPress(float X, float Y);
        public void onLongPress();
    }

    public void setOnLongPressListener(OnLongPressListener longPressListener) {
        this.longPressListener = longPressListener;
    }

    public interface OutOfMemoryListener {
        public void onOutOfMemory();
    }
    public void setOutOfMemoryListener(OutOfMemoryListener listener) {
        outOfMemoryListener = listener;
    }

    public boolean getDrawable(){
        return drawable;
    }

    protected void setTouchEventDispatchMode(boolean isUseTouchEvent){
        this.isLocked = isUseTouchEvent;
    }

    protected boolean getTouchEventDispatchMode(){
        return isLocked;
    }

    protected boolean getDropperMode(){
        return dropperMode;
    }

    protected boolean getFillColorMode(){
        return fillColorMode;
    }

    protected boolean drawFillColorObject(FillColorInfo info){
        return drawFillColorObject(info, false);
    }

    protected void setHistoricalOperationSupport(boolean bSupport){
        if (modeContext != null && modeContext.mSetting != null){
            modeContext.mSetting.mHistoricalOperationSupport = bSupport;

            // Turning history off drops the stored history and tells listeners that neither undo
            // nor redo is available. Without a context and settings the call has no effect.
            if (!bSupport){
                if (modeContext.mStage != null)
                    modeContext.mStage.clearHistory();

                if (modeContext != null) {
                    modeContext.mEventBusManager.post(modeContext.mEventBusManager.new HistoryChangeEvent(false, false));
                }
            }
        }
    }

    protected boolean isHistoricalOperationSupport(){
        if (modeContext != null && modeContext.mSetting != null){
            return modeContext.mSetting.mHistoricalOperationSupport;
        }

        // Without a context and settings, history is reported as supported.
        return true;
    }


    protected boolean getTextLongClickSelectOption() {
        if(modeContext != null && modeContext.mSetting != null){
            return modeContext.mSetting.getTextLongClickSelectOption();
        }
        return true;
    }

    protected void setTextLongClickSelectOption(boolean bTextLongClickSelectable) {
        if(modeContext != null && modeContext.mSetting != null){
            modeContext.mSetting.setTextLongClickSelectOption(bTextLongClickSelectable);
        }
    }

    void applyFillingSettingInfo(FillingSettingInfo info) {
        if (fillingSettingInfo != null) {
            fillingSettingInfo.setFillingColor(info.getFillingColor());
        }
    }

    protected void readyToFileLoad() {
        // Mode 3 is left for previousMode before a file is loaded.
        if(modeContext.getMode() == 3)
            changeModeTo(previousMode);

        hideImm();
    }

    protected void setImageObjectMinimumEditableSize(int nMinSize){
        if (modeContext != null) {
            modeContext.mSetting.setImageObjectMinimumEditableSize(nMinSize);
        }
    }

    protected int getImageObjectMinimumEditableSize(){
        int nSize = 0;
        if (modeContext != null) {
            nSize = modeContext.mSetting.getImageObjectMinimumEditableSize();
        }

        // Returns 0 when there is no context.
        return nSize;
    }

    /**
     * The eraser (type 4) gets a circle and every other type gets a stroke preview. Returns null
     * for a missing setting or a non-positive size.
     */
    protected Bitmap createCanvasHoverPointerForStroke(PenSettingInfo pSettingInfo, int nWidth, int nHeight) {
        Bitmap outputBitmap = null;
        if (pSettingInfo != null && nWidth > 0 && nHeight > 0) {
            if (pSettingInfo.getPenType() != 4)
                outputBitmap = createPenHoverBitmap(pSettingInfo, nWidth, nHeight);
            else
                outputBitmap = createEraserHoverBitmap(pSettingInfo, nWidth, nHeight);
        }

        return outputBitmap;
    }

    private Bitmap createPenHoverBitmap(PenSettingInfo pSettingInfo, int nWidth, int nHeight) {
        Bitmap penBitmap = null;
        if (pSettingInfo != null && nWidth > 0 && nHeight > 0) {
            // index 4 is the eraser, which has no hover image
            final String[] hoverImages = new String[]{
                    "/snote_popup_btn_03_hover.png",
                    "/snote_popup_btn_04_hover.png",
                    "/snote_popup_btn_02_hover.png",
                    "/snote_popup_btn_01_hover.png",
                    null,
                    "/snote_popup_btn_05_hover.png",
                    "/snote_popup_btn_02_hover.png",
                    "/snote_popup_btn_05_hover.png",
            };

            // The pen type indexes the table directly, so it must be 0..7. If the image cannot be
            // loaded, an empty transparent bitmap of the same size is used instead.
            Bitmap hoverBg = PenSpriteBuilder.loadPresetBitmap(context, fontDirectory, hoverImages[pSettingInfo.getPenType()], nWidth, nHeight);
            if (hoverBg == null)
                hoverBg = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888); //transparent bitmap

            penBitmap = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(penBitmap);

            // The stroke or bar is drawn first and the hover image last, so the image sits on top
            // of the pen preview.
            if (pSettingInfo.getPenType() != 3) {
                BaseObjectSprite stroke = createPenDrawable(pSettingInfo, nWidth, nHeight);
                if (stroke != null) {
                    stroke.draw(canvas, stroke.getBounds());
                    // The preview sprite is only needed for this one draw, so it is released right
                    // away.
                    stroke.dispose();
                }
            } else {
                Paint paint = new Paint();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(pSettingInfo.getPenColor());
                paint.setAlpha(pSettingInfo.getPenAlpha());

                // Fixed pixel coordinates, independent of nWidth and nHeight. The bar spans x
                // 24..55 and is centered on y 63 with a height equal to the pen width. For
                // example, width 10 gives top 58 and bottom 68.
                float left = 24.0F;
                float top = 63.0F - pSettingInfo.getPenWidth() / 2.0F;
                float right = 55.0F;
                float bottom = pSettingInfo.getPenWidth() / 2.0F + 63.0F;

                canvas.drawRect(left, top, right, bottom, paint);
            }

            canvas.drawBitmap(hoverBg, 0, 0, null);
        }
        return penBitmap;
    }


    /**
     * Returns null for a missing setting or a non-positive size.
     */
    private Bitmap createEraserHoverBitmap(PenSettingInfo pSettingInfo, int nWidth, int nHeight) {
        if (pSettingInfo != null && nWidth > 0 && nHeight > 0) {
            Bitmap eraserBitmap = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
            if (eraserBitmap != null) {
                Canvas canvas = new Canvas(eraserBitmap);
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR); // Clear the bitmap

                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setColor(Color.BLACK);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1f);

                // A 1px black outline with a diameter of the eraser width, filled by a white disc
                // one pixel smaller in radius, so only a black ring shows at the edge. For
                // example, width 20 gives an outline radius of 10 and a fill radius of 9.
                canvas.drawCircle((float) nWidth / 2,
                        (float) nHeight / 2,
                        (float) pSettingInfo.getEraserWidth() / 2,
                        paint);

                paint.setColor(Color.WHITE);
                paint.setStyle(Paint.Style.FILL);

                canvas.drawCircle((float) nWidth / 2,
                        (float) nHeight / 2,
                        (float) pSettingInfo.getEraserWidth() / 2 - 1,
                        paint);

                return eraserBitmap;
            }
        }

        return null;
    }

    /**
     * The listener is told first, then the resource monitor frees memory.
     */
    void handleOutOfMemory() {
        if (outOfMemoryListener != null) {
            outOfMemoryListener.onOutOfMemory();
        }

        if (resourceMonitor != null) {
            resourceMonitor.releaseMemory();
        }
    }

    private BaseObjectSprite createPenDrawable(PenSettingInfo pSettingInfo, int nWidth, int nHeight) {
        BaseObjectSprite tempStroke = null;
        if (pSettingInfo != null && nWidth > 0 && nHeight > 0) {
            PenSpriteBuilder builder = modeContext.penSpriteBuilder;
            tempStroke = builder.createSprite(pSettingInfo, builder.createPreviewStroke(pSettingInfo.getPenType(), nWidth, nHeight));
        }
        return tempStroke;
    }

    /**
     * The mode follows the pen type after the switch: the eraser (type 4) selects mode 2, type 7
     * selects mode 7, and any other type selects mode 1.
     */
    protected PenSettingInfo changeNextPenSetting(boolean allowDefault, boolean allowCustom, boolean allowEraser) {
        PenSettingInfo nextPen = getNextPenSetting(allowDefault, allowCustom, allowEraser);
        setPenSettingViewInfo(nextPen);
        if(penSettingInfo.getPenType() == 4){
            changeModeTo(2);
        } else if (penSettingInfo.getPenType() == 7) {
            changeModeTo(7);
        } else {
            changeModeTo(1);
        }

        return nextPen;
    }

    /**
     * Picks the pen that follows the current one without applying it. It returns null when all
     * three allow flags are false, or when no branch below matches.
     */
    protected PenSettingInfo getNextPenSetting(boolean allowDefault, boolean allowCustom, boolean allowEraser) {
        PenSettingInfo temp = null;

        // Saving a non-eraser pen first creates both presets and fills them, so they exist before
        // the custom preset is read back below.
        if (penSettingInfo.getPenType() != 4 &&
                defaultPenBundle == null) {
            applyPenSetting(penSettingInfo);
        }

        if(allowDefault || allowCustom || allowEraser) {
            /*current mode is eraser mode*/
            boolean currentEraser = (penSettingInfo.getPenType() == 4);

            /*get history from setting view*/
            PenHistory history = settingView.getPenHistory();
            // The saved custom preset is expanded into a throwaway setting only to test it against
            // the history. If the history already holds it, the default choice is dropped so the
            // same pen is not offered twice.
            PenSettingInfo flag = new PenSettingInfo();
            restorePenSetting(customPenBundle, flag);
            if (history.contains(flag, false)) {
                allowDefault = false;
            }

            if (allowCustom) {
                if (history.size() > 0 && !currentEraser && !history.contains(penSettingInfo, true)) {
                    /*skip the first item*/
                    history.moveNext();
                    /*return history sub item*/
                    temp = penSettingFromSettings(history);
                } else if (history.hasCurrent()) {
                    /*return history's current item*/
                    temp = penSettingFromSettings(history);
                } else if (allowEraser && !currentEraser) {
                    /*return eraser*/
                    temp = createEraserSetting(penSettingInfo.getEraserWidth());
                } else if (allowDefault) {
                    /*get default setting*/
                    if (currentEraser && customPenBundle == null){
                        // When leaving the eraser with no custom preset yet, the pen type is reset
                        // to 0 and saved. This creates the presets from the current values before
                        // the custom preset is read.
                        penSettingInfo.setPenType(0);
                        applyPenSetting(penSettingInfo);
                    }

                    temp = penSettingFromBundle(customPenBundle);
                    history.moveNext();
                } else {
                    history.moveNext();
                    temp = penSettingFromSettings(history);
                }
            } else {
                /*default mode*/
                if (currentEraser && allowDefault) {
                    temp = penSettingFromBundle(defaultPenBundle);
                } else {
                    /*current mode is not eraser, but allow eraser is true*/
                    if (!currentEraser && allowEraser){
                        temp = createEraserSetting(penSettingInfo.getEraserWidth());
                    }
                }
            }
        }

        return temp;
    }

    /**
     * Eraser settings (type 4) never reach either preset. The custom preset is overwritten only
     * when the history does not already contain the setting.
     */
    void applyPenSetting(PenSettingInfo info) {
        if(defaultPenBundle == null)
            defaultPenBundle = new PenPreset();

        if(customPenBundle == null)
            customPenBundle = new PenPreset();

        PenHistory history = null;
        if (settingView != null) {
            history = settingView.getPenHistory();
        }

        if (history != null){
            if (!history.contains(info, false) && info.getPenType() != 4)
                storePenSetting(info, customPenBundle);

        }

        int tempPenType = info.getPenType();

        if(tempPenType != 4)
            storePenSetting(info, defaultPenBundle);

        // Pen type is not among the copied fields. For a non-eraser the old type is kept in
        // lastPenType before the new one is set. For an eraser, both the current type and
        // lastPenType are left unchanged.
        copyPenSettingFields(penSettingInfo, info);
        if(tempPenType != 4) {
            lastPenType = penSettingInfo.getPenType();
            penSettingInfo.setPenType(tempPenType);
        }
    }


    private void storePenSetting(PenSettingInfo info, PenPreset tempBundle) {
        PenPreset.copyFromInfo(info,tempBundle);
    }

    private void restorePenSetting(PenPreset tempBundle, PenSettingInfo info) {
        PenPreset.copyToInfo(tempBundle, info);
    }

    /**
     * Copies widths, colors and alphas for all pen types, plus the beautify values, but never the
     * pen type. Nothing is copied when equals reports the two as equal.
     */
    private void copyPenSettingFields(PenSettingInfo dst, PenSettingInfo src) {
        if (dst.equals(src)) {
            return;
        }

        // Eight slots, one per pen type 0..7, the same count as the hover image table.
        for (int i = 0; i < 8; ++i) {
            dst.setPenWidth(i, src.getPenWidth(i));
            dst.setPenColor(i, src.getPenColor(i));
            dst.setPenAlpha(i, src.getPenAlpha(i));
        }

        dst.setBeautifyId(src.getBeautifyId());
        dst.setBeautifyEffectParams(src.getBeautifyLineFillStyleIndex(), src.getBeautifySlantIndex());

        int[] values = src.getBeautifyStyleParams();
        for (int i = 0; i < values.length; ++i) {
            dst.setBeautifyStyleParams(i, values[i]);
        }
    }

    /**
     * Returns null when there is no history or it has no current entry.
     */
    private PenSettingInfo penSettingFromSettings(PenHistory penHistory){
        PenSettingInfo temp = null;
        if(penHistory != null ) {
            PenHistoryEntry penHistoryEntry = penHistory.getCurrent();
            if( penHistoryEntry != null) {
                temp = new PenSettingInfo();
                temp.setPenType(penHistoryEntry.getPenType());
                temp.setPenColor(penHistoryEntry.getPenColor());
                temp.setPenAlpha(penHistoryEntry.getPenAlpha());
                temp.setPenWidth(penHistoryEntry.getPenWidth());
                // Beautify values are carried over only for type 7. Every other type gets just
                // type, color, alpha and width.
                if (temp.getPenType() == 7) {
                    PenPreset preset = penHistoryEntry.getPenPreset();
                    int[] beautifyParams = preset.getBeautifyStyleParams();
                    for (int i = 0; i < beautifyParams.length; ++i) {
                        temp.setBeautifyStyleParams(i, beautifyParams[i]);
                    }
                    temp.setBeautifyId(preset.getBeautifyId());
                    temp.setBeautifyEffectParams(preset.getBeautifyLineFillStyleIndex(), preset.getBeautifySlantIndex());
                }
            }
        }
        return temp;
    }

    private PenSettingInfo penSettingFromBundle(PenPreset penBundle) {
        PenSettingInfo temp = new PenSettingInfo();
        restorePenSetting(penBundle, temp);
        return temp;
    }

    private PenSettingInfo createEraserSetting(int eraserWidth) {
        PenSettingInfo temp = new PenSettingInfo();
        temp.setPenType(4);
        temp.setEraserWidth(eraserWidth);
        return temp;
    }

    protected boolean getObjectSupportPenOnly(){
        if ( modeContext != null && modeContext.mSetting != null) {
            return modeContext.mSetting.isObjectSupportPenOnly();
        }

        // Reported as off when there is no context or settings.
        return false;
    }
    protected void setObjectSupportPenOnly(boolean bObjectSupportPenOnly) {
        if ( modeContext != null && modeContext.mSetting.isObjectSupportPenOnly() != bObjectSupportPenOnly) {

            if (bObjectSupportPenOnly)
                modeContext.mSetting.setObjectSupportPenOnly(true);
            else
                modeContext.mSetting.setObjectSupportPenOnly(false);

            if (canvasRect != null) {
                try {
                    // Resizing can run out of memory. In that case an event is posted and the
                    // method returns before the static flag in AbstractSettingView is updated.
                    modeContext.changeCanvasSize(canvasRect);
                } catch (OutOfMemoryError e) {
                    modeContext.mEventBusManager.post(modeContext.mEventBusManager.new OutOfMemoryEvent());
                    return;
                }

                if(bObjectSupportPenOnly) {
                    if (modeContext.mStage != null) {
                        // Clearing the object layer can change what is undoable, so the current
                        // undo and redo state is posted again afterwards.
                        modeContext.mStage.cleanUpObjectLayer();
                        modeContext.mEventBusManager.post(modeContext.mEventBusManager.new HistoryChangeEvent(modeContext.mStage.isUndoable(), modeContext.mStage.isRedoable()));
                    }
                }

                modeContext.invalidate();
            }
            AbstractSettingView.setObjectSupportPenOnly(bObjectSupportPenOnly);
        } else {
            // Without a context, or when the value is unchanged, only the static flag is kept in
            // step.
            if(AbstractSettingView.isObjectSupportPenOnly() == bObjectSupportPenOnly)
                return;

            AbstractSettingView.setObjectSupportPenOnly(bObjectSupportPenOnly);
        }
    }


    public interface OnModeChangedListener {
        void onModeChanged(int mode);
    }

    public void setOnModeChangedListener(OnModeChangedListener listener) {
        modeChangedListener = listener;
    }

    protected LinkedList<ObjectInfo> getSelectedObjectInfos() {
        LinkedList<ObjectInfo> objectInfoList = null;

        if (modeContext != null && modeContext.mStage != null) {
            objectInfoList = new LinkedList<ObjectInfo>();
            ArrayList<AbstractSprite> mSelectedSpriteList = modeContext.mStage.getSelectedSprites();
            if (mSelectedSpriteList.size() != 0) {
                // Walks the selection from last to first, so the result is in reverse selection
                // order. Invisible sprites are skipped.
                for (int i = mSelectedSpriteList.size() - 1; i >= 0; --i) {
                    AbstractSprite tempAbstractSprite = mSelectedSpriteList.get(i);
                    if (tempAbstractSprite.isVisible()) {
                        try {
                            objectInfoList.add(tempAbstractSprite.getObjectInfo(true));
                        } catch (OutOfMemoryError e) {
                            handleOutOfMemory();
                        }
                    }
                }
            }
        }

        // Null when there is no stage, and an empty list when nothing is selected.
        return objectInfoList;
    }

    @Override
    public void restoreTextSettingInfo() {
        if(isShowTextBox() && modeContext.getMode() != 3) {
            return;
        }

        // A pending text setting is applied once, and only when no text box is shown or the mode
        // is 3. The flag is then cleared so it is not applied again.
        if(textSettingPending && textSettingInfo!=null){
            setTextSettingViewInfo(textSettingInfo);
            textSettingPending = false;
        }
    }

    protected void setUseLongPressListener(boolean isUsed) {
        this.isFocusable = isUsed;
    }

    protected void setDrawingRect(Rect rect) {
        modeContext.useLimitedScreen(rect);
        modeContext.mSetting.setScreenRect(rect);
        // The same rectangle bounds drawing, hit testing in isPointOutsideRect and the zoom
        // controller, so all of them must be set together.
        this.canvasBounds = new RectF(rect);
        this.zoomController.setViewRect(rect);
        this.zoomController.setDrawingRect(rect);
    }

    private boolean isEventOutsideRect(MotionEvent ev) {
        // Touch coordinates are rounded to whole pixels before being mapped into the scene.
        return isPointOutsideRect(Math.round(ev.getX()), Math.round(ev.getY()));
    }

    private boolean isPointOutsideRect(int x, int y) {
        // transform from window coordinates to scene coordinates
        PointF result = modeContext.mStage.mapToScene(new PointF((float)x, (float)y));
        // The edges are inclusive, so a point exactly on the border counts as inside.
        return !(result.x >= canvasBounds.left
                && result.x <= canvasBounds.right
                && result.y >= canvasBounds.top
                && result.y <= canvasBounds.bottom);
    }

    protected int[] getSettingColorValues() {
        ColorPalette colorPalette = new ColorPalette(getContext());
        int[] intColors = colorPalette.getColors();
        int colorLength = colorPalette.getColorCount();
        // cut the palette at the last slot that holds the blank color
        for (int i = colorLength - 1; i > 0; --i) {
            if (intColors[i] == colorPalette.getBlankColor()) {
                colorLength = i;
                break;
            }
        }

        // The search stops above index 0, so slot 0 never cuts the list. For example, 10 colors
        // with the blank color at 7 and 9 return the first 9. With no blank color found, the whole
        // palette is returned.
        return Arrays.copyOfRange(intColors, 0, colorLength);
    }

    /**
     * Reordering is skipped in compatible mode. The same guard applies to the grouping calls
     * below.
     */
    protected void bringSpriteToFront() {
        if (modeContext != null) {
            if (!(modeContext != null && modeContext.mSetting.isCompatibleMode())) {
                final ArrayList<AbstractSprite> spriteList = modeContext.mStage.getSelectedSprites();
                modeContext.mStage.bringSpritesToFront(spriteList, true);
            }
        }
    }

    protected void bringSpriteToTop() {
        if (modeContext != null) {
            if (!(modeContext != null && modeContext.mSetting.isCompatibleMode())) {
                final ArrayList<AbstractSprite> spriteList = modeContext.mStage.getSelectedSprites();
                modeContext.mStage.bringSpritesToTop(spriteList, true);
            }
        }
    }

    protected void bringSpriteToBack() {
        if (modeContext != null) {
            if (!(modeContext != null && modeContext.mSetting.isCompatibleMode())) {
                final ArrayList<AbstractSprite> spriteList = modeContext.mStage.getSelectedSprites();
                modeContext.mStage.bringSpritesToBack(spriteList, true);
            }
        }
    }

    protected void bringSpriteToBottom() {
        if (modeContext != null) {
            if (!(modeContext != null && modeContext.mSetting.isCompatibleMode())) {
                final ArrayList<AbstractSprite> spriteList = modeContext.mStage.getSelectedSprites();
                modeContext.mStage.bringSpritesToBottom(spriteList, true);
            }
        }
    }

    protected void groupSprites() {
        if (modeContext != null) {
            if(!(modeContext != null && modeContext.mSetting.isCompatibleMode())) {
                // Grouping needs enough free memory and at least two selected sprites.
                if (resourceMonitor.hasEnoughMemory()) {
                    final ArrayList<AbstractSprite> spriteList = modeContext.mStage.getSelectedSprites();
                    if (spriteList.size() > 1) {
                        modeContext.mStage.groupSprites(spriteList, true);
                    }
                }
            }
        }
    }

    protected void ungroupGroupedSprite() {
        if (modeContext != null) {
            if(!(modeContext != null && modeContext.mSetting.isCompatibleMode())) {
                // Ungrouping is skipped when memory is low.
                if (resourceMonitor.hasEnoughMemory()) {
                    final ArrayList<AbstractSprite> spriteList = modeContext.mStage.getSelectedSprites();
                    modeContext.mStage.ungroupSprites(spriteList, true);
                }
            }
        }
    }

    protected void setMultiSelectMode(boolean bMulti) {
        if (modeContext != null) {
            if (!modeContext.mSetting.isCompatibleMode()) {
                DebugLog.debug("previousMode", "call setMultiSelectMode %s", Boolean.valueOf(bMulti));
                modeContext.getSelectMode().setMultiSelectMode(modeContext, bMulti);
            }
        }
    }

    protected boolean getMultiSelectMode() {
        return modeContext == null ? false : modeContext.getSelectMode().isMultiSelectMode();
    }

    private enum ResizeHandle {
        NONE, LEFT, TOP, RIGHT, BOTTOM, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT;
    }


    private ViewGroup createSpoidLayout(boolean setResolutionAdjust, int densityDpi) {
        float colorTopScale;
        float layoutScale;
        float colorSizeScale;
        float colorLeftScale;
        float closeLeftScale;
        float closeTopScale;
        float closeSizeScale;

        switch (densityDpi) {
            case 213: // own scale factors for 213 dpi
                colorTopScale = 0.79f;
                layoutScale = 0.75f;
                colorSizeScale = 0.755f;
                colorLeftScale = 0.755f;
                closeLeftScale = 0.755f;
                closeTopScale = 0.77f;
                closeSizeScale = 0.755f;
                break;

            default:
                // Any density other than 213 uses a scale of 1.
                colorTopScale = layoutScale = colorSizeScale = colorLeftScale = closeLeftScale = closeTopScale = closeSizeScale = 1f;
                break;
        }

        // The 240 dpi half-unit sizes apply only when setResolutionAdjust is false.
        boolean isHdpi = (densityDpi == 240);
        RelativeLayout layout = new RelativeLayout(context);
        // The adjusted sizes are twice the plain ones, times the density scale. For example, at
        // 213 dpi the adjusted width is 198 * 0.75 = 148.5 before conversion, against 99
        // unadjusted.
        layout.setLayoutParams(new RelativeLayout.LayoutParams(
                dropperResources.toPixels(setResolutionAdjust ? 198f * layoutScale : 99f),
                dropperResources.toPixels(setResolutionAdjust ? 64f * layoutScale : 32f)));

        closeButton = new ImageButton(context);
        RelativeLayout.LayoutParams closeLp = new RelativeLayout.LayoutParams(
                dropperResources.toPixels(setResolutionAdjust ? 48f * closeSizeScale : (isHdpi ? 24.5f : 24f)),
                dropperResources.toPixels(setResolutionAdjust ? 48f * closeSizeScale : (isHdpi ? 24.5f : 24f)));
        closeLp.leftMargin = dropperResources.toPixels(setResolutionAdjust ? 143f * closeLeftScale : (isHdpi ? 71.5f : 72f));
        closeLp.topMargin = dropperResources.toPixels(setResolutionAdjust ? 6f * closeTopScale : 3f);
        closeButton.setLayoutParams(closeLp);
        closeButton.setBackgroundDrawable(dropperResources.createStateDrawable(
                "/snote_spoid_btn_close_normal.png",
                "/snote_spoid_btn_close_press.png",
                "/snote_spoid_btn_close_press.png"));
        closeButton.setOnClickListener(toolClickListener);
        closeButton.setContentDescription(closeButtonText);
        layout.addView(closeButton);

        dropperColorView = new View(context);
        RelativeLayout.LayoutParams dropperLp = new RelativeLayout.LayoutParams(
                dropperResources.toPixels(setResolutionAdjust ? 40f * colorSizeScale : (isHdpi ? 21f : 20f)),
                dropperResources.toPixels(setResolutionAdjust ? 40f * colorSizeScale : (isHdpi ? 21f : 20f)));
        dropperLp.leftMargin = dropperResources.toPixels(setResolutionAdjust ? 89f * colorLeftScale : 44.5f);
        dropperLp.topMargin = dropperResources.toPixels(setResolutionAdjust ? 10f * colorTopScale : 5f);
        dropperColorView.setLayoutParams(dropperLp);
        dropperColorView.setOnClickListener(toolClickListener);
        dropperColorView.setContentDescription(dropperColorLabel);
        layout.addView(dropperColorView);

        return layout;
    }
}

package com.samsung.sdraw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import java.util.LinkedList;
import java.util.List;

public class CanvasView extends View implements TextBoxHost, TextBoxCallbacks {
    private static int[] alignmentOrdinals;
    int layerIndex;
    private SettingView settingView;
    ModeContext modeContext;
    private CursorEditText textEditor;
    private LongPressHandler eventHandler;
    private ImageButton deleteButton;
    private ImageButton kidsDeleteButton;
    private ImageView dropperPreviewImage;
    private View popupView;
    private View bottomHandleView;
    private int hoverX;
    private int hoverY;
    private int hoverWidth;
    private int hoverHeight;
    private PresetBitmapLoader dropperResources;
    private SystemResourceMonitor resourceMonitor;
    private boolean duualLayerMode;
    InitializeFinishListener initializeFinishListener;
    OnOrientationChangedListener onOrientationChangedListener;
    LinkedList<ObjectInfo> objectList;
    PenSettingInfo penSettings;
    private boolean bMaintainScaleOnResize = false;
    int previousMode = 1;
    private Rect landscapeBounds = new Rect();
    private Rect portraitBounds = new Rect();
    private boolean isInitialized = false;
    boolean isTextMode = false;
    boolean dropperActive = false;
    private boolean applyTransform = true;
    String fontDirectory = "";
    private boolean attachPending = false;
    private boolean dropperEnabled = true;
    private float defaultMinZoom = 1.0F;
    private boolean isDrawingStarted = false;
    private ViewGroup dropperParent = null;
    private String deleteButtonText = "Delete";
    private Context context;

    private enum HandlePosition {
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

    public interface OnOrientationChangedListener {
        void onOrientationChanged(boolean isLandscape);
    }

    /**
     * Maps srcRect onto dstRect in four steps: move srcRect's corner to the origin, scale, move to
     * dstRect's corner, then rotate about dstRect's centre. Both axes use the width ratio, so
     * dstRect's height is not matched, and srcRect must have a non-zero width. For src
     * (0,0,100,50) and dst (10,10,210,110) the ratio is 2, and (100,50) maps to (210,110).
     */
    private Matrix buildRectMatrix(RectF srcRect, RectF dstRect, float angle) {
        Matrix matrix = new Matrix();
        float wX = dstRect.width() / srcRect.width();
        matrix.postTranslate(-srcRect.left, -srcRect.top);
        matrix.postScale(wX, wX);
        matrix.postTranslate(dstRect.left, dstRect.top);
        matrix.postRotate(angle, dstRect.centerX(), dstRect.centerY());
        return matrix;
    }

    protected StrokeInfo transfromStrokeInfo(StrokeInfo strokeInfo) {
        Matrix elementToDisplayMatrix = buildRectMatrix(strokeInfo.originalRect, strokeInfo.rectf, strokeInfo.angle);
        float[] matrix = new float[9];
        elementToDisplayMatrix.getValues(matrix);
        float[] dest = new float[2];
        PointF[] nPoints = new PointF[strokeInfo.points.length];
        float widthRatio = strokeInfo.rectf.width() / strokeInfo.originalRect.width();
        for (int i = 0; i < nPoints.length; i++) {
            dest[0] = strokeInfo.points[i].x;
            dest[1] = strokeInfo.points[i].y;
            elementToDisplayMatrix.mapPoints(dest);
            nPoints[i] = new PointF();
            nPoints[i].x = dest[0];
            nPoints[i].y = dest[1];
        }
        // Stroke width scales by the same width ratio as the points, so a stroke 4 wide in a rect
        // widened twofold becomes 8 wide.
        StrokeInfo retStroke = new StrokeInfo(strokeInfo.type, strokeInfo.color, strokeInfo.alpha, strokeInfo.width * widthRatio, strokeInfo.pressure, nPoints, strokeInfo.meta_state, strokeInfo.event_time);
        // The rotation is already baked into the mapped points, so the result carries no angle of
        // its own.
        retStroke.angle = 0;
        return retStroke;
    }

    protected void setCompatibleMode(boolean bCompatible) {
        ModeContext modeContext = this.modeContext;
        if (modeContext != null) {
            modeContext.mSetting.setCompatibleMode(bCompatible);
            // Compatible mode sizes layer 2 to the screen and keeps a 30-step history. Otherwise
            // layer 2 shrinks to 1x1 and the history holds 100 steps.
            if (bCompatible) {
                ((Layer) this.modeContext.mStage.getLayers().get(2)).resize(this.modeContext.mSetting.getScreenWidth(), this.modeContext.mSetting.getScreenHeight());
                this.modeContext.getSelectMode().setMultiSelectMode(this.modeContext, false);
                this.modeContext.mSetting.setHistorySize(30);
            } else {
                ((Layer) this.modeContext.mStage.getLayers().get(2)).resize(1, 1);
                this.modeContext.mSetting.setHistorySize(100);
            }
            this.modeContext.mStage.renderAllSprites(null);
            // Mode 3 is the select mode; after the switch it is left for previousMode.
            if (this.modeContext.getMode() == 3) {
                applyModeChange(this.previousMode, false);
            }
            this.modeContext.invalidate();
        }
    }

    protected boolean getCompatibleMode() {
        ModeContext modeContext = this.modeContext;
        if (modeContext != null) {
            return modeContext.mSetting.isCompatibleMode();
        }
        return false;
    }

    protected void setDrawingFront(boolean bDrawingInFrontEnabled) {
    }

    protected void setSelectLayer(int layerID) {
        this.layerIndex = layerID;
    }

    protected int getSelectLayer() {
        return this.layerIndex;
    }

    protected void setDualLayerMode(boolean _bDualLayerMode) {
        this.duualLayerMode = _bDualLayerMode;
    }

    protected boolean getDualLayerMode() {
        return this.duualLayerMode;
    }

    protected void setHistorySize(int nSize) {
        this.modeContext.mSetting.setHistorySize(nSize);
    }

    protected void setStrokeLongClickSelectOption(boolean bStrokeLongClickSelectable) {
        ModeContext modeContext = this.modeContext;
        if (modeContext != null && modeContext.mSetting != null) {
            this.modeContext.mSetting.setStrokeLongClickSelectOption(bStrokeLongClickSelectable);
        }
    }

    protected boolean getStrokeLongClickSelectOption() {
        ModeContext modeContext = this.modeContext;
        if (modeContext != null && modeContext.mSetting != null) {
            return this.modeContext.mSetting.getStrokeLongClickSelectOption();
        }
        // Without a mode context or setting, the option reports true.
        return true;
    }

    protected void setPatentMode(boolean mode) {
        ModeContext modeContext = this.modeContext;
        if (modeContext != null) {
            modeContext.mSetting.setPatentMode(mode);
        }
    }

    protected boolean getPatentMode() {
        ModeContext modeContext = this.modeContext;
        if (modeContext != null) {
            return modeContext.mSetting.isPatentMode();
        }
        return false;
    }

    protected boolean addDropperSettingView(ViewGroup view) {
        // The dropper view is only accepted in a RelativeLayout; any other parent is refused and
        // logged.
        if (!(view instanceof RelativeLayout)) {
            Logger.warn("addDropperSettingView, DropperView of the parents should be the RelativeLayout.");
            return false;
        } else {
            this.dropperParent = view;
            return true;
        }
    }

    protected void setLoadState(boolean loading) {
        ModeContext modeContext = this.modeContext;
        if (modeContext != null) {
            modeContext.mSetting.setLoading(loading);
            if (loading) {
                // Queued input is dropped before blocking, so events received before loading are
                // not applied afterwards.
                this.modeContext.mThreadGroup.inputThread.clearQueue();
                applyBlockingMode(true);
            } else {
                applyBlockingMode(false);
            }
        }
    }

    protected void setKeyboardPredictiveTextDisable(boolean used) {
        // The text box is set up once; attachPending records that it has been.
        if (!this.attachPending) {
            initTextBox();
            this.attachPending = true;
        }
        if (used) {
            // Each raw input type goes with the matching private IME options that turn prediction
            // off or on.
            this.textEditor.setRawInputType(212993);
            this.textEditor.setPrivateImeOptions("inputType=PredictionOff;disablePrediction=true;XT9disable");
            return;
        }
        this.textEditor.setRawInputType(147457);
        this.textEditor.setPrivateImeOptions("inputType=PredictionOn;disablePrediction=false;XT9enable");
    }

    protected String getResizedTextSize(String textSize, float ratio) {
        return textSize;
    }

    protected void setMaintainScaleOnResize(boolean bMaintainScaleOnResize) {
        this.bMaintainScaleOnResize = bMaintainScaleOnResize;
    }

    protected boolean getMaintainScaleOnResize() {
        return this.bMaintainScaleOnResize;
    }

    private void makeTextDeletePopup() {
        if (!(getParent() instanceof RelativeLayout)) {
            Logger.warn("makeTextDeletePopup, CanvasView must set on RelativeLayout");
        } else if (this.popupView == null) {
            if (this.dropperResources == null) {
                this.dropperResources = new PresetBitmapLoader(this.context, this.fontDirectory);
            }
            RelativeLayout parent = (RelativeLayout) getParent();
            LinearLayout layout = new LinearLayout(this.context);
            LinearLayout.LayoutParams culLayoutParams = new LinearLayout.LayoutParams(-2, -2);
            layout.setLayoutParams(culLayoutParams);
            layout.setOrientation(1);
            layout.setGravity(1);
            layout.setPadding(0, 0, 0, 0);
            if (this.deleteButton == null) {
                this.deleteButton = new ImageButton(this.context);
                this.deleteButton.setFocusable(true);
                this.deleteButton.setContentDescription(this.deleteButtonText);
                PresetBitmapLoader presetBitmapLoader = this.dropperResources;
                this.deleteButton.setBackgroundDrawable(presetBitmapLoader.createStateDrawable("/ploating_popup_text_n.png", "/ploating_popup_text_p.png", "/ploating_popup_text_p.png"));
                PresetBitmapLoader presetBitmapLoader2 = this.dropperResources;
                StateListDrawable deleteStateList = presetBitmapLoader2.createStateDrawable("/ploating_popup_icon_delete_n.png", "/ploating_popup_icon_delete_d.png", "/ploating_popup_icon_delete_d.png");
                if (deleteStateList != null) {
                    this.deleteButton.setImageDrawable(deleteStateList);
                    this.deleteButton.setLayoutParams(culLayoutParams);
                    this.deleteButton.setPadding(0, 0, 0, 0);
                }
                layout.addView(this.deleteButton);
                this.deleteButton.setOnClickListener(this.selectModeClickListener);
            }
            if (this.dropperPreviewImage == null) {
                this.dropperPreviewImage = new ImageView(this.context);
                this.dropperPreviewImage.setFocusable(false);
                PresetBitmapLoader presetBitmapLoader3 = this.dropperResources;
                Drawable dropperImage = presetBitmapLoader3.loadDrawable("/ploating_popup_picker_down.png");
                if (dropperImage != null) {
                    this.dropperPreviewImage.setImageDrawable(dropperImage);
                    this.dropperPreviewImage.setLayoutParams(culLayoutParams);
                    this.dropperPreviewImage.setPadding(0, 0, 0, 0);
                }
                layout.addView(this.dropperPreviewImage);
            }
            Bitmap img_normal = this.dropperResources.loadBitmap("/ploating_popup_text_n.png");
            Bitmap img_normal_image = this.dropperResources.loadBitmap("/ploating_popup_picker_down.png");
            this.popupView = layout;
            if (parent != null) {
                int settingIndex = parent.indexOfChild(this.settingView);
                // Inserting at the setting view's index puts the popup just below it in drawing
                // order, so the setting view stays on top. If the setting view is not a child, the
                // index is -1 and the popup is appended.
                parent.addView(this.popupView, settingIndex, culLayoutParams);
            }
            // 4 is View.INVISIBLE, so the popup keeps its place in layout but stays hidden until
            // positioned.
            this.popupView.setVisibility(4);
            // hoverX and hoverY change only if both images load. The height is the button plus the
            // pointer image.
            if (img_normal != null && img_normal_image != null) {
                this.hoverX = img_normal.getWidth();
                this.hoverY = img_normal.getHeight() + img_normal_image.getHeight();
            }
        }
    }

    private void makeTextDeletePopupKids() {
        if (!(getParent() instanceof RelativeLayout)) {
            Logger.warn("makeTextDeletePopupKids, CanvasView must set on RelativeLayout");
        } else if (this.bottomHandleView == null) {
            if (this.dropperResources == null) {
                this.dropperResources = new PresetBitmapLoader(this.context, this.fontDirectory);
            }
            RelativeLayout parent = (RelativeLayout) getParent();
            LinearLayout pop_layout = new LinearLayout(this.context);
            // The popup has a fixed size of 56 by 54 dp. The 6 and 21 dp margins below fit the
            // background with the pointer at the bottom.
            LinearLayout.LayoutParams culLayoutParams = new LinearLayout.LayoutParams(this.dropperResources.dpToPx(56.0f), this.dropperResources.dpToPx(54.0f));
            pop_layout.setLayoutParams(culLayoutParams);
            pop_layout.setGravity(1);
            pop_layout.setPadding(0, 0, 0, 0);
            pop_layout.setBackgroundDrawable(this.dropperResources.loadDrawable("/kids_color_it_popup_bg1.png"));
            LinearLayout.LayoutParams deleteParam = new LinearLayout.LayoutParams(this.dropperResources.dpToPx(28.0f), this.dropperResources.dpToPx(28.0f));
            deleteParam.topMargin = this.dropperResources.dpToPx(6.0f);
            deleteParam.bottomMargin = this.dropperResources.dpToPx(21.0f);
            if (this.kidsDeleteButton == null) {
                this.kidsDeleteButton = new ImageButton(this.context);
                this.kidsDeleteButton.setFocusable(true);
                this.kidsDeleteButton.setContentDescription(this.deleteButtonText);
                PresetBitmapLoader presetBitmapLoader = this.dropperResources;
                this.kidsDeleteButton.setBackgroundDrawable(presetBitmapLoader.createSelectableStateDrawable("/kids_color_it_popup_delete.png", "/kids_color_it_popup_delete_press.png", "/kids_color_it_popup_delete_focus.png", "/kids_color_it_popup_delete_select.png"));
                this.kidsDeleteButton.setLayoutParams(deleteParam);
                this.kidsDeleteButton.setPadding(0, 0, 0, 0);
                this.kidsDeleteButton.setOnClickListener(this.selectModeClickListener);
            }
            pop_layout.addView(this.kidsDeleteButton);
            this.bottomHandleView = pop_layout;
            if (parent != null) {
                int settingIndex = parent.indexOfChild(this.settingView);
                parent.addView(this.bottomHandleView, settingIndex, culLayoutParams);
            }
            this.bottomHandleView.setVisibility(4);
            // This cast holds only because adding the view to the RelativeLayout replaced its
            // LinearLayout params with RelativeLayout params. Reading the size must stay after
            // addView.
            RelativeLayout.LayoutParams popupLayoutParams = (RelativeLayout.LayoutParams) this.bottomHandleView.getLayoutParams();
            this.hoverWidth = popupLayoutParams.width;
            this.hoverHeight = popupLayoutParams.height;
        }
    }

    private void updatePopupPosition(boolean bShow) {
        float sHeight = 1.0F;
        if (this.textEditor != null) {
            if (this.modeContext.mSetting.isKidsPopup() && this.bottomHandleView == null) {
                makeTextDeletePopupKids();
            } else if (this.popupView == null) {
                makeTextDeletePopup();
            }
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.textEditor.getLayoutParams();
            Rect vRect = new Rect(0, 0, getWidth(), getHeight());
            float sWidth;
            float roTx;
            float roTy;
            if (this.applyTransform) {
                sWidth = this.textEditor.getScaleX();
                sHeight = this.textEditor.getScaleY();
                // Scaling about the pivot shifts the origin by pivot minus pivot times scale. A
                // pivot of 100 at scale 0.5 moves the edge by 50.
                roTx = this.textEditor.getPivotX() - (this.textEditor.getPivotX() * sWidth);
                roTy = this.textEditor.getPivotY() - (this.textEditor.getPivotY() * sHeight);
            } else {
                sWidth = 1.0F;
                roTy = 0.0F;
                roTx = 0.0F;
            }
            float sLeft = roTx + params.leftMargin;
            float sTop = roTy + params.topMargin;
            // Text area of the editor, in view coordinates
            RectF scRect = new RectF((this.textEditor.getPaddingLeft() * sWidth) + sLeft,
                    (this.textEditor.getPaddingTop() * sHeight) + sTop,
                    ((params.width * sWidth) + sLeft) - (this.textEditor.getPaddingRight() * sWidth),
                    ((params.height * sHeight) + sTop) - (this.textEditor.getPaddingBottom() * sHeight));
            // When the editor is rotated, the popup is placed against the axis-aligned box around
            // the four rotated corners.
            if (this.applyTransform && this.textEditor.getRotation() != 0.0f) {
                // Use the bounding box of the rotated text area
                Matrix matrix = new Matrix();
                PointF pivot = new PointF((sWidth * this.textEditor.getPivotX()) + sLeft, (sHeight * this.textEditor.getPivotY()) + sTop);
                matrix.preRotate(this.textEditor.getRotation(), pivot.x, pivot.y);
                float[] src = GeometryUtil.toFloatArray(GeometryUtil.toCorners(scRect));
                matrix.mapPoints(src);
                PointF[] dst = GeometryUtil.toPointArray(src);
                scRect.left = dst[0].x;
                scRect.right = dst[0].x;
                scRect.top = dst[0].y;
                scRect.bottom = dst[0].y;
                for (int i = 0; i < 4; i++) {
                    if (dst[i].x < scRect.left) {
                        scRect.left = dst[i].x;
                    }
                    if (dst[i].x > scRect.right) {
                        scRect.right = dst[i].x;
                    }
                    if (dst[i].y > scRect.bottom) {
                        scRect.bottom = dst[i].y;
                    }
                    if (dst[i].y < scRect.top) {
                        scRect.top = dst[i].y;
                    }
                }
            }
            int popupWidth;
            int popupHeight;
            int gap;
            if (this.modeContext.mSetting.isKidsPopup()) {
                popupWidth = this.hoverWidth;
                popupHeight = this.hoverHeight;
                // Gap in pixels between the popup and the text area.
                gap = 22;
            } else {
                popupWidth = this.hoverX;
                popupHeight = this.hoverY;
                gap = 44;
            }
            // Place the popup above the text area, or below it when there is no room above
            float popupTop = scRect.top - popupHeight - gap;
            boolean isBelow;
            // Above is preferred; below is used only when the popup's top would fall above the
            // view.
            if (popupTop < vRect.top) {
                popupTop = scRect.bottom + gap;
                isBelow = true;
            } else {
                isBelow = false;
            }
            // If the popup still runs past the bottom, it goes back above. It is placed above the
            // view's bottom when the text area extends past it, otherwise above the text area's
            // bottom edge.
            if (popupHeight + popupTop > vRect.bottom) {
                popupTop = scRect.bottom > vRect.bottom ? vRect.bottom - popupHeight - gap : scRect.bottom - popupHeight - gap;
                isBelow = false;
            }
            int popupLeft = (int) (scRect.centerX() - popupWidth / 2.0F);
            int popupRight = popupLeft + popupWidth;
            // A popup 100 wide centred at x 30 gets a left of -20, which is pushed to 0. When the
            // popup is wider than the view, the left clamp wins.
            if (popupLeft < vRect.left) {
                popupLeft = vRect.left;
            } else if (popupRight > vRect.right) {
                popupLeft = vRect.right - popupWidth;
            }
            if (this.modeContext.mSetting.isKidsPopup()) {
                RelativeLayout.LayoutParams popupLayoutParams = (RelativeLayout.LayoutParams) this.bottomHandleView.getLayoutParams();
                popupLayoutParams.leftMargin = popupLeft;
                popupLayoutParams.topMargin = (int) popupTop;
                // The kids popup swaps its background and the button's margins instead of
                // reordering. The 6/21 dp pair matches the initial layout for the above position.
                if (isBelow) {
                    this.bottomHandleView.setBackgroundDrawable(this.dropperResources.loadDrawable("/kids_color_it_popup_bg2.png"));
                    LinearLayout.LayoutParams deleteParam = (LinearLayout.LayoutParams) this.kidsDeleteButton.getLayoutParams();
                    deleteParam.topMargin = this.dropperResources.dpToPx(17.0f);
                    deleteParam.bottomMargin = this.dropperResources.dpToPx(10.0f);
                } else {
                    this.bottomHandleView.setBackgroundDrawable(this.dropperResources.loadDrawable("/kids_color_it_popup_bg1.png"));
                    LinearLayout.LayoutParams deleteParam2 = (LinearLayout.LayoutParams) this.kidsDeleteButton.getLayoutParams();
                    deleteParam2.topMargin = this.dropperResources.dpToPx(6.0f);
                    deleteParam2.bottomMargin = this.dropperResources.dpToPx(21.0f);
                }
                try {
                    this.bottomHandleView.setLayoutParams(popupLayoutParams);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This only ever shows the popup; it is never hidden here.
                if (bShow && !this.bottomHandleView.isShown()) {
                    this.bottomHandleView.setVisibility(0);
                }
            } else {
                RelativeLayout.LayoutParams popupLayoutParams2 = (RelativeLayout.LayoutParams) this.popupView.getLayoutParams();
                popupLayoutParams2.leftMargin = popupLeft;
                popupLayoutParams2.topMargin = (int) popupTop;
                ((LinearLayout) this.popupView).removeAllViews();
                if (isBelow) {
                    if (this.deleteButton != null && this.dropperPreviewImage != null) {
                        this.dropperPreviewImage.setImageDrawable(this.dropperResources.loadDrawable("/ploating_popup_picker_up.png"));
                        ((LinearLayout) this.popupView).addView(this.dropperPreviewImage);
                        ((LinearLayout) this.popupView).addView(this.deleteButton);
                    }
                } else if (this.deleteButton != null && this.dropperPreviewImage != null) {
                    this.dropperPreviewImage.setImageDrawable(this.dropperResources.loadDrawable("/ploating_popup_picker_down.png"));
                    ((LinearLayout) this.popupView).addView(this.deleteButton);
                    ((LinearLayout) this.popupView).addView(this.dropperPreviewImage);
                }
                try {
                    this.popupView.setLayoutParams(popupLayoutParams2);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                if (bShow && !this.popupView.isShown()) {
                    this.popupView.setVisibility(0);
                }
            }
        }
    }

    public void setOnOrientationChangedListener(OnOrientationChangedListener listener) {
        this.onOrientationChangedListener = listener;
    }

    protected void closeCanvasView() {
        ModeContext modeContext = this.modeContext;
        if (modeContext != null) {
            setScrollDrawing(false);
            this.modeContext.deleteSerializedFile();
            if (this.modeContext.mThreadGroup != null) {
                this.modeContext.mThreadGroup.renderThread.setRunning(false);
                // Busy-waits in 1 ms steps until the render thread has stopped, so dispose never
                // runs while it is still drawing. An interrupt is logged and the wait continues.
                while (this.modeContext.mThreadGroup.renderThread.isRunning()) {
                    try {
                        Thread.sleep(1L);
                    } catch (InterruptedException e) {
                        Logger.error("CanvasView closeCanvasView() InterruptedException");
                    }
                }
            }
            this.modeContext.dispose();
        }
    }

    protected boolean drawFillColorObject(FillColorInfo _fillColor, boolean select) {
        if (this.modeContext != null && this.resourceMonitor.hasEnoughMemory() && (this.modeContext == null || !this.modeContext.mSetting.isBusy())) {
            // Waits for the render thread to go idle before a sprite is added.
            while (this.modeContext.mThreadGroup.renderThread.isRunning()) {
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException e) {
                    Logger.error("CanvasView drawFillColorObject(FillColorInfo, boolean) InterruptedException");
                }
            }
            this.modeContext.mSetting.setInputEnabled(false);
            if (this.modeContext != null && this.modeContext.mFactory != null) {
                Rect canvasRect = this.modeContext.mSetting.getReadOnlyCanvasRect();
                // The fill point must lie inside the canvas, with both edges inclusive. Outside it
                // nothing is drawn and false is returned.
                if (_fillColor.x >= 0 && _fillColor.x <= canvasRect.width() && _fillColor.y >= 0 && _fillColor.y <= canvasRect.height()) {
                    if (select) {
                        // previousMode is saved before leaving the current mode, so that leaving
                        // select mode later can return to it. It is not overwritten when the mode
                        // is already 3.
                        if (this.modeContext.getMode() != 3) {
                            this.previousMode = this.modeContext.getMode();
                            this.modeContext.onFinishJob();
                        }
                        FillColorTool fillColorSprite = createFillSprite(_fillColor);
                        if (fillColorSprite == null) {
                            return false;
                        }
                        this.modeContext.mStage.addSprite(fillColorSprite, true);
                        if (fillColorSprite != null) {
                            enterSpriteSelection(fillColorSprite);
                            renderAndInvalidate(fillColorSprite);
                        }
                    } else {
                        FillColorTool fillColorSprite3 = createFillSprite(_fillColor);
                        if (fillColorSprite3 == null) {
                            return false;
                        }
                        this.modeContext.mStage.addSprite(fillColorSprite3, true);
                        // Without selection, the fill is rendered directly on layer 0 and only its
                        // bounds are invalidated.
                        this.modeContext.mStage.renderSprite(0, fillColorSprite3, fillColorSprite3.computeBounds());
                        Rect bounds = this.modeContext.mStage.mapFromScene(fillColorSprite3.getBounds());
                        this.modeContext.invalidate(bounds);
                    }
                    this.modeContext.mSetting.setInputEnabled(true);
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    protected void setZoomFitToView() {
        if (this.modeContext != null) {
            int vWidth = getWidth();
            int vHeight = getHeight();
            // The larger of the two ratios makes the bounds cover the whole view. A 1080x1920 view
            // over 800x1280 bounds gives max(1.35, 1.5) = 1.5. landscapeBounds is used when
            // isInitialized is set, portraitBounds otherwise.
            float mRatio = Math.max((float) vWidth / (this.isInitialized ? this.landscapeBounds.width() : this.portraitBounds.width()),
                    (float) vHeight / (this.isInitialized ? this.landscapeBounds.height() : this.portraitBounds.height()));
            // Once drawing has started, the fixed default minimum zoom is used instead of the
            // fitted ratio.
            if (this.isDrawingStarted) {
                setMinZoom(this.defaultMinZoom);
                zoomTo(this.defaultMinZoom);
                return;
            }
            setMinZoom(mRatio);
            zoomTo(mRatio);
        }
    }

    /**
     * Returns null unless the mode is 3 and, when checkSelectMode is set, multi-select is on. The
     * current selection is cleared only when a mode is returned and unSelect is set.
     */
    private SelectMode prepareSelectMode(boolean checkSelectMode, boolean unSelect) {
        SelectMode selectMode = this.modeContext.getSelectMode();
        if (getMode() == 3 && selectMode != null && (!checkSelectMode || selectMode.isMultiSelectMode())) {
            if (unSelect) {
                selectMode.unselectAll(this.modeContext);
            }
        } else {
            Logger.info("multiObjectAPI", "This is not multiselection mode");
            selectMode = null;
        }
        return selectMode;
    }

    protected boolean selectObject(ObjectInfo objectInfo) {
        if (objectInfo == null) {
            return false;
        }
        if (getMode() != 3) {
            Logger.info("multiObjectAPI", "This is not a SELECT MODE");
            return false;
        }
        AbstractSprite sprite = this.modeContext.mStage.findSpriteById(objectInfo.getID());
        if (sprite == null) {
            return false;
        }
        // An already selected sprite returns true without touching the rest of the selection.
        if (sprite.isSelected()) {
            return true;
        }
        SelectMode selectMode = prepareSelectMode(false, false);
        if (selectMode == null) {
            return false;
        }
        // In single-select mode the previous selection is dropped, so only this sprite stays
        // selected.
        if (!selectMode.isMultiSelectMode()) {
            selectMode.unselectAll(this.modeContext);
        }
        selectMode.selectSprite(this.modeContext, sprite);
        showSelectBox(sprite);
        return true;
    }

    protected boolean selectObject(LinkedList<ObjectInfo> objectInfoList, boolean unSelect) {
        if (objectInfoList == null || objectInfoList.isEmpty()) {
            return false;
        }
        SelectMode selectMode = prepareSelectMode(true, unSelect);
        if (selectMode == null) {
            return false;
        }
        LinkedList<AbstractSprite> selectedSprites = new LinkedList<>();
        // The result reports whether findSprites succeeded, but whatever sprites it collected are
        // selected either way.
        boolean result = this.modeContext.mStage.findSprites(objectInfoList, selectedSprites);
        selectMode.selectSprites(this.modeContext, selectedSprites);
        return result;
    }

    private boolean selectSprites(List<AbstractSprite> listToSelect, boolean unSelect) {
        if (listToSelect == null || listToSelect.isEmpty()) {
            return false;
        }
        boolean result = false;
        SelectMode selectMode = prepareSelectMode(true, unSelect);
        if (selectMode == null) {
            return false;
        }
        // Hidden sprites are skipped; the result is true if at least one visible sprite was in the
        // list.
        for (AbstractSprite sprite : listToSelect) {
            if (sprite.isVisible()) {
                if (!sprite.isSelected()) {
                    selectMode.selectSprite(this.modeContext, sprite);
                }
                result = true;
            }
        }
        LinkedList<AbstractSprite> selectSprites = selectMode.getSelectedSprites();
        // The selection box is shown only when exactly one sprite is selected in total, counting
        // any selection kept from before.
        if (selectSprites.size() == 1) {
            AbstractSprite selectSprite = selectSprites.get(0);
            showSelectBox(selectSprite);
        }
        this.modeContext.mStage.relocateFrontAndBackSprites();
        return result;
    }

    protected boolean selectObject(RectF areaRect, boolean unSelect) {
        if (getMode() != 3 || !getMultiSelectMode()) {
            Logger.info("multiObjectAPI", "This is not multiselection mode");
            return false;
        }
        List<AbstractSprite> inBoundSprites = this.modeContext.mStage.getSpritesFromArea(areaRect);
        return selectSprites(inBoundSprites, unSelect);
    }

    protected boolean selectAll() {
        if (getMode() != 3 || !getMultiSelectMode()) {
            Logger.info("multiObjectAPI", "This is not multiselection mode");
            return false;
        }
        List<AbstractSprite> allSprites = this.modeContext.mStage.getSprites();
        // Passing false keeps the existing selection, and already selected sprites are left as
        // they are.
        return selectSprites(allSprites, false);
    }

    protected boolean deleteObject(LinkedList<ObjectInfo> objectInfoList, boolean emitEvent) {
        if (objectInfoList == null || objectInfoList.isEmpty()) {
            return false;
        }
        if (getMode() != 3 || !getMultiSelectMode()) {
            Logger.info("multiObjectAPI", "This is not multiselection mode");
            return false;
        }
        LinkedList<AbstractSprite> selectedSprites = new LinkedList<>();
        boolean result = this.modeContext.mStage.findSprites(objectInfoList, selectedSprites);
        // Nothing is deleted unless findSprites succeeds, and deletion applies to the current
        // layer only.
        if (result) {
            // emitEvent chooses the batch delete; otherwise sprites are removed one at a time.
            if (emitEvent) {
                this.modeContext.mStage.deleteSprites(selectedSprites, this.modeContext.mStage.getCurrentLayer(), false);
            } else {
                for (AbstractSprite sprite : selectedSprites) {
                    this.modeContext.mStage.deleteSprite(sprite, this.modeContext.mStage.getCurrentLayer());
                }
            }
            this.modeContext.mStage.relocateFrontAndBackSprites();
        }
        return result;
    }
}

package com.samsung.sdraw;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.provider.Settings;
import android.text.DynamicLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.text.InputType;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.common.io.Closeables;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * <p>
 * CanvasView allows user input for drawing objects with the S Pen/finger
 * </p>
 *
 * Drawing surface that hands touches to modeContext and hosts a text editor. Text styling goes to
 * the editor's spans while it is shown, else to the single selected TextSprite in mode 3.
 *
 * Turns object descriptions (strokes, text, images, fills and groups) into sprites on the stage of
 * modeContext, and hosts the pen, text and filling settings that replaying them temporarily
 * changes.
 */
public class CanvasView extends View
        implements TextBoxHost, ResourceAware {


    /**
     * Listener for object changes on the canvas.
     */
    public interface OnObjectListener {
        /**
         * Called when a stroke is inserting
         *
         * @param strokeInfo
         * @see StrokeInfo
         */
        public boolean onStrokeInserting(StrokeInfo strokeInfo);

        /**
         * Called when an object is inserted
         *
         * @param objectInfo
         * @param isLocal
         * @param isRedoUndo
         * @see ObjectInfo
         */
        public void onObjectInserted(ObjectInfo objectInfo, boolean isLocal, boolean isRedoUndo);

        /**
         * @param objectInfo
         * @param byUndo
         * @param byRedo
         * @param withGroupStateChange
         */
        public void onObjectInserted(ObjectInfo objectInfo, boolean byUndo, boolean byRedo, boolean withGroupStateChange);

        /**
         * Called when an object is deleted
         *
         * @param objectInfo
         * @param isLocal
         * @param isRedoUndo
         * @see ObjectInfo
         */
        public void onObjectDeleted(ObjectInfo objectInfo, boolean isLocal, boolean isRedoUndo, boolean isManual);

        /**
         * This is a second deletion overload with extra flags, and every implementer has to
         * provide both.
         */
        public void onObjectDeleted(ObjectInfo objectInfo, boolean isLocal, boolean isManual, boolean isUserObject, boolean isForward);

        public void onObjectClearAll(boolean isManual);

        /**
         * Called when an object is changed
         *
         * @param objectInfo
         * @param isLocal
         * @param isRedoUndo
         * @see ObjectInfo
         */
        public void onObjectChanged(ObjectInfo objectInfo, boolean isLocal, boolean isRedoUndo);

        public void onObjectSelected(ObjectInfo objectInfo, boolean focus);
    }

    /**
     * Implementers must provide both onLongPress overloads.
     */
    public interface OnLongPressListener {
        public void onLongPress(float x, float y);

        public void onLongPress();
    }

    /**
     * OnInitializeFinishListener
     */
    public interface OnInitializeFinishListener {
        /**
         * call when initialize finished
         */
        public void onFinish();
    }

    /**
     * callback function when out of memory occurred
     */
    public interface OutOfMemoryListener {
        /**
         * call when memory is full
         */
        public void onOutOfMemory();
    }

    /**
     * Callback interface triggered when a settings panel is shown or hidden.
     */
    public static interface OnSettingViewShowListener {
        public void onPenSettingViewShow(boolean shown);
        public void onEraserSettingViewShow(boolean shown);
        public void onTextSettingViewShow(boolean shown);
        public void onFillingSettingViewShow(boolean shown);
    }

    /**
     * Callback interface for eyedropper color selection events.
     */
    public static interface OnDropperColorChangeListener {
        public void onDropperColorChanged(int color);
    }

    /**
     * Notified when the device orientation changes.
     */
    public interface OnOrientationChangedListener {
        public void onOrientationChanged(boolean isLandscape);
    }

    /**
     * InitializeFinishListener is called when initialize finished
     */
    public interface InitializeFinishListener {
        /**
         * call when initialize finished
         */
        public abstract void onFinish();
    }

    /**
     * Notified when a drawing/editing mode transition occurs in the canvas.
     */
    public interface OnModeChangedListener {
        /**
         * Called when a transition to a different modes occur.
         *
         * @param mode current mode
         */
        public void onModeChanged(int mode);
    }

    /**
     * Notified when the z-order position of objects changes.
     */
    public interface ObjectDepthChangeListener {
        public void onObjectDepthChanged(ObjectInfo target, ObjectInfo adjacent);
    }

    public static interface OnVideoObjectListener {
        public void onVideoObjectPlay(ObjectInfo videoObject);
    }

    /**
     * Notified when the eyedropper tool is enabled or disabled.
     */
    public interface OnDropperModeEnabledListener {
        public void onDropperModeEnabled(boolean enabled);
    }

    protected static final int LAYER1 = 0;
    protected static final int LAYER2 = 1;

    /**
     * Normal drawing mode to draw object
     */
    public static final int PEN_MODE = 1;
    /**
     * Eraser mode to delete object
     */
    public static final int ERASER_MODE = 2;
    /**
     * Select mode to select object and modify object
     */
    public static final int SELECT_MODE = 3;
    /**
     * Text mode to modify text box
     */
    public static final int TEXT_MODE = 4;

    public static final int FILLING_MODE = 5;

    public static final int IMAGE_FILLING_MODE = 6;

    /**
     * Hand meta state
     */
    public static final int METASTATE_HAND = 0;
    /**
     * Pen meta state
     */
    public static final int METASTATE_PEN = 1;
    /**
     * Eraser meta state
     */
    public static final int METASTATE_ERASER = 2;
    /**
     * Max meta state
     */
    public static final int METASTATE_MAX = 3;

    /**
     * These are bit flags, so directions can be OR-ed. For example LEFT | TOP = 3 for the top-left
     * corner, with NONE = 0 meaning no hover scroll.
     */
    protected static final int SCROLL_ON_HOVER_NONE = 0;
    protected static final int SCROLL_ON_HOVER_LEFT = 1;
    protected static final int SCROLL_ON_HOVER_TOP = 2;
    protected static final int SCROLL_ON_HOVER_RIGHT = 4;
    protected static final int SCROLL_ON_HOVER_BOTTOM = 8;

    private static int[] switchTable;
    /**
     * Read once when the class loads, from the system defaults.
     */
    private static final int LONG_PRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();
    private static final int TAP_TIMEOUT = ViewConfiguration.getTapTimeout();

    int layerIndex;
    OnModeChangedListener modeChangedListener;
    OnVideoObjectListener videoObjectListener;
    int subMode;
    private Rect canvasRect;
    private SettingView settingView;
    TextSettingInfo textSettingInfo;
    /**
     * Saved zoom value
     */
    float currentZoom;
    /**
     * Whether view is ready or not
     */
    boolean laidOutInPortrait;
    private boolean isEditing;
    private int lastOrientation;

    /**
     * mode context (mSetting, mRender, mObjectList...)
     */
    ModeContext modeContext;
    private CursorEditText textEditor;
    private TextMode resizeHandler;
    private int canvasWidth;
    private int canvasHeight;
    private boolean isBackup;
    private int downX, downY;
    private ImageButton closeButton, deleteButton;
    private ImageView dropperImageView;
    /**
     * The selected text box button view
     */
    private View popupView;
    private View bottomHandleView;
    private int hoverX, hoverY, hoverWidth, hoverHeight;
    private Drawable textBoxBackground;
    private Drawable textBoxFocusBackground;
    private float textBoxScale;
    private Editable editableText;
    /**
     * Edge or corner of the text box being dragged
     */
    private ResizeHandle resizeType;
    PenSettingInfo penSettingInfo;
    private ContextMenu contextMenu;
    private HoverListenerHolder hoverListenerHolder;
    private View.OnTouchListener selectedTextTouchListener;
    private SystemResourceMonitor.MainResource mainResource;
    /**
     * A system resource monitor (memory)
     */
    private SystemResourceMonitor resourceMonitor;
    private View dropperView;
    private ImageButton kidsDeleteButton;
    private View textBoxFrame;
    TextSettingInfo textSettingInfo2;
    private Drawable leftHandleDrawable;
    private Drawable topHandleDrawable;
    private Drawable rightHandleDrawable;
    private Drawable bottomHandleDrawable;
    private Drawable cornerHandleDrawable;
    private Drawable rotateHandleDrawable;
    FillingSettingInfo fillingSettingInfo;
    private boolean isPopupShown;
    InitializeFinishListener initializeFinishListener;
    OnInitializeFinishListener onInitializeFinishListener;
    OnObjectListener objectListener;
    OutOfMemoryListener outOfMemoryListener;
    OnLongPressListener longPressListener;
    ObjectDepthChangeListener objectDepthChangeListener;
    OnSettingViewShowListener settingViewShowListener;
    OnDropperModeEnabledListener dropperModeEnabledListener;
    OnOrientationChangedListener orientationChangedListener;
    LinkedList<ObjectInfo> objectInfoList;
    PenSettingInfo savedPenSettingInfo;
    float lastTouchX;
    float lastTouchY;
    private int selectedObjectIndex = -1;
    boolean isScrolling = false;
    boolean isScaling = false;
    private boolean isLongPressed = false;
    /**
     * Starts in PEN_MODE (1).
     */
    int mode = PEN_MODE;
    boolean isTextMode = false;

    /**
     * canvas boundary of last landscape/portrait
     */
    private Rect portraitBounds = new Rect(), landscapeBounds = new Rect();
    private boolean wasPortrait = false;
    boolean isDrawing = false;
    boolean isErasing = false;
    boolean isSelecting = false;
    private boolean canvasEnabled = true;
    private boolean isHovering = false;
    private int popupWidth = 300;
    private int popupHeight = 200;
    /**
     * Serves as the upper limit when dragging the text box's top edge, and defaults to 800 x 480.
     */
    private RectF canvasBounds = new RectF(0, 0, 800, 480);
    private boolean isZooming = false;
    /**
     * canvas creation flag
     */
    private boolean canvasCreated = false;
    String textString = "";
    private boolean isPanMode = false;
    private boolean isMultiTouching = false;
    private boolean isTwoFingerScroll = false;
    private int touchPointerCount = 0;
    private boolean isHistoryEnabled = true;
    private boolean isTextBoxSelected = false;
    private boolean isObjectMoving = false;
    private boolean isSettingViewEnabled = true;
    private int scrollDirection = 0;
    private boolean isHoverScrolling = false;
    private int selectedLayer = -1;
    private boolean isDrawingEnabled = true;
    private boolean isFillingMode = false;
    private int scrollOffsetX = 0;
    private int scrollOffsetY = 0;
    private boolean isZoomed = false;
    private boolean isPanEnabled = true;
    private boolean isReadOnly = false;
    private boolean isUndoEnabled = true;
    private boolean isVideoPlaying = false;
    private float zoomScale = 1.0F;
    private boolean isContextMenuShown = false;
    private boolean isPenSettingShown = false;
    private boolean isEraserSettingShown = false;
    private boolean isTextSettingShown = false;
    private boolean isHoverEnabled = false;
    private boolean isFillingSettingShown = false;
    OnDropperColorChangeListener dropperColorChangeListener = null;
    private View.OnHoverListener hoverListener = null;
    boolean isDropperMode = false;
    private boolean isTextBoxEnabled = true;
    private int defaultColor = CanvasDefaults.DEFAULT_COLOR;
    private boolean isTextBoxMoving = false;
    private boolean isTextBoxResizing = false;
    boolean isTouchDown = false;
    private boolean isLongPressCanceled = false;
    private int metaState = 0;
    private boolean isSideButtonPressed = false;
    private boolean isHoverPointerShown = false;
    private float minScale = 1.0F;
    private int rotation = 0;
    private ViewGroup parentLayout = null;
    private boolean isKeyboardShown = false;
    private boolean isPopupEnabled = true;
    private String deleteLabel = "Delete";
    private String closeLabel = "Close";
    private String dropperColorLabel = "DropperView Color";
    /**
     * -1 matches MotionEvent.INVALID_POINTER_ID, meaning no pointer is tracked.
     */
    private int lastPointerId = -1;
    private int activePointerId = -1;
    private boolean isDropperVisible = false;
    private float textScale = 1.0F;
    private boolean isTextTouched = false;
    private boolean isTextChanged = false;
    private int textBoxState = 0;
    private boolean isFirstDraw = false;
    private boolean isSurfaceReady = false;
    private boolean isLayoutChanged = false;
    private boolean isSizeChanged = false;
    private boolean isOrientationChanged = false;
    private float touchStartX = 0.0F;
    private float touchStartY = 0.0F;
    private float touchEndX = 0.0F;
    private float touchEndY = 0.0F;
    private int hoverScrollFlags = 0;
    private boolean isZoomAnimating = false;
    private boolean isAntiAlias = true;
    /**
     * Alpha runs from 0 to 255, and 255 is fully opaque.
     */
    private int penAlpha = 255;
    private int eraserAlpha = 255;
    private RectF verticalScrollbarRect = null;
    private RectF previousDirtyRect = null;
    private long duration = 0L;
    private long downtime = 0L;
    private long hoverScrollDelay = 300L;
    private boolean isHoverScrollStarted = false;
    int touchMode = 0;

    static class HoverListenerHolder {
        public View.OnHoverListener hoverListener;
        public View.OnHoverListener defaultHoverListener = new View.OnHoverListener() {
            @Override
            public boolean onHover(View v, MotionEvent event) {
                // The field is read on every event, so setHoverListener replaces the delegate
                // without re-registering. With no delegate set, the event is not consumed.
                if (hoverListener != null) {
                    return hoverListener.onHover(v, event);
                }
                return false;
            }
        };

        public void setHoverListener(View.OnHoverListener listener) {
            hoverListener = listener;
        }

        static void releaseBitmap(Bitmap bitmap) {
            BitmapRecycler.recycle(bitmap);
        }
    }

    /**
     * NONE means the last down was not within an edge band, so moves do not resize.
     */
    private enum ResizeHandle {
        NONE, LEFT, TOP, RIGHT, BOTTOM, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The selected-text listener sees every event first, even in dropper mode, and its
            // return value is ignored.
            if (selectedTextTouchListener != null) {
                selectedTextTouchListener.onTouch(v, event);
            }

            // In dropper mode every event goes to the dropper view and is consumed, so no text box
            // resizing happens while the dropper is active.
            if (getDropperMode()) {
                event.setLocation(event.getX(), event.getY());
                updateDropperView(event, modeContext, canvasRect);
                return true;
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    if(modeContext.mSetting.isTextEditable()) {
                        boolean top = false;
                        boolean left = false;
                        boolean bottom = false;
                        boolean right = false;

                        Rect editorRect = new Rect(v.getPaddingLeft(),
                                v.getPaddingTop(),
                                (v.getWidth() - v.getPaddingLeft()),
                                (v.getHeight() - v.getPaddingTop()));

                        // Touches within this distance of an edge resize the text box
                        int boundarySensitivity = 5;
                        // Left and top bands are 5 wide inside the padding. The right and bottom
                        // tests add 5 to the touch and subtract 5 from the edge, so those bands
                        // are 10 wide. With width 300 and paddingLeft 10, editorRect.right is 290
                        // and the right band starts after x = 280.
                        int leftBoundary = v.getPaddingLeft() + boundarySensitivity;
                        int topBoundary = v.getPaddingTop() + boundarySensitivity;
                        int rightBoundary = editorRect.right - boundarySensitivity;
                        int bottomBoundary = editorRect.bottom - boundarySensitivity;
                        if (topBoundary > event.getY()) {
                            top = true;
                        }
                        if (leftBoundary > event.getX()) {
                            left = true;
                        }
                        if (bottomBoundary < event.getY() + boundarySensitivity) {
                            bottom = true;
                        }
                        if (rightBoundary < event.getX() + boundarySensitivity) {
                            right = true;
                        }

                        // Every down marks the text as touched and shows the editor, whether or
                        // not it starts a resize.
                        isTextTouched = true;
                        textEditor.setVisibility(View.VISIBLE);


                        resizeType = ResizeHandle.NONE;
                        // When a touch lies in two bands the corner handle wins. Left and right
                        // are checked first, then top and bottom within each.
                        if (left) {
                            if (top) {
                                resizeType = ResizeHandle.TOP_LEFT;
                            } else if (bottom) {
                                resizeType = ResizeHandle.BOTTOM_LEFT;
                            } else {
                                resizeType = ResizeHandle.LEFT;
                            }
                        } else if (right) {
                            if (top) {
                                resizeType = ResizeHandle.TOP_RIGHT;
                            } else if (bottom) {
                                resizeType = ResizeHandle.BOTTOM_RIGHT;
                            } else {
                                resizeType = ResizeHandle.RIGHT;
                            }
                        } else {
                            if (top) {
                                resizeType = ResizeHandle.TOP;
                            } else if (bottom) {
                                resizeType = ResizeHandle.BOTTOM;
                            }
                        }

                        // A touch in an edge band cancels any pending long press and is consumed,
                        // so it starts a resize instead of text interaction. Touches inside fall
                        // through with false and reach the editor.
                        if (resizeType != ResizeHandle.NONE) {
                            v.cancelLongPress();
                            return true;
                        }
                    }
                    else
                    {
                        isTextTouched = true;
                        textEditor.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // resizeType is only reset on a down while text is editable. The editability
                    // check is repeated here so a handle left from an earlier gesture cannot
                    // resize.
                    if (resizeType != ResizeHandle.NONE && modeContext.mSetting.isTextEditable()) {
                        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) textEditor
                                .getLayoutParams();
                        // In this handler the Rect is not a set of edges. Left and top hold the
                        // margins, while right and bottom hold the box's width and height, which
                        // is why they are written back to param.width and param.height.
                        Rect rect = new Rect(param.leftMargin, param.topMargin,
                                param.width, param.height);
                        if (resizeType == ResizeHandle.LEFT
                                || resizeType == ResizeHandle.TOP_LEFT
                                || resizeType == ResizeHandle.BOTTOM_LEFT) {
                            // The left edge moves by dx = round(-touchX / getScale()). A touch at
                            // x = -20 with scale 2 gives dx = 10 and widens the box by 10.
                            int left = (int) (param.leftMargin + event.getX());
                            int dx = Math.round((rect.left - left) / getScale());
                            int padding = textEditor.getPaddingLeft() + textEditor.getPaddingRight();
                            // When the new width passes the minimum, rect.right is raised by dx
                            // twice and lowered once after. It ends at old width + dx when
                            // accepted and at the old width otherwise.
                            rect.right = rect.right + dx;
                            // The minimum width is the horizontal padding plus four times the text
                            // size. With padding 20 and text size 30 the box cannot get narrower
                            // than 140.
                            if (rect.right > (padding + textSettingInfo2.getTextSize() * 4)) {
                                // rect.left keeps the previous margin while param.leftMargin takes
                                // the new one.
                                rect.left = param.leftMargin;
                                param.leftMargin = left;
                                param.width = param.width + dx;
                                rect.right = rect.right + dx;
                            }
                            rect.right = rect.right - dx;
                            if (rect.right < padding + textSettingInfo2.getTextSize() * 4) {
                                rect.right = padding + textSettingInfo2.getTextSize() * 4;
                            }
                        }

                        if (resizeType == ResizeHandle.RIGHT
                                || resizeType == ResizeHandle.TOP_RIGHT
                                || resizeType == ResizeHandle.BOTTOM_RIGHT) {
                            // Touch coordinates are relative to the editor, so for the right edge
                            // the touch x is the new width directly. The same minimum as for the
                            // left edge applies.
                            rect.right = (int) (event.getX());
                            int padding = textEditor.getPaddingLeft() + textEditor.getPaddingRight();
                            if (rect.right < padding + textSettingInfo2.getTextSize() * 4)
                            {
                                rect.right = padding + textSettingInfo2.getTextSize() * 4;
                            }
                        }

                        if (resizeType == ResizeHandle.TOP
                                || resizeType == ResizeHandle.TOP_LEFT
                                || resizeType == ResizeHandle.TOP_RIGHT) {
                            int top = (int) (param.topMargin + event.getY());
                            int dy = Math.round((rect.top - top) / getScale());

                            // Calculate height
                            TextPaint textPaint = new TextPaint();
                            // An empty editor is measured with the default text from the setting
                            // view, or "Insert Text" when there is no setting view, so an empty
                            // box still keeps room for a line of text.
                            SpannableStringBuilder sBuilder = new SpannableStringBuilder(textEditor.getText());
                            if (sBuilder.length() <= 0) {
                                if (settingView != null) {
                                    sBuilder.append(settingView.getDefaultText());
                                } else {
                                    sBuilder.append("Insert Text");
                                }
                            }
                            Layout.Alignment align;
                            // Before the editor has been laid out, getLayout() returns null, and
                            // the measuring layout is then built with a null alignment.
                            if (textEditor.getLayout() == null) {
                                align = null;
                            } else {
                                align = textEditor.getLayout().getAlignment();
                            }
                            DynamicLayout mLayout = new DynamicLayout(sBuilder,
                                    textPaint,
                                    rect.right - (textEditor.getPaddingLeft() + textEditor.getPaddingRight()),
                                    align, 1.0f, 0f, false);
                            // layoutHeight is the height the text needs at the current width
                            // (rect.right minus horizontal padding), with line spacing 1.0, no
                            // extra spacing and no font padding.
                            int layoutHeight = mLayout.getHeight();
                            // Calculate height end

                            if (((param.height + dy) - (textEditor.getPaddingTop() + textEditor.getPaddingBottom()) > layoutHeight)) {
                                // The top edge moves only while the new inner height (height + dy
                                // minus vertical padding) stays above layoutHeight, so dragging
                                // the top down cannot squeeze the box below its text.
                                param.topMargin = top;
                                rect.top = top;
                                rect.bottom = rect.bottom + dy;
                                param.height = param.height + dy;

                                // If the new top lies above canvasBounds.top, the overshoot
                                // divided by getScale() is taken off the height and the top is
                                // pinned to the bounds.
                                if (param.topMargin < canvasBounds.top) {
                                    rect.bottom = rect.bottom - Math.round((canvasBounds.top - param.topMargin) / getScale());
                                    param.height = param.height - Math.round((canvasBounds.top - param.topMargin) / getScale());
                                    param.topMargin = (int) canvasBounds.top;
                                    rect.top = (int) canvasBounds.top;
                                }
                            }
                        }
                        if (resizeType == ResizeHandle.BOTTOM
                                || resizeType == ResizeHandle.BOTTOM_LEFT
                                || resizeType == ResizeHandle.BOTTOM_RIGHT)
                        {
                            rect.bottom = (int) (event.getY());
                            // A dragged bottom edge never makes the box shorter than 100.
                            if (rect.bottom < 100)
                            {
                                rect.bottom = 100;
                            }
                        }

                        // Only when fitTextBoxToRect returns true are the rect values written into
                        // the layout params. Otherwise param keeps what the edge branches set.
                        if (fitTextBoxToRect(rect, false)) {
                            param.width = rect.right;
                            param.height = rect.bottom;

                            param.leftMargin = rect.left;
                            param.topMargin = rect.top;
                        }

                        // The padded content origin is mapped to scene coordinates and the padding
                        // taken off again. This gives the scene position of the box's outer corner
                        // used for the canvas checks below.
                        PointF scenePoint = modeContext.mStage.mapToScene(new PointF(rect.left + textEditor.getPaddingLeft(), rect.top + textEditor.getPaddingTop()));
                        scenePoint.x = Math.round(scenePoint.x - textEditor.getPaddingLeft());
                        scenePoint.y = Math.round(scenePoint.y - textEditor.getPaddingTop());

                        // A box starting left of or above canvasRect has its margin pinned to the
                        // canvas edge. The right and bottom checks trim width and height so that
                        // scenePoint plus size stays within canvasRect.
                        if (scenePoint.x < canvasRect.left) {
                            param.width = rect.right;
                            param.leftMargin = canvasRect.left;
                        }
                        if (scenePoint.y < canvasRect.top) {
                            param.height = rect.bottom;
                            param.topMargin = canvasRect.top;
                        }
                        if (scenePoint.x + param.width > canvasRect.right)
                        { param.width = (int) (canvasRect.right - scenePoint.x); }
                        if (scenePoint.y + param.height > canvasRect.bottom)
                        { param.height = (int) (canvasRect.bottom - scenePoint.y); }
                        // Right and bottom margins are derived so that margin, size and margin add
                        // up to the view size. A view 800 wide with leftMargin 100 and width 300
                        // gives rightMargin 400.
                        param.rightMargin = getWidth() -
                                (param.leftMargin + param.width);
                        param.bottomMargin = getHeight() -
                                (param.topMargin + param.height);

                        textEditor.setLayoutParams(param);
                        updateTextBoxLayout(false);
                        // Returning true keeps the editor's own onTouchEvent from seeing resize
                        // moves.
                        return true;
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) textEditor
                            .getLayoutParams();
                    // The height listener gets the height from before fitTextBoxToRect(rect, true)
                    // and param.height after it. param is the editor's own LayoutParams object, so
                    // the two differ only if that call changes them.
                    int backupHeight = param.height;
                    Rect rect = new Rect(param.leftMargin,
                            param.topMargin, param.width, param.height);
                    PointF position = modeContext.mStage.mapToScene(new PointF(
                            rect.left + textEditor.getPaddingLeft(),
                            rect.top + textEditor.getPaddingTop()));
                    position.x = Math.round(position.x - textEditor.getPaddingLeft());
                    position.y = Math.round(position.y - textEditor.getPaddingTop());
                    fitTextBoxToRect(rect, true);
                    if (resizeHandler.heightListener != null) {
                        resizeHandler.heightListener.onHeightChanged(backupHeight, param.height);
                    }
                    // Up is not consumed, so the editor still receives it.
                    break;
                }
                default:
                    break;
            }
            return false;
        }
    };

    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            // The keyboard is shown for the focused view but hidden with the canvas's window
            // token, and both calls pass 0 flags.
            if (hasFocus)
            { imm.showSoftInput(view, 0); }
            else
            { imm.hideSoftInputFromWindow(getWindowToken(), 0); }
        }
    };

    // Gesture Controller
    private ZoomPanController zoomController;

    private boolean isMenuOpen = false;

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

    private LongPressHandler eventHandler;

    private HoverListenerHolder hoverDelegate;

    int previousMode = PEN_MODE;
    private boolean fixedZoom = false;

    /**
     * @brief call orientation changed listener
     */
    OnOrientationChangedListener orientationListener;

    private static int[] intBuffer;
    boolean isMoving = false;
    boolean dropperActive = false;
    private int touchState;
    boolean isHandleVisible = false;
    private boolean autoSave = true;
    private boolean hoverScrollEnabled = false;
    private float pendingZoom = 1.0F;
    private boolean backgroundPending = false;
    private RectF horizontalScrollbarRect = null;
        private Drawable iconDrawable1;
        private Drawable iconDrawable2;
        private Drawable iconDrawable5;
        private Drawable verticalScrollbarPressed;
        private Drawable activeHorizontalScrollbar;
        private Drawable activeVerticalScrollbar;
    private int scrollbarTouchMargin = 0;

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

        // This flag is what makes the next attach rebuild the disposed view; storage only decides
        // whether the state was saved for it.
        isHandleVisible = true;
        if (settingView != null) {
            settingView.onCanvasDetached();
        }
        super.onDetachedFromWindow();
    }

    private boolean attachPending = false;

    @Override
    protected void onAttachedToWindow() {
        // The canvas is rebuilt here only after a detach that set isHandleVisible; the first
        // attach leaves it to the constructor and onSizeChanged.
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
        }
        super.onAttachedToWindow();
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
        if (settingView != null) {
            modeContext.mEventBusManager.setSettingView(settingView);
        }

        penSettingInfo = new PenSettingInfo(getContext());
        // pen setting information
        if (penSettingInfo != null) {
            penSettingInfo.setModeContext(modeContext);
        }

        // Text Setting Information
        textSettingInfo = new TextSettingInfo(getContext());
        textSettingInfo2 = new TextSettingInfo(getContext());
        if (textSettingInfo2 != null) {
            textSettingInfo2.setModeContext(modeContext);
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
            if (customResize && wasPortrait != isPortrait() && modeContext != null
                    && modeContext.getMode() == TEXT_MODE) {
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

                // When isPortrait() is true the size is stored in portraitBounds, otherwise in
                // landscapeBounds. updateZoomForSize picks from the same pair using laidOutInPortrait.
                laidOutInPortrait = isPortrait();
                if (laidOutInPortrait) {
                    portraitBounds = new Rect(0, 0, r - l, b - t);
                } else {
                    landscapeBounds = new Rect(0, 0, r - l, b - t);
                }

                if (isDrawingStarted) {
                    setMinZoom(defaultMinZoom);
                    zoomTo(defaultMinZoom);
                }
                else {
                    setMinZoom(1.0f);
                    zoomTo(1.0f);
                }

                wasPortrait = isPortrait();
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
                    if (wasPortrait != isPortrait()) {
                        if (modeContext.getMode() == TEXT_MODE) {
                            // In mode 4 without applyTransform, a rotation only records the
                            // orientation and keeps the current zoom.
                            if (applyTransform) {
                                updateZoomForSize(r - l, b - t);
                            } else {
                                wasPortrait = isPortrait();
                            }
                        } else {
                            updateZoomForSize(r - l, b - t);
                            if (modeContext.getMode() == SELECT_MODE &&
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
                if (wasPortrait != isPortrait()) {
                    wasPortrait = isPortrait();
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
        wasPortrait = isPortrait();
        if (!fixedZoom) {
            // hoverScrollEnabled skips exactly one rezoom and is then cleared.
            if (hoverScrollEnabled) {
                hoverScrollEnabled = false;
            } else {
                // The minimum zoom is the larger ratio of the new size to the stored bounds. For
                // example, stored 800x480 and a new size of 480x800 give max(0.6, 1.667) = 1.667.
                float minZoom = Math.max(
                        (float) w / (laidOutInPortrait ? portraitBounds.width() : landscapeBounds.width()),
                        (float) h / (laidOutInPortrait ? portraitBounds.height() : landscapeBounds.height()));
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
    private boolean verticalTrackDragging = false;
    private boolean verticalScrollDragging = false;
    private boolean cornerScrollDragging = false;
    private boolean isDropperEnabled = false;
    private int verticalScrollbarAlpha = 255;
    private int horizontalScrollbarAlpha = 255;
    private long horizontalScrollTime = 0;
    private long verticalScrollTime = 0;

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
            if (verticalScrollbarAlpha == 0) {
                verticalScrollbarAlpha = 255;
            }
            if (horizontalScrollbarAlpha == 0) {
                horizontalScrollbarAlpha = 255;
            }

            if (evt.getAction() == MotionEvent.ACTION_DOWN) {
                isDropperEnabled = true;
            } else if (evt.getAction() == MotionEvent.ACTION_UP || evt.getAction() == MotionEvent.ACTION_CANCEL) {
                isDropperEnabled = false;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }

                if (horizontalScrollDragging || verticalScrollDragging || verticalTrackDragging || horizontalTrackDragging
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

            if ((horizontalScrollbarRect != null) && (verticalScrollbarRect != null)) {
                RectF horizontalLargeRect = new RectF(horizontalScrollbarRect);
                RectF verticalLargeRect = new RectF(verticalScrollbarRect);

                // These unions make the touch targets larger than the drawn thumbs. The horizontal
                // thumb grows upward by scrollbarTouchMargin and the vertical thumb grows leftward by it.
                // For example, a horizontalScrollbarRect of (100,460,200,470) with scrollbarTouchMargin 20 becomes
                // (100,440,200,470). With scrollbarTouchMargin 0 the rects keep their size.
                horizontalLargeRect.union(horizontalScrollbarRect.right, horizontalScrollbarRect.top - scrollbarTouchMargin);
                verticalLargeRect.union(verticalScrollbarRect.left - scrollbarTouchMargin, verticalScrollbarRect.bottom);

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
                    activeHorizontalScrollbar = iconDrawable2;
                    activeVerticalScrollbar = iconDrawable5;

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
                    verticalScrollDragging = true;

                    dragStartX = evt.getX();
                    dragStartY = evt.getY();
                    dragOriginX = zoomController.getPanX();
                    dragOriginY = zoomController.getPanY();
                    activeHorizontalScrollbar = iconDrawable1;
                    activeVerticalScrollbar = verticalScrollbarPressed;

                    // invalidate handle area
                    invalidate(new Rect((int) verticalLargeRect.left, (int) verticalLargeRect.top,
                            (int) verticalLargeRect.right, (int) verticalLargeRect.bottom));
                    return true;

                }
                // end touch event
                if (action == MotionEvent.ACTION_UP) {
                    horizontalScrollDragging = false;
                    verticalScrollDragging = false;

                    activeHorizontalScrollbar = iconDrawable1;
                    activeVerticalScrollbar = iconDrawable5;

                }

                if (action == MotionEvent.ACTION_DOWN) {

                    // These are the track strips, each scrollbarTouchMargin thick, and the corner square
                    // is kept out of both strips. For an 800x480 view with scrollbarTouchMargin 20: bottom
                    // (0,460,780,480), right (780,0,800,460), corner (780,460,800,480).
                    RectF bottomLargeRect = new RectF(0, getHeight() - scrollbarTouchMargin, getWidth() - scrollbarTouchMargin,
                            getHeight());
                    RectF rightLargeRect = new RectF(getWidth() - scrollbarTouchMargin, 0, getWidth(),
                            getHeight() - scrollbarTouchMargin);
                    RectF cornerRect = new RectF(getWidth() - scrollbarTouchMargin, getHeight() - scrollbarTouchMargin, getWidth(),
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
                        // vertical bar's verticalScrollbarAlpha and verticalScrollTime further down, so both bars
                        // stay fully opaque after this touch.
                        horizontalScrollbarAlpha = 255;
                        horizontalScrollTime = System.currentTimeMillis();

                        verticalScrollbarAlpha = 255;
                        verticalScrollTime = System.currentTimeMillis();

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
                            horizontalScrollbarAlpha = 255;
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
                            verticalTrackDragging = true;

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
                            verticalScrollbarAlpha = 255;
                            verticalScrollTime = System.currentTimeMillis();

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
                                / (getWidth() - horizontalScrollbarRect.width() - 36.0F);

                        zoomController.panTo(-dragOriginX + offsetX, -dragOriginY);

                        if (matrixChangeListener != null)
                            matrixChangeListener.onMatrixChangedByScrollbar(scrollMatrix);
                        horizontalScrollbarAlpha = 255;
                        horizontalScrollTime = System.currentTimeMillis();

                        // In mode 3 with an active select mode, the selection handles are moved
                        // with the pan so they stay on the selection.
                        if (getMode() == SELECT_MODE && modeContext.getSelectMode() != null) {
                            updateSelectionHandles(modeContext.getSelectMode().getSelection());
                        }

                        return true;
                    } else if (action == MotionEvent.ACTION_UP) {
                        horizontalScrollDragging = false;
                        return true;
                    }
                } else if (verticalScrollDragging) {
                    if (action == MotionEvent.ACTION_MOVE) {
                        // control scroller movement.
                        float offsetY = evt.getY() - dragStartY;
                        // This is the vertical form of the same mapping, using canvas height, view
                        // height and the vertical thumb's height.
                        float valueOfMoveOffsetY = offsetY
                                * ((zoomController.getScale() * canvasRect.height()) - getHeight());
                        offsetY = valueOfMoveOffsetY
                                / (getHeight() - verticalScrollbarRect.height() - 36.0F);

                        zoomController.panTo(-dragOriginX, -dragOriginY + offsetY);

                        if (matrixChangeListener != null)
                            matrixChangeListener.onMatrixChangedByScrollbar(scrollMatrix);

                        verticalScrollbarAlpha = 255;
                        verticalScrollTime = System.currentTimeMillis();

                        if (getMode() == SELECT_MODE && modeContext.getSelectMode() != null) {
                            updateSelectionHandles(modeContext.getSelectMode().getSelection());
                        }

                        return true;

                    } else if (action == MotionEvent.ACTION_UP) {
                        verticalScrollDragging = false;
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

                } else if (verticalTrackDragging) {

                    if (action == MotionEvent.ACTION_MOVE) {

                        return true;

                    } else if (action == MotionEvent.ACTION_UP) {

                        verticalTrackDragging = false;
                        return true;

                    }
                }
            }
        }
        // Any event not consumed above returns false here.
        return handled;
    }

    private static int[] switchMap;
    private float savedStrokeWidth;
    private boolean isTextDragging;
    private int alignmentType;
    private ResizeHandle activeResizeHandle;
    OnDropperModeEnabledListener dropperModeListener;
    private boolean isDirty = false;
    private boolean gestureEnded = false;
    private boolean isVisibleOnScreen = true;
    private boolean drawable = true;
    private boolean dropperMode = false;
    private boolean isHighlighted = false;
    private boolean isLocked = false;
    private boolean isRotatable = false;
    private boolean pencilStrokeSplit = false;
    private boolean ignoreMultiTouch = false;
    private boolean canvasBoundaryScroll = true;
    private boolean canvasInteractive = true;
    private boolean hoverFlag = false;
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
            else if (zoomController == null || event.getPointerCount() <= 1 || modeContext.getMode() == SELECT_MODE) {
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
        else if (zoomController == null || event.getPointerCount() <= 1 || modeContext.getMode() == SELECT_MODE || isRotatable == true) {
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

        if(dropperMode && drawable && modeContext.getMode() != SELECT_MODE) {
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
            else if (zoomController == null || event.getPointerCount() <= 1 || modeContext.getMode() == SELECT_MODE) {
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
        if (zoomController == null || event.getPointerCount() <= 1 || modeContext.getMode() == SELECT_MODE || isRotatable == true) {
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

        if (modeContext.getMode() == TEXT_MODE && !isEventOutsideRect(event)) {
            if (isShowTextBox()) {
                int px = textEditor.getRight() - 1;
                int py = textEditor.getBottom() - 1;
                float SIZE = 30;
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        boolean bX = event.getX() > px - SIZE && event.getX() < px + SIZE;
                        boolean bY = event.getY() > py - SIZE && event.getY() < py + SIZE;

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
                                rc.right = (int) (event.getX() - textEditor.getLeft());
                            }
                            if (activeResizeHandle == ResizeHandle.BOTTOM || activeResizeHandle == ResizeHandle.BOTTOM_RIGHT) {
                                rc.bottom = (int) (event.getY() - textEditor.getTop());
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

        if(event.getAction() == MotionEvent.ACTION_MOVE && modeContext.getMode() != SELECT_MODE)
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
            if (modeContext.getMode() == PEN_MODE || modeContext.getMode() == 7) {
                // isHoverEnabled ensures the stroke width is saved only once per gesture. The
                // saved width and mode 1 are restored on ACTION_UP at the end of this method.
                if ((event.getToolType(0) & eraserMask) != 0 && isHoverEnabled == false) {
                    changeModeTo(ERASER_MODE);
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
            if (modeContext.getMode() == PEN_MODE || modeContext.getMode() == 7) {
                if ((event.getMetaState() & eraserMask) != 0 && isHoverEnabled == false) {
                    changeModeTo(ERASER_MODE);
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
        if (modeContext.getMode() == TEXT_MODE && event.getAction() == MotionEvent.ACTION_DOWN &&
                (modeContext.mSetting.isCompatibleMode() || modeContext.mSetting.getMaxTextCount() > modeContext.mStage.textSprites.size())) {
            AbstractSprite sprite = modeContext.mStage.getHittedSprite(new Class[] {TextSprite.class}, modeContext.mStage.mapToScene(new PointF(event.getX(), event.getY())));
            if (sprite != null && sprite instanceof TextSprite) {
                previousMode = modeContext.getMode();
                modeContext.onFinishJob();
                modeContext.getSelectMode().selectSprite(modeContext, sprite);
                modeContext.changeModeTo(SELECT_MODE);
                modeContext.mEventBusManager.post(modeContext.mEventBusManager.new ModeChangedEvent(SELECT_MODE));
                // textSettingsCopied limits this copy of textSettingInfo2 into textSettingInfo to
                // once while the flag stays set. The copy happens before the view is switched to
                // the hit sprite's settings.
                if (textSettingsCopied == false) {
                    if (settingView != null && textSettingInfo2 != null) {
                        textSettingInfo.setTextColor(textSettingInfo2.getTextColor());
                        textSettingInfo.setTextSize(textSettingInfo2.getTextSize());
                        textSettingInfo.setTextType(textSettingInfo2.getTextType());
                        textSettingInfo.setTextFont(textSettingInfo2.getTextFont());
                        textSettingInfo.setTextAlignment(textSettingInfo2.getTextAlignment());
                        textSettingsCopied = true;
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
        if (modeContext.getMode() == PEN_MODE && getPenSettingInfo().getPenType() == 3 && action == MotionEvent.ACTION_MOVE) {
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
            changeModeTo(PEN_MODE);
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
                    Log2.log("CanvasView getBitmap(boolean) InterruptedException");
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
            BitmapRecycler.recycle(bitmap);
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
        changeModeTo(PEN_MODE);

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
                vPaint.setAlpha(verticalScrollbarAlpha);

            if ((int) (canvasRect.width() * zoomController.getScale()) <= getWidth())
                hPaint.setAlpha(0x0);
            else
                hPaint.setAlpha(horizontalScrollbarAlpha);

            float sc = zoomController.getScale();
            /* Drawing horizontal scrollbar */
            int vOffsetY = (hPaint.getAlpha() == 0) ? 0 : 36;
            int hOffsetX = (vPaint.getAlpha() == 0) ? 0 : 36;
            int barWidth = 0;
            if (sc != 0) {
                if (activeHorizontalScrollbar != null) {
                    // Bar length is the view size times the track size over the scaled canvas
                    // size, never shorter than the drawable. For example, a 1000 px view on a 2000
                    // px canvas at scale 1 with no vertical bar gives 1000 * 1000 / 2000 = 500.
                    barWidth = (int)(getWidth() * (getWidth() - hOffsetX) / (canvasRect.width() * sc));
                    barWidth = Math.max(barWidth, activeHorizontalScrollbar.getIntrinsicWidth());
                }
            }

            horizontalScrollbarRect = new RectF(0, getHeight() - 36, barWidth, getHeight());

            float tx = -zoomController.getTranslateX();
            // The offset maps the scroll position onto the free part of the track. Continuing the
            // example, a 500 px scroll gives 500 * (1000 - 500) / (2000 - 1000) = 250. When the
            // scaled size equals the view size, the float divisor is zero and gives infinity or
            // NaN rather than throwing, but that bar is then transparent.
            float offsetX = tx * (getWidth() - barWidth - hOffsetX) / (zoomController.getScale() * (canvasRect.width()) - getWidth());
            horizontalScrollbarRect.offset((int)offsetX, 0);

            // Odd bar lengths are trimmed by 1 px to make them even.
            if (horizontalScrollbarRect.width() % 2 != 0)
                horizontalScrollbarRect.right = horizontalScrollbarRect.right - 1;

            if (activeHorizontalScrollbar != null) {
                activeHorizontalScrollbar.setAlpha(hPaint.getAlpha());
                activeHorizontalScrollbar.setBounds((int)horizontalScrollbarRect.left, (int)horizontalScrollbarRect.top, (int)horizontalScrollbarRect.right, (int)horizontalScrollbarRect.bottom);
                if (Rect.intersects(activeHorizontalScrollbar.getBounds(), cs.getClipBounds()))
                    activeHorizontalScrollbar.draw(cs);
            } else if (context != null) {
                // Scrollbar drawables are loaded on the first draw that has a context. Each is
                // drawn only when it intersects the clip bounds.
                activeHorizontalScrollbar = loadGlowDrawable(context, "/snote_scroll_h.9.png", 0.0f);
                if (activeHorizontalScrollbar != null) {
                    activeHorizontalScrollbar.setAlpha(hPaint.getAlpha());
                    activeHorizontalScrollbar.setBounds((int)horizontalScrollbarRect.left, (int)horizontalScrollbarRect.top, (int)horizontalScrollbarRect.right, (int)horizontalScrollbarRect.bottom);
                    if (Rect.intersects(activeHorizontalScrollbar.getBounds(), cs.getClipBounds()))
                        activeHorizontalScrollbar.draw(cs);
                }
            }

            /* Drawing vertical scrollbar */
            if (sc != 0 && activeVerticalScrollbar != null) {
                // barWidth is reused here as the vertical bar's length and follows the same
                // formula along the height.
                int vHeight = (int)(getHeight() * (getHeight() - vOffsetY) / (canvasRect.height() * sc));
                vHeight = Math.max(vHeight, activeVerticalScrollbar.getIntrinsicHeight());
                barWidth = vHeight;
            } else {
                barWidth = 0;
            }

            verticalScrollbarRect = new RectF(getWidth() - 36, 0, getWidth(), barWidth);

            float ty = -zoomController.getTranslateY();
            float offsetY = ty * (getHeight() - barWidth - vOffsetY) / (zoomController.getScale() * (canvasRect.height()) - getHeight());
            verticalScrollbarRect.offset(0, (int)offsetY);
            if (verticalScrollbarRect.height() % 2 != 0)
                verticalScrollbarRect.bottom = verticalScrollbarRect.bottom - 1;

            if (activeVerticalScrollbar != null) {
                activeVerticalScrollbar.setAlpha(vPaint.getAlpha());
                activeVerticalScrollbar.setBounds((int)verticalScrollbarRect.left, (int)verticalScrollbarRect.top, (int)verticalScrollbarRect.right, (int)verticalScrollbarRect.bottom);
                if (Rect.intersects(activeVerticalScrollbar.getBounds(), cs.getClipBounds()))
                    activeVerticalScrollbar.draw(cs);
            } else if (context != null) {
                activeVerticalScrollbar = loadGlowDrawable(context, "/snote_scroll_v.9.png", 0.0f);
                if (activeVerticalScrollbar != null) {
                    activeVerticalScrollbar.setAlpha(vPaint.getAlpha());
                    activeVerticalScrollbar.setBounds((int)verticalScrollbarRect.left, (int)verticalScrollbarRect.top, (int)verticalScrollbarRect.right, (int)verticalScrollbarRect.bottom);
                    if (Rect.intersects(activeVerticalScrollbar.getBounds(), cs.getClipBounds()))
                        activeVerticalScrollbar.draw(cs);
                }
            }
            cs.restore();
        }
    }
    private static int[] alignmentOrdinals;
    PointerInput inputHandler;
    PenSettingsStore settingProvider;
    private Drawable backgroundDrawable;
    private View dropperColorView;
    private Drawable horizontalScrollbar;
    private Drawable horizontalScrollbarPressed;
    private Drawable verticalScrollbar;
    boolean isSettingShown = false;
    String fontDirectory = "";
    private boolean zoomEnabled = true;
    private boolean isDropperOpen = false;
    boolean fillColorMode = false;
    private int backgroundColor = 0;
    private ViewGroup dropperParent = null;
    private String deleteButtonText = "Delete";
    private String closeButtonText = "Close";
    int lastPenType = 0;
    private boolean bindSettings = true;
    private boolean edgeOffsetEnabled = false;
    private float leftGlowSpeed = 0.0F;
    private float offsetTop = 0.0F;
    private float offsetRight = 0.0F;
    private float bottomGlowSpeed = 0.0F;
    private int handleSize = 10;
    private boolean isMultiSelect = false;
    private Drawable cornerDrawableTopLeft = null;
    private Drawable cornerDrawableTopRight = null;
    private Drawable cornerDrawableBottomLeft = null;
    private Drawable bottomGlow = null;
    private boolean isHoverScrollEnabled = false;
    private boolean bottomEdgeHit = false;

    public interface OnHistoryChangeListener {
        void onHistoryChanged(boolean isUndoable, boolean isRedoable);
    }

    public void setBitmap(Bitmap bm, boolean bCopy) {
        // Acts only on a non-null bitmap that is either mutable or copied. An immutable bitmap
        // with bCopy false is silently ignored.
        if (bm != null && (bm.isMutable() || bCopy)) {
            if (bCopy) {
                // With bCopy the caller's bitmap is never touched. The copy matches its size and
                // config and is recycled at the end.
                Bitmap bitmap = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), bm.getConfig());
                Canvas canvas = new Canvas(bitmap);
                canvas.drawBitmap(bm, 0.0F, 0.0F, null);
                bm = bitmap;
            }

            // The render thread is paused while the stage is cleared and redrawn, so it never
            // draws a half-replaced stage. It is resumed at the end.
            this.modeContext.mThreadGroup.renderThread.setRunning(false);
            // Leaves selection mode before the stage is cleared, so no selection outlives the
            // sprites.
            if (this.modeContext.getMode() == SELECT_MODE) {
                this.changeModeTo(this.previousMode);
            }

            this.modeContext.mStage.clearStage(false);
            if (this.modeContext.mStage.baseBitmap == null) {
                try {
                    this.modeContext.mStage.baseBitmap = Bitmap.createBitmap(this.modeContext.mSetting.getCanvasWidth(), this.modeContext.mSetting.getCanvasHeight(), Bitmap.Config.ARGB_8888);
                } catch (OutOfMemoryError e) {
                    this.handleOutOfMemory();
                    BitmapRecycler.recycle(this.modeContext.mStage.baseBitmap);
                    this.modeContext.mStage.baseBitmap = null;
                }
            }

            (new Canvas(this.modeContext.mStage.baseBitmap)).drawBitmap(bm, 0.0F, 0.0F, null);
            Canvas stageCanvas = this.modeContext.mStage.getLayerCanvas(0);
            if (stageCanvas != null) {
                stageCanvas.drawBitmap(bm, 0.0F, 0.0F, null);
            }

            this.modeContext.mThreadGroup.renderThread.setRunning(true);
            // Object listeners are told everything was removed, and undo and redo are both
            // reported unavailable.
            this.modeContext.mEventBusManager.post(this.modeContext.mEventBusManager.new OnObjectClearAll(true));
            this.modeContext.mEventBusManager.post(this.modeContext.mEventBusManager.new HistoryChangeEvent(false, false));
            this.modeContext.invalidate();
            if (bCopy) {
                BitmapRecycler.recycle(bm);
            }

        }
    }

    /**
     * Returns null without a mode context, and an empty array when there is no bitmap. PNG is
     * lossless, so the quality argument 0 has no effect.
     */
    public byte[] getData() {
        byte[] data = null;
        if (this.modeContext != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Bitmap bitmap = this.getBitmap(false);
            if (bitmap != null) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 0, baos);
            }

            data = baos.toByteArray();
        }

        return data;
    }

    public void setData(byte[] data) {
        if (data != null && this.modeContext != null) {
            // Undecodable data gives null, and then nothing changes. Unlike setBitmap, this does
            // not leave selection mode or post OnObjectClearAll, but it still resets history.
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap != null) {
                this.modeContext.mThreadGroup.renderThread.setRunning(false);
                this.modeContext.mStage.clearStage(false);
                if (this.modeContext.mStage.baseBitmap == null) {
                    try {
                        this.modeContext.mStage.baseBitmap = Bitmap.createBitmap(this.modeContext.mSetting.getCanvasWidth(), this.modeContext.mSetting.getCanvasHeight(), Bitmap.Config.ARGB_8888);
                    } catch (OutOfMemoryError e) {
                        this.handleOutOfMemory();
                        BitmapRecycler.recycle(this.modeContext.mStage.baseBitmap);
                        this.modeContext.mStage.baseBitmap = null;
                    }
                }

                (new Canvas(this.modeContext.mStage.baseBitmap)).drawBitmap(bitmap, 0.0F, 0.0F, null);
                Canvas stageCanvas = this.modeContext.mStage.getLayerCanvas(0);
                if (stageCanvas != null) {
                    stageCanvas.drawBitmap(bitmap, 0.0F, 0.0F, null);
                }

                this.modeContext.mThreadGroup.renderThread.setRunning(true);
                this.modeContext.invalidate();
                this.modeContext.mEventBusManager.post(this.modeContext.mEventBusManager.new HistoryChangeEvent(false, false));
            }
        }

    }

    /**
     * Only in selection mode. Rotates the first selected image sprite by 90 degrees,
     * counter-clockwise when rotateLeft is true.
     */
    public void rotateImageSprite(boolean rotateLeft) {
        if (this.modeContext != null && this.modeContext.getMode() == SELECT_MODE) {
            LinkedList<AbstractSprite> sprites = this.modeContext.mStage.getSprites();
            int i = 0;

            for (int count = sprites.size(); i < count; ++i) {
                AbstractSprite sprite = sprites.get(i);
                ArrayList<AbstractSprite> spriteList = new ArrayList<>();
                spriteList.add(sprite);
                if (sprite instanceof ImageSprite && sprite.isSelected()) {
                    ImageSprite bitmapSprite = (ImageSprite) sprite;
                    // The old angle is read before rotating so the stage can record the change
                    // from prevAngle to the new angle for undo.
                    int prevAngle = bitmapSprite.angle;
                    bitmapSprite.rotateBy(rotateLeft ? -90 : 90);
                    this.modeContext.mStage.rotateSprite(spriteList, bitmapSprite.angle, prevAngle, true);
                    break;
                }
            }

            ((SelectMode) this.modeContext.mMode).updateSelection(this.modeContext);
            this.modeContext.mEventBusManager.post(this.modeContext.mEventBusManager.new HistoryChangeEvent(this.modeContext.mStage.isUndoable(), this.modeContext.mStage.isRedoable()));
        }

    }

    /**
     * Deletes only the first selected image or text sprite and returns right away, so the loop
     * never continues after deleteSprite. Failing that, closing an open text box also counts as a
     * delete.
     */
    public boolean deleteSelectedObject() {
        for (AbstractSprite sprite : this.modeContext.mStage.getSprites()) {
            if (sprite.isSelected()) {
                RectF rectF;
                if (sprite instanceof ImageSprite) {
                    this.modeContext.mEventBusManager.post(this.modeContext.mEventBusManager.new OnObjectSelected(sprite.getObjectInfo(false), false));
                    // Bounds are taken before deletion so the area the sprite covered can be
                    // re-rendered and invalidated in view coordinates.
                    rectF = sprite.computeBounds();
                    this.modeContext.mStage.deleteSprite(sprite, true);
                    this.changeModeTo(this.previousMode);
                    this.modeContext.mStage.renderAllSprites(sprite, rectF);
                    this.modeContext.invalidate(this.modeContext.mStage.mapFromScene(rectF));
                    this.modeContext.mEventBusManager.post(this.modeContext.mEventBusManager.new HistoryChangeEvent(this.modeContext.mStage.isUndoable(), this.modeContext.mStage.isRedoable()));
                    return true;
                }

                if (sprite instanceof TextSprite) {
                    // The running text job is finished before its sprite is removed.
                    this.modeContext.getTextMode().onFinishJob(this.modeContext);
                    this.modeContext.mEventBusManager.post(this.modeContext.mEventBusManager.new OnObjectSelected(sprite.getObjectInfo(false), false));
                    this.modeContext.mStage.deleteSprite(sprite, true);
                    sprite.deselect();
                    this.showTextBox(false);
                    this.restoreTextSettingInfo();
                    if (this.textEditor != null) {
                        this.textEditor.setText("");
                    }

                    this.modeContext.onActivate(true);
                    this.modeContext.mEventBusManager.post(this.modeContext.mEventBusManager.new HistoryChangeEvent(this.modeContext.mStage.isUndoable(), this.modeContext.mStage.isRedoable()));
                    return true;
                }
            }
        }

        // Nothing selected: an open text box is closed and its contents are discarded, and this is
        // reported as a delete.
        if (this.isShowTextBox()) {
            this.showTextBox(false);
            this.restoreTextSettingInfo();
            if (this.textEditor != null) {
                this.textEditor.setText("");
            }

            return true;
        } else {
            return false;
        }
    }

    protected boolean drawImageObject(ImageInfo imageInfo, boolean isSelectAfterInsert) {
        boolean isCompatible = false;
        if (!this.resourceMonitor.isAvailable()) {
            return false;
        } else if (this.modeContext != null && !this.modeContext.mSetting.isObjectDisabled()) {
            // Waits in 1 ms steps for the job thread before touching the stage.
            while (this.modeContext.mThreadGroup.jobThread.isBusy()) {
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException e) {
                    Log2.log("CanvasView drawImageObject(ImageInfo, boolean) InterruptedException");
                }
            }

            this.modeContext.mSetting.setInputEnabled(false);
            boolean successful = false;
            if (imageInfo != null && imageInfo.getImg() != null && !imageInfo.getImg().isRecycled() && this.modeContext != null && this.modeContext.mFactory != null) {
                isCompatible = this.modeContext.mSetting.isCompatibleMode();
                // True in compatible mode or while there is room. For example, with a max of 5 and
                // 4 images this gives true.
                isCompatible = isCompatible || this.modeContext.mSetting.getMaxImageCount() > this.modeContext.mStage.imageObjects.size();
                if (isSelectAfterInsert) {
                    // previousMode is updated only when coming from another mode, so re-inserting
                    // while selecting keeps the mode to return to.
                    if (this.modeContext.getMode() != SELECT_MODE) {
                        this.previousMode = this.modeContext.getMode();
                        this.modeContext.onFinishJob();
                    }

                    ImageSprite sprite = createImageSprite(imageInfo, isCompatible);
                    if (sprite != null) {
                        enterSpriteSelection(sprite);
                        renderAndInvalidate(sprite);
                    }
                } else {
                    ImageSprite sprite = createImageSprite(imageInfo, isCompatible);
                    if (sprite != null) {
                        renderSpriteWithCache(sprite);
                    }
                }

                this.modeContext.mSetting.setInputEnabled(true);
                successful = true;
            }

            return successful;
        } else {
            return false;
        }
    }

    /**
     * Turns the dropper off first. Already in selection mode, the new sprite replaces the
     * selection; otherwise the mode switches to 3 and the change is announced.
     */
    private void enterSpriteSelection(AbstractSprite sprite) {
        if (this.dropperMode) {
            this.setDropperMode(false);
        }

        if (this.modeContext.getMode() == SELECT_MODE) {
            this.modeContext.getSelectMode().reselectSprite(this.modeContext, sprite);
        } else {
            this.modeContext.getSelectMode().selectSprite(this.modeContext, sprite);
            this.modeContext.changeModeTo(SELECT_MODE);
            this.modeContext.mEventBusManager.post(this.modeContext.mEventBusManager.new ModeChangedEvent(SELECT_MODE));
        }

    }

    protected void dispose() {
        if (this.modeContext.mThreadGroup != null) {
            // Stops the job thread, then waits for its current job before input and the context
            // are released. Assumes modeContext is set.
            this.modeContext.mThreadGroup.jobThread.setRunning(false);

            while (this.modeContext.mThreadGroup.jobThread.isBusy()) {
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException e) {
                    Log2.log("CanvasView dispose() InterruptedException");
                }
            }
        }

        if (this.inputHandler != null) {
            this.inputHandler.release();
        }

        this.modeContext.dispose();
    }

    public void changeModeTo(int modeType) {
        // Waits in 1 ms steps until the job thread is idle, so a mode switch never runs while a
        // job is still using the current mode.
        while (this.modeContext.mThreadGroup.jobThread.isBusy()) {
            try {
                Thread.sleep(1L);
            } catch (InterruptedException e) {
                Log2.log("CanvasView changeModeTo(int) InterruptedException");
            }
        }

        // No-op when there is no current mode, when the target equals the current mode, or when
        // resources are unavailable. In those cases no event is posted.
        if (this.modeContext.mMode != null && this.modeContext.getMode() != modeType && this.resourceMonitor.isAvailable()) {
            if (this.getDropperMode()) {
                this.setDropperMode(false);
            }

            // Cleared on every switch; only the mode 5 branch sets it again.
            this.fillColorMode = false;
            if (modeType != PEN_MODE && modeType != 7) {
                if (modeType == ERASER_MODE) {
                    if (this.isEditing) {
                        this.setZoomEnable(true);
                        this.isEditing = false;
                    }

                    // Remembers the last real pen type when switching from pen to eraser. Pen type
                    // 4 is not stored, so returning from the eraser does not restore type 4.
                    if (this.modeContext.getMode() == PEN_MODE && this.penSettingInfo != null && this.penSettingInfo.getPenType() != 4) {
                        this.lastPenType = this.penSettingInfo.getPenType();
                    }

                    this.setEraserEnabled(true);
                    if (!this.applyTransform) {
                        int prevMode = this.modeContext.getMode();
                        this.modeContext.changeModeTo(ERASER_MODE);
                        if (prevMode == TEXT_MODE && !this.applyTransform) {
                            // Leaving text mode without a transform restores zoom for the view
                            // size, because text mode pinned min zoom and zoom to 1.0.
                            this.updateZoomForSize(this.getWidth(), this.getHeight());
                        }
                    } else {
                        this.modeContext.changeModeTo(ERASER_MODE);
                    }

                    if (this.settingView != null) {
                        PenHistory penHistory = this.settingView.getPenHistory();
                        if (penHistory != null && penHistory.size() > 0) {
                            penHistory.setCurrentIndex(penHistory.size() - 1);
                        }
                    }
                } else if (modeType == SELECT_MODE) {
                    // Refuses selection mode when the image count is above the limit. For example,
                    // with a max of 5 and 6 images it stays put, but exactly 5 is allowed.
                    if (!this.modeContext.mSetting.isCompatibleMode() && this.modeContext.mSetting.getMaxImageCount() < this.modeContext.mStage.imageObjects.size()) {
                        return;
                    }

                    if (this.isEditing) {
                        this.setZoomEnable(true);
                        this.isEditing = false;
                    }

                    if (this.modeContext.getMode() == PEN_MODE && this.penSettingInfo != null) {
                        this.applyPenSetting(this.penSettingInfo);
                    }

                    this.previousMode = this.modeContext.getMode();
                    if (!this.applyTransform) {
                        int prevMode = this.modeContext.getMode();
                        this.modeContext.changeModeTo(SELECT_MODE);
                        if (prevMode == TEXT_MODE) {
                            this.updateZoomForSize(this.getWidth(), this.getHeight());
                        }
                    } else {
                        this.modeContext.changeModeTo(SELECT_MODE);
                    }
                } else if (modeType == TEXT_MODE) {
                    if (this.modeContext.mSetting.isObjectDisabled()) {
                        return;
                    }

                    // The text box is initialised only on the first switch into text mode.
                    if (!this.attachPending) {
                        this.initTextBox();
                        this.attachPending = true;
                    }

                    if (this.modeContext.getMode() == PEN_MODE && this.penSettingInfo != null) {
                        this.applyPenSetting(this.penSettingInfo);
                    }

                    this.modeContext.changeModeTo(TEXT_MODE);
                    // Without a transform, text editing fixes zoom at 1.0 and disables zooming.
                    // isEditing records this, so every other branch turns zooming back on when it
                    // leaves.
                    if (!this.applyTransform) {
                        this.setMinZoom(1.0F);
                        this.zoomTo(1.0F);
                        if (this.zoomEnabled) {
                            this.isEditing = true;
                            this.setZoomEnable(false);
                        }
                    }
                } else if (modeType == FILLING_MODE) {
                    this.fillColorMode = true;
                    if (this.isEditing) {
                        this.setZoomEnable(true);
                        this.isEditing = false;
                    }

                    if (this.modeContext.getMode() == PEN_MODE && this.penSettingInfo != null) {
                        this.applyPenSetting(this.penSettingInfo);
                    }

                    if (!this.applyTransform) {
                        int prevMode = this.modeContext.getMode();
                        this.modeContext.changeModeTo(FILLING_MODE);
                        if (prevMode == TEXT_MODE) {
                            this.updateZoomForSize(this.getWidth(), this.getHeight());
                        }
                    } else {
                        this.modeContext.changeModeTo(FILLING_MODE);
                    }
                } else if (modeType == IMAGE_FILLING_MODE) {
                    if (this.isEditing) {
                        this.setZoomEnable(true);
                        this.isEditing = false;
                    }

                    if (this.modeContext.getMode() == PEN_MODE && this.penSettingInfo != null) {
                        this.lastPenType = this.penSettingInfo.getPenType();
                    }

                    if (!this.applyTransform) {
                        int prevMode = this.modeContext.getMode();
                        this.modeContext.changeModeTo(IMAGE_FILLING_MODE);
                        if (prevMode == TEXT_MODE) {
                            this.updateZoomForSize(this.getWidth(), this.getHeight());
                        }
                    } else {
                        this.modeContext.changeModeTo(IMAGE_FILLING_MODE);
                    }
                }
            } else {
                if (this.isEditing) {
                    this.setZoomEnable(true);
                    this.isEditing = false;
                }

                this.setEraserEnabled(false);
                int prevMode = this.modeContext.getMode();
                // Pen type 7 picks mode 7 instead of mode 1. penSettingInfo must be set before
                // this branch runs, because it is read without a null check.
                if (this.penSettingInfo.getPenType() == 7) {
                    this.modeContext.changeModeTo(7);
                } else {
                    this.modeContext.changeModeTo(PEN_MODE);
                }

                if (prevMode == TEXT_MODE && !this.applyTransform) {
                    this.updateZoomForSize(this.getWidth(), this.getHeight());
                }

                // Modes 1 and 7 are both reported as 1, even when the context actually went to
                // mode 7.
                modeType = PEN_MODE;
            }

            // Posted for every call that gets past the guard, even when no branch switched modes:
            // an unknown mode number like 8 changes nothing but is still announced. The early
            // returns for modes 3 and 4 post nothing.
            this.modeContext.mEventBusManager.post(this.modeContext.mEventBusManager.new ModeChangedEvent(modeType));
        }

    }

    private void applyModeChange(int targetMode, boolean force) {
        // force skips the null and same-mode checks. Unlike changeModeTo, this does not wait for
        // the job thread, check resources or post ModeChangedEvent.
        if (force || this.modeContext != null && this.modeContext.mMode != null && this.modeContext.getMode() != targetMode) {
            if (this.getDropperMode()) {
                this.setDropperMode(false);
            }

            if (targetMode == PEN_MODE) {
                this.setEraserEnabled(false);
                // A forced switch to pen goes to mode 7, not mode 1.
                if (force) {
                    this.modeContext.changeModeTo(7);
                } else {
                    this.modeContext.changeModeTo(PEN_MODE);
                }
            } else if (targetMode == ERASER_MODE) {
                if (this.modeContext.getMode() == PEN_MODE && this.penSettingInfo != null && this.penSettingInfo.getPenType() != 4) {
                    this.lastPenType = this.penSettingInfo.getPenType();
                }

                this.setEraserEnabled(true);
                this.modeContext.changeModeTo(ERASER_MODE);
            } else if (targetMode == SELECT_MODE) {
                // Here selection is refused when objects are disabled, not by image count as in
                // changeModeTo.
                if (this.modeContext.mSetting.isObjectDisabled()) {
                    return;
                }

                if (this.modeContext.getMode() == PEN_MODE && this.penSettingInfo != null) {
                    this.applyPenSetting(this.penSettingInfo);
                }

                this.modeContext.changeModeTo(SELECT_MODE);
            } else if (targetMode == TEXT_MODE) {
                if (this.modeContext.mSetting.isObjectDisabled()) {
                    return;
                }

                if (this.settingView != null) {
                    this.settingView.closeView();
                }

                if (this.modeContext.getMode() == PEN_MODE && this.penSettingInfo != null) {
                    this.lastPenType = this.penSettingInfo.getPenType();
                }

                this.modeContext.changeModeTo(TEXT_MODE);
            } else if (targetMode == FILLING_MODE) {
                if (this.modeContext.getMode() == PEN_MODE && this.penSettingInfo != null) {
                    this.lastPenType = this.penSettingInfo.getPenType();
                }

                this.modeContext.changeModeTo(FILLING_MODE);
            } else if (targetMode == IMAGE_FILLING_MODE) {
                if (this.modeContext.getMode() == PEN_MODE && this.penSettingInfo != null) {
                    this.lastPenType = this.penSettingInfo.getPenType();
                }

                this.modeContext.changeModeTo(IMAGE_FILLING_MODE);
            }
        }

    }

    ModeContext getModeContext() {
        return this.modeContext;
    }

    /**
     * The matrix is kept by reference, so later changes by the caller also change scrollMatrix.
     */
    void setMatrix2(Matrix matrix) {
        this.modeContext.applyMatrix(matrix);
        this.modeContext.mEventBusManager.post(this.modeContext.mEventBusManager.new OnMatrixChanged(matrix));
        this.invalidate();
        this.scrollMatrix = matrix;
    }

    /**
     * Sides 1 to 4 set their flag and offset; other values are ignored. Sides 3 and 4 store the
     * negated value, so an offset of 12 on side 3 gives offsetRight -12.
     */
    void setEdgeOffset(int side, float offset) {
        if (this.edgeOffsetEnabled) {
            if (side == 1) {
                this.isHovering = true;
                this.leftGlowSpeed = offset;
            } else if (side == 2) {
                this.isHoverScrolling = true;
                this.offsetTop = offset;
            } else if (side == 3) {
                this.isHoverScrollEnabled = true;
                this.offsetRight = -offset;
            } else if (side == 4) {
                this.bottomEdgeHit = true;
                this.bottomGlowSpeed = -offset;
            }
        }

    }

    public void setOnHistoryChangeListener(OnHistoryChangeListener historyChangeListener) {
        this.modeContext.mHistoryChangeListener = historyChangeListener;
    }

    public boolean isUndoable() {
        return this.modeContext.isUndoable();
    }

    public boolean isRedoable() {
        return this.modeContext.isRedoable();
    }

    public boolean undo() {
        // A null setting counts as history-supported. Returns false only without a context, with
        // history disabled, or with nothing to undo.
        if (this.modeContext != null && (this.modeContext.mSetting == null || this.modeContext.mSetting.mHistoricalOperationSupport)) {
            if (!this.modeContext.isUndoable()) {
                return false;
            } else {
                // In async, non-blocking mode the undo is only queued, so true is returned before
                // it takes effect.
                if (this.modeContext.mThreadGroup.isAsync() && this.modeContext.mSetting != null && !this.modeContext.mSetting.isBlockingMode()) {
                    this.modeContext.mThreadGroup.jobThread.requestUndo();
                } else {
                    this.modeContext.undo();
                }

                // The undone step may have changed text settings shown in the open text box.
                if (this.isShowTextBox()) {
                    this.restoreTextSettingInfo();
                }

                return true;
            }
        } else {
            return false;
        }
    }

    public boolean redo() {
        if (this.modeContext != null && (this.modeContext.mSetting == null || this.modeContext.mSetting.mHistoricalOperationSupport)) {
            if (!this.modeContext.isRedoable()) {
                return false;
            } else {
                // In async, non-blocking mode the redo is only queued, so true is returned before
                // it takes effect.
                if (this.modeContext.mThreadGroup.isAsync() && this.modeContext.mSetting != null && !this.modeContext.mSetting.isBlockingMode()) {
                    this.modeContext.mThreadGroup.jobThread.requestRedo();
                } else {
                    this.modeContext.redo();
                }

                if (this.isShowTextBox()) {
                    this.restoreTextSettingInfo();
                }

                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Null is ignored. Labels, pen, text and fill settings, and drawables are taken from the view.
     * Drawables and the dropper view are created only once.
     */
    public void setSettingView(SettingView view) {
        if (view != null) {
            this.settingView = view;
            this.fontDirectory = this.settingView.fontDirectory;
            this.closeButtonText = this.settingView.getCloseText();
            this.dropperColorLabel = this.settingView.getDropperColorText();
            if (this.dropperView == null) {
                this.makeDropperSettingView(this.dropperParent);
            }

            this.settingView.updateLayout(this.isPortrait(), true);
            if (this.penSettingInfo == null) {
                this.penSettingInfo = new PenSettingInfo(this.getContext());
                if (this.penSettingInfo != null) {
                    this.penSettingInfo.setModeContext(this.modeContext);
                }
            } else {
                this.penSettingInfo.setModeContext(this.modeContext);
            }

            if (this.textSettingInfo2 == null) {
                this.textSettingInfo2 = new TextSettingInfo(this.getContext());
                if (this.textSettingInfo2 != null) {
                    this.textSettingInfo2.setModeContext(this.modeContext);
                }
            } else {
                this.textSettingInfo2.setModeContext(this.modeContext);
            }

            if (this.isMultiSelect) {
                this.textSettingInfo2.setTextSize(this.handleSize);
            }

            this.settingView.setCanvasView(this);
            this.modeContext.mEventBusManager.setSettingView(view);
            if (this.textEditor != null) {
                this.textEditor.setHint(this.settingView.getTextHint());
            }

            this.deleteButtonText = this.settingView.getDeleteText();
            SelectMode selectMode = this.modeContext.getSelectMode();
            if (selectMode != null) {
                selectMode.setFirstMenuLabel(this.settingView.getFirstMenuLabel());
                selectMode.setSecondMenuLabel(this.settingView.getSecondMenuLabel());
                selectMode.setThirdMenuLabel(this.settingView.getThirdMenuLabel());
            }

            this.isSettingShown = false;
            this.isMoving = false;
            this.dropperActive = false;
            // With bindSettings, settings are loaded from the view's source. Pen settings are
            // skipped when objects support only pen input.
            if (this.bindSettings) {
                this.settingProvider = new PenSettingsStore(this.settingView.getSettingSource());
                this.applyFillingSettings();
                this.applyTextSettings();
                if (!this.getObjectSupportPenOnly()) {
                    this.applyPenSettings2();
                }

                if (this.settingView.penSettingLayout != null) {
                    if (this.settingView.penTypeView != null) {
                        // Pen type 5 sets the first state flag and type 7 the second; any other
                        // type clears both.
                        if (this.penSettingInfo.getPenType() == 5) {
                            this.settingView.penTypeView.setPenTypeState(true, false);
                        } else if (this.penSettingInfo.getPenType() == 7) {
                            this.settingView.penTypeView.setPenTypeState(false, true);
                        } else {
                            this.settingView.penTypeView.setPenTypeState(false, false);
                        }
                    }

                    // Re-posts the current pen values so listeners match the newly bound settings.
                    this.modeContext.mEventBusManager.post(this.modeContext.mEventBusManager.new OnPenTypeChanged(this.penSettingInfo.getPenType()));
                    this.modeContext.mEventBusManager.post(this.modeContext.mEventBusManager.new OnPenColorChanged(this.penSettingInfo.getPenColor()));
                    this.modeContext.mEventBusManager.post(this.modeContext.mEventBusManager.new OnPenWidthChanged(this.penSettingInfo.getPenWidth()));
                    this.modeContext.mEventBusManager.post(this.modeContext.mEventBusManager.new OnPenAlphaChanged(this.penSettingInfo.getPenAlpha()));
                }
            } else {
                this.settingView.currentSettingLayout = this.settingView.penSettingLayout;
            }

            if (this.cornerDrawableTopLeft == null) {
                // One glow image is rotated 270, 0, 90 and 180 degrees for the four drawables.
                this.cornerDrawableTopLeft = this.loadGlowDrawable(this.context, "/tw_overscroll_glow_holo.png", 270.0F);
            }

            if (this.cornerDrawableTopRight == null) {
                this.cornerDrawableTopRight = this.loadGlowDrawable(this.context, "/tw_overscroll_glow_holo.png", 0.0F);
            }

            if (this.cornerDrawableBottomLeft == null) {
                this.cornerDrawableBottomLeft = this.loadGlowDrawable(this.context, "/tw_overscroll_glow_holo.png", 90.0F);
            }

            if (this.bottomGlow == null) {
                this.bottomGlow = this.loadGlowDrawable(this.context, "/tw_overscroll_glow_holo.png", 180.0F);
            }

            if (this.horizontalScrollbar == null) {
                this.horizontalScrollbar = this.loadGlowDrawable(this.context, "/snote_scroll_h.9.png", 0.0F);
            }

            if (this.horizontalScrollbarPressed == null) {
                this.horizontalScrollbarPressed = this.loadGlowDrawable(this.context, "/snote_scroll_press_h.9.png", 0.0F);
            }

            if (this.verticalScrollbar == null) {
                this.verticalScrollbar = this.loadGlowDrawable(this.context, "/snote_scroll_v.9.png", 0.0F);
            }

            if (this.verticalScrollbarPressed == null) {
                this.verticalScrollbarPressed = this.loadGlowDrawable(this.context, "/snote_scroll_press_v.9.png", 0.0F);
            }

            this.activeHorizontalScrollbar = this.horizontalScrollbar;
            this.activeVerticalScrollbar = this.verticalScrollbar;
        }

    }

    void updateStrokeWidth(int penType, int eraserType) {
        if (this.modeContext != null && this.modeContext.mSetting != null && this.penSettingInfo != null) {
            this.modeContext.mSetting.setStrokeWidth(this.penSettingInfo.getPenWidth());
        }
    }

    void setPenMode2(int penType) {
        this.applyStrokeType(penType);
    }

    void updateStrokeColor(int penType, int eraserType) {
        if (this.modeContext != null && this.modeContext.mSetting != null && this.penSettingInfo != null) {
            this.modeContext.mSetting.setStrokeColor(this.penSettingInfo.getPenAlphaColor());
        }
    }

    void updateStrokeColorFromPen(int penType, int eraserType) {
        if (this.modeContext != null && this.modeContext.mSetting != null && this.penSettingInfo != null) {
            this.modeContext.mSetting.setStrokeColor(this.penSettingInfo.getPenAlphaColor());
        }
    }

    void updateEraserWidth(int eraserType) {
        // Applies only in eraser mode, because pen and eraser share the same stroke width setting.
        if (this.modeContext != null && this.modeContext.mSetting != null && this.penSettingInfo != null && this.modeContext.getMode() == ERASER_MODE) {
            this.modeContext.mSetting.setStrokeWidth(this.penSettingInfo.getEraserWidth());
        }
    }

    void updateFillingColor(int fillingColor) {
        if (this.modeContext != null && this.modeContext.mSetting != null && this.fillingSettingInfo != null) {
            this.modeContext.mSetting.setFillingColor(this.fillingSettingInfo.getFillingColor());
        }
    }

    void updateTextType(int textType) {
        if (this.modeContext != null) {
            // The text box is created on demand so a type change works before text mode was ever
            // entered.
            if (this.textEditor == null) {
                this.initTextBox();
            }

            if (this.modeContext.mSetting != null && this.textSettingInfo2 != null) {
                this.modeContext.mSetting.setTextType(this.textSettingInfo2.getTextType());
                // A one-shot: the text style is applied once after the dropper, then the flag is
                // cleared.
                if (this.isDropperOpen) {
                    this.applyTextStyle(this.textSettingInfo2.getTextType());
                    this.isDropperOpen = false;
                }
            }

        }
    }
    PenPreset defaultPenBundle;
    PenSettingInfo latestPenInfo;
    boolean isPrepared = false;
    // When set, the next text setting change is also applied to the text box, then cleared
    private boolean pendingTextBoxUpdate = false;
    private boolean backgroundColorDirty = false;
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

    void applyTextColor(int textColor) {
        if (this.modeContext != null) {
            if (this.textEditor == null) {
                initTextBox();
            }
            if (this.modeContext.mSetting != null && this.textSettingInfo2 != null) {
                this.modeContext.mSetting.setTextColor(this.textSettingInfo2.getTextColor());
                // The pushed value is the one stored in textSettingInfo2. Clearing the flag here
                // means that, in setTextSettingInfo, only the color applied first reaches the text
                // box.
                if (this.pendingTextBoxUpdate) {
                    applyTextColor2(this.textSettingInfo2.getTextColor());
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
            if (this.modeContext.mSetting != null && this.textSettingInfo2 != null) {
                this.modeContext.mSetting.setTextSize(this.textSettingInfo2.getTextSize());
                if (this.pendingTextBoxUpdate) {
                    applyTextSize2(this.textSettingInfo2.getTextSize());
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
            if (this.modeContext.mSetting != null && this.textSettingInfo2 != null) {
                this.modeContext.mSetting.setTextFont(this.textSettingInfo2.getTextFont());
                if (this.pendingTextBoxUpdate) {
                    applyFontFamily(this.textSettingInfo2.getTextFont());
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
            if (this.modeContext.mSetting != null && this.textSettingInfo2 != null) {
                this.modeContext.mSetting.setTextAlignment(this.textSettingInfo2.getTextAlignment());
                if (this.pendingTextBoxUpdate) {
                    setTextAlignment(this.textSettingInfo2.getTextAlignment());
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
        if (this.textSettingInfo2 == null) {
            this.textSettingInfo2 = new TextSettingInfo(getContext());
            this.textSettingInfo2.setModeContext(this.modeContext);
        }
        return this.textSettingInfo2;
    }

    /**
     * Copies into the existing object rather than keeping the caller's, and does nothing until
     * getTextSettingInfo has created one. The type is applied before color, size, font and
     * alignment.
     */
    public void setTextSettingInfo(TextSettingInfo info) {
        if (info != null && this.textSettingInfo2 != null) {
            this.textSettingInfo2.setTextType(info.getTextType());
            this.textSettingInfo2.setTextColor(info.getTextColor());
            this.textSettingInfo2.setTextSize(info.getTextSize());
            this.textSettingInfo2.setTextFont(info.getTextFont());
            this.textSettingInfo2.setTextAlignment(info.getTextAlignment());
            this.textSettingInfo2.setModeContext(this.modeContext);
            updateTextType(this.textSettingInfo2.getTextType());
            applyTextColor(this.textSettingInfo2.getTextColor());
            applyTextSize(this.textSettingInfo2.getTextSize());
            applyTextFont(this.textSettingInfo2.getTextFont());
            applyTextAlignment(this.textSettingInfo2.getTextAlignment());
        }
    }

    /**
     * Never creates the settings object, unlike getTextSettingInfo, so this may return null.
     */
    protected TextSettingInfo getTextSettingViewInfo() {
        if (this.textSettingInfo2 == null) {
            return null;
        }
        return this.textSettingInfo2;
    }

    protected void setTextSettingViewInfo(TextSettingInfo info) {
        if (info != null && this.modeContext != null && this.modeContext.mSetting != null && this.textSettingInfo2 != null) {
            this.textSettingInfo2.setTextType(info.getTextType());
            this.textSettingInfo2.setTextColor(info.getTextColor());
            this.textSettingInfo2.setTextSize(info.getTextSize());
            this.textSettingInfo2.setTextFont(info.getTextFont());
            this.textSettingInfo2.setTextAlignment(info.getTextAlignment());
            this.textSettingInfo2.setModeContext(this.modeContext);
            updateTextType(this.textSettingInfo2.getTextType());
            applyTextColor(this.textSettingInfo2.getTextColor());
            applyTextSize(this.textSettingInfo2.getTextSize());
            applyTextFont(this.textSettingInfo2.getTextFont());
            applyTextAlignment(this.textSettingInfo2.getTextAlignment());
            if (this.settingView != null) {
                this.settingView.refreshTextSetting(this.textSettingInfo2);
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
            applyStrokeType(type);
            if (this.penSettingInfo.getPenType() == 4) {
                updateEraserWidth(this.penSettingInfo.getEraserWidth());
            }
            updateStrokeColorFromPen(type, this.penSettingInfo.getPenAlpha(type));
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
            if (this.modeContext.getMode() == PEN_MODE || this.modeContext.getMode() == 7) {
                if (this.penSettingInfo.getPenType() == 7) {
                    this.modeContext.changeModeTo(7);
                } else if (this.penSettingInfo.getPenType() != 4) {
                    this.modeContext.changeModeTo(PEN_MODE);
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
            if (this.modeContext.getMode() == PEN_MODE || this.modeContext.getMode() == ERASER_MODE || this.modeContext.getMode() == 7) {
                if (this.penSettingInfo.getPenType() == 7) {
                    this.modeContext.changeModeTo(7);
                } else if (this.penSettingInfo.getPenType() != 4) {
                    this.modeContext.changeModeTo(PEN_MODE);
                } else {
                    this.modeContext.changeModeTo(ERASER_MODE);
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
                    Log2.log("CanvasView clearAll(boolean) InterruptedException");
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
            if (this.verticalScrollbarAlpha == 0) {
                this.verticalScrollbarAlpha = 255;
            }
            if (this.horizontalScrollbarAlpha == 0) {
                this.horizontalScrollbarAlpha = 255;
            }
        }
    }

    public void panBy(float dx, float dy) {
        if (this.zoomController != null) {
            this.zoomController.panBy(dx, dy);
            if (this.verticalScrollbarAlpha == 0) {
                this.verticalScrollbarAlpha = 255;
            }
            if (this.horizontalScrollbarAlpha == 0) {
                this.horizontalScrollbarAlpha = 255;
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
            BitmapRecycler.recycle(scaledImage);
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
                BitmapRecycler.recycle(newBackground);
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
            if (this.modeContext.mStage.backgroundTop != null) {
                int topImageWidth = this.modeContext.mStage.backgroundTop.getIntrinsicWidth();
                int intrinsicHeight = this.modeContext.mStage.backgroundTop.getIntrinsicHeight();
                // The width ratio is rounded up to one decimal before it scales the image height.
                // For example, a 700 px layer and a 480 px image give 1.458, rounded up to 1.5, so
                // a 100 px image is drawn 150 px tall. The middle tiles start at this offset.
                topOffset = ((float) (Math.ceil((double) ((((float) backgroundWidth) / ((float) topImageWidth)) * 10.0f)) / 10.0d)) * ((float) intrinsicHeight);
                this.modeContext.mStage.backgroundTop.setBounds(0, 0, backgroundWidth, (int) topOffset);
                this.modeContext.mStage.backgroundTop.draw(canvas);
            }
            if (this.modeContext.mStage.backgroundMiddle != null) {
                int middleContentWidth = this.modeContext.mStage.backgroundMiddle.getIntrinsicWidth();
                int intrinsicHeight2 = this.modeContext.mStage.backgroundMiddle.getIntrinsicHeight();
                float middleImageHeight = ((float) (Math.ceil((double) ((((float) backgroundWidth) / ((float) middleContentWidth)) * 10.0f)) / 10.0d)) * ((float) intrinsicHeight2);
                // Tile the middle image downwards from the bottom of the top image
                for (int i = (int) topOffset; i <= backgroundHeight && ((int) middleImageHeight) != 0; i = (int) (((float) i) + middleImageHeight)) {
                    this.modeContext.mStage.backgroundMiddle.setBounds(0, i, backgroundWidth, (int) (((float) i) + middleImageHeight));
                    this.modeContext.mStage.backgroundMiddle.draw(canvas);
                }
            }
            if (this.modeContext.mStage.backgroundBottom != null) {
                int lowerImageWidth = this.modeContext.mStage.backgroundBottom.getIntrinsicWidth();
                int intrinsicHeight3 = this.modeContext.mStage.backgroundBottom.getIntrinsicHeight();
                float lowerImageHeight = ((float) (Math.ceil((double) ((((float) backgroundWidth) / ((float) lowerImageWidth)) * 10.0f)) / 10.0d)) * ((float) intrinsicHeight3);
                // The bottom image is drawn last and anchored to the bottom edge, so it covers any
                // middle tiles under it.
                this.modeContext.mStage.backgroundBottom.setBounds(0, (int) (((float) backgroundHeight) - lowerImageHeight), backgroundWidth, backgroundHeight);
                this.modeContext.mStage.backgroundBottom.draw(canvas);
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
            this.modeContext.changeModeTo(ERASER_MODE);
            this.modeContext.mEventBusManager.post(this.modeContext.mEventBusManager.new ModeChangedEvent(ERASER_MODE));
        }
    }

    public void setPenMode() {
        if (this.modeContext != null && this.modeContext.mSetting != null) {
            if (this.penSettingInfo != null) {
                this.modeContext.mSetting.setStrokeType(PenSettingInfo.toStrokeType(this.penSettingInfo.getPenType()));
                this.modeContext.mSetting.setStrokeWidth(this.penSettingInfo.getPenWidth());
            }
            this.modeContext.changeModeTo(PEN_MODE);
            this.modeContext.mEventBusManager.post(this.modeContext.mEventBusManager.new ModeChangedEvent(PEN_MODE));
        }
    }

    /**
     * Mode 7 is reported as 1. Unknown modes, or no mode context, give -1.
     */
    public int getMode() {
        if (this.modeContext == null) {
            return -1;
        }
        if (this.modeContext.getMode() == PEN_MODE || this.modeContext.getMode() == 7) {
            return PEN_MODE;
        }
        if (this.modeContext.getMode() == ERASER_MODE) {
            return ERASER_MODE;
        }
        if (this.modeContext.getMode() == SELECT_MODE) {
            return SELECT_MODE;
        }
        if (this.modeContext.getMode() == TEXT_MODE) {
            return TEXT_MODE;
        }
        if (this.modeContext.getMode() == FILLING_MODE) {
            return FILLING_MODE;
        }
        if (this.modeContext.getMode() == IMAGE_FILLING_MODE) {
            return IMAGE_FILLING_MODE;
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
     * Also saves the pen snapshot. Hidden stroke-based sprites are included with the visible
     * sprites. On out of memory the list built so far is returned.
     */
    public LinkedList<ObjectInfo> getObjectInfos() {
        saveLatestPenInfo();
        LinkedList<AbstractSprite> arrObjects = this.modeContext.mStage.getSprites();
        LinkedList<ObjectInfo> arrObjectInfos = new LinkedList<>();
        try {
            for (int i = 0; i < arrObjects.size(); i++) {
                AbstractSprite sprite = arrObjects.get(i);
                if (sprite.isVisible() || ((sprite instanceof CacheableSprite) && ((CacheableSprite) sprite).isHidden())) {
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
        LinkedList<AbstractSprite> arrObjects = this.modeContext.mStage.getSpritesByClass(StrokeSprite.class);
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
        LinkedList<AbstractSprite> arrObjects = this.modeContext.mStage.getSpritesByClass(TextSprite.class);
        LinkedList<TextInfo> arrTextInfo = new LinkedList<>();
        for (int i = 0; i < arrObjects.size(); i++) {
            if (arrObjects.get(i).isVisible()) {
                arrTextInfo.add(((TextSprite) arrObjects.get(i)).createTextInfo(true));
            }
        }
        return arrTextInfo;
    }

    public LinkedList<ImageInfo> getImageInfos() {
        LinkedList<AbstractSprite> arrObjects = this.modeContext.mStage.getSpritesByClass(ImageSprite.class);
        LinkedList<ImageInfo> arrImageInfo = new LinkedList<>();
        for (int i = 0; i < arrObjects.size(); i++) {
            if (arrObjects.get(i).isVisible()) {
                arrImageInfo.add(((ImageSprite) arrObjects.get(i)).toImageInfo(true));
            }
        }
        return arrImageInfo;
    }

    protected LinkedList<FillColorInfo> getFillColorInfos() {
        LinkedList<AbstractSprite> arrObjects = this.modeContext.mStage.getSpritesByClass(FillColorSprite.class);
        LinkedList<FillColorInfo> arrFillColorInfo = new LinkedList<>();
        for (int i = 0; i < arrObjects.size(); i++) {
            if (arrObjects.get(i).isVisible()) {
                arrFillColorInfo.add(((FillColorSprite) arrObjects.get(i)).toFillColorInfo(true));
            }
        }
        return arrFillColorInfo;
    }
    private float maxTextHeight;
    private boolean textSettingsCopied = false;

	private boolean updatingTextBoxLayout = false;
	private float density = 1.0F;

	private enum Edge {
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
	 * Replays an outside touch as a MotionEvent. metaState 0, 1 and 2 select no meta,
	 * memoryReserve or eraserMask; any other value sends no meta. Only modes 1, 2 and 7 take
	 * events; the rest are dropped.
	 */
	public void addTouchEvent(int action, float x, float y, float pressure, int metaState, long downTime, long eventTime){
		if (modeContext.mStage == null) {
			return;
		}
		PointF mapped =  new PointF(x,y);
		mapped = modeContext.mStage.mapFromScene(mapped);
		
		int meta = 0;
		if (metaState == 0) {
			meta = 0;
		} else if (metaState == 1) {
			meta = memoryReserve;
		} else if (metaState == 2) {
			meta = eraserMask;
		}
		
		int mode = modeContext.getMode();
		if (mode == PEN_MODE || mode == ERASER_MODE) {
			// Drawing modes get scene-mapped coordinates and the real pressure.
			MotionEvent engineEvent = MotionEvent.obtain(downTime, eventTime, action, mapped.x, mapped.y, pressure, 1.0f, meta, 0, 0, 0, 0);
			handleTouchEvent(engineEvent); 
			engineEvent.recycle();
		} else if (mode == 7) {
			// Mode 7 gets raw coordinates, fixed pressure 1 and meta 1.
			MotionEvent engineEvent = MotionEvent.obtain(downTime, eventTime, action, x, y, 1.0f, 1.0f, 1, 0, 0, 0, 0);
			handleTouchEvent(engineEvent); 
			engineEvent.recycle();
		}
	}
	
	private boolean handleTouchEvent(MotionEvent event) {
		if (modeContext == null || modeContext.mSetting == null) {
		    return false;
		}
		/* request disallow touch intercept to parent view */
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			ViewParent parent = getParent();
			if (parent != null && parent instanceof ViewGroup) {
				parent.requestDisallowInterceptTouchEvent(true);
				setParentInterceptDisabled(true);
				// Sending the parent a synthetic ACTION_CANCEL drops any gesture it had already
				// begun, since from this DOWN on it no longer sees the stream.
				MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
				((ViewGroup) parent).onTouchEvent(e);
				e.recycle();
			}
		} else if (action == MotionEvent.ACTION_UP) {
			ViewParent parent = getParent();
			if (parent != null && parent instanceof ViewGroup) {
				parent.requestDisallowInterceptTouchEvent(false);
			}
		}
		// Every bit of memoryReserve must be set for tablet input; a zero mask makes every event
		// count as tablet input.
		if ((event.getMetaState() & memoryReserve) == memoryReserve) {
			modeContext.setInputMethod(StrokeSprite.InputMethod.Tablet);
		} else {
			modeContext.setInputMethod(StrokeSprite.InputMethod.Hand);
		}
		
		modeContext.onTouchEvent(event);
		
		// Hover use is one-shot: the first UP restores the saved stroke width and switches back to
		// mode 1.
		if (action == MotionEvent.ACTION_UP && isHoverEnabled) {
			isHoverEnabled = false;
			modeContext.mSetting.setStrokeWidth(savedStrokeWidth);
			changeModeTo(PEN_MODE);
		}
		
		return true;
	}
	
	public void setDrawable(boolean drawable){
		this.drawable=drawable;
	}
	
	public void setEraserCursorVisible(boolean visible){
		modeContext.setCursorVisible(visible);
	}
	
	/**
	 * Fits the editor box to its text and the screen. In material, right holds the width and
	 * bottom the height. Returns false and changes nothing when the width is less than the
	 * horizontal padding. Leaves maxTextHeight set for getMaxTextSize.
	 */
	private boolean fitTextBoxToRect(Rect material, boolean synchronize) {
			
			boolean o = false;
			SpannableStringBuilder ssb = new SpannableStringBuilder(textEditor.getText());
			TextPaint tp = new TextPaint();
			// The inner top-left corner is mapped to scene space, then the padding is taken back
			// off and rounded.
			PointF origin = modeContext.mStage.mapToScene(new PointF(material.left + textEditor.getPaddingLeft(), material.top + textEditor.getPaddingTop()));
			origin.x = Math.round(origin.x - textEditor.getPaddingLeft());
			origin.y = Math.round(origin.y - textEditor.getPaddingTop());
			// Room from the box top to the bottom of the screen.
			maxTextHeight = modeContext.mSetting.getScreenHeight() - origin.y;
			
			if (material.right - (textEditor.getPaddingLeft() + textEditor.getPaddingRight()) >= 0) {
				// An empty editor is measured with its hint text at 40 px, so the box keeps room
				// for the hint.
				if (ssb.length() <= 0) {
					if (settingView != null) {
						ssb.append(settingView.getHintText());
					} else {
						ssb.append("Insert Text");
					}
					
				ssb.setSpan(new AbsoluteSizeSpan(10 * 4), 0, ssb.length(), (Spannable.SPAN_INCLUSIVE_INCLUSIVE));
				}
		
			int UT = textEditor.getPaddingTop();
			int DT = textEditor.getPaddingBottom();
			if (ssb.charAt(ssb.length() - 1) == '\n') {
				// A trailing newline leaves an empty last line; appending a character makes the
				// layout measure that line so the box grows to hold it.
				ssb.append('0');
			} 
			
			DynamicLayout dl = new DynamicLayout(ssb, tp, material.right - (textEditor.getPaddingLeft() + textEditor.getPaddingRight()), (textEditor.getLayout() == null) ? null : textEditor.getLayout().getAlignment(), 1.0f, 0, false);
			Rect linerect2 = new Rect();
			dl.getLineBounds(dl.getLineCount() - 1, linerect2);
			
			// Text taller than the screen allows only resets the width to the editor's and leaves
			// the height alone.
			if (dl.getHeight() + (UT + DT) > maxTextHeight + origin.y) {
				material.right = textEditor.getWidth();
				o = true;
			} else {
				material.left = ((RelativeLayout.LayoutParams) textEditor.getLayoutParams()).leftMargin;
				
				// Narrow the box so it ends at this view's right edge.
				if (material.left + material.right > getRight()) {
					material.right = getRight() - material.left;
				}
				
				if (linerect2.bottom > material.bottom
						- (UT + DT)) {
					// Grow to fit the last line while it fits on screen; otherwise move the top up
					// by the overflow. Example: with padding 10 and 10, a last line ending at 120
					// in a box of height 100 gives height 140.
					if (linerect2.bottom < (maxTextHeight - (UT + DT))) {
						material.bottom = (linerect2.bottom + (UT + DT));
					} else {
						material.top -= dl.getHeight() + (UT + DT) - material.bottom;
						material.bottom = dl.getHeight() + (UT + DT)
								- material.bottom + (int) maxTextHeight;
					}
				} else {
					if (material.bottom > maxTextHeight) {
						material.bottom = (int) maxTextHeight;
					}
					
					// synchronize also shrinks the height to fit the text.
					if (synchronize) {
						material.bottom = (linerect2.bottom + (UT + DT));
					}
				}
				o = true;
				
			}
		}
		
		return o;
	}
	 
	
	public void setTextAlignment(Layout.Alignment nAlign) {
		// initTextBox runs once, on the first text-setting call.
		if (!attachPending) {
			initTextBox();
			attachPending = true;
		}
		
		if (textSettingInfo2 == null) {
			textSettingInfo2 = new TextSettingInfo(getContext());
		}
		textSettingInfo2.setTextAlignment(nAlign);

		
		// With the editor shown, only its gravity changes, and text is always top-aligned. When
		// only updatingTextBoxLayout holds, nothing is applied.
		if (updatingTextBoxLayout || isShowTextBox()) {
			if (isShowTextBox()) {
				switch (nAlign) {
				case ALIGN_CENTER:
					textEditor.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
				break;
				case ALIGN_NORMAL:
					textEditor.setGravity(Gravity.TOP | Gravity.LEFT);
				break;
				case ALIGN_OPPOSITE:
					textEditor.setGravity(Gravity.TOP | Gravity.RIGHT);
				break;
				default:
				break;
				}
			}
		} else {
			// Without the editor, the change goes to the one selected TextSprite in mode 3; zero
			// or several selections are ignored.
			if (modeContext.getMode() == SELECT_MODE) {
				ArrayList<AbstractSprite> a = modeContext.mStage.getSelectedSprites();
				if (a.size() == 1) {
					AbstractSprite o = a.get(0);
					if (o instanceof TextSprite) {
						// The first edit of a selected sprite copies textSettingInfo2 into
						// textSettingInfo; textSettingsCopied keeps this to once until it is
						// restored.
						if (textSettingsCopied == false && settingView != null && textSettingInfo2 != null) {
							textSettingInfo.setTextColor(textSettingInfo2.getTextColor());
							textSettingInfo.setTextSize(textSettingInfo2.getTextSize());
							textSettingInfo.setTextType(textSettingInfo2.getTextType());
							textSettingInfo.setTextFont(textSettingInfo2.getTextFont());
							textSettingInfo.setTextAlignment(textSettingInfo2.getTextAlignment());
							textSettingsCopied = true;
						}
						TextSprite t = (TextSprite) o;
						modeContext.mStage.modifyTextSprite(t, t.position, (int) t.getWidth(), (int) t.getHeight(), nAlign, t.getText(), true);
						modeContext.getSelectMode().updateSelection(modeContext, a);
					}
				}
			}
		}
	}
	 
	
	private void applyFontFamily(String typeface) {
		if (!attachPending) {
			initTextBox();
			attachPending = true;
		}
		
		if (isShowTextBox()) {
			int nStart = textEditor.getSelectionStart();
			int nEnd = textEditor.getSelectionEnd();
			SpannableStringBuilder ssb = (SpannableStringBuilder) textEditor.getText();
			// editableText holds the pre-change text only while setText runs.
			editableText = new SpannableStringBuilder(ssb);
			String prev = textSettingInfo2.getTextFont();
	
			// prev ends as the family of the last removed span, or the stored font when there is
			// none.
			FontSpan[] spans = ssb.getSpans(0, ssb.length(), FontSpan.class);
			for (int i = 0; i < spans.length; i++) {
				prev = spans[i].getFamily();
				ssb.removeSpan(spans[i]);
			}
			// One span covers the whole text; INCLUSIVE_INCLUSIVE makes text typed at either end
			// take the font too.
			ssb.setSpan(new FontSpan(context,typeface), 0, ssb.length(),Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			
			textEditor.setText(ssb);
			editableText = null;
			
			// With a pointer active, the old selection is restored, clamped to the new length.
			// Otherwise the setting panel is given the text's previous font and the cursor goes to
			// the end.
			if (activePointerId != -1) {
				if (nStart > textEditor.getText().length()) {
					nStart = textEditor.getText().length();
				}
				
				if (nEnd > textEditor.getText().length()) {
					nEnd = textEditor.getText().length();
				}
			
				textEditor.setSelection(nStart, nEnd);
			} else {
				textSettingInfo2.setTextFont(prev);
				if (settingView != null) {
					settingView.updateTextSetting(textSettingInfo2);
				}
				textEditor.setSelection(textEditor.getText().length());
			}
	
		} else {
			if (modeContext.getMode() == SELECT_MODE) {
				ArrayList<AbstractSprite> a = modeContext.mStage.getSelectedSprites();
				if (a.size() == 1) {
					AbstractSprite o = a.get(0);
					if (o instanceof TextSprite) {
						if (textSettingsCopied == false && settingView != null && textSettingInfo2 != null) {
							textSettingInfo.setTextColor(textSettingInfo2.getTextColor());
							textSettingInfo.setTextSize(textSettingInfo2.getTextSize());
							textSettingInfo.setTextType(textSettingInfo2.getTextType());
							textSettingInfo.setTextFont(textSettingInfo2.getTextFont());
							textSettingInfo.setTextAlignment(textSettingInfo2.getTextAlignment());
							textSettingsCopied = true;
						}
						TextSprite t = (TextSprite) o;
						SpannableStringBuilder ssb = new SpannableStringBuilder((SpannableStringBuilder) t.getText());
						FontSpan span = new FontSpan(context, typeface);
						
						FontSpan[] spans = ssb.getSpans(0, ssb.length(), FontSpan.class);
						for (int i = 0; i < spans.length; i++) {
							ssb.removeSpan(spans[i]);
						}
						
						ssb.setSpan(span, 0, ssb.length(), (Spannable.SPAN_INCLUSIVE_INCLUSIVE));
						
						modeContext.mStage.modifyTextSprite(t, t.position, (int) t.getWidth(), (int) t.getHeight(), t.getAlignment(), ssb, true);
						modeContext.getSelectMode().updateSelection(modeContext, a);
					}
				}
			}
		}
	 }
	 
	private void applyTextSize2(int size) {
		
		// Sizes are kept in 5..20 and stored in spans as size*4 pixels, so 12 becomes 48.
		if (size < 5) {
			size = 5;
		} else if (size > 20) {
			size = 20;
		}
		
		if (isShowTextBox()) {
			int nStart = textEditor.getSelectionStart();
			int nEnd = textEditor.getSelectionEnd();
			SpannableStringBuilder ssb = (SpannableStringBuilder) textEditor.getText();
			editableText = new SpannableStringBuilder(ssb);
			int prev = 0;
			AbsoluteSizeSpan[] sizeSpans = ssb.getSpans(0, ssb.length(), AbsoluteSizeSpan.class);
			for (int i = 0; i < sizeSpans.length; i++) {
				// Spans store size*4, so dividing by 4 recovers the setting size.
				prev = sizeSpans[i].getSize() / 4;
				ssb.removeSpan(sizeSpans[i]);
			}
			
			ssb.setSpan(new AbsoluteSizeSpan(size * 4), 0, ssb.length(), (Spannable.SPAN_INCLUSIVE_INCLUSIVE));
			textEditor.setText(ssb);
			// setTextSize takes scaled pixels, so the pixel size is divided by density: 48 at
			// density 2 gives 24.
			textEditor.setTextSize(size * 4 / density);
			
			editableText = null;
			if (activePointerId != -1) {
				if (nStart > textEditor.getText().length()) {
					nStart = textEditor.getText().length();
				}
				
				if (nEnd > textEditor.getText().length()) {
					nEnd = textEditor.getText().length();
				}
				
				textEditor.setSelection(nStart, nEnd);
			} else {
				textEditor.setTextSize(prev * 4 / density);
				textSettingInfo2.setTextSize(prev);
				if (settingView != null) {
					settingView.updateTextSetting(textSettingInfo2);
				}
				textEditor.setSelection(textEditor.getText().length());
			}
		} else {
			if (modeContext.getMode() == SELECT_MODE) {
				ArrayList<AbstractSprite> a = modeContext.mStage.getSelectedSprites();
				if (a.size() == 1) {
					AbstractSprite o = a.get(0);
					if (o instanceof TextSprite) {
						if (textSettingsCopied == false && settingView != null && textSettingInfo2 != null) {
							textSettingInfo.setTextColor(textSettingInfo2.getTextColor());
							textSettingInfo.setTextSize(textSettingInfo2.getTextSize());
							textSettingInfo.setTextType(textSettingInfo2.getTextType());
							textSettingInfo.setTextFont(textSettingInfo2.getTextFont());
							textSettingInfo.setTextAlignment(textSettingInfo2.getTextAlignment());
							textSettingsCopied = true;
						}
						TextSprite t = (TextSprite) o;
						
						SpannableStringBuilder ssb = new SpannableStringBuilder(t.getText());
						AbsoluteSizeSpan[] sizeSpans = ssb.getSpans(0, ssb.length(), AbsoluteSizeSpan.class);
						for (int i = 0; i < sizeSpans.length; i++) {
							ssb.removeSpan(sizeSpans[i]);
						}
							
						ssb.setSpan(new AbsoluteSizeSpan(size * 4), 0, ssb.length(), (Spannable.SPAN_INCLUSIVE_INCLUSIVE));

						modeContext.mStage.modifyTextSprite(t, t.position, (int) t.getWidth(), (int) t.getHeight(), t.getAlignment(), ssb, true);
						modeContext.getSelectMode().updateSelection(modeContext, a);
					}
				}
			}
		}
	}
	 
	/**
	 * Defaults used before any text setting exists are style 0, size 10 and
	 * Setting.DEFAULT_TEXT_COLOR.
	 */
	public int getTextAttribute() {
		return (textSettingInfo2 != null ? textSettingInfo2.getTextType() : 0);
	}
	
	public int getTextSize() {
		return (textSettingInfo2 != null ? textSettingInfo2.getTextSize() : 10);
	}
	
	public int getTextColor() {
		return (textSettingInfo2 != null ? textSettingInfo2.getTextColor() : Setting.DEFAULT_TEXT_COLOR);
	}
	
	/**
	 * Largest size at which the text still fits above maxTextHeight. Returns 20 when the editor is
	 * hidden or empty. Works on a copy, so the editor's spans are untouched.
	 */
	public int getMaxTextSize() {

		int UT = 0;
		int DT = 0;
		int maxTextSize = 20;
		
		if (isShowTextBox() && textEditor.getText().length() > 0 && textEditor.getLineCount() > 0) {

			SpannableStringBuilder ssb = new SpannableStringBuilder(textEditor.getText());
			Canvas canvas = new Canvas();
			Rect originrect = new Rect(0, 0, textEditor.getWidth() - textEditor.getPaddingLeft() - textEditor.getPaddingRight(), textEditor.getHeight());
			Rect linerect = new Rect();
			TextPaint tp = new TextPaint();
			tp.setAntiAlias(true);
							
			DynamicLayout dl = new DynamicLayout(ssb, 
					tp, 
					originrect.width(),
					(textEditor.getLayout() != null ? textEditor.getLayout().getAlignment() : null), 
					1.0f, 0, false);
			
			UT = textEditor.getPaddingTop();
			DT = textEditor.getPaddingBottom();
			
			maxTextSize = modeContext.mSetting.getTextSize();
			Object[] sizeSpans = ssb.getSpans(0, ssb.length(), AbsoluteSizeSpan.class);
			AbsoluteSizeSpan base = null;
			int hasBase = 0;
			if (sizeSpans.length > 0) {
				hasBase = 1;
				base = (AbsoluteSizeSpan) sizeSpans[0];
			}
			
			// Grows one step at a time from the current setting until the last line reaches the
			// limit, then steps back. The loop runs at least once, so the result is at least the
			// setting size, and it is not capped at 20 here. Example: with setting 10 and the
			// limit first reached at 14, the result is 13.
			if (hasBase == 1) {
				do {
					maxTextSize += 1;
					// Only the first size span is replaced; any others stay on the copy.
					ssb.removeSpan(base);
					
					base = new AbsoluteSizeSpan(maxTextSize * 4);
					ssb.setSpan(base, 0, ssb.length(), (Spannable.SPAN_INCLUSIVE_INCLUSIVE));
					dl.draw(canvas);
					dl.getLineBounds(dl.getLineCount() - 1, linerect);
				} while (linerect.bottom < (maxTextHeight - (UT + DT)));
			} else {
				do {
					maxTextSize += 1;
					ssb.setSpan(new AbsoluteSizeSpan(maxTextSize * 4), 0, ssb.length(), (Spannable.SPAN_INCLUSIVE_INCLUSIVE));
					dl.draw(canvas);
					dl.getLineBounds(dl.getLineCount() - 1, linerect);
			
				} while (linerect.bottom < (maxTextHeight - (UT + DT)));
			}
			
			maxTextSize -= 1;
			}
			return maxTextSize;
		}
	 
	private void applyTextColor2(int color) {
		
		if (isShowTextBox()) {
			// Spans are changed in place with no setText, so the selection is kept.
			SpannableStringBuilder ssb = (SpannableStringBuilder) textEditor.getText();
			ForegroundColorSpan[] colorSpans = ssb.getSpans(0, ssb.length(), ForegroundColorSpan.class);
			for (int i = 0; i < colorSpans.length; i++) {
				ssb.removeSpan(colorSpans[i]);
			}
			ssb.setSpan(new ForegroundColorSpan(color), 0, ssb.length(), (Spannable.SPAN_INCLUSIVE_INCLUSIVE));
		} else {
			if (modeContext.getMode() == SELECT_MODE) {
				ArrayList<AbstractSprite> a = modeContext.mStage.getSelectedSprites();
				if (a.size() == 1) {
					AbstractSprite o = a.get(0);
					if (o instanceof TextSprite) {
						if (textSettingsCopied == false && settingView != null && textSettingInfo2 != null) {
							textSettingInfo.setTextColor(textSettingInfo2.getTextColor());
							textSettingInfo.setTextSize(textSettingInfo2.getTextSize());
							textSettingInfo.setTextType(textSettingInfo2.getTextType());
							textSettingInfo.setTextFont(textSettingInfo2.getTextFont());
							textSettingInfo.setTextAlignment(textSettingInfo2.getTextAlignment());
							textSettingsCopied = true;
						}
						TextSprite t = (TextSprite) o;
						SpannableStringBuilder ssb = new SpannableStringBuilder(t.getText());
						
						ForegroundColorSpan[] colorSpans = ssb.getSpans(0, ssb.length(), ForegroundColorSpan.class);
						for (int i = 0; i < colorSpans.length; i++) {
							ssb.removeSpan(colorSpans[i]);
						}
						ssb.setSpan(new ForegroundColorSpan(modeContext.mSetting.getTextColor()), 0, ssb.length(), (Spannable.SPAN_INCLUSIVE_INCLUSIVE));

						modeContext.mStage.modifyTextSprite(t, t.position, (int) t.getWidth(), (int) t.getHeight(), t.getAlignment(), ssb, true);
						modeContext.getSelectMode().updateSelection(modeContext, a);
					}
				}
			}
		}
	}

	private void applyTextStyle(int nType) {
		
		if (isShowTextBox()) {
			SpannableStringBuilder ssb = (SpannableStringBuilder) textEditor.getText();
			editableText = new SpannableStringBuilder(ssb);
			int nStart = textEditor.getSelectionStart();
			int nEnd = textEditor.getSelectionEnd();

			int prev = 0;
			StyleSpan[] styleSpans = ssb.getSpans(0, ssb.length(), StyleSpan.class);
			for (int i = 0; i < styleSpans.length; i++) {
				// A BOLD_ITALIC span is removed but sets neither bit of prev.
				if (styleSpans[i].getStyle() == android.graphics.Typeface.BOLD) {
					prev |= 1;
				}
				if (styleSpans[i].getStyle() == android.graphics.Typeface.ITALIC) {
					prev |= 2;
				}
				ssb.removeSpan(styleSpans[i]);
			}
			
			UnderlineSpan[] uspans = ssb.getSpans(0, ssb.length(), UnderlineSpan.class);
			for (int i = 0; i < uspans.length; i++) {
				prev |= 4;
				ssb.removeSpan(uspans[i]);
			}
			
			// nType bits are 1 bold, 2 italic and 4 underline, matching how prev is built above.
			if ((nType & 0x00000001) == 1) {
				ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, ssb.length(), (Spannable.SPAN_INCLUSIVE_INCLUSIVE));
			}
			if ((nType & 0x00000002) == 2) {
				ssb.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), 0, ssb.length(), (Spannable.SPAN_INCLUSIVE_INCLUSIVE));
			}
			if ((nType & 0x00000004) == 4) {
				ssb.setSpan(new UnderlineSpan(), 0, ssb.length(), (Spannable.SPAN_INCLUSIVE_INCLUSIVE));
			}
			
			textEditor.setText(ssb);
			editableText = null;
			
			if (activePointerId != -1) {
				if (nStart > textEditor.getText().length()) {
					nStart = textEditor.getText().length();
				}
				if (nEnd > textEditor.getText().length()) {
					nEnd = textEditor.getText().length();
				}
				textEditor.setSelection(nStart, nEnd);
			} else {
				textSettingInfo2.setTextType(prev);
				if (settingView != null) {
					settingView.updateTextSetting(textSettingInfo2);
				}
				textEditor.setSelection(textEditor.getText().length());
			}
		} else {
			if (modeContext.getMode() == SELECT_MODE) {
				ArrayList<AbstractSprite> a = modeContext.mStage.getSelectedSprites();
				if (a.size() == 1) {
					AbstractSprite o = a.get(0);
					if (o instanceof TextSprite) {
						if (textSettingsCopied == false && settingView != null && textSettingInfo2 != null) {
							textSettingInfo.setTextColor(textSettingInfo2.getTextColor());
							textSettingInfo.setTextSize(textSettingInfo2.getTextSize());
							textSettingInfo.setTextType(textSettingInfo2.getTextType());
							textSettingInfo.setTextFont(textSettingInfo2.getTextFont());
							textSettingInfo.setTextAlignment(textSettingInfo2.getTextAlignment());
							textSettingsCopied = true;
						}
						TextSprite t = (TextSprite) o;
						SpannableStringBuilder ssb = new SpannableStringBuilder(t.getText());
						Object[] styleSpans = ssb.getSpans(0, ssb.length(), StyleSpan.class);
						int i = 0;
					
						// Bold and italic are cleared and set separately, so a span of the other
						// style stays.
						for (i = 0; i < styleSpans.length; i++) {
							if (((StyleSpan) styleSpans[i]).getStyle() == android.graphics.Typeface.BOLD) {
								ssb.removeSpan(styleSpans[i]);
							}
						}
						if ((nType & 0x00000001) == 1) {
							ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, ssb.length(), (Spannable.SPAN_INCLUSIVE_INCLUSIVE));
						}
					
						// styleSpans was gathered before the new bold span was added, so this pass
						// removes only old italic spans and never the bold just set.
						for (i = 0; i < styleSpans.length; i++) {
							if (((StyleSpan) styleSpans[i]).getStyle() == android.graphics.Typeface.ITALIC) {
								ssb.removeSpan(styleSpans[i]);
							}
						}
						if ((nType & 0x00000002) == 2) {
							ssb.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), 0, ssb.length(), (Spannable.SPAN_INCLUSIVE_INCLUSIVE));
						}
					
						styleSpans = ssb.getSpans(0, ssb.length(), UnderlineSpan.class);
						for (i = 0; i < styleSpans.length; i++) {
							ssb.removeSpan(styleSpans[i]);
						}
						if ((nType & 0x00000004) == 4) {
							ssb.setSpan(new UnderlineSpan(), 0, ssb.length(), (Spannable.SPAN_INCLUSIVE_INCLUSIVE));
						}
						modeContext.mStage.modifyTextSprite(t, t.position, (int) t.getWidth(), (int) t.getHeight(), t.getAlignment(), ssb, true);
						modeContext.getSelectMode().updateSelection(modeContext, a);
					}
				}
			}
		}
	}
  boolean flagG = false;
  PenSettingInfo penSettings;
  private boolean creatingTextBox = false;
  private boolean dropperEnabled = true;
  private Drawable editableBackground;
  private boolean isFixedHeight = false;
  private boolean isTextLocked = false;

  /**
   * Needs a RelativeLayout parent; otherwise nothing is created. The editor is built once and
   * never while isTextLocked. The loader and the delete popup are rebuilt on every call.
   */
  private void initTextBox() {
    if (!(getParent() instanceof RelativeLayout)) {
      return;
    }
    RelativeLayout relativeLayout = (RelativeLayout) getParent();

    dropperResources = new PresetBitmapLoader(context, fontDirectory);

    if (textEditor == null && !isTextLocked) {
      textEditor = new CursorEditText(context);
      try {
        textEditor.setCursorColor(0xff000000);
      } catch (NoSuchMethodError e) {
        Log2.warn("makeEditText, EditText.setCursorColor, NoSuchMethodError");
      }

      textEditor.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
          // Kept so showTextBox(false) can close an open menu together with the box.
          CanvasView.this.contextMenu = menu;
        }

      });

      if (settingView != null) {
        textEditor.setHint(settingView.getHintText());
      } else {
        textEditor.setHint("Insert Text"); // default
      }

      textEditor.setRawInputType(InputType.TYPE_CLASS_TEXT
          | InputType.TYPE_TEXT_FLAG_MULTI_LINE
          | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
      textEditor.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
      textEditor.setGravity(Gravity.TOP);
      textEditor.addTextChangedListener(textWatcher);
      textEditor.setOnLongClickListener(new OnLongClickListener() {
        @Override
        public boolean onLongClick(View arg0) {
          // Collapses any selection to the start. Returning false lets the default long-click
          // handling still run.
          if (textEditor.hasSelection()) {
            textEditor.setSelection(0);
          }
          return false;
        }
      });

      editableBackground = dropperResources.loadDrawable("/textbox1.9.png");
      backgroundDrawable = dropperResources.loadDrawable("/textbox2.9.png");
      textEditor.setBackgroundDrawable(backgroundDrawable);
      textEditor.setPadding(40, 40, 40, 40);

      RelativeLayout.LayoutParams relativeLayoutParams;
      if (relativeLayout != null) {
        relativeLayoutParams = new RelativeLayout.LayoutParams(defaultTextBoxWidth,
            defaultTextBoxHeight);
        // Inserting at the setting view's index puts the editor below it in drawing order. If the
        // setting view is not a child, index -1 appends at the end.
        int index = relativeLayout.indexOfChild(settingView);
        relativeLayout.addView(textEditor, index, relativeLayoutParams);
      }

      textEditor.setOnTouchListener(touchListener);

      // The hover listener is set only when the release string starts with "4".
      if (android.os.Build.VERSION.RELEASE.startsWith("4")) {
        textEditor.setOnHoverListener(hoverDelegate.defaultHoverListener);
      }

      textEditor.setOnFocusChangeListener(focusChangeListener);

      isTextTouched = false;

      // initialize
      textEditor.setVisibility(View.INVISIBLE);
      textEditor.setIncludeFontPadding(false);
    }

    density = getContext().getResources().getDisplayMetrics().density;

    if (modeContext.mSetting.isKidsPopup()) {
      makeTextDeletePopupKids();
    } else {
      makeTextDeletePopup();
    }

  }
  private int defaultTextBoxWidth = 300;
  private int defaultTextBoxHeight = 200;
  private PresetBitmapLoader dropperResources;

  @Override
  public void createTextBox(RectF rect, Editable editable, TextInfo textInfo) {
    if (modeContext == null || textInfo == null) {
      return;
    }
    if (modeContext.mSetting.isTextInputBlocked()) {
      return;
    }

    // initTextBox runs only on the first createTextBox call; later calls reuse the same editor.
    if (!attachPending) {
      initTextBox();
      attachPending = true;
    }

    if (modeContext.mSetting.isTextEditable()) {
      textEditor.setBackgroundDrawable(editableBackground);
    } else {
      textEditor.setBackgroundDrawable(backgroundDrawable);
    }

    textEditor.setPadding(40, 40, 40, 40);

    // textSettingInfo takes a single copy of the setting view's values, on the first call where
    // both exist, until restoreTextSettingInfo puts it back. textSettingInfo2 is then
    // overwritten by this box's values.
    if (textSettingsCopied == false && settingView != null && textSettingInfo2 != null) {
      // text color
      textSettingInfo.setTextColor(textSettingInfo2.getTextColor());

      // text size
      textSettingInfo.setTextSize(textSettingInfo2.getTextSize());

      // current selected text type
      textSettingInfo.setTextType(textSettingInfo2.getTextType());

      // current selected font
      textSettingInfo.setTextFont(textSettingInfo2.getTextFont());

      // current selected alignment
      textSettingInfo.setTextAlignment(textSettingInfo2.getTextAlignment());

      textSettingsCopied = true;
    }

    // setting view
    if (textSettingInfo2 != null && textInfo != null) {
      textSettingInfo2.setTextColor(textInfo.color);
      textSettingInfo2.setTextSize(textInfo.size);

      textSettingInfo2.setTextType(textInfo.textStyle);

      textSettingInfo2.setTextFont(textInfo.textFont);

      textSettingInfo2.setTextAlignment(textInfo.alignment);
      setTextSettingViewInfo(textSettingInfo2);
    }

    modeContext.mSetting.setMaxTextSize(getMaxTextSize());

    RelativeLayout relativeLayout = (RelativeLayout) getParent();
    // updatingTextBoxLayout is true only while the box layout is being updated in this call.
    updatingTextBoxLayout = true;
    if (relativeLayout != null) {
      RelativeLayout.LayoutParams relativeLayoutParams =
          (RelativeLayout.LayoutParams) textEditor.getLayoutParams();

      // Margins sit one padding outside the text rect, so the text itself lands on rect. Example:
      // left 100, width 200 gives margin 60 and width 280, and with a view width of 800 the right
      // margin is 460.
      relativeLayoutParams.leftMargin = (int) rect.left - textEditor.getPaddingLeft();
      relativeLayoutParams.topMargin = (int) rect.top - textEditor.getPaddingTop();

      relativeLayoutParams.width =
          (int) (textInfo.rectf.width() + textEditor.getPaddingLeft() + textEditor.getPaddingRight());
      relativeLayoutParams.height =
          (int) (textInfo.rectf.height() + textEditor.getPaddingTop() + textEditor.getPaddingBottom());

      relativeLayoutParams.rightMargin = getWidth() - (relativeLayoutParams.leftMargin + relativeLayoutParams.width);
      relativeLayoutParams.bottomMargin = getHeight() - (relativeLayoutParams.topMargin + relativeLayoutParams.height);

      // maxTextHeight is the room left below the box in scene units. Example: canvas height 480, y
      // 100, read-only top 20 gives 360. If y is negative, the whole canvas height is used.
      PointF point = modeContext.mStage.mapToScene(new PointF(((rect.left)), ((rect.top))));
      point.x = Math.round(point.x - textEditor.getPaddingLeft());
      point.y = Math.round(point.y - textEditor.getPaddingTop());
      if (point.y < 0) {
        maxTextHeight = modeContext.mSetting.getCanvasHeight();
      } else {
        maxTextHeight =
            modeContext.mSetting.getCanvasHeight() - (point.y + modeContext.mSetting.getReadOnlyCanvasRect().top);
      }

      // Scales the editor with the canvas about a point inside the 40 px top-left padding, so the
      // box grows right and down from its margin position. Rotation is left as is here, while the
      // other variants reset it to 0.
      if (applyTransform == true) {
        textEditor.setPivotX(39f);
        textEditor.setPivotY(39f);

        textEditor.setScaleX(getScale());
        textEditor.setScaleY(getScale());
      }

      isTextTouched = true;

      SpannableStringBuilder spannableStringBuilder = null;
      FontFamilySpan fontFamilySpan = null;
      if (textSettingInfo2 != null) {
        if (!FontFamilySpan.typefaceCache.containsKey(textSettingInfo2.getTextFont())) {
          Typeface typeface;
          try {
            typeface = Typeface.createFromFile(FontFamilySpan.fontPaths.get(textSettingInfo2.getTextFont()));
            textEditor.setTypeface(typeface);
          } catch (Exception exception) {
            // fall back to the default typeface if the font file cannot be loaded
            textEditor.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
          }

        } else {
          Typeface typeface = FontFamilySpan.typefaceCache.get(textSettingInfo2.getTextFont());
          textEditor.setTypeface(typeface);
        }

        fontFamilySpan = new FontFamilySpan(context, textSettingInfo2.getTextFont());
        textEditor.setText(editable, TextView.BufferType.SPANNABLE);
        // The text is rebuilt from the plain string, so spans carried by the incoming editable are
        // dropped and replaced by whole-range spans from the current settings.
        spannableStringBuilder =
            new SpannableStringBuilder(textEditor.getText().toString());
        int length_temp = spannableStringBuilder.length();

        spannableStringBuilder.setSpan(fontFamilySpan, 0, spannableStringBuilder.length(),
            Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        spannableStringBuilder.setSpan(
            new ForegroundColorSpan(textSettingInfo2.getTextColor()), 0, length_temp,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        spannableStringBuilder.setSpan(
            new AbsoluteSizeSpan(textSettingInfo2.getTextSize() * 4), 0,
            length_temp, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        // textStyle bits: 1 bold, 2 italic, 4 underline. The setting's type is OR-ed into the
        // caller's TextInfo, so that object keeps the combined style after this call.
        textInfo.textStyle |= textSettingInfo2.getTextType();
        if ((textInfo.textStyle & 1) == 1) {
          spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), 0, length_temp,
              Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        textInfo.textStyle |= textSettingInfo2.getTextType();
        if ((textInfo.textStyle & 2) == 2) {
          spannableStringBuilder.setSpan(new StyleSpan(Typeface.ITALIC), 0, length_temp,
              Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        textInfo.textStyle |= textSettingInfo2.getTextType();
        if ((textInfo.textStyle & 4) == 4) {
          spannableStringBuilder.setSpan(new UnderlineSpan(), 0, length_temp,
              Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

      }

      // isFixedHeight is true only while setText runs, and only when the box is taller than this
      // view. It is cleared again right after.
      if (this.getHeight() < relativeLayoutParams.height) {
        isFixedHeight = true;
      }
      textEditor.setLayoutParams(relativeLayoutParams);

      editableText = new SpannableStringBuilder(spannableStringBuilder);
      textEditor.setText(spannableStringBuilder);
      isFixedHeight = false;

      textEditor.setVisibility(View.VISIBLE);
      textEditor.setSelection(textEditor.getText().length());

      if (textSettingInfo2 != null) {
        this.setTextAlignment(textSettingInfo2.getTextAlignment());
      }
      updatePopupPosition(true);
      textEditor.requestFocus();
      textEditor.invalidate();
    }
    updatingTextBoxLayout = false;
  }

  public void createTextBox(RectF rect, Editable editable, Layout.Alignment alignment) {

    if (modeContext == null) {
      return;
    }
    if (modeContext.mSetting.isTextInputBlocked()) {
      return;
    }

    if (!attachPending) {
      initTextBox();
      attachPending = true;
    }

    if (modeContext.mSetting.isTextEditable()) {
      textEditor.setBackgroundDrawable(editableBackground);
    } else {
      textEditor.setBackgroundDrawable(backgroundDrawable);
    }

    textEditor.setPadding(40, 40, 40, 40);

    // setting view
    if (textSettingsCopied == false && settingView != null && textSettingInfo2 != null) {
      // text color
      textSettingInfo.setTextColor(textSettingInfo2.getTextColor());

      // text size
      textSettingInfo.setTextSize(textSettingInfo2.getTextSize());

      // current selected text type
      textSettingInfo.setTextType(textSettingInfo2.getTextType());

      // current selected font
      textSettingInfo.setTextFont(textSettingInfo2.getTextFont());

      // current selected alignment
      textSettingInfo.setTextAlignment(textSettingInfo2.getTextAlignment());

      textSettingsCopied = true;
    }

    setTextSettingViewInfo(textSettingInfo2);

    RelativeLayout relativeLayout = (RelativeLayout) getParent();

    updatingTextBoxLayout = true;
    if (relativeLayout != null) {
      RelativeLayout.LayoutParams relativeLayoutParams =
          (RelativeLayout.LayoutParams) textEditor.getLayoutParams();

      // Unlike the TextInfo variant, this one shifts the margins by this view's own left and top
      // inside the parent.
      relativeLayoutParams.leftMargin = (int) rect.left - textEditor.getPaddingLeft();
      relativeLayoutParams.topMargin = (int) rect.top - textEditor.getPaddingTop();
      relativeLayoutParams.leftMargin += getLeft();

      relativeLayoutParams.topMargin += getTop();

      relativeLayoutParams.width =
          (int) (rect.width() + textEditor.getPaddingLeft() + textEditor.getPaddingRight());
      relativeLayoutParams.height =
          (int) (rect.height() + textEditor.getPaddingTop() + textEditor.getPaddingBottom());

      PointF point = modeContext.mStage.mapToScene(new PointF(((rect.left)), ((rect.top))));
      point.x = Math.round(point.x - textEditor.getPaddingLeft());
      point.y = Math.round(point.y - textEditor.getPaddingTop());

      // Width and height are cut back so the box ends at this view's right or bottom edge.
      if ((point.x + relativeLayoutParams.width) > getRight()) {
        relativeLayoutParams.width = getRight() - relativeLayoutParams.leftMargin;
      }

      if ((point.y + relativeLayoutParams.height) > getBottom()) {
        relativeLayoutParams.height = getBottom() - relativeLayoutParams.topMargin;
      }

      if ((relativeLayoutParams.leftMargin + relativeLayoutParams.width) > getRight()) {
        relativeLayoutParams.rightMargin =
            (relativeLayoutParams.leftMargin + relativeLayoutParams.width);
      } else {
        relativeLayoutParams.rightMargin = 0;
      }

      if ((relativeLayoutParams.topMargin + relativeLayoutParams.height) >= getBottom()) {
        relativeLayoutParams.bottomMargin =
            (relativeLayoutParams.topMargin + relativeLayoutParams.height);
      } else {
        relativeLayoutParams.bottomMargin = 0;
      }

      if (point.y < 0) {
        maxTextHeight = modeContext.mSetting.getCanvasHeight();
      } else {
        maxTextHeight =
            modeContext.mSetting.getCanvasHeight() - (point.y + modeContext.mSetting.getReadOnlyCanvasRect().top);
      }

      if (applyTransform == true) {
        textEditor.setPivotX(39f);
        textEditor.setPivotY(39f);
        textEditor.setScaleX(getScale());
        textEditor.setScaleY(getScale());
        textEditor.setRotation(0.0f);
      }

      isTextTouched = true;

      textEditor.setLayoutParams(relativeLayoutParams);

      editableText = new SpannableStringBuilder(editable);
      textEditor.setText(editable, TextView.BufferType.SPANNABLE);

      if (!FontFamilySpan.typefaceCache.containsKey(textSettingInfo2.getTextFont())) {
        Typeface typeface;
        try {
          typeface = Typeface.createFromFile(FontFamilySpan.fontPaths.get(textSettingInfo2.getTextFont()));
          textEditor.setTypeface(typeface);
        } catch (Exception e) {
          // fall back to the default typeface if the font file cannot be loaded
          textEditor.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        }

        Log2.debugTagged("EXAMPLE/DRAW",
            String.format("createTextBox(RectF,Editable,Alignment) => %s : not cached",
                "/system/fonts/" + textSettingInfo2.getTextFont()), new Object[0]);
      } else {
        Typeface typeface = FontFamilySpan.typefaceCache.get(textSettingInfo2.getTextFont());
        textEditor.setTypeface(typeface);
      }

      int style = 0;
      // Bits collected here follow the same scheme as TextInfo.textStyle: 1 bold, 2 italic, 4
      // underline, 8 strikethrough.
      Object[] styleSpans = editable.getSpans(0, editable.length(), FontFamilySpan.class);
      for (int i = 0; i < styleSpans.length; i++) {
        StyleSpan styleSpan = (StyleSpan) styleSpans[i];
        if (styleSpan.getStyle() == Typeface.BOLD) {
          style |= Typeface.BOLD;
        } else if (styleSpan.getStyle() == Typeface.ITALIC) {
          style |= Typeface.ITALIC;
        }
      }
      styleSpans = editable.getSpans(0, editable.length(), UnderlineSpan.class);
      if (styleSpans.length > 0) {
        style |= 4;
      }
      styleSpans = editable.getSpans(0, editable.length(), StrikethroughSpan.class);
      if (styleSpans.length > 0) {
        style |= 8;
      }

      // Only the first colour span sets the editor colour. Size is taken from the setting, not
      // from the text.
      Object[] colorSpans = editable.getSpans(0, editable.length(), ForegroundColorSpan.class);
      if (colorSpans.length > 0) {
        applyTextColor2(((ForegroundColorSpan) colorSpans[0]).getForegroundColor());
        applyTextSize2(modeContext.mSetting.getTextSize());
      }

      textEditor.setVisibility(View.VISIBLE);
      this.setTextAlignment(alignment);
      updatePopupPosition(true);
      textEditor.setSelection(textEditor.getText().length());
      applyTextStyle(style);

      textEditor.requestFocus();
      textEditor.invalidate();
    }
    updatingTextBoxLayout = false;
  }

  @Override
  public void createTextBox(Point coordinate) {
    if (modeContext == null) {
      return;
    }
    if (modeContext.mSetting.isTextInputBlocked()) {
      return;
    }
    if (isPointOutsideRect((int) coordinate.x, (int) coordinate.y)) {
      return;
    }

    if (!attachPending) {
      initTextBox();
      attachPending = true;
    }

    if (modeContext.mSetting.isTextEditable()) {
      textEditor.setBackgroundDrawable(editableBackground);
    } else {
      textEditor.setBackgroundDrawable(backgroundDrawable);
    }

    textEditor.setPadding(40, 40, 40, 40);
    textEditor.setFocusableInTouchMode(true);

    modeContext.mSetting.setMaxTextSize(getMaxTextSize());

    RectF static_rectF = new RectF(canvasBounds);
    RectF new_rectF = new RectF(modeContext.mStage.mapFromScene(static_rectF));

    RelativeLayout relativeLayout = (RelativeLayout) getParent();
    if (relativeLayout != null) {
      creatingTextBox = true;

      RelativeLayout.LayoutParams relativeLayoutParams =
          (RelativeLayout.LayoutParams) textEditor.getLayoutParams();

      // The box starts 30 px up and left of the touch point so the tap lands inside the text area.
      // The getLeft/getTop subtraction here is undone again below.
      relativeLayoutParams.leftMargin = (int) (coordinate.x - 30) - getLeft(); // -30 for
      // text
      // padding
      relativeLayoutParams.topMargin = (int) (coordinate.y - 30) - getTop();

      relativeLayoutParams.width = defaultTextBoxWidth;
      relativeLayoutParams.height = defaultTextBoxHeight;

      relativeLayoutParams.leftMargin += getLeft();
      relativeLayoutParams.topMargin += getTop();

      PointF point =
          modeContext.mStage.mapToScene(new PointF(relativeLayoutParams.leftMargin
              + textEditor.getPaddingLeft(),
              relativeLayoutParams.topMargin + textEditor.getPaddingTop()));

      point.x = Math.round(point.x - textEditor.getPaddingLeft());
      point.y = Math.round(point.y - textEditor.getPaddingTop());

      // Clamping is done in scene coordinates against canvasBounds, and the margins are set from
      // the mapped rect. The width is multiplied by getScale to turn scene size into view pixels.
      // Example: x = 700, width 300, right 800, so the box is moved to end at the mapped right
      // edge.
      if (point.x + relativeLayoutParams.width > static_rectF.right) {
        relativeLayoutParams.leftMargin = (int) (new_rectF.right - relativeLayoutParams.width
            * getScale());
      }
      // The left and top checks come after the right and bottom ones, so a box wider or taller
      // than the canvas sticks to the left or top edge.
      if (point.x < static_rectF.left) {
        relativeLayoutParams.leftMargin = (int) new_rectF.left;
      }
      if (point.y + relativeLayoutParams.height > static_rectF.bottom) {
        relativeLayoutParams.topMargin = (int) (new_rectF.bottom - relativeLayoutParams.height
            * getScale());
        // point.y is kept in step with the clamp because maxTextHeight below is measured from it.
        point.y = static_rectF.bottom - relativeLayoutParams.height;
      }
      if (point.y < static_rectF.top) {
        relativeLayoutParams.topMargin = (int) new_rectF.top;
        point.y = static_rectF.top;
      }

      if ((relativeLayoutParams.leftMargin + relativeLayoutParams.width) > getRight()) {
        relativeLayoutParams.rightMargin =
            (relativeLayoutParams.leftMargin + relativeLayoutParams.width);
      } else {
        relativeLayoutParams.rightMargin = 0;
      }

      if ((relativeLayoutParams.topMargin + relativeLayoutParams.height) > getBottom()) {
        relativeLayoutParams.bottomMargin =
            (relativeLayoutParams.topMargin + relativeLayoutParams.height);
      } else {
        relativeLayoutParams.bottomMargin = 0;
      }

      if (applyTransform == true) {
        textEditor.setPivotX(39f);
        textEditor.setPivotY(39f);
        textEditor.setScaleX(getScale());
        textEditor.setScaleY(getScale());
        textEditor.setRotation(0.0f);
      }

      try {

        isTextTouched = true;
        textEditor.setText("");
        textEditor.setLayoutParams(relativeLayoutParams);
        maxTextHeight = modeContext.mSetting.getScreenHeight() - point.y;
      } catch (Exception e) {
        e.printStackTrace();
      }

      FontFamilySpan fontFamilySpan = new FontFamilySpan(context, modeContext.mSetting.getTextFont());

      Typeface typeface;

      if (!FontFamilySpan.typefaceCache.containsKey(textSettingInfo2.getTextFont())) {
        try {
          typeface = Typeface.createFromFile(FontFamilySpan.fontPaths.get(textSettingInfo2.getTextFont()));
          textEditor.setTypeface(typeface);
        } catch (Exception exception) {
          // fall back to the default typeface and font if the font file cannot be loaded
          textEditor.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
          // A font that fails to load is replaced in the settings by the default, so later boxes
          // do not retry a broken file. A null font key found in the cache is treated the same
          // way.
          textSettingInfo2.setTextFont(Setting.DEFAULT_TEXT_FONT);
        }

        Log2.debugTagged("EXAMPLE/DRAW",
            String.format("createTextBox(Point) => %s : not cached",
                "/system/fonts/" + textSettingInfo2.getTextFont()), new Object[0]);
      } else {
        typeface = FontFamilySpan.typefaceCache.get(textSettingInfo2.getTextFont());
        textEditor.setTypeface(typeface);
        if (textSettingInfo2.getTextFont() == null) {
          textSettingInfo2.setTextFont(Setting.DEFAULT_TEXT_FONT);
        }
      }

      // setTextSize takes sp, so dividing by density yields the same pixel size as the
      // AbsoluteSizeSpan when the font scale is 1. Example: size 10 at density 2 gives 20 sp,
      // which renders at 40 px.
      textEditor.setTextSize((float) (textSettingInfo2.getTextSize() * 4)
          / density);

      // The editor was just cleared, so these spans have zero length. INCLUSIVE_INCLUSIVE makes
      // the first typed characters take on colour, size, font and style.
      SpannableStringBuilder spannableStringBuilder =
          new SpannableStringBuilder(textEditor.getText().toString());
      spannableStringBuilder.setSpan(
          new ForegroundColorSpan(textSettingInfo2.getTextColor()), 0,
          spannableStringBuilder.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
      spannableStringBuilder.setSpan(
          new AbsoluteSizeSpan(textSettingInfo2.getTextSize() * 4), 0,
          spannableStringBuilder.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
      spannableStringBuilder.setSpan(fontFamilySpan, 0, spannableStringBuilder.length(),
          Spanned.SPAN_INCLUSIVE_INCLUSIVE);

      int length_temp = spannableStringBuilder.length();
      int style = textSettingInfo2.getTextType();
      if ((style & 1) == 1) {
        spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), 0, length_temp,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE);
      }
      if ((style & 2) == 2) {
        spannableStringBuilder.setSpan(new StyleSpan(Typeface.ITALIC), 0, length_temp,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE);
      }
      if ((style & 4) == 4) {
        spannableStringBuilder.setSpan(new UnderlineSpan(), 0, length_temp,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE);
      }

      textEditor.setText(spannableStringBuilder);
      textEditor.setVisibility(View.VISIBLE);
      textEditor.setSelection(0);

      this.setTextAlignment(textSettingInfo2.getTextAlignment());
      updatePopupPosition(true);

      textEditor.requestFocus();
      textEditor.invalidate();
      creatingTextBox = false;
    }

  }

  @Override
  public boolean isShowTextBox() {
    return (textEditor != null && textEditor.getVisibility() == View.VISIBLE) ? true : false;
  }

  /**
   * Returns the text content origin, margin plus padding, which undoes the padding shift applied
   * in createTextBox. Returns (0,0) when no editor can be made.
   */
  @Override
  public Point getTextBoxPosition() {
    if (textEditor == null) {
      initTextBox();
    }

    if (textEditor == null) {
      return new Point(0, 0);
    }

    RelativeLayout.LayoutParams relativeLayoutParams =
        (RelativeLayout.LayoutParams) textEditor.getLayoutParams();
    Point coordinate =
        new Point(relativeLayoutParams.leftMargin + textEditor.getPaddingLeft(),
            relativeLayoutParams.topMargin + textEditor.getPaddingTop());
    return coordinate;
  }

  /**
   * Width inside the padding, and 0 before the editor exists.
   */
  @Override
  public int getTextBoxWidth() {
    if (textEditor == null) {
      return 0;
    }

    return textEditor.getWidth() - textEditor.getPaddingLeft() - textEditor.getPaddingRight();
  }

  @Override
  public int getTextBoxHeight() {
    if (textEditor == null) {
      return 0;
    }

    return textEditor.getHeight() - textEditor.getPaddingTop() - textEditor.getPaddingBottom();
  }

  @Override
  public Layout.Alignment getTextBoxAlignment() {
    if (textSettingInfo2 != null) {
      return textSettingInfo2.getTextAlignment();
    }
    return Setting.DEFAULT_TEXT_ALIGNMENT;
  }

  /**
   * Returns a copy, so changes made by the caller never reach the editor.
   */
  @Override
  public Editable getTextBoxText() {
    if (textEditor == null) {
      return new SpannableStringBuilder();
    }

    return new SpannableStringBuilder(textEditor.getText());
  }

  /**
   * In kids mode the bottom handle follows the editor's visibility, otherwise the popup does.
   */
  @Override
  public void showTextBox(boolean bShow) {
    if (textEditor != null) {
      isTextTouched = bShow;
      textEditor.setVisibility(bShow ? View.VISIBLE : View.INVISIBLE);
      if (modeContext != null && modeContext.mSetting.isKidsPopup()) {
        if (bottomHandleView != null) {
          bottomHandleView.setVisibility(textEditor.getVisibility());
        }
      } else {
        if (popupView != null) {
          popupView.setVisibility(textEditor.getVisibility());
        }
      }
      if (!bShow && contextMenu != null) {
        contextMenu.close();
        contextMenu = null;
      }
    }
  }

  /**
   * Input and render-busy flags are held for the whole insert and always released before
   * returning.
   */
  protected boolean drawStrokeObject(StrokeInfo strokeInfo) {
    boolean ret = false;
    if (resourceMonitor.isResourceAvailable() == false || strokeInfo == null || modeContext == null
        || modeContext.mFactory == null) {
      return ret;
    }

    // Waits in 1 ms steps until the draw thread is idle, so the sprite below is never built while
    // a frame is being drawn.
    while (modeContext.mThreadGroup.drawThread.isBusy()) {
      try {
        Thread.sleep(1);
      } catch (InterruptedException e) {
        Log2.debug("CanvasView drawStrokeObject(StrokeInfo) InterruptedException");
      }
    }

    modeContext.mSetting.setInputEnabled(false);

    boolean bLocked = false;
    // Blocking mode is switched on only if it was off, and bLocked makes sure only a mode set here
    // is switched back off afterwards.
    if (modeContext.mSetting.isBlockingMode() == false) {
      applyBlockingMode(true);
      bLocked = true;
    }
    modeContext.mSetting.setRenderBusy(true);

    AbstractSprite pSpr = createStrokeSprite(strokeInfo);
    if (pSpr != null) {
      RectF rectF_prev = new RectF(pSpr.getBounds());
      RectF rectF = new RectF(pSpr.bounds2);
      if (applyStrokeTransform(strokeInfo, pSpr)) {
        RectF rectF_new = new RectF(pSpr.getBounds());
        RectF rectF1 = new RectF(rectF_new);
        rectF1.intersect(rectF_prev);

        float area = rectF1.width() * rectF1.height();
        float area_total = rectF_prev.width() * rectF_prev.height();

        // redraw one united area when the old and new bounds overlap enough
        if (area > area_total / (float) 3) {
          rectF_prev.union(rectF_new);
          modeContext.mStage.renderAllSprites(null, rectF_prev);

          if (bLocked) {
            applyBlockingMode(false);
          }
          if (modeContext.mSetting.isInvalidateSuspended() == false) {
            modeContext.invalidate(rectF_prev);
          }
        } else {
          modeContext.mStage.renderAllSprites(null, rectF_prev);
          modeContext.mStage.renderAllSprites(null, rectF_new);

          if (bLocked) {
            applyBlockingMode(false);
          }
          if (modeContext.mSetting.isInvalidateSuspended() == false) {
            modeContext.invalidate(rectF_prev);
            modeContext.invalidate(rectF_new);
          }
        }
      } else {
        if (bLocked) {
          applyBlockingMode(false);
        }
        if (modeContext.mSetting.isInvalidateSuspended() == false) {
          modeContext.invalidate(rectF);
        }
      }
      modeContext.mEventBusManager.onObjectInserted(pSpr.getObjectInfo(true), false, false, false);
    }
    modeContext.mSetting.setInputEnabled(true);

    modeContext.mSetting.setRenderBusy(false);

    // Returns false only for the early guard; true means the call ran, even if no sprite was
    // created.
    return true;
  }

	private static int[] handlePositionSwitchTable;
	private StrokeMode strokeMode;
	private int canvasOffset;
	LinkedList<ObjectInfo> objectList;
	private boolean customCanvasSize = false;
	private int blockingCounter = 0;
	private RectF selectBounds = null;
	private OnSelectChangeListener onSelectChangeListener = null;
	private PenPreset customPenBundle = null;
	private boolean firstLayout = true;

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

	// Forwards hover events to a replaceable target listener.
	static class HoverListenerProxy {
		public View.OnHoverListener target;
		public View.OnHoverListener proxy = new View.OnHoverListener() {
			@Override
			public boolean onHover(View v, MotionEvent event) {
				// With no target set, the hover is reported as not handled, so the view's own
				// hover handling still runs.
				return HoverListenerProxy.this.target != null ? HoverListenerProxy.this.target.onHover(v, event) : false;
			}
		};

		public void setTarget(View.OnHoverListener listener) {
			target = listener;
		}

		public void setListener(View.OnHoverListener listener) {
			target = listener;
		}
	}

	protected boolean drawTextObject(TextInfo textInfo, boolean keepEditable) {
		if ((modeContext != null) && !modeContext.mSetting.isDrawingBlocked()) {
			boolean isSuccess = false;

			// Polls every millisecond until the load thread is idle, so the new sprite is not
			// added while a load fills the stage. An interrupt is only logged and the wait goes
			// on.
			while (modeContext.mThreadGroup.loadThread.isBusy()) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					Log2.log("CanvasView drawTextObject(TextInfo, boolean) InterruptedException");
				}
			}

			if (!attachPending) {
				initTextBox();
				attachPending = true;
			}

			modeContext.mSetting.setDrawingReady(false);

			if (textInfo == null || textInfo.text.length() == 0) {
				return false;
			}
			if ((modeContext == null) || (modeContext.mFactory == null)) {
				return false;
			}

			// createTextSprite overwrites the shared text size with textInfo.size, so the current
			// value is kept here and restored on the non-editable path.
			int savedTextSize = textSettingInfo2.getTextSize();
			boolean inFront = modeContext.mSetting.isCompatibleMode() || (modeContext.mSetting.getLayerCount() > modeContext.mStage.layers.size());
			if (keepEditable && (modeContext.mSetting.getLayerCount() > modeContext.mStage.layers.size())) {
				// Mode 3 is never stored as previousMode, so the mode remembered earlier survives.
				if (modeContext.getMode() != SELECT_MODE) {
					previousMode = modeContext.getMode();
				}
				modeContext.onFinishJob();
			}

			TextSprite sprite = createTextSprite(textInfo, keepEditable, inFront);
			if (sprite != null) {

				if (keepEditable) {
					if (modeContext.mSetting.isCompatibleMode() || (modeContext.mSetting.getLayerCount() > modeContext.mStage.layers.size())) {
						modeContext.mSetting.setTextEditable(false);
						enterSpriteSelection(sprite);
					} else {
						modeContext.mSetting.setTextEditable(true);
						changeModeTo(TEXT_MODE);
					}
					modeContext.mSetting.setIsTextSelected(false);

					modeContext.getTextMode().editingSprite = sprite;

					renderAndInvalidate(sprite);
				} else {
					textSettingInfo2.setTextSize(savedTextSize);
					applyTextSize2(savedTextSize);

					renderSpriteWithCache(sprite);
				}

				// Drawing is marked ready again only after a sprite was actually created.
				modeContext.mSetting.setDrawingReady(true);

				isSuccess = true;
			}

			return isSuccess;
		}

		return false;
	}

	private void renderAndInvalidate(AbstractSprite sprite) {
		RectF dirtyRect = sprite.getBounds();
		// The render thread is paused so it does not draw the stage while this sprite is rendered
		// into it.
		modeContext.mThreadGroup.renderThread.setRunning(false);
		modeContext.mStage.renderSprite(1, sprite, dirtyRect);
		modeContext.mThreadGroup.renderThread.setRunning(true);
		showSelectPopup(sprite);
		modeContext.invalidate(modeContext.mStage.mapFromScene(dirtyRect));
	}

	private void renderSpriteWithCache(AbstractSprite sprite) {
		RectF dirtyRect = sprite.computeBounds();

		if (modeContext.mSetting.isCompatibleMode()) {
			modeContext.mThreadGroup.renderThread.setRunning(false);
			modeContext.mStage.renderSprite(2, sprite, dirtyRect);
			modeContext.mThreadGroup.renderThread.setRunning(true);

			modeContext.invalidate(modeContext.mStage.mapFromScene(dirtyRect));
		} else {
			// A history snapshot is taken before the sprite is rendered, so copyBitmap holds the
			// layer-0 pixels it will cover. updateRect must lie inside that bitmap, or
			// Bitmap.createBitmap throws IllegalArgumentException.
			if (!modeContext.mSetting.isCompatibleMode() && (modeContext.mSetting.getLayerCount() < modeContext.mStage.layers.size())) {
				Bitmap stageBitmap = modeContext.mStage.getLayerBitmap(0);
				Rect updateRect = modeContext.mStage.calculateSpriteBounds(modeContext, dirtyRect);

				try {
					Bitmap tempBitmap = sprite.createOffscreen(updateRect, null, false);
					Bitmap copyBitmap = Bitmap.createBitmap(stageBitmap, updateRect.left, updateRect.top, updateRect.width(), updateRect.height());
					SpriteSnapshot snapshot = new SpriteSnapshot(sprite, tempBitmap, copyBitmap);
					modeContext.mThreadGroup.historyThread.enqueue(snapshot);
				} catch (OutOfMemoryError e) {
					handleOutOfMemory();
				}
			}

			modeContext.mThreadGroup.renderThread.setRunning(false);
			if (modeContext.mSetting.isCompatibleMode()) {
				modeContext.mStage.renderSprite(2, sprite, dirtyRect);
			} else {
				modeContext.mStage.renderSprite(0, sprite, dirtyRect);
			}
			modeContext.mThreadGroup.renderThread.setRunning(true);

			modeContext.invalidate(modeContext.mStage.mapFromScene(dirtyRect));
		}
	}

	protected boolean drawGroupObject(GroupInfo objectInfo, boolean keepEditable) {
		// Groups are drawn only outside compatible mode and while the resource monitor reports
		// resources available.
		if ((modeContext != null)
				&& ((modeContext == null) || !modeContext.mSetting.isCompatibleMode())
				&& resourceMonitor.isAvailable()) {

			while (modeContext.mThreadGroup.loadThread.isBusy()) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					Log2.log("CanvasView drawGroupObject(GroupInfo, boolean) InterruptedException");
				}
			}

			modeContext.mSetting.setDrawingReady(false);

			PenMode penMode = modeContext.getPenMode();
			// History is off while the children are replayed, so each child stroke is not recorded
			// as its own step.
			penMode.setHistoryEnabled(false);

			boolean revertBlocking = false;
			// Blocking mode is switched off afterwards only if this call switched it on.
			if (!modeContext.mSetting.isBlockingMode()) {
				applyBlockingMode(true);
				revertBlocking = true;
			}

			RectF dirtyRect = new RectF();

			GroupSprite groupSprite = createGroupSprite(objectInfo, dirtyRect);
			penMode.setHistoryEnabled(true);
			if (groupSprite != null) {
				if (keepEditable) {
					if (modeContext.getMode() != SELECT_MODE) {
						previousMode = modeContext.getMode();
						modeContext.onFinishJob();
					}

					enterSpriteSelection(groupSprite);
					renderAndInvalidate(groupSprite);
				} else {
					AbstractSprite dirtyRegion = null;
					modeContext.mStage.renderAllSprites(dirtyRegion, dirtyRect);
					// When invalidation is deferred, the dirty rect is left for a later redraw.
					boolean invalidateDeferred = modeContext.mSetting.isInvalidateDeferred();
					if (!invalidateDeferred) {
						RectF updateRect = dirtyRect;
						modeContext.invalidate(updateRect);
					}
				}

				if (revertBlocking) {
					applyBlockingMode(false);
				}

				modeContext.mSetting.setDrawingReady(true);

				return true;
			}
		}

		return false;
	}

	private GroupSprite createGroupSprite(GroupInfo groupInfo, RectF dirtyRect) {
		List<AbstractSprite> subSprites = new ArrayList<AbstractSprite>();

		// Children are built recursively, and null children are skipped. dirtyRect gathers the
		// bounds of every child.
		for (int i = 0; i < groupInfo.size(); ++i) {
			AbstractSprite childSprite = createObjectSprite(groupInfo.get(i), dirtyRect);
			if (childSprite != null) {
				subSprites.add(childSprite);
				childSprite.setVisible(true);
			}
		}

		GroupSprite groupSprite = modeContext.mFactory.createGroup(subSprites,
				modeContext.mStage);
		dirtyRect.union(groupSprite.getBounds());
		groupSprite.mObjectID = groupInfo.getID();

		// Rotation is applied only when there is both a non-zero angle and a rect. The rect's
		// corners are rotated, and then the bounds are recomputed from them.
		if ((groupInfo.getAngle() != 0) && (groupInfo.getRect() != null)) {

			groupSprite.points = GeometryUtil.toCorners(groupInfo.getRect());

			Matrix transformMatrix = GeometryUtil.getRotationMatrix(groupSprite.points, groupInfo.getAngle());
			groupSprite.meshVertices = GeometryUtil.toFloatArray(groupSprite.points);

			transformMatrix.mapPoints(groupSprite.meshVertices);

			groupSprite.points = GeometryUtil.toPointArray(groupSprite.meshVertices);
			groupSprite.angle = groupInfo.getAngle();
			groupSprite.computeBounds();
		}

		// This second union runs after rotation, so dirtyRect covers both the unrotated and the
		// rotated extent.
		dirtyRect.union(groupSprite.getBounds());
		modeContext.mStage.addSprite(groupSprite, modeContext.mStage.isAddInFront());

		return groupSprite;
	}

	private AbstractSprite createObjectSprite(ObjectInfo objectInfo, RectF dirtyRect) {
		AbstractSprite sprite = null;

		if (objectInfo instanceof StrokeInfo) {
			StrokeInfo strokeInfo = (StrokeInfo) objectInfo;
			AbstractSprite strokeSprite = createStrokeSprite(strokeInfo);
			sprite = strokeSprite;

			if (sprite != null) {
				// dirtyRect is widened before and after the resize and rotate, so the area the
				// stroke first covered is redrawn too.
				dirtyRect.union(strokeSprite.getBounds());

				if ((strokeInfo.rectf != null) && !isSameRect(strokeInfo.rectf, strokeSprite.getBounds())) {
					strokeSprite.resizeTo(strokeInfo.rectf);
				}

				if (strokeInfo.angle != 0) {
					strokeSprite.rotateTo(strokeInfo.angle);
				}

				dirtyRect.union(strokeSprite.getBounds());
			}

		} else if (objectInfo instanceof TextInfo) {
			TextInfo textInfo = (TextInfo) objectInfo;
			sprite = createTextSprite(textInfo, false, false);
		} else if (objectInfo instanceof ImageInfo) {
			ImageInfo imageInfo = (ImageInfo) objectInfo;
			sprite = createImageSprite(imageInfo, false);
		} else if (objectInfo instanceof FillColorInfo) {
			FillColorInfo fillInfo = (FillColorInfo) objectInfo;
			sprite = createFillSprite(fillInfo);
		}

		else if (objectInfo instanceof GroupInfo) {
			GroupInfo groupInfo = (GroupInfo) objectInfo;
			sprite = createGroupSprite(groupInfo, dirtyRect);
		}

		return sprite;
	}

	private AbstractSprite createStrokeSprite(StrokeInfo strokeInfo) {
		// These clamps write back into the caller's StrokeInfo. Types outside 0..7 become 0. Width
		// is kept within 1..69 for type 4 and within 1..72 otherwise (80 becomes 72, 0.5 becomes
		// 1), and alpha within 0..255.
		if ((strokeInfo.type >= 8) || (strokeInfo.type < 0)) {
			strokeInfo.type = 0;
		}

		if (strokeInfo.type == 4) {
			strokeInfo.width = Math.min(Math.max(1.0F, strokeInfo.width), 69.0F);
		} else {
			strokeInfo.width = Math.min(Math.max(1.0F, strokeInfo.width), 72.0F);
		}
		strokeInfo.alpha = Math.min(Math.max(0, strokeInfo.alpha), 255);

		// Snapshot of the current pen settings, restored after the replay. Pen type 7 needs its
		// beautify parameters kept, so it is captured as a BeautifyInfo. The snapshot is null when
		// no penSettingInfo exists.
		StrokeInfo prevPenSettings = penSettingInfo != null ? (penSettingInfo.getPenType() != 7 ? new StrokeInfo(
				penSettingInfo.getPenType(), penSettingInfo.getPenColor(),
				penSettingInfo.getPenAlpha(), penSettingInfo.getPenWidth(),
				strokeInfo.pressure, strokeInfo.points, strokeInfo.meta_state,
				strokeInfo.event_time)
		: new BeautifyInfo(
				penSettingInfo.getPenColor(),
				penSettingInfo.getPenAlpha(),
				penSettingInfo.getPenWidth(),
				strokeInfo.pressure,
				strokeInfo.points,
				strokeInfo.meta_state,
				strokeInfo.event_time,
				penSettingInfo.getBeautifyId(),
				penSettingInfo.getBeautifyStyleParams(),
				penSettingInfo.getBeautifyLineFillStyleIndex(),
				penSettingInfo.getBeautifySlantIndex()))
				: null;

		// This local shadows the previousMode field, so the field is left untouched here.
		int previousMode = modeContext.getMode();

		if (strokeInfo.type == 4) {
			applyModeChange(ERASER_MODE, false);
		} else if (strokeInfo.type == 7) {
			applyModeChange(PEN_MODE, true);
		} else {
			applyModeChange(PEN_MODE, false);
		}

		applyStrokeSettings(strokeInfo);

		PenMode penMode = modeContext.getPenMode();

		penMode.setEventEnabled(false);

		int deviceType;

		int yCorrection = strokeInfo.meta_state;

		if (yCorrection == 0) {

			deviceType = 0;

		} else if (yCorrection == 1) {

			deviceType = memoryReserve;

		} else if (yCorrection == 2) {

			deviceType = eraserMask;

		} else {

			deviceType = 0;

		}
		// Tablet input is chosen when deviceType holds every bit of memoryReserve. For meta_state
		// 1 that is always the case.
		if ((deviceType & memoryReserve) == memoryReserve) {
			modeContext.setInputMethod(StrokeSprite.InputMethod.Tablet);
		} else {
			modeContext.setInputMethod(StrokeSprite.InputMethod.Hand);
		}

		// Replay protocol: the first point is sent as action 0, every inner point as action 2 and
		// the last point as action 1. points and pressure must be non-empty and of equal length.
		// With a single point, both the first and last events use points[0].
		if (inputHandler == null) {
			// Only the constructor takes meta_state; a reused handler keeps the value it was
			// created with, because set() does not receive it.
			inputHandler = new PointerInput(0, strokeInfo.points[0].x, strokeInfo.points[0].y, 0L, 0L, strokeInfo.pressure[0], yCorrection);
		} else {
			inputHandler.set(0, strokeInfo.points[0].x, strokeInfo.points[0].y, 0L, 0L, strokeInfo.pressure[0]);
		}

		dispatchStrokeEvent(strokeInfo.type, modeContext, inputHandler);

		AbstractSprite sprite;

		// The sprite is read right after the first event, which is when the mode has created it;
		// later moves extend that same sprite.
		if (modeContext.mMode instanceof PenMode) {
			sprite = ((PenMode) modeContext.mMode).getSprite();
		} else if (modeContext.mMode instanceof StrokeMode) {
			sprite = ((StrokeMode) modeContext.mMode).getSprite();
		} else {
			sprite = null;
		}

		if (sprite != null) {
			sprite.mObjectID = strokeInfo.getID();
		}

		for (int i = 1; i < strokeInfo.points.length - 1; i++) {
			inputHandler.set(2, strokeInfo.points[i].x, strokeInfo.points[i].y, 0L, 0L, strokeInfo.pressure[i]);
			dispatchStrokeEvent(strokeInfo.type, modeContext, inputHandler);
		}

		int index = strokeInfo.points.length - 1;
		inputHandler.set(1, strokeInfo.points[index].x, strokeInfo.points[index].y, 0L, 0L, strokeInfo.pressure[index]);
		dispatchStrokeEvent(strokeInfo.type, modeContext, inputHandler);

		++blockingCounter;
		penMode.setEventEnabled(true);

		applyStrokeSettings(prevPenSettings);

		// Mode 7 is restored the same way type-7 strokes enter it, as mode 1 with the flag set.
		if (previousMode == 7) {
			applyModeChange(PEN_MODE, true);
		} else {
			applyModeChange(previousMode, false);
		}

		return sprite;
	}

	private void dispatchStrokeEvent(int eventType, ModeContext context,
			PointerInput pointerInput) {
		// Action codes 0, 1 and 2 match MotionEvent's down, up and move; any other action is
		// ignored. Types other than 7 require the current mode to be a PenMode, otherwise the cast
		// throws.
		if (eventType == 7) {
			StrokeMode strokeMode = modeContext.getStrokeMode();
			switch (pointerInput.getAction()) {
			case 0:
				strokeMode.startStroke(modeContext, pointerInput);
				break;
			case 1:
				strokeMode.endStroke(modeContext, pointerInput);
				break;
			case 2:
				strokeMode.continueStroke(modeContext, pointerInput);
				break;
			}
		} else {
			PenMode mode = ((PenMode) (modeContext.mMode));
			switch (pointerInput.getAction()) {
			case 0:
				mode.onTouchDownEvent(modeContext, pointerInput);
				break;
			case 1:
				mode.onTouchUpEvent(modeContext, pointerInput);
				break;
			case 2:
				mode.onTouchMoveEvent(modeContext, pointerInput);
				break;

			}
		}
	}

	private TextSprite createTextSprite(TextInfo textInfo, boolean isSelectable, boolean inFront) {
		textSettingInfo2.setTextSize(textInfo.size);
		RectF textBounds = new RectF(textInfo.rectf);
		PointF spriteCoord = new PointF(textBounds.left, textBounds.top);

		FontFamilySpan fontSpan = new FontFamilySpan(context, textInfo.textFont);
		SpannableStringBuilder styledText = new SpannableStringBuilder(textInfo.text);
		ForegroundColorSpan colorSpan = new ForegroundColorSpan(textInfo.color);
		// The absolute size is four times the text size; for example, size 10 gives a 40 px span.
		AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(textSettingInfo2.getTextSize() * 4);
		styledText.setSpan(colorSpan, 0, styledText.length(),
				Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		styledText.setSpan(sizeSpan, 0, styledText.length(),
				Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		styledText.setSpan(fontSpan, 0, styledText.length(),
				Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

		TextSprite sprite = null;
		sprite = modeContext.mFactory.createText(textBounds.left, textBounds.top,
				(int) textBounds.width(), (int) textBounds.height(),
				textInfo.alignment, styledText, textInfo.textFont);

		lastTextObjectId = textInfo.getID();

		sprite.mObjectID = textInfo.getID();
		// The bottom is trimmed to the laid-out height, so the bounds fit the wrapped text rather
		// than the requested rect.
		if ((sprite.bounds != null) && sprite.getLayout() != null) {
			sprite.bounds.bottom = textBounds.top + sprite.getLayout().getHeight();
			textBounds.bottom = textBounds.top + sprite.getLayout().getHeight();
		}

		applyTextSize2(textInfo.size);

		if (isSelectable) {
			// The selectable path builds a second sprite. Its position is clamped to at least 0
			// and made relative to the view's left and top. A width or height of zero or less
			// falls back to 300 by 200. The sprite created above is not added in this path.
			PointF regionPoint = new PointF();
			regionPoint.x = Math.max(textBounds.left, 0);
			regionPoint.y = Math.max(textBounds.top, 0);
			regionPoint.x -= modeContext.mView.getLeft();
			regionPoint.y -= modeContext.mView.getTop();

			int adjustedX = (int) (((textBounds.width()) > 0) ? textBounds.width() : (defaultTextBoxWidth));
			int adjustedY = (int) (((textBounds.height()) > 0) ? textBounds.height() : (defaultTextBoxHeight));

			sprite = modeContext.mFactory.createText(
					regionPoint.x, regionPoint.y,
					adjustedX, adjustedY,
					textInfo.alignment,
					styledText, textInfo.textFont);
			sprite.mObjectID = textInfo.getID();
			setObjectID(textInfo.getID());

			if ((settingView != null) && (modeContext.getMode() != TEXT_MODE)) {
				settingView.closeView();
			}

			modeContext.mStage.addSprite(sprite, inFront);
		} else {
			int textLength = styledText.length();
			applyTextStyles(textInfo, styledText, textLength);
			styledText.setSpan(textInfo.alignment, 0, textLength, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

			sprite.setTextAtPoint(
					styledText, spriteCoord, (int) textBounds.width(), (int) textBounds.height(),
					textInfo.alignment);

			sprite.setVisible(true);

			modeContext.mStage.addSprite(sprite, inFront);
		}

		return sprite;
	}

	private void applyTextStyles(TextInfo textInfo, SpannableStringBuilder styledText, int length) {
		// textStyle is a bit set: 1 is bold, 2 is italic and 4 is underline. They combine, so 5
		// gives bold and underline.
		if ((textInfo.textStyle & 1) == 1) {
			StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
			styledText.setSpan(boldSpan, 0, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}

		if ((textInfo.textStyle & 2) == 2) {
			StyleSpan italicSpan = new StyleSpan(Typeface.ITALIC);
			styledText.setSpan(italicSpan, 0, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}

		if ((textInfo.textStyle & 4) == 4) {
			UnderlineSpan underlineSpan = new UnderlineSpan();
			styledText.setSpan(underlineSpan, 0, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}
	}

	private ImageSprite createImageSprite(ImageInfo imageInfo, boolean expandCanvas) {
		ImageSprite sprite = null;

		// In a low-resource state no sprite is made and null is returned.
		if ((mainResource == SystemResourceMonitor.MainResource.NotEnoughResources)
				|| (mainResource == SystemResourceMonitor.MainResource.NotEnoughMemory)) {
			handleOutOfMemory();
			return sprite;
		}

		// In any state other than Memory, the image is halved (800x600 becomes 400x300). The
		// original bitmap is recycled and replaced inside imageInfo. On failure the input bitmap
		// is recycled and null is returned.
		if (mainResource != SystemResourceMonitor.MainResource.Memory) {

			Bitmap scaledImg;
			try {
				scaledImg = Bitmap.createScaledBitmap(imageInfo.getImg(),
						imageInfo.getImg().getWidth() / 2,
						imageInfo.getImg().getHeight() / 2,
						true);
				BitmapRecycler.recycle(imageInfo.img);
				imageInfo.img = scaledImg;
			} catch (OutOfMemoryError e) {
				handleOutOfMemory();
				BitmapRecycler.recycle(imageInfo.img);
				return sprite;
			}

		}

		Canvas bitmapCanvas = new Canvas();
		// ARGB_8888 is used only when the source has alpha. RGB_565 needs half the memory.
		Bitmap.Config imgConfig = imageInfo.getImg().hasAlpha() ? Bitmap.Config.ARGB_8888
				: Bitmap.Config.RGB_565;
		Bitmap srcBitmap;
		try {
			srcBitmap = Bitmap.createBitmap(imageInfo.getImg().getWidth(), imageInfo.getImg().getHeight(), imgConfig);
		} catch (OutOfMemoryError e) {
			handleOutOfMemory();
			BitmapRecycler.recycle(imageInfo.img);
			return sprite;
		}

		// The check runs after the copy is allocated, so the monitor state reflects it.
		resourceMonitor.check();

		bitmapCanvas.setBitmap(srcBitmap);

		bitmapCanvas.drawBitmap(imageInfo.getImg(), 0.0f, 0.0f, new Paint());

		RectF rect = imageInfo.getRect();
		float angle = imageInfo.getAngle();
		int style = imageInfo.getStyle();

		PointF imgSize = new PointF(rect.width(), rect.height());
		PointF imgPos = new PointF(rect.left, rect.top);
		// The sprite's size comes from the stored rect, not from the bitmap's pixel size.
		sprite = modeContext.mFactory.createBitmap(
                                        (int) imgPos.x, (int) imgPos.y,
                                        (int) imgSize.x, (int) imgSize.y,
                                        style);
		sprite.mObjectID = imageInfo.getID();

		sprite.setBitmap(srcBitmap);
		sprite.rotateTo(angle);
		sprite.setStyle(style);

		modeContext.mStage.addSprite(sprite, expandCanvas);

		return sprite;
	}

	private FillColorSprite createFillSprite(FillColorInfo fillColorInfo) {
		// Alpha is forced to opaque, so 0x00123456 becomes 0xFF123456.
		int color = 0xFF000000 | (0xFFFFFF & fillColorInfo.color);
		FillColorSprite sprite = modeContext.mFactory.createFill(modeContext, fillColorInfo.x, fillColorInfo.y, color,
				fillColorInfo.fillingBound, fillColorInfo.cachePath);

		sprite.mObjectID = fillColorInfo.getID();

		sprite.rotateTo(fillColorInfo.angle);

		return sprite;
	}

	private void attachEventBus() {
		if ((modeContext != null) && (modeContext.mEventBusManager != null)) {
			// The current mode is applied again before the view registers with the event bus.
			changeModeTo(modeContext.getMode());
			customCanvasSize = true;
			modeContext.mEventBusManager.setCanvasView(this);
		}
	}

	private void applyPenSettings2() {
		PenPreset[] penInfos = settingProvider.getPenPresets();

		if ((penSettingInfo == null) && (getContext() != null)) {
			penSettingInfo = new PenSettingInfo(getContext());
		}

		if (penSettingInfo != null) {

			for (int i = 0; i < penInfos.length; i++) {
				if (penInfos[i] != null) {
					int type = i;

					// The preset index is used as the pen type. Index 4 carries only the eraser
					// width.
					if (i == 4) {
						penSettingInfo.setEraserWidth(penInfos[i].getWidth());
					} else {
						penSettingInfo.setPenColor(type, penInfos[i].getColor());
						penSettingInfo.setPenAlpha(type, penInfos[i].getAlpha());
						penSettingInfo.setPenWidth(type, penInfos[i].getWidth());

						int penType = penInfos[i].getType();
						if (penType == 7) {
							int[] beautifyParams = penInfos[i].getBeautifyStyleParams();
							for (int j = 0; j < beautifyParams.length; j++) {
								penSettingInfo.setBeautifyStyleParams(j, beautifyParams[j]);
							}
							penSettingInfo.setBeautifyId(penInfos[i].getBeautifyId());
							penSettingInfo.setBeautifyEffectParams(penInfos[i].getBeautifyLineFillIndex(), penInfos[i].getBeautifySlantIndex());
						}
					}
				}
			}

			int id = settingProvider.getPenType();
			// A selected eraser overrides the provider's pen type with 4.
			if (settingProvider.isEraserSelected(true)) {
				id = 4;
			}
			penSettingInfo.setPenType(id);
			setPenSettingInfo(penSettingInfo);
			// The custom bundle is captured only on the first call; later calls leave it as it is.
			if (customPenBundle == null) {
				customPenBundle = new PenPreset();
				storePenSetting(penSettingInfo, customPenBundle);
			}
		}
		int lastPenIndex = settingProvider.getLastPenIndex(true);
		boolean isPenSelected = settingProvider.isPenSelected(true);
		// settingView must already exist here, because this line has no null check.
		settingView.setLastPenIndex(lastPenIndex);
		settingView.setPenSelected(isPenSelected);
	}

	private void applyTextSettings() {
		TextSettings textInfos = settingProvider.getTextSettings();
		if (settingView != null) {
			settingView.refreshTextView();
			if (textInfos != null) {
				if ((textSettingInfo2 == null) && (getContext() != null)) {
					textSettingInfo2 = new TextSettingInfo(getContext());
				}

				if (textSettingInfo2 != null) {
					textSettingInfo2.setTextFont(textInfos.getFont());
					String alignment = textInfos.getAlignment();
					// Alignment is matched against the enum's string form, and anything else
					// becomes ALIGN_NORMAL. A null alignment throws.
					if (alignment.equals(Layout.Alignment.ALIGN_CENTER.toString())) {
						textSettingInfo2.setTextAlignment(Layout.Alignment.ALIGN_CENTER);
					} else if (alignment.equals(Layout.Alignment.ALIGN_OPPOSITE.toString())) {
						textSettingInfo2.setTextAlignment(Layout.Alignment.ALIGN_OPPOSITE);
					} else {
						textSettingInfo2.setTextAlignment(Layout.Alignment.ALIGN_NORMAL);
					}

					textSettingInfo2.setTextColor(textInfos.getColor());
					textSettingInfo2.setTextType(textInfos.getType());
					textSettingInfo2.setTextSize(textInfos.getSize());
					setTextSettingInfo(textSettingInfo2);
				}

				int lastIndex = settingProvider.getLastTextIndex(true);
				settingView.setLastTextIndex(lastIndex);
			}
		}
	}

	private void applyFillingSettings() {
		FillingSettings fillingInfos = settingProvider.getFillingSettings();

		if (fillingInfos != null) {
			if ((fillingSettingInfo == null) && (getContext() != null)) {
				fillingSettingInfo = new FillingSettingInfo(getContext());
			}

			if (fillingSettingInfo != null) {
				fillingSettingInfo.setFillingColor(fillingInfos.getColor());
				setFillingSettingInfo(fillingSettingInfo);
			}
		}
	}

	public void NewClearView(){
		// The object list is saved before the context is cleared, so getReObjectInfos still
		// returns what was on the canvas.
		setReObjectInfos(objectList);
		if(modeContext!=null)
			modeContext.clear();
	}

	private int lastTextObjectId = -1;

	public void setReObjectInfos(LinkedList<ObjectInfo> oblist) {
		objectList = getObjectInfos();
	}

	public LinkedList<ObjectInfo> getReObjectInfos() {
		return objectList;
	}

	public interface OnSelectChangeListener {
		public void onSelectChanged();
	}

	public void setOnSelectChangeListener(OnSelectChangeListener listener) {
		onSelectChangeListener = listener;
	}

	public interface OnCanvasMatrixChangeListener {
		public void onMatrixChanged(Matrix mat);
		public void onMatrixChangeEnd();
		public void onMatrixChangedByScrollbar(Matrix mat);
	}

	public void setOnCanvasMatrixChangeListener(OnCanvasMatrixChangeListener listener) {
		matrixChangeListener = listener;
	}

	public void setMinZoom(float minZoom) {
		// Zero or negative values are ignored. The zoom controller is created lazily here.
		if (minZoom <= 0.0f) {
			return;
		}

		if (zoomController == null) {
			zoomController = new ZoomPanController(getContext(), canvasRect, new Rect());
			zoomController.forwardTouch = isMenuOpen;
			zoomController.forwardedView = (View) getParent();
		}

		zoomController.setMinScale(minZoom);
	}

	public void setMaxZoom(float maxZoom) {
		// setMinZoom must have created the controller first, otherwise this call throws.
		zoomController.setMaxScale(maxZoom);
	}

	void saveContext() {
		modeContext.serializeContext(false);
	}

	boolean restoreContext() {
		return modeContext.deserializeContext(false);
	}

	public void setEnableZoom(boolean enable) {
		// The flag is kept even when no controller exists yet.
		zoomEnabled = enable;
		if (zoomController != null) {
			zoomController.setScalingEnabled(enable);
		}
	}

	/**
	 * Returns true when the stroke was resized or rotated. A resize happens only when the info is
	 * marked as scaled.
	 */
	private boolean applyStrokeTransform(StrokeInfo strokeInfo, AbstractSprite strokeSprite) {
		boolean isScaled = false;
		boolean result = false;

		if ((strokeInfo.rectf != null) && strokeInfo.isScaled) {
			strokeSprite.resizeTo(strokeInfo.rectf);
			isScaled = true;
		}

		if (strokeInfo.angle != 0) {
			strokeSprite.rotateTo(strokeInfo.angle);
			result = true;

		} else {
			result = isScaled;
		}

		return result;
	}

	public enum ObjectType {
		None, Stroke, Image, Text
	};

	public void setOnSelectedTextViewTouchListener(
			OnTouchListener textTouchlistener) {
		selectedTextTouchListener = textTouchlistener;
	}

	public void setOnSelectedTextViewHoverListener(
			OnHoverListener textHoverlistener) {

		String version = android.os.Build.VERSION.RELEASE;

		// On release strings starting with "4", hover listeners are routed through a holder. Once
		// the holder exists, every later listener goes to it rather than to the hoverListener
		// field.
		if (hoverDelegate == null && version.startsWith("4")) {
			hoverDelegate = new HoverListenerHolder();
		}

		if (hoverDelegate != null)
			hoverDelegate.setHoverListener(textHoverlistener);
		else
			hoverListener = textHoverlistener;
	}
	int currentMode;
	private boolean hasPendingSize = false;
	private boolean isVisible = true;
	private int currentSubMode = ColorPalette.DEFAULT;
	private boolean dropperColorSet = false;



	public void setMatrix(Matrix matrix) {
		
		// An explicit matrix turns zooming off, so zoomTo does nothing until setZoomEnable(true).
		zoomEnabled = false;
		if (modeContext != null) {
			modeContext.applyMatrix(matrix);
			modeContext.invalidate();
			modeContext.mEventBusManager.post(modeContext.mEventBusManager.new OnMatrixChanged(matrix));
		}
	}

	public void panTo(float x, float y) {
		if (zoomController != null) {
			// A zero verticalScrollbarAlpha or horizontalScrollbarAlpha is put back to 255 after panning.
			zoomController.clampTranslation(x, y);
			if (verticalScrollbarAlpha == 0)
				verticalScrollbarAlpha = 255;
			if (horizontalScrollbarAlpha == 0)
				horizontalScrollbarAlpha = 255;
		}
	}


	public void setCanvasSize(int width, int height) {
		// hideImm also finishes an open text entry in mode 4 before the resize.
		if (isShowTextBox()) {
			hideImm();
		}
		Rect rect = new Rect(0, 0, width, height);
		// Setting the same size again is a no-op and keeps the current zoom and pan.
		if (!rect.equals(canvasRect)) {
			canvasRect = rect;
			if (modeContext != null) {
				try {
					modeContext.changeCanvasSize(canvasRect);
					modeContext.changeScreenSize(canvasRect);
				} catch (OutOfMemoryError e) {
					modeContext.mEventBusManager.post(modeContext.mEventBusManager.new OutOfMemoryEvent());
					return;
				}
				// A new canvas size resets the zoom to 1 and the pan to the origin.
				modeContext.setZoom(1);
				modeContext.setPanning(0, 0);
				if (zoomController != null) {
					zoomController.setViewBounds(canvasRect);
				} else {
					// Without a zoom controller the size is kept in the pending fields instead.
					hasPendingSize = true;
					pendingWidth = width;
					pendingHeight = height;
				}
			}
		}
	}



	public void setInitializeFinishListener(InitializeFinishListener l) {
		this.initializeFinishListener = l;
	}

	public void setScrollDrawing(boolean b) {
		this.isVisibleOnScreen = b;
		modeContext.invalidate();
	}

	public void zoomTo(float scale, float focusX, float focusY) {
		
		if (zoomEnabled && zoomController != null) {
			zoomController.zoomTo(scale, focusX, focusY);
			if (verticalScrollbarAlpha == 0)
				verticalScrollbarAlpha = 255;
			if (horizontalScrollbarAlpha == 0)
				horizontalScrollbarAlpha = 255;
		}
	}

	public void setBaseScale(float scale) {
		// This needs zoomController to exist. zoomTo(1, 0, 0) reapplies the new base scale.
		zoomController.baseMatrix.setScale(scale, scale);
		zoomController.zoomTo(1, 0, 0);
		this.isVisibleOnScreen = false;

	}

	public void setObjectID(int id) {
		this.lastTextObjectId = id;
	}

	public int getObjectID() {
		return this.lastTextObjectId;
	}

	public RectF getSelectedObjectBounds() {
		RectF emptyRectf = new RectF();
		ArrayList<AbstractSprite> casper = modeContext.mStage.getSelectedSprites();
		// Only the first selected sprite is reported; with nothing selected and no text box, an
		// empty rectangle comes back.
		if (casper.size() != 0)
			return casper.get(0).getBounds();
		if (isShowTextBox()) {
			Point position = getTextBoxPosition();
			// The text box rectangle is its size moved to its position. For example, position
			// (100,50) with size 200x80 gives (100,50,300,130).
			emptyRectf = new RectF(0, 0, getTextBoxWidth(), getTextBoxHeight());
			emptyRectf.offset(position.x, position.y);

			return emptyRectf;
		}
		return emptyRectf;
	}


	public ObjectType getSelectedObjectType() {

		ArrayList<AbstractSprite> sprites = modeContext.mStage.getSelectedSprites();
		if (sprites.size() != 0) {
			AbstractSprite sprite = sprites.get(0);
			if (sprite instanceof StrokeSprite) {
				return ObjectType.Stroke;
			} else if (sprite instanceof ImageSprite) {
				return ObjectType.Image;
			} else if (sprite instanceof TextSprite) {
				return ObjectType.Text;
			} else
				return ObjectType.None;
		}
		if (isShowTextBox()) {
			return ObjectType.Text;
		}
		return ObjectType.None;
	}

	private boolean isPortrait() {
		int orientation = ((WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		// Rotations 0 and 2 are the natural orientation and its 180 degree turn; both count as
		// portrait.
		if (orientation == 0 || orientation == 2) {
			return true;
		} else {
			return false;
		}
	}


	public void setOnInitializeFinishListener(OnInitializeFinishListener l) {
		this.onInitializeFinishListener = l;
	}

	public void setOnObjectListener(OnObjectListener listener) {
		this.objectListener = listener;
	}


	public boolean deleteObject(int id, boolean canBeUndo) {
		if (modeContext != null) {

			if (this.isShowTextBox()) {
				this.hideImm();
			}
			List<AbstractSprite> ss = modeContext.mStage.getSprites();
			// Only visible sprites match, and only the first match is deleted. Returning right
			// after deleteSprite keeps the for-each from going on over a list that may have
			// changed.
			for (AbstractSprite s : ss) {
				if (s.mObjectID == id && s.isVisible()) {
					// mode 3: object selection
					if (modeContext.getMode() == SELECT_MODE) {
						// The sprite leaves the selection before it is deleted.
						modeContext.getSelectMode().removeFromSelection(modeContext, s);
					}
					modeContext.mStage.deleteSprite(s, canBeUndo);
					if (modeContext.getMode() == SELECT_MODE) {
						// In single-select mode, removing the object also leaves selection mode
						// for the mode in use before it.
						if (getMultiSelectMode() == false) {
							changeModeTo(previousMode);
						} else {
							 modeContext.getSelectMode().updateSelection(modeContext);
							 modeContext.invalidate();
						}
					} else {
						modeContext.mStage.renderAllSprites(null);
						modeContext.invalidate();
					}

					// The undo and redo states may have changed, so listeners are told.
					modeContext.mEventBusManager.post(modeContext.mEventBusManager.new HistoryChangeEvent(
							modeContext.mStage.isUndoable(), modeContext.mStage.isRedoable()));
					return true;
				}
			}
		}
		return false;
	}

	

	public boolean deleteObject(ObjectInfo objectInfo, boolean canBeUndo) {
		return deleteObject(objectInfo.getID(), canBeUndo);
	}



	public ObjectInfo selectObject(int nXPos, int nYPos) {
		ObjectInfo ret = null;
		PointF pt = new PointF(nXPos, nYPos);
		// Hit testing works in scene coordinates, so the view point is mapped first.
		pt = modeContext.mStage.mapToScene(pt);
		AbstractSprite target = modeContext.mStage.selectHittedSprite(pt);
		if (target != null) {
			if (dropperMode) {
				setDropperMode(false);
			}
			modeContext.getSelectMode().selectSprite(modeContext, target);
			if (target instanceof TextSprite) {
				// Without applyTransform, a selected text object pins the zoom at 1 and turns
				// zooming off.
				if (!applyTransform) {
					setMinZoom(1.0f);
					zoomTo(1.0f);
					setZoomEnable(false);
				}
				modeContext.mSetting.setIsTextSelected(true);
			}
			modeContext.changeModeTo(SELECT_MODE);
			modeContext.mEventBusManager.post(modeContext.mEventBusManager.new ModeChangedEvent(SELECT_MODE));
			ret = target.getObjectInfo(false);
		}
		return ret;
	}

	public boolean selectObject(int id) {
		boolean success = false;
		if (modeContext != null) {
			List<AbstractSprite> ss = modeContext.mStage.getSprites();
			for (AbstractSprite s : ss) {
				// Unlike deleteObject, hidden sprites also match here.
				if (s.mObjectID == id) {
					if (dropperMode) {
						setDropperMode(false);
					}
					modeContext.getSelectMode().selectSprite(modeContext, s);
					if (s instanceof TextSprite) {
						if (!applyTransform) {
							setMinZoom(1.0f);
							zoomTo(1.0f);
							setZoomEnable(false);
						}
						modeContext.mSetting.setIsTextSelected(true);
					}
					modeContext.changeModeTo(SELECT_MODE);
					modeContext.mEventBusManager.post(modeContext.mEventBusManager.new ModeChangedEvent(SELECT_MODE));
					success = true;
					break;
				}
			}
		}
		return success;
	}

	public void setOnSettingViewShowListener (OnSettingViewShowListener listener) {
		this.settingViewShowListener = listener;
	}

	public void setUsingHistoricalEventForStroke(boolean set) {

		if (modeContext != null) {
			modeContext.mSetting.setUseHistoricalEvents(set);
		}
	}

	public void hideImm() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		// mode 4: text input
		if (isShowTextBox() && modeContext != null && modeContext.getMode() == TEXT_MODE) {
			modeContext.getTextMode().onFinishJob(modeContext);
		}
	}

	public int getDropperColor(float x, float y) {
		return pickColor(x, y, modeContext, canvasRect);
	}

	public void setDropperMode(boolean spoid_mode) {
		this.dropperMode = spoid_mode;
		if (dropperMode) {
			// The mode is saved on entry so its color can be restored when the dropper is turned
			// off.
			currentMode = modeContext.getMode();
			refreshDropperView(currentMode);
		} else {

			// The color is restored only if the dropper view is showing.
			if (dropperView != null
					&& dropperView.getVisibility() == View.VISIBLE) {
				setModeColor(currentMode, currentSubMode, false);
				dropperView.setVisibility(View.INVISIBLE);
			}
			dropperColorSet = false;
			currentSubMode = ColorPalette.DEFAULT;
		}
		setInteractionBlocked(dropperMode);
		if (modeContext != null)
			modeContext.mEventBusManager.post(modeContext.mEventBusManager.new onDropperModeEnabled(dropperMode));
	}



	public void setOnDropperColorChangeListener(
			OnDropperColorChangeListener listener) {
		this.dropperColorChangeListener = listener;
	}

	protected void setFillColorMode(boolean set) {
		this.fillColorMode = set;
		// mode 5: fill color
		if (fillColorMode
				&& modeContext.getMode() != FILLING_MODE) {
			previousMode = modeContext.getMode();
			changeModeTo(FILLING_MODE);
		} else {
			changeModeTo(previousMode);
		}
	}

	private boolean applyTextInfo(TextInfo textInfo, boolean bToModify) {
		boolean success = false;

		if (textInfo != null) {

			// The size is clamped to 5..20 and the span uses four times that in pixels, so sizes
			// run from 20 to 80 px.
			if (textInfo.size < 5) {
				textInfo.size = 5;
			} else if (textInfo.size > 20) {
				textInfo.size = 20;
			}
			List<AbstractSprite> ss = modeContext.mStage.getSprites();
			for (AbstractSprite s : ss) {
				if (s instanceof TextSprite && s.mObjectID == textInfo.getID()) {
					// Fields left null in textInfo are filled from the sprite, so the caller's
					// object is changed even when nothing is modified.
					if (textInfo.rectf == null)
						textInfo.rectf = s.computeRect();
					PointF position = new PointF(textInfo.rectf.left,
							textInfo.rectf.top);
					int width = (int) textInfo.rectf.width();
					int height = (int) textInfo.rectf.height();

					if (textInfo.alignment == null) {
						textInfo.alignment = ((TextSprite) s).getAlignment();
					}

					Layout.Alignment alignment = textInfo.alignment;

					if (textInfo.text == null) {
						textInfo.text = ((TextSprite) s).getText().toString();
					}

					// Every span covers the whole text and is inclusive at both ends, so text
					// typed at either edge keeps the style.
					Editable text = new SpannableStringBuilder(textInfo.text);
					text.setSpan(new ForegroundColorSpan(textInfo.color), 0,
							text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					text.setSpan(new AbsoluteSizeSpan(textInfo.size * 4), 0,
							text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

					// an unknown font name falls back to the default font
					if (textInfo.textFont != null) {
						boolean isMatchedFont = false;
						for (String name : FontSpan.fontNames) {
							if (name.equals(textInfo.textFont)) {
								isMatchedFont = true;
								break;
							}
						}
						if (!isMatchedFont)
							textInfo.textFont = Setting.defaultFontName;

					} else {
						textInfo.textFont = ((TextSprite) s).getFontFamily();

					}
					text.setSpan(new FontSpan(context, textInfo.textFont), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

					// textStyle is a bit set: 1 is bold, 2 is italic and 4 is underline, so 5
					// means bold plus underline.
					if ((textInfo.textStyle & 1) == 1)
						text.setSpan(new StyleSpan(Typeface.BOLD), 0,
								text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

					if ((textInfo.textStyle & 2) == 2)
						text.setSpan(new StyleSpan(Typeface.ITALIC), 0,
								text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

					if ((textInfo.textStyle & 4) == 4)
						text.setSpan(new UnderlineSpan(), 0, text.length(),
								Spannable.SPAN_INCLUSIVE_INCLUSIVE);

					textInfo.setEditable(text);

					// With bToModify false the sprite is left unchanged; the call only validates
					// and fills in textInfo.
					if (bToModify) {
						modeContext.mStage.modifyTextSprite((TextSprite) s,
								position, width, height, alignment, text, true);
						modeContext.mStage.relocateFrontAndBackSprites();
					}
					success = true;
					break;
				}
			}
		}
		return success;
	}

	private boolean applyImageInfo(ImageInfo imageInfo, boolean recast,
			boolean bToModify) {
		boolean success = false;

		if (imageInfo != null) {
			List<AbstractSprite> ss = modeContext.mStage.getSprites();
			for (AbstractSprite s : ss) {
				if (s instanceof ImageSprite
						&& s.mObjectID == imageInfo.getID()) {
					if (imageInfo.rectf == null) {
						imageInfo.rectf = ((ImageSprite) s).computeRect();
					} else {
						// A given rectangle must lie inside canvasBounds and have positive width
						// and height. Otherwise the call returns false before anything is applied.
						if (!canvasBounds.contains(imageInfo.rectf))
							return false;
						if (imageInfo.rectf.left >= imageInfo.rectf.right
								|| imageInfo.rectf.top >= imageInfo.rectf.bottom)
							return false;
					}
					imageInfo.setRecastBitmap(recast);
					if (bToModify) {
						modeContext.mStage.modifyImageSprite((ImageSprite) s,
								imageInfo, recast);
						modeContext.mStage.relocateFrontAndBackSprites();
					}
					success = true;
					break;
				}
			}
		}
		return success;
	}

	private boolean applyObjectInfo(ObjectInfo objInfo, boolean bToModify) {
		boolean success = false;

		if (objInfo != null) {
			List<AbstractSprite> ss = modeContext.mStage.getSprites();
			for (AbstractSprite s : ss) {
				if (s.mObjectID == objInfo.getID()) {
					// This is set only when the info type fits the sprite type. Otherwise the loop
					// goes on to later sprites with the same ID.
					boolean sodad = false;
					if (s instanceof CacheableSprite) {
						if (objInfo instanceof StrokeInfo) {
							if (((StrokeInfo) objInfo).rectf == null) {
								((StrokeInfo) objInfo).rectf = s
										.computeRect();
							} else {
								// An empty or inverted rectangle rejects the whole change.
								RectF rectf = new RectF(
										((StrokeInfo) objInfo).rectf);
								if (rectf.left >= rectf.right
										|| rectf.top >= rectf.bottom)
									return false;
							}
							sodad = true;
						} else if (objInfo instanceof FillColorInfo) {
							if (((FillColorInfo) objInfo).fillingBound == null) {
								((FillColorInfo) objInfo).fillingBound = s
										.computeRect();
							} else {
								RectF rectf = new RectF(
										((FillColorInfo) objInfo).fillingBound);
								if (rectf.left >= rectf.right
										|| rectf.top >= rectf.bottom)
									return false;
							}
							sodad = true;
						}
					} else if (s instanceof GroupSprite
							&& objInfo instanceof GroupInfo) {
						if (((GroupInfo) objInfo).getRect() == null) {
							((GroupInfo) objInfo).setRect(((GroupSprite) s)
									.computeRect());
						} else {
							RectF rectf = new RectF(
									((GroupInfo) objInfo).getRect());
							if (rectf.left >= rectf.right
									|| rectf.top >= rectf.bottom)
								return false;
						}
						sodad = true;
					}

					if (sodad) {
						if (bToModify) {
							modeContext.mStage.modifySprite(s, objInfo);
							modeContext.mStage.relocateFrontAndBackSprites();
						}
						success = true;
						break;
					}
				}
			}
		}
		return success;
	}

	public boolean changeObject(ObjectInfo objectInfo) {
		boolean success = false;
		if (objectInfo != null) {
			if(this.isShowTextBox()){
				// An open text box is finished first so its edits are not lost by the change.
				resizeHandler.onFinishJob(modeContext);
			}
			if (objectInfo instanceof ImageInfo) {
				success = applyImageInfo((ImageInfo) objectInfo, false, true);
			} else if (objectInfo instanceof TextInfo) {
				success = applyTextInfo((TextInfo) objectInfo, true);
			} else {
				success = applyObjectInfo(objectInfo, true);
			}

			// The history event is posted only when the change took effect.
			if (success) {
				if (modeContext != null)
					modeContext.mEventBusManager.post(modeContext.mEventBusManager.new HistoryChangeEvent(
							modeContext.mStage.isUndoable(), modeContext.mStage.isRedoable()));
			}
		}
		return success;
	}

	protected boolean changeObject(ObjectInfo objectInfo, boolean bRecastBitmp) {
		// With recast on, only ImageInfo is handled; any other type returns false.
		if (!bRecastBitmp) {
			return changeObject(objectInfo);
		}

		boolean success = false;
		if (objectInfo != null) {
			if(this.isShowTextBox()){
				resizeHandler.onFinishJob(modeContext);
			}
			if (objectInfo instanceof ImageInfo) {
				success = applyImageInfo((ImageInfo) objectInfo, bRecastBitmp,
						true);
				// Unlike the other overload, this posts the history event whatever the result.
				if (modeContext != null)
					modeContext
							.mEventBusManager.post(modeContext.mEventBusManager.new HistoryChangeEvent(
									modeContext.mStage.isUndoable(), modeContext.mStage.isRedoable()));
			}
		}
		return success;
	}

	public void setPanningMode(boolean panning) {
		this.isHighlighted = panning;
	}

	public boolean getPanningMode(){
		return isHighlighted;
	}
	public boolean isDrawing() {
		if (modeContext == null)
			return false;

		// Mode 1 counts as drawing only while a stroke is under way, and mode 4 only while the
		// text box is shown.
		if (modeContext.getMode() == PEN_MODE) {
			PenMode mode = (PenMode) modeContext.mMode;
			return (mode.mStroke != null);
		} else if (modeContext.getMode() == TEXT_MODE) {
			return isShowTextBox();
		}

		return false;
	}

	public void cancelDrawing() {
		if (!isDrawing())
			return;

		// A cancel event sent through the normal touch path ends the stroke or text entry in
		// progress.
		MotionEvent me = MotionEvent.obtain(System.currentTimeMillis(),
				System.currentTimeMillis(), MotionEvent.ACTION_CANCEL, 0f, 0f,
				0);
		onTouchEvent(me);
		me.recycle();
	}
	
	public void setMultiTouchCancel(boolean cancel) {
		this.dropperEnabled = cancel;
	}

	@Override
	public void invalidate(Rect dirty) {
		// Nothing is redrawn while modeContext is null or screen updates are turned off through
		// setDrawingUpdatable.
		if (modeContext != null)
			if (modeContext.isBUpdateScreen())
				super.invalidate(dirty);
	}

	@Override
	public void invalidate(int l, int t, int r, int b) {
		if (modeContext != null)
			if (modeContext.isBUpdateScreen())
				super.invalidate(l, t, r, b);
	}

	@Override
	public void invalidate() {
		if (modeContext != null)
			if (modeContext.isBUpdateScreen())
				super.invalidate();
	}

	protected void setDrawingUpdatable(boolean isUpdate) {
		if (modeContext != null)
			modeContext.setBUpdateScreen(isUpdate);
	}

	private void applyStrokeSettings(StrokeInfo strokeInfo) {
		if (this.modeContext == null || strokeInfo == null)
			return;

		StrokeSprite.ThicknessParameter param = AbstractSettingView
				.getThicknessParameter(strokeInfo.type);

		if (strokeInfo instanceof BeautifyInfo) {
			BeautifyInfo beautifyInfo = (BeautifyInfo) strokeInfo;
			modeContext.mSetting.setBeautifyId(beautifyInfo.styleId);
			modeContext.mSetting.setStyleParams(beautifyInfo.styleValues);
			modeContext.mSetting.setLineFillStyle(beautifyInfo.lineFillStyle);

		} else {
			StrokeSprite.Type type = PenSettingInfo.toStrokeType(strokeInfo.type);
			modeContext.mSetting.setStrokeType(type);
		}

		modeContext.mSetting.setStrokeWidth(strokeInfo.width);
		// Alpha goes into the top byte and replaces any alpha in color, so it must be 0..255. For
		// example, alpha 128 and color 0xFF3366CC give 0x803366CC.
		modeContext.mSetting.setStrokeColor((strokeInfo.alpha << 24)
				| (strokeInfo.color & 0x00FFFFFF));
		modeContext.mSetting.setStrokeParameter(param);
	}

	public float getScale() {
		if (zoomController != null)
			return zoomController.getScale();
		// Without a zoom controller this returns 0, not 1.
		return 0;
	}

	public void setZoomEnable(boolean enabled) {
		this.zoomEnabled = enabled;
		if (zoomController != null) {

			zoomController.setScalingEnabled(this.zoomEnabled);
		}
	}

	protected boolean getZoomEnable() {
		return zoomEnabled;
	}

	protected void setPanEnable(boolean panEnabled) {
		this.isVisible = panEnabled;
		if (zoomController != null)
			zoomController.setTranslatingEnabled(this.isVisible);
	}

	protected boolean getPanEnable() {
		return this.isVisible;
	}

	public void drawStrokePoint(int actionType, float x, float y,
			float pressure, int mode, long initTimeStamp, long curTimeStamp) {
		if (modeContext.mStage == null)
			return;

		PointF pt = new PointF(x, y);
		// Incoming points are in scene coordinates and are mapped to view coordinates for the
		// synthetic event.
		pt = modeContext.mStage.mapFromScene(pt);

		// the given meta state selects the meta state value of the generated event
		int modifier = 0;
		// Any other mode value leaves the meta state at 0.
		if (mode == 0)
			modifier = 0;
		else if (mode == 1)
			modifier = memoryReserve;
		else if (mode == 2)
			modifier = eraserMask;

		int currentMode = modeContext.getMode();
		if (currentMode == PEN_MODE
				|| currentMode == ERASER_MODE) {
			MotionEvent me = MotionEvent.obtain(initTimeStamp, curTimeStamp,
					actionType, pt.x, pt.y, pressure, 1, modifier, 0, 0, 0, 0);
			handleTouchEvent(me);
			me.recycle();

		} else if (currentMode == 7) {
			// Mode 7 switches to mode 2 for pen type 4 and to mode 1 for any type but 7, then
			// still dispatches the point.
			if (penSettingInfo.getPenType() != 7) {
				if (penSettingInfo.getPenType() == 4) {
					applyModeChange(ERASER_MODE, false);
				} else {
					applyModeChange(PEN_MODE, false);
				}
			}

			// In this branch the unmapped x and y are used, with pressure and size fixed at 1 and
			// meta state 1.
			MotionEvent me = MotionEvent.obtain(initTimeStamp, curTimeStamp,
					actionType, x, y, 1f, 1f, 1,
					0f, 0f, 0, 0);
			handleTouchEvent(me);
			me.recycle();
		}

		// Action 1 is ACTION_UP. Ending a stroke also ends stroke animation mode.
		if (actionType == 1) {
			if (modeContext.mSetting.isStrokeAnimationMode())
				modeContext.mSetting.setStrokeAnimationMode(false);
		}
	}
    boolean isActivated = false;
    private boolean isFocusable = true;

    public void setOnLongPressListener(OnLongPressListener longPressListener) {
        this.longPressListener = longPressListener;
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
        if(modeContext.getMode() == SELECT_MODE)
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
                AbstractSprite stroke = createPenDrawable(pSettingInfo, nWidth, nHeight);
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

    private AbstractSprite createPenDrawable(PenSettingInfo pSettingInfo, int nWidth, int nHeight) {
        AbstractSprite tempStroke = null;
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
            changeModeTo(ERASER_MODE);
        } else if (penSettingInfo.getPenType() == 7) {
            changeModeTo(7);
        } else {
            changeModeTo(PEN_MODE);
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
        if(isShowTextBox() && modeContext.getMode() != SELECT_MODE) {
            return;
        }

        // The backed-up text setting is put back once, and only when no text box is shown or the
        // mode is 3. The flag is then cleared so it is not applied again.
        if(textSettingsCopied && textSettingInfo!=null){
            setTextSettingViewInfo(textSettingInfo);
            textSettingsCopied = false;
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
                Log2.debug("previousMode", "call setMultiSelectMode %s", Boolean.valueOf(bMulti));
                modeContext.getSelectMode().setMultiSelectMode(modeContext, bMulti);
            }
        }
    }

    protected boolean getMultiSelectMode() {
        return modeContext == null ? false : modeContext.getSelectMode().isMultiSelectMode();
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

  boolean penSettingApplied = false;

  private int previewMode = 0;

  private boolean hoverScrollActive = false;

  private boolean hoverTimerStarted = false;

  private boolean isEnabled = true;

  private int defaultTextSize = 36;

  // Edge bits: 1 left, 2 top, 4 right, 8 bottom
  private int hoverDirection = 0;

  private int hoverScrollOffset = 0;

  private boolean hoverScrollEdgeEnabled = true;

  ObjectDepthChangeListener depthChangeListener;

  private OnHoverScrollListener hoverScrollListener = null;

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
        dropperLayout.addView(createSpoidLayout(false, displayMetrics.densityDpi));
      } else {
        dropperLayout.addView(createSpoidLayout(true, displayMetrics.densityDpi));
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
            Log2.log("makeDropperSettingView, SettingView must set on RelativeLayout or FrameLayout.");
            added = false;
          }
        } else {
          Log2.log("makeDropperSettingView, SettingView has no parent.");
          added = false;
        }
      } else {
        Log2.log("makeDropperSettingView, SettingView is null.");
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

    if (customCanvasSize && wasPortrait != isPortrait() &&
        modeContext != null && modeContext.getMode() == TEXT_MODE) {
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
      laidOutInPortrait = isPortrait();
      if (laidOutInPortrait) {
        portraitBounds = new Rect(0, 0, (w - 0), (h - 0));
      } else {
        landscapeBounds = new Rect(0, 0, (w - 0), (h - 0));
      }
      if (isDrawingStarted) {
        this.setMinZoom(defaultMinZoom);
        this.zoomTo(defaultMinZoom);
      } else {
        this.setMinZoom(1.0f);
        this.zoomTo(1.0f);
      }
      // The current orientation is stored here so later calls can tell when it has changed.
      wasPortrait = isPortrait();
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
        if (wasPortrait != isPortrait()) {
          if (modeContext.getMode() == TEXT_MODE) {
            if (applyTransform) {
              updateZoomForSize(sizeW, sizeH);
            } else {
              wasPortrait = isPortrait();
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
          if (modeContext.getMode() == ERASER_MODE) {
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
        verticalScrollbarAlpha = 0xff;
        horizontalScrollbarAlpha = 0xff;
        isDirty = true;
      } else {
        horizontalScrollTime = System.currentTimeMillis();
        verticalScrollTime = System.currentTimeMillis();
        verticalScrollbarAlpha = 0;
        horizontalScrollbarAlpha = 0;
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
        verticalScrollbarAlpha = 0xff;
        horizontalScrollbarAlpha = 0xff;
        isDirty = true;
      } else {
        horizontalScrollTime = System.currentTimeMillis();
        verticalScrollTime = System.currentTimeMillis();
        verticalScrollbarAlpha = 0;
        horizontalScrollbarAlpha = 0;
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
        verticalScrollbarAlpha = 0xff;
        horizontalScrollbarAlpha = 0xff;
        isDirty = true;
      } else {
        horizontalScrollTime = System.currentTimeMillis();
        verticalScrollTime = System.currentTimeMillis();
        verticalScrollbarAlpha = 0;
        horizontalScrollbarAlpha = 0;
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
        verticalScrollbarAlpha = 0xff;
        horizontalScrollbarAlpha = 0xff;
        isDirty = true;
      } else {
        horizontalScrollTime = System.currentTimeMillis();
        verticalScrollTime = System.currentTimeMillis();
        verticalScrollbarAlpha = 0;
        horizontalScrollbarAlpha = 0;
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
      Log2.log("setDropperColor, Transparent can not be set.");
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
        Paint paint = new Paint(0);
        paint.setColor(pixel);
        canvas.drawPoint(0.0f, 0.0f, paint);
      }
      if (modeContext.mSetting.isCompatibleMode()) {
        Bitmap compatibleLayer = context.mStage.getLayerBitmap(2);
        if (compatibleLayer != null && !compatibleLayer.isRecycled()) {
          int pixel = compatibleLayer.getPixel((int) point.x, (int) point.y);
          Paint paint = new Paint(0);
          paint.setColor(pixel);
          canvas.drawPoint(0.0f, 0.0f, paint);
        }
      }
      Bitmap firstLayer = context.mStage.getLayerBitmap(0);
      if (firstLayer != null && !firstLayer.isRecycled()) {
        int pixel = firstLayer.getPixel((int) point.x, (int) point.y);
        Paint paint = new Paint(0);
        paint.setColor(pixel);
        canvas.drawPoint(0.0f, 0.0f, paint);
      }
      Bitmap secondLayer = context.mStage.getLayerBitmap(1);
      if (secondLayer != null && !secondLayer.isRecycled()) {
        int pixel = secondLayer.getPixel((int) point.x, (int) point.y);
        Paint paint = new Paint(0);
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
      if (modeContext.getMode() == TEXT_MODE) {
        if (textEditor.getVisibility() == View.VISIBLE) {
          modeContext.getTextMode().onFinishJob(modeContext);
        }
      } else if (modeContext.getMode() == SELECT_MODE) {
        if (previousMode == ERASER_MODE) {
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
        if (nMode == PEN_MODE
            || nMode == 7) {
          if (penSettingInfo != null) {
            currentSubMode = penSettingInfo.getPenColor();
          }
        } else

        if (nMode == TEXT_MODE) {
          if (textSettingInfo2 != null) {
            currentSubMode = textSettingInfo2.getTextColor();
          }
        } else

        if (nMode == FILLING_MODE) {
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
    if (nMode == SELECT_MODE) {
      nMode = previousMode;
    }

    // Setting view types used here are 1 for pen, 3 for text and 4 for filling. isSetDefault opens
    // that panel; otherwise the panel is closed.
    if (nMode == PEN_MODE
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
    } else if (nMode == TEXT_MODE) {
      textSettingInfo2.setTextColor(nColor);

      if (settingView != null) {
        settingView.setSettingColor(3, nColor);
        if (isSetDefault) {
          settingView.showView(3);
        } else {
          settingView.closeView();
        }
      }
    } else if (nMode == FILLING_MODE) {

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

    public interface OnHoverScrollListener {
        public void onHoverScrollEnd();

        public void onHoverScrollChange(int direction);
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
            if (getMode() == SELECT_MODE) {
                if (modeContext.getSelectMode() != null) {
                    SelectMode selectMode = modeContext.getSelectMode();
                    AbstractSprite selBitmapSprite = selectMode.getSelectedSprite();
                    showSelectPopup(selBitmapSprite);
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
            matrix.setRotate(rotateAngle);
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
            Log2.log("setColorDropperViewOffset, offsetX range is invalid. (0 <= offsetX <= "
                    + (parentWidth - colorDropperWidth) + ")");
            return false;
        }

        if ((y < 0) || (y + colorDropperHeight > parentHeight)) {
            Log2.log("setColorDropperViewOffset, offsetY range is invalid. (0 <= offsetY <= "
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

    public void setOnVideoObjectListener(OnVideoObjectListener listener) {
        videoObjectListener = listener;
    }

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
                    applyModeChange(ERASER_MODE, false);
                } else {
                    applyModeChange(PEN_MODE, false);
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
            if (currentEditingMode != SELECT_MODE) {
                previousMode = currentEditingMode;
                changeModeTo(SELECT_MODE);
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
                if (currentEditingMode == SELECT_MODE) {
                    changeModeTo(previousMode);
                }
                return getSelectedObjectInfos();
            }

            if (currentEditingMode != SELECT_MODE) {
                previousMode = currentEditingMode;
                changeModeTo(SELECT_MODE);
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

        if (modeContext.getMode() != SELECT_MODE) {
            previousMode = modeContext.getMode();
            changeModeTo(SELECT_MODE);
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
                if ((sprite instanceof ImageSprite) && sprite.isVisible()) {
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
        if (modeContext.getMode() != SELECT_MODE) {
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

    /**
     * -1 marks a size that has not been measured yet.
     */
    private int colorDropperWidth = -1;
    private int colorDropperHeight = -1;

    private float scrollLength = 10.0f;

    private int boundsLeft = 0;
    private int boundsTop = 0;
    private int boundsRight = 0;
    private int bottomGlowSize = 0;
    /**
     * This is the largest glow thickness, and also the depth of the strip each glow invalidates.
     */
    private int scrollWidthMax = 100;
    private ImageView dropperPreviewImage;
    private boolean duualLayerMode;
    OnOrientationChangedListener onOrientationChangedListener;
    private boolean bMaintainScaleOnResize = false;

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
                this.modeContext.mStage.getLayers().get(2).resize(this.modeContext.mSetting.getScreenWidth(), this.modeContext.mSetting.getScreenHeight());
                this.modeContext.getSelectMode().setMultiSelectMode(this.modeContext, false);
                this.modeContext.mSetting.setHistorySize(30);
            } else {
                this.modeContext.mStage.getLayers().get(2).resize(1, 1);
                this.modeContext.mSetting.setHistorySize(100);
            }
            this.modeContext.mStage.renderAllSprites(null);
            // Mode 3 is the select mode; after the switch it is left for previousMode.
            if (this.modeContext.getMode() == SELECT_MODE) {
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
            Log2.warn("addDropperSettingView, DropperView of the parents should be the RelativeLayout.");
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
            Log2.warn("makeTextDeletePopup, CanvasView must set on RelativeLayout");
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
                StateListDrawable deleteStateList = this.dropperResources.createStateDrawable("/ploating_popup_icon_delete_n.png", "/ploating_popup_icon_delete_d.png", "/ploating_popup_icon_delete_d.png");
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
                Drawable dropperImage = this.dropperResources.loadDrawable("/ploating_popup_picker_down.png");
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
            Log2.warn("makeTextDeletePopupKids, CanvasView must set on RelativeLayout");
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
                        Log2.error("CanvasView closeCanvasView() InterruptedException");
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
                    Log2.error("CanvasView drawFillColorObject(FillColorInfo, boolean) InterruptedException");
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
                        if (this.modeContext.getMode() != SELECT_MODE) {
                            this.previousMode = this.modeContext.getMode();
                            this.modeContext.onFinishJob();
                        }
                        FillColorSprite fillColorSprite = createFillSprite(_fillColor);
                        if (fillColorSprite == null) {
                            return false;
                        }
                        this.modeContext.mStage.addSprite(fillColorSprite, true);
                        if (fillColorSprite != null) {
                            enterSpriteSelection(fillColorSprite);
                            renderAndInvalidate(fillColorSprite);
                        }
                    } else {
                        FillColorSprite fillSprite = createFillSprite(_fillColor);
                        if (fillSprite == null) {
                            return false;
                        }
                        this.modeContext.mStage.addSprite(fillSprite, true);
                        // Without selection, the fill is rendered directly on layer 0 and only its
                        // bounds are invalidated.
                        this.modeContext.mStage.renderSprite(0, fillSprite, fillSprite.computeBounds());
                        RectF bounds = this.modeContext.mStage.mapFromScene(fillSprite.getBounds());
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
            // over 800x1280 bounds gives max(1.35, 1.5) = 1.5. portraitBounds is used when
            // laidOutInPortrait is set, landscapeBounds otherwise.
            float mRatio = Math.max((float) vWidth / (this.laidOutInPortrait ? this.portraitBounds.width() : this.landscapeBounds.width()),
                    (float) vHeight / (this.laidOutInPortrait ? this.portraitBounds.height() : this.landscapeBounds.height()));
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
        if (getMode() == SELECT_MODE && selectMode != null && (!checkSelectMode || selectMode.isMultiSelectMode())) {
            if (unSelect) {
                selectMode.unselectAll(this.modeContext);
            }
        } else {
            Log2.info("multiObjectAPI", "This is not multiselection mode");
            selectMode = null;
        }
        return selectMode;
    }

    protected boolean selectObject(ObjectInfo objectInfo) {
        if (objectInfo == null) {
            return false;
        }
        if (getMode() != SELECT_MODE) {
            Log2.info("multiObjectAPI", "This is not a SELECT MODE");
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
        showSelectPopup(sprite);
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
            showSelectPopup(selectSprite);
        }
        this.modeContext.mStage.relocateFrontAndBackSprites();
        return result;
    }

    protected boolean selectObject(RectF areaRect, boolean unSelect) {
        if (getMode() != SELECT_MODE || !getMultiSelectMode()) {
            Log2.info("multiObjectAPI", "This is not multiselection mode");
            return false;
        }
        List<AbstractSprite> inBoundSprites = this.modeContext.mStage.getSpritesFromArea(areaRect);
        return selectSprites(inBoundSprites, unSelect);
    }

    protected boolean selectAll() {
        if (getMode() != SELECT_MODE || !getMultiSelectMode()) {
            Log2.info("multiObjectAPI", "This is not multiselection mode");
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
        if (getMode() != SELECT_MODE || !getMultiSelectMode()) {
            Log2.info("multiObjectAPI", "This is not multiselection mode");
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

    /**
     * Adds one sprite per ObjectInfo, then either records them as one transaction, selects them,
     * or just redraws. Works only in mode 3 with multi-select on; returns false for a null or
     * empty list or when a sprite cannot be created.
     */
    protected boolean drawObject(LinkedList<ObjectInfo> objectInfoList, boolean bTransaction, boolean bSelectObject) {
        if (objectInfoList == null || objectInfoList.isEmpty())
            return false;
        if (getMode() != SELECT_MODE || !getMultiSelectMode()) {
            Log2.log("multiObjectAPI", "This is not multiselection mode");
            return false;
        }

        List<AbstractSprite> spriteList = new LinkedList<AbstractSprite>();
        RectF dirtyRect = new RectF();
        // Remembers whether blocking mode was already on, so it is only switched back off if this
        // method turned it on.
        boolean blockingMode = modeContext.mSetting.isBlockingMode();
        if (!blockingMode)
            setBlockingMode(true);
        // Notifications stay off while the sprites are created, so listeners are not told about
        // each sprite one at a time.
        modeContext.mSetting.setNotifyEnabled(false);
        for (ObjectInfo info : objectInfoList) {
            // The same dirtyRect goes to every call, and is later used to redraw only the area the
            // new sprites cover.
            AbstractSprite sprite = createObjectSprite(info, dirtyRect);
            if (sprite == null) {
                // roll back the sprites created so far
                for (AbstractSprite addedSprite : spriteList) {
                    modeContext.mStage.removeSprite(addedSprite);
                }
                return false;
            }
            spriteList.add(sprite);
            sprite.mObjectID = info.getID();
        }
        modeContext.mSetting.setNotifyEnabled(true);
        if (!blockingMode)
            setBlockingMode(false);
        // Without a transaction the sprites are drawn but no undo entry is recorded for them.
        if (bTransaction)
            modeContext.mStage.addSprites(spriteList, modeContext.mStage.getCurrentLayer());
        if (bSelectObject) {
            SelectMode selectMode = prepareSelectMode(true, false);
            for (AbstractSprite selectSprite : spriteList) {
                if (selectSprite.isVisible() && !selectSprite.isSelected() && selectMode != null) {
                    selectMode.addToSelection(modeContext, selectSprite);
                }
            }
            // The selection path returns here, so the renderAllSprites call below is only reached
            // when nothing is selected.
            modeContext.mStage.relocateFrontAndBackSprites();
            return true;
        }
        modeContext.mStage.renderAllSprites(null, dirtyRect);
        return true;
    }

    /**
     * Moves every listed object by the same offset. Returns false if any object is not found, so a
     * partly missing list moves nothing.
     */
    protected boolean moveObject(LinkedList<ObjectInfo> objectInfoList, float offsetX, float offsetY, boolean bTransaction) {
        if (objectInfoList == null || objectInfoList.isEmpty())
            return false;
        if (getMode() != SELECT_MODE || !getMultiSelectMode()) {
            Log2.log("multiObjectAPI", "This is not multiselection mode");
            return false;
        }

        // A zero offset counts as success and is checked before the lookup, so ids are not checked
        // in that case.
        if (offsetX == 0 && offsetY == 0)
            return true;

        boolean ret;
        LinkedList<AbstractSprite> spriteList = new LinkedList<AbstractSprite>();
        ret = modeContext.mStage.findSprites(objectInfoList, spriteList);
        if (!ret)
            return ret;

        PointF offset = new PointF(offsetX, offsetY);
        for (AbstractSprite sprite : spriteList) {
            sprite.moveBy(offset);
        }

        // Corner 0 of the first sprite is read after moveBy, so it is already the moved position.
        PointF destPosition = spriteList.get(0).getPoint(0);
        PointF srcPosition = new PointF(destPosition.x + offsetX, destPosition.y + offsetY);
        if (bTransaction) {
            modeContext.mStage.moveSprite(spriteList, srcPosition, destPosition, modeContext.mStage.getCurrentLayer());
        } else {
            // Each sprite gets its own single-element list, so every move is recorded separately
            // instead of as one group.
            for (AbstractSprite sprite : spriteList) {
                LinkedList<AbstractSprite> spriteTempList = new LinkedList<AbstractSprite>();
                spriteTempList.add(sprite);
                modeContext.mStage.moveSprite(spriteTempList, srcPosition, destPosition, modeContext.mStage.getCurrentLayer());
            }
        }
        modeContext.mStage.relocateFrontAndBackSprites();

        return true;
    }

    protected boolean changeObject(LinkedList<ObjectInfo> objectInfoList, boolean bTransaction) {
        if (objectInfoList == null || objectInfoList.isEmpty())
            return false;
        if (getMode() != SELECT_MODE || !getMultiSelectMode()) {
            Log2.log("multiObjectAPI", "This is not multiselection mode");
            return false;
        }

        boolean ret;
        // Checks that every object exists before anything is changed.
        LinkedList<AbstractSprite> spriteList = new LinkedList<AbstractSprite>(); // to check that the objects exist
        ret = modeContext.mStage.findSprites(objectInfoList, spriteList);
        if (!ret)
            return ret;
        // Without a transaction each object is changed on its own. With one, updateSprites records
        // them as a single change.
        if (!bTransaction) {
            for (ObjectInfo info : objectInfoList) {
                changeObject(info);
            }
        } else {
            updateSprites(objectInfoList);
        }
        modeContext.mStage.relocateFrontAndBackSprites();

        return true;
    }

    /**
     * Applies each ObjectInfo to its sprite. The batch is recorded and a history event posted only
     * if at least one apply reported a change.
     */
    private LinkedList<AbstractSprite> updateSprites(LinkedList<ObjectInfo> objectInfoList) {
        LinkedList<AbstractSprite> spriteList = new LinkedList<AbstractSprite>();
        boolean isExecuted = false;
        for (ObjectInfo info : objectInfoList) {
            // An open text box is finished before each info is applied.
            if (isShowTextBox())
                resizeHandler.onFinishJob(modeContext);
            if (info instanceof ImageInfo) {
                // Using |= means one successful apply is enough to record the whole batch.
                isExecuted |= applyImageInfo((ImageInfo) info, false, false);
            } else if (info instanceof TextInfo) {
                isExecuted |= applyTextInfo((TextInfo) info, false);
            } else {
                isExecuted |= applyObjectInfo(info, false);
            }
            // The sprite is added even when its apply made no change, so the list stays in step
            // with objectInfoList for modifySprites.
            spriteList.add(modeContext.mStage.findSpriteById(info.getID()));
        }
        if (isExecuted) {
            modeContext.mStage.modifySprites(spriteList, objectInfoList);
            modeContext.mEventBusManager.post(modeContext.mEventBusManager.new HistoryChangeEvent(modeContext.mStage
                    .isUndoable(), modeContext.mStage.isRedoable()));
        }
        return spriteList;
    }

    /**
     * Groups the listed objects in the current layer and returns the group's info. Returns null
     * for an empty list, the wrong mode, a missing object or a failed grouping.
     */
    protected ObjectInfo groupObject(LinkedList<ObjectInfo> objectInfoList, boolean bSelecteObject) {
        if (objectInfoList == null || objectInfoList.isEmpty())
            return null;
        if (getMode() != SELECT_MODE || !getMultiSelectMode()) {
            Log2.log("multiObjectAPI", "This is not multiselection mode");
            return null;
        }

        boolean ret;
        LinkedList<AbstractSprite> spriteList = new LinkedList<AbstractSprite>(); // to check that the objects exist
        ret = modeContext.mStage.findSprites(objectInfoList, spriteList);
        if (!ret)
            return null;
        GroupSprite groupSprite = modeContext.mStage.groupSprites(spriteList, modeContext.mStage.getCurrentLayer());
        if (groupSprite == null)
            return null;
        else {
            if (bSelecteObject)
                selectObject(groupSprite.getObjectInfo(false));
            return groupSprite.getObjectInfo(false);
        }
    }

    protected LinkedList<ObjectInfo> ungroupObject(ObjectInfo objectInfo, boolean bSelecteObject) {
        // This instanceof test also rejects null.
        if (!(objectInfo instanceof GroupInfo))
            return null;
        if (getMode() != SELECT_MODE || !getMultiSelectMode()) {
            Log2.log("multiObjectAPI", "This is not multiselection mode");
            return null;
        }

        GroupSprite groupSprite = (GroupSprite) modeContext.mStage.findSpriteById(objectInfo.getID());
        if (groupSprite == null)
            return null;
        // The returned list holds the former members; null passes through toObjectInfos as null.
        List<AbstractSprite> unGroupedSprites = modeContext.mStage.ungroupSprite(groupSprite, true, bSelecteObject);
        modeContext.mStage.relocateFrontAndBackSprites();
        return toObjectInfos(unGroupedSprites);
    }

    /**
     * Returns null for a null list and an empty list for an empty one.
     */
    private LinkedList<ObjectInfo> toObjectInfos(List<AbstractSprite> spriteList) {
        if (spriteList != null) {
            LinkedList<ObjectInfo> objectInfoList = new LinkedList<ObjectInfo>();
            for (AbstractSprite sprite : spriteList) {
                objectInfoList.add(sprite.getObjectInfo(false));
            }
            return objectInfoList;
        }
        return null;
    }

    protected void setCanvasBoundaryScroll(boolean bEnabled) {
        canvasBoundaryScroll = bEnabled;
    }

    protected boolean getCanvasBoundaryScroll() {
        return canvasBoundaryScroll;
    }

    protected boolean getScrollEdgeOnHover() {
        return hoverScrollEdgeEnabled;
    }

    void setHoverScrollEnabled(boolean bEnabled) {
        hoverScrollEnabled = bEnabled;
    }

    void setZoomFactor(float zoomFactor) {
        pendingZoom = zoomFactor;
    }

    boolean isModified() {
        return isTextTouched;
    }

    /**
     * Returns false, and stores nothing, when there is no mode context or setting yet.
     */
    protected boolean setSelectBoxTolerance(int value) {
        boolean result = false;

        if (modeContext != null && modeContext.mSetting != null) {
            modeContext.mSetting.setSelectBoxTolerance(value);
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    // Shows the selection popup below the sprite's bounds
    private void showSelectPopup(AbstractSprite sprite) {
        if (sprite == null || modeContext == null)
            return;
        RectF bounds = sprite.getBounds();
        boolean isTextLike = false;
        // Default popup type is 2. A TypedSprite supplies its own type and is never treated as
        // text because of the else-if order.
        int popupType = 2;
        if (sprite instanceof TypedSprite) {
            popupType = ((TypedSprite) sprite).getPopupType();
        } else if (sprite instanceof TextSprite) {
            isTextLike = true;
        } else if (sprite instanceof GroupSprite && ((GroupSprite) sprite).hasTextSprite()) {
            isTextLike = true;
        }
        // The popup is placed from the sprite's top, horizontal centre and bottom.
        modeContext.getSelectMode().showPopup(modeContext, bounds.top, bounds.centerX(), bounds.bottom, popupType,
                isTextLike);
    }

    private class LongPressHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Does nothing while system resources are unavailable.
            if (!resourceMonitor.isAvailable()) {
                super.handleMessage(msg);
                return;
            }

            switch (msg.what) {
            case 2:
                if (modeContext != null && !isScrolling && resourceMonitor.isAvailable()) {
                    Bundle bundle = msg.getData();
                    // A synthetic down event at the stored press position. It drives hit-testing
                    // and is passed on to select mode.
                    MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bundle.getFloat("pos_x"),
                            bundle.getFloat("pos_y"), 0);

                    // Only modes 1, 2 and 7 try to select an object under the finger. Other modes
                    // report a plain long press.
                    if (modeContext.getMode() == PEN_MODE || modeContext.getMode() == ERASER_MODE
                            || modeContext.getMode() == 7) {
                        previousMode = modeContext.getMode();
                        AbstractSprite selectedSprite = null;
                        // Hit-testing is skipped when the object limit is reached, unless
                        // compatible mode is on.
                        if (modeContext.mSetting.isCompatibleMode()
                                || modeContext.mSetting.getMaxObjectCount() > modeContext.mStage.sprites.size()) {
                            RectF selectArea = modeContext.mStage.createHitTestArea(event.getX(), event.getY(),
                                    modeContext.mSetting.getStrokeInput() == StrokeSprite.InputMethod.Tablet ? 10 : 12);
                            selectedSprite = modeContext.mStage
                                    .getHittedSprite(modeContext.mStage.mapToScene(selectArea));
                        }
                        if (selectedSprite != null) {
                            // The long-click select options can turn off selecting text or
                            // stroke-based sprites. In that case the press is ignored.
                            if ((selectedSprite instanceof TextSprite && !modeContext.mSetting
                                    .getTextLongClickSelectOption())
                                    || (selectedSprite instanceof CacheableSprite && !modeContext.mSetting
                                            .getStrokeLongClickSelectOption())) {
                                return;
                            }
                            // selection the object
                            modeContext.getSelectMode().selectSprite(modeContext, selectedSprite);
                            // Drops the stroke started by the same touch, so the long press does
                            // not also leave a stroke mark.
                            modeContext.removeCurrentStrokeSpriteForce();

                            if (selectedSprite instanceof TextSprite) {
                                // When transforms are not applied, a selected text box is edited
                                // at zoom 1.0. Zoom is then switched off, and isEditing records
                                // that this handler turned it off.
                                if (!applyTransform) {
                                    setMinZoom(1.0f);
                                    zoomTo(1.0f);
                                    if (zoomEnabled) {
                                        isEditing = true;
                                        setZoomEnable(false);
                                    }
                                }
                                modeContext.mSetting.setIsTextSelected(true);
                            }

                            // Marking the gesture as scrolling keeps this handler from running
                            // again, because it checks !isScrolling.
                            isScrolling = true;

                            setEraserEnabled(false);
                            // Switches to mode 3 before passing the event on, so select mode
                            // receives the down event.
                            modeContext.changeModeTo(SELECT_MODE);
                            modeContext.onTouchEvent(event); // select mode delegated
                            modeContext.mEventBusManager.post(modeContext.mEventBusManager.new ModeChangedEvent(SELECT_MODE));
                        } else {
                            // onLongPress to developer.
                            if (isFocusable) {
                                // Long presses are only reported to listeners when the view is
                                // focusable.
                                modeContext.mEventBusManager.post(modeContext.mEventBusManager.new LongPressEvent(event.getX(),
                                        event.getY()));
                                isScrolling = true;
                            }
                            if (isEnabled) {
                                modeContext.removeCurrentStrokeSpriteForce();
                            }
                            modeContext.invalidate();
                        }
                    } else {
                        // onLongPress to developer.
                        if (isFocusable) {
                            // An open text box has its input method hidden before the long press
                            // is reported.
                            if (isShowTextBox()) {
                                hideImm();
                            }
                            modeContext.mEventBusManager.post(modeContext.mEventBusManager.new LongPressEvent(event.getX(),
                                    event.getY()));
                            isScrolling = true;
                        }
                    }
                    event.recycle();
                }
                break;
            default:
                // Message 2 is the only long-press message; any other value is treated as an
                // error.
                throw new RuntimeException("Unknown message " + msg);
            }

            super.handleMessage(msg);
        }
    }

    public CanvasView(Context context) {
        this(context, null);
    }

    /**
     * Builds the mode context and settings at once, so the canvas can be configured before it is
     * attached; the first size change then sets up the canvas at its laid-out size.
     */
    public CanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initialize();
        this.resourceMonitor = this.modeContext.mThreadGroup.resourceMonitor;
    }

    /** Timed canvas work: 1 is the long press of a held finger, 2 a step of hover scrolling. */
    private final Handler messageHandler = new Handler(android.os.Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                performLongClick();
            } else if (msg.what == 2) {
                // onDraw takes the scroll step
                invalidate();
            }
        }
    };

    /** The text box follows its text: after each edit it is laid out again. */
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            updateTextBoxLayout(false);
        }
    };

    /** The dropper's close button ends dropper mode; its colour swatch gives the colour to the tool. */
    private final View.OnClickListener toolClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == closeButton) {
                setDropperMode(false);
            } else if (v == dropperColorView && dropperColorSet) {
                setModeColor(modeContext.getMode(), currentSubMode, true);
            }
        }
    };

    /** Drags the dropper view around its parent. */
    private final View.OnTouchListener dragTouchListener = new View.OnTouchListener() {
        private float downX, downY;
        private int startLeft, startTop;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = event.getRawX();
                downY = event.getRawY();
                startLeft = v.getLeft();
                startTop = v.getTop();
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                setColorDropperViewOffset(startLeft + (int) (event.getRawX() - downX),
                        startTop + (int) (event.getRawY() - downY));
            }
            return true;
        }
    };

    /** The select popup's delete buttons delete the selected objects. */
    private final View.OnClickListener selectModeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            deleteSelectedObject();
        }
    };

    /** Which setting panel was shown last: 1 pen, 2 eraser, 3 text, 4 filling. */
    private int settingViewType;

    void setSettingViewType(int type) {
        settingViewType = type;
    }

    /** Re-lays out the text box after its size or text changed. */
    private void updateTextBoxLayout(boolean force) {
        if (textEditor != null) {
            textEditor.requestLayout();
        }
    }

    /** The objects kept over a detach, put back on the next attach. */
    private LinkedList<ObjectInfo> savedCanvasState;

    private void saveCanvasState() {
        savedCanvasState = getObjectInfos();
    }

    private void restoreCanvasState() {
        if (savedCanvasState != null && !savedCanvasState.isEmpty()) {
            drawObject(savedCanvasState, false, false);
        }
        savedCanvasState = null;
    }

    /** The dropper shows the colour picked last and stays inside its parent; callers redraw it. */
    private void updateDropperView() {
        if (dropperColorView != null && dropperColorSet) {
            dropperColorView.setBackgroundColor(currentSubMode);
        }
        clampColorDropperView();
    }

    /** Nothing to do: panning already redraws the whole canvas, selection box included. */
    private void updateSelectionHandles(RectF selection) {
    }

    /** Finds a dropper view already in the group (as a direct child) and takes it as the dropper. */
    private boolean findColorDropperView(ViewGroup group) {
        if (group == null) {
            return false;
        }
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof DropperLayout) {
                dropperView = child;
                return true;
            }
        }
        return false;
    }

    /** A pinch that reached an edge (1 left, 2 top, 4 right, 8 bottom) pans on by delta. */
    void scaleEdged(int direction, float delta) {
        float dx = 0, dy = 0;
        if ((direction & SCROLL_ON_HOVER_LEFT) != 0) {
            dx -= delta;
        }
        if ((direction & SCROLL_ON_HOVER_RIGHT) != 0) {
            dx += delta;
        }
        if ((direction & SCROLL_ON_HOVER_TOP) != 0) {
            dy -= delta;
        }
        if ((direction & SCROLL_ON_HOVER_BOTTOM) != 0) {
            dy += delta;
        }
        panBy(dx, dy);
    }

    /** Frees what can be rebuilt: pixel snapshots, cache files and the memory monitor's state. */
    void releaseMemory() {
        if (modeContext != null) {
            modeContext.mThreadGroup.historyThread.clearQueue();
            modeContext.mSetting.removeCacheFiles();
        }
        if (resourceMonitor != null) {
            resourceMonitor.releaseMemory();
        }
    }
}

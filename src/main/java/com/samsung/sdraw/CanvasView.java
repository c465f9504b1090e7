package com.samsung.sdraw;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.DynamicLayout;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import java.util.LinkedList;

/**
 * <p>
 * CanvasView allows user input for drawing objects with the S Pen/finger
 * </p>
 */
public class CanvasView extends View
        implements TextBoxHost, TextBoxCallbacks {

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
         * @param a
         * @param b
         * @param isLocal
         */
        public void onObjectInserted(ObjectInfo objectInfo, boolean a, boolean b, boolean isLocal);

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
        public void onLongPress(float a, float b);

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
    SelectionManager selectionManager;
    LayerManager layerManager;
    OnModeChangedListener modeChangedListener;
    OnVideoObjectListener videoObjectListener;
    int subMode;
    private Rect canvasRect;
    private SettingView settingView;
    private TextSettingInfo textSettingInfo;
    /**
     * Saved zoom value
     */
    private float currentZoom;
    /**
     * Whether view is ready or not
     */
    private boolean isInitialized;
    private boolean isEditing;
    private int lastOrientation;

    /**
     * mode context (mSetting, mRender, mObjectList...)
     */
    ModeContext modeContext;
    private TextEditorView textEditor;
    private TextBoxResizeNotifier resizeHandler;
    private PopupController popupController;
    private int canvasWidth;
    private int canvasHeight;
    private boolean isBackup;
    private CanvasAttributes canvasAttributes;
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
    private BackgroundRenderer backgroundRenderer;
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
    ObjectManager objectManager;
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
    private boolean isScrolling = false;
    private boolean isScaling = false;
    private boolean isLongPressed = false;
    /**
     * Starts in PEN_MODE (1).
     */
    int mode = 1;
    boolean isTextMode = false;

    /**
     * canvas boundary of last landscape/portrait
     */
    private Rect landscapeBounds = new Rect(), portraitBounds = new Rect();
    private boolean wasLandscape = false;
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
    private boolean isHoverEnabled = true;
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
    private RectF dirtyRect = null;
    private RectF previousDirtyRect = null;
    private long duration = 0L;
    private long downtime = 0L;
    private long hoverScrollDelay = 500L;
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

}

package com.samsung.sdraw;

import android.content.Context;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.LinkedList;

public class CanvasView extends View implements ResourceListener, CanvasListener {

  private enum ResizeHandle {
    NONE, LEFT, TOP, RIGHT, BOTTOM, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
  }

  private boolean textSettingsCopied = false;
  int previousMode = 1;
  boolean flagG = false;
  boolean isMoving = false;
  boolean dropperActive = false;
  private boolean applyTransform = true;
  PenSettingInfo penSettings;
  private TextSettingInfo textSettingInfo;
  private boolean attachPending = false;
  private boolean bindSettings = true;
  TextSettingInfo textSettingInfo2;
  private boolean creatingTextBox = false;
  private HoverListenerHolder hoverDelegate;
  private boolean dropperEnabled = true;
  private Drawable editableBackground;
  private Drawable backgroundDrawable;
  private TextBoxView textEditor;
  private Editable editableText;

  private float density = 1f;

  private ContextMenu contextMenu = null;
  private boolean isTextTouched = false;
  private boolean isFixedHeight = false;

  private static int[] alignmentOrdinals;
  private View popupView;
  private View bottomHandleView;
  private SettingView settingView;
  ModeContext modeContext;
  private SystemResourceMonitor resourceMonitor;
  CanvasController controller;
  InitializeFinishListener initializeFinishListener;
  OnDropperModeEnabledListener dropperModeEnabledListener;
  LinkedList<ObjectInfo> objectInfoList;
  private boolean isTextLocked = false;
  String fontDirectory = "";
  private Context context;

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
      textEditor = new TextBoxView(context);
      try {
        textEditor.setCursorColor(0xff000000);
      } catch (NoSuchMethodError e) {
        DebugLog.warn("makeEditText, EditText.setCursorColor, NoSuchMethodError");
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

      textEditor.setOnTouchListener(onTouchListener);

      // The hover listener is set only when the release string starts with "4".
      if (android.os.Build.VERSION.RELEASE.startsWith("4")) {
        textEditor.setOnHoverListener(hoverDelegate.defaultHoverListener);
      }

      textEditor.setOnFocusChangeListener(onFocusChangeListener);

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

  private boolean isInitialized2 = false;
  private int defaultTextBoxWidth = 300;
  private int defaultTextBoxHeight = 200;
  private RectF canvasBounds = new RectF(0, 0, 800, 480);
  private float maxTextHeight;;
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
    // both exist. textSettingInfo2 is then overwritten by this box's values.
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
    // isInitialized2 is true only while the box layout is being updated in this call.
    isInitialized2 = true;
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
        textEditor.setPivotX((float) 39);
        textEditor.setPivotY((float) 39);

        textEditor.setScaleX((float) getScale());
        textEditor.setScaleY((float) getScale());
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
          Typeface typeface = (Typeface) FontFamilySpan.typefaceCache.get(textSettingInfo2.getTextFont());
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
    isInitialized2 = false;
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

    isInitialized2 = true;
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
        textEditor.setPivotX((float) 39);
        textEditor.setPivotY((float) 39);
        textEditor.setScaleX((float) getScale());
        textEditor.setScaleY((float) getScale());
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

        DebugLog.debugTagged("EXAMPLE/DRAW",
            String.format("createTextBox(RectF,Editable,Alignment) => %s : not cached",
                "/system/fonts/" + textSettingInfo2.getTextFont()), new Object[0]);
      } else {
        Typeface typeface = (Typeface) FontFamilySpan.typefaceCache.get(textSettingInfo2.getTextFont());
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
    isInitialized2 = false;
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
        textEditor.setPivotX((float) 39);
        textEditor.setPivotY((float) 39);
        textEditor.setScaleX((float) getScale());
        textEditor.setScaleY((float) getScale());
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

        DebugLog.debugTagged("EXAMPLE/DRAW",
            String.format("createTextBox(Point) => %s : not cached",
                "/system/fonts/" + textSettingInfo2.getTextFont()), new Object[0]);
      } else {
        typeface = (Typeface) FontFamilySpan.typefaceCache.get(textSettingInfo2.getTextFont());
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
        DebugLog.debug("CanvasView drawStrokeObject(StrokeInfo) InterruptedException");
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

    BaseObjectSprite pSpr = createStrokeSprite(strokeInfo);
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

}

package com.samsung.sdraw;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import java.util.ArrayList;

public class CanvasView extends View implements TextBoxHost, TextBoxCallbacks {

	public enum ObjectType {
		None, Stroke, Image, Text
	};

	public interface InitializeFinishListener {
		public void onFinish();
	};

	public interface OnInitializeFinishListener {
		public void onFinish();
	};
	
	public interface OnSettingViewShowListener {
		public void onPenSettingViewShow(boolean show);
		public void onEraserSettingViewShow(boolean show);
		public void onTextSettingViewShow(boolean show);
		public void onFillingSettingViewShow(boolean show);
	};

	public interface OnDropperColorChangeListener {
		void onDropperColorChanged(int color);
	}

	public interface OnObjectListener {

		boolean onStrokeInserting(StrokeInfo strokeInfo);

		void onObjectInserted(ObjectInfo objectInfo, boolean bCanBeUndo, boolean bIncludeStroke);
		
		void onObjectInserted(ObjectInfo objectInfo, boolean bCanBeUndo, boolean bIncludeStroke, boolean bRedo);

		void onObjectDeleted(ObjectInfo objectInfo, boolean bCanBeUndo, boolean bIncludeStroke, boolean bRedo);
		
		void onObjectDeleted(ObjectInfo objectInfo, boolean bCanBeUndo, boolean bIncludeStroke, boolean bRedo, boolean bClear);

		void onObjectChanged(ObjectInfo objectInfo, boolean bCanBeUndo, boolean bIncludeStroke);

		void onObjectClearAll(boolean bCanBeUndo);

		void onObjectSelected(ObjectInfo objectInfo, boolean bSplit);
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

	private Context context;
	ModeContext modeContext;
	int currentMode;
	private Rect canvasRect;
	private int lastTextObjectId = -1;
	int previousMode = 1;
	PenSettingInfo penSettingInfo;
	private View.OnTouchListener selectedTextTouchListener;
	private HoverListenerHolder hoverDelegate;
	private Drawable backgroundDrawable;

	private ZoomPanController zoomController;
	private ResizeHandler resizeHandler;

	private int eraserMask;
	private int memoryReserve;
	private boolean isInitialized = false;
	boolean dropperActive = false;
	private boolean applyTransform = true;
	private RectF canvasBounds = new RectF(0, 0, 800, 480);
	private boolean isVisibleOnScreen = true;
	private boolean zoomEnabled = true;
	private boolean hasPendingSize = false;
	private int pendingWidth = 0;
	private int pendingHeight = 0;
	private boolean dropperMode = false;
	private boolean isHighlighted = false;
	private boolean dropperEnabled = true;
	private boolean isVisible = true;
	OnDropperColorChangeListener dropperColorChangeListener = null;
	private View dropperView;

	private android.view.View.OnHoverListener hoverListener = null;
	private int currentSubMode = ColorPalette.DEFAULT;
	private boolean dropperColorSet = false;
	boolean fillColorMode = false;
	InitializeFinishListener initializeFinishListener;
	OnInitializeFinishListener onInitializeFinishListener;
	OnObjectListener objectListener;
	OnLongPressListener longPressListener;
	
	OnSettingViewShowListener settingViewShowListener;
	
	private int alphaMin = 255;
	private int alphaMax = 255;

	private boolean bindSettings = true;
	
	private enum ResizeHandle {
		NONE, LEFT, TOP, RIGHT, BOTTOM, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
	};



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
			// A zero alphaMin or alphaMax is put back to 255 after panning.
			zoomController.clampTranslation(x, y);
			if (alphaMin == 0)
				alphaMin = 255;
			if (alphaMax == 0)
				alphaMax = 255;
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
			if (alphaMin == 0)
				alphaMin = 255;
			if (alphaMax == 0)
				alphaMax = 255;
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
			} else if (sprite instanceof BitmapSprite) {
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
			ArrayList<AbstractSprite> ss = modeContext.mStage.getSprites();
			// Only visible sprites match, and only the first match is deleted. Returning right
			// after deleteSprite keeps the for-each from going on over a list that may have
			// changed.
			for (AbstractSprite s : ss) {
				if (s.mObjectID == id && s.isVisible()) {
					// mode 3: object selection
					if (modeContext.getMode() == 3) {
						// The sprite leaves the selection before it is deleted.
						modeContext.getSelectMode().removeFromSelection(modeContext, s);
					}
					modeContext.mStage.deleteSprite(s, canBeUndo);
					if (modeContext.getMode() == 3) {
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
			modeContext.changeModeTo(3);
			modeContext.mEventBusManager.post(modeContext.mEventBusManager.new ModeChangedEvent(3));
			ret = target.getObjectInfo(false);
		}
		return ret;
	}

	public boolean selectObject(int id) {
		boolean success = false;
		if (modeContext != null) {
			ArrayList<AbstractSprite> ss = modeContext.mStage.getSprites();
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
					modeContext.changeModeTo(3);
					modeContext.mEventBusManager.post(modeContext.mEventBusManager.new ModeChangedEvent(3));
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
		if (isShowTextBox() && modeContext != null && modeContext.getMode() == 4) {
			modeContext.getTextMode().onFinishJob(modeContext);
		}
	}

	public int getDropperColor(float x, float y) {
		int color = sampleColorAt(x, y, modeContext, canvasRect);
		return color;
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
		setCanvasInteractive(dropperMode);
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
				&& modeContext.getMode() != 5) {
			previousMode = modeContext.getMode();
			changeModeTo(5);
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
			ArrayList<AbstractSprite> ss = modeContext.mStage.getSprites();
			for (AbstractSprite s : ss) {
				if (s instanceof TextSprite && s.mObjectID == textInfo.getID()) {
					// Fields left null in textInfo are filled from the sprite, so the caller's
					// object is changed even when nothing is modified.
					if (textInfo.rectf == null)
						textInfo.rectf = s.computeCenteredRect();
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
			ArrayList<AbstractSprite> ss = modeContext.mStage.getSprites();
			for (AbstractSprite s : ss) {
				if (s instanceof BitmapSprite
						&& s.mObjectID == imageInfo.getID()) {
					if (imageInfo.rectf == null) {
						imageInfo.rectf = ((BitmapSprite) s).computeCenteredRect();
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
						modeContext.mStage.modifyImageSprite((BitmapSprite) s,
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
			ArrayList<AbstractSprite> ss = modeContext.mStage.getSprites();
			for (AbstractSprite s : ss) {
				if (s.mObjectID == objInfo.getID()) {
					// This is set only when the info type fits the sprite type. Otherwise the loop
					// goes on to later sprites with the same ID.
					boolean sodad = false;
					if (s instanceof BaseObjectSprite) {
						if (objInfo instanceof StrokeInfo) {
							if (((StrokeInfo) objInfo).rectf == null) {
								((StrokeInfo) objInfo).rectf = s
										.computeCenteredRect();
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
										.computeCenteredRect();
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
									.computeCenteredRect());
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
		if (modeContext.getMode() == 1) {
			PenMode mode = (PenMode) modeContext.mMode;
			return (mode.mStroke != null);
		} else if (modeContext.getMode() == 4) {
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
		if (currentMode == 1
				|| currentMode == 2) {
			MotionEvent me = MotionEvent.obtain(initTimeStamp, curTimeStamp,
					actionType, pt.x, pt.y, pressure, 1, modifier, 0, 0, 0, 0);
			handleTouchEvent(me);
			me.recycle();

		} else if (currentMode == 7) {
			// Mode 7 switches to mode 2 for pen type 4 and to mode 1 for any type but 7, then
			// still dispatches the point.
			if (penSettingInfo.getPenType() != 7) {
				if (penSettingInfo.getPenType() == 4) {
					applyModeChange(2, false);
				} else {
					applyModeChange(1, false);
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


	/**
	 * Being static, this holder's hoverListener is its own field, not the view's field of the same
	 * name; the listener built here always forwards to whatever setHoverListener stored last.
	 */
	static class HoverListenerHolder {
		public HoverListenerHolder() {
			defaultHoverListener = new View.OnHoverListener() {
				@Override
				public boolean onHover(View v, MotionEvent event) {

					// With no listener set, the hover event is reported as not consumed.
					if (hoverListener != null) {
						return hoverListener.onHover(v, event);
					} else {
						return false;
					}
				}
			};
		}

		public void setHoverListener(View.OnHoverListener l) {
			hoverListener = l;
		}

		public View.OnHoverListener hoverListener;
		public View.OnHoverListener defaultHoverListener;
	}
}

package com.samsung.sdraw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;
import android.view.View;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Turns object descriptions (strokes, text, images, fills and groups) into sprites on the stage of
 * modeContext, and hosts the pen, text and filling settings that replaying them temporarily
 * changes.
 */
public class CanvasView extends View implements ResourceListener, CanvasListener {

	private static int[] handlePositionSwitchTable;
	PointerInput inputHandler;
	SettingProvider settingProvider;
	private Rect canvasRect;
	private SettingView settingView;
	ModeContext modeContext;
	private ZoomPanController zoomController;
	private int eraserMask;
	private int memoryReserve;
	private StrokeMode strokeMode;
	private int canvasOffset;
	private int backgroundColor;
	private Drawable backgroundDrawable;
	PenSettingInfo penSettingInfo;
	private SystemResourceMonitor.MainResource mainResource;
	private SystemResourceMonitor resourceMonitor;
	TextSettingInfo textSettingInfo2;
	FillingSettingInfo fillingSettingInfo;
	InitializeFinishListener initializeFinishListener;
	OnInitializeFinishListener onInitializeFinishListener;
	OnObjectListener objectListener;
	OutOfMemoryListener outOfMemoryListener;
	OnSettingViewShowListener settingViewShowListener;
	LinkedList<ObjectInfo> objectList;
	int previousMode = 1;
	private boolean isEditing = false;
	boolean isInitialized = false;
	private int defaultTextBoxWidth = 300;
	private int defaultTextBoxHeight = 200;
	private boolean customCanvasSize = false;
	private boolean attachPending = false;
	private boolean zoomEnabled = true;
	OnDropperColorChangeListener dropperColorChangeListener = null;
	private boolean isMenuOpen = false;
	private int blockingCounter = 0;
	private RectF selectBounds = null;
	private OnSelectChangeListener onSelectChangeListener = null;
	OnCanvasMatrixChangeListener matrixChangeListener = null;
	private PenPreset customPenBundle = null;
	private boolean firstLayout = true;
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
					DebugLog.log("CanvasView drawTextObject(TextInfo, boolean) InterruptedException");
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
				if (modeContext.getMode() != 3) {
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
						changeModeTo(4);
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
		showSelectBox(sprite);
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
					DebugLog.log("CanvasView drawGroupObject(GroupInfo, boolean) InterruptedException");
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
					if (modeContext.getMode() != 3) {
						previousMode = modeContext.getMode();
						modeContext.onFinishJob();
					}

					enterSpriteSelection(groupSprite);
					renderAndInvalidate(groupSprite);
				} else {
					RectF dirtyRegion = null;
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

			groupSprite.corners = GeometryUtils.rectToCorners(groupInfo.getRect());

			Matrix transformMatrix = GeometryUtils.rotationMatrix(groupSprite.corners, groupInfo.getAngle());
			groupSprite.rotatedFloats = GeometryUtils.cornersToPoints(groupSprite.corners);

			transformMatrix.mapPoints(groupSprite.rotatedFloats);

			groupSprite.corners = GeometryUtils.pointsToCorners(groupSprite.rotatedFloats);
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
			BaseObjectSprite strokeSprite = createStrokeSprite(strokeInfo);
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

	private BaseObjectSprite createStrokeSprite(StrokeInfo strokeInfo) {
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
			applyModeChange(2, false);
		} else if (strokeInfo.type == 7) {
			applyModeChange(1, true);
		} else {
			applyModeChange(1, false);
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

		BaseObjectSprite sprite;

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
			applyModeChange(1, true);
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

			if ((settingView != null) && (modeContext.getMode() != 4)) {
				settingView.closeView();
			}

			modeContext.mStage.addSprite(sprite, inFront);
		} else {
			int textLength = styledText.length();
			applyTextStyles(textInfo, styledText, textLength);
			styledText.setSpan(textInfo.alignment, 0, textLength, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

			sprite.setupLayout(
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

	private BitmapSprite createImageSprite(ImageInfo imageInfo, boolean expandCanvas) {
		BitmapSprite sprite = null;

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
				BitmapUtils.recycleBitmap(imageInfo.img);
				imageInfo.img = scaledImg;
			} catch (OutOfMemoryError e) {
				handleOutOfMemory();
				BitmapUtils.recycleBitmap(imageInfo.img);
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
			BitmapUtils.recycleBitmap(imageInfo.img);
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

	private FillColorTool createFillSprite(FillColorInfo fillColorInfo) {
		// Alpha is forced to opaque, so 0x00123456 becomes 0xFF123456.
		int color = 0xFF000000 | (0xFFFFFF & fillColorInfo.color);
		FillColorTool sprite = modeContext.mFactory.createFill(modeContext, fillColorInfo.x, fillColorInfo.y, color,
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
	private boolean applyStrokeTransform(StrokeInfo strokeInfo, BaseObjectSprite strokeSprite) {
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
}

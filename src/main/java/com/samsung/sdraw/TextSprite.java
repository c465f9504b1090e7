/*
 * Holds styled editable text with a DynamicLayout and draws it by rendering the layout into a
 * temporary bitmap, then warping that bitmap onto the target canvas through a one-cell mesh built
 * from the sprite's four corner points. Either setTextInRect or setTextAtPoint must run first,
 * because they create the paints, corners and Data that the getters and draw dereference. The
 * style getters read only the spans covering the start of the text. getObjectInfo packs those
 * values into a TextInfo.
 */
package com.samsung.sdraw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.DynamicLayout;
import android.text.Editable;
import android.text.Layout;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

class TextSprite extends AbstractSprite {
	private TextPaint textPaint;
	private Paint strokePaint;
	private Data data;
	private Context context;
	public PointF position;

	public TextSprite(Context context) {
		this.context = context;
		position = new PointF();
	}

	public int getTextColor() {
		Editable editable = data.mText;
		// Only spans in the leading run, up to the first boundary of this span type, are fetched.
		// When several overlap there, the first returned wins.
		ForegroundColorSpan[] spans = (ForegroundColorSpan[]) editable
				.getSpans(0, editable.nextSpanTransition(0, editable.length(),
						ForegroundColorSpan.class),
						ForegroundColorSpan.class);

		return (spans.length > 0) ? spans[0].getForegroundColor()
				: Setting.DEFAULT_TEXT_COLOR;
	}

	public Layout getLayout() {
		return data.mLayout;
	}

	public int getTextSize() {
		Editable editable = data.mText;
		AbsoluteSizeSpan[] spans = (AbsoluteSizeSpan[]) editable.getSpans(0,
				editable.nextSpanTransition(0, editable.length(),
						AbsoluteSizeSpan.class), AbsoluteSizeSpan.class);

		// The span size is divided by 4, so a span of 48 reports 12. Text without a size span
		// reports 10.
		return (spans.length > 0) ? spans[0].getSize() / 4 : 10;
	}

	// Style flags: 1 = bold, 2 = italic, 4 = underline
	public int getTextStyle() {
		Editable editable = data.mText;
		StyleSpan[] spans = (StyleSpan[]) editable.getSpans(0, editable
				.nextSpanTransition(0, editable.length(), StyleSpan.class),
				StyleSpan.class);
		int style = 0;
		// Styles are compared for equality, so a span whose style is Typeface.BOLD_ITALIC sets
		// neither bit.
		for (int index = 0; index < spans.length; index++) {
			if (spans[index].getStyle() == Typeface.BOLD)
				style |= 1;
			if (spans[index].getStyle() == Typeface.ITALIC)
				style |= 2;
		}
		UnderlineSpan[] us_spans = (UnderlineSpan[]) editable.getSpans(0,
				editable.nextSpanTransition(0, editable.length(),
						UnderlineSpan.class), UnderlineSpan.class);
		if (us_spans.length > 0) {
			style |= 4;
		}
		return style;
	}

	public Layout.Alignment getAlignment() {
		return data.mLayout.getAlignment();
	}

	public String getFontFamily() {

		Editable editable = data.mText;
		FontFamilySpan[] spans = (FontFamilySpan[]) editable.getSpans(0,
				editable.nextSpanTransition(0, editable.length(),
						FontFamilySpan.class), FontFamilySpan.class);

		return (spans.length > 0) ? spans[0].getFamily() : Setting.DEFAULT_TEXT_FONT;
	}

	public Editable getText() {
		return data.mText;
	}

	private void initPaints() {

		textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.measureText("H");
		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setDither(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setFilterBitmap(true);
	}

	private void setupLayout(Editable editable, int width, int height,
			Layout.Alignment alignment) {
		if (width == -1) {
			width = (int) DynamicLayout.getDesiredWidth(editable, textPaint);
		}
		// Any negative width, including the -1 handled above, falls back to the width the text
		// needs without wrapping.
		if (width < 0) {
			width = (int) DynamicLayout.getDesiredWidth(editable, textPaint);
		}
		// Each call replaces data, dropping the previous layout. bounds2 spans the layout size in
		// local coordinates.
		data = new Data();
		data.mText = editable;
		data.mLayout = new DynamicLayout(editable, textPaint, width, alignment,
				1.0f, 0.0f, false);
		bounds2 = new RectF(0, 0, width, height);
		computeBounds();
	}

	public void setTextInRect(Editable text, float x, float y, int width,
			int height, Layout.Alignment alignment) {
		// Unlike setTextAtPoint, this always resets the position and corners. width and height are
		// sizes, added to x and y to get the far edges.
		position = new PointF(x, y);
		RectF rect = new RectF(x, y, width + x, height + y);
		points = rectToPoints(rect);
		meshVertices = pointsToFloats(points);
		initPaints();
		setupLayout(text, width, height, alignment);
	}

	public void setTextAtPoint(Editable text, PointF position, int width,
			int height, Layout.Alignment alignment) {
		initPaints();
		// The measured width is needed before the corner rectangle is built from it.
		if (width == -1) {
			width = (int) DynamicLayout.getDesiredWidth(text, textPaint);
		}
		// Callers place and un-rotate an existing sprite with moveTo/rotateBy, so only a sprite
		// without corners gets them here.
		if (points == null) {
			this.position = new PointF(position);
			points = rectToPoints(new RectF(position.x, position.y, width + position.x,
					height + position.y));
			meshVertices = pointsToFloats(points);
		}
		setupLayout(text, width, height, alignment);
	}

	@Override
	public synchronized void draw(Canvas cav, RectF rect) {

		// The layout is rebuilt on every draw, so wrapping follows the sprite's current width
		// after a resize.
		data.mLayout = new DynamicLayout(data.mText, textPaint,
				(int) getWidth(), getAlignment(), 1.0f, 0.0f, false);
		Canvas canvas = new Canvas();
		// Each side is clamped to at least 1, since createBitmap rejects zero or negative sizes.
		Bitmap bitmap = Bitmap.createBitmap((int) getWidth() <=0 ? 1 : (int) getWidth(),
				(int) getHeight() <=0 ? 1 : (int) getHeight(), Bitmap.Config.ARGB_8888);
		canvas.setBitmap(bitmap);
		data.mLayout.draw(canvas);
		meshVertices = pointsToFloats(points);
		// With a 1 by 1 mesh, the eight floats are four vertices in row order: top-left,
		// top-right, bottom-left, bottom-right. This lets the corners rotate or skew the text.
		cav.drawBitmapMesh(bitmap, 1, 1, meshVertices, 0, null, 0, strokePaint);
		BitmapRecycler.recycle(bitmap);
	}

	@Override
	public void dispose() {
		data.mLayout = null;
		if (data.mText!= null) {
			// The Editable is cleared in place, which also empties it for any holder that got it
			// from getText.
			data.mText.clear();
			data.mText = null;
		}
	}

	TextInfo createTextInfo(boolean includingFile_) {
		TextInfo object = new TextInfo(getTextColor(), getTextSize(), getText()
				.toString(), computeRect(), getTextStyle(), getAlignment(),
				getFontFamily());

		object.setID(mObjectID);
		return object;
	}

	@Override
	public ObjectInfo getObjectInfo(boolean includingFile) {
		return createTextInfo(includingFile);
	}

	public void adjustBottom(float oldPosition, float newPosition) {
		if (oldPosition != newPosition) {
			// newPosition acts as the new height. For a top of 100 and a bottom of 150, a
			// newPosition of 80 gives 150 + (80 - 50) = 180. oldPosition only gates the change.
			points[2].y = points[2].y + (newPosition - (points[2].y - points[0].y));
			points[3].y = points[3].y + (newPosition - (points[3].y - points[1].y));
			meshVertices = pointsToFloats(points);
		}
	}

	public void adjustRight(float oldPosition, float newPosition) {
		if (oldPosition != newPosition) {
			// newPosition acts as the new width. For a left of 20 and a right of 120, a
			// newPosition of 60 gives 120 + (60 - 100) = 80.
			points[1].x = points[1].x + (newPosition - (points[1].x - points[0].x));
			points[3].x = points[3].x + (newPosition - (points[3].x - points[2].x));
			meshVertices = pointsToFloats(points);
		}
	}
	
	@Override
	public synchronized Bitmap createOffscreen(Rect r, Bitmap offscreen, boolean cropRequested) throws OutOfMemoryError {
		if(offscreen == null) {
			offscreen = Bitmap.createBitmap(r.width() <= 0 ? 1 : r.width(), r.height() <= 0 ? 1 :r.height(), Bitmap.Config.ARGB_8888);
		}
		
		Canvas canvas = new Canvas(offscreen);
		canvas.save();
		// Shifts the drawing so that the point at r's top-left lands at the bitmap origin.
		canvas.translate(-r.left, -r.top);
		RectF rr = new RectF(r);

		// A crop draws the bare layout at its own origin, without the mesh warp. Otherwise the
		// full transformed draw is used.
		if(cropRequested) {
			data.mLayout.draw(canvas);
		} else {
			draw(canvas, rr);
		}
		
		canvas.restore();

	
		return offscreen;
	}

	/**
	 * Pairs the text with the DynamicLayout built over it, so the layout tracks edits to that
	 * Editable.
	 */
	public static class Data {
		public Editable mText;
		public DynamicLayout mLayout;
	}

}

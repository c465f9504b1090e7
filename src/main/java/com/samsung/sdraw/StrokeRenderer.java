/*
 * Turns a stroke's sample points into a filled outline path while the stroke is being drawn, and
 * paints it with the sprite's paint plus an effect painter. Each buildSegment or updateIncremental
 * call rebuilds currentPath from one index onward by walking the samples' left edges forward and
 * their right edges back. It then adds that piece to drawnPath and grows the dirty bounds it
 * returns. The caller runs init first, then index 0, then later indices, and -1 to finish, with
 * lastSample linking each piece to the next. While drawing, draw paints only the newest piece;
 * afterwards it paints the whole drawnPath inside the clip.
 */
package com.samsung.sdraw;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.samsung.sdraw.StrokeSprite.Type;

import java.util.Vector;

/**
 * A Renderer renders strokes in canvas.
 * 
 *         1. init the renderer with a StrokeSprite object 2. calls buildSegment
 *         to add new (segmented) vertices dynamically, and buildSegment with
 *         -1 to finish the stroke 3. calls draw to render dynamic object onto
 *         canvas
 * 
 */
class StrokeRenderer implements SpriteDrawer {
	private StrokeSprite sprite;
	private Paint paint;
	private Vector<PathPoint> points;
	private Vector<SamplePoint> samples;
	/**
	 * Start indices of segments joined to the previous one. buildSegment replays joins over them
	 * when a stroke starts again at index 0, and clears them on finish.
	 */
	private Vector<Integer> pendingIndices;

	private Path currentPath, drawnPath;
	/**
	 * bounds holds the latest dirty area. lastBounds is the previous effect area, merged in so
	 * that area is repainted too.
	 */
	private RectF bounds, lastBounds;
	private SamplePoint lastSample;

	private JoinPainter joinPainter;
	private EffectPainter effectPainter;
	private CapPainter capPainter;

	private static final Paint selectionPaint = new Paint() {
		{
			setAntiAlias(true);
			setStyle(Style.STROKE);
			setColor(Color.BLACK);
			setStrokeWidth(2.0f);
			// Black dashes of 2 pixels on and 3 off, used to outline a selected eraser stroke.
			setPathEffect(new DashPathEffect(new float[] { 2, 3 }, 1));
		}
	};

	/**
	 * initializes the renderer with a stroke sprite
	 * 
	 * @param sprite
	 *            stroke sprite object
	 */
	@Override
	public void init(StrokeSprite sprite) {
		this.sprite = sprite;
		paint = sprite.getPaint();
		points = sprite.getPathPoints();
		samples = sprite.getSamples();
		pendingIndices = new Vector<Integer>();

		currentPath = new Path();
		drawnPath = new Path();
		bounds = new RectF();
		initJoinAndCap();
		initEffect();
	}

	/**
	 * ROUND joins get a round painter and any other join a bevel painter. Only ROUND and SQUARE
	 * caps get a painter; any other cap leaves it null and the stroke ends flat.
	 */
	private void initJoinAndCap() {
		Join join = paint.getStrokeJoin();

		if (join == Join.ROUND) {
			joinPainter = new RoundJoinPainter();
		} else {
			joinPainter = new BevelJoinPainter();
		}

		Cap cap = paint.getStrokeCap();
		if (cap == Cap.ROUND) {
			capPainter = new RoundCapPainter();
		} else if (cap == Cap.SQUARE) {
			capPainter = new SquareCapPainter();
		}
	}

	/**
	 * With no cap painter, the start gets a flat line from the right edge point to the left one
	 * and the end gets nothing.
	 */
	private void drawStrokeCap(SamplePoint sample, boolean start) {
		if (capPainter != null) {
			capPainter.drawCap(sprite, currentPath, sample);
		} else if (start) {
			currentPath.moveTo(sample.rightX, sample.rightY);
			currentPath.lineTo(sample.leftX, sample.leftY);
		}
	}

	private void initEffect() {
		switch (sprite.getType()) {
		// Hightlighter strokes get the highlighter effect; every other type gets the default one.
		case Hightlighter:
			effectPainter = new HighlighterEffectPainter();
			break;
		default:
			effectPainter = new DefaultEffectPainter();
			break;
		}

		effectPainter.init(sprite);
		lastBounds = new RectF();
	}

	/**
	 * add part of shape
	 * 
	 * @param from
	 *            start index of vertices list, 0 to begin and -1 to finish
	 * @param segmented
	 *            whether a join is drawn to the previous segment
	 */
	public RectF updateIncremental(int from, boolean segmented) {
		// Differs from buildSegment in three ways: it records indices only for joined segments, it
		// does not replay joins at index 0, and it never clears the recorded indices.
		if (currentPath == null || drawnPath == null || samples.isEmpty())
			return new RectF();

		RectF updatedBounds = new RectF();
		currentPath.reset();

		if (from == 0) {
			PathPoint firstPoint = points.firstElement();
			if (points.size() >= 2) {
				updatedBounds = effectPainter.getDirtyBounds(true);
				effectPainter.setStarted(true);
			}

			drawnPath.moveTo(firstPoint.x, firstPoint.y);
			drawStrokeCap(samples.firstElement(), true);
		} else if (from == -1) {
			if (!samples.isEmpty()) {
				drawStrokeCap(samples.lastElement(), false);
				updatedBounds = effectPainter.getDirtyBounds(false);
			}

		} else {
			if (segmented) {
				pendingIndices.add(from);
				joinPainter.drawJoin(sprite, from, currentPath, lastSample);
			} else {
				currentPath.moveTo(lastSample.rightX, lastSample.rightY);
				currentPath.lineTo(lastSample.leftX, lastSample.leftY);
			}
		}

		if (from != -1) {

			int size = samples.size();

			// first draw
			if (size == 1) {
				currentPath.close();
				drawnPath.addPath(currentPath);
				lastSample = new SamplePoint(samples.firstElement());
				return new RectF();
			}

			SamplePoint lastDrawn = null;
			for (int i = from; i < size; i++) {
				SamplePoint p = samples.get(i);
				lastDrawn = p;
				currentPath.lineTo(p.leftX, p.leftY);
			}

			if (lastDrawn != null) {
				if (lastSample != null) {
					lastSample = null;
				}

				lastSample = new SamplePoint(lastDrawn);
			}
			for (int i = size - 1; i >= from; i--) {
				SamplePoint p = samples.get(i);
				currentPath.lineTo(p.rightX, p.rightY);
			}
			currentPath.close();
		}

		drawnPath.addPath(currentPath);

		updateBounds();
		if (from == -1) {
			currentPath.reset();
		}

		if (!updatedBounds.isEmpty()) {
			bounds.union(updatedBounds);
			bounds.union(lastBounds);
			sprite.getBounds().union(updatedBounds);
			lastBounds = updatedBounds;
		}

		if (sprite.getType() == Type.Blur || sprite.getType() == Type.Emboss) {
			return sprite.getBounds();
		}
		return bounds;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.samsung.sdraw.SpriteDrawer#buildSegment(int, boolean)
	 */
	@Override
	public RectF buildSegment(int from, boolean segmented) {
		if (currentPath == null || drawnPath == null || samples.isEmpty())
			return new RectF();

		RectF updatedBounds = new RectF();
		currentPath.reset();

		if (from == 0) {
			PathPoint firstPoint = points.firstElement();
			if (points.size() >= 2) {
				updatedBounds = effectPainter.getDirtyBounds(true);
				effectPainter.setStarted(true);
			}

			drawnPath.moveTo(firstPoint.x, firstPoint.y);
			drawStrokeCap(samples.firstElement(), true);

		} else if (from == -1) {
			if (!samples.isEmpty()) {
				drawStrokeCap(samples.lastElement(), false);
				updatedBounds = effectPainter.getDirtyBounds(false);
			}

		} else {
			// Every middle segment's index is recorded, joined or not.
			pendingIndices.add(from);

			if (segmented) {
				joinPainter.drawJoin(sprite, from, currentPath, lastSample);
			} else {
				// Without a join, the new piece starts with a straight line across the previous
				// last sample, from its right edge to its left.
				currentPath.moveTo(lastSample.rightX, lastSample.rightY);
				currentPath.lineTo(lastSample.leftX, lastSample.leftY);
			}
		}

		if (from != -1) {

			// A single sample gives only the start cap: the cap is closed and stored, and no dirty
			// area is reported yet.
			int size = samples.size();

			// first draw
			if (size == 1) {
				currentPath.close();
				drawnPath.addPath(currentPath);
				lastSample = new SamplePoint(samples.firstElement());
				return new RectF();
			}

			SamplePoint lastDrawn = null;
			// The outline runs forward along the left edges and back along the right edges, then
			// closes; e.g. from 2 with 5 samples it visits left 2, 3, 4 and then right 4, 3, 2.
			for (int i = from; i < size; i++) {
				SamplePoint p = samples.get(i);
				lastDrawn = p;
				currentPath.lineTo(p.leftX, p.leftY);
			}

			if (lastDrawn != null) {
				if (lastSample != null) {
					lastSample = null;
				}

				// lastSample keeps the newest sample. It starts the next join or cross line, and
				// draw paints the round-join circle at it.
				lastSample = new SamplePoint(lastDrawn);
			}
			for (int i = size - 1; i >= from; i--) {
				SamplePoint p = samples.get(i);
				currentPath.lineTo(p.rightX, p.rightY);
			}
			currentPath.close();
		}

		if (from == 0) {
			// Joins recorded earlier are drawn again into the new path, with no previous sample
			// passed.
			for (int index : pendingIndices) {
				joinPainter.drawJoin(sprite, index, currentPath, null);
			}

		}

		drawnPath.addPath(currentPath);

		updateBounds();
		// Once the bounds include the end cap, currentPath is emptied so draw no longer paints the
		// last piece.
		if (from == -1) {
			currentPath.reset();
			pendingIndices.clear();
			pendingIndices.setSize(0);
			pendingIndices.trimToSize();
		}

		// Effect areas are merged into both the returned bounds and the sprite's bounds.
		if (!updatedBounds.isEmpty()) {
			bounds.union(updatedBounds);
			bounds.union(lastBounds);
			sprite.getBounds().union(updatedBounds);
			lastBounds = updatedBounds;
		}

		// Blur and Emboss return the sprite's whole accumulated bounds rather than just the new
		// piece.
		if (sprite.getType() == Type.Blur || sprite.getType() == Type.Emboss) {
			return sprite.getBounds();
		}
		return bounds;
	}

	/**
	 * draw shape onto canvas, limits in clipRect
	 * 
	 * @param c
	 *            canvas which draw to
	 * @param clipRect
	 *            clip rect
	 */
	@Override
	public void draw(Canvas c, RectF clipRect) {
		if (currentPath == null || drawnPath == null || paint == null) {
			return;
		}

		c.save();
		// While drawing, a circle of the sample's radius is painted at the newest sample for round
		// joins, and the effect painter draws only when the path holds exactly four points.
		if (sprite.isDrawing() && !sprite.isFinished()) {
			if (paint.getStrokeJoin() == Join.ROUND && lastSample != null) {
				c.drawCircle(lastSample.x, lastSample.y, lastSample.radius, paint);
			}

			if (points.size() == 4) {
				effectPainter.draw(c);
			}

			c.drawPath(currentPath, paint);
		} else {
			// When the stroke is finished or not drawing, the full path is painted inside the clip
			// and lastSample is dropped.
			c.clipRect(new RectF(clipRect));
			effectPainter.draw(c);

			if (sprite.isSelected() && sprite.getType() == Type.Eraser) {
				c.drawPath(drawnPath, selectionPaint);
			}

			c.drawPath(drawnPath, paint);
			if (lastSample != null) {
				lastSample = null;
			}
		}
		c.restore();

	}

	/**
	 * Sets bounds to the new piece's extent grown by the stroke width (doubled for Eraser) and
	 * adds an integer rect one pixel larger to the sprite bounds. For example, a path at (10, 10,
	 * 20, 20) with width 4 gives (6, 6, 24, 24), and the sprite bounds grow to include (5, 5, 25,
	 * 25). An empty piece leaves bounds as it was.
	 */
	private RectF updateBounds() {
		RectF rect = new RectF();
		float sprite_stroke = 0.0f;

		if (sprite.getType() == Type.Eraser) {
			sprite_stroke = paint.getStrokeWidth() * 2.0f;
		} else {
			sprite_stroke = paint.getStrokeWidth();
		}

		currentPath.computeBounds(rect, false);
		if (!rect.isEmpty()) {
			bounds.set(rect.left, rect.top, rect.right, rect.bottom);
			bounds.sort();
			bounds.inset(-sprite_stroke, -sprite_stroke);

			Rect bb = new Rect((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom);
			bb.inset(-1, -1);
			sprite.getBounds().union(new RectF(bb));
			return bounds;
		}

		return bounds;
	}

	@Override
	public void reset() {
		if (currentPath == null || drawnPath == null) {
			return;
		}

		// Both paths are emptied and replaced, while bounds and pendingIndices keep their values.
		drawnPath.reset();
		drawnPath = new Path();
		currentPath.reset();
		currentPath = new Path();
		if (lastSample != null) {
			lastSample = null;
		}
	}

}

/*
 * Keeps the drawing view up to date in one of two ways: by posting view invalidations directly,
 * or, while the thread group runs outside blocking mode, by rendering the current mode into an
 * offscreen bitmap and queuing the changed rectangles. invalidateRect draws into that bitmap and
 * adds a dirty rectangle. process later takes one rectangle off the queue and posts it to the
 * view. onDraw2 then copies the bitmap onto the view canvas, or draws the mode straight onto it
 * when no bitmap exists. The bitmap is shared by these callers and guarded by a spin lock on
 * bitmapLocked, which cleanUp also takes before recycling it.
 */
package com.samsung.sdraw;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Screen UI Updater
 */
class ScreenUpdater implements SystemThreadUnit {

	/**
	 * refer to AbstractModeContext
	 */
	private AbstractModeContext context;
	private Bitmap bitmap;
	private Canvas bitmapCanvas;
	/**
	 * ready gates direct drawing in onDraw2. bitmapLocked is true when the bitmap is free and
	 * false while a caller holds it.
	 */
	private AtomicBoolean ready, bitmapLocked;
	/**
	 * Rectangles already rendered into the bitmap, waiting for process to post them to the view.
	 */
	private ConcurrentLinkedQueue<Rect> dirtyRects;
	private Paint clearPaint;

	public ScreenUpdater(AbstractModeContext context) {
		this.context = context;
		ready = new AtomicBoolean(true);
		dirtyRects = new ConcurrentLinkedQueue<Rect>();
		clearPaint = new Paint();
		clearPaint.setColor(Color.TRANSPARENT);
		clearPaint.setStyle(Style.FILL);
		// CLEAR mode makes any rectangle drawn with this paint erase its pixels to transparent,
		// which drawMode uses to wipe an area before repainting it.
		clearPaint.setXfermode(new PorterDuffXfermode(Mode.CLEAR));
		bitmapLocked = new AtomicBoolean(true);
	}

	/**
	 * set readiness for canvas invalidation.
	 * 
	 * @param b
	 *            flag for readiness
	 */
	public void setReady(boolean b) {
		ready.set(b);
	}

	/**
	 * draws the current mode onto the given canvas.
	 */
	public void onDraw2(Canvas canvas) {
		if(context.mMode == null) {
			return;
		}
		if(bitmap != null && !bitmap.isRecycled()) {
			lockBitmap();
			if (bitmap != null && !bitmap.isRecycled())
				canvas.drawBitmap(bitmap, 0, 0, null);
			unlockBitmap();
		}
		else {
			try {
				// With no bitmap to copy, waits until setReady(true) and then draws the mode
				// directly.
				while (!ready.get()) {
					Thread.sleep(1);
				}
			} catch (InterruptedException e) {
				Log2.log("ScreenUpdater onDraw(Canvas) InterruptedException");
			}
			drawMode(canvas, null, context.totalMatrix);			
		}
	}

	private void lockBitmap() {
		try {
			// Spins until it flips the flag from true (free) to false (held), so only one caller
			// owns the bitmap at a time.
			while (!bitmapLocked.compareAndSet(true, false)) {
				Thread.sleep(1);
			}
		} catch (InterruptedException e) {
			Log2.log("ScreenUpdater lock() InterruptedException");
		}
		bitmapLocked.set(false);
	}

	private void unlockBitmap() {
		bitmapLocked.set(true);
	}

	public void invalidate() {
		if (!context.mThreadGroup.isRunning() || context.mSetting.isBlockingMode()) {
			context.mView.postInvalidate();
		} else {
			invalidateRect(new RectF(context.mSetting.getReadOnlyScreenRect()));
		}
	}

	public void invalidateRect(RectF rect) {
		// Float edges are truncated, the rectangle is grown by one pixel, then it is moved into
		// view coordinates; e.g. (10.7, 20.2, 30.9, 40.5) becomes (9, 19, 31, 41), and with a
		// canvas rect starting at (5, 8) it becomes (14, 27, 36, 49).
		Rect r = new Rect((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
		r.inset(-1, -1);
		Rect canvasRect = context.mSetting.getReadOnlyCanvasRect();
		r.offset(canvasRect.left, canvasRect.top);

		if (!context.mSetting.isBlockingMode() && context.mThreadGroup.isRunning()) {
			// When no bitmap could be allocated the drawing is skipped, but the rectangle is still
			// queued.
			Canvas canvas = prepareCanvas();
			if(canvas != null) {
				lockBitmap();
				drawMode(canvas, r, context.totalMatrix);
				unlockBitmap();
			}
			dirtyRects.add(r);
		} else if(context.isBUpdateScreen()){
			context.mView.postInvalidate(r.left, r.top, r.right, r.bottom);
		}
	}

	@Override
	public void process() {
		// At most one queued rectangle is posted per call.
		Rect rect = dirtyRects.poll();
		if (rect != null && context.isBUpdateScreen()) {
			context.mView.postInvalidate(rect.left, rect.top, rect.right, rect.bottom);
		}
	}

	@Override
	public void cleanUp() {
		dirtyRects.clear();
		lockBitmap();
		BitmapRecycler.recycle(bitmap);
		bitmap = null;
		unlockBitmap();
	}

	private Canvas prepareCanvas() {
		Rect screenRect = context.mSetting.getReadOnlyScreenRect();
		// Reallocates only when the screen outgrows the bitmap, so a smaller screen keeps reusing
		// the larger bitmap. On OutOfMemoryError both the bitmap and its canvas become null.
		if (bitmap == null || screenRect.width() > bitmap.getWidth() || screenRect.height() > bitmap.getHeight()) {
			lockBitmap();
			BitmapRecycler.recycle(bitmap);
			try {
				bitmap = Bitmap.createBitmap(screenRect.width(), screenRect.height(), Config.ARGB_8888);
				bitmapCanvas = new Canvas(bitmap);
			} catch (OutOfMemoryError e) {
				BitmapRecycler.recycle(bitmap);
				bitmap = null;
				bitmapCanvas = null;
			}
			unlockBitmap();
		}
		return bitmapCanvas;
	}

	private void drawMode(Canvas canvas, Rect invalRect, Matrix totalMatrix) {
		canvas.save();

		// The dirty area is erased first and then clipped, so the mode repaints only that area
		// over a transparent background. An identity matrix is not concatenated.
		if (invalRect != null) {
			canvas.drawRect(invalRect, clearPaint);
			canvas.clipRect(invalRect);
		}
		if (!totalMatrix.equals(AbstractModeContext.IDENTITY_MATRIX))
			canvas.concat(totalMatrix);
		context.mMode.onDraw(context, canvas);
		canvas.restore();
	}

}

package com.samsung.sdraw;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

/**
 * Zoom and pan of a canvas: a base matrix, then a zoom level and a translation, clamped to the
 * canvas when asked. Two-finger touches pinch-zoom around their centre and pan with it. Every
 * change goes to the mode context's matrix and is announced as a matrix change.
 */
class ZoomPanController {
    final Matrix baseMatrix = new Matrix();
    /** While set, touches go to forwardedView instead of zooming. */
    boolean forwardTouch;
    View forwardedView;
    private ModeContext context;
    private final Rect drawingRect = new Rect();
    private final Rect viewRect = new Rect();
    private float scale = 1f, minScale = 0.5f, maxScale = 4f;
    private float transX, transY;
    private boolean scalingEnabled = true, translatingEnabled = true, clampToBounds = true;
    private boolean pinching;
    private float startDistance, startScale, lastFocusX, lastFocusY;

    ZoomPanController(Context context, Rect drawingRect, Rect viewRect) {
        if (drawingRect != null) {
            this.drawingRect.set(drawingRect);
        }
        if (viewRect != null) {
            this.viewRect.set(viewRect);
        }
    }

    void setContext(ModeContext context) {
        this.context = context;
    }

    float getScale() {
        float[] v = new float[9];
        baseMatrix.getValues(v);
        return v[Matrix.MSCALE_X] * scale;
    }

    float getZoomLevel() {
        return scale;
    }

    float getPanX() {
        return transX;
    }

    float getPanY() {
        return transY;
    }

    float getTranslateX() {
        return transX;
    }

    float getTranslateY() {
        return transY;
    }

    boolean isPinching() {
        return pinching;
    }

    void setMinScale(float min) {
        minScale = min;
    }

    void setMaxScale(float max) {
        maxScale = max;
    }

    void setScalingEnabled(boolean enabled) {
        scalingEnabled = enabled;
    }

    void setTranslatingEnabled(boolean enabled) {
        translatingEnabled = enabled;
    }

    void setClampToBounds(boolean clamp) {
        clampToBounds = clamp;
        apply();
    }

    void setDrawingRect(Rect rect) {
        drawingRect.set(rect);
    }

    void setViewRect(Rect rect) {
        viewRect.set(rect);
    }

    void setViewBounds(Rect rect) {
        viewRect.set(rect);
        drawingRect.set(rect);
    }

    void onLayout(boolean changed, int left, int top, int right, int bottom) {
        viewRect.set(0, 0, right - left, bottom - top);
        apply();
    }

    void zoomTo(float level) {
        zoomTo(level, viewRect.width() / 2f, viewRect.height() / 2f);
    }

    /** Zooms to the level keeping the scene point under (focusX, focusY) in place. */
    void zoomTo(float level, float focusX, float focusY) {
        if (!scalingEnabled) {
            return;
        }
        float newScale = Math.max(minScale, Math.min(maxScale, level));
        float ratio = newScale / scale;
        transX = focusX - (focusX - transX) * ratio;
        transY = focusY - (focusY - transY) * ratio;
        scale = newScale;
        apply();
    }

    void zoomTo(int level, int focusX, int focusY) {
        zoomTo((float) level, (float) focusX, (float) focusY);
    }

    void setScaleCentered(float level) {
        zoomTo(level);
    }

    /** Pans so that the view shows the canvas from (x, y). */
    void panTo(float x, float y) {
        if (!translatingEnabled) {
            return;
        }
        transX = -x;
        transY = -y;
        apply();
    }

    void panBy(float dx, float dy) {
        if (!translatingEnabled) {
            return;
        }
        transX -= dx;
        transY -= dy;
        apply();
    }

    void scrollBy(float dx, float dy) {
        panBy(dx, dy);
    }

    void clampTranslation(float x, float y) {
        boolean clamp = clampToBounds;
        clampToBounds = true;
        panTo(x, y);
        clampToBounds = clamp;
    }

    private void clamp() {
        float s = getScale();
        float contentW = drawingRect.width() * s, contentH = drawingRect.height() * s;
        float minX = Math.min(0, viewRect.width() - contentW), minY = Math.min(0, viewRect.height() - contentH);
        transX = Math.max(minX, Math.min(0, transX));
        transY = Math.max(minY, Math.min(0, transY));
    }

    private void apply() {
        if (clampToBounds && viewRect.width() > 0 && drawingRect.width() > 0) {
            clamp();
        }
        if (context == null) {
            return;
        }
        Matrix m = new Matrix(baseMatrix);
        m.postScale(scale, scale);
        m.postTranslate(transX, transY);
        context.applyMatrix(m);
        context.invalidate();
        if (context.mEventBusManager != null) {
            context.mEventBusManager.post(context.mEventBusManager.new OnMatrixChanged(new Matrix(m)));
        }
    }

    /** Two-finger pinch and pan; a finished gesture is announced as the end of a matrix change. */
    boolean onTouch2(CanvasView view, MotionEvent event) {
        if (forwardTouch && forwardedView != null) {
            return forwardedView.dispatchTouchEvent(event);
        }
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_POINTER_DOWN:
            if (event.getPointerCount() == 2) {
                startDistance = distance(event);
                startScale = scale;
                lastFocusX = (event.getX(0) + event.getX(1)) / 2f;
                lastFocusY = (event.getY(0) + event.getY(1)) / 2f;
                pinching = true;
            }
            return true;
        case MotionEvent.ACTION_MOVE:
            if (pinching && event.getPointerCount() >= 2) {
                float fx = (event.getX(0) + event.getX(1)) / 2f;
                float fy = (event.getY(0) + event.getY(1)) / 2f;
                if (translatingEnabled) {
                    transX += fx - lastFocusX;
                    transY += fy - lastFocusY;
                }
                lastFocusX = fx;
                lastFocusY = fy;
                float d = distance(event);
                if (startDistance > 0 && scalingEnabled) {
                    zoomTo(startScale * d / startDistance, fx, fy);
                } else {
                    apply();
                }
            }
            return true;
        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (pinching) {
                pinching = false;
                if (context != null && context.mEventBusManager != null) {
                    context.mEventBusManager.post(context.mEventBusManager.new OnMatrixChangeEnd());
                }
            }
            return true;
        default:
            return true;
        }
    }

    private static float distance(MotionEvent e) {
        return (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
    }
}

package com.samsung.sdraw;

import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * Conversions between corner points, float arrays and rectangles, and the rotation and resize
 * matrices of a sprite's four corners (top-left, top-right, bottom-left, bottom-right).
 */
final class GeometryUtil {
    private static final float EPSILON = 0.5f;

    private GeometryUtil() {
    }

    static float[] toFloatArray(PointF[] points) {
        float[] out = new float[points.length * 2];
        for (int i = 0; i < points.length; i++) {
            out[i * 2] = points[i].x;
            out[i * 2 + 1] = points[i].y;
        }
        return out;
    }

    static PointF[] toPointArray(float[] values) {
        PointF[] out = new PointF[values.length / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = new PointF(values[i * 2], values[i * 2 + 1]);
        }
        return out;
    }

    static PointF[] toPoints(float[] values) {
        return toPointArray(values);
    }

    static RectF toRect(PointF[] points) {
        RectF r = new RectF(points[0].x, points[0].y, points[0].x, points[0].y);
        for (PointF p : points) {
            r.union(p.x, p.y);
        }
        return r;
    }

    static PointF[] toCorners(RectF r) {
        return new PointF[] {new PointF(r.left, r.top), new PointF(r.right, r.top),
                new PointF(r.left, r.bottom), new PointF(r.right, r.bottom)};
    }

    private static PointF center(PointF[] points) {
        float x = 0, y = 0;
        for (PointF p : points) {
            x += p.x;
            y += p.y;
        }
        return new PointF(x / points.length, y / points.length);
    }

    /** Rotation by angle degrees about the centre of the points. */
    static Matrix getRotationMatrix(PointF[] points, int angle) {
        PointF c = center(points);
        Matrix m = new Matrix();
        m.setRotate(angle, c.x, c.y);
        return m;
    }

    static Matrix getRotateMatrix(PointF[] points, int angle) {
        return getRotationMatrix(points, angle);
    }

    /** The corner that stays in place from old to new; corner 0 when none does. */
    static PointF getResizeOrigin(PointF[] oldPoints, PointF[] newPoints) {
        for (int i = 0; i < oldPoints.length; i++) {
            if (isSamePoint(oldPoints[i], newPoints[i])) {
                return new PointF(newPoints[i]);
            }
        }
        return new PointF(newPoints[0]);
    }

    /** Scales old onto new in the frame turned by angle, about origin. */
    static Matrix getResizeMatrix(int angle, PointF origin, PointF[] oldPoints, PointF[] newPoints) {
        float oldW = PointF.calculateDistance(oldPoints[0], oldPoints[1]);
        float oldH = PointF.calculateDistance(oldPoints[0], oldPoints[2]);
        float sx = oldW == 0 ? 1 : PointF.calculateDistance(newPoints[0], newPoints[1]) / oldW;
        float sy = oldH == 0 ? 1 : PointF.calculateDistance(newPoints[0], newPoints[2]) / oldH;
        Matrix m = new Matrix();
        m.postRotate(-angle, origin.x, origin.y);
        m.postScale(sx, sy, origin.x, origin.y);
        m.postRotate(angle, origin.x, origin.y);
        return m;
    }

    static boolean isSamePoint(PointF a, PointF b) {
        return Math.abs(a.x - b.x) < EPSILON && Math.abs(a.y - b.y) < EPSILON;
    }

    /** Angle in [0, 360). */
    static int normalizeAngle(int angle) {
        int a = angle % 360;
        return a < 0 ? a + 360 : a;
    }
}

package com.samsung.sdraw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

/** Builds the pen previews: a wave across the preview area drawn with a pen setting. */
class PenSpriteBuilder {
    private final Context context;

    PenSpriteBuilder(Context context) {
        this.context = context;
    }

    /** A preset image scaled to the given size, or null when it cannot be found. */
    static Bitmap loadPresetBitmap(Context context, String directory, String name, int width, int height) {
        Bitmap b = new PresetBitmapLoader(context, directory).loadBitmap(name);
        if (b == null || width <= 0 || height <= 0 || (b.getWidth() == width && b.getHeight() == height)) {
            return b;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(b, width, height, true);
        if (scaled != b) {
            BitmapRecycler.recycle(b);
        }
        return scaled;
    }

    /** One period of a sine wave across the middle of a width x height area. */
    PointF[] createPreviewStroke(int penType, int width, int height) {
        int n = 24;
        PointF[] points = new PointF[n];
        float margin = Math.min(width, height) / 4f;
        for (int i = 0; i < n; i++) {
            float t = i / (float) (n - 1);
            float x = margin + t * (width - 2 * margin);
            float y = height / 2f - (float) Math.sin(t * 2 * Math.PI) * (height / 2f - margin);
            points[i] = new PointF(x, y);
        }
        return points;
    }

    AbstractSprite createSprite(PenSettingInfo info, PointF[] stroke) {
        int type = info.getPenType();
        int color = (info.getPenAlpha() << 24) | (info.getPenColor() & 0x00ffffff);
        StrokeSprite sprite = new StrokeSprite(PenSettingInfo.toStrokeType(type), color,
                type == PenSettingInfo.PEN_TYPE_ERASER ? info.getEraserWidth() : info.getPenWidth(),
                AbstractSettingView.getThicknessParameter(type), StrokeSprite.InputMethod.Hand);
        for (int i = 0; i < stroke.length; i++) {
            sprite.addPoint(stroke[i].x, stroke[i].y, 1f, i * 16L);
        }
        RectF bounds = sprite.finish();
        sprite.setVisible(bounds.width() >= 0);
        return sprite;
    }
}

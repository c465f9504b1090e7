package com.samsung.sdraw;

import android.graphics.Bitmap;
import android.graphics.RectF;

/** An image object: its bitmap, rectangle, angle and frame style. */
public class ImageInfo extends ObjectInfo {
    public Bitmap img;
    public RectF rectf;
    private float angle;
    private int style;
    private boolean recastBitmap;

    public ImageInfo(Bitmap img, RectF rectf, float angle) {
        this.img = img;
        this.rectf = rectf;
        this.angle = angle;
    }

    public Bitmap getImg() {
        return img;
    }

    public RectF getRect() {
        return rectf;
    }

    public float getAngle() {
        return angle;
    }

    public int getStyle() {
        return style;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    /** Asks the canvas to redraw the sprite's bitmap from img. */
    public void setRecastBitmap(boolean recast) {
        this.recastBitmap = recast;
    }

    /** Whether the bitmap was replaced, so a modify must take it over. */
    public boolean isBitmapChanged() {
        return recastBitmap;
    }
}

package com.samsung.sdraw;

import android.graphics.Bitmap;

/**
 * A sprite's corners as they were before a change, with the sprite's offscreen image and the
 * layer pixels under it at that time (for the history thread).
 */
class SpriteSnapshot {
    final AbstractSprite sprite;
    final PointF[] points;
    final Bitmap spriteBitmap;
    final Bitmap underBitmap;

    SpriteSnapshot(AbstractSprite sprite, Bitmap spriteBitmap, Bitmap underBitmap) {
        this.sprite = sprite;
        this.points = sprite.points != null ? sprite.getPoints() : null;
        this.spriteBitmap = spriteBitmap;
        this.underBitmap = underBitmap;
    }
}

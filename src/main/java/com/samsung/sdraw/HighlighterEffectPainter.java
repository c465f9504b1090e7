package com.samsung.sdraw;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * Highlighter strokes darken what lies under them instead of covering it, so text marked with
 * them stays readable.
 */
class HighlighterEffectPainter extends DefaultEffectPainter {
    @Override
    public void init(StrokeSprite sprite) {
        super.init(sprite);
        sprite.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
    }
}

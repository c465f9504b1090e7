package com.samsung.sdraw;

import android.content.Context;

/**
 * The colour palette of the setting panels: a fixed set of swatches, with unused slots holding
 * the blank colour (transparent).
 */
class ColorPalette {
    /** Colour a panel starts with: opaque black. */
    static final int DEFAULT = 0xff000000;
    private static final int BLANK = 0x00000000;
    private static final int[] SWATCHES = {
            0xff000000, 0xffffffff, 0xff808080, 0xffff0000, 0xffff8000, 0xffffff00,
            0xff00c000, 0xff00ffff, 0xff0000ff, 0xff8000ff, 0xffff00ff, 0xff804000,
            BLANK, BLANK, BLANK, BLANK};

    ColorPalette(Context context) {
    }

    int[] getColors() {
        return SWATCHES.clone();
    }

    int getColorCount() {
        return SWATCHES.length;
    }

    int getBlankColor() {
        return BLANK;
    }
}

package com.samsung.sdraw;

import android.content.Context;

/** The font span the text box puts on its whole text; fontNames are the fonts it offers. */
class FontSpan extends FontFamilySpan {
    static final String[] fontNames = { Setting.DEFAULT_TEXT_FONT, "Serif", "Monospace" };

    FontSpan(Context context, String family) {
        super(context, family);
    }
}

package com.samsung.sdraw;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws its text in a named font: one of the fonts registered in fontPaths (a font file), else
 * the system family of that name. Typefaces are loaded once and kept in typefaceCache.
 */
class FontFamilySpan extends TypefaceSpan {
    static final Map<String, Typeface> typefaceCache = new HashMap<String, Typeface>();
    static final Map<String, String> fontPaths = new HashMap<String, String>();

    FontFamilySpan(Context context, String family) {
        super(family == null ? Setting.DEFAULT_TEXT_FONT : family);
        // The text box looks the offered fonts up in typefaceCache before any span has drawn.
        for (String name : FontSpan.fontNames) {
            typefaceOf(name);
        }
    }

    static Typeface typefaceOf(String family) {
        Typeface typeface = typefaceCache.get(family);
        if (typeface == null) {
            String path = fontPaths.get(family);
            try {
                typeface = path != null ? Typeface.createFromFile(path) : Typeface.create(family, Typeface.NORMAL);
            } catch (RuntimeException e) {
                typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
            }
            typefaceCache.put(family, typeface);
        }
        return typeface;
    }

    private void apply(Paint paint) {
        Typeface old = paint.getTypeface();
        int style = old == null ? Typeface.NORMAL : old.getStyle();
        Typeface typeface = Typeface.create(typefaceOf(getFamily()), style);
        paint.setTypeface(typeface);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        apply(paint);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint);
    }
}

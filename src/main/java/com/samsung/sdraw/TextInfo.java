package com.samsung.sdraw;

import android.graphics.RectF;
import android.text.Editable;
import android.text.Layout;

/** A text box: its text, colour, size, style, alignment and font, and its rectangle. */
public class TextInfo extends ObjectInfo {
    public int color;
    public int size;
    public String text;
    public RectF rectf;
    public int textStyle;
    public Layout.Alignment alignment;
    public String textFont;
    private Editable editable;

    public TextInfo(int color, int size, String text, RectF rectf, int textStyle, Layout.Alignment alignment,
            String textFont) {
        this.color = color;
        this.size = size;
        this.text = text;
        this.rectf = rectf;
        this.textStyle = textStyle;
        this.alignment = alignment;
        this.textFont = textFont;
    }

    /** The styled text when one was handed in, else the plain text as an Editable. */
    public Editable getText() {
        return editable != null ? editable : Editable.Factory.getInstance().newEditable(text == null ? "" : text);
    }

    /** The styled text, when one was handed in; it replaces the plain text. */
    public void setEditable(Editable editable) {
        this.editable = editable;
        if (editable != null) {
            text = editable.toString();
        }
    }

    /** True when the styled text differs from the plain text it was made with. */
    public boolean isBitmapChanged() {
        return editable != null && !editable.toString().equals(text);
    }
}

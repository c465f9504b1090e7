package com.samsung.sdraw;

/** Saved text settings: style flags, colour, size, font and alignment (Layout.Alignment name). */
class TextSettings {
    private final int type, color, size;
    private final String font, alignment;

    TextSettings(int type, int color, int size, String font, String alignment) {
        this.type = type;
        this.color = color;
        this.size = size;
        this.font = font;
        this.alignment = alignment;
    }

    int getType() {
        return type;
    }

    int getColor() {
        return color;
    }

    int getSize() {
        return size;
    }

    String getFont() {
        return font;
    }

    String getAlignment() {
        return alignment;
    }
}

package com.samsung.sdraw;

import android.graphics.Color;

import java.util.Arrays;

/** The values of one pen: type, colour, width, alpha and the beautify style. */
class PenSettings {
    int type;
    int color = Color.BLACK;
    int width = 10;
    int alpha = 255;
    int beautifyId;
    int lineFillStyle;
    int cursive;
    int[] modulation = new int[8];

    int getType() {
        return type;
    }

    void setType(int type) {
        this.type = type;
    }

    int getColor() {
        return color;
    }

    void setColor(int color) {
        this.color = color;
    }

    int getWidth() {
        return width;
    }

    void setWidth(int width) {
        this.width = width;
    }

    int getAlpha() {
        return alpha;
    }

    void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    int getBeautifyId() {
        return beautifyId;
    }

    void setBeautifyId(int id) {
        beautifyId = id;
    }

    int getLineFillStyle() {
        return lineFillStyle;
    }

    void setLineFillStyle(int style) {
        lineFillStyle = style;
    }

    int getCursive() {
        return cursive;
    }

    void setCursive(int cursive) {
        this.cursive = cursive;
    }

    int[] getModulation() {
        return modulation;
    }

    void setModulation(int[] values) {
        modulation = Arrays.copyOf(values, Math.max(8, values.length));
    }

    boolean equals(PenSettings o) {
        return o != null && type == o.type && color == o.color && width == o.width && alpha == o.alpha
                && beautifyId == o.beautifyId && lineFillStyle == o.lineFillStyle && cursive == o.cursive
                && Arrays.equals(modulation, o.modulation);
    }
}

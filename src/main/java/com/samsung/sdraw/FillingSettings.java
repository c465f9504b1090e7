package com.samsung.sdraw;

/** The saved filling colour. */
class FillingSettings {
    private final int color;

    FillingSettings(int color) {
        this.color = color;
    }

    int getColor() {
        return color;
    }
}

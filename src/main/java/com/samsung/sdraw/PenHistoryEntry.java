package com.samsung.sdraw;

/** A pen the user drew with, as the pen history keeps it. */
class PenHistoryEntry {
    private final PenPreset preset;

    PenHistoryEntry(PenPreset preset) {
        this.preset = preset;
    }

    int getPenType() {
        return preset.getType();
    }

    int getPenColor() {
        return preset.getColor();
    }

    int getPenWidth() {
        return preset.getWidth();
    }

    int getPenAlpha() {
        return preset.getAlpha();
    }

    PenPreset getPenPreset() {
        return preset;
    }
}

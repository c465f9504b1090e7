package com.samsung.sdraw;

/** Defaults of a new canvas. */
final class CanvasDefaults {
    /** Background colour of a new canvas: white. */
    static final int DEFAULT_COLOR = 0xffffffff;

    private CanvasDefaults() {
    }
}

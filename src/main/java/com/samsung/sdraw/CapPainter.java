package com.samsung.sdraw;

import android.graphics.Path;

/** Adds the shape that closes a stroke at its first or last sample. */
interface CapPainter {
    void drawCap(StrokeSprite sprite, Path path, SamplePoint sample);
}

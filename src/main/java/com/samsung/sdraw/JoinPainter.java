package com.samsung.sdraw;

import android.graphics.Path;

/** Starts a new stroke segment at the previous sample, joining it to the part already built. */
interface JoinPainter {
    void drawJoin(StrokeSprite sprite, int index, Path path, SamplePoint last);
}

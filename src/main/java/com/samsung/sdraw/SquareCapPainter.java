package com.samsung.sdraw;

import android.graphics.Path;

/** Ends a stroke with a square of the sample's width. */
class SquareCapPainter implements CapPainter {
    @Override
    public void drawCap(StrokeSprite sprite, Path path, SamplePoint sample) {
        if (sample != null) {
            path.addRect(sample.x - sample.radius, sample.y - sample.radius, sample.x + sample.radius,
                    sample.y + sample.radius, Path.Direction.CW);
        }
    }
}

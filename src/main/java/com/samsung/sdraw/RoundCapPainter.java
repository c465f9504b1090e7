package com.samsung.sdraw;

import android.graphics.Path;

/** Ends a stroke with a disc of the sample's radius. */
class RoundCapPainter implements CapPainter {
    @Override
    public void drawCap(StrokeSprite sprite, Path path, SamplePoint sample) {
        if (sample != null) {
            path.addCircle(sample.x, sample.y, sample.radius, Path.Direction.CCW);
        }
    }
}

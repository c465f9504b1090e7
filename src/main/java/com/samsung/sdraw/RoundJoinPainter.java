package com.samsung.sdraw;

import android.graphics.Path;

/** Joins segments with a disc at the previous sample, then starts the segment across it. */
class RoundJoinPainter implements JoinPainter {
    @Override
    public void drawJoin(StrokeSprite sprite, int index, Path path, SamplePoint last) {
        if (last == null) {
            if (index <= 0 || index > sprite.getSamples().size()) {
                return;
            }
            last = sprite.getSamples().get(index - 1);
        }
        path.addCircle(last.x, last.y, last.radius, Path.Direction.CCW);
        path.moveTo(last.rightX, last.rightY);
        path.lineTo(last.leftX, last.leftY);
    }
}

package com.samsung.sdraw;

import android.graphics.Path;

/** Joins segments with a straight edge across the previous sample. */
class BevelJoinPainter implements JoinPainter {
    @Override
    public void drawJoin(StrokeSprite sprite, int index, Path path, SamplePoint last) {
        if (last == null) {
            if (index <= 0 || index > sprite.getSamples().size()) {
                return;
            }
            last = sprite.getSamples().get(index - 1);
        }
        path.moveTo(last.rightX, last.rightY);
        path.lineTo(last.leftX, last.leftY);
    }
}

package com.samsung.sdraw;

import android.content.Context;
import android.widget.LinearLayout;

/** The row that shows the colour dropper's label and picked colour over the canvas. */
class DropperLayout extends LinearLayout {
    DropperLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }
}

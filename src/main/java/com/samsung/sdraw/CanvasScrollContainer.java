package com.samsung.sdraw;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A container a CanvasView can sit in; while the canvas draws it asks the container (through
 * requestDisallowInterceptTouchEvent) not to take its touches for scrolling.
 */
public class CanvasScrollContainer extends FrameLayout {
    public CanvasScrollContainer(Context context) {
        super(context);
    }

    public CanvasScrollContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

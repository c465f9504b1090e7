package com.samsung.spen.lib.input;

import android.view.MotionEvent;

/**
 * What touched the screen in a MotionEvent: a finger, the pen tip or the pen's eraser end, and
 * whether the pen's side button was held.
 */
public class SPenEvent {

    private final int mToolType;
    private final int mButtonState;

    SPenEvent(int toolType, int buttonState) {
        mToolType = toolType;
        mButtonState = buttonState;
    }

    public boolean isFinger() {
        return mToolType == MotionEvent.TOOL_TYPE_FINGER;
    }

    public boolean isPen() {
        return mToolType == MotionEvent.TOOL_TYPE_STYLUS;
    }

    public boolean isEraserPen() {
        return mToolType == MotionEvent.TOOL_TYPE_ERASER;
    }

    /** The side button reports as the secondary button, or as the stylus's primary button. */
    public boolean isSideButtonPressed() {
        return (mButtonState & (MotionEvent.BUTTON_SECONDARY | MotionEvent.BUTTON_STYLUS_PRIMARY)) != 0;
    }
}

package com.samsung.spen.lib.input;

import android.view.MotionEvent;

/**
 * Reads the S Pen state of a MotionEvent from the tool type of the pointer that acted and the
 * button state.
 */
public class SPenLibrary {

    public static SPenEvent getEvent(MotionEvent event) {
        return new SPenEvent(event.getToolType(event.getActionIndex()), event.getButtonState());
    }
}

package com.samsung.spen.lib.input;

import static org.junit.Assert.assertEquals;

import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.samsung.spensdk.applistener.SPenHoverListener;
import com.samsung.spensdk.applistener.SPenTouchListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class SPenEventLibraryTest {

    private final List<String> calls = new ArrayList<String>();
    private final View view = new View(RuntimeEnvironment.getApplication());

    private static MotionEvent event(int action, int toolType, int buttons, int source) {
        MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties() };
        props[0].toolType = toolType;
        MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords() };
        return MotionEvent.obtain(0, 0, action, 1, props, coords, 0, buttons, 1, 1, 0, 0, source, 0);
    }

    private void touch(int toolType, int buttons) {
        view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, toolType, buttons, InputDevice.SOURCE_STYLUS));
    }

    private void hover(int action, int buttons) {
        view.dispatchGenericMotionEvent(event(action, MotionEvent.TOOL_TYPE_STYLUS, buttons, InputDevice.SOURCE_STYLUS));
    }

    @Test
    public void touchesGoToTheirCallbacksWithSideButtonEdges() {
        new SPenEventLibrary().setSPenTouchListener(view, new SPenTouchListener() {
            public boolean onTouchFinger(View v, MotionEvent e) { return calls.add("finger"); }
            public boolean onTouchPen(View v, MotionEvent e) { return calls.add("pen"); }
            public boolean onTouchPenEraser(View v, MotionEvent e) { return calls.add("eraser"); }
            public void onTouchButtonDown(View v, MotionEvent e) { calls.add("down"); }
            public void onTouchButtonUp(View v, MotionEvent e) { calls.add("up"); }
        });
        touch(MotionEvent.TOOL_TYPE_FINGER, 0);
        touch(MotionEvent.TOOL_TYPE_STYLUS, MotionEvent.BUTTON_STYLUS_PRIMARY);
        touch(MotionEvent.TOOL_TYPE_STYLUS, MotionEvent.BUTTON_STYLUS_PRIMARY);
        touch(MotionEvent.TOOL_TYPE_ERASER, 0);
        assertEquals("[finger, pen, down, pen, eraser, up]", calls.toString());
    }

    @Test
    public void hoverReachesTheListenerOnlyOnReleaseFour() {
        SPenHoverListener listener = new SPenHoverListener() {
            public boolean onHover(View v, MotionEvent e) { return calls.add("hover"); }
            public void onHoverButtonDown(View v, MotionEvent e) { calls.add("down"); }
            public void onHoverButtonUp(View v, MotionEvent e) { calls.add("up"); }
        };
        new SPenEventLibrary().setSPenHoverListener(view, listener);
        hover(MotionEvent.ACTION_HOVER_ENTER, 0);
        assertEquals("[]", calls.toString());

        ShadowBuild.setVersionRelease("4.4.2");
        new SPenEventLibrary().setSPenHoverListener(view, listener);
        hover(MotionEvent.ACTION_HOVER_ENTER, 0);
        hover(MotionEvent.ACTION_HOVER_MOVE, MotionEvent.BUTTON_SECONDARY);
        hover(MotionEvent.ACTION_HOVER_EXIT, 0);
        assertEquals("[hover, hover, down, hover, up]", calls.toString());
    }
}

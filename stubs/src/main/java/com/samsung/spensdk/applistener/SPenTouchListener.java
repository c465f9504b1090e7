// Stand-in for the S Pen SDK (com.samsung.spensdk), which is not on Maven Central: the touch
// callbacks that SPenEventLibrary calls.
package com.samsung.spensdk.applistener;

import android.view.MotionEvent;
import android.view.View;

public interface SPenTouchListener {

    boolean onTouchFinger(View view, MotionEvent event);

    boolean onTouchPen(View view, MotionEvent event);

    boolean onTouchPenEraser(View view, MotionEvent event);

    void onTouchButtonDown(View view, MotionEvent event);

    void onTouchButtonUp(View view, MotionEvent event);
}

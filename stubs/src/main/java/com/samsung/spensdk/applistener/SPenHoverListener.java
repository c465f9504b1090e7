// Stand-in for the S Pen SDK (com.samsung.spensdk), which is not on Maven Central: the hover
// callbacks that SPenEventLibrary calls.
package com.samsung.spensdk.applistener;

import android.view.MotionEvent;
import android.view.View;

public interface SPenHoverListener {

    boolean onHover(View view, MotionEvent event);

    void onHoverButtonDown(View view, MotionEvent event);

    void onHoverButtonUp(View view, MotionEvent event);
}

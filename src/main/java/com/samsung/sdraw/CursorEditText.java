package com.samsung.sdraw;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.widget.EditText;

/** The canvas's text box editor: an EditText whose cursor takes the text colour. */
class CursorEditText extends EditText {
    CursorEditText(Context context) {
        super(context);
    }

    void setCursorColor(int color) {
        if (Build.VERSION.SDK_INT >= 29) {
            GradientDrawable cursor = new GradientDrawable();
            cursor.setColor(color);
            cursor.setSize(Math.max(1, Math.round(2 * getResources().getDisplayMetrics().density)), 1);
            setTextCursorDrawable(cursor);
        }
    }
}

package com.samsung.sdraw;

import android.graphics.Point;
import android.graphics.RectF;
import android.text.Editable;
import android.text.Layout;

/** The view that hosts the on-canvas text box (CanvasView). */
interface TextBoxHost {
    void createTextBox(RectF rect, Editable editable, TextInfo textInfo);

    void createTextBox(Point coordinate);

    boolean isShowTextBox();

    Point getTextBoxPosition();

    int getTextBoxWidth();

    int getTextBoxHeight();

    Layout.Alignment getTextBoxAlignment();

    Editable getTextBoxText();

    void showTextBox(boolean show);

    void restoreTextSettingInfo();
}

/*
 * Base for survey question controls: a subclass takes its data object in init, exposes its widget
 * through getView, and writes user input back into that same object in updateSelections.
 */
package com.samsung.dct.sta.surveys.ui.controls;

import android.view.View;

public abstract class Control {

    protected final int mControlType;
    protected Object mData;

    /**
     * Base view ID. Subclasses give their widgets this ID, or this ID plus a 1-based index.
     */
    public static final int CONTROL_ID_SEED                 = 0xCAFE;

    public static final int CONTROL_TYPE_RADIO_GROUP        = 1;
    public static final int CONTROL_TYPE_FREE_FORM          = 2;
    public static final int CONTROL_TYPE_MULTIPLE_CHOICE    = 3;
    /**
     * Type code reported by the dialog-based multiple-choice control.
     */
    public static final int CONTROL_TYPE_MUL_CHOICE_SPINNER = 6;
    public static final int CONTROL_TYPE_SINGLE_CHOICE_SPINNER = 5;


    public abstract void init(Object data);
    public abstract View getView();
    public abstract void updateSelections();

    public Control(int controlType)
    {
        mControlType = controlType;
    }

    public int getType()
    {
        return mControlType;
    }
    
    public Object getData() {
        return mData;
    }

}

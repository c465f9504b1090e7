/*
 * Free-text answer control wrapping one full-width edit field. The field is created in the
 * constructor with the seed ID so the owning question can find it by that ID.
 */
package com.samsung.dct.sta.surveys.ui.controls;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

public class FreeFormControl extends Control
{
    private EditText  mEditText = null;

    public FreeFormControl(Context context)
    {
        super(CONTROL_TYPE_FREE_FORM);
                
        mEditText = new EditText(context);
        mEditText.setId(CONTROL_ID_SEED);
        
        mEditText
            .setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public View getView() {
        return mEditText;
    }

    public void init(Object data) {

        mData = data;
        // Data must be a CharSequence, namely the question's current free-form text. A null shows
        // an empty field.
        mEditText.setText((CharSequence)mData);
    }


    @Override
    public void updateSelections() {
    }
}

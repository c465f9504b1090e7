/*
 * Single-choice control that shows one radio button per option of a survey question and stores the
 * checked option as the question's only selection. Button IDs run from CONTROL_ID_SEED+1 in option
 * order, so getSelectionIndex turns the checked ID back into an option index by subtraction.
 */
package com.samsung.dct.sta.surveys.ui.controls;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.samsung.dct.sta.surveys.core.provider.Survey.SurveyQuestion;

/*
 * Radio choice group control
 */

public class RadioGroupControl extends Control
{
    private RadioGroup mGroup;
    /**
     * Count of buttons added so far, used as the ID offset for the next button.
     */
    private int        mButtonCount = 0;
    private Context    mContext;

    public RadioGroupControl(Context context)
    {
        super(CONTROL_TYPE_RADIO_GROUP);
        mContext = context;
    }
    
    @Override
    public View getView() {
        return mGroup;
    }
    
    @Override
    public void init(Object data) {

        try {
            mData = data;
            SurveyQuestion question = (SurveyQuestion)data;

            mGroup = new RadioGroup(mContext);
            mGroup.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            
            mGroup.setOrientation(LinearLayout.VERTICAL);
            mGroup.setId(CONTROL_ID_SEED);
            for (SurveyQuestion.Choice choice : question.mOptions) {
                addButton(choice, question);
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    private void addButton(SurveyQuestion.Choice choice, SurveyQuestion question) {

        ++mButtonCount;

        RadioButton button = new RadioButton(mContext);
        button.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        button.setText(choice.mValue);
        button.setId(CONTROL_ID_SEED+mButtonCount);

        if (question.mSelections.size() > 0) {
            // Only the first stored selection is compared, by ID, because a single-choice question
            // keeps one selection at index 0.
            if (choice.mID.compareTo(question.mSelections.get(0).mID)  == 0) {
                button.setChecked(true); 
            }
        }

        mGroup.addView(button);
        // Exactly two buttons are laid side by side, while one, or three or more, stay vertical.
        // The check runs after each add, so the final count decides.
        if (mGroup.getChildCount() == 2) {
            mGroup.setOrientation(LinearLayout.HORIZONTAL);
        } else {
            mGroup.setOrientation(LinearLayout.VERTICAL);
        }
    }

    public int getSelectionIndex() {
        
        int checkedButtonID = mGroup.getCheckedRadioButtonId();
        if (checkedButtonID != -1) {
             // For example, the third button has ID seed+3, which gives index 2. -1 means no
             // button is checked.
             return checkedButtonID - CONTROL_ID_SEED - 1;
        } else {
            return -1;
        }
    }
    
    @Override
    public void updateSelections() {
        
        int idx = getSelectionIndex();
        // With nothing checked, the earlier selection is kept unchanged.
        if (idx >= 0) {
            SurveyQuestion question = (SurveyQuestion)mData;
            // The checked button replaces any earlier choice; index 0 is read back as the choice.
            question.mSelections.clear();
            question.mSelections.add(0, question.mOptions.get(idx));   
        }
    }
}

/*
 * Multiple-choice control that shows one check box per option of a survey question, stacked
 * vertically, and writes the checked options back into the question's selection list. init builds
 * the boxes and pre-checks those whose ID matches an existing selection. updateSelections later
 * reads each box back by view ID. Box IDs run from CONTROL_ID_SEED+1 upward in option order, so a
 * box's ID offset maps directly to its index in mOptions.
 */
package com.samsung.dct.sta.surveys.ui.controls;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.samsung.dct.sta.surveys.core.provider.Survey.SurveyQuestion;

import java.util.ArrayList;

/*
 * Check box choice group control
 */

public class CheckGroupControl extends Control
{
    private LinearLayout        mGroup;
    /**
     * Number of boxes added, which is also the last ID offset used, so getSelectionList can walk
     * offsets 1 to count.
     */
    private int                 mButtonCount = 0;
    private Context             mContext;

    public CheckGroupControl(Context context)
    {
        super(CONTROL_TYPE_MULTIPLE_CHOICE);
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

            mGroup = new LinearLayout(mContext);
            mGroup.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            
            mGroup.setOrientation(LinearLayout.VERTICAL);
            // The group takes the seed ID itself and the boxes take seed+1, seed+2 and so on, so
            // none of the IDs clash.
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

        CheckBox check = new CheckBox(mContext);
        check.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        check.setText(choice.mValue);
        check.setId(CONTROL_ID_SEED+mButtonCount);

        // Check the box if this choice is already selected
        for (SurveyQuestion.Choice selection : question.mSelections) {
            // Choices are compared by ID string, so a different Choice object with an equal ID
            // still checks the box.
            if (choice.mID.compareTo(selection.mID) == 0 ) {
                check.setChecked(true); 
            }
        }

        mGroup.addView(check);
    }

    public ArrayList<Integer>  getSelectionList() {
        
        ArrayList<Integer> checked = new ArrayList<Integer>();
        // Offset i maps to option index i-1. With three boxes where the second and third are
        // checked, the result is [1, 2].
        for (int i=1; i<=mButtonCount; i++ ) {
            CheckBox cb = (CheckBox)mGroup.findViewById(CONTROL_ID_SEED+i);
            if (cb.isChecked()) checked.add(i-1);
        }
        return checked;
    }
    
    @Override
    public void updateSelections() {
        SurveyQuestion question = (SurveyQuestion)mData;
        ArrayList<Integer> selected = getSelectionList();
        // The checked boxes replace the earlier selections.
        question.mSelections.clear();
        for (Integer index : selected) {
            // Indexes arrive in ascending order, so the new selections follow option order.
            question.mSelections.add(question.mOptions.get(index));
        }        
    }
}

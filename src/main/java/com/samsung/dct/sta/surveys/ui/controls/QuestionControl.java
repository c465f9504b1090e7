/*
 * Lays out one survey question: a title row from survey_question with a required flag, followed by
 * an answer control chosen from the type code. Free-form questions get an edit field, radio
 * questions a button group or a dialog spinner, and multiple-choice questions a check-box group or
 * a dialog spinner. updateSelections reads the free-form text itself and delegates the other types
 * to the inner control.
 */
package com.samsung.dct.sta.surveys.ui.controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.samsung.dct.sta.surveys.R;
import com.samsung.dct.sta.surveys.core.provider.Survey.SurveyQuestion;

public class QuestionControl extends Control
{
    /**
     * The inner answer control. It stays null for a type code that no branch handles, and then
     * only the title is shown.
     */
    private Control mControl;
    private LinearLayout   mQuestionLayout;
    private static final int PADDING = 20;
    private Context mContext;
    
    public QuestionControl(Context context, int controlType)
    {
        super(controlType);
        mContext = context;
    }

    public void init(Object data) {

        mData = data;
        SurveyQuestion question = (SurveyQuestion)mData;

        mQuestionLayout = new LinearLayout(mContext);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        mQuestionLayout.setLayoutParams(params);
        mQuestionLayout.setPadding(PADDING,PADDING,PADDING,PADDING);
        mQuestionLayout.setOrientation(LinearLayout.VERTICAL);

        LayoutInflater inflate = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated against the layout so it gets fitting layout params, but not attached here; it
        // is added below.
        View title = inflate.inflate(R.layout.survey_question, mQuestionLayout, false);

        TextView  questionTextView = (TextView) title.findViewById(R.id.question_title);
        questionTextView.setText(question.mQuestion);

        // If the question is not required, hide the required flag.
        if (!question.isRequired()) {
            ImageView requiredFlag = (ImageView) title.findViewById(R.id.required_flag);
            // INVISIBLE keeps the flag's space, so titles line up whether or not the question is
            // required.
            requiredFlag.setVisibility(View.INVISIBLE);
        }

        mQuestionLayout.addView(title);

        if (CONTROL_TYPE_FREE_FORM == mControlType)
        {
            // Free flow input question
            mControl = new FreeFormControl(mContext);
            // The inner control receives only the text, not the question, which is why
            // updateSelections below copies the text back itself.
            mControl.init(question.mFreeForm);
            mQuestionLayout.addView(mControl.getView());
        }
        else
        {
            if (CONTROL_TYPE_RADIO_GROUP == mControlType)
            {
                // A dropdown is used only with more than two options. A two-option dropdown
                // question still gets plain radio buttons, which RadioGroupControl lays out side
                // by side.
                if (question.isDropDown() && question.mOptions.size() > 2) {
                    mControl = new RadioGroupSpinnerControl(mContext);
                } else {
                    mControl = new RadioGroupControl(mContext);
                }

            }
            else if (CONTROL_TYPE_MULTIPLE_CHOICE == mControlType)
            {
                if (question.isDropDown()) {
                    mControl = new CheckedGroupSpinnerControl(mContext);
                } else {
                    mControl = new CheckGroupControl(mContext);
                }
            }

            if (mControl != null) {
                mControl.init(data);
                mQuestionLayout.addView(mControl.getView());
            }
        }
    }

    @Override
    public View getView() {
        return mQuestionLayout;
    }

    @Override
    public void updateSelections() {

        SurveyQuestion surveyQuestion = (SurveyQuestion)mData;

        if (CONTROL_TYPE_FREE_FORM == mControlType)
        {
            // Found by the seed ID that FreeFormControl gives its edit field. When no such view is
            // found, the stored text is left as it was.
            EditText freeFormQuestionInput = (EditText)mQuestionLayout.findViewById(CONTROL_ID_SEED);
            if (freeFormQuestionInput != null) {
                surveyQuestion.mFreeForm = freeFormQuestionInput.getText().toString();
            }
        } else if (mControl != null) {
            mControl.updateSelections();
        }
    }
}

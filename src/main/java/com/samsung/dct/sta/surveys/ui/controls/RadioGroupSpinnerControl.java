/*
 * Single-choice control shown as a banner that opens a single-choice dialog over the question's
 * options. Picking an item at once replaces the question's selection, updates the banner and
 * closes the dialog, so updateSelections has nothing to do. mLastCheckedItem keeps the picked
 * index so the next dialog opens with it marked.
 */
package com.samsung.dct.sta.surveys.ui.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.samsung.dct.sta.surveys.R;
import com.samsung.dct.sta.surveys.core.provider.Survey.SurveyQuestion;

import java.util.List;

public class RadioGroupSpinnerControl extends Control {

    private TextView mTxtBannerText;
    /**
     * -1 means no item is marked when the dialog opens.
     */
    private int mLastCheckedItem = -1;
    private Context mContext;
    private View mBanner;

    public RadioGroupSpinnerControl(Context context) {
        super(CONTROL_TYPE_SINGLE_CHOICE_SPINNER);
        mContext = context;
    }

    @Override
    public View getView() {
        return mBanner;
    }

    @Override
    public void init(Object data) {
        mData = data;

        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mBanner = inflater.inflate(R.layout.choice_banner, null, false);

        mTxtBannerText = (TextView) mBanner.findViewById(R.id.banner_text);
        mBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                // The adapter is given no list; it reads its labels and count straight from the
                // question.
                dialog.setSingleChoiceItems(new ChoiceAdapter(mContext,
                        android.R.layout.simple_list_item_single_choice, null), mLastCheckedItem,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mLastCheckedItem = which;
                                SurveyQuestion question = (SurveyQuestion) mData;
                                SurveyQuestion.Choice choice = question.mOptions.get(which);
                                // Clearing first leaves exactly one selection at index 0, where
                                // init reads it back.
                                question.mSelections.clear();
                                question.mSelections.add(0, choice);
                                mTxtBannerText.setText(choice.mValue);
                                dialog.dismiss();
                            }
                        });
                dialog.show();
            }
        });

        SurveyQuestion question = (SurveyQuestion) mData;
        if (question.mSelections.size() > 0) {
            SurveyQuestion.Choice choice = question.mSelections.get(0);
            mTxtBannerText.setText(choice.mValue);
            // Counts up from -1 once per option until the IDs match, so a match at the third
            // option leaves 2.
            for (SurveyQuestion.Choice c : question.mOptions) {
                mLastCheckedItem++;
                if (choice.mID.compareTo(c.mID) == 0) {
                    break;
                }
            }
        }
    }

    @Override
    public void updateSelections() {

    }

    private class ChoiceAdapter extends ArrayAdapter<String> {

        private SurveyQuestion mQuestion;

        public ChoiceAdapter(Context context, int textViewResourceId, List<String> objects) {
            super(context, textViewResourceId, objects);
            // Reads the outer control's mData when constructed, so it must be built after init has
            // set it.
            mQuestion = (SurveyQuestion) mData;
        }

        @Override
        public String getItem(int position) {
            // getItem and getCount both read the question's options, so the list shows option
            // values even though the super constructor got no list.
            return mQuestion.mOptions.get(position).mValue;
        }

        @Override
        public int getCount() {
            return mQuestion.mOptions.size();
        }
    }
}

/*
 * Multiple-choice control shown as a tappable banner that opens a dialog listing every option of a
 * survey question with a check mark. Selections are written into the question's mSelections the
 * moment a row is tapped, so updateSelections has nothing to do. The banner shows the chosen
 * option values and is refreshed in init and when the dialog's done button is pressed. The banner
 * and the adapter's rows both read the same question object held in mData.
 */
package com.samsung.dct.sta.surveys.ui.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.dct.sta.surveys.R;
import com.samsung.dct.sta.surveys.core.provider.Survey.SurveyQuestion;

import java.util.ArrayList;

public class CheckedGroupSpinnerControl extends Control {
    
    private TextView mTxtBannerText;
    private Context mContext;
    /**
     * The inflated choice_banner view returned by getView. mTxtBannerText is its banner_text
     * child.
     */
    private View mBanner;

    public CheckedGroupSpinnerControl(Context context)
    {
        super(CONTROL_TYPE_MUL_CHOICE_SPINNER);
        mContext = context;
    }
    
    @Override
    public View getView() {
        return mBanner;
    }
    
    @Override
    public void init(Object data) {

        mData = data;

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so whoever calls getView attaches it to its own layout.
        mBanner = inflater.inflate(R.layout.choice_banner, null, false);

        mTxtBannerText = (TextView)mBanner.findViewById(R.id.banner_text);
        mBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                // A fresh dialog and adapter are built on each tap, so every opening reflects the
                // current selections.
                final SurveyQuestion question = (SurveyQuestion) mData;

                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View dialogView = inflater.inflate(R.layout.multiple_choice_dialog, null, false);
                ListView listView = (ListView) dialogView.findViewById(android.R.id.list);
                listView.setAdapter(new ChoiceAdapter(question.mOptions));

                dialog.setView(dialogView);
                // The done button only rebuilds the banner text, because the row clicks have
                // already changed the selections. With no selections, the banner falls back to the
                // select_options string.
                dialog.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        StringBuilder bannerText = new StringBuilder();
                        SurveyQuestion question = (SurveyQuestion) mData;
                        if (question.mSelections.size() > 0) {
                            for (SurveyQuestion.Choice choice : question.mSelections) {
                                bannerText.append(choice.mValue).append(", ");
                            }
                            mTxtBannerText.setText(bannerText.toString());
                        } else {
                            mTxtBannerText.setText(R.string.select_options);
                        }
                    }
                });

                dialog.show();
            }
        });


        // Sets the starting banner text from selections the question already holds. With none, the
        // layout's own text stays.
        SurveyQuestion question = (SurveyQuestion) mData;
        StringBuilder bannerText = new StringBuilder();
        if (question.mSelections.size() > 0) {
            for (SurveyQuestion.Choice choice : question.mSelections) {
                bannerText.append(choice.mValue).append(", ");
            }
            mTxtBannerText.setText(bannerText.toString());
        }
    }

    @Override
    public void updateSelections() {
    }

    /**
     * Adapter over the question's option list. Each row is a checked text view whose mark mirrors
     * whether the option's ID appears in mSelections.
     */
    private class ChoiceAdapter extends BaseAdapter {

        private ArrayList<SurveyQuestion.Choice> mObjects;

        public ChoiceAdapter(ArrayList<SurveyQuestion.Choice> objects) {
            mObjects = objects;
        }

        @Override
        public int getCount() {
            return mObjects.size();
        }

        @Override
        public Object getItem(int position) {
            return mObjects.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row ID.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            SurveyQuestion.Choice current = mObjects.get(position);

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(android.R.layout.simple_list_item_multiple_choice,
                        parent, false);
            }

            CheckedTextView tView = (CheckedTextView) convertView.findViewById(android.R.id.text1);
            tView.setText(current.mValue);
            // The tag carries the row's position so the click handler can find its option. It is
            // set on every bind because rows are recycled.
            tView.setTag(position);
            tView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CheckedTextView view = (CheckedTextView)v;
                    // The mark is toggled first, so the new state decides whether the option is
                    // added or removed.
                    view.setChecked(!view.isChecked());
                    
                    int position = (Integer)view.getTag();
                    
                    SurveyQuestion question = (SurveyQuestion) mData;
                    SurveyQuestion.Choice choice = mObjects.get(position);
                    if (!view.isChecked()) {
                        for (SurveyQuestion.Choice c : question.mSelections) {
                            if (choice.mID.compareTo(c.mID) == 0) {
                                // The method returns right after removing, so the for-each loop
                                // never advances over the changed list, which would throw
                                // ConcurrentModificationException.
                                question.mSelections.remove(c);
                                return;
                            }
                        }
                    } else {
                        // The checked option is appended, so selections keep the order in which
                        // the rows were tapped.
                        question.mSelections.add(choice);
                    }
                }
            });

            SurveyQuestion question = (SurveyQuestion) mData;
            // Cleared first because a recycled row may still show the previous option's mark. It
            // is set again only when an ID matches.
            tView.setChecked(false);
            if (question.mSelections.size() > 0) {
                for (SurveyQuestion.Choice choice : question.mSelections) {
                    if (current.mID.compareTo(choice.mID) == 0) {
                        tView.setChecked(true);
                        return convertView;
                    }
                    tView.setChecked(false);
                }
            }
            return convertView;
        }
    }

}

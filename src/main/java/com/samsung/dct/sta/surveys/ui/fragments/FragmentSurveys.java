/*
 * Shows the surveys held by a content provider in a list, lets the user choose a sort order from a
 * dialog, and opens a survey screen when a row is tapped. onCreateView finds the views,
 * onActivityCreated builds the adapter and listeners, and onResume restores the saved sort order
 * and starts the cursor loader. mDefaultSortOrder is shared state: the dialog and onResume write
 * it, and onCreateLoader passes it to the query as its sort order. A load that returns no rows
 * also cancels a posted notification and clears its saved flag.
 */
package com.samsung.dct.sta.surveys.ui.fragments;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.dct.sta.surveys.R;
import com.samsung.dct.sta.surveys.core.provider.Survey;
import com.samsung.dct.sta.surveys.core.provider.SurveySettingsProvider;
import com.samsung.dct.sta.surveys.ui.activities.SurveyActivity;

import java.util.Calendar;

public class FragmentSurveys extends SurveyAppFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Used by initLoader and restartLoader; onCreateLoader builds a loader only for this id and
     * returns null for any other.
     */
    private static final int LOADER_ID = 1;

    private TextView mTxtEmpty = null;
    private TextView mTxtSortOrder = null;
    private ListView mSurveyListView = null;
    private ImageView mSortSurvey = null;

    /**
     * Holds a column name used as the query's sort order. It must be one of the four values that
     * the dialog and onResume map to labels, and it stays TITLE only until onResume reads the
     * stored value.
     */
    private String mDefaultSortOrder = "TITLE";

    private SurveyCursorAdapter mAdapter = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter starts without a cursor, so rows appear only once onLoadFinished swaps one
        // in.
        mAdapter = new SurveyCursorAdapter(getActivity(), null, 0);

        mSurveyListView.setAdapter(mAdapter);
        // The empty view shows whenever the adapter has no rows, including before the first load
        // finishes.
        mSurveyListView.setEmptyView(mTxtEmpty);
        mSurveyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                surveySelected(position);
            }
        });

        mSortSurvey.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setItems(R.array.sort_by, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index of the tapped entry in R.array.sort_by: 0 is title, 1
                        // priority, 2 status and 3 time received, and any other index falls back
                        // to title. The cases must stay in step with the order of that array.
                        switch (which) {
                            case 1 :
                                mDefaultSortOrder = "PRIORITY";
                                mTxtSortOrder.setText(R.string.sort_priority);
                                break;

                            case 2 :
                                mDefaultSortOrder = "SURVEY_STATUS";
                                mTxtSortOrder.setText(R.string.sort_status);
                                break;

                            case 3 :
                                mDefaultSortOrder = "TIME_RECEIVED";
                                mTxtSortOrder.setText(R.string.sort_time_recv);
                                break;

                            case 0 :
                            default :
                                mDefaultSortOrder = "TITLE";
                                mTxtSortOrder.setText(R.string.sort_title);
                                break;
                        }

                        // Persisting the choice lets onResume restore it the next time the screen
                        // is shown.
                        SurveySettingsProvider.setDefaultSortOrder(getActivity(), mDefaultSortOrder);

                        // restartLoader drops the current loader, so onCreateLoader runs again and
                        // the query uses the new order; initLoader would keep the existing loader
                        // and its old order.
                        getLoaderManager().restartLoader(LOADER_ID, null,
                                FragmentSurveys.this);
                    }
                }).show();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.layout_fragment_surveys,
                container, false);

        mTxtEmpty     = (TextView) view.findViewById(R.id.empty);
        mTxtSortOrder = (TextView) view.findViewById(R.id.current_sort_order);
        mSurveyListView = (ListView) view.findViewById(R.id.survey_list);
        mSortSurvey   = (ImageView) view.findViewById(R.id.survey_sort);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The order is read again on every resume, and the label is picked by exact string match.
        // Any unknown or default value shows the title label.
        mDefaultSortOrder = SurveySettingsProvider.getDefaultSortOrder(getActivity());
        if (mDefaultSortOrder.compareTo("PRIORITY") == 0) {
            mTxtSortOrder.setText(R.string.sort_priority);
        } else if (mDefaultSortOrder.compareTo("SURVEY_STATUS") == 0) {
            mTxtSortOrder.setText(R.string.sort_status);
        } else if (mDefaultSortOrder.compareTo("TIME_RECEIVED") == 0) {
            mTxtSortOrder.setText(R.string.sort_time_recv);
        } else {
            mTxtSortOrder.setText(R.string.sort_title);
        }

        // On the first resume this creates the loader. Later resumes reconnect to the existing
        // loader, so the order read above takes effect only when the loader is first built.
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    public String getTitle() {
        // Implements the title that SurveyAppFragment requires of every subclass.
        return getActivity().getResources().getString(R.string.surveys);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        if (id == LOADER_ID) {
            // Null selection arguments load every row. bindView and surveySelected read columns by
            // position, so they depend on the column order of Survey.PROJECTION.
            loader = new CursorLoader(getActivity(), Survey.CONTENT_URI,
                    Survey.PROJECTION, null, null, mDefaultSortOrder);
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
       // With no surveys left, the notification with id 103 is cancelled and the stored display
       // flag is reset to false.
       if (data == null || (data != null && data.getCount() == 0)) {
            // Clear the notification flag on SharedPreferences, and the
            // notification displayed
            Context context = getActivity();
            NotificationManager nm = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(103);
            clearNotificationSharedPreference();
        }

        // swapCursor does not close the previous cursor, which the loader still owns.
        mAdapter.swapCursor(data);
        if (data != null) {
            // The cursor is registered for change notices on Survey.CONTENT_URI, so the
            // CursorLoader reloads when the provider reports a change.
            data.setNotificationUri(getActivity().getContentResolver(), Survey.CONTENT_URI);
        }
    }

    private void clearNotificationSharedPreference() {
        // Mode 0 opens the private preferences file. apply writes the change in the background
        // without blocking the UI thread.
        SharedPreferences settings = getActivity().getSharedPreferences(
                "savedSurveysPref", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("displayNotification", false);
        editor.apply();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference when the loader resets, so the list never reads a cursor
        // the loader is about to close.
        mAdapter.swapCursor(null);
    }

    private void surveySelected(int position) {
        // The adapter maps list positions one to one onto cursor rows. Column 0 of the projection
        // is passed on as the survey id.
        Cursor cursor = mAdapter.getCursor();
        cursor.moveToPosition(position);

        Intent intent = new Intent(getActivity(), SurveyActivity.class);
        intent.putExtra("survey_id", cursor.getString(0));

        startActivityForResult(intent, 1);
    }

    private class SurveyCursorAdapter extends CursorAdapter {

        public SurveyCursorAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The holder is attached in newView, and rows without one are left unbound.
            ViewDataHolder holder = (ViewDataHolder) view.getTag();
            if (holder != null) {
                holder.mTitle.setText(cursor.getString(1));

                // Column 8 is the status: 1 shows the active label, and every other value shows
                // the pending label.
                int surveyStatus = cursor.getInt(8);
                if (surveyStatus == 1) {
                    holder.mSurveyStatus.setText(R.string.active_survey);
                } else {
                    holder.mSurveyStatus.setText(R.string.pending_survey);
                }


                String [] week_days = context.getResources().getStringArray(R.array.week_days);

                Calendar time = Calendar.getInstance();
                // Column 5 holds epoch milliseconds, formatted as 24-hour H:MM. For example, 9:05
                // becomes "9:05" and 14:30 becomes "14:30".
                time.setTimeInMillis(cursor.getLong(5));
                String timeR = String.format("%d:%02d", time.get(Calendar.HOUR_OF_DAY),
                                             time.get(Calendar.MINUTE));

                // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one gives
                // an index from 0 to 6. week_days therefore needs seven entries, starting with
                // Sunday.
                holder.mTimeWeekDay.setText(week_days[time.get(Calendar.DAY_OF_WEEK)-1]);
                holder.mTime.setText(timeR);

                // Only the exact value "critical" in column 3 gets the flag icon; null or any
                // other value gets the normal icon.
                if ("critical".equals(cursor.getString(3))) {
                    holder.mPriority.setImageResource(R.drawable.icon_flag);
                } else {
                    holder.mPriority.setImageResource(R.drawable.normal_survey);
                }
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.survey_list_item, parent, false);

            // Caching the child views in the tag lets bindView fill recycled rows without calling
            // findViewById again.
            ViewDataHolder holder = new ViewDataHolder();
            holder.mTitle          = (TextView) view.findViewById(R.id.survey_title);
            holder.mSurveyStatus   = (TextView) view.findViewById(R.id.survey_status);
            holder.mTimeWeekDay    = (TextView) view.findViewById(R.id.txt_survey_time_weekday);
            holder.mTime           = (TextView) view.findViewById(R.id.txt_survey_time);
            holder.mPriority       = (ImageView) view.findViewById(R.id.survey_priority);

            view.setTag(holder);

            return view;
        }
    }

    /**
     * Per-row view cache, filled once in newView and read on every bindView.
     */
    private class ViewDataHolder {
        public TextView mTitle;
        public TextView mSurveyStatus;
        public TextView mTimeWeekDay;
        public TextView mTime;
        public ImageView mPriority;
    }
}

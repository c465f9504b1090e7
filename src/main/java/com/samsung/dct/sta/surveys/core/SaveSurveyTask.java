package com.samsung.dct.sta.surveys.core;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.samsung.dct.sta.surveys.SurveyUtils;
import com.samsung.dct.sta.surveys.core.provider.Survey;

/*
 * This class is responsible for saving the survey on a background thread and notifying the
 * handler class invoking this of the completion. 
 */

public class SaveSurveyTask extends AsyncTask<Survey, Integer, Integer> 
{
	private SurveySaveListener mSurveySaveListener = null;
	private Context mContext = null;
	
	public static final int MSG_SURVEY_SAVED = 0; // If the survey is saved
	public static final int MSG_SURVEY_SAVE_FAILED = 1; // If the survey was not saved
	
	public interface SurveySaveListener 
	{
		public void onSurveySaved(int status);
	}

	public SaveSurveyTask(Context context) 
	{
		mContext = context;
		// The context must implement SurveySaveListener, otherwise this cast throws
		// ClassCastException.
		mSurveySaveListener = (SurveySaveListener)context;
	}
	
	@Override
	protected Integer doInBackground(Survey... params) 
	{
		if (params != null) 
		{
			// Only the first survey is saved; further arguments are ignored.
			Survey survey = params[0];
			ContentValues values = new ContentValues();

			String stringData = null;
			try {
				// A serialization failure leaves stringData null, so the task ends with
				// MSG_SURVEY_SAVE_FAILED.
				stringData = survey.toXML();
			} catch(Exception ex) { /* Ignore*/ }

			if(stringData != null) {
				// Pack the XML data
				String expEncData = SurveyUtils.packLocal(mContext, stringData);
				if(expEncData != null) {
					// Status 0 keeps the row out of SurveyEnabler.cleanup, which deletes only rows
					// with status 1.
					values.put("SURVEY_STATUS", Integer.valueOf(0));
					values.put("SAVED_DATA", expEncData);

					int updated = mContext.getContentResolver().update(Survey.CONTENT_URI, values,
							"_id = ?", 
							new String[] { survey.mID });

					// Success needs exactly one updated row; zero rows, meaning no survey with
					// this _id, counts as a failure.
					if(updated == 1) {
						return MSG_SURVEY_SAVED;
					}
				}
			}
		}
		return MSG_SURVEY_SAVE_FAILED;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	// Notifies the invoking class of the completion
	@Override
	protected void onPostExecute(final Integer status) {
		super.onPostExecute(status);
		// AsyncTask runs this on the UI thread, so the listener may touch views.
		mSurveySaveListener.onSurveySaved(status);    
	}
	
}

/*
 * Shows one survey for answering. onCreate reads the survey ID from the intent and starts
 * LoadSurveyTask, which reads and parses the survey's row off the main thread. The result is
 * stored, and a Handler message triggers buildSurveyScreen, which adds one QuestionControl per
 * supported question. Submit runs SurveyResponseBuilder and Save runs SaveSurveyTask on mSurvey
 * after each control updates its selections, and their listener callbacks decide whether the
 * activity finishes. Back and Up both open a save-or-discard dialog instead of leaving directly.
 */
package com.samsung.dct.sta.surveys.ui.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.samsung.dct.sta.surveys.R;
import com.samsung.dct.sta.surveys.SurveyUtils;
import com.samsung.dct.sta.surveys.core.SaveSurveyTask;
import com.samsung.dct.sta.surveys.core.SurveyParser;
import com.samsung.dct.sta.surveys.core.SurveyResponseBuilder;
import com.samsung.dct.sta.surveys.core.provider.Survey;
import com.samsung.dct.sta.surveys.ui.controls.Control;
import com.samsung.dct.sta.surveys.ui.controls.QuestionControl;
import com.samsung.dct.sta.utils.Log;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

public class SurveyActivity extends Activity implements
		SurveyResponseBuilder.ResponseBuilderListener,
		SaveSurveyTask.SurveySaveListener {
	public static final String EXTRA_SURVEY_ID = "survey_id";
	public static final int REQUEST_CODE = 1;

	private static final int MSG_SURVEY_LOADED = 0;

	private String mSurveyID = "";
	private Survey mSurvey = null;
	/**
	 * Filled only by buildSurveyScreen, in question order; submit and save walk it.
	 */
	private ArrayList<QuestionControl> mQuestionControls = new ArrayList<QuestionControl>();
	private LinearLayout mQuestionContainer = null;
	private Button mBtnSubmit = null;

	/**
	 * Runs on the main thread; MSG_SURVEY_LOADED is posted by surveyLoaded once loading ends.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SURVEY_LOADED:
				buildSurveyScreen();
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_survey_screen);

		// Without extras the activity finishes; with extras but no survey_id key, mSurveyID
		// becomes null.
		Bundle args = getIntent().getExtras();
		if (args != null) {
			mSurveyID = args.getString(EXTRA_SURVEY_ID);
		} else {
			finish();
		}

		mQuestionContainer = (LinearLayout) findViewById(R.id.survey_control_container);
		mBtnSubmit = (Button) findViewById(R.id.btn_submit_survey);

		ActionBar actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(false);
		Drawable actionBarBg = getResources().getDrawable(
				R.drawable.actionbar);
		actionBar.setBackgroundDrawable(actionBarBg); 

		getActionBar().setDisplayHomeAsUpEnabled(true);

		mBtnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submitSurvey();
			}
		});

		// The screen is built only after LoadSurveyTask delivers its result.
		LoadSurveyTask task = new LoadSurveyTask();
		task.execute(mSurveyID);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up does not navigate directly; like onBackPressed, it asks whether to save or
			// discard.
			showSaveDiscard();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		showSaveDiscard();
	}

	/**
	 * Called from onPostExecute; a null survey still posts the message, and buildSurveyScreen then
	 * finishes the activity.
	 */
	private void surveyLoaded(Survey survey) {
		mSurvey = survey;
		mHandler.sendEmptyMessage(MSG_SURVEY_LOADED);
	}

	/**
	 * Discard resets the stored progress and closes at once; Save closes only when onSurveySaved
	 * reports status 0.
	 */
	private void showSaveDiscard() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.save_survey_title)
				.setMessage(R.string.save_survey_message)
				.setNegativeButton(R.string.discard,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								discardChanges();
								finish();
							}
						})
				.setPositiveButton(R.string.save,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								saveSurvey();
							}
						}).show();
	}

	private void buildSurveyScreen() {
		if (mSurvey != null) {
			ActionBar actionBar = getActionBar();
			actionBar.setTitle(mSurvey.mTitle);
			for (Survey.SurveyQuestion question : mSurvey.mQuestions) {
				QuestionControl control = null;
				// The type strings "1", "2" and "3" each select a QuestionControl of that kind;
				// any other type gets no control and is not shown.
				if (question.mType.compareTo("2") == 0) {
					control = new QuestionControl(this, 2);
				} else if (question.mType
						.compareTo("3") == 0) {
					control = new QuestionControl(this, 3);
				} else if (question.mType
						.compareTo("1") == 0) {
					control = new QuestionControl(this, 1);
				}

				if (control != null) {
					control.init(question);
					mQuestionContainer.addView(control.getView());
					mQuestionControls.add(control);
				}
			}
		}else{
			finish();
		}
	}

	/**
	 * Ignored until a survey is loaded; the builder runs asynchronously and reports through
	 * onResponseCreated.
	 */
	private void submitSurvey() {
		if (mSurvey == null)
			return;
		for (Control control : mQuestionControls) {
			((QuestionControl) control).updateSelections();
		}

		SurveyResponseBuilder responseTask = new SurveyResponseBuilder(this);
		responseTask.execute(mSurvey);
	}

	/**
	 * Same selection update as submitSurvey, then an asynchronous save that reports through
	 * onSurveySaved.
	 */
	private void saveSurvey() {
		for (Control control : mQuestionControls) {
			((QuestionControl) control).updateSelections();
		}
		SaveSurveyTask task = new SaveSurveyTask(this);
		task.execute(mSurvey);
	}

	private void discardChanges() {
		if (mSurvey == null)
			return;
		// Targets the survey row whose _id matches; the toast appears only when at least one row
		// changed, while the count is logged either way.
		ContentValues values = new ContentValues();
		values.put("SAVED_DATA", "");
		values.put("SURVEY_STATUS", 1);
		int updated = this.getContentResolver().update(Survey.CONTENT_URI,
				values, "_id = ?", new String[] { mSurvey.mID });
		if (updated > 0) {
			Toast.makeText(this, R.string.survey_discarded, Toast.LENGTH_LONG)
					.show();
		}
		Log.i("SurveysInt", "Survey [" + mSurvey.mID + "] updated: "+updated);
	}

	@Override
	public void onResponseCreated(int status) {
		// Status 2 shows the missing-answers dialog and keeps the activity open for editing; any
		// other status clears the controls and closes.
		if(status == 2){
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.missing_required_answers_title)
			.setMessage(R.string.missing_required_answers_message)
					.setPositiveButton(R.string.ok,null).show();
		}else{
			mQuestionControls.clear();
			finish();
		}
	}

	@Override
	public void onSurveySaved(int status) {
		// Only status 0 counts as saved; on any other value the error toast is shown and the
		// activity stays open, so the user can retry or discard.
		if (status == 0) {
			Toast.makeText(this, R.string.survey_saved, Toast.LENGTH_LONG)
					.show();
		} else {
			Toast.makeText(this, R.string.unable_to_save_survey,
					Toast.LENGTH_LONG).show();
			return;
		}
		setResult(RESULT_OK);
		finish();
		mQuestionControls.clear();
	}

	@Override
    protected void onNewIntent(Intent intent) {
    	// The shown survey is not reloaded; the new intent is only checked, and a non-MAIN action
    	// is logged.
    	resolveIntent(intent);
    }	
    
    private void resolveIntent(Intent intent){
    	String action = intent.getAction();
    	if (!Intent.ACTION_MAIN.equals(action)){
    		Log.e("SurveysInt", "Unknown intent " + intent);
    	}
    }	


	private class LoadSurveyTask extends AsyncTask<String, Void, Survey> {

		@Override
		protected Survey doInBackground(String... params) {
			// Returns null when the row is missing, nothing can be unpacked or anything throws;
			// buildSurveyScreen then finishes the activity.
			String id = params[0];
			Survey survey = null;
			Cursor cursor = null;
			try {
				cursor = getContentResolver().query(Survey.CONTENT_URI,
						null, "_id = ?",
						new String[] { id }, null);
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						String data = "";
						// Load saved data if it is not encrypted and not empty,
						// otherwise load the original data
						if(cursor.getInt(8) == 0){
							data = cursor.getString(7);
						}
						if (data == null || data.isEmpty())
							data = cursor.getString(6);
						// A null result from unpackLocal skips parsing and leaves survey null.
						byte[] json = SurveyUtils.unpackLocal(getApplicationContext(), data);
						if (json != null) {
							ByteArrayInputStream in = new ByteArrayInputStream(
									json);
							SurveyParser parser = new SurveyParser();
							survey = parser.parse(in);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Closed even when the query or parsing throws.
				if (cursor != null)
					cursor.close();
			}
			return survey;
		}

		@Override
		protected void onPostExecute(Survey result) {
			super.onPostExecute(result);
			surveyLoaded(result);
		}

	}
}

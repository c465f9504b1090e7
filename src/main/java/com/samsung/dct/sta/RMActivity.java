/*
 * Base activity that tracks one alert dialog and one progress dialog and dismisses both when it
 * finishes or is destroyed. Showing a builder from createDialog closes the tracked alert first,
 * and showProgressDialog closes the tracked progress dialog first, so a new dialog replaces the
 * old one. Once the activity is finishing, nothing is shown and both show paths return null.
 */
package com.samsung.dct.sta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class RMActivity extends Activity {
	private AlertDialog mDlg;
	private ProgressDialog mProgressDlg;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
 		mDlg = null;
	}
	
	@Override
	protected void onDestroy() {
		closeDialog();
 		closeProgressDialog();
		super.onDestroy();
	}

	@Override
	public void finish() {
		closeDialog();
 		closeProgressDialog();
		super.finish();
	}
	
	public AlertDialog.Builder createDialog() {
		return new RMDialog(this);
	}
	
	void closeDialog() {
		if (mDlg != null) {
			if (mDlg.isShowing()) {
				mDlg.dismiss();
			}
		}
		
		mDlg = null;
	}
	
	ProgressDialog getProgressDialog() {
		return mProgressDlg;
	}
	
	void closeProgressDialog() {
		if (isProgressShowing()) {
			mProgressDlg.dismiss();
		}
		
		mProgressDlg = null;
	}

	boolean isProgressShowing() {
		return (mProgressDlg != null && mProgressDlg.isShowing()) ? true : false;
	}
	
	ProgressDialog showProgressDialog(CharSequence title, CharSequence message, boolean indeterminate) {
		closeProgressDialog();
		// Skipped when finishing because finish has already closed the dialogs, so nothing would
		// close a new one; the field then stays null.
		if (!isFinishing()) {
			mProgressDlg = ProgressDialog.show(this, title, message, indeterminate);
		}
		return mProgressDlg;
	}

	ProgressDialog showProgressDialog(CharSequence message) {
		return showProgressDialog("", message, false);
	}
	
	/*
	 ******************************************************************************************
	 * Presentation layer
	 ******************************************************************************************
	 */
	
	private class RMDialog extends AlertDialog.Builder {

		public RMDialog(Context context) {
			super(context);
		}
		
		@Override
		public AlertDialog show() {
			closeDialog();
			// Same finishing check as for progress dialogs; mDlg is overwritten even with null so
			// closeDialog never acts on a stale dialog.
			AlertDialog dlg = (!isFinishing()) ? super.show() : null;
			mDlg = dlg;
			
			return dlg;
		}
	}
	
	void startActivity(Class<?> cls) {
		Intent i = new Intent(this, cls);
		startActivity(i);
	}
}

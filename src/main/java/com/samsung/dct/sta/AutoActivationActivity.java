/*
 * Shows the auto-activation layout and runs the shared ConsumerInstaller while the activity is
 * visible. The installer starts in onStart with a true flag and stops in onStop. After stopping,
 * the activity finishes itself, so it never comes back from the background.
 */
package com.samsung.dct.sta;

import android.os.Bundle;

import com.samsung.dct.retailagent.library.R;

public class AutoActivationActivity extends RMActivity {

	private ConsumerInstaller consumerInstaller;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.auto_activation_main);
	    consumerInstaller = ConsumerInstaller.getInstance(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		consumerInstaller.start(this, true);
	}

	@Override
	protected void onStop() {
		consumerInstaller.stop(this);
		super.onStop();
		if (isFinishing() == false)
			finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
}

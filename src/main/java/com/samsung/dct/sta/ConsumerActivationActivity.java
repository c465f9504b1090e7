/*
 * Shows a confirm and cancel screen and hands both choices to a ConsumerInstaller obtained in
 * onCreate. If a config file exists at a fixed storage path, cancel stays disabled and onStart
 * clicks confirm itself. Otherwise onStart enables confirm and both buttons wait for the user. The
 * installer is started in onStart and stopped in onStop, and any stop also finishes the activity.
 */
package com.samsung.dct.sta;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;

import com.samsung.dct.retailagent.library.R;
import com.samsung.dct.sta.utils.Log;

import java.io.File;

public class ConsumerActivationActivity extends RMActivity {

    private static  String DI_CONFIG_FILE="DIconfig.txt";
    private static  String DI_CONFIG_PATH="/storage/emulated/0/Contents";
  /**
   * Elapsed time of the last accepted confirm click; starts at 0.
   */
  private long mLastClickTime;

  private boolean mLoginWithConfigFile = false;

    private Button mConfirm = null;

	private ConsumerInstaller consumerInstaller;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.consumer_activation_main);

        File configFile = new File(DI_CONFIG_PATH, DI_CONFIG_FILE);
        if( configFile.exists()) mLoginWithConfigFile = true;

        Button cancel = (Button) findViewById(R.id.button1);
        cancel.setEnabled(false);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel(v);
            }
        });

        if(!mLoginWithConfigFile)   cancel.setEnabled(true);

        mConfirm = (Button) findViewById(R.id.button2);
        mConfirm.setEnabled(false);
        mConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clicks within 5000 ms of the last accepted one are dropped. If a click was
                // accepted at 10000, a click at 13000 gives 3000 and is ignored, while one at
                // 15000 gives 5000 and goes through. Because the field starts at 0, a click in the
                // first 5000 ms after boot is also dropped.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 5000){
                    // do nothing
                }else {

                    mLastClickTime = SystemClock.elapsedRealtime();
                    onConfirm(v);
                }
            }
        });

		consumerInstaller = ConsumerInstaller.getInstance(this);
    }
    
    
    @Override
    public void onStart() {
        super.onStart();
        
        // Started before the automatic confirm click below, so onConfirm reaches an installer that
        // is already started.
        consumerInstaller.start(this, false);

        //check existing configfile
        if(mLoginWithConfigFile)   mConfirm.performClick();
        else mConfirm.setEnabled(true);

    }

    @Override
    protected void onStop() {
        consumerInstaller.stop(this);
        
        super.onStop();
        
        // Finishing on any stop that was not already a finish closes the screen when the user
        // leaves it, for example with Home, instead of keeping it in the back stack.
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    
    public void onCancel(View view) {
        consumerInstaller.onCancel(view);
        finish();
    }
    
    public void onConfirm(View view) {
        Log.d("ConsumerActivationActivity", "onConfirm");
        consumerInstaller.onConfirm(view);
    }
    
}

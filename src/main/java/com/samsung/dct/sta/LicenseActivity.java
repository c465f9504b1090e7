/*
 * Shows the license layout with an up arrow in the action bar; tapping it goes to the parent
 * activity and finishes this one, while other menu items get the default handling.
 */
package com.samsung.dct.sta;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.samsung.dct.retailagent.library.R;

public class LicenseActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.license);
		
		// getActionBar() must not be null here, so the activity's theme needs an action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);
	    getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar));
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean onOptionSelected = false;
    	switch(item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                finish();
                onOptionSelected = true;
                break;  
            default:
            	onOptionSelected = super.onOptionsItemSelected(item);
            	break;
        }
        return onOptionSelected;
    }
}

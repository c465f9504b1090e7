/*
 * Hosts the survey list in a ViewPager with a single page, a FragmentSurveys, under a
 * PagerTabStrip. A separate title TextView in a font loaded from assets mirrors the current page's
 * title as pages are selected or scrolled. Up goes to the parent activity and finishes this one.
 */
package com.samsung.dct.sta.surveys.ui.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.widget.TextView;

import com.samsung.dct.sta.surveys.R;
import com.samsung.dct.sta.surveys.ui.fragments.FragmentSurveys;

public class SurveysActivity extends FragmentActivity{

	private SurveyAppFragmentPagerAdapter mSurveyAppFragmentPagerAdapter;
	private TextView mTxtTitle = null;
	private PagerTabStrip mTabStrip = null;
	
	private ViewPager mViewPager;	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_activity_surveys);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		Drawable actionBarBg = getResources().getDrawable(
				R.drawable.actionbar);
		actionBar.setBackgroundDrawable(actionBarBg); 
		
		mTxtTitle = (TextView)findViewById(R.id.txt_survey_title);
		// The font is loaded from the APK's assets on every onCreate.
		Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/roboto_light.ttf");
		mTxtTitle.setTypeface(typeface);		
		
		// FragmentStatePagerAdapter may destroy fragments of pages far from the current one and
		// keep only their saved state; with a single page this does not arise.
		mSurveyAppFragmentPagerAdapter = new SurveyAppFragmentPagerAdapter(getSupportFragmentManager());		
		mViewPager = (ViewPager)findViewById(R.id.pager);		
		mViewPager.setAdapter(mSurveyAppFragmentPagerAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {				
			
			@Override
			public void onPageSelected(int position) {
				mTxtTitle.setText(mSurveyAppFragmentPagerAdapter.getPageTitle(position));
				
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				// position is the page on the left of the scroll, so the title follows that page
				// during a drag; with one page it is always 0.
				mTxtTitle.setText(mSurveyAppFragmentPagerAdapter.getPageTitle(position));
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});

		mTabStrip = (PagerTabStrip)findViewById(R.id.pager_tab_strip);
		mTabStrip.setTabIndicatorColorResource(R.color.color_radio_selected);
	}	
	
	private class SurveyAppFragmentPagerAdapter extends FragmentStatePagerAdapter {

		public SurveyAppFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Only position 0 has a fragment; getCount of 1 keeps the pager from asking for any
			// other.
			Fragment fragment = null;

			switch (position) {
			case 0:
				fragment = new FragmentSurveys();
				break;
			default:
				break;
			}
			return fragment;
		}
		
		@Override
		public int getCount() {
			return 1;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			// Positions other than 0 get an empty title.
			String title = "";

			switch (position) {
			case 0:
				title = getString(R.string.surveys); 
				break;			

			default:
				break;
			}
			return title;
		}
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
	        	// navigateUpFromSameTask starts the parent activity declared in the manifest;
	        	// finish then closes this one.
	        	NavUtils.navigateUpFromSameTask(this);
	        	finish();
	            break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}	

	@Override
    protected void onNewIntent(Intent intent) {
		// Only delegates; the new intent is not stored with setIntent, so getIntent keeps
		// returning the original.
		super.onNewIntent(intent);
    }		
	
}

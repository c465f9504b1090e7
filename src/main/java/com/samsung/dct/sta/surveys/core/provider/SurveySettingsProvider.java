/*
 * Keeps survey preferences in the private "survey_settings" SharedPreferences file: a default sort
 * order and the last stored latitude and longitude. Every static method opens that same file by
 * name, so setters and getters share state only through it. Setters use commit(), which writes
 * synchronously before returning.
 */
package com.samsung.dct.sta.surveys.core.provider;

import android.content.Context;
import android.content.SharedPreferences;

import com.samsung.dct.sta.storage.mqtt.SurveyMQTTSettings;
import com.samsung.dct.sta.utils.Log;

public class SurveySettingsProvider extends SurveyMQTTSettings{
	public static final String SORT_ORDER = "sort_order";
	private static final String LOCATION_LATITUDE = "lat";
	private static final String LOCATION_LONGITUDE ="long";
	
	public static void setDefaultSortOrder(Context ctx, String order){
		SharedPreferences prefs = ctx.getSharedPreferences("survey_settings", 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(SORT_ORDER, order);
		editor.commit();
	}
	
	public static String getDefaultSortOrder(Context ctx){
		SharedPreferences prefs = ctx.getSharedPreferences("survey_settings", 0);
		// Returns "TITLE" when no order has been set yet.
		return prefs.getString(SORT_ORDER, "TITLE");
	}

	public static void updateLocationSettings(Context ctx, double lat, double lng){
		SharedPreferences prefs = ctx.getSharedPreferences("survey_settings", 0);
		SharedPreferences.Editor editor = prefs.edit();
		// SharedPreferences has no double type, so each coordinate is narrowed to float before it
		// is stored.
		editor.putFloat(LOCATION_LATITUDE, (float)lat);
		editor.putFloat(LOCATION_LONGITUDE, (float)lng);
		Log.d("SurveysInt", "Lat = " + lat + " Long = " + lng);
		editor.commit();
	}
	
	public static float getLatitude(Context cts){
		SharedPreferences prefs = cts.getSharedPreferences("survey_settings", 0);
		// Returns 0 when no latitude has been stored; getLongitude falls back the same way.
		return prefs.getFloat(LOCATION_LATITUDE, 0);
	}
	
	public static float getLongitude(Context cts){
		SharedPreferences prefs = cts.getSharedPreferences("survey_settings", 0);
		return prefs.getFloat(LOCATION_LONGITUDE, 0);
	}
}

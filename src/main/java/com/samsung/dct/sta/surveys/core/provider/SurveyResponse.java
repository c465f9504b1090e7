/*
 * Defines the SQLite table, column names and content URIs for stored survey responses as static
 * constants, so nothing here is instantiated. CREATE_TABLE and DROP_TABLE build and remove the
 * same table that the column constants describe. The INDEX_COLUMN_* values and PROJECTION list the
 * four columns in one shared order, so the names, indexes and projection must change together.
 */
package com.samsung.dct.sta.surveys.core.provider;

import android.net.Uri;

public class SurveyResponse {
	public static final String TABLE_NAME = "SurveyResponse";	

	public static final String COLUMN_ID = "ID";
	public static final String COLUMN_TITLE = "TITLE";
	public static final String COLUMN_JSON_DATA = "JSON_DATA";
	public static final String COLUMN_DIRTY = "DIRTY";


	/**
	 * These positions 0 to 3 hold only for cursors whose columns come in PROJECTION's order.
	 */
	public static final int INDEX_COLUMN_ID = 0;
	public static final int INDEX_COLUMN_TITLE = 1;
	public static final int INDEX_COLUMN_JSON_DATA = 2;
	public static final int INDEX_COLUMN_DIRTY = 3;	
	
	/**
	 * Values of the DIRTY flag; the column's DEFAULT 0 makes every newly inserted row clean.
	 */
	public static final int SURVEY_REPONSE_CLEAN = 0;
	public static final int SURVEY_REPONSE_DIRTY = 1;
	
	public static final String[] PROJECTION = new String[] {
		COLUMN_ID,
        COLUMN_TITLE,
   		COLUMN_JSON_DATA,
   		COLUMN_DIRTY
	};	
	
	public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +		
			COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + 
			COLUMN_TITLE + " TEXT," +
			COLUMN_JSON_DATA + " TEXT," +
			COLUMN_DIRTY + " INTEGER DEFAULT 0 " + 
			")";	
	public static final String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;	
	
	public static final Uri CONTENT_URI = Uri.parse("content://com.samsung.dct" + ".sta.surveys.provider/" + TABLE_NAME);
  
    /**
     * ADD, DEL and UPDATE each append one more path segment to CONTENT_URI's path under the same
     * authority.
     */
    public static final Uri CONTENT_ADD_URI = Uri.parse("content://com.samsung.dct" + ".sta.surveys.provider/" + TABLE_NAME + "/ADD");
    
    public static final Uri CONTENT_DEL_URI = Uri.parse("content://com.samsung.dct" + ".sta.surveys.provider/" + TABLE_NAME + "/DEL");   
    
    public static final Uri CONTENT_UPD_URI = Uri.parse("content://com.samsung.dct" + ".sta.surveys.provider/" + TABLE_NAME + "/UPDATE");     

	
}

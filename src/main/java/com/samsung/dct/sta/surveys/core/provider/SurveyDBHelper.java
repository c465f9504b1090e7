/*
 * Creates and versions the SQLite database behind the survey content provider, holding the Surveys
 * table and the SurveyResponse table.
 */
package com.samsung.dct.sta.surveys.core.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.samsung.dct.sta.utils.Log;

class SurveyDBHelper extends SQLiteOpenHelper
{
	public static final String DATABASE_NAME    = "SurveyApplication.db";
	public static final int    DATABASE_VERSION = 6;

	public SurveyDBHelper(Context context)
	{
		super(context, SurveyDBHelper.DATABASE_NAME, null, SurveyDBHelper.DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		Log.d("SurveysInt", "SurveyDBHelper - on create");

		db.execSQL( Survey.CREATE_TABLE );
		// DIRTY defaults to 0, and with AUTOINCREMENT SQLite never reuses an id after rows are
		// deleted.
		db.execSQL("CREATE TABLE SurveyResponse (ID INTEGER PRIMARY KEY AUTOINCREMENT, TITLE TEXT,JSON_DATA TEXT,DIRTY INTEGER DEFAULT 0 )" );
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// This function called whenever version is different//

		if( oldVersion != newVersion )
		{
			// Every upgrade drops both tables, so stored surveys and responses are lost before
			// onCreate rebuilds them empty.
			db.execSQL( Survey.DROP_TABLE );
			db.execSQL("DROP TABLE IF EXISTS SurveyResponse" );
		}
		// On upgrade call onCreate to upgrade for a new database version //
		onCreate(db);
	}
}

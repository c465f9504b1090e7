/*
 * Exposes the Surveys and SurveyResponse tables through a content provider, with one URI path per
 * table mapped by a static UriMatcher. Each operation matches the URI to a table name, runs the
 * matching SQLiteDatabase call through the helper and, when rows changed, notifies observers. An
 * unmatched URI leaves the name empty, so the call is logged and returns null or 0. Survey changes
 * are announced on the table's content URI, while response changes use separate add, update and
 * delete URIs from SurveyResponse.
 */
package com.samsung.dct.sta.surveys.core.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.samsung.dct.sta.utils.Log;

/**
 * Manages database queries on behalf of a client
 *
 */
public class SurveyProvider extends ContentProvider
{
	final static String AUTHORITY          = "com.samsung.dct.sta.surveys.provider";
	private static final int TABLE_SURVEY_CODE = 1;
	private static final int TABLE_SURVEY_RESPONSE_CODE = 2;
    /** Maps content URIs to the tables **/
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private SurveyDBHelper mDBHelper = null;

	static
	{
		// Only the bare table paths are registered, so a URI with a row id appended, such as
		// .../Surveys/5, matches neither and is rejected by every operation.
		sUriMatcher.addURI(SurveyProvider.AUTHORITY, Survey.TABLE_NAME, SurveyProvider.TABLE_SURVEY_CODE);		
		sUriMatcher.addURI(SurveyProvider.AUTHORITY, "SurveyResponse", SurveyProvider.TABLE_SURVEY_RESPONSE_CODE);		
	}

	@Override
	public String getType(Uri uri)
	{
		String result = null;

		// Both tables report the single-item MIME type, even for the table path; unmatched URIs
		// give null.
		switch( sUriMatcher.match(uri))
		{
		case TABLE_SURVEY_CODE:		
			result = "vnd.android.cursor.item/" + Survey.TABLE_NAME;
			break;
		case TABLE_SURVEY_RESPONSE_CODE:		
			result = "vnd.android.cursor.item/SurveyResponse";
			break;
		}

		return(result);
	}

	/**
	 * Creates the database helper to access the data store
	 */
	@Override
	public boolean onCreate()
	{
		// Only builds the helper; the database file is opened or created on the first
		// getReadableDatabase or getWritableDatabase call.
		this.mDBHelper = new SurveyDBHelper(getContext());
		return true;
	}

	/**
	 * Used when querying the database for items that match the selection criteria
	 */
	@Override
	public Cursor query(Uri uri, String[] requestedColumns, String selection, String[] selectionArguments, String sortOrder)
	{
		Cursor queryCursor = null;
		String tableName = "";

		// Opened before the URI is checked, so even a rejected query opens the database.
		SQLiteDatabase db = this.mDBHelper.getReadableDatabase();

		switch( sUriMatcher.match(uri))
		{
		case TABLE_SURVEY_CODE:		
			tableName = Survey.TABLE_NAME;
			// A null projection means all columns, using the table's full projection.
			requestedColumns = (requestedColumns == null ? Survey.PROJECTION : requestedColumns);
			break;
		case TABLE_SURVEY_RESPONSE_CODE:
			tableName = "SurveyResponse";
			requestedColumns = (requestedColumns == null ? SurveyResponse.PROJECTION : requestedColumns);
			break;
		}

		if( tableName.isEmpty() == false )
		{
			// Grouping and having are not supported; selection, its arguments and the sort order
			// are passed straight through.
			queryCursor = db.query(tableName, requestedColumns, selection, selectionArguments, null, null, sortOrder);
		}
		else
			Log.d("SurveysInt", "SurveyProvider - query: uri match not found");

		return queryCursor;
	}

	/**
	 * Used when inserting new objects into the database
	 */
	@Override
	public Uri insert(Uri insUri, ContentValues values)
	{
		long    rowID  = 0;
		String  tableName = "";
		Uri     contentUri = null;
		Uri uri = null;

		SQLiteDatabase db = this.mDBHelper.getWritableDatabase();

		switch( sUriMatcher.match(insUri))
		{
		case TABLE_SURVEY_CODE:		
			tableName = Survey.TABLE_NAME;
			contentUri = Survey.CONTENT_URI;
			break;
		case TABLE_SURVEY_RESPONSE_CODE:		
			tableName = "SurveyResponse";
			contentUri = SurveyResponse.CONTENT_URI;
			break;
		}
		
		if( tableName.isEmpty() == false )
		{
			// SQLiteDatabase.insert returns -1 on failure, for example a duplicate survey id.
			rowID = db.insert(tableName, null, values);

			if( rowID > 0 )
			{
				switch( sUriMatcher.match(insUri))
				{
				case TABLE_SURVEY_CODE:
					getContext().getContentResolver().notifyChange(Survey.CONTENT_URI, null);
					break;
				case TABLE_SURVEY_RESPONSE_CODE:
					getContext().getContentResolver().notifyChange(SurveyResponse.CONTENT_ADD_URI, null);
					break;
				}
			}
			if( rowID != -1 )
				uri = Uri.parse( contentUri + "/" + rowID );
		}
		else
			Log.d("SurveysInt", "SurveyProvider - insert: uri match not found");

		return uri;
	}

	/**
	 * Used when updating existing objects
	 */
	@Override
	public int update(Uri updUri, ContentValues values, String selection, String[] selectionArgs)
	{
		int result = 0;
		String  tableName = "";

		SQLiteDatabase db = this.mDBHelper.getWritableDatabase();

		switch( sUriMatcher.match(updUri))
		{
		case TABLE_SURVEY_CODE:		
			tableName = Survey.TABLE_NAME;
			break;
		case TABLE_SURVEY_RESPONSE_CODE:		
			tableName = "SurveyResponse";
			break;
		}
		
		if( tableName.isEmpty() == false )
		{
			// result is the number of rows changed; observers are told only when it is above 0.
			result            = db.update( tableName, values, selection, selectionArgs);

			if( result > 0 )
			{
				switch( sUriMatcher.match(updUri))
				{
				case TABLE_SURVEY_CODE:
					getContext().getContentResolver().notifyChange(Survey.CONTENT_URI, null);
					break;
				case TABLE_SURVEY_RESPONSE_CODE:
					getContext().getContentResolver().notifyChange(SurveyResponse.CONTENT_UPD_URI, null);
					break;
				}
			}
			
		}
		else
			Log.d("SurveysInt", "SurveyProvider - update: uri match not found");
		
		return result;
	}

	/**
	 * Used when deleting Objects from the database
	 */
	@Override
	public int delete(Uri delUri, String selection, String[] selectionArgs)
	{
		int result = 0;
		String tableName = "";

		SQLiteDatabase db = this.mDBHelper.getWritableDatabase();

		switch( sUriMatcher.match(delUri))
		{
		case TABLE_SURVEY_CODE:		
			tableName = Survey.TABLE_NAME;
			break;
		case TABLE_SURVEY_RESPONSE_CODE:		
			tableName = "SurveyResponse";
			break;
		}

		if( tableName.isEmpty() == false )
		{
			// A null selection deletes every row of the table, as SQLiteDatabase.delete does.
			result = db.delete(tableName, selection, selectionArgs);
			
			if( result > 0 )
			{
				switch( sUriMatcher.match(delUri))
				{
				case TABLE_SURVEY_CODE:
					getContext().getContentResolver().notifyChange(Survey.CONTENT_URI, null);
					break;
				case TABLE_SURVEY_RESPONSE_CODE:
					getContext().getContentResolver().notifyChange(SurveyResponse.CONTENT_DEL_URI, null);
					break;
				}
			}
			
		}		
		else
			Log.d("SurveysInt", "SurveyProvider - delete: uri match not found");


		return result;
	}

}

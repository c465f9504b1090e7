/*
 * Holds one survey as plain public fields, with a list of questions carrying their options, chosen
 * answers and free-form text, and turns it into an XML document with toXML. toXML writes the
 * survey element and then has each question, and each question its choices, append their own
 * elements through the shared XmlSerializer, with setAttributeSoft skipping null fields. The
 * static constants describe the Surveys table for the content provider: its name, content URI,
 * create and drop statements, and column names whose indexes follow the order of PROJECTION.
 */
package com.samsung.dct.sta.surveys.core.provider;

import android.net.Uri;
import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

/**
 * An object representing an individual survey
 */
public class Survey
{
	/**
	 * One question; its flags are kept as the strings "true" or "false" rather than booleans, so
	 * they are written to XML unchanged.
	 */
	public static final class SurveyQuestion
	{
		private static final String IS_DROPDOWN = "true";

		private static final String REQUIRED                                              = "true";
		
		public static final String QUESTION_TYPE_MUL_SINGLE_CHOICE                        = "1";
		public static final String QUESTION_TYPE_FREE_FORM                                = "2";
		public static final String QUESTION_TYPE_MUL_MUL_CHOICE                           = "3";

		/** The question for the survey */
		public String                   		mQuestion                   = "";
		/** The type of question being asked */
		public String                   		mType                       = "";
		/** The ID of the question */
		public String               			mID                         = "";
		/** The Free form answer to the question */
		public String                      		mFreeForm                   = "";
		/** True if an answer is required to the question, false if not */
		public String               			mRequired                   = "false";
		/** True if the question has a dropdown */
		public String               			mDropDown                   = "false";
		/** The name to identify the individual question by*/
		public String               			mName                       = "";
		/** array list of choices for multiple choice questions */
		public ArrayList<SurveyQuestion.Choice>	mOptions                    = new ArrayList<SurveyQuestion.Choice>();
		/** Array list of choices that the user has selected from the list */
		public ArrayList<SurveyQuestion.Choice> mSelections                 = new ArrayList<SurveyQuestion.Choice>();
		
		/**
		 * Attributes are written right after startTag because XmlSerializer only accepts them
		 * before any child content; children follow in the order options, selections, then the
		 * free-form answer.
		 */
		protected void addToXML(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException
		{
			serializer.startTag( "", Survey.TAG_QUESTION );
			Survey.setAttributeSoft(serializer, Survey.TAG_ATTRIBUTE_ID, mID);
			Survey.setAttributeSoft(serializer, Survey.TAG_ATTRIBUTE_TYPE, mType);
			Survey.setAttributeSoft(serializer, Survey.TAG_ATTRIBUTE_VALUE, mQuestion);
			Survey.setAttributeSoft(serializer, Survey.TAG_ATTRIBUTE_DROPDOWN, mDropDown);
			Survey.setAttributeSoft(serializer, Survey.TAG_ATTRIBUTE_REQUIRED, mRequired);
			Survey.setAttributeSoft(serializer, Survey.TAG_ATTRIBUTE_NAME, mName);

			for (Choice choice : mOptions)
			{
				choice.addToXML(serializer);
			}

			for (Choice choice : mSelections)
			{
				// Selections are written as separate elements from the choice list, so the same
				// option can appear both as a choice and as a selection.
				serializer.startTag("", Survey.TAG_SELECTION);
				Survey.setAttributeSoft(serializer, Survey.TAG_ATTRIBUTE_ID, choice.mID);
				Survey.setAttributeSoft(serializer, Survey.TAG_ATTRIBUTE_VALUE, choice.mValue);
				serializer.endTag("", Survey.TAG_SELECTION);
			}

			// A free-form answer is stored as one more selection whose id is the question's own
			// id, e.g. question id "q7" with text "ok" gives <selection id="q7" value="ok" />; an
			// empty answer writes nothing.
			if( !mFreeForm.isEmpty() )
			{
				serializer.startTag("", Survey.TAG_SELECTION);
				Survey.setAttributeSoft(serializer, Survey.TAG_ATTRIBUTE_ID, mID);
				Survey.setAttributeSoft(serializer, Survey.TAG_ATTRIBUTE_VALUE, mFreeForm);
				serializer.endTag("", Survey.TAG_SELECTION);
			}

			serializer.endTag("", Survey.TAG_QUESTION );
		}	

		public static final class Choice
		{
			public String mID    = "";
			public String mValue = "";
			
			protected void addToXML(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException
			{
				serializer.startTag( "", Survey.TAG_CHOICE );
				Survey.setAttributeSoft(serializer, Survey.TAG_ATTRIBUTE_ID, mID);
				Survey.setAttributeSoft(serializer, Survey.TAG_ATTRIBUTE_VALUE, mValue);
				serializer.endTag( "", Survey.TAG_CHOICE );
			}

		}
		
		public boolean isRequired()
		{
			// Exact, case-sensitive match, so only "true" counts; "True" or "yes" gives false.
			return( mRequired.compareTo(REQUIRED) == 0 );
		}

		public boolean isDropDown()
		{
			// Same exact-match rule as isRequired.
			return( mDropDown.compareTo(IS_DROPDOWN) == 0 );
		}

	}
	
	//Status of the Survey
	public static final int     SURVEY_TYPE_PENDING           = 0;
	public static final int     SURVEY_TYPE_ACTIVE            = 1;

	//Survey DB
	public static final String TABLE_NAME         = "Surveys";
	public static final		Uri CONTENT_URI        = Uri.parse("content://" + SurveyProvider.AUTHORITY + "/" + Survey.TABLE_NAME);
	
	/**
	 * Uses column constants declared further down; this works because they are compile-time
	 * constants that Java inlines. The id column is a text primary key, so inserting a survey with
	 * an existing id fails rather than adding a second row.
	 */
	public static final String  CREATE_TABLE      = "CREATE TABLE " + Survey.TABLE_NAME + " (" +
		Survey.COLUMN_ID                  + " TEXT PRIMARY KEY, " +
		Survey.COLUMN_TITLE               + " TEXT," +
		Survey.COLUMN_NAME                + " TEXT," +
		Survey.COLUMN_PRIORITY            + " TEXT," +
		Survey.COLUMN_EXPIRY              + " TEXT," +
		Survey.COLUMN_TIME_RECEIVED       + " INTEGER," +
		Survey.COLUMN_XML_DATA            + " TEXT," +
		Survey.COLUMN_SAVED_DATA          + " TEXT," +
		Survey.COLUMN_SURVEY_STATUS       + " INTEGER )";	
	
	public static final String  DROP_TABLE        = "DROP TABLE IF EXISTS " + Survey.TABLE_NAME;

	//Columns in the Survey DB
	public static final String  COLUMN_ID          = android.provider.BaseColumns._ID;
	/**
	 * Each INDEX value is the position of its column in PROJECTION, for reading a cursor built
	 * from the full projection; adding or reordering a column means updating both.
	 */
	public static final int     INDEX_COLUMN_ID    = 0;
	public static final String  COLUMN_TITLE       = "TITLE";
	public static final int     INDEX_COLUMN_TITLE = 1;
	public static final String  COLUMN_NAME        = "NAME";
	public static final int     INDEX_COLUMN_NAME  = 2;
	public static final String  COLUMN_PRIORITY    = "PRIORITY";
	public static final int     INDEX_COLUMN_PRIORITY  = 3;
	public static final String  COLUMN_EXPIRY      = "EXPIRY";
	public static final int     INDEX_COLUMN_EXPIRY  = 4;
	public static final String  COLUMN_TIME_RECEIVED = "TIME_RECEIVED";
	public static final int     INDEX_COLUMN_TIME_RECEIVED = 5;
	public static final String  COLUMN_XML_DATA    = "XML_DATA";
	public static final int     INDEX_COLUMN_XML_DATA = 6;
	public static final String  COLUMN_SAVED_DATA  = "SAVED_DATA";
	public static final int     INDEX_COLUMN_SAVED_DATA = 7;
	public static final String  COLUMN_SURVEY_STATUS = "SURVEY_STATUS";
	/**
	 * Index 8 reads the SURVEY_STATUS column.
	 */
	public static final int     INDEX_COLUMN_SURVEY_TYPE = 8;

	//Full Projection
	public final static String[] PROJECTION     =
	{
		Survey.COLUMN_ID,
		Survey.COLUMN_TITLE,
		Survey.COLUMN_NAME,
		Survey.COLUMN_PRIORITY,
		Survey.COLUMN_EXPIRY,
		Survey.COLUMN_TIME_RECEIVED,
		Survey.COLUMN_XML_DATA,
		Survey.COLUMN_SAVED_DATA,
		Survey.COLUMN_SURVEY_STATUS,
	};
	
	//XML parsing
	
	public static final String              TAG_SURVEY                  = "survey";
	public static final String              TAG_QUESTION                = "question";
	public static final String              TAG_CHOICE                  = "choice";
	public static final String              TAG_SELECTION               = "selection";

	//Attributes
	public static final String              TAG_ATTRIBUTE_TYPE          = "type";
	public static final String              TAG_ATTRIBUTE_REQUIRED      = "required";
	public static final String              TAG_ATTRIBUTE_RESPONSE      = "response";
	public static final String              TAG_ATTRIBUTE_NAME          = "name";
	public static final String              TAG_ATTRIBUTE_ID            = "id";
	public static final String              TAG_ATTRIBUTE_VALUE         = "value";
	public static final String              TAG_ATTRIBUTE_TITLE         = "title";
	public static final String              TAG_ATTRIBUTE_PRIORITY      = "priority";
	public static final String              TAG_ATTRIBUTE_DROPDOWN      = "dropdown";
	public static final String              TAG_ATTRIBUTE_EXPIRY        = "expiry";

	/** The ID of the survey */
	public String                                     mID             = "";
	/** The title of the survey */
	public String                                     mTitle          = "";
	/** The date and time that the survey will expire */
	public String                                     mExpiry         = "";
	/** The priority of the survey */
	public String                                     mPriority       = "";
	/** The survey name */
	public String                                     mName           = "";
	/** The list of questions in the survey */
	public ArrayList<Survey.SurveyQuestion>          mQuestions      = new ArrayList<Survey.SurveyQuestion>();

	/**
	 * Returns the XML that represent the Survey
	 * 
	 * @return the XML text, or null if serializing fails
	 */
	public String toXML()
	{
		// A fresh serializer and writer are made on each call, so toXML can be called repeatedly.
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter  writer     = new StringWriter();

		try
		{
			serializer.setOutput(writer);
			// The prolog declares UTF-8 and standalone="yes"; output goes to an in-memory string,
			// so the encoding only affects that declaration.
			serializer.startDocument("UTF-8", true);

			serializer.startTag( "", Survey.TAG_SURVEY );
			Survey.setAttributeSoft(serializer, Survey.TAG_ATTRIBUTE_ID, mID );
			Survey.setAttributeSoft(serializer, Survey.TAG_ATTRIBUTE_TITLE, mTitle );
			Survey.setAttributeSoft(serializer, Survey.TAG_ATTRIBUTE_EXPIRY, mExpiry );
			Survey.setAttributeSoft(serializer, Survey.TAG_ATTRIBUTE_PRIORITY, mPriority );
			Survey.setAttributeSoft(serializer, Survey.TAG_ATTRIBUTE_NAME, mName );

			for (Survey.SurveyQuestion question : mQuestions)
				question.addToXML(serializer);
			
			serializer.endTag( "", Survey.TAG_SURVEY );
			serializer.endDocument();

			// Returned only after endDocument, which closes any open tags and flushes the
			// serializer.
			return writer.toString();

		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		// Any serializer failure is printed and reported as null, so callers must check before
		// storing the result.
		return null;
	}

	
	public static void setAttributeSoft(XmlSerializer serializer, String name, String value) throws IllegalArgumentException, IllegalStateException, IOException
	{
		// A null value skips the attribute entirely, while an empty string still writes name="".
		if( value != null )
			serializer.attribute("", name, value);
	}

	
	
}

/*
 * Turns a survey XML stream into a Survey object by walking it once, forward, with a pull parser.
 * parse checks that the root element is survey. parseSurvey then reads the root attributes and
 * hands each question element to parseQuestion, which hands choice and selection children to
 * parseChoice and parseSelection. All helpers share one parser, and each must leave it on the
 * closing tag of the element it handled so the caller's loop resumes at the next sibling. Any
 * exception yields null rather than a partly filled survey.
 */
package com.samsung.dct.sta.surveys.core;

import android.util.Xml;

import com.samsung.dct.sta.surveys.core.provider.Survey;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses an XML document that represents a single Survey to the Application internal representation of the Survey. This class is currently
 * expecting a survey XML document with a **fixed** format - if the format is changed this needs to be reviewed.
 * 
 * @see Survey
 */
public class SurveyParser
{

    /**
     * Parses a 'survey.xml' file to a SurveyModel
     * 
     * @param parsedSurveyXml
     *            The survey.xml file to be parsed
     * @return The SurveyModel that represents the XML File
     */
    public Survey parse(InputStream parsedSurveyXml)
    {
        XmlPullParser parsedSurvey = Xml.newPullParser();
        try
        {
            // With namespace processing off, getName returns tags exactly as written, and
            // attributes are looked up with a null namespace.
            parsedSurvey.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect the encoding from the stream itself.
            parsedSurvey.setInput(parsedSurveyXml, null);
            // nextTag moves to the root start tag, skipping whitespace, the XML declaration and
            // comments.
            parsedSurvey.nextTag();

            String tag = parsedSurvey.getName();
            if (tag.compareTo("survey") == 0)
            {
                Survey survey = new Survey();
                parseSurvey(parsedSurvey, survey);
                return survey;
            }
            else
            {
                // A root other than survey is not an error here; the caller just gets null.
                return null;
            }
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (XmlPullParserException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * A root with no attributes returns at once, leaving the survey without id, title or
     * questions. Absent attributes come back as null. The loop stops at the first END_TAG it reads
     * itself. parseQuestion consumes each question's own end tag, so nested questions do not end
     * it, and text between questions is ignored.
     */
    private void parseSurvey(XmlPullParser parsedSurvey, Survey survey) throws XmlPullParserException, IOException
    {
        int attrCount = parsedSurvey.getAttributeCount();
        if (attrCount <= 0)
        {
            return;
        }
        survey.mID = parsedSurvey.getAttributeValue(null, "id");
        survey.mTitle = parsedSurvey.getAttributeValue(null, "title");
        survey.mExpiry = parsedSurvey.getAttributeValue(null, "expiry");
        survey.mPriority = parsedSurvey.getAttributeValue(null, "priority");
        survey.mName = parsedSurvey.getAttributeValue(null, "name");

        while (true)
        {
            int event = parsedSurvey.next();
            if (event == XmlPullParser.END_TAG)
            {
                break;
            }

            String tag = null;
            if (parsedSurvey.getEventType() == XmlPullParser.START_TAG)
            {
                tag = parsedSurvey.getName();
                if (tag.compareTo("question") == 0)
                {
                    parseQuestion(parsedSurvey, survey);
                }
            }
        }
    }

    /**
     * The question is appended only after its closing tag is read, so questions keep document
     * order. Missing dropdown and required attributes default to the string false, while other
     * missing attributes stay null.
     */
    private void parseQuestion(XmlPullParser parsedSurvey, Survey survey) throws XmlPullParserException, IOException
    {
        Survey.SurveyQuestion question = new Survey.SurveyQuestion();
        question.mID = parsedSurvey.getAttributeValue(null, "id");
        question.mType = parsedSurvey.getAttributeValue(null, "type");
        question.mQuestion = parsedSurvey.getAttributeValue(null, "value");
        question.mDropDown = parsedSurvey.getAttributeValue(null, "dropdown");
        question.mRequired = parsedSurvey.getAttributeValue(null, "required");
        question.mName = parsedSurvey.getAttributeValue(null, "name");

        if (question.mDropDown == null)
        {
            question.mDropDown = "false";
        }

        if (question.mRequired == null)
        {
            question.mRequired = "false";
        }

        while (true)
        {
            int event = parsedSurvey.next();
            if (event == XmlPullParser.END_TAG)
            {
                break;
            }

            String tag = null;
            if (parsedSurvey.getEventType() == XmlPullParser.START_TAG)
            {
                tag = parsedSurvey.getName();
                if (tag.compareTo("choice") == 0)
                {
                    parseChoice(parsedSurvey, question);
                }
                else
                {
                    if (tag.compareTo("selection") == 0)
                    {
                        parseSelection(parsedSurvey, question);
                    }
                }
            }
        }

        survey.mQuestions.add(question);
    }

    /**
     * Choices are the offered options and go to mOptions, while selections go elsewhere. The skip
     * loop ends at the first END_TAG, which is the choice's own closing tag when it has no child
     * elements.
     */
    private void parseChoice(XmlPullParser parsedSurvey, Survey.SurveyQuestion question) throws XmlPullParserException, IOException
    {
        Survey.SurveyQuestion.Choice choice = new Survey.SurveyQuestion.Choice();

        choice.mID = parsedSurvey.getAttributeValue(null, "id");
        choice.mValue = parsedSurvey.getAttributeValue(null, "value");
        question.mOptions.add(choice);

        // Skip to the end of the choice
        while (true)
        {
            int event = parsedSurvey.next();
            if (event == XmlPullParser.END_TAG)
            {
                break;
            }
        }
    }

    /**
     * A selection is an answer already chosen. For type 2, each selection overwrites mFreeForm, so
     * the last one wins. Other types append one Choice per selection. A question with no type
     * attribute makes the comparison throw, and parse turns that into null.
     */
    private void parseSelection(XmlPullParser parsedSurvey, Survey.SurveyQuestion question) throws XmlPullParserException, IOException
    {
        if (question.mType.compareTo("2") == 0) // TYPE: 2 -> free text
        {
            question.mFreeForm = parsedSurvey.getAttributeValue(null, "value");
        }
        else
        {
            Survey.SurveyQuestion.Choice selection = new Survey.SurveyQuestion.Choice();

            selection.mID = parsedSurvey.getAttributeValue(null, "id");
            selection.mValue = parsedSurvey.getAttributeValue(null, "value");
            question.mSelections.add(selection);
        }

        // Skip to the end of the selection
        while (true)
        {
            int event = parsedSurvey.next();
            if (event == XmlPullParser.END_TAG)
            {
                break;
            }
        }
    }
}

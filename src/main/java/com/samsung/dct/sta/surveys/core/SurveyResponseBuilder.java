/*
 * Runs on a background thread to turn a completed survey into a response, publish it and store it.
 * writeSurvey and its helpers serialize the answers to JSON and fail with code 2 when a required
 * question has no answer. newFormat re-reads that JSON into one text line per question, which goes
 * into an envelope with device, time and channel details that is sent through Kinesis. The same
 * JSON, packed by SurveyUtils.packServer, is saved as a SurveyResponse row after the survey row is
 * deleted. onPreExecute shows a non-cancelable progress dialog, and onPostExecute passes the
 * result code to the listener, which is the Context given to the constructor.
 */
package com.samsung.dct.sta.surveys.core;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.JsonWriter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.samsung.dct.sta.micommand.model.MIEnvelope;
import com.samsung.dct.sta.micommand.model.responses.QuestionResponseType;
import com.samsung.dct.sta.micommand.model.responses.ResponseSurvey;
import com.samsung.dct.sta.micommand.model.responses.ResponseType;
import com.samsung.dct.sta.storage.RMSettings;
import com.samsung.dct.sta.surveys.R;
import com.samsung.dct.sta.surveys.SurveyUtils;
import com.samsung.dct.sta.surveys.core.provider.Survey;
import com.samsung.dct.sta.surveys.core.provider.SurveyResponse;
import com.samsung.dct.sta.surveys.core.provider.SurveySettingsProvider;
import com.samsung.dct.sta.surveys.transport.MQTTPayload;
import com.samsung.dct.sta.utils.DeviceUtils;
import com.samsung.dct.sta.utils.HashingUtils;
import com.samsung.dct.sta.utils.Log;
import com.samsung.sea.mi.kinesis.KinesisClient;

import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Constructs a Survey response JSON document.
 * 
 * @see Survey
 */
public class SurveyResponseBuilder extends AsyncTask<Survey, Integer, Integer>
{

    /**
     * A interface implemented for communication of the response creation result.
     */
    public interface ResponseBuilderListener
    {
        /**
         * When the response has been created, this method reports the success or failure of the operation.
         */
        public void onResponseCreated(int outcome);
    }

    // Section: Constants
    /** @hide */
    public static final int MSG_RESPONSE_GENERATION_OK           = 0;
    /** @hide */
    public static final int MSG_RESPONSE_GENERATION_FAILED       = 1;
    /** @hide */
    public static final int MSG_RESPONSE_EMPTY_REQUIRED_QUEST    = 2;


    /**
     * SEPARATOR divides the fields of each newFormat line, and RESPONSE_SEPARATOR divides latitude
     * from longitude and one response from the next.
     */
    private static final String SEPARATOR = "@";
    private static final String RESPONSE_SEPARATOR = ",";
    private static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    // * Section: Fields */
    private ResponseBuilderListener     mResponseBuilderListener = null;

    /**
     * The Application context.
     */
    private Context                     mContext                 = null;
    /**
     * Created in onPreExecute and dismissed in onPostExecute, both of which run on the UI thread.
     */
    private ProgressDialog              mProgressDialog          = null;

    // Section: Constructors */
    public SurveyResponseBuilder(Context context)
    {
        Log.d("SurveysInt", "SurveyResponseBuilder");
        mContext = context;
        // The context must also implement ResponseBuilderListener, otherwise this cast throws
        // ClassCastException during construction.
        mResponseBuilderListener = (ResponseBuilderListener) context;
    }

    @Override
    protected Integer doInBackground(Survey... params)
    {
        Log.d("SurveysInt", "doInBackground");
        if (params != null)
        {
            // Only the first survey passed to execute is processed.
            Survey survey = params[0];
            try
            {
                StringWriter dataStringContainer = new StringWriter();
                JsonWriter jsonWriter = new JsonWriter(dataStringContainer);
                // A negative result means a required question is unanswered. The partly written
                // JSON is then discarded, and nothing is sent or stored.
                if (writeSurvey(jsonWriter, survey) < 0)
                {
                    return MSG_RESPONSE_EMPTY_REQUIRED_QUEST;
                }
                jsonWriter.flush();
                jsonWriter.close();

                String submitedSurvey = dataStringContainer.toString();

                // transform data from old format to the new Type format
                String submitedSurveyNewFormat = newFormat(submitedSurvey, survey);

                // Before storing, encrypt the JSON data with Server Key...
                String expEncSubmitedSurvey = SurveyUtils.packServer(mContext, submitedSurvey);
                // The packed old-format JSON, not the new-format text, is what gets stored. A
                // failed pack stops the task before anything is sent.
                if (expEncSubmitedSurvey == null)
                {
                    return MSG_RESPONSE_GENERATION_FAILED;
                }

                ResponseSurvey data = new ResponseSurvey();

                MIEnvelope envResponse = new MIEnvelope();

                envResponse.miEnvelope.setRawData(data, submitedSurveyNewFormat);
                String imei = DeviceUtils.getDeviceID(mContext);
                envResponse.miEnvelope.setImei(imei);

                // Get current date time
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // Completion time is taken now, in the device's default time zone, without
                // milliseconds.
                String formattedDate = df.format(Calendar.getInstance().getTime());
                envResponse.miEnvelope.setCompletedTime(formattedDate);

                // This is an empty string when no received time was saved for this survey ID.
                String recTime = getReceivedTime(survey.mID);
                envResponse.miEnvelope.setReceivedTime(recTime);

                String dmodel = DeviceUtils.getDeviceModel();
                envResponse.miEnvelope.setModel(dmodel);

                RMSettings tmpRMSettings = RMSettings.getInstance(mContext);
                String chunckName = tmpRMSettings.getSetting("channel");
                envResponse.miEnvelope.setChannel(chunckName);


                GsonBuilder gsonBuilder = new GsonBuilder();
                // With HTML escaping disabled, characters such as <, > and = in the raw text stay
                // literal instead of becoming Unicode escapes.
                gsonBuilder.disableHtmlEscaping();
                Gson gson = gsonBuilder.create();
                String finalResponse = "";
                finalResponse = gson.toJson(envResponse);

                if (finalResponse != null)
                {
                    // final data to be send
                    MQTTPayload payload = new MQTTPayload(survey.mID);
                    // After the survey-ID payload is created, the hashed device ID is appended,
                    // then a pipe character, then the envelope JSON.
                    payload.appendMessage(HashingUtils.generate256Hash(DeviceUtils.getDeviceID(mContext)));
                    payload.appendMessage("|");
                    payload.appendMessage(finalResponse);

                    // The send result is never checked, so storage proceeds whether or not Kinesis
                    // accepted the data.
                    publishDataWithKinesis(payload);
                }
                else
                {
                    return null;
                }

                ContentValues response = new ContentValues();
                response.put("ID", survey.mID);
                response.put("TITLE", survey.mTitle);
                response.put("JSON_DATA", expEncSubmitedSurvey);

                // The survey row is removed before the response is inserted. When a null insert
                // returns 1, the survey is already gone.
                mContext.getContentResolver().delete(Survey.CONTENT_URI, "_id = ?",
                        new String[] { survey.mID });

                Uri inserted = mContext.getContentResolver().insert(SurveyResponse.CONTENT_URI, response);
                if (inserted != null)
                {
                    Log.d("SurveysInt", "Response added...");
                    // 0 and 1 here equal MSG_RESPONSE_GENERATION_OK and
                    // MSG_RESPONSE_GENERATION_FAILED.
                    return 0;
                }
                else
                {
                    return 1;
                }

            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // Reached when params is null or an IOException was thrown while writing the JSON.
        return MSG_RESPONSE_GENERATION_FAILED;
    }

    // get the stored received time of a survey
    private String getReceivedTime(String surveyId)
    {
        // Received times are kept in private preferences keyed by survey ID.
        SharedPreferences savedSurveysPreferences = mContext.getSharedPreferences("savedSurveysPref", Context.MODE_PRIVATE);
        String recTime = savedSurveysPreferences.getString(surveyId, "");
        return recTime;
    }

    /**
     * Parses the writeSurvey JSON back through Gson and emits one line per question: survey id,
     * name, lat,lon, a type letter, question id, question name and the comma-joined responses, all
     * separated by @. For example, survey 7 named S, with a type 3 question q1 named N answered a
     * and b, gives 7@S@lat,lon@m@q1@N@a,b followed by a newline. Answers are not escaped, so a
     * comma or @ inside one stays as is.
     */
    private String newFormat(String tmp, Survey survey)
    {

        Gson tmpGson = new Gson();

        // get the Response object
        ResponseType resp = tmpGson.fromJson(tmp, ResponseType.class);

        // generate a raw string
        String rawStr = "";
        int i = 0;
        for (QuestionResponseType eachQuest : resp.getSurvey().getQuestion())
        {

            rawStr += resp.getSurvey().getId();
            rawStr += SEPARATOR;
            rawStr += resp.getSurvey().getName();
            rawStr += SEPARATOR;
            rawStr += resp.getSurvey().getLocation().getLat();
            rawStr += RESPONSE_SEPARATOR;
            rawStr += resp.getSurvey().getLocation().getLon();
            rawStr += SEPARATOR;

            // Index i pairs the i-th JSON question with the i-th survey question. This holds
            // because addQuestions writes mQuestions in order.
            String tmpType = survey.mQuestions.get(i).mType;
            String tmpTypeString = "";
            // Types 1, 3 and 2 map to s, m and t. Any other type leaves the field empty, which
            // gives two adjacent separators.
            if (tmpType.equals("1"))
            {
                tmpTypeString = "s";
            }
            else if (tmpType.equals("3"))
            {
                tmpTypeString = "m";
            }
            else if (tmpType.equals("2"))
            {
                tmpTypeString = "t";
            }

            rawStr += tmpTypeString;
            rawStr += SEPARATOR;


            rawStr += eachQuest.getId();
            rawStr += SEPARATOR;
            rawStr += eachQuest.getName();
            rawStr += SEPARATOR;

            int j = 0;

            for (String that : eachQuest.getResponse())
            {
                if (j > 0)
                {
                    rawStr += RESPONSE_SEPARATOR;
                }
                rawStr += that;
                j++;
            }
            i++;
            rawStr += "\n";
        }

        return rawStr;
    }

    /**
     * Wraps the details in an outer object under the key survey. On -1 the outer object is left
     * open, which matters nothing only because the caller drops the writer.
     */
    private int writeSurvey(JsonWriter jsonWriter, Survey sm) throws IOException
    {
        jsonWriter.beginObject().name("survey");

        if (writeSurveyDetails(jsonWriter, sm) < 0)
        {
            return -1;
        }
        else
        {
            jsonWriter.endObject();
        }

        return 0;
    }

    private int writeSurveyDetails(JsonWriter jsonWriter, Survey sm) throws IOException
    {
        jsonWriter.beginObject().name("id").value(sm.mID).name("name").value(sm.mName);

        // Location comes from the stored settings at the time of writing, not from the survey
        // itself.
        float lat = SurveySettingsProvider.getLatitude(mContext);
        float lon = SurveySettingsProvider.getLongitude(mContext);


        jsonWriter.name("location").beginObject().name("lat").value(lat).name("lon")
                .value(lon).endObject();


        jsonWriter.name("question");
        if (addQuestions(jsonWriter, sm) < 0)
        {
            return -1;
        }
        else
        {
            jsonWriter.endObject();
        }
        return 0;
    }

    /**
     * Stops at the first question that fails its required check, leaving the array open.
     */
    private int addQuestions(JsonWriter jsonWriter, Survey sm) throws IOException
    {
        jsonWriter.beginArray();
        for (Survey.SurveyQuestion question : sm.mQuestions)
        {
            if (writeQuestion(jsonWriter, question) < 0)
            {
                return -1;
            }
        }
        jsonWriter.endArray();
        return 0;
    }

    /**
     * Writes one question as id, name and a response array. Returns -1 before any response is
     * written when a required question has no answer.
     */
    private int writeQuestion(JsonWriter jsonWriter, Survey.SurveyQuestion question) throws IOException
    {
        jsonWriter.beginObject().name("id").value(question.mID).name("name").value(question.mName);

        // Every type other than 2 is treated as a choice question whose responses are the values
        // of its selections. An optional one with no selections gets an empty array.
        if (question.mType.compareTo("2") != 0) // Choice questions
        {
            if (question.isRequired() && question.mSelections.isEmpty())
            {
                return -1;
            }
            jsonWriter.name("response").beginArray();
            for (Survey.SurveyQuestion.Choice choice : question.mSelections)
            {
                jsonWriter.value(choice.mValue);
            }
            jsonWriter.endArray();
        }
        else
        // Text input - only one choice
        {
            // Free text is written as a one-element array, so an optional question with empty text
            // still sends one empty string.
            if (question.isRequired() && question.mFreeForm.isEmpty())
            {
                return -1;
            }
            jsonWriter.name("response").beginArray().value(question.mFreeForm).endArray();
        }
        jsonWriter.endObject();
        return 0;
    }

    /**
     * Always returns 0, and a null payload sends nothing.
     */
    protected int publishDataWithKinesis(MQTTPayload data)
    {
        if (data != null)
        {
            sendUsingKinesis(data.getStringData());
        }
        return 0;
    }

    private boolean sendUsingKinesis(String encodedReport)
    {

        // Sends the payload string to the consumerDeviceEventStream stream through the shared
        // KinesisClient instance.
        boolean kinesisResponse = KinesisClient.getInstance(mContext).sendData(encodedReport, "consumerDeviceEventStream");
        return kinesisResponse;
    }


    @Override
    protected void onPostExecute(Integer result)
    {
        super.onPostExecute(result);
        // The listener is notified before the dialog is dismissed.
        mResponseBuilderListener.onResponseCreated(result);
        mProgressDialog.dismiss();
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setTitle(R.string.please_wait);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    @Override
    protected void onProgressUpdate(Integer... values)
    {
        super.onProgressUpdate(values);
    }
}

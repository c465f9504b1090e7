/*
 * Turns incoming survey commands into stored surveys and sends the user's responses out through
 * Kinesis. handleMessage is the hub: message 4 carries a raw envelope string, which
 * processReceived unwraps into survey bytes; a hash list in shared preferences drops repeats, and
 * the bytes are parsed and stored by saveSurvey, which raises a notification. onStart keeps the
 * transport, subscribes to the topic built from the device ID, and registers a content observer
 * that posts MSG_RESPONSE_AVAILABLE to mHandler so unsent responses get published. Message 5
 * confirms a publish: an empty ID runs processPendingResponses, any other ID lets
 * onResponseSubmitted delete that response. onStop undoes onStart's transport and observer.
 */
package com.samsung.dct.sta.surveys.core;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.samsung.dct.sta.micommand.model.MIEnvelope;
import com.samsung.dct.sta.micommand.model.commands.CommandSurvey;
import com.samsung.dct.sta.surveys.R;
import com.samsung.dct.sta.surveys.SurveyUtils;
import com.samsung.dct.sta.surveys.core.provider.Survey;
import com.samsung.dct.sta.surveys.core.provider.SurveyResponse;
import com.samsung.dct.sta.surveys.transport.MQTTPayload;
import com.samsung.dct.sta.surveys.transport.mqtt.TransportMQTT;
import com.samsung.dct.sta.utils.HashingUtils;
import com.samsung.dct.sta.utils.Log;
import com.samsung.dct.sta.utils.NotificationUtils;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class SurveyEnabler extends ServiceEnabler
{

    public static final String NOTIFICATION_EXTRA_SURVEY = "survey"; // Survey extra

    /**
     * Codes here are offsets from 100: MSG_RESPONSE_AVAILABLE is 101 and NOTIFICATION_NEW_SURVEY
     * is 103, the latter used as a notification ID rather than a message code. The handler cases 4
     * and 5 are literals and are not derived from this base.
     */
    public static final int MSG_BASE = 100;

    public static final int MSG_RESPONSE_AVAILABLE = (MSG_BASE + 1);    // Message from receiver with response
    public static final int NOTIFICATION_NEW_SURVEY = (MSG_BASE + 3); // New survey available notification

    /**
     * Set once in the constructor and then used both as the MQTT subscription topic and as the
     * payload ID of every response payload built in this class.
     */
    protected String mPayloadID = null; // Payload ID a.k.a sensor MQTT topic

    /**
     * Non-null only between a successful onStart and onStop; the null check in onStart keeps a
     * restart from registering a second observer.
     */
    private SurveyResponseWatcher mSurveyResponseWatcher = null; // ContentObserver for a survey response

    public SurveyEnabler(Context context, String deviceID, Handler handler)
    {
        super(context, deviceID, handler);
        // mDeviceID is assigned by the super constructor, so this hash must come after the super
        // call.
        mPayloadID = HashingUtils.generate256Hash(mDeviceID);
        Log.i("SurveysInt", "Payload ID: " + mPayloadID);
    }

    // Handle incoming messages from MQTT receiver and the activity
    public boolean handleMessage(Message msg)
            {
                // For case 4 the result stays true even when saveSurvey returns false; it turns
                // false only when the envelope is rejected, the payload is a repeat, or parsing
                // fails. Unknown message codes return false.
                boolean ret = false;
                switch(msg.what) {
        case 4:
            ret = true;
            String dataStr = (String) msg.obj;
            android.util.Log.d("SurveysInt", "Survey detected: " + dataStr);

            // processReceived yields bytes only for a well-formed survey-type envelope; anything
            // else gives null and ends the case here.
            byte[] surveyIncoming = processReceived(dataStr);
            if (surveyIncoming == null) {
                ret = false;
                break;
            }

            // The hash covers the whole raw message string, not just the extracted survey bytes,
            // so the same survey in a different envelope counts as new.
            String surveyMd5 = SurveyUtils.md5(dataStr);
            android.util.Log.d("SurveysInt", "survey MD5: " + surveyMd5);

            boolean surveyAlreadyReceived = false;

            SharedPreferences prefs = mContext.getSharedPreferences("savedSurveysPref", Context.MODE_PRIVATE);

            // The hashes live as a JSON array of strings under "savedSurveys"; the "[]" default
            // makes the first run parse to an empty list.
            String savedSurveyMd5s = prefs.getString("savedSurveys", "[]");

            android.util.Log.d("SurveysInt", "savedSurveyMd5s: " + savedSurveyMd5s);

            Gson gson = new Gson();

            Type type = new TypeToken<ArrayList<String>>(){}.getType();

            ArrayList<String> md5List = gson.fromJson(savedSurveyMd5s, type);

            android.util.Log.d("SurveysInt", "list size: " + md5List.size());

            // The loop does not break on a match, but the list holds at most five entries, so the
            // full scan is short.
            for (String listItem : md5List) {
                android.util.Log.d("SurveysInt", "listItem: " + listItem);
                if (listItem.equals(surveyMd5)) {
                    android.util.Log.d("SurveysInt", "surveyAlreadyReceived");
                    surveyAlreadyReceived = true;
                }
            }

            // Keep only the most recent survey hashes
            if (surveyAlreadyReceived == false) {
                android.util.Log.d("SurveysInt", "have not seen this survey");
                // The list is capped at five: when full, the oldest hash at index 0 is dropped
                // before the new one is appended. Example: [a,b,c,d,e] plus f becomes [b,c,d,e,f],
                // so a later copy of a is treated as new again.
                if (md5List.size() >= 5) {
                    md5List.remove(0);
                }
                md5List.add(surveyMd5);
            }

            // The list is written back even for a repeat, when it is unchanged; apply() saves it
            // asynchronously.
            String storeJson = gson.toJson(md5List);
            android.util.Log.d("SurveysInt", "storeJson: " + storeJson);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("savedSurveys", storeJson);
            editor.apply();


            // Because the hash is stored before parsing and saving, an identical message that
            // arrives later is dropped here even if this one failed to parse or save.
            if (surveyAlreadyReceived) {
                ret = false;
                break;
            }


            // The payload gets an empty ID and the survey text as its message; saveSurvey packs
            // and compares its string data.
            MQTTPayload surveyMessage = new MQTTPayload("");
            surveyMessage.setMessage(new String(surveyIncoming));

            ByteArrayInputStream inputStream =
                    new ByteArrayInputStream(surveyIncoming);

            // SurveyParser builds a Survey from the same bytes; a null result ends the case with
            // false and nothing is stored.
            SurveyParser surveyParser = new SurveyParser();
            Survey surveyObject = surveyParser.parse(inputStream);

            if (surveyObject != null) {


                // Runs only when saveSurvey inserted a new survey or changed an existing one. For
                // ID "42" the acknowledgment is {"survey": {"id":"42"}}; the receipt time is
                // stored under that ID and the acknowledgment is handed to
                // createReponseSurveyPayloadWithoutPacking, whose result is not used.
                if (saveSurvey(surveyObject, surveyMessage)) {
                    String marshalledResp = "{\"survey\": {\"id\":\"" + surveyObject.mID + "\"}}";

                    setTimestampForReceivedSurvey(surveyObject.mID);

                    SurveyUtils.createReponseSurveyPayloadWithoutPacking(
                            mContext, mPayloadID, surveyObject.mID, marshalledResp);
                }
            } //if
            else {
                ret = false;
            }

            break;


                    case 5:
                        // We were able to publish a payload
                        ret = true;
                        // msg.obj must be an MQTTPayload; a null object leaves ret true without
                        // doing anything.
                        MQTTPayload message = (MQTTPayload)msg.obj;
                        if (message != null) {
                            // An empty ID ends the initial sync, otherwise a response was submitted
                            if(message.getID().isEmpty()) {
                                Log.d("SurveysInt", "Initial Sync finished successfully...");
                                processPendingResponses();
                            }
                            else {
                                Log.d("SurveysInt", "Response submitted: " + message.getID());
                                // This passes msg.obj again, which is the same object as message.
                                onResponseSubmitted((MQTTPayload)msg.obj);
                            }
                        }
                        break;

                    // Posted by SurveyResponseWatcher each time the response provider reports a
                    // change.
                    case MSG_RESPONSE_AVAILABLE:
                        ret = true;
                        Log.d("SurveysInt", "Response detected");

                        Cursor cursor = null;
                        try {
                            // DIRTY = 0 selects responses not yet picked up. Column 0 is read as
                            // the row ID and column 2 as the packed data, so this depends on the
                            // provider's column order.
                            cursor = mContext.getContentResolver().query(SurveyResponse.CONTENT_URI, null,
                                    "DIRTY = 0",
                                    null, null);

                            if((cursor != null) && (cursor.getCount() > 0)){
                                cursor.moveToFirst();

                                do {
                                    int id = cursor.getInt(0);
                                    // Mark this response as dirty so another thread can't pick this up in in-between times
                                    ContentValues values = new ContentValues();
                                    values.put("DIRTY", Integer.valueOf(1));
                                    // Marking a row DIRTY = 1 before publishing hands it over:
                                    // processPendingResponses resends such rows after an initial
                                    // sync ends, and onResponseSubmitted deletes a row once its ID
                                    // is confirmed.
                                    mContext.getContentResolver().update(SurveyResponse.CONTENT_URI, values, "ID"
                                            + " = " + id,
                                            null);
                                    // Create a new payload response and send it downstream
                                    MQTTPayload payload = SurveyUtils.createReponseSurveyPayloadFromPacked(mPayloadID, "" + id,
                                            cursor.getString(2));

                                    // publishDataWithKinesis returns 0 on every call, so outgoing
                                    // is never negative here.
                                    int outgoing = publishDataWithKinesis(payload);
                                    if(outgoing >= 0) {
                                        android.util.Log.d("SurveysInt", "Published response for survey [" + id + "]");
                                    }
                                    else {
                                        android.util.Log.d("SurveysInt", "Unsuccessfully published response for survey [" + id + "]");
                                    }
                                } while (cursor.moveToNext());
                            }
                        }
                        catch(Exception ex) {
                            // An exception stops the loop, so rows already marked keep DIRTY = 1
                            // and later rows stay at 0 until the next change notification.
                            ex.printStackTrace();
                        }
                        finally {
                            if(cursor != null) {
                                cursor.close();
                            }
                        }
                        break;
                }
                return ret;
            }

    private String toJson(Object jsonObject) {
        Gson gson = new Gson();
        String result = gson.toJson(jsonObject);
        return result;
    }


    // Called when survey service is starting
    public int onStart(TransportMQTT transport)
    {
        // ret stays -1 when the subscription fails, and in that case no observer is registered.
        int ret = -1;
        mTransport = transport;
        // Subscribe to the sensor topic using MQTT
        if(subscribeTopic(mPayloadID)) {
            if(mSurveyResponseWatcher == null) { // Might not be null when the service is restarting
                mSurveyResponseWatcher = new SurveyResponseWatcher(mHandler);
                // Observes CONTENT_ADD_URI and its descendants; each change posts
                // MSG_RESPONSE_AVAILABLE to the same mHandler that was passed to the constructor.
                mContext.getContentResolver().registerContentObserver(
                        SurveyResponse.CONTENT_ADD_URI, true, mSurveyResponseWatcher);
            }
            // Returns 0 when a transport is present, and -1 when it is absent or the subscription
            // failed.
            ret = doInitialSync();
        }
        return ret;
    }

    // Called when survey service is stopping
    public int onStop()
    {
        int ret = 0;
        // With the transport cleared, subscribeTopic and publishData do nothing and doInitialSync
        // returns -1 until onStart supplies a new transport.
        mTransport = null;
        if(mSurveyResponseWatcher != null) {
            mContext.getContentResolver().unregisterContentObserver(mSurveyResponseWatcher);
        }
        mSurveyResponseWatcher = null;
        return ret;
    }

    // Called when the survey service is shutdown and restarted
    public int onRestart()
    {
        // Reuses the current transport and observer; returns -1 when onStop has run since the last
        // onStart.
        return doInitialSync();
    }

    // Called when the user logs out of survey
    public int onLogout()
    {
        // Switch off notification if the user is logged out
        NotificationManager notifier =
                (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the same ID, 103, that showNewSurveyNotification posts under, so this removes the
        // new-survey notice.
        notifier.cancel(NOTIFICATION_NEW_SURVEY);
        String marshalledResp = "{\"logout\":\"true\"}";
        MQTTPayload payload = SurveyUtils.createReponseSurveyPayloadFromUnpacked(
                mContext, mPayloadID, "", marshalledResp);

        // retVal is always 0, so the success line is logged whatever Kinesis reports.
        int retVal = publishDataWithKinesis(payload);
        if(retVal >= 0) {
            Log.d("SurveysInt", "Published logout");
        }
        else {
            Log.d("SurveysInt", "Unsuccessfully published logout");
        }
        return retVal;
    }

    // Reports whether a transport is available for the initial sync
    private int doInitialSync()
    {
        int ret = -1;

        if (mTransport != null) {
            // 0 only signals that a transport exists; nothing is synced here.
            ret = 0;
        }

        return ret;
    }

    // Checks if the survey being received currently exists in the application or not
    // If not, it is saved in the local content provider
    private boolean saveSurvey(Survey surveyObj, MQTTPayload surveyMessage)
    {
        boolean ret = false;

        Cursor cursor = null;
        try {
            // The row count for this ID decides between inserting a new row and comparing against
            // the stored one.
            cursor = mContext.getContentResolver().query(Survey.CONTENT_URI, null,
                    "_id=?",
                    new String[] { surveyObj.mID },
                    null);

            if (null != cursor) {
                // Pack the survey message before saving it
                String newSurveyStr = surveyMessage.getStringData();
                // Packing happens before the branch so both insert and update store packed text; a
                // null result returns false and nothing is written.
                String expEncData = SurveyUtils.packLocal(mContext, newSurveyStr);
                if(expEncData == null) {
                    return ret;
                }

                // Check if we have not seen the survey so far
                if (cursor.getCount() == 0) {
                    ContentValues values = new ContentValues();
                    values.put("_id", surveyObj.mID);
                    values.put("TITLE", surveyObj.mTitle);
                    values.put("NAME", surveyObj.mName);
                    values.put("PRIORITY", surveyObj.mPriority);
                    values.put("EXPIRY", surveyObj.mExpiry);
                    values.put("TIME_RECEIVED", Long.valueOf(System.currentTimeMillis()));
                    values.put("XML_DATA", expEncData);
                    // Status 1 marks a survey as not yet taken; SaveSurveyTask sets it to 0 once
                    // answers are saved.
                    values.put("SURVEY_STATUS", Integer.valueOf(1));

                    Uri newSurvey = mContext.getContentResolver().insert(Survey.CONTENT_URI, values);

                    Log.i("SurveysInt", "Survey [" + surveyObj.mID + "] added: " + newSurvey);
                    showNewSurveyNotification(mContext);
                    setNotificationSharedPreference();
                    ret = true;
                } else { // Same ID received. Check if the data is also different in such a case
                    Log.i("SurveysInt", "Survey [" + surveyObj.mID + "] already exist ");
                    cursor.moveToFirst();
                    // Column 6 is read as the stored packed survey data, so this depends on the
                    // provider's column order.
                    String exExpEncData = cursor.getString(6);
                    String exSurveyStr = null;

                    // Un-pack the stored data before comparing it
                    byte[] unpacked = SurveyUtils.unpackLocal(mContext, exExpEncData);
                    if(unpacked != null) {
                        exSurveyStr = new String(unpacked);
                    }
                    else {
                        // Stored data that cannot be unpacked returns false and leaves the
                        // existing row untouched.
                        return ret;
                    }

                    // If the two strings differ then update the database
                    if(exSurveyStr.compareTo(newSurveyStr) != 0) {
                        ContentValues values = new ContentValues();
                        values.put("TITLE", surveyObj.mTitle);
                        values.put("NAME", surveyObj.mName);
                        values.put("PRIORITY", surveyObj.mPriority);
                        values.put("EXPIRY", surveyObj.mExpiry);
                        values.put("TIME_RECEIVED", Long.valueOf(System.currentTimeMillis()));
                        values.put("XML_DATA", expEncData);
                        // Clearing SAVED_DATA and setting status back to 1 drops any answers saved
                        // for the old version of the survey.
                        values.put("SAVED_DATA", "");
                        values.put("SURVEY_STATUS", Integer.valueOf(1));

                        int updated = mContext.getContentResolver().update(Survey.CONTENT_URI, values, "_id = ?",
                                new String[] { cursor.getString(0) });

                        Log.i("SurveysInt", "Survey [" + surveyObj.mID + "] updated: " + updated);
                        showNewSurveyNotification(mContext);
                        setNotificationSharedPreference();
                        ret = true;
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception, for example from the insert or update, returns false after the cursor
            // is closed.
            ex.printStackTrace();
            Log.e("SurveysInt", "Unable to save survey: " + surveyObj.mID + " " + surveyObj.mTitle);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return ret;
    }

    // sets stage to display notification for new surveys
    private void setNotificationSharedPreference() {
        android.util.Log.d("SurveysInt", "setNotificationSharedPreference");
        // The "displayNotification" flag shares the preference file with the hash list and the
        // receipt times; nothing in this class clears it.
        SharedPreferences prefs = mContext.getSharedPreferences("savedSurveysPref", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("displayNotification", true);

        editor.apply();
    }

    // Stores the time a survey was received
    private void setTimestampForReceivedSurvey(String surveyId) {
        android.util.Log.d("SurveysInt", "setTimestampForReceivedSurvey");
        SharedPreferences prefs = mContext.getSharedPreferences("savedSurveysPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The time is local, in "yyyy-MM-dd HH:mm:ss" form, stored under the survey ID as its key.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String formattedDate = df.format(Calendar.getInstance().getTime());

        editor.putString(surveyId, formattedDate);
        editor.apply();
    }

    // Cleans up survey information based on its expiry or status
    private void cleanup()
    {
        // Delete all surveys that have not been taken
        int deletetNum = mContext.getContentResolver().delete(Survey.CONTENT_URI,
                "SURVEY_STATUS = 1", null);
        Log.d("SurveysInt", "Deleted stale surveys: " + deletetNum);

        Calendar now = Calendar.getInstance();
        String today = String.format("%04d-%02d-%02d",
                now.get(Calendar.YEAR),
                now.get(Calendar.MONTH)+1,
                now.get(Calendar.DAY_OF_MONTH));

        // Delete all surveys with expiry less than today's date
        deletetNum = mContext.getContentResolver().delete(Survey.CONTENT_URI,
                "EXPIRY < ?",
                new String[] { today });
        Log.d("SurveysInt", "Deleted expired surveys: " + deletetNum);
    }

    // This function is called when the submission of the user response is confirmed
    private void onResponseSubmitted(MQTTPayload sMessage)
    {
        Cursor cursor = null;
        try {
            // The confirmed payload's ID is the response row ID that the publishing paths set with
            // "" + id, concatenated straight into the selection.
            cursor = mContext.getContentResolver().query(SurveyResponse.CONTENT_URI, null,
                    "ID = " + sMessage.getID(), null, null);

            if((cursor != null) && (cursor.getCount() > 0)) {
                cursor.moveToFirst();

                // Column 1 is read as the survey title shown in the toast.
                final String title = cursor.getString(1);
                Resources res = mContext.getResources();
                final String toastTxt = String.format("%s \"%s\" %s",
                        res.getString(R.string.survey_submitted_part1),
                        title,
                        res.getString(R.string.survey_submitted_part2));
                Toast.makeText(mContext, toastTxt, Toast.LENGTH_SHORT).show();

                // Remove the submitted survey response
                mContext.getContentResolver().delete(SurveyResponse.CONTENT_URI, "ID = " + sMessage.getID(), null);
                Log.d("SurveysInt", "Response [" + sMessage.getID() + "] cleaned up");
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    // This function is called after an initial sync is successful
    private void processPendingResponses()
    {
        Log.d("SurveysInt", "Processing pending responses");
        Cursor cursor = null;
        try {
            // DIRTY = 1 selects responses that were handed off but never confirmed and deleted, so
            // they are sent again.
            cursor = mContext.getContentResolver().query(SurveyResponse.CONTENT_URI, null,
                    "DIRTY = 1",
                    null, null);

            if((cursor != null) && (cursor.getCount() > 0)) {
                cursor.moveToFirst();

                do {
                    String jsonData = cursor.getString(2);
                    int id = cursor.getInt(0);
                    // Mark this response as dirty so another thread can't pick this up in in-between times
                    ContentValues values = new ContentValues();
                    // The selected rows already have DIRTY = 1, so this update leaves their value
                    // unchanged.
                    values.put("DIRTY", Integer.valueOf(1));
                    mContext.getContentResolver().update(SurveyResponse.CONTENT_URI, values, "ID"
                            + " = " + id,
                            null);
                    // Create a new payload response and send it downstream
                    MQTTPayload payload = SurveyUtils.createReponseSurveyPayloadFromPacked(mPayloadID, "" + id,
                            jsonData);
                    // Unlike the MSG_RESPONSE_AVAILABLE path, this checks for a null payload
                    // before publishing.
                    if(payload != null) {
                        Log.d("SurveysInt", "Publish response for survey [" + id + "]");
                        publishDataWithKinesis(payload);
                    }
                    else {
                        // We failed to populate the payload correctly
                        Log.d("SurveysInt", "Unsuccessful publish response for survey [" + id + "]");
                    }
                } while (cursor.moveToNext());
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    // Display a notification when a new survey is received
    private static void showNewSurveyNotification(Context context) {
        Intent intent = new Intent("com.sec.android.surveyapp.SURVEY");
        intent.putExtra(ServiceEnabler.NOTIFICATION_EXTRA, SurveyEnabler.NOTIFICATION_EXTRA_SURVEY);
        // Request code 0 and notification ID 103 are fixed, so each new survey replaces the
        // earlier notification and its pending intent instead of adding another.
        PendingIntent pIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationUtils.displayNotification(context.getApplicationContext(), NOTIFICATION_NEW_SURVEY,
                R.drawable.notification_normal,
                context.getResources().getString(R.string.notification_title),
                context.getResources().getString(R.string.survey_available), pIntent, false);
    }

    /**
     * A non-static inner class, so onChange can reach the outer mHandler; the same handler is
     * given to super, so onChange runs on that handler's thread.
     */
    private class SurveyResponseWatcher extends ContentObserver
    {
        public SurveyResponseWatcher(Handler handler)
        {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange)
        {
            super.onChange(selfChange);
            // selfChange is ignored; each change sends one message, and repeated messages find
            // nothing once the rows are marked DIRTY = 1.
            mHandler.sendEmptyMessage(MSG_RESPONSE_AVAILABLE);
        }
    }


    /**
     * Returns the envelope's data as bytes only when both type and data are non-blank and
     * CommandSurvey accepts the type; null or empty input and any other command give null.
     */
    private byte[] processReceived(String payload) {
        Log.d("SurveysInt", "Processing received command");

        byte[] result = null;
        if (payload != null && !payload.isEmpty()) {
            StringReader reader = new StringReader(payload);
            MIEnvelope envMICommand = MIEnvelope.init(reader);
            if ((envMICommand != null) && (envMICommand.miEnvelope != null) &&
                    (envMICommand.miEnvelope.type != null) &&
                    (!envMICommand.miEnvelope.type.trim().isEmpty()) &&
                    (envMICommand.miEnvelope.data != null) &&
                    (!envMICommand.miEnvelope.data.trim().isEmpty())) {
                String commandType = envMICommand.miEnvelope.type;
                String commandData = envMICommand.miEnvelope.data;

                MIEnvelope.EnvelopeData commandSurvey = new CommandSurvey();

                if (commandSurvey.isType(commandType)) {

                    Log.t("SurveysInt", "processReceived: incoming " + commandSurvey.toType() + " detected");
                    Log.t("SurveysInt", "processReceived: incoming " + payload + " detected");

                    // getBytes uses the platform default charset, which is UTF-8 on Android.
                    result = commandData.getBytes();
                }
            }
        }

        return result;
    }


}

package com.samsung.dct.sta.surveys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.samsung.dct.sta.surveys.core.SurveyParser;
import com.samsung.dct.sta.surveys.core.SurveyService;
import com.samsung.dct.sta.surveys.core.provider.Survey;
import com.samsung.dct.sta.surveys.core.provider.SurveyResponse;
import com.samsung.dct.sta.surveys.core.provider.SurveySettingsProvider;
import com.samsung.dct.sta.reporting.transportclient.brokerclient.MosquittoBroker;
import com.samsung.dct.sta.storage.mqtt.SurveyMQTTConnectionParams;
import com.samsung.dct.sta.utils.HashingUtils;
import com.samsung.dct.sta.surveys.ui.activities.SurveyActivity;
import com.samsung.dct.sta.surveys.ui.activities.SurveysActivity;
import com.samsung.dct.sta.surveys.ui.controls.CheckGroupControl;

import java.io.ByteArrayInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The survey jobs: a command comes in, is listed, opened, answered, saved and submitted. */
@RunWith(RobolectricTestRunner.class)
public class SurveysFlowTest {
    private static final String IMEI = "356938035643809";
    // No priority attribute: the list must still show it.
    private static final String XML = "<survey id=\"7\" title=\"Store visit\" name=\"visit\">"
            + "<question id=\"q1\" type=\"1\" value=\"Happy?\" name=\"happy\" required=\"true\">"
            + "<choice id=\"c1\" value=\"Yes\"/><choice id=\"c2\" value=\"No\"/></question>"
            + "<question id=\"q2\" type=\"3\" value=\"Which?\" name=\"which\">"
            + "<choice id=\"a\" value=\"A\"/><choice id=\"b\" value=\"B\"/><choice id=\"c\" value=\"C\"/></question>"
            + "<question id=\"q3\" type=\"2\" value=\"Say\" name=\"say\"/></survey>";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(IMEI);
        assertTrue(SurveyUtils.setupOwnKeys(app, IMEI));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static void idle() {
        for (int i = 0; i < 5; i++) {
            for (Looper l : ShadowLooper.getAllLoopers()) {
                shadowOf(l).idle();
            }
        }
    }

    private static String envelope(String xml) {
        JsonObject env = new JsonObject();
        env.addProperty("type", "CommandSurvey");
        env.addProperty("data", xml);
        JsonObject root = new JsonObject();
        root.add("miEnvelope", env);
        return root.toString();
    }

    private int count(android.net.Uri uri) {
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    private void receive(String xml) {
        Intent i = new Intent(SurveyService.NEW_SURVEY).putExtra("new_data", envelope(xml));
        Robolectric.buildService(SurveyService.class, i).create().startCommand(0, 1);
        idle();
    }

    private Cursor surveys() {
        return app.getContentResolver().query(Survey.CONTENT_URI, null, null, null, null);
    }

    private SurveyActivity open() {
        Intent i = new Intent(app, SurveyActivity.class).putExtra(SurveyActivity.EXTRA_SURVEY_ID, "7");
        SurveyActivity a = Robolectric.buildActivity(SurveyActivity.class, i).setup().get();
        idle();
        return a;
    }

    private static ViewGroup question(Activity a, int n) {
        return (ViewGroup) ((ViewGroup) a.findViewById(R.id.survey_control_container)).getChildAt(n);
    }

    @Test
    public void commandIsStoredNotifiedListedAndOpened() {
        receive(XML);
        receive(XML); // the same command again is dropped
        try (Cursor c = surveys()) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Store visit", c.getString(1));
            assertEquals(1, c.getInt(8));
            assertFalse(c.getString(6).contains("survey"));
            assertEquals(XML, new String(SurveyUtils.unpackLocal(app, c.getString(6))));
        }
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(103));

        SurveysActivity list = Robolectric.buildActivity(SurveysActivity.class).setup().get();
        ListView lv = list.findViewById(R.id.survey_list);
        for (int i = 0; i < 50 && (lv.getAdapter() == null || lv.getAdapter().getCount() == 0); i++) {
            idle();
            Thread.yield();
        }
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("Store visit", ((TextView) row.findViewById(R.id.survey_title)).getText().toString());
        assertEquals(app.getString(R.string.active_survey),
                ((TextView) row.findViewById(R.id.survey_status)).getText().toString());

        lv.performItemClick(row, 0, 0);
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(SurveyActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("7", started.getStringExtra(SurveyActivity.EXTRA_SURVEY_ID));
    }

    @Test
    public void surveyIsAnsweredSavedAndSubmitted() throws Exception {
        receive(XML);
        SurveyActivity a = open();
        ((RadioButton) question(a, 0).getChildAt(1).findViewById(Control_SEED + 1)).performClick();
        ((CheckBox) ((ViewGroup) question(a, 1).getChildAt(1)).getChildAt(1)).performClick();
        ((EditText) question(a, 2).getChildAt(1)).setText("fine");

        a.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
        try (Cursor c = surveys()) {
            c.moveToFirst();
            assertEquals(0, c.getInt(8));
            String saved = new String(SurveyUtils.unpackLocal(app, c.getString(7)));
            assertTrue(saved, saved.contains("<selection id=\"c1\" value=\"Yes\""));
        }

        // The saved answers come back; submitting them again must not repeat any.
        a = open();
        assertTrue(((RadioButton) question(a, 0).getChildAt(1).findViewById(Control_SEED + 1)).isChecked());
        a.findViewById(R.id.btn_submit_survey).performClick();
        idle();
        assertTrue(a.isFinishing());
        assertEquals(0, count(Survey.CONTENT_URI));
        try (Cursor c = app.getContentResolver().query(SurveyResponse.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Store visit", c.getString(1));
        }
        String sent = KinesisRecords.waitFor(app, "7@visit@");
        assertTrue(sent, sent.contains("7@visit@0.0,0.0@s@q1@happy@Yes\\n"));
        assertTrue(sent, sent.contains("7@visit@0.0,0.0@m@q2@which@B\\n"));
        assertTrue(sent, sent.contains("7@visit@0.0,0.0@t@q3@say@fine\\n"));
    }

    @Test
    public void serviceSubscribesOverMqttAndStoresWhatArrives() throws Exception {
        MosquittoBroker broker = new MosquittoBroker();
        MosquittoBroker.Server server = broker.server();
        try {
            // the server's survey waits, retained, on the device's own topic
            server.client.publish(HashingUtils.generate256Hash(IMEI), envelope(XML).getBytes("UTF-8"), 1, true);
            SurveySettingsProvider.setParams(app, new SurveyMQTTConnectionParams("127.0.0.1", "" + broker.port, "", ""));
            SurveyService service = Robolectric.buildService(SurveyService.class, new Intent(SurveyService.START_CONNECT))
                    .create().startCommand(0, 1).get();
            idle();
            assertFalse(shadowOf(service).isStoppedBySelf());
            for (int i = 0; i < 500 && count(Survey.CONTENT_URI) == 0; i++) {
                Thread.sleep(20);
                idle();
            }
            assertEquals(1, count(Survey.CONTENT_URI));
        } finally {
            server.close();
            broker.stop();
        }
    }

    @Test
    public void requiredQuestionLeftEmptyKeepsTheSurvey() {
        receive(XML);
        SurveyActivity a = open();
        a.findViewById(R.id.btn_submit_survey).performClick();
        idle();
        assertFalse(a.isFinishing());
        assertEquals(app.getString(R.string.missing_required_answers_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(1, count(Survey.CONTENT_URI));
    }

    @Test
    public void failedSaveKeepsTheSurveyOpen() {
        receive(XML);
        SurveyActivity a = open();
        // the survey row is gone, so saving updates no row and fails
        app.getContentResolver().delete(Survey.CONTENT_URI, "_id = ?", new String[] {"7"});
        a.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.unable_to_save_survey), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }

    @Test
    public void refusedInsertGivesNoUri() {
        receive(XML);
        ContentValues values = new ContentValues();
        values.put(Survey.COLUMN_ID, "7"); // the key is taken
        assertNull(app.getContentResolver().insert(Survey.CONTENT_URI, values));
        assertEquals(1, count(Survey.CONTENT_URI));
    }

    @Test
    public void malformedSurveysAreNotStored() {
        receive("<survey id=\"8\" title=\"Broken\"><question id=\"q1\"");
        receive("<poll id=\"9\"/>");
        assertEquals(0, count(Survey.CONTENT_URI));
        assertNull(new SurveyParser().parse(new ByteArrayInputStream("<poll/>".getBytes())));
    }

    @Test
    public void uncheckedChoicesLeaveTheAnswers() {
        Survey s = new SurveyParser().parse(new ByteArrayInputStream(
                XML.replace("<choice id=\"c\" value=\"C\"/>", "<choice id=\"c\" value=\"C\"/><selection id=\"a\" value=\"A\"/>")
                        .getBytes()));
        Survey.SurveyQuestion q = s.mQuestions.get(1);
        CheckGroupControl control = new CheckGroupControl(app);
        control.init(q);
        ViewGroup boxes = (ViewGroup) control.getView();
        assertTrue(((CheckBox) boxes.getChildAt(0)).isChecked());
        boxes.getChildAt(0).performClick();
        boxes.getChildAt(2).performClick();
        control.updateSelections();
        control.updateSelections();
        assertEquals(1, q.mSelections.size());
        assertEquals("c", q.mSelections.get(0).mID);
    }

    @Test
    public void switchingStartsTheSurveyService() throws Exception {
        SurveyUtils.switchSurveyService(app, true, true, false);
        Intent started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(20);
            started = shadowOf(app).getNextStartedService();
        }
        assertEquals(SurveyService.class.getName(), started.getComponent().getClassName());
        assertEquals(SurveyService.START_CONNECT, started.getAction());
    }

    private static final int Control_SEED = com.samsung.dct.sta.surveys.ui.controls.Control.CONTROL_ID_SEED;
}

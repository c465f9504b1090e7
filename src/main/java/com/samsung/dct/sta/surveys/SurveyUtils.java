package com.samsung.dct.sta.surveys;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.samsung.dct.sta.micommand.model.MIEnvelope;
import com.samsung.dct.sta.micommand.model.requests.RequestSurvey;
import com.samsung.dct.sta.micommand.model.responses.ResponseSurvey;
import com.samsung.dct.sta.surveys.core.SurveyService;
import com.samsung.dct.sta.surveys.core.provider.Survey;
import com.samsung.dct.sta.surveys.transport.MQTTPayload;
import com.samsung.dct.sta.utils.DeviceUtils;
import com.samsung.dct.sta.utils.InstallationUtils;
import com.samsung.dct.sta.utils.Log;
import com.samsung.dct.sta.utils.NotificationUtils;
import com.samsung.dct.sta.utils.Preference;
import com.samsung.dct.sta.utils.ProtectionUtils;

import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.SecretKey;

public class SurveyUtils {

	public static final String LOG_TAG = SurveyUtils.class.getSimpleName();

	private static final String SURVEY_INT_PACKAGE_NAME = "com.samsung.dct.sta.surveys";
	private static final String SURVEY_INT_SERVICE_NAME = "com.samsung.dct.sta.surveys.core.SurveyService";
	private static final String SURVEY_INT_MAIN_ACTIVITY = "com.samsung.dct.sta.surveys.ui.activities.SurveysActivity";

	public static final String SURVEY_EXT_PACKAGE_NAME = "com.sec.android.surveyapp";
	private static final String SURVEY_EXT_SERVICE_NAME = null;
	private static final String SURVEY_EXT_MAIN_ACTIVITY = "com.sec.android.surveyapp.ui.activities.LauncherActivity";

	public static String getSurveyPackageName (Context context) {
		Log.d(LOG_TAG, "getSurveyPackageName");
		// The external app wins whenever it is installed; otherwise this app's own package is
		// used.
		return (InstallationUtils.getInstalledPackageInfo(context,SURVEY_EXT_PACKAGE_NAME) == null ? context.getPackageName() : SURVEY_EXT_PACKAGE_NAME);
	}

	public static String getSurveyServiceName (Context context) {
		Log.d(LOG_TAG, "getSurveyServiceName");
		// Returns null whenever the external app is installed, and CMD_START treats a null name as
		// a reason not to bind.
		return (InstallationUtils.getInstalledPackageInfo(context,SURVEY_EXT_PACKAGE_NAME) == null ? SURVEY_INT_SERVICE_NAME : SURVEY_EXT_SERVICE_NAME);
	}

	public static String getSurveyMainActivityName (Context context) {
		Log.d(LOG_TAG, "getSurveyMainActivityName");
		return (InstallationUtils.getInstalledPackageInfo(context,SURVEY_EXT_PACKAGE_NAME) == null ? SURVEY_INT_MAIN_ACTIVITY : SURVEY_EXT_MAIN_ACTIVITY);
	}

	/**
	 * Decision table: no connection stops the service; Wi-Fi starts it; a non-Wi-Fi connection
	 * starts it only when sendDataOverWifiOnly is false. The result is always true.
	 */
	public static boolean switchSurveyService(Context context, boolean deviceConnected, boolean deviceWifiConnected, boolean sendDataOverWifiOnly) {

		Log.d(LOG_TAG, "switchSurveyService: automatic context-aware switching");

		if (deviceConnected) {
			Log.d(LOG_TAG, "switchSurveyService - device connected");
			if (deviceWifiConnected) {
				Log.d(LOG_TAG, "switchSurveyService - device WiFi connected");
				startIntSurveyService(context);
			}
			else {
				Log.d(LOG_TAG, "switchSurveyService - device not WiFi connected");
				if (!sendDataOverWifiOnly){
					Log.d(LOG_TAG, "switchSurveyService - send data over any network");
					startIntSurveyService(context);
				}
				else {
					Log.d(LOG_TAG, "switchSurveyService - send data over WiFi only");
					stopIntSurveyService(context);
				}
			}
		}
		else {
			Log.d(LOG_TAG, "switchSurveyService - device not connected");
			stopIntSurveyService(context);
		}
		return true;
	}

	public static void displayNotification (Context context, int id, int iconResId, String title, String text, PendingIntent pendingIntent, boolean notifyUser) {
		NotificationUtils.displayNotification(context, id, iconResId, title, text, pendingIntent, notifyUser);
	}

	/**
	 * Runs start and stop commands one at a time on its own looper thread. The bound service
	 * reference is static and shared, and is read and written only under mSurveyServiceLock.
	 */
	static class SurveyServiceManager extends HandlerThread {

		private static final int CMD_START = 1;
		private static final int CMD_STOP = 2;

		private Handler mHandler;
		Context mApplicationContext = null;
		static SurveyService mSurveyService = null;
		static final Object mSurveyServiceLock = new Object();
		static ServiceConnection mServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				Log.i("SurveysInt", "onServiceDisconnected");
				synchronized (mSurveyServiceLock) {
					mSurveyService = null;
				}
			}
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				Log.i("SurveysInt", "onServiceConnected");
				synchronized (mSurveyServiceLock) {
					mSurveyService = ((SurveyService.SurveyBinder) service).getService();
				}
			}
		};

		public SurveyServiceManager(String name, Context context) {
			super(name);
			mApplicationContext = context.getApplicationContext();
		}

		@Override
		public synchronized void start() {
			super.start();

			Log.d("SurveysInt", "start");

			// The handler is created only after super.start(), because getLooper() waits until the
			// thread's looper exists. Before start(), getHandler() returns null.
			mHandler = new Handler(getLooper()) {

				@Override
				public void handleMessage(Message msg) {

					if (msg == null) {
						Log.e("SurveysInt", "mHandler.handleMessage: received null message");
						return;
					}
					Log.d("SurveysInt", "message: " + msg);

					switch (msg.what) {
					case CMD_START:
					{
						Log.d("SurveysInt", "SSM:startIntSurveyService");
						synchronized (mSurveyServiceLock) {
							// Binds only when no service is held yet, so repeated CMD_START
							// messages do not stack bindings.
							if ((mSurveyService == null) && (getSurveyServiceName(mApplicationContext) != null)) {
								Log.i("SurveysInt","Connecting to service & to server");
								Intent intent = new Intent(mApplicationContext, SurveyService.class);
								intent.setComponent(new ComponentName("com.samsung.dct.consumerretailagent.h", "com.samsung.dct.sta.surveys.core.SurveyService"));
								intent.setAction("com.sec.android.surveyservice.start_connect");
								// The service is started as well as bound, so its lifetime does
								// not depend on this binding alone.
								mApplicationContext.startService(intent);
								mApplicationContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
								Log.i("SurveysInt", "Connected to service");
							}
						}
					}	
					break;
					case CMD_STOP:
					{
						Log.d("SurveysInt", "stopIntSurveyService");
						synchronized (mSurveyServiceLock) {
							if (mSurveyService != null) {
								mSurveyService.logout();
							}
							// Cleared here as well as in onServiceDisconnected, because Android
							// does not call onServiceDisconnected after an explicit unbindService.
							mSurveyService = null;
						}
						// unbindService throws if nothing is bound, for example on a stop with no
						// earlier start. The exception is swallowed so that case does nothing.
						try {
							mApplicationContext.unbindService(mServiceConnection);
						}
						catch (Exception ex) {
							Log.i("SurveysInt", "Could not unregister service");
						}
					}
					break;
					default:
						Log.e("SurveysInt", "mHandler.handleMessage: command not supported");
					break;
					}
				}
			};
		}

		public Handler getHandler() {
			return mHandler;
		}
	}

	/**
	 * A single manager thread for the process, created lazily and guarded by sSMLock.
	 */
	private static SurveyServiceManager sSM = null;
	private static final Object sSMLock = new Object();

	public static void startIntSurveyService(Context context) {

		Log.d("SurveysInt", "startIntSurveyService");

		synchronized (sSMLock) {
			if (sSM == null) {
				sSM = new SurveyServiceManager(SurveyServiceManager.class.getSimpleName(), context);
				sSM.start();
			}
			// start() runs synchronously above, so the handler is normally present by the time it
			// is read here.
			Handler handler = sSM.getHandler();
			if (handler != null) {
				handler.sendEmptyMessage(SurveyServiceManager.CMD_START);
			}
		}
	}

	public static void stopIntSurveyService(Context context) {

		Log.d("SurveysInt", "stopIntSurveyService");

		synchronized (sSMLock) {
			if (sSM == null) {
				// Stop also creates the manager, so that stop and start messages always go through
				// the same thread in order.
				sSM = new SurveyServiceManager(SurveyServiceManager.class.getSimpleName(), context);
				sSM.start();
			}
			Handler handler = sSM.getHandler();
			if (handler != null) {
				handler.sendEmptyMessage(SurveyServiceManager.CMD_STOP);
			}
		}
	}

	/*examples: md5("hello") --> 5d41402abc4b2a76b9719d911017c592*/
	private static final String ENC = "UTF8";
	public static final String md5(final String s) {
		final String MD5 = "MD5";
		try {
			/** Create MD5 Hash */
			MessageDigest digest = java.security.MessageDigest.getInstance(MD5);
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			/** Create Hex String */
			StringBuilder hexString = new StringBuilder();
			// Masking with 0xFF turns a signed byte such as -8 into 248 ("f8") rather than
			// "fffffff8". The loop below pads single digits, so 0x0a becomes "0a" and every byte
			// gives exactly two characters.
			for (byte aMessageDigest : messageDigest) {
				String h = Integer.toHexString(0xFF & aMessageDigest);
				while (h.length() < 2) {
					h = "0" + h;
				}
				hexString.append(h);
			}
			return hexString.toString();

		}
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Reached only if MD5 is unavailable. Callers get an empty string, not null.
		return "";
	}

	/**
	 * Setups own public / private keys (keyA / keyB).
	 * 
	 * @param context The current context.
	 * @param pk The data from which the secret key used to encrypt keyB is generated.
	 * @return {@code true} if keys were correctly setup, {@code false} otherwise.
	 */
	public static boolean setupOwnKeys(Context context, String pk) {

		Log.d("SurveysInt", "setupOwnKeys");

		boolean result = false;

		KeyPair aKP = ProtectionUtils.generateAKeyPair();
		if (aKP == null) {
			return result;
		}
		PublicKey keyA = aKP.getPublic();
		PrivateKey keyB = aKP.getPrivate();
		// pk must be the same value later passed to getKeyB, or the secret derived there will not
		// match the one that encrypts B here.
		SecretKey localOK = ProtectionUtils.generateSKey(pk);
		if ((keyA == null) || (keyB == null) || (localOK == null)) {
			return result;
		}

		//==== Export A
		String keyAP = ProtectionUtils.exportKey(keyA);
		if (keyAP == null) {
			return result;
		}

		//==== Export current B
		String keyBP = ProtectionUtils.exportKey(keyB);
		if (keyBP == null) {
			return result;
		}

		//==== Encrypt currentB
		byte[] encKeyBP = ProtectionUtils.encryptS(keyBP.getBytes(), localOK);
		if (encKeyBP == null) {
			return result;
		}

		//==== Export currentB
		String dataKeyB = ProtectionUtils.exportData(encKeyBP);
		if (dataKeyB == null) {
			return result;
		}

		// Preferences are written only after every step has succeeded, so a failure leaves any
		// previously stored keys in place.
		Preference pref = Preference.getInstance(context);
		pref.setDataKeyA(keyAP);
		pref.setDataKeyB(dataKeyB);
		result = true;

		return result;
	}

	/**
	 * Gets keyB from persistent memory.
	 * 
	 * @param context Current context.
	 * @return KeyB or null if import failed.
	 */
	public static PrivateKey getKeyB(Context context, String pk) {

		PrivateKey result = null;

		// The secret is derived again from pk, and it only matches the one from setupOwnKeys if pk
		// is identical.
		SecretKey localOK = ProtectionUtils.generateSKey(pk);
		if (localOK == null) {
			return result;
		}

		Preference pref = Preference.getInstance(context);
		String dataKeyB = pref.dataKeyB();
		if (dataKeyB == null) {
			return result;
		}

		byte[] encKeyBP = ProtectionUtils.importData(dataKeyB);
		if (encKeyBP == null) {
			return result;
		}

		byte[] keyBP = ProtectionUtils.decryptS(encKeyBP, localOK);
		if (keyBP == null) {
			return result;
		}

		// The bytes are read back as a String, mirroring keyBP.getBytes() in setupOwnKeys.
		result = ProtectionUtils.importAPrivateKey(new String(keyBP));

		return result;
	}

	/**
	 * Gets keyA from persistent memory.
	 * 
	 * @param context Current context.
	 * @return KeyA or null if import failed.
	 */
	public static PublicKey getKeyA(Context context) {

		PublicKey result = null;

		Preference pref = Preference.getInstance(context);
		String keyAP = pref.dataKeyA();
		if (keyAP == null) {
			return result;
		}

		result = ProtectionUtils.importAPublicKey(keyAP);

		return result;
	}

	/**
	 * Unpacks data downloaded from server(s).
	 * 
	 * @param context Current context.
	 * @param packedData Data to unpack.
	 * @return Unpacked data or null if unpack failed.
	 */
	public static byte[] unpackServer(Context context, String packedData) {

		byte[] result = null;
		// Server data is decrypted with this device's stored key B, so it must have been encrypted
		// for this device's key A.
		result = unpackLocal(context, packedData);
		return result;
	}

	/**
	 * Unpacks data stored locally.
	 * 
	 * @param context Current context.
	 * @param packedData Data to unpack.
	 * @return Unpacked data or null if unpack failed.
	 */
	public static byte[] unpackLocal(Context context, String packedData) {

		byte[] result = null;
		if ((packedData == null) || (packedData.isEmpty())) {
			return result;
		}
		// The device ID serves as pk, so stored key B can only be recovered under the same device
		// ID that was used when the keys were set up.
		String pk = DeviceUtils.getDeviceID(context);
		if ((pk == null) || (pk.isEmpty())) {
			return result;
		}
		PrivateKey keyBO = getKeyB(context, pk);
		if (keyBO == null) {
			return result;
		}
		result = unpackLocal(context, packedData, keyBO);
		return result;
	}

	/**
	 * Unpacks data stored locally.
	 * 
	 * @param context Current context.
	 * @param packedData Data to unpack.
	 * @param keyBO The key to use to unpack data.
	 * @return Unpacked data or null if unpack failed.
	 */
	private static byte[] unpackLocal(Context context, String packedData, PrivateKey keyBO) {

		byte[] result = null;
		if ((packedData == null) || (packedData.isEmpty())) {
			return result;
		}
		if (keyBO == null) {
			return result;
		}
		byte[] encData = ProtectionUtils.importData(packedData);
		if (encData == null) {
			return result;
		}
		byte[] data = ProtectionUtils.decryptA(encData, keyBO);
		result = data;
		return result;
	}

	/**
	 * Packs data to upload to the server(s).
	 * 
	 * @param context Current context.
	 * @param unpackedData Data to pack.
	 * @return Packed data or null if pack failed.
	 */
	public static String packServer(Context context, String unpackedData) {

		String result = null;
		// Uses the embedded public key, not the stored key A, so the output cannot be read back
		// with unpackLocal.
		PublicKey keyAO = ProtectionUtils.importAPublicKey(
				"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuu/LUwkq/QQchE5HQSG/+xcg5x1vaYI2dyzmXXE88gFBMpnkXMJg3bq7da1lmYoC3Pn5RQg0vdrYqftLtiPgYp+7i+6aDddhY65vYQYVZG/8bqkt0d2gkGpbwUOUNxAKMzCohk9jt0fWfT8XE5T9/sRxF5O9nuO2/NDEA4QPPZ8pQwmSEE/viK3bs1BNY37qyJWnDb2ot5VVAA0sfTiHPA5YUlFTRjNjE2PlSP9OHb7EgFCTYtX4kHDtEgC4Dzoz6gpgZ8GAuHQUbUY2P7gQAVqq0Yp7/1rX2fUv9XNITrVkJueN58OIP+1PyYW6bPZhMKgRz0vFSj06hIo90yyuzwIDAQAB");
		// unpackedData must not be null. Callers in this class check for null and empty first.
		byte[] encData = ProtectionUtils.encryptA(unpackedData.getBytes(), keyAO);
		if (encData == null) {
			return result;
		}
		result = ProtectionUtils.exportData(encData);
		return result;
	}

	/**
	 * Packs data to upload locally.
	 * 
	 * @param context Current context.
	 * @param unpackedData Data to pack.
	 * @return Packed data or null if pack failed.
	 */
	public static String packLocal(Context context, String unpackedData) {

		String result = null;
		PublicKey keyAO = getKeyA(context);
		if (keyAO == null) {
			return result;
		}
		// unpackedData must not be null.
		byte[] encData = ProtectionUtils.encryptA(unpackedData.getBytes(), keyAO);
		if (encData == null) {
			return result;
		}
		result = ProtectionUtils.exportData(encData);
		return result;
	}

	/**
	 * Updates surveys saved data encrypted with oldKey and re-encrypt them with
	 * current home key. Surveys which key cannot be re-used (for example,
	 * XMLData or SavedData cannot be decrypted or re-encrypted is null or empty
	 * or data cannot be re-encrypted) are deleted since it's not possible to
	 * manage them.
	 * 
	 * @param ctx Current context.
	 * @param oldKey Old key to reuse.
	 * @return Always {@code false}.
	 */
	public static boolean updateExistingSurveys(Context ctx, PrivateKey oldKey) {
		if (oldKey == null) {
			return false;
		}

		List<String> invalidSurveys = new ArrayList<String>();
		Cursor cursor = null;
		try {
			// A null projection returns every column. The reads below depend on position: 0 is the
			// id, 6 the encrypted XML data and 7 the encrypted saved data.
			cursor = ctx.getContentResolver().query(Survey.CONTENT_URI, null, null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String id = cursor.getString(0);
					Log.d("SurveysInt", "updating survey: " + id);;
					String encXmlData = cursor.getString(6);
					String encSavedData = cursor.getString(7);
					// Decrypts with oldKey and re-encrypts through packLocal with the stored key
					// A, so the new keys must already be stored before this runs.
					byte[] xmlData = SurveyUtils.unpackLocal(ctx, encXmlData, oldKey);
					byte[] savedData = SurveyUtils.unpackLocal(ctx, encSavedData, oldKey);
					// A survey is kept if at least one of its two fields survives. A field that
					// fails is left out of the update, so its old value stays in the row.
					if ((xmlData == null) && (savedData == null)) {
						invalidSurveys.add(id);
						continue;
					}
					String reencXmlData = null;
					if (xmlData != null) {
						reencXmlData = SurveyUtils.packLocal(ctx, new String(xmlData));
					}
					String reencSavedData = null;
					if (savedData != null) {
						reencSavedData = SurveyUtils.packLocal(ctx, new String(savedData));
					}
					if ((reencXmlData == null) && (reencSavedData == null)) {
						invalidSurveys.add(id);
						continue;
					}
					ContentValues cv = new ContentValues();
					if (reencXmlData != null) {
						cv.put("XML_DATA", reencXmlData);
					}
					if (reencSavedData != null) {
						cv.put("SAVED_DATA", reencSavedData);
					}
					int nrows = ctx.getContentResolver().update(Survey.CONTENT_URI, cv, "_id = ?", new String[] { id });
					// Anything other than exactly one updated row marks the survey for deletion.
					if (nrows != 1) {
						invalidSurveys.add(id);
					}
				}
			}
			// Deletions are collected and applied after the loop instead of removing rows while
			// the cursor walks them.
			if (!invalidSurveys.isEmpty()) {
				cleanupInvalidSurveys(ctx, invalidSurveys);
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
			Log.e("SurveysInt", "Unable to update existing surveys");
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}

	private static void cleanupInvalidSurveys(Context ctx, List<String> surveys) {
		Log.d("SurveysInt", "deleting # invalid surveys: " + surveys.size());
		for (String sid : surveys) {
			// Each delete is wrapped separately, so one failure does not stop the remaining
			// surveys from being deleted.
			try {
				ctx.getContentResolver().delete(Survey.CONTENT_URI, "_id = ?", new String[] { sid });
			} 
			catch (Exception e) {
				e.printStackTrace();
				Log.e("SurveysInt", "Unable to remove all invalid surveys");
			}
		}
	}

	/**
	 * Creates the correct payload to send the reponse survey to the server(s).
	 * 
	 * @param header prefix of the payload message, before the "|" separator
	 * @param surveyId survey id of the response payload to create.
	 * @param packedData data from the survey, packed for upload
	 * @return The payload ready to send or null if it cannot be created
	 *         (header empty or null, surveyId null, packedData
	 *         empty or null).
	 */
	public static MQTTPayload createReponseSurveyPayloadFromPacked(String header, String surveyId, String packedData) {

		MQTTPayload result = null;
		if ((header == null) || (header.isEmpty())) {
			return result;
		}
		if (surveyId == null) {
			return result;
		}
		if ((packedData == null) || (packedData.isEmpty())) {
			return result;
		}
		Log.d("SurveysInt", "packedData=" + packedData);

		ResponseSurvey response_raw = new ResponseSurvey();
		MIEnvelope responseMIE = new MIEnvelope();
		responseMIE.miEnvelope.setRawData(response_raw, packedData);
		Gson responseGS = new GsonBuilder().disableHtmlEscaping().create();
		String responseString = responseGS.toJson(responseMIE);
		if (responseString == null) {
			return result;
		}

		result = new MQTTPayload(surveyId);
		// The message is "header|json". For example, header "H" with JSON {"a":1} gives H|{"a":1}.
		result.appendMessage(header); 
		result.appendMessage("|");
		result.appendMessage(responseString);

		return result;
	}

	/**
	 * Same as
	 * {@link SurveyUtils#createReponseSurveyPayloadFromPacked(String, String, String)}
	 * but doesn't pack any data.
	 * 
	 * @param context
	 * @param header prefix of the payload message, before the "|" separator
	 * @param surveyId
	 * @param unpackedData
	 * @return The payload ready to send or null if it cannot be created
	 *         (header empty or null, surveyId null, unpackedData
	 *         empty or null).
	 */
	public static MQTTPayload createReponseSurveyPayloadWithoutPacking(Context context, String header, String surveyId, String unpackedData) {
		MQTTPayload result = null;
		if ((unpackedData == null) || (unpackedData.isEmpty())) {
			return result;
		}
		// The plain text goes into the slot meant for packed data. Only the null and empty checks
		// apply to it.
		result = createReponseSurveyPayloadFromPacked(header, surveyId, unpackedData);
		return result;
	}

	/**
	 * Similar to
	 * {@link SurveyUtils#createReponseSurveyPayloadFromPacked(String, String, String)}
	 * but pack unpackedData as well.
	 * 
	 * @param context
	 * @param header prefix of the payload message, before the "|" separator
	 * @param surveyId
	 * @param unpackedData
	 * @return The payload ready to send or null if it cannot be created
	 *         (header empty or null, surveyId null, unpackedData
	 *         empty or null or unable to pack).
	 */
	public static MQTTPayload createReponseSurveyPayloadFromUnpacked(Context context, String header, String surveyId, String unpackedData) {
		MQTTPayload result = null;
		if ((unpackedData == null) || (unpackedData.isEmpty())) {
			return result;
		}
		// If packing fails, the null result is rejected by the packedData check in
		// createReponseSurveyPayloadFromPacked.
		String packedData = SurveyUtils.packServer(context, unpackedData);
		result = createReponseSurveyPayloadFromPacked(header, surveyId, packedData);
		return result;
	}

	/**
	 * Creates the correct payload to request the reponse survey to the
	 * server(s).
	 * 
	 * @param header prefix of the payload message, before the "|" separator
	 * @param surveyId survey id of the survey to create the request payload
	 *            for.
	 * @param unpackedData data to pack for upload
	 * @return The payload ready to send or null if it cannot be created
	 *         (header empty or null, surveyId null, unpackedData
	 *         empty or null or unable to pack).
	 */
	public static MQTTPayload createRequestSurveyPayloadFromUnpacked(Context context, String header, String surveyId, String unpackedData) {

		MQTTPayload result = null;
		if ((header == null) || (header.isEmpty())) {
			return result;
		}
		if (surveyId == null) {
			return result;
		}
		if ((unpackedData == null) || (unpackedData.isEmpty())) {
			return result;
		}
		// Packed with the embedded server key, the same as for responses.
		String packedData = SurveyUtils.packServer(context, unpackedData);
		if ((packedData == null) || (packedData.isEmpty())) {
			return result;
		}
		Log.d("SurveysInt", "packedData=" + packedData);

		RequestSurvey request_raw = new RequestSurvey();
		MIEnvelope requestMIE = new MIEnvelope();
		requestMIE.miEnvelope.setRawData(request_raw, packedData);
		Gson requestGS = new GsonBuilder().disableHtmlEscaping().create();
		String requestString = requestGS.toJson(requestMIE);
		if (requestString == null) {
			return result;
		}

		result = new MQTTPayload(surveyId);
		result.appendMessage(header);
		result.appendMessage("|");
		result.appendMessage(requestString);

		return result;
	}

}

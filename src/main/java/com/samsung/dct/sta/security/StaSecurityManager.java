/*
 * Checks an entered password against carrier password maps and records which carrier was
 * authorized. The constructor decrypts a bundled asset into XML, parses it into password maps with
 * Simple XML, and builds a key from the hashed device ID. isValidPassword finds the carrier that
 * matches a password. makeCertificate writes an encrypted marker naming that carrier to app
 * storage. getCarrierName and isAuthorized read the marker back with the same device key, so a
 * marker written on one device does not decrypt on another.
 */
package com.samsung.dct.sta.security;

import android.app.enterprise.SimInfo;
import android.content.Context;

import com.samsung.dct.sta.model.StaPassword;
import com.samsung.dct.sta.model.StaPasswordMap;
import com.samsung.dct.sta.utils.FileUtils;
import com.samsung.dct.utils.Log;
import com.samsung.dct.utils.SecurityUtils;

import java.io.File;
import java.security.Key;
import java.util.Map;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class StaSecurityManager {
	private static final String LOG_TAG = "StaSecurityManager";

	private static final String UNKNOWN = "Unknown";
	private static final String CODE_FILENAME = "code";
	private static final String CERT_FILE_NAME = "certinfo";

	private Context ctxt;
	private StaPasswordMap[] passwordList;
	private Key privateKey = null;

	public StaSecurityManager(Context ctxt) {
		this.ctxt = ctxt;

		// The asset is decrypted with a key built from a fixed string, unlike the certificate
		// file, which uses the device key.
		String xmlEncrypted = FileUtils.readAsset(ctxt, CODE_FILENAME);
		Key key = SecurityUtils.getGenerationKey(SecurityUtils
				.encodeString("<CARRIER_PASSWORD_KEY>"));
		String deviceID = SecurityUtils.SHA256deviceID(ctxt);
		if (deviceID == null) {
			deviceID = "";
		}
		privateKey = SecurityUtils.getGenerationKey(deviceID);
		// passwordList stays null when decrypting or parsing fails; the error is only logged.
		passwordList = null;
		try {
			String xmlDecrypted = SecurityUtils.decrypt(
					"DES/ECB/PKCS5Padding", xmlEncrypted, key);
			Serializer serializer = new Persister();
			StaPassword passList = serializer.read(StaPassword.class,
					xmlDecrypted);
			passwordList = passList.getPasswordMaps();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Load Password Failed!!", e);
		}
	}

	/**
	 * Returns the carrier of the first map whose entry for the encoded carrier code equals the
	 * encoded password, or null when none matches. Both sides are compared in encoded form, never
	 * as plain text.
	 */
	public String isValidPassword(String pw) {
		String carrierName = null;

		String carrierCode = getCarrierCode();

		String carrierCodeEnc = SecurityUtils.encodeString(carrierCode);
		String pwEnc = SecurityUtils.encodeString(pw);

		for (StaPasswordMap pwMap : passwordList) {
			Map<String, String> pwList = pwMap.getPasswordMap();
			String mapPW = pwList.get(carrierCodeEnc);
			if ((mapPW != null) && mapPW.equals(pwEnc)) {
				carrierName = pwMap.getCarrier();
				break;
			} else {
				// Fallback when the carrier code is unknown: any map that holds the encoded
				// password as one of its values matches. Because getCarrierCode returns UNKNOWN in
				// every case, this branch decides most lookups.
				if (carrierCode.equals(UNKNOWN)) {
					if (pwList.containsValue(pwEnc)){
						carrierName = pwMap.getCarrier();
						break;
					}
				}
			}
		}
		return carrierName;
	}

	public String getCarrierName() {
		String carrierName = null;

		// The file sits in the app's private files area under "sta"; makeCertificate writes to the
		// same path.
		File certFile = new File(ctxt.getFileStreamPath("sta"), CERT_FILE_NAME);
		String encryptTxt = FileUtils.readFile(certFile.getAbsolutePath());
		if (encryptTxt == null) {
			Log.i(LOG_TAG,
					String.format("%s File is not exist", CERT_FILE_NAME));
		} else {
			try {
				String decryptTxt = SecurityUtils.decrypt(
						"DES/ECB/PKCS5Padding", encryptTxt, privateKey);
				// The marker has the form "<class name>:<carrier>". For a certificate made for
				// carrier X the text decrypts to this class's name, a colon and X, and X is
				// returned. Text without the prefix yields null.
				String startTag = getClass().getName() + ":";
				if (decryptTxt.startsWith(startTag)) {
					carrierName = decryptTxt.substring(startTag.length());
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "check Authorized Failure.", e);
			}
		}

		return carrierName;
	}

	public boolean isAuthorized() {
		String carrierName = getCarrierName();

		return carrierName == null ? false : true;
	}

	/**
	 * Exceptions from encrypting or writing reach the caller, so a failed write does not pass
	 * silently.
	 */
	public void makeCertificate(String carrierName) throws Exception {

		File certFile = new File(ctxt.getFileStreamPath("sta"), CERT_FILE_NAME);
		String plainTxt = getClass().getName() + ":" + carrierName;
		String encriptTxt = SecurityUtils.encrypt("DES/ECB/PKCS5Padding",
				plainTxt, privateKey);
		FileUtils.writeFile(certFile.getAbsolutePath(), encriptTxt);
	}

	/**
	 * Returns UNKNOWN in every case. Any Throwable from constructing SimInfo, such as the class
	 * being absent, is only logged.
	 */
	private String getCarrierCode() {
		String sCarrierId = UNKNOWN;

		try {
            // only checks that the EDM SimInfo class is available
            new SimInfo();
        } catch (Throwable tnfe) {
                Log.e(LOG_TAG, "get EDM Failure.", tnfe);
        }
        return sCarrierId;
	}
}

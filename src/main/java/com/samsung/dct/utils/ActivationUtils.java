/*
 * Checks activation codes typed by a user against a list of RmPayload entries, each carrying a
 * hashkey. The device-specific path cleans the input and, for each payload, derives an expected
 * 16-character hex code from the hashkey and device id through generateOutput and selectRange. It
 * returns the first payload whose code matches. The generic path strips whitespace and asks
 * DigestSha1 to check the input against each hashkey directly. All methods are static, keep no
 * state, and report an invalid input or failed step by returning null.
 */
package com.samsung.dct.utils;

import com.samsung.dct.sta.utils.HashingUtils;
import com.cyretra.retailmode.tool.DigestSha1;
import com.cyretra.retailmode.tool.RmPayload;

import java.util.List;

/**
 * Misc utils required for demo mode activation
 */
public class ActivationUtils {
	public static final String LOG_TAG = ActivationUtils.class.getSimpleName();

	/**
	 * Expected lengths used to validate each intermediate value; a 20-byte SHA-1 value encodes to
	 * 28 Base64 characters.
	 */
	private final static int LEN_SHA256 = 32;
	private final static int LEN_SHA1_BASE64 = 28;
	private final static int LEN_SHA1 = 20;
	private final static int LEN_IMEI = 15;
	private final static int LEN_INOUT_SHORT = 8; // number of raw bytes
	private final static int LEN_INOUT_SHORT_HEX = 16; // number of hex bytes

	/**
	 * Lowercases the input and removes spaces, tabs, line breaks and hyphens, so "AB12-CD34"
	 * becomes "ab12cd34"; null or empty input gives null.
	 */
	private static String prepareSpecificInput(String inputStr) {
		Log.d(LOG_TAG, "prepareSpecificInput");
		String outStr = null;
		if (inputStr == null || inputStr.isEmpty()) {
			Log.d(LOG_TAG, "inputStr invalid");
			return null;
		}
		outStr = inputStr.toLowerCase();
		outStr = outStr.replaceAll("[ \n\r\t-]", "");
		return outStr;
	}

	/**
	 * Removes only whitespace and keeps case and hyphens; an empty string passes through and is
	 * rejected by the caller.
	 */
	private static String prepareGenericInput(String inputStr) {
		Log.d(LOG_TAG, "prepareGenericInput");
		String outStr = null;
		if (inputStr == null) {
			Log.d(LOG_TAG, "inputStr invalid");
			return null;
		}
		outStr = inputStr.replaceAll("[ \n\r\t]", "");
		return outStr;
	}

	/**
	 * Joins the inclusive ranges s1..e1 and s2..e2 of inData, or returns null unless inData is
	 * exactly totalLen long and both ranges lie inside it. Ranges 3..6 and 23..26 of a 32-byte
	 * hash give 4 + 4 = 8 bytes.
	 */
	private static byte[] selectRange(byte[] inData, int s1, int e1, int s2, int e2, int totalLen) {
		byte[] outData = null;

		if (inData == null || inData.length != totalLen) {
			return null;
		}

		if (s1 < 0 || s1 > e1 || e1 >= totalLen) {
			return null;
		}

		if (s2 < 0 || s2 > e2 || e2 >= totalLen) {
			return null;
		}

		outData = new byte[(e1 - s1 + 1) + (e2 - s2 + 1)];

		int j = 0;
		for (int i = s1; i <= e1; i++, j++) {
			outData[j] = inData[i];
		}
		for (int i = s2; i <= e2; i++, j++) {
			outData[j] = inData[i];
		}

		return outData;
	}

	/**
	 * The hashkey text itself, not its decoded bytes, is joined with the device id and hashed with
	 * SHA-256. Bytes 3-6 and 23-26 of the hash are then hex-encoded into 16 characters. The decode
	 * only checks that the key holds 20 bytes.
	 */
	public static String generateOutput(String base64ProgPwd, String devId) {
		Log.d(LOG_TAG, "generateOutput: devId=" + devId);

		String result = null;

		if (devId == null || devId.isEmpty()) {
			Log.e(LOG_TAG, "generateOutput: devId invalid");
			return null;
		}

		// Only the first 15 characters of a longer device id take part, so trailing extras do not
		// change the code.
		if (devId.length() > LEN_IMEI) {
			devId = devId.substring(0, LEN_IMEI);
		}

		if (base64ProgPwd == null || base64ProgPwd.length() != LEN_SHA1_BASE64) {
			Log.e(LOG_TAG, "generateOutput: base64ProgPwd invalid");
			return null;
		}

		byte[] progPwd = HashingUtils.decodeBase64(base64ProgPwd);
		if (progPwd == null || progPwd.length != LEN_SHA1) {
			Log.e(LOG_TAG, "generateOutput: progPwd invalid");
			return null;
		}

		String outStr = base64ProgPwd + devId;
		byte[] hashOutData = HashingUtils.stringSHA2_256(outStr);
		if (hashOutData == null) {
			Log.e(LOG_TAG, "generateOutput: hashOutData invalid");
			return null;
		}

		byte[] selOutData = selectRange(hashOutData, 3, 6, 23, 26, LEN_SHA256);
		if (selOutData == null || selOutData.length != LEN_INOUT_SHORT) {
			Log.e(LOG_TAG, "generateOutput: selOutData invalid");
			return null;
		}

		String hexSelOutData = HashingUtils.encodeHexString(selOutData);
		if (hexSelOutData == null || hexSelOutData.length() != LEN_INOUT_SHORT_HEX) {
			Log.e(LOG_TAG, "generateOutput: hexSelOutData invalid");
			return null;
		}

		result = hexSelOutData;
		return result;
	}

	/**
	 * True only for a non-null, non-empty list; null entries inside it are not checked here.
	 */
	public static boolean verifyPayloads(List<RmPayload> payloads) {
		return !(payloads == null || payloads.isEmpty());
	}

	/**
	 * inStrLength sets both the required length of the cleaned input and how many leading
	 * characters of each generated code are compared; the public overload passes 16. Payloads are
	 * tried in list order and the first match wins.
	 */
	private static RmPayload verifySpecificInput(List<RmPayload> payloads, String inputStr, String devId, int inStrLength) {
		Log.d(LOG_TAG, "verifySpecificInput: devId=" + devId + " inStrLength=" + inStrLength);

		RmPayload result = null;

		if (devId == null || devId.isEmpty()) {
			Log.e(LOG_TAG, "verifySpecificInput: devId invalid");
			return null;
		}

		if (devId.length() > LEN_IMEI) {
			devId = devId.substring(0, LEN_IMEI);
		}

		if (!verifyPayloads(payloads)) {
			return null;
		}

		String inStr = prepareSpecificInput(inputStr);  // we expect at least lower case here
		if (inStr == null || inStr.length() != inStrLength) {
			Log.e(LOG_TAG, "verifySpecificInput: inStr invalid");
			return null;
		}

		for (RmPayload payload : payloads) {
			if (payload == null || payload.hashkey == null) {
				continue;
			}
			String progPwd = payload.hashkey;  // no further conversion is needed
			// Trimmed because generateOutput rejects any key whose length is not exactly 28.
			String outStr = generateOutput(progPwd.trim(), devId);
			if (outStr == null || outStr.length() < inStrLength) {
				Log.e(LOG_TAG, "verifySpecificInput: outStr invalid");
				continue;
			}
			if (inStr.substring(0, inStrLength).equals(outStr.substring(0, inStrLength))) {
				Log.d(LOG_TAG, "verifySpecificInput: match");
				result = payload;
				break;
			}
		}

		return result;
	}

	public static RmPayload verifySpecificInput(List<RmPayload> payloads, String inputStr, String devId) {
		Log.d(LOG_TAG, "verifySpecificInput: devId=" + devId);
		return verifySpecificInput(payloads, inputStr, devId, LEN_INOUT_SHORT_HEX);
	}

	public static RmPayload verifyGenericInput(List<RmPayload> payloads, String inputStr) {
		Log.d(LOG_TAG, "verifyGenericInput");

		RmPayload result = null;

		if (!verifyPayloads(payloads)) {
			return null;
		}

		String inStr = prepareGenericInput(inputStr);
		if (inStr == null || inStr.isEmpty()) {
			Log.e(LOG_TAG, "verifyGenericInput: inputStr invalid");
			return null;
		}

		for (RmPayload payload : payloads) {
			if (payload == null) {
				continue;
			}

			// An exception from one payload is caught so the remaining payloads are still tried.
			try {
				if (DigestSha1.verifyDigest(inStr, payload.hashkey)) {
					Log.d(LOG_TAG, "verifyGenericInput: match");
					result = payload;
					break;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

}

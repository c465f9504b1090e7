package com.samsung.dct.utils;

import com.samsung.dct.sta.utils.HashingUtils;
import com.samsung.dct.sta.utils.Log;
import com.cyretra.retailmode.tool.DigestSha1;
import com.cyretra.retailmode.tool.RmPayload;

import java.util.Iterator;
import java.util.List;

public class AccessUtils {
	
    public static final String LOG_TAG = AccessUtils.class.getSimpleName();
    protected static final int LEN_INOUT_SHORT_HEX = 16;
    protected static final int LEN_INOUT_SHORT = (LEN_INOUT_SHORT_HEX / 2);
    protected static final int LEN_SHA1 = 20;
    protected static final int LEN_SHA256 = 32;
    protected static final int LEN_SHA1_BASE64 = 28;
    protected static final int LEN_IMEI = 15;
    protected static final int LEN_TIMESTAMP = 6;
    
    private static String prepareUserTokenInput(String str) {
    	Log.d(LOG_TAG, "prepareUserTokenInput");
    	String outStr = null;
    	if (str == null) {
    		Log.d(LOG_TAG, "inputStr invalid");
    	}
    	else {
    		outStr = str.replaceAll("[ \n\r\t-]", "");
    	}
    	return outStr;
    }
    
    private static String prepareSpecificInput(String str) {
    	Log.d(LOG_TAG, "prepareSpecificInput");
    	String outStr = null;
    	if (str == null) {
    		Log.d(LOG_TAG, "inputStr invalid");
    	}
    	else {
    		outStr = str.replaceAll("[ \n\r\t-]", "").toLowerCase();
    	}
    	return outStr;
    }
    
    private static String prepareGenericInput(String str) {
    	Log.d(LOG_TAG, "prepareGenericInput");
    	String outStr = null;
    	if (str == null) {
    		Log.d(LOG_TAG, "inputStr invalid");
    	}
    	else {
    		outStr = str.replaceAll("[ \n\r\t]", "");
    	}
    	return outStr;
    }
    
    private static byte[] selectRange(byte[] inData, 
			int firstStart, int firstEnd,
			int secondStart, int secondEnd,
			int totalLength) {
		byte[] outData = null;
		if (inData != null) {
			if ((inData.length == totalLength) &&
				((firstStart >= 0) && (firstStart <= firstEnd) && (firstEnd < totalLength)) &&
				((secondStart >= 0) && (secondStart <= secondEnd) && (secondEnd < totalLength))) {
				outData = new byte[(firstEnd - firstStart + 1) + (secondEnd - secondStart + 1)];
				int outStart = 0, index = 0;
				for (index = firstStart; index <= firstEnd; ++index) {
					outData[outStart++] = inData[index];
				}
				for (index = secondStart; index <= secondEnd; ++index) {
					outData[outStart++] = inData[index];
				}
			}
		}
		return outData;
	}

	/**
	 * generateOutput - derives a 16 character hex code from the program password,
	 * the device id and a timestamp
	 *
	 * @param ssss program password as 28 characters in BASE64 encoding
	 * @param imei device id (only the first 15 characters are used)
	 * @param timestamp holding 6 digits
	 * @return the hex code, or null on invalid input
	 */
	public static String generateOutput(String ssss, String imei, String timestamp) {
		Log.d(LOG_TAG, "generateOutput: devId=" + imei + " timestamp=" + timestamp);
		String result = null;
		if ((imei != null) && (!imei.isEmpty())) {
			if (imei.length() > LEN_IMEI) {
				imei = imei.substring(0, LEN_IMEI);
			}
			if ((timestamp != null) && (timestamp.replaceAll("[^0-9]", "").length() == LEN_TIMESTAMP)) {
				if ((ssss != null) && (ssss.length() == LEN_SHA1_BASE64)) {
					byte[] progPwd = HashingUtils.decodeBase64(ssss);
					if ((progPwd != null) && (progPwd.length == LEN_SHA1)) {
						String outStr = ssss + imei + timestamp;
						byte[] hashOutData = HashingUtils.stringSHA2_256(outStr);
						if (hashOutData != null) {
							byte[] selOutData = selectRange(hashOutData, 5, 8, 17, 20, LEN_SHA256);
							if ((selOutData != null) && (selOutData.length == LEN_INOUT_SHORT)) {
								String hexSelOutData = HashingUtils.encodeHexString(selOutData);
								if ((hexSelOutData != null) && (hexSelOutData.length() == LEN_INOUT_SHORT_HEX)) {
									result = hexSelOutData;
								}
								else {
									Log.e(LOG_TAG, "generateOutput: hexSelOutData invalid");
								}
							}
							else {
								Log.e(LOG_TAG, "generateOutput: selOutData invalid");
							}
						}
						else {
							Log.e(LOG_TAG, "generateOutput: hashOutData invalid");
						}
					}
					else {
						Log.e(LOG_TAG, "generateOutput: progPwd invalid");
					}
				}
				else {
					Log.e(LOG_TAG, "generateOutput: base64ProgPwd invalid");
				}
			}
			else {
				Log.e(LOG_TAG, "generateOutput: timestamp invalid");
			}
		}
		else {
			Log.e(LOG_TAG, "generateOutput: devId invalid");
		}
		return result;
	}
	
	public static boolean verifyPayloads(List<RmPayload> payloadList) {
		return ((payloadList != null) && (!payloadList.isEmpty()));
	}
    
	/**
	 * verifySpecificInput - checks input string against the codes generated from
	 * the customer's hashkey for the current and the previous timestamp
	 *
	 * @param payloadList holds list of payloads
	 * @param inputStr holds input string (blanks, line breaks, tabs and dashes are removed)
	 * @param customer holding the name of the customer for which to check
	 * @param devId holding the device id
	 * @param crtTimestamp holding the current timestamp (6 digits)
	 * @param prevTimestamp holding the previous timestamp (6 digits)
	 * @param inStrLen number of characters to compare
	 * @return matching payload on success, null on failure
	 */
	private static RmPayload verifySpecificInput(List<RmPayload> payloadList, String inputStr, String customer, String devId, String crtTimestamp, String prevTimestamp, int inStrLen) {
		Log.d(LOG_TAG, "verifySpecificInput: progName=" + customer + " devId=" + devId + "crtTimestamp=" + crtTimestamp + " prevTimestamp=" + prevTimestamp + " inStrLength=" + inStrLen);
		RmPayload result = null;
		if ((customer == null) || (customer.isEmpty())) {
			Log.e(LOG_TAG, "verifySpecificInput: progName invalid");
		}
		else if ((devId == null) || (devId.isEmpty())) {
			Log.e(LOG_TAG, "verifySpecificInput: devId invalid");
		}
		else {
			if (devId.length() > LEN_IMEI) {
				devId = devId.substring(0, LEN_IMEI);
			}
			if ((crtTimestamp == null) || (crtTimestamp.replaceAll("[^0-9]", "").length() != LEN_TIMESTAMP) ||
				(prevTimestamp == null) || (prevTimestamp.replaceAll("[^0-9]", "").length() != LEN_TIMESTAMP)) {
				Log.e(LOG_TAG, "verifySpecificInput: timestamps invalid");
			}
			else if (verifyPayloads(payloadList) == false) {
				// no payloads to check against
			}
			else {
				String s = prepareSpecificInput(inputStr);
				if ((s == null) || (s.length() != inStrLen)) {
					Log.e(LOG_TAG, "verifySpecificInput: inStr invalid");
				}
				else {
					RmPayload payloadMatch = null;
					Iterator<RmPayload> iterator = payloadList.iterator();
					while (iterator.hasNext()) {
						RmPayload payload = iterator.next();
						if ((payload != null) && (payload.customer != null) && (payload.customer.equals(customer))) {
							payloadMatch = payload;
						}
					}
					if (payloadMatch == null) {
						Log.e(LOG_TAG, "verifySpecificInput: payload not found");
					}
					else {
						String base64ProgPwd = payloadMatch.hashkey;
						if ((base64ProgPwd == null) || (base64ProgPwd.trim().isEmpty())) {
							Log.e(LOG_TAG, "verifySpecificInput: payload invalid");
						}
						else {
							base64ProgPwd = base64ProgPwd.trim();
							String outStrA = generateOutput(base64ProgPwd, devId, crtTimestamp);
							String outStrB = generateOutput(base64ProgPwd, devId, prevTimestamp);
							if (((outStrA == null) || (outStrA.length() < inStrLen)) &&
								((outStrB == null) || (outStrB.length() < inStrLen))) {
								Log.e(LOG_TAG, "verifySpecificInput: outStr invalid");
							}
							else {
								if ((outStrA != null) && (outStrA.length() >= inStrLen) && (s.substring(0, inStrLen).equals(outStrA.substring(0, inStrLen)))) {
									result = payloadMatch;
								}
								if ((result == null) && (outStrB != null) && (outStrB.length() >= inStrLen) && (s.substring(0, inStrLen).equals(outStrB.substring(0, inStrLen)))) {
									result = payloadMatch;
								}
							}
						}
					}
				}
			}
		}
		return result;
	}

	public static RmPayload verifySpecificInput(List<RmPayload> payloadList, String inputStr, String customer, String devId, String crtTimestamp, String prevTimestamp) {
		Log.d(LOG_TAG, "verifySpecificInput: progName=" + customer + " devId=" + devId + "crtTimestamp=" + crtTimestamp + " prevTimestamp=" + prevTimestamp);
		return verifySpecificInput(payloadList, inputStr, customer, devId, crtTimestamp, prevTimestamp, LEN_INOUT_SHORT_HEX);
	}
	
	/**
	 * verifyGenericInput - checks input string against the hashkey of the
	 * customer's payload
	 *
	 * @param payloadList holds list of payloads
	 * @param inputStr holds input string (blanks, line breaks and tabs are removed)
	 * @param customer holding the name of the customer for which to check
	 * @return matching payload on success, null on failure
	 */
	public static RmPayload verifyGenericInput(List<RmPayload> payloadList, String inputStr, String customer) {
		Log.d(LOG_TAG, "verifyGenericInput: progName=" + customer);
		RmPayload result = null;
		if ((customer == null) || (customer.isEmpty())) {
			Log.e(LOG_TAG, "verifySpecificInput: progName invalid");
		}
		else if (verifyPayloads(payloadList) == false) {
			// no payloads to check against
		}
		else {
			String s = prepareGenericInput(inputStr);
			if ((s == null) || (s.isEmpty())) {
				Log.e(LOG_TAG, "verifyGenericInput: inputStr invalid");
			}
			else {
				RmPayload payloadMatch = null;
				Iterator<RmPayload> iterator = payloadList.iterator();
				while (iterator.hasNext()) {
					RmPayload payload = iterator.next();
					if ((payload != null) && (payload.customer != null) && (payload.customer.equals(customer))) {
						payloadMatch = payload;
						break;
					}
				}
				if (payloadMatch == null) {
					Log.e(LOG_TAG, "verifyGenericInput: payload not found");
				}
				else {
					try {
						if (DigestSha1.verifyDigest(s, payloadMatch.hashkey)) { //note: hashkey may be null!
							Log.d(LOG_TAG, "verifyGenericInput: match");
							result = payloadMatch;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return result;
	}

	/**
	 * Like verifyGenericInput, but with noPasswordMode set the customer's payload
	 * is returned without checking the input string.
	 */
	public static RmPayload verifyGenericInput(List<RmPayload> payloadList, String inputStr, String customer, boolean noPasswordMode) {
		Log.d(LOG_TAG, "verifyGenericInput: progName=" + customer);
		RmPayload result = null;
		if ((customer == null) || (customer.isEmpty())) {
			Log.e(LOG_TAG, "verifySpecificInput: progName invalid");
		}
		else if (verifyPayloads(payloadList) == false) {
			// no payloads to check against
		}
		else {
			String s = null;
			if (noPasswordMode) {
				s = inputStr;
			}
			else {
				s = prepareGenericInput(inputStr);
				if ((s == null) || (s.isEmpty())) {
					Log.e(LOG_TAG, "verifyGenericInput: inputStr invalid");
					return result;
				}
			}
			RmPayload payloadMatch = null;
			Iterator<RmPayload> iterator = payloadList.iterator();
			while (iterator.hasNext()) {
				RmPayload payload = iterator.next();
				if ((payload != null) && (payload.customer != null) && (payload.customer.equals(customer))) {
					payloadMatch = payload;
					break;
				}
			}
			if (payloadMatch == null) {
				Log.e(LOG_TAG, "verifyGenericInput: payload not found");
				return result;
			}
			else if (noPasswordMode) {
				result = payloadMatch;
			}
			else {
				try {
					if (DigestSha1.verifyDigest(s, payloadMatch.hashkey)) { //note: hashkey may be null!
						Log.d(LOG_TAG, "verifyGenericInput: match");
						result = payloadMatch;
					}
					return result;
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
		}
		return result;
	}
	
	/**
	 * verifyDevelInput - checks input string against the devKeyHash of all payloads
	 *
	 * @param payloadList holds list of payloads
	 * @param inputStr holds input string (blanks, line breaks and tabs are removed)
	 * @return first payload whose devKeyHash matches, null on failure
	 */
	public static RmPayload verifyDevelInput(List<RmPayload> payloadList, String inputStr) {
		Log.d(LOG_TAG, "verifyDevelInput");
		RmPayload result = null;
		if (verifyPayloads(payloadList) == false) {
			// no payloads to check against
		}
		else {
			String s = prepareGenericInput(inputStr);
			if ((s == null) || (s.isEmpty())) {
				Log.e(LOG_TAG, "verifyDevelInput: inputStr invalid");
			}
			else {
				RmPayload payloadMatch = null;
				Iterator<RmPayload> iterator = payloadList.iterator();
				while (iterator.hasNext()) {
					RmPayload payload = iterator.next();
					if ((payload != null) && (payload.devKeyHash != null)) {
						try {
							if (DigestSha1.verifyDigest(s, payload.devKeyHash)) {
								Log.d(LOG_TAG, "verifyDevelInput: match");
								payloadMatch = payload;
								break;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				if (payloadMatch == null) {
					Log.e(LOG_TAG, "verifyDevelInput: payload not found");
				}
				else {
					result = payloadMatch;
				}
			}
		}
		return result;
	}

	public static RmPayload verifyUserTokenInput(String userToken, String inputStr) {
		Log.d(LOG_TAG, "verifyUserTokenInput");
		RmPayload result = null;
		if ((userToken == null) || (userToken.isEmpty())) {
			Log.e(LOG_TAG, "verifyUserTokenInput: userToken invalid");
		}
		else {
			String s = prepareUserTokenInput(inputStr);
			if ((s == null) || (s.isEmpty())) {
				Log.e(LOG_TAG, "verifyUserTokenInput: inputStr invalid");
			}
			else {
				String prepInputStr = HashingUtils.generate256Hash(s);
				if (prepInputStr != null) {
					prepInputStr = HashingUtils.generate256Hash(prepInputStr);
				}
				if ((prepInputStr == null) || (prepInputStr.isEmpty())) {
					Log.e(LOG_TAG, "verifyUserTokenInput: could not preprocess inputStr");
				}
				else {
					if (userToken.equals(prepInputStr)) {
						Log.d(LOG_TAG, "verifyUserTokenInput: match");
						result = new RmPayload();
					}
				}
			}
		}
		return result;
	}
	
}

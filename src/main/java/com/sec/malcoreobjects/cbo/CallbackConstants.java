package com.sec.malcoreobjects.cbo;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Callback types of the analytics core, and the conversion of its data strings.
 */
public final class CallbackConstants {

	public static final int DATA = 1;
	public static final int STATUS_CANCELLED = 2;
	public static final int STATUS_STARTED = 3;
	public static final int ERROR_NOT_STARTED = -2;
	public static final int ERROR_FINISHED = -3;
	public static final int ERROR_INVALID_PROFILE = -5;

	private CallbackConstants() {
	}

	/**
	 * Converts a string sent by the core into its callback object; null if the string is not one,
	 * or is of another type.
	 */
	public static CallBackObject getCoreObject(int type, String data) {
		if (data == null) {
			return null;
		}
		CallBackObject cbo;
		try {
			cbo = new Gson().fromJson(data, CallBackObject.class);
		} catch (JsonParseException e) {
			return null;
		}
		return (cbo != null && cbo.getType() == type) ? cbo : null;
	}

	/**
	 * The string form of a callback object, as the core sends it.
	 */
	public static String toCoreData(CallBackObject cbo) {
		return new Gson().toJson(cbo);
	}
}

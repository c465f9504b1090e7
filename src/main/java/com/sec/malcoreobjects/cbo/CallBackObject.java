package com.sec.malcoreobjects.cbo;

/**
 * What the analytics core hands to a data, status or error callback.
 */
public class CallBackObject {

	private int type;
	private String message;
	private String configuration;
	private String profileName;

	public CallBackObject(int type, String message, String configuration, String profileName) {
		this.type = type;
		this.message = message;
		this.configuration = configuration;
		this.profileName = profileName;
	}

	public int getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}

	public String getConfiguration() {
		return configuration;
	}

	public String getProfileName() {
		return profileName;
	}
}

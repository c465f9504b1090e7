package com.samsung.dct.sta.reporting.model;

public class SPenInfo {
	
	private String timestamp; 
	
	private String localTimestamp; // optional, local time with the device time zone offset.
	
	private String status;
	
	
	/**
	 *  setting attached/detached to the value indicated by status. 
	 *  true - detached
	 *  false - attached
	 */
	public void setStatus(boolean status) {
		// true maps to "detached", false to "attached". status stays null until this is called.
		if(status)
			this.status = "detached";
		else
			this.status = "attached";
	}
	public String getStatus() {
		return this.status;
	}
	
	public String getTimestamp() {
		return timestamp;
	}	
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	public String getLocalTimestamp() {
		return localTimestamp;
	}
	
	
	public void setLocalTimestamp(String localTimestamp) {
		this.localTimestamp = localTimestamp;
	}
	@Override
	public String toString() {		
		// Null fields print as the text null inside the quotes.
		return "localTimestamp: '"+localTimestamp+"', timestamp: '"+timestamp+"', status: '"+status+"'";
	}
	
	
}

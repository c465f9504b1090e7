/*
 * Holds one outgoing MQTT message: an ID, an integer type that stays -1 when the one-argument
 * constructor is used, and a text body that can be replaced or appended to, then encoded with the
 * platform default charset.
 */
package com.samsung.dct.sta.surveys.transport;

public class MQTTPayload {
	protected String mData = "";
	protected String mId = "";
	protected int mType = -1;
	
	public MQTTPayload(String id){
		mId = id;
	}
	
	public MQTTPayload(String id, int type){
		mId = id;
		mType = type;
	}	
	
	public String getID(){
		return mId;
	}
	
	public void setMessage(String message){
		mData = message;
	}
	
	public void appendMessage(String message){
		mData = mData + message;
	}
	
	public byte[] getBytes(){
		return mData.getBytes();
	}
	
	public String getStringData(){
		return mData;
	}
	
	/**
	 * Counts characters, not encoded bytes; TransportMQTT.publish treats 0 as an empty message.
	 */
	public int size(){
		return mData.length();
	}

	public int getType(){
		return mType;
	}
	
	@Override
	public String toString() {
		String msg = "mId = " + mId +
				", mData = " + mData + 
				", mType = " +mType;
		return msg;
	}
	
}

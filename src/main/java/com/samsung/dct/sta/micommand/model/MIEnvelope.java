/*
 * JSON wire model: an outer object whose one field, miEnvelope, holds a type name, a payload
 * stored as an already-serialized JSON string, and metadata fields. EnvelopeData subclasses supply
 * their own payload string and type name. setData stores both, so the payload ends up as a nested
 * JSON string inside the outer document. The parse helpers return null instead of throwing.
 */
package com.samsung.dct.sta.micommand.model;

import com.google.gson.Gson;

import java.io.Reader;
import java.lang.reflect.Type;

public class MIEnvelope {
	
	/**
	 * Fields defaulting to NOT_SET are plain null, which Gson leaves out when serializing by
	 * default.
	 */
	public static final String NOT_SET = null;
	
	public Envelope miEnvelope = new Envelope();

	
	public static class Envelope {
		public String type = NOT_SET;
		public String data = null;	
		public String imei = null;
		public String timeCompleted = null;
		public String timeReceived = null;
		public String model = null;
        public String channel = null;
		
		/**
		 * envData must be non-null; the payload is whatever the subclass's toDataStr returns, and
		 * that may be null.
		 */
		public void setData(EnvelopeData envData) {
			data = envData.toDataStr();
			type = envData.toType();
		}
		
		/**
		 * Stores the caller's string as the payload without serializing envData; only the type
		 * name comes from envData.
		 */
		public void setRawData(EnvelopeData envData, String rawData) {
			data = rawData;
			type = envData.toType();
		}
		
		public void setImei(String imei) {
			this.imei = imei;
		}
		
		public void setCompletedTime(String timeStamp) {
			timeCompleted = timeStamp;
		}
		
		public void setReceivedTime(String timeStamp) {
			timeReceived = timeStamp;
		}
		
		public void setModel(String model) {
			this.model = model;
		}
        
        public void setChannel(String channel) {
            this.channel = channel;
        }
		
		@Override
		public String toString() {
			return "Envelope [type=" + type + ", data=" + data + "]";
		}
	}

	/**
	 * Returns null when parsing throws, and the exception is only printed.
	 */
	public static MIEnvelope init(Reader urlReader) {

		Gson gson = new Gson();
		MIEnvelope report = null; 
		
		try {
			report = gson.fromJson(urlReader, MIEnvelope.class);		
		return report;
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		return report;
		
	}
	
	public static abstract class EnvelopeData {
		
		public String id = NOT_SET;
		public String replyId = NOT_SET;
		
		public abstract String toDataStr();

		/**
		 * Returns null when either argument is null or Gson throws. The Type decides which fields
		 * are written.
		 */
		protected static String toDataStr(Object _this, Type t) {
			Gson gson = new Gson();
			String data = null;
			if (_this != null && t != null) {
				try {
					data = gson.toJson(_this, t);
				} catch (Exception e) {
					e.printStackTrace();
				}		
			}
			return data;
		}
		
		/**
		 * Returns null for null input or a parse failure, including when t does not describe an
		 * EnvelopeData subtype.
		 */
		public static EnvelopeData init(String jsonStr, Type t) {

			Gson gson = new Gson();
			EnvelopeData cmd = null;
			if (jsonStr != null && t != null) {
				try {
					cmd = gson.fromJson(jsonStr, t);		
				} catch (Exception e) {
					e.printStackTrace();
				}		
			}
			return cmd;
		}
		
		public abstract String toType();
		
		public abstract boolean isType(String type);
	}

	
	@Override
	public String toString() {
		return "MIEnvelope [miEnvelope=" + miEnvelope + "]";
	}
}

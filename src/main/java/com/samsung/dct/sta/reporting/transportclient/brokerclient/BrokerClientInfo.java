/*
 * Holds the settings a broker client needs to connect: client id, connection timeout, keep-alive
 * interval, persistence path and an iterator of reconnect delays. Two nested iterators produce
 * those delays. DefaultRetryPattern makes each delay longer than the last, while
 * RegularRetryPattern repeats one fixed delay and can run without limit. equals and hashCode
 * compare the id, timeout, keep-alive and path, and leave the reconnect pattern out.
 */
package com.samsung.dct.sta.reporting.transportclient.brokerclient;

import java.util.Iterator;

public class BrokerClientInfo {

	/**
	 * Keep-alive value the four-argument constructor passes on when the caller gives none.
	 */
	public static final int DEFAULT_KEEP_ALIVE_INTERVAL = 60;

	private String clientId;
	private int conTimeout;
	private int keepAliveInterval;
	private String persistencePath;
	/**
	 * The iterator keeps its own position, and the getter returns this same instance, so delays
	 * one caller consumes are gone for the next.
	 */
	private Iterator<Integer> reconnectPattern;

	public BrokerClientInfo(String clientId, int conTimeout,
			String persistencePath, Iterator<Integer> reconnectPattern) {
		this(clientId, conTimeout, DEFAULT_KEEP_ALIVE_INTERVAL, persistencePath,
				reconnectPattern);
	}

	public BrokerClientInfo(String clientId, int conTimeout,
			int keepAliveInterval, String persistencePath,
			Iterator<Integer> reconnectPattern) {
		this.clientId = clientId;
		this.conTimeout = conTimeout;
		this.keepAliveInterval = keepAliveInterval;
		this.persistencePath = persistencePath;
		this.reconnectPattern = reconnectPattern;
	}

	public String getClientId() {
		return clientId;
	}

	public int getConTimeout() {
		return conTimeout;
	}

	public int getKeepAliveInterval() {
		return keepAliveInterval;
	}

	public String getPersistencePath() {
		return persistencePath;
	}

	public Iterator<Integer> getReconnectPattern() {
		return reconnectPattern;
	}

	/**
	 * reconnectPattern is left out here and in equals, so two infos that differ only in their
	 * retry iterator are equal and hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((clientId == null) ? 0 : clientId.hashCode());
		result = prime * result + conTimeout;
		result = prime * result + keepAliveInterval;
		result = prime * result + ((persistencePath == null) ? 0 : persistencePath.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BrokerClientInfo other = (BrokerClientInfo) obj;
		if (clientId == null) {
			if (other.clientId != null)
				return false;
		} else if (!clientId.equals(other.clientId))
			return false;
		if (conTimeout != other.conTimeout)
			return false;
		if (keepAliveInterval != other.keepAliveInterval)
			return false;
		if (persistencePath == null) {
			if (other.persistencePath != null)
				return false;
		} else if (!persistencePath.equals(other.persistencePath))
			return false;
		return true;
	}

	public static class DefaultRetryPattern implements Iterator<Integer> {

		// max number of retries
		private int maxRetryNo;
		// every next retry will be delayed a multiple of this value
		private int retryDelayUnit;
		
		private int nextRetry = 0;

		public DefaultRetryPattern(int maxRetryNo, int retryDelayUnit) {
			this.maxRetryNo = maxRetryNo;
			this.retryDelayUnit = retryDelayUnit;
		}

		@Override
		public boolean hasNext() {
			// A maxRetryNo of zero or less yields no retries at all.
			return maxRetryNo > 0 && nextRetry < maxRetryNo;
		}

		@Override
		public Integer next() {
			// Past the last retry this returns null instead of throwing NoSuchElementException, so
			// callers must check for null.
			if (!hasNext())
				return null;
			int crtRetry = nextRetry++;
			if (retryDelayUnit <= 0)
				return 0;
			// Delays grow linearly: with unit 5 and three retries the values are 5, 10 and 15. A
			// unit of zero or less still uses up a retry but returns 0.
			return (crtRetry + 1) * retryDelayUnit;
		}

		/**
		 * Removal is ignored; the retry count cannot be changed from outside.
		 */
		@Override
		public void remove() {
		}

	}

	public static class RegularRetryPattern implements Iterator<Integer> {

		// max number of retries; a negative value means unlimited retries
		private int maxRetryNo;
		// every  retry will be delayed by this value from the previous try
		private int retryDelayInterval;
		
		private int nextRetry = 0;

		public RegularRetryPattern(int maxRetryNo, int retryDelayInterval) {
			this.maxRetryNo = maxRetryNo;
			this.retryDelayInterval = retryDelayInterval;
		}

		@Override
		public boolean hasNext() {
			// A negative maxRetryNo means unlimited and zero means none. For example (-1, 30)
			// returns 30 forever, and (2, 30) returns 30 twice, then null.
			return maxRetryNo < 0 || (maxRetryNo > 0 && nextRetry < maxRetryNo);
		}

		@Override
		public Integer next() {
			if (!hasNext())
				return null;
			nextRetry++;
			if (retryDelayInterval <= 0)
				return 0;
			return retryDelayInterval;
		}

		@Override
		public void remove() {
		}

	}

}

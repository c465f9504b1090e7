package com.sec.analytics.data.collection;

/**
 * An asynchronous data collector, the data is usually initialized asynchronously in another thread, and then provide data at call back.
 */
public interface AsyncDataCollector<T> {
	/**
	 * Receives the value once the collector's background initialization has produced it.
	 */
	public static interface OnChangeListener<T> {
		public void onChange(T obj);
	}

	/**
	 * Sets the callback to receive the asynchronously initialized object
	 */
	public void setOnChangeListener(OnChangeListener<T> obj);
}

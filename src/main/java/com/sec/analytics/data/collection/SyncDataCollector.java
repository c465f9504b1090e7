package com.sec.analytics.data.collection;

/** A synchronous data collector, the data is available on demand. */
public interface SyncDataCollector {

	/**
	 * This method will be invoked automatically by {@link DataPoller}.
	 * If updating data takes a long time, it is probably best if the implementing class do this in another thread and the reader would be receiving stale data. Syncing of variable needs to be considered.
	 * Vice versa, if updating data only takes a short time, it is probably best for the reader to wait for any update complete to ensure that they get the latest value.
	 */
	public void update();
}

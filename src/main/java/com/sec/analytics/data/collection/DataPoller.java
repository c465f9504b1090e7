package com.sec.analytics.data.collection;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A data polling class which polls a {@link SyncDataCollector} for data and return it via a callback {@link OnChangeListener#onChange(SyncDataCollector)}
 * The return happens in a different thread
 */
public class DataPoller {
	private final SyncDataCollector syncDataCollector;
	private final OnChangeListener listener;
	private final long pollingInterval;
	private ScheduledExecutorService executor;
	private boolean isExecuting;

	public static interface OnChangeListener {
		/** This method is invoked in the polling thread */
		public void onChange(SyncDataCollector dataCollector);
	}

	public DataPoller(SyncDataCollector syncDataCollector, OnChangeListener listener, long pollingInterval){
		// The interval is a period in seconds for scheduleAtFixedRate, so it must be at least 1.
		if(syncDataCollector == null || listener == null || pollingInterval < 1){
			throw new IllegalArgumentException();
		}

		this.syncDataCollector = syncDataCollector;
		this.listener = listener;
		this.pollingInterval = pollingInterval;
	}

	/**
	 * If this method is called again before {@link #stopPolling()}, this method won't take any effect
	 */
	public synchronized void startPolling() {
		System.out.println("startPolling");

		// A second start while running is ignored, so only one executor and one schedule exist at
		// a time.
		if(isExecuting){
			System.out.println("Already executing");
		} else {
			executor = Executors.newSingleThreadScheduledExecutor();
			// The first run starts at once (delay 0), then repeats every pollingInterval seconds;
			// an interval of 5 gives runs at 0, 5 and 10 s.
			executor.scheduleAtFixedRate(new Runnable() {
				@Override
				public void run() {
					// A fixed-rate task that throws is never run again, so update and listener
					// exceptions are caught here to keep polling alive.
					try {
						syncDataCollector.update();
						listener.onChange(syncDataCollector);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 0, pollingInterval, TimeUnit.SECONDS);

			isExecuting = true;
		}
	}

	public synchronized void stopPolling(){
		System.out.println("stopPolling");

		// Interrupts a poll in progress and drops pending runs, then waits up to 500 ms for the
		// thread to end.
		executor.shutdownNow();
		isExecuting = false;

		try {
			boolean result = executor.awaitTermination(500, TimeUnit.MILLISECONDS);
			System.out.println(result);
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("DataPoller [pollingInterval=");
		builder.append(pollingInterval);
		builder.append(", syncDataCollector=");
		builder.append(syncDataCollector);
		builder.append(", listener=");
		builder.append(listener);
		builder.append("]");
		return builder.toString();
	}
}

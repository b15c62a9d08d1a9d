/*
 * Delivers a prepared error JSON to the worker's listener; ReadWorker posts it to the main looper,
 * and only when the listener is non-null.
 */
package com.peldatia.android.bandsdk.cache;

import org.json.JSONObject;

final class ListenerErrorTask implements Runnable {
	private ReadWorker worker;
	private final JSONObject error;
	
	ListenerErrorTask(ReadWorker worker, JSONObject error) {
		this.worker = worker;
		this.error = error;
	}

	public final void run() {
		this.worker.listener.onError(error);
	}
}

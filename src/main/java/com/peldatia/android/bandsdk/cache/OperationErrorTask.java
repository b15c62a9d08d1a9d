/*
 * Passes a ready-made error JSON to the CacheOperationTask's listener; it is posted as a fallback
 * when the exception path fails.
 */
package com.peldatia.android.bandsdk.cache;

import org.json.JSONObject;

final class OperationErrorTask implements Runnable {
	private CacheOperationTask task;
	private final JSONObject error;
	
	OperationErrorTask(CacheOperationTask task, JSONObject error) {
		this.task = task;
		this.error = error;
	}

	public final void run() {
		this.task.listener.onError(error);
	}
}

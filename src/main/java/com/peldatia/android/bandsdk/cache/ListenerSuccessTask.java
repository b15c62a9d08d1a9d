/*
 * Hands a finished success JSON to the worker's listener when the main looper runs it, after
 * ReadWorker has posted it following a read.
 */
package com.peldatia.android.bandsdk.cache;

import org.json.JSONObject;

final class ListenerSuccessTask implements Runnable {
	private ReadWorker worker;
	private final JSONObject result;

	ListenerSuccessTask(ReadWorker worker, JSONObject result) {
		this.worker = worker;
		this.result = result;
	}

	@Override
	public final void run() {
		this.worker.listener.onSuccess(this.result);
	}
}

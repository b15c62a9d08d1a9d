/*
 * Runs a BandApiRest request on a pool thread and posts the outcome to the main looper. Any
 * result_code other than SUCCESS, network failures included, goes to onError.
 */
package com.peldatia.android.bandsdk.network;

import android.os.Handler;
import android.os.Looper;

import com.peldatia.android.bandsdk.ApiResult;
import com.peldatia.android.bandsdk.listener.BandJsonListener;

import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Runs one API request off the main thread and delivers the result or error to the listener on
 * the main looper.
 */
class SimpleJsonWorker implements Runnable {

	private final String url;
	private final BandJsonListener listener;
	private final String key;
	private final String userKey;

	SimpleJsonWorker(String url, BandJsonListener listener, String key, String userKey) {
		this.url = url;
		this.listener = listener;
		this.key = key;
		this.userKey = userKey;
	}

	public void execute() {
		// Every call creates its own cached thread pool.
		Executors.newCachedThreadPool().execute(this);
	}

	@Override
	public void run() {
		final ApiResult result = new BandApiRest(url, key, userKey).doWork();
		final JSONObject json = result.toJSONObject();
		// The handler is bound to the main looper, not the worker thread, so listener callbacks
		// always run on the main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Only result_code 1 counts as success.
				if (result.isSuccess()) {
					listener.onSuccess(json);
				} else {
					listener.onError(json);
				}
			}
		});
	}
}

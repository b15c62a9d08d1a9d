/*
 * Runs a DeleteAllOperation against cacheBo on a background thread and reports the outcome to the
 * listener on the main thread. start hands the task to an executor. run then deletes and posts
 * OperationSuccessTask, or OperationExceptionTask if the delete throws.
 */
package com.peldatia.android.bandsdk.cache;

import android.os.Handler;
import android.os.Looper;

import com.peldatia.android.bandsdk.ApiResult;
import com.peldatia.android.bandsdk.BandConstants;
import com.peldatia.android.bandsdk.listener.BandJsonListener;

import java.util.concurrent.Executors;

import org.json.JSONObject;

final class CacheOperationTask implements Runnable {
	private CacheBO cacheBo;
	private DeleteAllOperation operation;

	BandJsonListener listener;

	CacheOperationTask(CacheBO cacheBo, BandJsonListener listener, DeleteAllOperation operation) {
		this.cacheBo = cacheBo;
		this.operation = operation;
		this.listener = listener;
	}

	public final void start() {
		// Each call creates a fresh cached thread pool for this one task.
		Executors.newCachedThreadPool().execute(this);
	}

	public final void run() {
		try {
			this.operation.deleteAll(this.cacheBo);
			new Handler(Looper.getMainLooper()).post(new OperationSuccessTask(this));
		} catch (Exception e) {
			try {
				e.printStackTrace();
				new Handler(Looper.getMainLooper()).post(new OperationExceptionTask(this, e));
			} catch (Exception err) {
				JSONObject result = ApiResult.createError(BandConstants.ResultCode.UNKNOWN_SDK_ERROR, err.getMessage()).toJSONObject();
				if (this.listener != null)
					new Handler(Looper.getMainLooper()).post(new OperationErrorTask(this, result));
			}
		}
	}
}

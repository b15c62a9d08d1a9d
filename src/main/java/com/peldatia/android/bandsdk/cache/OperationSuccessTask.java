/*
 * Reports a finished cache operation to the task's listener as an ApiResult success whose payload
 * is the string success.
 */
package com.peldatia.android.bandsdk.cache;

import com.peldatia.android.bandsdk.ApiResult;

final class OperationSuccessTask implements Runnable {
	private CacheOperationTask task;

	OperationSuccessTask(CacheOperationTask task) {
		this.task = task;
	}

	public final void run() {

		this.task.listener.onSuccess(ApiResult.createSuccess("success").toJSONObject());
	}

}

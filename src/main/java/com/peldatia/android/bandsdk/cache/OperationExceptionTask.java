/*
 * Converts an exception thrown by a cache operation into an UNKNOWN_SDK_ERROR result carrying the
 * exception message, and delivers it to the task's listener on the main thread.
 */
package com.peldatia.android.bandsdk.cache;

import com.peldatia.android.bandsdk.ApiResult;
import com.peldatia.android.bandsdk.BandConstants;

final class OperationExceptionTask implements Runnable {
	private CacheOperationTask task;
	private final Exception exception;

	OperationExceptionTask(CacheOperationTask task, Exception exception) {
		this.task = task;
		this.exception = exception;
	}

	public final void run() {
		this.task.listener.onError(ApiResult.createError(BandConstants.ResultCode.UNKNOWN_SDK_ERROR, exception.getMessage()).toJSONObject());
	}
}

/*
 * Holds back a ReadWorker until the band cache or the initial cache reports completion. It polls
 * cacheState on the thread that runs it and posts a timeout to the listener if neither flag is set
 * in time.
 */
package com.peldatia.android.bandsdk.cache;

import android.os.Handler;
import android.os.Looper;

import com.peldatia.android.bandsdk.listener.BandJsonListener;

final class CacheWaitTask implements Runnable {
	private final ReadWorker worker;
	private final BandJsonListener listener;
	private CacheClient client;

	CacheWaitTask(CacheClient client, ReadWorker worker, BandJsonListener listener) {
		this.client = client;
		this.worker = worker;
		this.listener = listener;
	}

	public final void run() {
		// At most five checks one second apart, so the wait ends after about five seconds.
		for (int i = 0; i < 5; i++) {
			if (this.client.cacheState.isBandCacheComplete() || this.client.cacheState.isInitCacheComplete()) {
				this.worker.execute();
				return;
			}

			try {
				CacheClient.logger.d("listBands bandCache waiting %d", i);
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		CacheClient.logger.d("listBands bandCache waiting timeout!");

		if (this.listener != null) {
			new Handler(Looper.getMainLooper()).post(new CacheWaitTimeoutTask(this, this.listener));
		}
	}
}

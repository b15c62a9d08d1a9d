/*
 * Posted to the token thread; it renews the token through renewAccessTokenAndRunCache and passes
 * the stored access token so that repeated requests are recognised.
 */
package com.peldatia.android.bandsdk;

final class TokenRenewRunnable implements Runnable {
    
    private CacheWorkerThread cacheThread;

    TokenRenewRunnable(CacheWorkerThread cacheThread) {
        this.cacheThread = cacheThread;
    }

    @Override
    public final void run() {
        cacheThread.tokenThread
                .renewAccessTokenAndRunCache(cacheThread.bandManager.getStoredAccessToken());
    }
    
}

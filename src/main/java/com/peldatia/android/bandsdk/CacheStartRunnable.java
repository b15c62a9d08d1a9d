/*
 * Runnable that, when posted, asks the manager's auth thread to renew the access token if it is
 * close to expiry.
 */
package com.peldatia.android.bandsdk;

final class CacheStartRunnable implements Runnable {
    
    private BandManager bandManager;

    CacheStartRunnable(BandManager bandManager) {
        this.bandManager = bandManager;
    }
    
    @Override
    public final void run() {
        bandManager.authThread.renewIfNearExpiry();
    }
    
}

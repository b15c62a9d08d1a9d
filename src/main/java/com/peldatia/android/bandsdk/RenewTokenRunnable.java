/*
 * Defers renewing the access token to the manager's authThread. The stored token is read when run
 * executes, not when the Runnable is built, so it uses the latest saved value.
 */
package com.peldatia.android.bandsdk;

import com.peldatia.android.bandsdk.listener.BandJsonListener;

final class RenewTokenRunnable implements Runnable {
    private BandManager manager;
    private final BandJsonListener listener;

    RenewTokenRunnable(final BandManager manager, final BandJsonListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public final void run() {
        manager.authThread.renewAccessToken(manager.getStoredAccessToken(), listener);
    }
}

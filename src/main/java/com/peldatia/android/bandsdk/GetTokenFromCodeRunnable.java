/*
 * Defers exchanging an authorization code for a token to the manager's authThread. The code and
 * listener are captured so the call can run later on whatever executes this Runnable.
 */
package com.peldatia.android.bandsdk;

import com.peldatia.android.bandsdk.listener.BandJsonListener;

final class GetTokenFromCodeRunnable implements Runnable {
    private final String code;
    private final BandJsonListener listener;
    private BandManager manager;

    GetTokenFromCodeRunnable(final BandManager manager, final String code, final BandJsonListener listener) {
        this.manager = manager;
        this.code = code;
        this.listener = listener;
    }

    @Override
    public final void run() {
        manager.authThread.getTokenFromCode(code, listener);
    }
}

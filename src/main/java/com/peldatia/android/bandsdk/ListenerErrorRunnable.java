package com.peldatia.android.bandsdk;

import com.peldatia.android.bandsdk.listener.BandJsonListener;

import org.json.JSONObject;

/**
 * Hands a token error to the listener on the main thread.
 */
final class ListenerErrorRunnable implements Runnable {
    private final BandJsonListener listener;
    private final JSONObject json;

    ListenerErrorRunnable(TokenRenewThread thread, BandJsonListener listener, JSONObject json) {
        this.listener = listener;
        this.json = json;
    }

    @Override
    public final void run() {
        // Always calls onError, whatever result_code json holds. The poster chooses between this
        // class and ListenerSuccessRunnable.
        listener.onError(json);
    }
}

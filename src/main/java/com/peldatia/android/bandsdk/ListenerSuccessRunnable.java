package com.peldatia.android.bandsdk;

import com.peldatia.android.bandsdk.listener.BandJsonListener;

import org.json.JSONObject;

/**
 * Hands a token result to the listener on the main thread.
 */
final class ListenerSuccessRunnable implements Runnable {
    private final BandJsonListener listener;
    private final JSONObject json;

    ListenerSuccessRunnable(TokenRenewThread thread, BandJsonListener listener, JSONObject json) {
        this.listener = listener;
        this.json = json;
    }

    @Override
    public final void run() {
        // Always calls onSuccess. The poster chooses between this class and ListenerErrorRunnable.
        listener.onSuccess(json);
    }
}

package com.peldatia.android.bandsdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs the cache jobs on the sync thread's looper: message 0 makes the first cache after login,
 * message 1 refreshes what has expired.
 */
final class CacheHandler extends Handler {
    private final BandManager manager;

    CacheHandler(BandManager manager, Looper looper) {
        super(looper);
        this.manager = manager;
    }

    @Override
    public final void handleMessage(Message msg) {
        // Any other what is ignored. Both jobs run on this handler's one looper, so they run one
        // after another, never at once.
        switch (msg.what) {
        case 0:
            manager.syncThread.makeInitCache();
            break;
        case 1:
            manager.syncThread.runExpiredCache();
            break;
        }
    }
}

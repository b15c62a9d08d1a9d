/*
 * Turns the JSON result of a code-to-token exchange into BandLoginListener callbacks. Errors reach
 * onFail with the raw json. Success calls onSuccess without arguments and then sends message 0 to
 * the manager's handler.
 */
package com.peldatia.android.bandsdk;

import static com.peldatia.android.bandsdk.BandManager.logger;

import com.peldatia.android.bandsdk.listener.BandJsonListener;
import com.peldatia.android.bandsdk.listener.BandLoginListener;

import org.json.JSONObject;

final class LoginResultListener implements BandJsonListener {
    private BandManager manager;
    private final BandLoginListener loginListener;

    LoginResultListener(final BandManager manager, final BandLoginListener loginListener) {
        this.manager = manager;
        this.loginListener = loginListener;
    }

    @Override
    public final void onError(final JSONObject json) {
        logger.d("getTokenFromCode.onError() result(%s)", json);
        this.loginListener.onFail(json);
    }

    @Override
    public final void onSuccess(final JSONObject json) {
        logger.d("onActivityResult Success : %s", json.toString());
        // The caller is notified before the handler message is sent.
        this.loginListener.onSuccess();
        this.manager.handler.sendEmptyMessage(0);
    }
}

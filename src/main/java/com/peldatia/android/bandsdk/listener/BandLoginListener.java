/*
 * The sign-in outcome: success, failure with a JSON body, or cancel.
 */
package com.peldatia.android.bandsdk.listener;

import org.json.JSONObject;

public interface BandLoginListener {

	void onSuccess();

	void onFail(JSONObject json);

	void onCancel();
}

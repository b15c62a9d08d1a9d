/*
 * The success or error answer of a call, as the JSON body.
 */
package com.peldatia.android.bandsdk.listener;

import org.json.JSONObject;

public interface BandJsonListener {

	void onSuccess(JSONObject json);

	void onError(JSONObject json);
}

/*
 * Runs a cache query on a background thread and posts the result, wrapped by ApiResult, to a
 * listener on the main thread. The given CursorHandlerTemplet turns the main query's cursor into a
 * JSONObject. An optional count query adds a page_info block built from the stored ListOption.
 * execute schedules run, and any exception becomes an UNKNOWN_SDK_ERROR delivered through
 * postError.
 */
package com.peldatia.android.bandsdk.cache;

import android.os.Handler;
import android.os.Looper;

import com.peldatia.android.bandsdk.ApiResult;
import com.peldatia.android.bandsdk.BandConstants;
import com.peldatia.android.bandsdk.listener.BandJsonListener;
import com.peldatia.android.bandsdk.option.ListOption;
import com.peldatia.android.bandsdk.util.BandLogger;

import java.util.concurrent.Executors;

import org.json.JSONObject;

public class ReadWorker implements Runnable {

	private static BandLogger logger = BandLogger.getLogger(ReadWorker.class);

	private String query;
	private String[] queryArgs;
	private CacheDAO.CursorHandlerTemplet handler;

	private String countQuery;
	private String[] countArgs;
	private ListOption listOption;

	private CacheBO cacheBo;

	BandJsonListener listener;

	/**
	 * Single-query form: countQuery stays null, so no page_info is added.
	 */
	public ReadWorker(CacheBO cacheBo, String query, String[] queryArgs, BandJsonListener listener, CacheDAO.CursorHandlerTemplet handler) {
		this.cacheBo = cacheBo;
		this.query = query;
		this.queryArgs = queryArgs;

		this.listener = listener;
		this.handler = handler;
	}

	public ReadWorker(CacheBO cacheBo, String query, String[] queryArgs, String countQuery, String[] countArgs, ListOption listOption, BandJsonListener listener, CacheDAO.CursorHandlerTemplet handler) {
		this.cacheBo = cacheBo;
		this.query = query;
		this.queryArgs = queryArgs;

		this.countQuery = countQuery;
		this.countArgs = countArgs;
		// Stores the clone returned by ListOption rather than the caller's instance.
		this.listOption = (ListOption)listOption.clone();

		this.listener = listener;
		this.handler = handler;
	}

	/**
	 * Error delivery is skipped entirely when no listener was given.
	 */
	private void postError(final JSONObject errorJson) {
		if(this.listener != null) {
			new Handler(Looper.getMainLooper()).post(new ListenerErrorTask(this, errorJson));
		}
	}

	public void execute() {
		Executors.newCachedThreadPool().execute(this);
	}

	@Override
	public void run() {
		try {
			try {
				JSONObject resultJson;

				// Without a query or handler the result starts as an empty object, so a count-only
				// read still returns page_info.
				if(this.query == null || this.handler == null){
					resultJson = new JSONObject();
				}else{
					// The cast requires the handler to produce a JSONObject; any other type fails
					// here and is reported as an error.
					resultJson = (JSONObject)this.cacheBo.selectObjectUsingCursorHandler(this.query, this.queryArgs, this.handler);
				}

				if (this.countQuery != null && !this.countQuery.isEmpty()) {

					// CountCursorHandler returns 0 for an empty cursor, so page_info.total is 0
					// rather than missing.
					int total = (Integer)this.cacheBo.selectObjectUsingCursorHandler(this.countQuery, this.countArgs, new CountCursorHandler(this));

					JSONObject pageInfo = new JSONObject();
					pageInfo.put("total", total);
					pageInfo.put("page", this.listOption.getPage());
					pageInfo.put("page_size", this.listOption.getPageSize());

					resultJson.put("page_info", pageInfo);
				}

				logger.d("doWork() resultJson : %s", resultJson);

				final JSONObject successJson = ApiResult.createSuccess(resultJson).toJSONObject();
				if(this.listener != null) {
					new Handler(Looper.getMainLooper()).post(new ListenerSuccessTask(this, successJson));
				}
			} catch (Exception e) {
				logger.e(e);

				JSONObject result = ApiResult.createError(BandConstants.ResultCode.UNKNOWN_SDK_ERROR, e.getMessage()).toJSONObject();
				postError(result);
			}
		} catch (Exception err) {
			logger.e(err);

			JSONObject result = ApiResult.createError(BandConstants.ResultCode.UNKNOWN_SDK_ERROR, err.getMessage()).toJSONObject();
			postError(result);
		}

	}
}

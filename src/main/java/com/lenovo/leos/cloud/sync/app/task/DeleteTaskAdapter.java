/*
 * Deletes cloud links for a list of apps by posting their package names as JSON to a sync
 * endpoint, then reports the outcome as a localized message. start picks one or two deleteAppLink
 * calls from delUrl. Each call builds its body with buildRequestBody and writes the shared result
 * and msg fields. Exceptions are turned into messages, and notifyFinish runs in every case; only a
 * run without exceptions starts the background refresh of the cloud statistics.
 */
package com.lenovo.leos.cloud.sync.app.task;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.exception.BadHttpCodeException;
import com.lenovo.leos.cloud.sync.common.exception.ResourceNotFoundException;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.ServiceException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.task.TaskAdapter;
import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.lps.cloud.sync.row.R;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeleteTaskAdapter extends TaskAdapter {
	/**
	 * Endpoint path; start acts only on the two values it compares against, and any other value
	 * sends no request.
	 */
	private String delUrl;
	private List<ListItem> restoreList;
	/**
	 * Taken at construction and passed out as restoredTime in the finish bundle.
	 */
	private long restoredTime;
	/**
	 * Server result code from the last deleteAppLink call; 0 means success and is also the
	 * starting value.
	 */
	private int result = 0;
	private String msg = "";
	private Resources resources;

	public DeleteTaskAdapter(Context context, String delUrl,
			List<ListItem> restoreList) {
		super(context);
		this.delUrl = delUrl;
		this.restoreList = restoreList;
		this.restoredTime = System.currentTimeMillis();
		resources = context.getResources();
	}

	/**
	 * Reloads the cloud app and app-data counts on a new thread so start does not wait for them.
	 */
	private void aysnUpdateState() {
		Thread updateState = new Thread(new Runnable() {
			@Override
			public void run() {
				final StatisticsInfoDataSource statisticsInfoDataSource = StatisticsInfoDataSource
						.getInstance(context);
				statisticsInfoDataSource.doLoadCloudAppNumber();
				statisticsInfoDataSource.doLoadCloudAppDataNumber();
			}
		});
		updateState.start();
	}

	/**
	 * Produces {"applist":[{"pn":<package>},...]} in list order; an empty restoreList gives an
	 * empty applist array.
	 */
	private String buildRequestBody() throws JSONException {
		final JSONObject json = new JSONObject();
		final JSONArray applist = new JSONArray();
		for (ListItem listItem : restoreList) {
			JSONObject pnJson = new JSONObject();
			String pn = listItem.getPackageName();
			pnJson.put("pn", pn);
			applist.put(pnJson);
		}
		json.put("applist", applist);
		return json.toString();

	}

	@Override
	protected void addOtherFinishParam(Bundle bundle) {
		bundle.putString("message", msg);
		bundle.putInt("countOfAdd", 0);
		bundle.putInt("countOfUpdate", 0);
		bundle.putInt("countOfDel", 0);
		bundle.putInt("countOfLocalMerge", 0);
		bundle.putInt("countOfCloudMerge", 0);
		bundle.putLong("restoredTime", restoredTime);

	}

	@Override
	public String getStatusDiscription(int status) {
		return null;
	}

	@Override
	public int start() {
		try {
			if ("v3/removelink".equals(delUrl)) {
				int appCount = deleteAppLink(delUrl);
				if (result == 0) {
					msg = resources.getString(R.string.document_delete_success,
							appCount);
					msg = msg + resources.getString(R.string.app_count)
							+ resources.getString(R.string.onekey_module_app);
				}
			}
			// Removing app data first removes the app links, then the data links, with the same
			// package list. The data part is named in msg only when the second call succeeds and
			// reports the same count, e.g. 3 apps and 3 data entries. A failing second call
			// replaces msg with the failure text set in deleteAppLink.
			if ("v3/removedatalink".equals(delUrl)) {
				String delAppUrl = "v3/removelink";
				int appCount = deleteAppLink(delAppUrl);
				if (result == 0) {
					msg = resources.getString(R.string.document_delete_success,
							appCount);
					msg = msg + resources.getString(R.string.app_count)
							+ resources.getString(R.string.onekey_module_app);
				}
				int appDataCount = deleteAppLink(delUrl);
				if (result == 0 && appCount == appDataCount) {
					msg = msg + resources.getString(R.string.and)
					+ resources.getString(R.string.onekey_module_app_data);
				}
			}
			aysnUpdateState();
		} catch (STAuthorizationException e) {
			msg = resources.getString(R.string.dialog_authorization_error_message);
		} catch (UserCancelException e) {
			msg = resources.getString(R.string.lenovouser_psauthen_error9);
		} catch (ServiceException e) {
			msg = resources.getString(R.string.unknown_exception);
		} catch (ResourceNotFoundException e) {
			msg = resources.getString(R.string.unknown_exception);
		} catch (BadHttpCodeException e) {
			msg = resources.getString(R.string.unknown_exception);
		} catch (IOException e) {
			msg = resources.getString(R.string.net_not_connect);
		} catch (JSONException e) {
			msg = resources.getString(R.string.unknown_exception);
		} finally {
			notifyFinish();
		}
		return result;
	}

	/**
	 * Posts the package list to url and reads the JSON reply. A missing result field reads as 0
	 * through optInt. On success it returns the count the server reports; any other code stores
	 * the failure message and returns 0.
	 */
	private int deleteAppLink(String url) throws STAuthorizationException,
			IOException, ServiceException, ResourceNotFoundException,
			BadHttpCodeException, UserCancelException, JSONException {
		int successCount = 0;
		final HttpURIMaker maker = Utility.getAppURIMaker(context, url);
		final String requestData = buildRequestBody();
		final String response = BaseNetWorker
				.doPost(context, maker, requestData);
		final JSONObject respJson = new JSONObject(response);
		result = respJson.optInt("result");
		if (result == 0)
			successCount = respJson.optInt("count");
		else
			msg = resources.getString(R.string.photo_album_operate_delete_msg_failed);
		return successCount;
	}

}

/*
 * Writes the chosen apps to an SD-card backup. start() sets the progress status and checks that
 * the device reports installed apps. It then records metadata, writes the request JSON, and copies
 * the packages through the writer, reporting progress as it copies. The shared result field
 * carries the outcome: when it is not RESULT_OK after the run, the files written for this time and
 * count are deleted. A cancel also deletes them, on a background thread.
 */
package com.lenovo.leos.cloud.sync.app.task;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.app.protocol.AppBackupRequest;
import com.lenovo.leos.cloud.sync.common.sdcard.io.AppPackageFileWriterV2;
import com.lenovo.leos.cloud.sync.common.util.Devices;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;

public class AppSDcardBackupTask extends AppTaskAdapter {

	private AppPackageFileWriterV2 writer = new AppPackageFileWriterV2(MODE_NAME, DFT_EXPORT_FORMAT);

	private long startTime;
	/**
	 * Number of apps taken from the list at construction; it stays 0 for a null list and, together
	 * with time, identifies the files to delete.
	 */
	private int count;

	private long time;

	public AppSDcardBackupTask(Context context, long time, List<AppInfo> appInfos) {
		super(context, appInfos);
		this.time = time;
		if(appInfos != null) {
			this.count = appInfos.size();
		}
	}

	@Override
	public int start() {
		try {
			startTime = System.currentTimeMillis();
			setProgressStatus(STATUS_START);
			startAppSDCardBackup();
		} finally {
			notifyFinish();
			reaperRecord("SAPB");
		    // Runs after notifyFinish and the usage record, so a failure, cancel or exception
		    // leaves no partial backup behind.
		    if (result != RESULT_OK) {
				try {
					writer.deleteFile(time, count);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		// A cancel overrides whatever code the copy left in result.
		result = isCancelled() ? RESULT_CANCEL : result;
		return result;
	}

	@Override
	protected void addOtherFinishParam(Bundle bundle) {
		// countOfAdd is the full list size, not a count of copies that succeeded; the holder's
		// finish handler reads it as the success count.
		bundle.putInt("countOfAdd", appInfos.size());
		bundle.putLong("costTime", (System.currentTimeMillis() - startTime));
	}

	private void startAppSDCardBackup() {
		AppBackupRequest requestBody = new AppBackupRequest();
		setProgressStatus(STATUS_ONGOING_BACKUP_DOING);
		List<? extends AppInfo> localAppInfos = Devices.localAppList(this.context, false);
		// With no installed apps reported, result becomes 110 and nothing is written.
		if (localAppInfos.size() < 1) {
			result = 110;
			return;
		}
		try {
			for (int i = 0; i < appInfos.size(); i++) {
				requestBody.addApp(appInfos.get(i));
			}
			writeMetaInfo(requestBody);
			writer.writeToFile(requestBody, 1, time, appInfos.size(), true);
			writer.copyToFile(appInfos, time, new AppPackageFileWriterV2.ProgressListener() {
				@Override
				public void onUpdate(int progress) throws UserCancelException {
					// Throwing here stops the copy, and the UserCancelException catch below sets
					// RESULT_CANCEL again.
					if(isCancelled()){
						result = RESULT_CANCEL;
						throw new UserCancelException();
					}
					notifyProgress(progress);
				}
			});
			requestBody.clearData();
		} catch (NumberFormatException e) {
			e.printStackTrace();
			result = RESULT_EXCEPTION;
		} catch (JSONException e) {
			e.printStackTrace();
			result = RESULT_EXCEPTION;
		} catch (IOException e) {
			e.printStackTrace();
			// I/O failures get their own code 7; every other caught failure maps to
			// RESULT_EXCEPTION or RESULT_CANCEL.
			result = 7;
		} catch (UserCancelException e) {
			e.printStackTrace();
			result = RESULT_CANCEL;
		} catch (Exception e) {
			e.printStackTrace();
			result = RESULT_EXCEPTION;
		}
	}

	private void writeMetaInfo(AppBackupRequest requestBody) throws JSONException, IOException {
		requestBody.putNumberToJSONroot(appInfos.size());
		requestBody.putTimeToJSONroot(time);
		requestBody.putCatogaryToJSONroot("app");
		writer.writeMetaData(time, appInfos.size(), "app");
	}

	@Override
	public void cancel() {
		super.cancel();
		// Deletion runs on its own thread, so cancel() returns without waiting on file I/O.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					writer.deleteFile(time, count);
					writer.deleteFile(time, "contact-");
					LogUtil.d("sd app task cancled.");
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

}

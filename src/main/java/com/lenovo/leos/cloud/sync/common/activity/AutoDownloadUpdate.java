/*
 * Runs with no UI. It reads the "params" extra as JSON, URL-decodes the download URL, size, file
 * name, package id and channel key, hands them to VersionUpdateUtil.downloadUpdateApk, then
 * finishes at once.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.common.util.VersionUpdateUtil;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoDownloadUpdate extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String params = intent.getStringExtra("params");
		String downloadUrl = null;
		String fileName = null;
		String packageId = null;
		String chanelKey = null;
		long size = 0L;
		try {
			// getString throws JSONException for any missing key. The catch leaves the remaining
			// fields at their initial null or 0. Example: with "Size" missing, downloadUrl is set
			// but size stays 0, so no download starts.
			JSONObject jsonObject = new JSONObject(params);
			String value = jsonObject.getString("DownloadURL");
			if (null != value && value.length() > 0) {
				downloadUrl = URLDecoder.decode(value);
			} else {
				downloadUrl = "";
			}
			value = jsonObject.getString("Size");
			if (null != value && value.length() > 0) {
				size = Long.parseLong(URLDecoder.decode(value));
			} else {
				size = 0;
			}
			value = jsonObject.getString("FileName");
			if (null != value && value.length() > 0) {
				fileName = URLDecoder.decode(value);
			} else {
				fileName = "";
			}
			value = jsonObject.getString("PackageId");
			if (null != value && value.length() > 0) {
				packageId = URLDecoder.decode(value);
			} else {
				packageId = "";
			}
			value = jsonObject.getString("ChannelKey");
			if (null != value && value.length() > 0) {
				chanelKey = URLDecoder.decode(value);
			} else {
				chanelKey = "";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Empty strings still pass these null checks. Only a null URL or file name, or a size of
		// 0, skips the download. The activity finishes either way.
		if (null != downloadUrl && null != fileName && 0 != size) {
			VersionUpdateUtil.downloadUpdateApk(this.getApplicationContext(), downloadUrl, fileName, Long.valueOf(size), this.getApplicationContext().getPackageName(), chanelKey, packageId);
		}
		finish();
	}

}

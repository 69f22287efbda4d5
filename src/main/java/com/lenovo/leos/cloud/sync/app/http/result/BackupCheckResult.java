/*
 * Parses a backup-check reply into one BackupStatus per app name, tagging each with the status
 * that matches the JSON array it came from. The base parse reads the common fields first. Then
 * each of the four status arrays is walked in key order, so the resulting list is grouped by
 * status.
 */
package com.lenovo.leos.cloud.sync.app.http.result;

import com.lenovo.leos.cloud.sync.app.content.BackupStatus;
import com.lenovo.leos.cloud.sync.app.content.Status;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupCheckResult extends HttpResult {
    private static final String[] KEYS = new String[]{"not_exist", "exist", "backuped", "new_version"};
    /**
     * Parallel to KEYS: index i of one array maps to index i of the other, so a new key needs its
     * status at the same position.
     */
    private static final Status[] KEYS_STATUS = new Status[]{
            Status.NOT_EXISTS,
            Status.EXISTS,
            Status.BACKUPED,
            Status.NEW_VERSION,
    };
	
	private List<BackupStatus> appstatus;
    public List<BackupStatus> getAppstatus() {
		return appstatus;
	}
	public void setAppstatus(List<BackupStatus> appstatus) {
		this.appstatus = appstatus;
	}

	@Override
	public HttpResult parse(JSONObject json) throws JSONException {
        super.parse(json);
        appstatus = new ArrayList<BackupStatus>();
        for(int i = 0;i<KEYS.length;i++){
        	String key = KEYS[i];
        	if (json.has(key)) {
				JSONArray array = json.getJSONArray(key);
				if (array != null) {
					for (int j = 0; j < array.length(); j++) {
						// Index 2 is "backuped", whose entries are objects carrying "pn" and
						// "dbt"; the other arrays hold plain name strings.
						if(i==2){
							JSONObject backupedJson = array.optJSONObject(j);
							String name = backupedJson.optString("pn");
                            String dbt = backupedJson.optString("dbt");
							appstatus.add(new BackupStatus(name, KEYS_STATUS[i], dbt));
						}else{
							String name = array.getString(j);
							appstatus.add(new BackupStatus(name, KEYS_STATUS[i]));
						
						}
					}
				}
			}
        }
		return this;
	}
}

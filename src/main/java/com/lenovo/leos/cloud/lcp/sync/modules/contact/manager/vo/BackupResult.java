/*
 * Task result for a backup that also records whether a backup happened; toString adds backuped but
 * not newTimeSum.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.vo;

public class BackupResult extends TaskResult {
	
	private static final long serialVersionUID = 4624177455276222544L;
	public boolean backuped = false;
	public boolean newTimeSum = false;

    @Override
    public String toString() {
        return super.toString() + "; backuped:" + this.backuped;
    }
}

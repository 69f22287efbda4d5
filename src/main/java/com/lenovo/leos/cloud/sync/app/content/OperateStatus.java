package com.lenovo.leos.cloud.sync.app.content;

/**
 * Each constant's value equals its ordinal.
 */
public enum OperateStatus{//0:等待 1:备份中|恢复中 2：已备份|已恢复 3：备份|恢复出错 4:有新版本 5:已安装 6：取消 7:安装中
	WATTING(0), DOING(1),DONE(2),ERROR(3),UPDATE(4),INSTALLED(5),CANCELED(6),INSTALLING(7);
	public final int value;

	OperateStatus(int value) {
		this.value = value;
	}

}

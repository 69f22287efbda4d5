/*
 * Builds text from add, update and delete counts, optionally prefixed by a head, and builds a
 * result message from a Bundle.
 */
package com.lenovo.leos.cloud.sync.onekey.manager.builder;

import android.os.Bundle;

public interface IMessageBuilder {

	int TASK_TYPE_BACKUP = 1;
	int TASK_TYPE_RESTORE = 2;
	public String newOperationMessage(int countOfAdd, int countOfUpdate, int countOfDel);
	public String newOperationMessage(String head, int countOfAdd, int countOfUpdate, int countOfDel);
	public String buildResultMessage(Bundle bundle);
}

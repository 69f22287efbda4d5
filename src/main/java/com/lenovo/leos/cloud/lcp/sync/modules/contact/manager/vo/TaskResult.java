/*
 * Serializable base result of a task: an outcome code plus counts of adds, deletes and updates.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.vo;

import java.io.Serializable;

public class TaskResult implements Serializable {
    private static final long serialVersionUID = 3913363277125182409L;

    public int result; // 操作的结果
    public int opAdd; // 新增的数目
    public int opDelete; // 删除的数目
    public int opUpdate; // 更新的数目

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Prints update before delete, not in field order; BackupResult appends its own text to
        // this string.
        builder.append("result:").append(result)//
                .append(",add:").append(opAdd)//
                .append(",update:").append(opUpdate)//
                .append(",delete:").append(opDelete);
        return builder.toString();
    }
}

/*
 * Carries counts of added, updated and deleted items plus a result code, and is Serializable;
 * toString renders them as "result:0,add:2,update:1,delete:0".
 */
package com.lenovo.leos.cloud.sync.common.task.vo;

import java.io.Serializable;

/**
 * 基础结果类
 */
public class TaskResult implements Serializable {
	 private static final long serialVersionUID = 3913363277125182409L;
	
    public int opAdd; // 新增次数
    public int opUpdate; // 更新次数
    public int opDelete; // 删除次数
    public int result;

    public TaskResult() {
    	
    }
    @Override
    public String toString(){
        StringBuilder s = new  StringBuilder();
        s.append("result:").append(result)
        .append(",add:").append(opAdd)
        .append(",update:").append(opUpdate)
        .append(",delete:").append(opDelete);
        return s.toString();
    }
}

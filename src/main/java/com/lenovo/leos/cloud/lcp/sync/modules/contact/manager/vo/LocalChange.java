/*
 * Holds one local change snapshot as four lists: cloud ids (sid) for unchanged, changed and
 * deleted contacts, and local contact ids (cid) for contacts added on the phone.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LocalChange implements Serializable {

    private static final long serialVersionUID = 5559970158554932163L;

    // 不变的
    public List<Long> sidList = new ArrayList<Long>();

    // 手机新增的数据
    public List<Integer> caddList = new ArrayList<Integer>();

    // 变化的
    public List<Long> diffList = new ArrayList<Long>();

    // 云端的删除
    public List<Long> delList = new ArrayList<Long>();

    @Override
    public String toString() {
		// Unchanged sids are not counted here.
		return "LocalChange, add:" + caddList.size() + ",diff:" + diffList.size() + ",del:" + delList.size();
    }

}

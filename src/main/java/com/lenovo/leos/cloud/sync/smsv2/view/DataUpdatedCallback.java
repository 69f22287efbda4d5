package com.lenovo.leos.cloud.sync.smsv2.view;

/**
 * Loading progress: a start, a refresh from a position, and count changes.
 */
public interface DataUpdatedCallback {

    public void dataBegin();

    /**
     * 数据更新后回调此方法 按需刷新
     *
     * @param fromPos
     *            更新起始位置
     */
    public void dataUpdated(int fromPos);

    /**
     * 短信数量变化
     * */
    public void onCountChanged(int smsCount);

}

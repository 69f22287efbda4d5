package com.lenovo.leos.cloud.sync.smsv2.view;

/**
 * Loading progress: a start, a refresh with its result, and count changes.
 */
public interface DataUpdatedCallback {

    public void dataBegin();

    /**
     * 数据更新后回调此方法 按需刷新
     *
     * @param result
     *            0 when the load succeeded, 3 when it failed on I/O, 2 on any other failure
     */
    public void dataUpdated(int result);

    /**
     * 短信数量变化
     * */
    public void onCountChanged(int smsCount);

}

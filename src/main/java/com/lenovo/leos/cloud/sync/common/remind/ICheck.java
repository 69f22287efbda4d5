/*
 * Defines a single check that computes a typed result from a Context.
 */
package com.lenovo.leos.cloud.sync.common.remind;

import android.content.Context;

public interface ICheck<T> {

    /**
     * 执行检查
     * 
     * @return 返回检查结果
     */
    T check(Context context);
}

/*
 * Contract for reading and changing the device call log. Traversals pass each record to a Visitor
 * along with its position and a total.
 */
package com.lenovo.leos.cloud.sync.calllog.dao;

import android.content.Context;

import com.lenovo.leos.cloud.sync.calllog.dao.po.Calllog;

public interface CalllogDao {
    public static interface Visitor {
        /**
         * Returning false stops the traversal early.
         */
        public boolean onVisit(Calllog calllog, int cur, int total);
    }
    public void traverseCalllog(Context context, Visitor visitor, String where, String[] selectionArgs);
    
    public void traverseAllCalllog(Context context, Visitor visitor, String order);
    
    public void delCalllog(Context context, int logId);
    
    /**
     * 
     * @param context
     * @param calllog
     * @return id of inserted log
     */
    public String createCalllog(Context context, Calllog calllog);
    
    public void updateCalllog(Context context, Calllog calllog);
}

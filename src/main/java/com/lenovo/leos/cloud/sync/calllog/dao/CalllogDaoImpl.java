package com.lenovo.leos.cloud.sync.calllog.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import com.lenovo.leos.cloud.sync.calllog.dao.po.Calllog;

public class CalllogDaoImpl implements CalllogDao{
    
    private static final Uri CALLLOG_URI = Uri.parse("content://call_log/calls");
    
    /**
     * Position in this array fixes the indices cursorToCallog reads, so reordering it means
     * updating those getInt/getString indices.
     */
    private static final String[] CALLLOG_FIELDS = new String[] {
        CallLog.Calls._ID,//0
        CallLog.Calls.TYPE,//1
        CallLog.Calls.DATE,//2
        CallLog.Calls.DURATION,//3
        CallLog.Calls.NUMBER,//4
        CallLog.Calls.CACHED_NAME,//5
        CallLog.Calls.CACHED_NUMBER_LABEL,//6
        CallLog.Calls.CACHED_NUMBER_TYPE,//7
        CallLog.Calls.NEW//8
    };
    
    /**
     * Placeholders bind in order: "< ?" takes "4" and "> ?" takes "0".
     */
    private static final String CALLLOG_WHERE = CallLog.Calls.TYPE
            + " < ? and " + CallLog.Calls.TYPE + " > ? ";
    // only call types between 0 and 4 (exclusive)
    private static final String[] CALLLOG_PARAMS = new String[] 
            { "4", "0" };

    @Override
    public void traverseCalllog(Context context, Visitor visitor, String where,
            String[] selectionArgs) {
        
        // A null cursor visits nothing; the finally block closes the cursor even if the visitor
        // throws.
        Cursor contactCursor = getCalllogCursor(context, where, selectionArgs, null);
        if (contactCursor != null) {
            try {
                doTraverseCalllog(contactCursor, visitor);
            } finally  {
                contactCursor.close();
            }
        }
    }
    
    /**
     * Single-query walk over all filtered rows in the given order, with no paging.
     */
    public void traverseAllCalllogOld(Context context, Visitor visitor, String order) {
        Cursor contactCursor = getCalllogCursor(context, null, null, order);
        if (contactCursor != null) {
            try {
                doTraverseCalllog(contactCursor, visitor);
            } finally  {
                contactCursor.close();
            }
        }

    }
    
    @Override
    public void traverseAllCalllog(Context context, Visitor visitor, String order) {
        ContentResolver contentResolver = context.getContentResolver();
        // Page size, also used as the short-page threshold that ends the loop.
        int skip = 1000;
        int offset = 0;
        
        int cnt = 0;
        // This query only supplies the total handed to the visitor; if the provider returns null,
        // nothing is visited.
        Cursor tryCursor = getCalllogCursor(context, null, null, order);
        if (tryCursor != null) {
            cnt = tryCursor.getCount();
            tryCursor.close();
        } else {
            return;
        }
        String where = buildNewWhere(null);
        String[] params = buildNewParams(null);
        int get = 0, cur = 0;
        // read the call log page by page until a short page or the visitor stops
        while (true) {
            // Paging rides on the sort argument: with order "date DESC" the third page reads "date
            // DESC LIMIT 1000 OFFSET 2000".
            String limit = order + " LIMIT " + skip + " OFFSET " + offset;
            Cursor cursor = contentResolver.query(CALLLOG_URI, CALLLOG_FIELDS, where, params, limit);
            if (cursor == null) {
                return;
            }
            try {
                get+=cursor.getCount();
                boolean userStop = false;
                while (cursor.moveToNext()) {
                    // Rows with a null _id are skipped and not counted in cur, so cur can end
                    // below cnt.
                    if (cursor.isNull(0)) {
                        continue;
                    }
                    Calllog calllog = cursorToCallog(cursor);
                    boolean goon = visitor.onVisit(calllog, cur++, cnt);
                    if(!goon) {
                        userStop = true;
                        break;
                    }
                }
                // With 2500 rows, pages of 1000, 1000 and 500 are read and the short third page
                // ends the walk. With exactly 2000 rows, a further empty page ends it.
                if (userStop || cursor.getCount() < skip) {
                    return;
                }
                offset+=skip;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            } finally {
                cursor.close();
            }
        }
    }

    private String buildNewWhere(String where) {
        // The caller's condition is joined without parentheses, so a condition containing OR binds
        // more loosely than the appended AND.
        if (where != null) {
            where += " and " + CALLLOG_WHERE;
        } else {
            where = CALLLOG_WHERE;
        }
        return where;
    }

    /**
     * Caller arguments come first, then "4" and "0", matching the placeholder order of
     * buildNewWhere; for example {"123"} becomes {"123","4","0"}.
     */
    private String[] buildNewParams(String[] selectionArgs) {
        int position = 0;
        String[] newParams;
        if (selectionArgs != null) {
            newParams = new String[selectionArgs.length + CALLLOG_PARAMS.length];
            for (int i = 0; i < selectionArgs.length; i++) {
                newParams[position++] = selectionArgs[i];
            }
        } else {
            newParams = new String[CALLLOG_PARAMS.length];
        }

        for (int i = 0; i < CALLLOG_PARAMS.length; i++) {
            newParams[position++] = CALLLOG_PARAMS[i];
        }
        return newParams;
    }

    /**
     * Filtered query with the standard projection and the caller's sort order.
     */
    public Cursor getCalllogCursor(Context context, String where, String[] selectionArgs, String order) {
        where = buildNewWhere(where);
        selectionArgs = buildNewParams(selectionArgs);
        
        ContentResolver contentResolver = context.getContentResolver();
        return contentResolver.query(CALLLOG_URI, CALLLOG_FIELDS, where, selectionArgs, order);
    }
    
    /**
     * Unfiltered query: no type condition or extra arguments are added.
     */
    public Cursor getCalllogCursor(Context context, String[] projection, String where, String[] selectionArgs, String order) {
        ContentResolver contentResolver = context.getContentResolver();
        return contentResolver.query(CALLLOG_URI, projection, where, selectionArgs, order);
    }

    /**
     * Filtered query with a projection chosen by the caller and no sort order.
     */
    public Cursor getCalllogCursor(Context context, String[] projection, String where, String[] selectionArgs) {
        where = buildNewWhere(where);
        selectionArgs = buildNewParams(selectionArgs);
        
        ContentResolver contentResolver = context.getContentResolver();
        return contentResolver.query(Uri.parse("content://call_log/calls"),
                projection, where, selectionArgs, null);
    }

    private void doTraverseCalllog(Cursor contactCursor, Visitor visitor) {
        Calllog calllog;
        // The total is the full cursor count and includes rows skipped for a null _id.
        int total = contactCursor.getCount(), cur = 0;
        while (contactCursor.moveToNext()) {
            if (contactCursor.isNull(0)) {
                continue;
            }
            calllog = cursorToCallog(contactCursor);
            boolean goon = visitor.onVisit(calllog, cur++, total);
            if(!goon) {
                break;
            }
        }
    }
    
    /**
     * Reads columns 0 to 4 and 8 by position, so the cursor must come from the CALLLOG_FIELDS
     * projection.
     */
    private Calllog cursorToCallog(Cursor cursor) {
        Calllog calllog = new Calllog();
        calllog._id = cursor.getInt(0);
        calllog.type=cursor.getInt(1);
        calllog.date = cursor.getLong(2);
        calllog.duration= cursor.getLong(3);
        calllog.number = cursor.getString(4);
        calllog.isNew = cursor.getInt(8);
        return calllog;
    }
    
    

    @Override
    public void delCalllog(Context context, int logId) {
        ContentResolver contentResolver = context.getContentResolver();
        // Deletes at most the row with this _ID; an unknown id deletes nothing.
        String where = CallLog.Calls._ID + "=?";
        String[] params = new String[] { String.valueOf(logId) };
        contentResolver.delete(CALLLOG_URI, where, params);
    }

    @Override
    public String createCalllog(Context context, Calllog calllog) {
        ContentResolver contentResolver = context.getContentResolver();
        
        ContentValues contentValues = new ContentValues();
        contentValues.put(CallLog.Calls.DATE, calllog.date);
        contentValues.put(CallLog.Calls.DURATION, calllog.duration);
        contentValues.put(CallLog.Calls.NEW, calllog.isNew);
        contentValues.put(CallLog.Calls.NUMBER, calllog.number);
        // _id is not put, so the provider assigns it.
        contentValues.put(CallLog.Calls.TYPE, calllog.type);

        
        Uri result = contentResolver.insert(CALLLOG_URI, contentValues);
        return (result!=null) ? result.getLastPathSegment() : null;
    }
    
    @Override
    public void updateCalllog(Context context, Calllog calllog) {
        ContentResolver contentResolver = context.getContentResolver();
        String where = CallLog.Calls._ID + "=?";
        // Matches the row by calllog._id and overwrites all five fields.
        String[] arg = new String[] {String.valueOf(calllog._id)};
        
        ContentValues contentValues = new ContentValues();
        contentValues.put(CallLog.Calls.DATE, calllog.date);
        contentValues.put(CallLog.Calls.DURATION, calllog.duration);
        contentValues.put(CallLog.Calls.NEW, calllog.isNew);
        contentValues.put(CallLog.Calls.NUMBER, calllog.number);
        contentValues.put(CallLog.Calls.TYPE, calllog.type);
        
        contentResolver.update(CALLLOG_URI, contentValues, where, arg);
    }
}

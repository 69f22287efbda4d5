package com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.impl;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.DBUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.CalllogDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.po.Calllog;

public class CalllogDaoImpl implements CalllogDao {
	private static final String TAG = "CalllogDaoImpl ";
	private static final Uri CALLLOG_URI = Uri.parse("content://call_log/calls");
	/**
	 * This column order fixes the indices that cursorToCallog reads: 0 is _id, 1 type, 2 date, 3
	 * duration, 4 number and 8 new; the cached name, label and number type at 5 to 7 are fetched
	 * but not mapped.
	 */
	private static final String[] CALLLOG_FIELDS = {
		Calls._ID, Calls.TYPE, Calls.DATE, Calls.DURATION, Calls.NUMBER, Calls.CACHED_NAME, Calls.CACHED_NUMBER_LABEL, Calls.CACHED_NUMBER_TYPE, Calls.NEW
	};
	/**
	 * Page size for traverseAllCalllog; a page that returns fewer rows than this ends the loop.
	 */
	private static final int QUERY_DATA_LIMIT = 1000;
	

	@Override
	public void traverseCalllog(Context context, Visitor visitor, String where,
			String[] selectionArgs) {
		Cursor cursor = getCalllogCursor(context, where, selectionArgs, null);
		
		if (cursor != null) {
			try {
				doTraverseCalllog(cursor, visitor);
			} finally {
				cursor.close();
			}			
		}
	}
	
	/**
	 * Visits every filtered row from one cursor in the given order, with no paging and no
	 * exception on cancel.
	 */
	public void traverseAllCalllogOld(Context context, Visitor visitor, String orderBy) {
		Cursor cursor = getCalllogCursor(context, null, null, orderBy);
		if (cursor != null) {
			try {
				doTraverseCalllog(cursor, visitor);
			} finally {
				cursor.close();
			}
		}
	}

	@Override
	public void traverseAllCalllog(Context context, Visitor visitor, String orderBy) throws UserCancelException {
		int offset = 0;
		int total = 0, cur = 0;

		Cursor cursor = null;
		ContentResolver cResolver = context.getContentResolver();
		// This first query only counts the filtered rows so that each onVisit can report a total;
		// the cursor is closed right after.
		cursor = getCalllogCursor(context, null, null, orderBy);
		if (cursor != null) {			
			total = cursor.getCount();
			cursor.close();
			cursor = null;
			
			String where = buildNewWhere(null);
			String[] selectionArgs = buildNewParams(null);
	
			while (true) {
				// LIMIT and OFFSET travel in the sort clause handed to the provider; for 2500 rows
				// the loop reads offsets 0, 1000 and 2000 and stops when the third page returns
				// 500.
				String sortOrder = orderBy + " LIMIT " + QUERY_DATA_LIMIT
						+ " OFFSET " + offset;
				cursor = cResolver.query(CALLLOG_URI, CALLLOG_FIELDS,
						where, selectionArgs, sortOrder);
	
				if (cursor != null) {
					int count;
					try {
						while (cursor.moveToNext()) {
							// Rows with a null _id are skipped without advancing cur, but they
							// still count toward the page size checked below.
							if (cursor.isNull(0)) {
								continue;
							}
							
							Calllog calllog = cursorToCallog(cursor);
							
							// cur is passed and then incremented, so indexes start at 0 and keep
							// rising across pages.
							boolean goOn = visitor.onVisit(calllog, cur++, total);
							if(!goOn) {
								// The catch below rethrows this cancellation instead of treating
								// it like other errors, so callers can tell a cancel from normal
								// completion.
								throw new UserCancelException();//抛出用户取消异常，外面需要捕获，否则无法感知！
							}
						}
						// count is the full page size, skipped rows included; with exactly 2000
						// rows, the pages at 0 and 1000 are full, so a third query at offset 2000
						// returns 0 rows and ends the loop.
						count = cursor.getCount();
					} catch (UserCancelException e) {
						throw e;
					} catch (Exception e) {
						// 出错时结束遍历
						Log.w(TAG, e);
						// Requerying the same page would fail the same way, so the traversal ends here.
						break;
					} finally {
						cursor.close();
					}
	
					if (count < QUERY_DATA_LIMIT) {
						break;
					} else {
						offset = offset + QUERY_DATA_LIMIT;
					}
				} else {
					break;
				}
			}
		}
	}
	
	/**
	 * Joins a caller filter to type < ? and type > ? with and; the caller's placeholders come
	 * first, matching the order that buildNewParams builds.
	 */
	private String buildNewWhere(String where){
		String newWhere = null;
		if (where != null){
			newWhere = where + " and " + Calls.TYPE + " < ? and " + Calls.TYPE + " > ? ";
		}else{
			newWhere = Calls.TYPE + " < ? and " + Calls.TYPE + " > ? ";
		}
		
		return newWhere;
	}
	/**
	 * Copies the caller's arguments first, then adds 4 and 0 for the two type placeholders; for
	 * {"x"} the result is {"x","4","0"}.
	 */
	private String[] buildNewParams(String[] selectionArgs){
		String[] newSelectionArgs = null;
		int index = 0;
		if (selectionArgs != null){
			newSelectionArgs = new String[selectionArgs.length+2];
			index = selectionArgs.length;
			System.arraycopy(selectionArgs, 0, newSelectionArgs, 0, selectionArgs.length);
		}else {
			newSelectionArgs = new String[2];
		}
		newSelectionArgs[index++] = "4";
		newSelectionArgs[index++] = "0";
		
		return newSelectionArgs;
	}
	/**
	 * Returns the filtered row count as a string by running the query and reading getCount.
	 */
	@Override	
	public String getCalllogCount(Context context, String where,
			String[] selectionArgs) {
		where = buildNewWhere(where);
		selectionArgs = buildNewParams(selectionArgs);
		ContentResolver cr = context.getContentResolver();
		Cursor cursor= null; 
		try {
			cursor = cr.query(CALLLOG_URI, CALLLOG_FIELDS,
					where, selectionArgs, null);
			return String.valueOf(cursor.getCount());
		} finally {
			DBUtil.close(cursor);
		}
	}

    /**
     * Applies the type filter; the traversals use this overload.
     */
    public Cursor getCalllogCursor(Context context, String where,	String[] selectionArgs, String sortOrder) {
    	
		where = buildNewWhere(where);
		selectionArgs = buildNewParams(selectionArgs);
        ContentResolver cr = context.getContentResolver();
    	return cr.query(CALLLOG_URI, CALLLOG_FIELDS, where, selectionArgs, sortOrder);
    }

    /**
     * Passes every argument through unchanged, with no type filter.
     */
    public Cursor getCalllogCursor(Context context, String[] projection, String where,	String[] selectionArgs, String sortOrder) {
        ContentResolver cr = context.getContentResolver();
    	return cr.query(CALLLOG_URI, projection, where, selectionArgs, sortOrder);
    }
    
    
	/**
	 * Applies the type filter like the first overload, but takes a caller projection and uses no
	 * sort order.
	 */
	public Cursor getCalllogCursor(Context context,String[] projection, String where,
			String[] selectionArgs) {
		where = buildNewWhere(where);
		selectionArgs = buildNewParams(selectionArgs);
		Uri callsUri = Uri.parse("content://call_log/calls");
		return context.getContentResolver().query(callsUri, projection,
				where, selectionArgs, null);
	}

	/**
	 * total comes from getCount, so skipped null-id rows are included in it; cur advances only
	 * after the visitor returns true, and false just ends the loop.
	 */
	private void doTraverseCalllog(Cursor cursor, Visitor visitor) {
		int total = cursor.getCount();
		int cur = 0;
		while (cursor.moveToNext()) {
			if (cursor.isNull(0)) {
				continue;
			}
			
			Calllog calllog = cursorToCallog(cursor);
			
			boolean goOn = visitor.onVisit(calllog, cur, total);
			if(goOn) {
				cur++;
			} else {
				break;
			}
		}
	}
	
	/**
	 * Reads fixed column positions, so the cursor must follow the CALLLOG_FIELDS order.
	 */
	private Calllog cursorToCallog(Cursor cursor) {
		Calllog calllog = new Calllog();

		calllog.id = cursor.getInt(0);
		calllog.type = cursor.getInt(1);
		calllog.date = cursor.getLong(2);
		calllog.duration = cursor.getLong(3);
		calllog.number = cursor.getString(4);
		calllog.isNew = cursor.getInt(8);

		return calllog;
	}
	
    @Override
    public void delCalllog(Context context, int id) {
        ContentResolver cr = context.getContentResolver();
        // Deletes the row whose _id equals id; an id that matches no row deletes nothing.
        cr.delete(CALLLOG_URI, Calls._ID + "=?", new String[] { String.valueOf(id) });
    }

    @Override
    public String createCalllog(Context context, Calllog calllog) {
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(Calls.DATE, calllog.date);
        values.put(Calls.DURATION, calllog.duration);
        values.put(Calls.NEW, calllog.isNew);
        values.put(Calls.NUMBER, calllog.number);
        values.put(Calls.TYPE, calllog.type);   
        // insert returns the new row's URI, whose last segment is taken as the new id; if insert
        // returns null, the method returns null.
        Uri uri = cr.insert(CALLLOG_URI, values);
        String newId = null;
        if (uri != null) {
            newId = uri.getLastPathSegment();
        }
        return newId;
    }

    @Override
    public void updateCalllog(Context context, Calllog calllog) {
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(Calls.DATE, calllog.date);
        values.put(Calls.DURATION, calllog.duration);
        values.put(Calls.NEW, calllog.isNew);
        values.put(Calls.NUMBER, calllog.number);
        values.put(Calls.TYPE, calllog.type);
        // Writes the same five fields as createCalllog to the row whose _id equals calllog.id.
        cr.update(CALLLOG_URI, values, Calls._ID + "=?", new String[] { String.valueOf(calllog.id) });
    }

	@Override
	public Integer queryLocalCalllogNumber(Context context) {
		Cursor cursor = null;
		Integer len = 0;
		try {
			ContentResolver cr = context.getContentResolver();
			// Counts all rows at CallLog.Calls.CONTENT_URI with no type filter, so the result can
			// differ from getCalllogCount; it is 0 if the cursor is null and -1 if the query
			// throws.
			cursor = cr.query(CallLog.Calls.CONTENT_URI, CALLLOG_FIELDS , null,null,null );
			if(cursor!=null)
				len = cursor.getCount();
		}catch(Exception e) {
			LogUtil.e(e);
			len = -1;
		}finally{
			DBUtil.close(cursor);
		}
		return len;
	}

}

/*
 * Stores and reads user operation log rows in the SQLite table user_operation_log, each tagged
 * with the account name from CalllogUtil. A singleton keeps one Context and builds its
 * DatabaseHelper on first use, and every query passes through getCursor, which sets the table and
 * a default newest-first order. addUserLog writes one UserLog, getAll turns the current account's
 * rows into label-keyed maps and trims the table down to MAX_EXIST_SIZE through deleteSomeData,
 * and getLogCount and deleteAll count or remove that account's rows.
 */
package com.lenovo.leos.cloud.sync.common.userlog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.calllog.util.CalllogUtil;
import com.lenovo.leos.cloud.sync.common.message.DateFormat;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class UserLogDao {

    // 日志记录的最大值。超过这个最大值，则删除最旧的日志，使日志条数不超过最大值  
    private static final int MAX_EXIST_SIZE = 500;

    private static UserLogDao userLogDao = null;

    private DatabaseHelper dbHelper;

    private Context context;
    
    /**
     * Order matters: getAll reads the cursor by index 0 to 6 in exactly this column order, so
     * reordering here mislabels every map it builds.
     */
    private static String[] all_projection = { 
    	UserLog.TableColumns.COLUMN_DATE,
    	UserLog.TableColumns.COLUMN_STATUS_FLAG,
    	UserLog.TableColumns.COLUMN_STATUS,
        UserLog.TableColumns.COLUMN_FLUX, 
        UserLog.TableColumns.COLUMN_OPERATE,
        UserLog.TableColumns._ID,
        UserLog.TableColumns.COLUMN_IS_CANCELED
    	};

    /**
     * The Context passed on the first call is the one kept; later calls return the same instance
     * and ignore their argument.
     */
    public static UserLogDao getInstance(Context context) {
        if (userLogDao == null) {
            userLogDao = new UserLogDao(context);
        }
        return userLogDao;
    }

    private UserLogDao(Context context) {
        this.context = context;
    }

    private DatabaseHelper getDbHelper() {
        if (dbHelper == null) {
            dbHelper = new DatabaseHelper(context);
        }
        return dbHelper;

    }

    
    public UserLog addUserLog(UserLog userLog) {
        ContentValues values = new ContentValues();
        long rowId;
        Date now = userLog.getTime();
        // An entry without a time falls back to the moment of insertion.
        if (now == null) {
            now = new Date();
        }
        DateFormat format = new DateFormat(context);
        // Every row carries the current account name so reads, counts and deletes can filter by
        // it.
        values.put(UserLog.TableColumns.COLUMN_ACCOUNT_NAME, CalllogUtil.getAccountName(context));
        values.put(UserLog.TableColumns.COLUMN_DATE, format.dateTimeFormat(now));
        values.put(UserLog.TableColumns.COLUMN_STATUS_FLAG, userLog.getFlag());
        values.put(UserLog.TableColumns.COLUMN_STATUS, userLog.getStatusDescription());
        values.put(UserLog.TableColumns.COLUMN_FLUX, userLog.getFlux());
        values.put(UserLog.TableColumns.COLUMN_OPERATE, userLog.getOperate());
        // The boolean is stored as 1 or 0; getAll turns it back by comparing with 1.
        values.put(UserLog.TableColumns.COLUMN_IS_CANCELED, userLog.isCanceled()?1:0);
        // SQLiteDatabase.insert returns the new row id or -1 on failure, and either value is
        // written into the same UserLog object that is returned.
        rowId = getDbHelper().getWritableDatabase().insert("user_operation_log", null, values);
        userLog.setId(rowId);
        return userLog;
    }

    public List<Map<String, ?>> getAll(String sortOrder) {
        List<Map<String, ?>> dataLis = new ArrayList<Map<String, ?>>();
        Map<String, Object> map = null;
        Cursor cursor = getQueryCursor(context, sortOrder);
        try {
            while (cursor.moveToNext()) {
                map = new HashMap<String, Object>();
                map.put(UserLog.TIME_FIELD, cursor.getString(0));
                // Only a stored 1 becomes true; any other value, including 0, becomes false.
                map.put(UserLog.STATUS_FLAG_FIELD, (1==Integer.valueOf(cursor.getInt(1))));
                map.put(UserLog.STATUS_FIELD, cursor.getString(2));
                map.put(UserLog.FLUX_FIELD, cursor.getString(3));
                map.put(UserLog.OPERATE_FIELD, cursor.getString(4));
                // The id is kept as a string so deleteSomeData can join ids straight into its IN
                // clause.
                map.put(UserLog.ID, cursor.getString(5));
                map.put(UserLog.IS_CANCELED, (1==Integer.valueOf(cursor.getInt(6))));
                dataLis.add(map);
            }
        } catch (Exception ex) {
        	LogUtil.e(ex);
        } catch (Error ex) {
         	LogUtil.e(ex); 
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Trimming happens here on read, not on insert, so the table can hold more than the limit
        // until getAll runs.
        if (dataLis.size() > MAX_EXIST_SIZE) {
            deleteSomeData(dataLis);
        }

        return dataLis;
    }
    
    /**
     * Unlike all_projection, _id comes first here; callers must read this cursor by this order and
     * close it themselves.
     */
    public Cursor getQueryCursorWithId(Context context, String sortOrder) {
        String selection = UserLog.TableColumns.COLUMN_ACCOUNT_NAME + " = ? ";
        String[] selectionArgs = { CalllogUtil.getAccountName(context) };
        return getCursor(sortOrder, new String[] { 
        		UserLog.TableColumns._ID,
        		UserLog.TableColumns.COLUMN_DATE,
        		UserLog.TableColumns.COLUMN_STATUS,
                UserLog.TableColumns.COLUMN_FLUX, 
                UserLog.TableColumns.COLUMN_OPERATE,
                UserLog.TableColumns.COLUMN_STATUS_FLAG,
                UserLog.TableColumns.COLUMN_IS_CANCELED
            	}, selection, selectionArgs);
    }

    public int getLogCount(){
    	int logCount =0;
    	Cursor cursor = null;
    	String selection = UserLog.TableColumns.COLUMN_ACCOUNT_NAME + " = ? ";
        String[] selectionArgs = { CalllogUtil.getAccountName(context) };
        try {
        	// Projecting count(*) yields one row whose first value is the count; logCount stays 0
        	// if the query fails or returns no row.
        	cursor = getCursor(null, new String[]{"count(*)"}, selection, selectionArgs);
        	if(cursor!=null){
        		if(cursor.moveToNext()){
        			logCount = cursor.getInt(0);
        		}
        	}
        } catch (Exception ex) {
        	LogUtil.e(ex);
        } catch (Error ex) {
         	LogUtil.e(ex); 
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return logCount;
    }

    /**
     * Removes only the current account's rows and returns how many were deleted, or 0 if the
     * delete throws.
     */
    public int deleteAll() {
        int i = 0;
        try {
            SQLiteDatabase db = getDbHelper().getWritableDatabase();
            String sql = UserLog.TableColumns.COLUMN_ACCOUNT_NAME + " = ? ";
            String[] args = { CalllogUtil.getAccountName(context) };

            i = db.delete("user_operation_log", sql, args);

        } catch (Exception ex) {
        	LogUtil.e(ex);
        } catch (Error ex) {
            LogUtil.e(ex);
        }

        return i;
    }

    /**
     * 删除超过限制的日志记录条数的数据
     * @param dataLis
     */
	private void deleteSomeData(List<Map<String, ?>> dataLis) {

        if (dataLis == null || dataLis.isEmpty()) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        int dataListSize = dataLis.size();
        // With 503 entries, loopSize is 3: the loop removes indices 502, 501 and 500 from the end
        // of the list, the oldest rows under the default _id DESC order, and sb becomes their
        // three ids joined by commas.
        int loopSize = dataListSize - MAX_EXIST_SIZE;   // 需要删除的记录的条数

        for (int i = 0; i < loopSize; i++) {
            // Taking from the end keeps earlier indexes valid, and since the caller's list is
            // shortened in place, getAll returns exactly MAX_EXIST_SIZE entries.
            Object id = dataLis.remove(dataListSize - i - 1).get(UserLog.ID);
            if(i ==0){
                sb.append(id);
            }
            else{
                sb.append(",").append(id);
            }
        }

        try {
            SQLiteDatabase db = getDbHelper().getWritableDatabase();
            // The account filter is repeated so the listed ids can match only this account's rows.
            String sql = UserLog.TableColumns.COLUMN_ACCOUNT_NAME + " = ? and " +
                UserLog.TableColumns._ID +" in ("+ sb +")";
            String[] args = { CalllogUtil.getAccountName(context) };

            db.delete("user_operation_log", sql, args);

        } catch (Exception ex) {
        	LogUtil.e(ex);
        } catch (Error ex) {
            LogUtil.e(ex);
        }
    }
	
	private Cursor getQueryCursor(Context context, String sortOrder) {
        String selection = UserLog.TableColumns.COLUMN_ACCOUNT_NAME + " = ? ";
        String[] selectionArgs = { CalllogUtil.getAccountName(context) };
     
        return getCursor(sortOrder, all_projection, selection, selectionArgs);
    }

   private Cursor getCursor(String sortOrder, String[] projection, String selection,
            String[] selectionArgs) {
        SQLiteDatabase db = getDbHelper().getWritableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("user_operation_log");
        // A null or empty sortOrder falls back to newest first; getAll's trimming relies on this
        // order to treat the end of its list as the oldest rows.
        String orderBy = "_id DESC";
        if (!TextUtils.isEmpty(sortOrder)) {
            orderBy = sortOrder;
        }
         return qb.query(db, projection, 
                selection,
                selectionArgs, 
                null, 
                null, 
                orderBy);    
    }
}

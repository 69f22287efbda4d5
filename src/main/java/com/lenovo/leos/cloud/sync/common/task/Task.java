/*
 * Defines the contract for a unit of work and the values it reports. start runs the work and
 * returns an int result code, cancel and isCancelled stop it and check whether it was stopped, and
 * getResult reads the code back. The int constants are those codes. The String constants are
 * Bundle keys, some of which TaskAdapter puts into the Bundles it sends to progress listeners.
 */
package com.lenovo.leos.cloud.sync.common.task;

public interface Task {

    /**
     * Codes 0 to 9 cover success, cancellation and client-side failures; TaskAdapter sets
     * RESULT_CANCEL in cancel() and otherwise stores whatever HttpRequestTask.start returns.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_CANCEL = 1;
    public static final int RESULT_EXCEPTION = 2;
    public static final int RESULT_EXCEPTION_NETWORK = 3;
    public static final int RESULT_EXCEPTION_AUTHORIZATION = 4;
    public static final int RESULT_RESPONSECODE_ERROR = 5;
    public static final int RESULT_EXCEPTION_UNKNOWN_HOST = 6 ;
    public static final int RESULT_EXCEPTION_FILE_IMPORT = 7;
    public static final int RESULT_EXCEPTION_FILE_EXPORT = 8;
    public static final int RESULT_DOC_FILE_NOT_FOUND = 9;

    /**
     * The 500 range sits apart from 0 to 9, and a check against RESULT_OK alone treats each of
     * these codes as a failure.
     */
    public static final int RESULT_ERROR_SERVICE = 500;
    public static final int RESULT_ERROR_NO_SPACE = 501;
    public static final int RESULT_ERROR_EXCEED = 502;
    public static final int RESULT_ERROR_NO_SDCARD = 503;
    public static final int RESULT_ERROR_FORMAT = 504;
    public static final int RESULT_ERROR_NOT_FOUND = 505;
    public static final int RESULT_SD_CARD_NOT_ENOUGH = 506;
    public static final int RESULT_DATA_COMPRESS_ERROR = 507;

    public static final int RESULT_NA = -1;
    public static final int RESULT_BIZ_ERROR = -2;
    public static final int RESULT_NETWORK_ERROR = -3;

    /**
     * Both codes mean success, so code that must accept them as success has to test for them
     * besides RESULT_OK.
     */
    public static final int RESULT_OK_NO_OPERATE = 100; //成功，但没有数据需要处理
    public static final int RESULT_OK_NO_DATA = 110; //服务器返回，没有可操作的数据

    //result
    public static final String KEY_RESULT = "result";
    /**
     * TaskAdapter writes flow, realFlow and message into every progress Bundle, while result and
     * errorMsg go only into the finish Bundle built by notifyFinish.
     */
    public static final String KEY_RESULT_FLOW = "flow";
    public static final String KEY_RESULT_REAL_FLOW = "realFlow";
    public static final String KEY_RESULT_MESSAGE = "message";
    public static final String KEY_RESULT_ERROR_MESSAGE = "errorMsg";
    /**
     * TaskAdapter never writes the count keys itself; a subclass can add them through
     * addOtherFinishParam.
     */
    public static final String KEY_RESULT_CLOUD_MERGE_COUNT = "countOfCloudMerge";
    public static final String KEY_RESULT_LOCAL_MERGE_COUNT = "countOfLocalMerge";
    public static final String KEY_RESULT_TOTAL_COUNT = "countOfTotal";
    public static final String KEY_RESULT_ADD_COUNT = "countOfAdd";
    public static final String KEY_RESULT_UPDATE_COUNT = "countOfUpdate";
    public static final String KEY_RESULT_DELETE_COUNT = "countOfDel";
    public static final String KEY_RESULT_FAILED_COUNT = "failedCount";
    public static final String KEY_RESULT_NOT_INSTALL_COUNT = "notInstall";
    public static final String KEY_RESULT_FAST_COUNT = "fastCount" ;
    public static final String KEY_RESULT_TIME_COST = "timeCost";
    public static final String KEY_RESULT_RESTORED_TIME = "restoredTime";

    /**
     * Returns one of the result codes above; TaskAdapter keeps the code from each request in its
     * result field, which getResult then returns.
     */
    public int start();
    public void cancel();
    public boolean isCancelled();
    public int getResult();

}

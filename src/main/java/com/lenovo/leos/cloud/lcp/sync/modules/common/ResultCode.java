/*
 * Declares the integer codes a Task reports through getResult: small app-level values (0 success,
 * -1 not run, -2 business error, 1 to 8 cancel and error kinds) alongside HTTP status values.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common;

/**
 * 定义请求结果响应码
 * @see {@link Task} 上执行 {@link Task#getResult()} 可获取执行结果
 * 
 */
public interface ResultCode {
	// 当客户端取消任务后，返回的Task  result
	public static final int RESULT_CANCEL = 1;
	// 当未携带accesstoken进行访问时，返回的Task result
	public static final int RESULT_ERROR_AUTHORIZATION = 4;
	// 已执行但有错误发生时，返回的Task result
	public static final int RESULT_ERROR = 2;
	// 网络错误时，返回的Task result
	public static final int RESULT_ERROR_NETWORK = 3;
	// 非网络业务错误时，返回的结果
	public static final int RESULT_ERROR_BIZ = -2;
	// 服务器错误时，返回的Task result
	public static final int RESULT_ERROR_SERVER = 5;
	// 未知host
	public static final int RESULT_ERROR_NETWORK_UNKNOWN_HOST = 6;
	// 设备存储空间已满
	public static final int RESULT_ERROR_DISK_FULL = 7;
	// 文件不存在
	public static final int RESULT_ERROR_FILE_NOT_FOUND = 8;
	// 未初始化 或 未执行时，返回的Task result
	public static final int RESULT_NA = -1;
	// 执行成功时，返回的Task result
	public static final int RESULT_OK = 0;

	/**
	 * Each HTTP code reuses the status number itself, so a response status can be compared
	 * directly with these constants, and all of them sit at 400 and above, apart from the small
	 * codes 1 to 8 and -2 to 0.
	 */
	public static final int RESULT_ERROR_HTTP_400 = 400;
	public static final int RESULT_ERROR_HTTP_401 = 401;
	public static final int RESULT_ERROR_HTTP_403 = 403;
	public static final int RESULT_ERROR_HTTP_404 = 404;
	public static final int RESULT_ERROR_HTTP_407 = 407;
	public static final int RESULT_ERROR_HTTP_500 = 500;
	public static final int RESULT_ERROR_HTTP_501 = 501;
	public static final int RESULT_ERROR_HTTP_502 = 502;
	public static final int RESULT_ERROR_HTTP_503 = 503;
	public static final int RESULT_ERROR_HTTP_504 = 504;
	public static final int RESULT_ERROR_HTTP_505 = 505;
	 
}

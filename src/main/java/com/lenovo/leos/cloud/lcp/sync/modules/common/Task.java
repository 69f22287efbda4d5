package com.lenovo.leos.cloud.lcp.sync.modules.common;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;

/**
 * 定义任务接口规范
 * <p>
 * 
 * 该类有几个静态变量，需要说明下。
 * {@link #KEY_PROGRESS_MESSAGE}是用来获取当前进度的复合型bundle字段（拼接型）；
 * {@link #KEY_PROGRESS_STATE}是用来获取当前的进度状态，其中默认的状态在最后有说明；
 * {@link #KEY_RESULT}是在进度结束时返回完成的结果；
 * <p>
 * <b>以下是联系人结果返回</b>
 * <li>{@link #KEY_RESULT_ADD}是联系人同步或恢复替换更新时：增加的联系人数</li>
 * <li>{@link #KEY_RESULT_DELETE} 是联系人合并恢复时：跳过恢复的联系人数</li>
 * <li>{@link #KEY_RESULT_NOT_INSTALL} 是联系人同步时：不可合并的联系人数</li>
 * <li>{@link #KEY_RESULT_REAL_FLOW}是联系人同步时：同步后下载的流量</li>
 * <li>{@link #KEY_RESULT_UPDATE} 是联系人同步或恢复更新合并时：更新的联系人数</li>
 * <p>
 * <b>增量请求</b><br>
 * 以上结果返回都是建立在真正执行了请求，如果该任务因为没有变化等原因再次请求而被跳过，则会返回如下码：<br>
 * {@link #RESULT_TASK_OK_NO_OPERATE} 该任务有增量，不需要操作<br>
 * {@link #RESULT_TASK_OK_NO_DATA} 该任务没有数据 <br>
 * 同时联系人会有如下码：<br>
 * {@link #RESULT_CONTACT_SYNC_EXT} 联系人重新同步 <br>
 * <p>
 * 以上参数在 {@link ProgressListener} 中会有回调信息，自行解读使用
 * 
 * 在普通的同步下，没有特殊动作的进度状态默认为：
 * <li>1到Integer.MAX_VALUE，表示开始到结束的进度状态</li>
 * <li>Integer.MAX_VALUE表示而该task任务结束</li>
 * </p>
 * <br>
 * 在最终的结果参数的通知时，大部分都有进度的信息统计，这里特殊的地方是针对联系人的合并恢复功能，需要进行针对性的处理，因为实际上返回的有可能是跳过更新的数据
 * <p>
 * 使用时，需要通过{@link #getResult()}进行判断结果（）和KEY_RESULT_DELETE对应的值<br>
 * <br>
 * 当结果为{@link ResultCode#RESULT_OK}时，如果有KEY_RESULT_DELETE的返回时情况为<li>
 * float(KEY_RESULT_DELETE)==0则完全成功
 * <li>float(KEY_RESULT_DELETE)>0则表示部分数据跳过成功
 * <p>
 * 其他情况表示错误在提醒之列
 * </p>
 * <p>
 * </p>
 * 
 */
public interface Task extends ResultCode {
	// 任务进度的要返回信息，如KEY_RESULT_ADD,KEY_PROGRESS_STATE等，在ProgressLister返回
	public static final String KEY_PROGRESS_MESSAGE = "progressmessage";
	// 开始进度
	public static final int PROGRESS_STATUS_START = 1;
	// 任务进度的状态
	public static final String KEY_PROGRESS_STATE = "progressstate";
	// 结束进度
	public static final int PROGRESS_STATUS_END = Integer.MAX_VALUE;
	/**
	 * These codes share the getResult value space with ResultCode, because Task extends it. 10,
	 * 100 and 110 must not collide with -2 to 8 or with the 400 to 505 HTTP codes.
	 */
	public static final int RESULT_CONTACT_SYNC_EXT = 10;
	/**
	 * 100 and 110 mean the task was skipped on a repeat request. The count keys below then
	 * describe no real work.
	 */
	public static final int RESULT_TASK_OK_NO_OPERATE = 100;
	public static final int RESULT_TASK_OK_NO_DATA = 110;
	// 结果返回在ProgressLister中
	public static final String KEY_RESULT = "result";
	// 增量条目
	public static final String KEY_RESULT_ADD = "countOfAdd";
	// 删除条目
	public static final String KEY_RESULT_DELETE = "countOfDel";
	// 不可更新的条目
	public static final String KEY_RESULT_NOT_INSTALL = "countOfNotInstall";
	// 更新条目
	public static final String KEY_RESULT_UPDATE = "countOfUpdate";
	// 上传或者是压缩流量
	public static final String KEY_RESULT_GZIP_FLOW = "gzip_flow";
	// 下载或解压到实际本地的流量
	public static final String KEY_RESULT_REAL_FLOW = "real_flow";
	/**
	 * Listeners look these keys up by their exact text, so changing a string breaks every reader.
	 */
	public static final String KEY_SYNC_CLOUD_NUMBER = "cloud_number";
	public static final String KEY_SYNC_LOCAL_NUMBER = "local_number";

	// 获取到该Task的id，通过 {@link TaskID} 可以确认 任务类型 {@link #getTaskId()}
	TaskID getTaskId();

	// 设置任务执行结果返回类型
	void setResult(int result);

	// 该方法获得执行结果的返回
	int getResult();

	// cancel 和 isCancelled 可保持 在执行异步任务时可以 处理 cancel 功能
	void cancel();

	// 判断任务是否已经取消，辅助 cancel
	boolean isCancelled();

	// 设置进度监听
	void setProgressListener(ProgressListener listener);

	// 设置问题反馈处理
	void setProblemResolver(ProblemResolver resolver);

	// 开始任务
	void start();

	// 获取同步相关参数
	Bundle getParams();
}

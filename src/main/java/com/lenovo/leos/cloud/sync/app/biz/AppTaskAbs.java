/*
 * Runs a list of backup or restore items in order and reports progress to listeners. start() walks
 * the argument list and checks that the server is reachable before handing each item to the
 * subclass's proccess. It keeps success, failure and traffic counters and sends start, end and
 * finish bundles through dispatch. cancel() sets a volatile flag that both the loop and the
 * network cancel listener read, and aborts the current HTTP request. dispatch calls listeners
 * directly on the main thread and otherwise passes the calls to ThreadUtil.runOnUiThread.
 */
package com.lenovo.leos.cloud.sync.app.biz;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.app.AsyncTaskExecuter;
import com.lenovo.leos.cloud.sync.app.utils.UI;
import com.lenovo.leos.cloud.sync.common.compnent.httpclient.HttpCancelException;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.client.methods.HttpRequestBase;

public abstract class AppTaskAbs<Param> implements ProgressableTask {
    /**
     * Selects which ProgressListener callback dispatch calls.
     */
    public static final int METHOD_ON_PROGRESS = 1;
    public static final int METHOD_ON_TRANSFER_PROGRESS = 2;
    public static final int METHOD_ON_FINISH = 3;

    /**
     * Keys of the per-item bundles sent from start().
     */
    public static final String KEY_ITEM_STATUS = "item_status";
    public static final String KEY_ITEM_ID = "item_id";
    public static final String KEY_ITEM_OPERATE = "item_operate";
    public static final String KEY_ITEM_RESULT = "item_result";
    public static final String KEY_ITEM_RESTORED_TIME = "item_restored_time";
    private Context mContext;
    private List<Param> mArgs;
    /**
     * A set, so adding the same listener twice registers it once.
     */
    private Set<ProgressListener> listeners = new HashSet<ProgressListener>();
    private int result = RESULT_OK;
    private int progressStatus;
    /** 任务是否已取消 **/
    private volatile boolean cancelled = false;
    /** "备份/恢复"成功个数 **/
    protected int successCount = 0;
    /** "备份/恢复"失败个数 **/
    protected int failedCount = 0;
    /** 当前执行中的个数 **/
    protected int currentCount = 0;
    /** 未安装的个数 **/
    protected int notInstallCount = 0;
    /** 产生的真实流量 **/
    private long realFlow = 0;
    /** 产生的流量 **/
    private long flow = 0;
    /**
     * 网络请求取消监听
     */
    protected BaseNetWorker.OnCancelListenner netCancelLister = new BaseNetWorker.OnCancelListenner() {
        // The last request handed over by setHttpRequest; cancel aborts only this one.
        private HttpRequestBase request = null;

        @Override
        public boolean isCanceled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            // Any exception from abort is printed and swallowed, so cancel always returns.
            try {
                if (request != null) {
                    request.abort();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void setHttpRequest(HttpRequestBase request) {
            this.request = request;
        }
    };

    public AppTaskAbs(Context context, List<Param> args) {
        this.mContext = context;
        this.mArgs = args;
    }

    /**
     * 获取任务的参数
     * 
     * @return
     */
    public List<Param> getArgs() {
        return mArgs;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setProgressListener(ProgressListener progressListener) {
        // Replaces all registered listeners with this one.
        listeners.clear();
        listeners.add(progressListener);
    }

    @Override
    public void addProgressListener(ProgressListener progressListener) {
        listeners.add(progressListener);
    }

    @Override
    public String getStatusDiscription(int progressStatus) {
        return "";
    }

    @Override
    public void cancel() {
        // The loop in start() checks the flag only before each item. The item in progress stops
        // only if its request is aborted or proccess checks isCancelled.
        cancelled = true;
        netCancelLister.cancel();
        // 1: 已取消
        result = RESULT_CANCEL;
    }

    @Override
    public int getProgressStatus() {
        return progressStatus;
    }

    @Override
    public int getResult() {
        return result;
    }

    protected void setProgressStatus(int progressStatus) {
        this.progressStatus = progressStatus;
    }

    /**
     * @param result
     *            任务结果码
     */
    protected void setResult(int result) {
        this.result = result;
    }

    protected final void dispatch(final int method, final int status) {
        // The default progress array is {-1, 0, 100}.
        dispatch(method, status, new int[] {
                -1, 0, 100
        });
    }

    protected final void dispatch(final int method, final int status, final int[] progressAndTotal) {
        dispatch(method, status, progressAndTotal, Bundle.EMPTY);
    }

    /**
     * 执行"备份/恢复"任务
     * 
     * @return
     */
    public int start() {
        // Taken once before the loop and reported as restoredTime in the finish bundle.
        long restoredTime = System.currentTimeMillis();
        dispatch(METHOD_ON_PROGRESS, 1);
        List<Param> args = getArgs();
        int resultTemp = RESULT_OK;
        // A cancel between items ends the loop before the next item starts.
        for (int i = 0; !cancelled && i < args.size(); i++) {
            currentCount = i + 1;
            Param param = args.get(i);
            String id = getItemId(param);

            Bundle b = buildBundle(//
                    KEY_ITEM_ID, id, //
                    KEY_ITEM_STATUS, "start", //
                    "countOfTotal", args.size(), //
                    "countOfAdd", successCount, //
                    "failedCount", failedCount //
                    );

            // Percent done before this item. With 4 items, i = 1 gives round(25.0) = 25 and the
            // last item gives 75, so the loop never reports 100; min caps the value anyway.
            int[] factor = new int[] {
                    Math.min(100, (int) Math.round((double) i / (double) args.size() * 100)),
                    0, 100
            };
            dispatch(METHOD_ON_PROGRESS, 1, factor, b);
            boolean success = false;
            try {
                // An unreachable server is treated like a network error and ends the batch.
                if (!Utility.isServerReachable(mContext, netCancelLister)) {
                    throw new IOException();
                }
                success = proccess(param, id, i);
                // Only successful items add their transfer size to flow; realFlow also needs
                // isRealFlow to be true.
                if (success) {
                    successCount++;
                    // 统计流量
                    long transferSize = getTransferSize(param);
                    flow += transferSize;
                    if (isRealFlow(param)) {
                        realFlow += transferSize;
                    }
                } else {
                    // A false result counts as a failure, but the loop goes on with the next item.
                    failedCount++;
                }
            } catch (HttpCancelException e) {
                // Cancellation stops the loop without counting a failure or changing resultTemp.
                // The final result shows RESULT_CANCEL only if the cancelled flag is set;
                // otherwise resultTemp is reported.
                break;
            } catch (STAuthorizationException e) {
                // The remaining exceptions count the current item as failed, remember a result
                // code and stop the batch. As a result, the end bundle for that item is not sent.
                failedCount++;
                resultTemp = RESULT_EXCEPTION_AUTHORIZATION;
                break;
            } catch (AsyncTaskExecuter.NoneEnoughException e) {
                failedCount++;
                resultTemp = RESULT_ERROR_NO_SPACE;
                break;
            } catch (IOException e) {
                failedCount++;
                resultTemp = RESULT_NETWORK_ERROR;
                break;
            } catch (Exception e) {
                failedCount++;
                // Any other exception is reported as -3.
                resultTemp = -3;
                break;
            }
            // The end bundle reuses the same factor array as the start bundle, so both report the
            // same percentage.
            b = buildBundle(//
                    KEY_ITEM_ID, id, //
                    KEY_ITEM_STATUS, "end", //
                    "countOfTotal", args.size(), //
                    "countOfAdd", successCount, //
                    "failedCount", failedCount, //
                    KEY_ITEM_OPERATE, getItemOperate(param), //
                    KEY_ITEM_RESULT, success //
                    );

            dispatch(METHOD_ON_PROGRESS, 1, factor, b);
        }

        // The finish bundle carries the real outcome; start() itself returns RESULT_OK in every
        // case.
        Bundle b = buildBundle(//
                "countOfTotal", args.size(), //
                "restoredTime", restoredTime, //
                "countOfAdd", successCount, //
                "failedCount", failedCount, //
                "flow", flow,//
                "notInstall", notInstallCount, //
                "realFlow", realFlow,//
                "result", cancelled ? RESULT_CANCEL : resultTemp);
        dispatch(METHOD_ON_FINISH, 2, new int[] {
                -1, 0, 100
        }, b);

        return RESULT_OK;
    }

    /**
     * 处理单个"备份/恢复"
     * 
     * @param param
     *            任务参数
     * @param itemId
     *            应用ID
     * @param index
     *            在"备份/恢复"列表中的位置
     * @return "备份/恢复"是否成功
     * @throws HttpCancelException
     * @throws AsyncTaskExecuter.NoneEnoughException
     * @throws STAuthorizationException
     * @throws IOException
     */
    public abstract boolean proccess(Param param, String itemId, int index)
            throws HttpCancelException, STAuthorizationException, AsyncTaskExecuter.NoneEnoughException,
            IOException;

    /**
     * 获取ID
     * 
     * @param param
     * @return
     */
    public abstract String getItemId(Param param);

    /**
     * 是否产生真实流量
     * 
     * @param param
     * @return
     */
    public abstract boolean isRealFlow(Param param);

    /**
     * 流量
     * 
     * @param param
     * @return
     */
    public abstract long getTransferSize(Param param);

    /**
     * 获取操作结果
     * 
     * @param param
     * @return
     */
    public abstract Object getItemOperate(Param param);

    protected final void dispatch(final int method, final int status, final int[] progressAndTotal,
            Bundle in) {
        // A null bundle becomes Bundle.EMPTY, so listeners never receive null.
        if (in == null) {
            in = Bundle.EMPTY;
        }
        final Bundle bundle = in;

        // On the main thread, listeners are called directly. From any other thread, the same loop
        // is handed to ThreadUtil.runOnUiThread, with the arguments captured as finals.
        if (UI.inMainThread()) {
            for (ProgressListener progressListener : listeners) {
                if (progressListener != null) {
                    try {
                        switch (method) {
                            case METHOD_ON_PROGRESS:
                                progressListener.onProgress(status, progressAndTotal, bundle);
                                break;
                            case METHOD_ON_TRANSFER_PROGRESS:
                                progressListener
                                        .onTransferProgress(status, progressAndTotal, bundle);
                                break;
                            case METHOD_ON_FINISH:
                                progressListener.onFinish(bundle);
                                break;
                        }
                    } catch (Exception e) {
                        // A throwing listener is logged and skipped, so the other listeners still
                        // get the call.
                        e.printStackTrace();
                    }
                }
            }
        } else {
            ThreadUtil.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    for (ProgressListener progressListener : listeners) {
                        if (progressListener != null) {
                            try {
                                switch (method) {
                                    case METHOD_ON_PROGRESS:
                                        progressListener.onProgress(status, progressAndTotal,
                                                bundle);
                                        break;
                                    case METHOD_ON_TRANSFER_PROGRESS:
                                        progressListener.onTransferProgress(status, progressAndTotal,
                                                bundle);
                                        break;
                                    case METHOD_ON_FINISH:
                                        progressListener.onFinish(bundle);
                                        break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * 构建一传值的key value参数数组。
     * 
     * @param in
     * @return Bundle
     */
    protected final Bundle buildBundle(Object... in) {
        Bundle bundle = null;
        // Arguments come as key, value pairs. Keys must be Strings, and an odd count makes in[i +
        // 1] throw ArrayIndexOutOfBoundsException. No arguments gives Bundle.EMPTY.
        if (in == null || in.length <= 0) {
            bundle = Bundle.EMPTY;
        } else {
            bundle = new Bundle();
            for (int i = 0; i < in.length; i += 2) {
                String key = (String) in[i];
                Object value = in[i + 1];
                put2Bundle(bundle, key, value);
            }
        }
        return bundle;
    }

    private void put2Bundle(Bundle bundle, String key, Object value) {
        // Boxed numbers, Boolean and String are tested before Serializable because they are
        // Serializable too and would otherwise be stored with putSerializable. A null or
        // non-serializable value is dropped without error.
        if (value instanceof Integer) {
            bundle.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            bundle.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            bundle.putFloat(key, (Float) value);
        } else if (value instanceof Double) {
            bundle.putDouble(key, (Double) value);
        } else if (value instanceof Boolean) {
            bundle.putBoolean(key, (Boolean) value);
        } else if (value instanceof String) {
            bundle.putString(key, (String) value);
        } else if (value instanceof Serializable) {
            bundle.putSerializable(key, (Serializable) value);
        }
    }
}

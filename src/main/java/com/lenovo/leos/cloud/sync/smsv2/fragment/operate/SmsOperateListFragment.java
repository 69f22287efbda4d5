package com.lenovo.leos.cloud.sync.smsv2.fragment.operate;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage.SmsManage;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage.SmsRestoreManageImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsChooseResult;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.exception.BadHttpCodeException;
import com.lenovo.leos.cloud.sync.common.exception.ResourceNotFoundException;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.ServiceException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.Networks;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.sms.dao.po.Sms;
import com.lenovo.leos.cloud.sync.smsv2.fragment.BaseFragment;
import com.lenovo.leos.cloud.sync.smsv2.helper.DelSmsObserver;
import com.lenovo.leos.cloud.sync.smsv2.helper.PhoneNum2NameObserver;
import com.lenovo.leos.cloud.sync.smsv2.view.DataUpdatedCallback;
import com.lenovo.leos.cloud.sync.smsv2.view.SmsListAdapter;
import com.lenovo.lps.cloud.sync.row.R;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the manage tabs for cloud SMS by time and by content share: the list of cloud messages,
 * its select-all and delete buttons, and the deletion of the chosen messages from the cloud.
 */
public abstract class SmsOperateListFragment extends BaseFragment implements View.OnClickListener {

    protected View root;
    protected SmsListAdapter listAdapter;
    private volatile int lastResult;
    private int smsCount;

    /** Shows the list once loaded: result 0 when the cloud answered. */
    protected abstract void showList(int result);

    /** The delete request for the chosen messages, or for all but the given ones. */
    protected abstract String buildDeleteRequest(SmsChooseResult chooseResult, JSONArray ids, boolean allBut)
            throws JSONException;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData();
    }

    @Override
    protected void initView() {
        listView = (ListView) root.findViewById(R.id.smslist);
        listView.setVisibility(View.GONE);
        backupButton = (Button) root.findViewById(R.id.backupButton);
        cancelButton = (Button) root.findViewById(R.id.cancelButton);
        backupButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        backupButton.setText(R.string.cancel);
        cancelButton.setText(R.string.app_selectall_button_text);
        DelSmsObserver.getInstance().addObservable(this);
    }

    @Override
    protected void initBlankLayout() {
        blankLayout = (RelativeLayout) root.findViewById(R.id.app_blank_tab);
        blankLayout.setVisibility(View.GONE);
        blankText = (TextView) blankLayout.findViewById(R.id.blank_info);
        smsBG = (ImageView) blankLayout.findViewById(R.id.blank_bg);
        smsBG.setImageResource(R.drawable.no_sms_bg);
    }

    @Override
    protected void initNetworkErrorLayout() {
    }

    @Override
    protected void initProgressLayout() {
        progressLayout = (RelativeLayout) root.findViewById(R.id.app_loading_tab);
        progressLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initOperationLayout() {
        operationLayout = (LinearLayout) root.findViewById(R.id.operation_layout);
        operationLayout.setVisibility(View.GONE);
    }

    /**
     * Loads the cloud messages of the last span of time (0 for all time, -1 for the important
     * ones first) on a thread of its own, then lists them, more rows coming near the end.
     */
    protected void loadList(final long span) {
        final SmsManage smsService = new SmsRestoreManageImpl(applicationContext, new HttpRequestMachine());
        PhoneNum2NameObserver.getInstance().addObservable(this);
        // The adapter is assigned on the UI thread; a result that arrives before that is
        // replayed then.
        lastResult = -1;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final SmsListAdapter adapter = new SmsListAdapter(context, span, dataUpdatedCallback, smsService);
                adapter.refreshData();
                ThreadUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listAdapter = adapter;
                        listView.setAdapter(adapter);
                        if (lastResult != -1) {
                            dataUpdatedCallback.dataUpdated(lastResult);
                        }
                        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                            @Override
                            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                            }

                            @Override
                            public void onScroll(AbsListView absListView, int first, int count, int total) {
                                // More rows near the end; the cached ones again far from it.
                                if (total - first - count < 3) {
                                    adapter.updateDataIfPossible();
                                } else if (first < total - 2000) {
                                    adapter.recoverCacheData();
                                }
                            }
                        });
                    }
                });
            }
        }).start();
    }

    protected DataUpdatedCallback dataUpdatedCallback = new DataUpdatedCallback() {
        @Override
        public void dataBegin() {
        }

        @Override
        public void dataUpdated(final int result) {
            lastResult = result;
            ThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listAdapter == null || !isAdded()) {
                        return;
                    }
                    progressLayout.setVisibility(View.GONE);
                    showList(result);
                    listAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onCountChanged(final int count) {
            ThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) {
                        return;
                    }
                    smsCount = count;
                    if (count != 0) {
                        backupButton.setText(getResources().getString(R.string.action_operate) + "(" + count + ")");
                        cancelButton.setText(R.string.select_none);
                    } else {
                        backupButton.setText(R.string.cancel);
                        cancelButton.setText(R.string.app_selectall_button_text);
                    }
                }
            });
        }
    };

    protected View.OnClickListener onNetButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.app_list_set:
                Networks.opentNetworkSettingActivity(getActivity());
                break;
            case R.id.app_list_refresh:
                initData();
                break;
            default:
                break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        if (v == backupButton) {
            // With a selection the button deletes it; with none it closes the screen.
            if (smsCount != 0) {
                startTask();
            } else {
                ReaperUtil.trackUserAction("smsOperateReturn", "smsBackupSelect");
                TaskHoldersManager.clearCurrentTask();
                context.finish();
            }
        } else if (v == cancelButton && listAdapter != null) {
            listAdapter.selectAll(smsCount == 0);
        }
    }

    /**
     * Asks for confirmation, then deletes the chosen messages from the cloud.
     */
    @Override
    protected void startTask() {
        batchDelete(new DeleteOnClickListener(new DelSmsTask(listAdapter.getChooseResult())));
    }

    @Override
    protected CharSequence getProgressDialogTitle() {
        return getText(R.string.operate_sms);
    }

    @Override
    protected int getTaskType() {
        return 4;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PhoneNum2NameObserver.getInstance().removeObservable(this);
        DelSmsObserver.getInstance().removeObservable(this);
    }

    @Override
    public void notifyChangeName() {
        final SmsListAdapter adapter = listAdapter;
        if (adapter != null) {
            ThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    private class DelSmsTask extends AsyncTask<Object, Object, String> {
        private final SmsChooseResult chooseResult;

        DelSmsTask(SmsChooseResult chooseResult) {
            this.chooseResult = chooseResult;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoadingDialog(R.string.deleting_cloud_data);
            operationLayout.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(Object... params) {
            Resources resources = context.getResources();
            HttpURIMaker maker = Utility.getSmsURIMaker(context, "pcs/v3/removesms");
            String msg;
            try {
                String response = BaseNetWorker.doPost(context, maker, buildRequestData());
                JSONObject respJson = new JSONObject(response);
                if (respJson.optInt("result") != 0) {
                    msg = resources.getString(R.string.photo_album_operate_delete_msg_failed);
                } else {
                    msg = resources.getString(R.string.document_delete_success, respJson.optInt("count"));
                    msg += resources.getString(R.string.item) + resources.getString(R.string.onekey_module_sms);
                }
            } catch (STAuthorizationException e) {
                msg = resources.getString(R.string.dialog_authorization_error_message);
            } catch (UserCancelException e) {
                msg = resources.getString(R.string.lenovouser_psauthen_error9);
            } catch (ServiceException | ResourceNotFoundException | BadHttpCodeException | JSONException e) {
                msg = resources.getString(R.string.unknown_exception);
            } catch (IOException e) {
                msg = resources.getString(R.string.net_not_connect);
            }
            new Thread(new Runnable() {
                public void run() {
                    DelSmsObserver.getInstance().notifyObservable(SmsOperateListFragment.this);
                    StatisticsInfoDataSource.getInstance(context).doLoadCloudSmsNumber();
                }
            }).start();
            return msg;
        }

        /**
         * With everything listed chosen, the messages left unchosen are named as rejected;
         * otherwise the chosen ones are named.
         */
        private String buildRequestData() throws JSONException {
            JSONArray ids = null;
            if (!chooseResult.getSmsList().isEmpty()) {
                ids = new JSONArray();
                for (Sms sms : chooseResult.getSmsList()) {
                    ids.put(sms.getId());
                }
            }
            return buildDeleteRequest(chooseResult, ids, chooseResult.isSelectedAll());
        }

        @Override
        protected void onPostExecute(String msg) {
            super.onPostExecute(msg);
            hideLoadingDialog();
            ToastUtil.showMessage(context, msg, Toast.LENGTH_LONG);
            initData();
        }
    }
}

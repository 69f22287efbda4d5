/*
 * Lists the operation log that OperateLogTools.getAll returns, through RenderSimpleAdapter. The
 * adapter colors each row's status and picks which detail rows to show from the record's status
 * text and cancel flag. The clear button asks for confirmation, then deletes every log entry,
 * empties the adapter's list and hides itself; a second dialog reports success, which finishes the
 * screen, or failure. Back and clear clicks are tracked with ReaperUtil.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.common.activity.reaper.SyncReaperActivity;
import com.lenovo.leos.cloud.sync.common.compnent.v3.ListTopBar;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.OperateLogTools;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.view.ConfirmDialog;
import com.lenovo.lps.cloud.sync.row.R;

import java.util.List;
import java.util.Map;

public class QueryLogActivity extends SyncReaperActivity {
	public static final String TAG = "QueryLogActivity";
	private Button clearButton;
	/**
	 * Map keys of each log record, paired by index with toMapping; the first key fills time_text
	 * and the fourth fills operate_text, so both arrays must keep the same order and length.
	 */
	private static final String[] fromMapping = { "时间", "状态", "流量", "操作" };

	private static final int[] toMapping = { R.id.time_text, R.id.status_text,
			R.id.flux_text, R.id.operate_text };

	private RenderSimpleAdapter adapter;

	private ListTopBar _mainTopBar;

	private void initMainTopBar() {
		_mainTopBar = (ListTopBar) findViewById(R.id.top_bar);
		_mainTopBar.initInflater();
		_mainTopBar.setTitle(R.string.setting_log);
		_mainTopBar.setBackCallOnClick(new ListTopBar.BackCallOnClickTopView() {
			@Override
			public void onClickRightHideBtn(View view, boolean on) {
			}

			@Override
			public void onClickLeftBtn(View view) {
				QueryLogActivity.this.finish();
				// finish() does not return early, so the tracking call still runs after it.
				ReaperUtil.trackUserAction("setOperateLogReturn", "setOperateLog");
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.settingv3_query_usr_log);
        super.setActivityName("setOperateLog");
		initMainTopBar();
		// The adapter keeps the very list getDataSource returns, so clearData empties that same
		// list.
		adapter = new RenderSimpleAdapter(this, getDataSource(), R.layout.log_item,
				fromMapping, toMapping);

		ListView view = (ListView) super.findViewById(android.R.id.list);
		view.setAdapter(adapter);

		registerClearButtonListener();
	}

	private void registerClearButtonListener() {
		clearButton = (Button) super.findViewById(R.id.clear_btn);
		final ConfirmDialog confirmDialog = new ConfirmDialog(this);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogUtil.showTipDialog(
						QueryLogActivity.this,
						getString(R.string.setting_dialog_title),
						Html.fromHtml("<font color=\"#767c7e\">"
								+ getString(R.string.log_clear_alert)
								+ "</font>"),
						getString(R.string.log_clear_yes),
						getString(R.string.log_clear_no),
						true,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// On confirm, storage is cleared first, which opens the result
								// dialog, then the shown rows are removed and the clear button is
								// hidden.
								if (DialogInterface.BUTTON_POSITIVE == which) {
									clearAllLog();
									if (adapter != null) {
										adapter.clearData();
									}
									clearButton.setVisibility(View.GONE);
								} else if (DialogInterface.BUTTON_NEGATIVE == which) {
									confirmDialog.dismiss();
								}
							}
						});
            // Tracked on each click of clear, before the user answers the dialog.
            ReaperUtil.trackUserAction("setOperateLogClear", "setOperateLog");
			}
		});

	}

	private void clearAllLog() {
		// A positive deleted count opens a success dialog whose button finishes the screen; a
		// count of zero, as with an empty log, opens the failure dialog instead.
		if (OperateLogTools.deleteAll(this) > 0) {
			OperateLogTools.deleteAll(this);
			DialogUtil.showTipDialog(
					QueryLogActivity.this,
					getString(R.string.setting_dialog_title),
					Html.fromHtml("<font color=\"#767c7e\">"
							+ getString(R.string.log_message_success)
							+ "</font>"),
					getString(R.string.exit_dialog_confirm),
					null,
					true,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Log.i(QueryLogActivity.class.getSimpleName(),
									"clear log success!");
							QueryLogActivity.this.finish();
						}
					});
		} else {
			DialogUtil
					.showTipDialog(
							QueryLogActivity.this,
							getString(R.string.setting_dialog_title),
							getString(R.string.log_message_fail),
							getString(R.string.exit_dialog_confirm),
							null,
							true,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The failure dialog only closes, and the screen stays open.
									DialogUtil.dismissDialog();
								}
							});
		}
	}

	private List<Map<String, ?>> getDataSource() {
		return OperateLogTools.getAll(this);
	}

	public class RenderSimpleAdapter extends SimpleAdapter {
		/**
		 * Same list that was passed to super, so clearing it here and notifying also empties the
		 * rows SimpleAdapter draws.
		 */
		List<? extends Map<String, ?>> dataSource = null;
		private Context mContext;

		public RenderSimpleAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
			mContext = context;
			dataSource = data;
		}

		public void clearData() {
			dataSource.clear();
			this.notifyDataSetChanged();//重新加载ListView
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);

			// The status flag is read through toString and Boolean.valueOf, so only "true" in any
			// letter case counts as success; anything else colors the status red.
			Map<String, ?> map = dataSource.get(position);
			boolean flag = Boolean.valueOf(map.get("状态标识").toString());

			TextView statusView = (TextView) view.findViewById(R.id.status_text);

			if (!flag) {
				statusView.setTextColor(Color.RED);
			} else {
				statusView.setTextColor(getBaseContext().getResources()
						.getColor(R.color.setting_log_green));
			}

            // 默认显示流量和操作
            View fluxLayout = view.findViewById(R.id.flux_layout);
            View operationLayout = view.findViewById(R.id.operation_item_layout);
            View localLayout = view.findViewById(R.id.local_layout);
            View cloudLayout = view.findViewById(R.id.cloud_layout);
            // Visibility is reset on every call because convertView may be a recycled row that
            // still has the previous record's layout choices.
            fluxLayout.setVisibility(View.VISIBLE);
            operationLayout.setVisibility(View.VISIBLE);
            localLayout.setVisibility(View.GONE);
            cloudLayout.setVisibility(View.GONE);

            // 默认隐藏sd卡路径和label
            View sdcardLayout = view.findViewById(R.id.sdcard_path_layout);
            TextView sdcardLabel = (TextView) view
                    .findViewById(R.id.sdcard_path_label);
            TextView sdcardText = (TextView) view
                    .findViewById(R.id.sdcard_path_text);
            // Rows start with the SD-card path hidden; only SD-card backup records show it.
            sdcardLayout.setVisibility(View.GONE);
            sdcardLabel.setVisibility(View.GONE);
            sdcardText.setVisibility(View.GONE);

            // 获取状态
			String desc = (String) map.get("状态");
            // 通讯录记录需要分别显示本地和云端的条数
            if (!TextUtils.isEmpty(desc) && desc.indexOf("通讯录") >= 0) {
                // For contact records the operation text is split on semicolons, and each segment
                // is searched for the local-contact and cloud-contact label strings. A match sets
                // the text starting six characters past it and shows that section.
                String operate = (String) map.get("操作");
                // 成功加入回收站X条;...    本地共:1691条，新增:1688条，更新:0条;...    云端共:1693条，新增:1406条，更新:482条
                String[] allCount = operate.split(";");
                if (allCount.length > 0) {
                    TextView localText = (TextView) view.findViewById(R.id.local_text);
                    TextView cloudText = (TextView) view.findViewById(R.id.cloud_text);
                    for (String countInfo : allCount) {
                        int local = countInfo.indexOf(mContext
                                .getString(R.string.sync_finish_box_title_local) + mContext
                                .getString(R.string.tip_contact));
                        int cloud = countInfo.indexOf(mContext
                                .getString(R.string.sync_finish_box_title_cloud) + mContext
                                .getString(R.string.tip_contact));
                        if (local >= 0) {
                            localText.setText(countInfo.substring(local + 6));
                            localLayout.setVisibility(View.VISIBLE);
                        }
                        if (cloud >= 0) {
                            cloudText.setText(countInfo.substring(cloud + 6));
                            cloudLayout.setVisibility(View.VISIBLE);
                        }
                        // split always returns at least one element, so contact records always end
                        // up with the operation row hidden.
                        operationLayout.setVisibility(View.GONE);
                    }
                }
            } else if (!TextUtils.isEmpty(desc) && desc.indexOf("SD") >= 0) {
                // 按SD卡关键字和备份字样区分SD卡备份记录
                if (desc.indexOf("SD") >= 0 && (desc.contains("备份")||desc.contains("備份")||desc.contains("Backup"))) {
                    String showText = mContext.getString(R.string.sdcard_path);
                    sdcardText.setText(showText);

                    sdcardLayout.setVisibility(View.VISIBLE);
                    sdcardLabel.setVisibility(View.VISIBLE);
                    sdcardText.setVisibility(View.VISIBLE);
                    // SD卡备份不显示流量
                    fluxLayout.setVisibility(View.GONE);
                }
            }

			// 已取消的记录隐藏流量和操作
			boolean isCanceled = (Boolean) map.get("是否取消");
			// Canceled records hide the parents of flux_text and operate_text, but only for
			// sections still visible after the choices above.
			int visiable = isCanceled ? View.GONE : View.VISIBLE;

			if (fluxLayout.getVisibility() == View.VISIBLE) {
				findParentAndSetVisiable(view, R.id.flux_text, visiable);
			}

			if (operationLayout.getVisibility() == View.VISIBLE) {
				findParentAndSetVisiable(view, R.id.operate_text, visiable);
			}

			return view;
		}

		/**
		 * Hides or shows the direct parent of the found child, not the child itself; a missing
		 * child or parent leaves the row unchanged.
		 */
		void findParentAndSetVisiable(View view, int childId, int visible) {
			View child = view.findViewById(childId);
			if (child != null && child.getParent() != null) {
				View parent = (View) child.getParent();
				parent.setVisibility(visible);
			}
		}

	}
}

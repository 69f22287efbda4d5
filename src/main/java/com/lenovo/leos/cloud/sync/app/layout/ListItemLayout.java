/*
 * Binds one ListItem to an inflated row. onFinishInflate looks up the child widgets, prepare loads
 * the status strings and the install listener, and update picks the visible widgets from the
 * item's UI mode before filling in text, progress and icon. The row tags itself with its item, so
 * the static helpers can find the row that shows a given item inside a list and refresh it in
 * place. Refreshes run only on the main thread.
 */
package com.lenovo.leos.cloud.sync.app.layout;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.app.NewIconCache;
import com.lenovo.leos.cloud.sync.app.adapter.GroupListAdapter;
import com.lenovo.leos.cloud.sync.app.content.CloudAppInfo;
import com.lenovo.leos.cloud.sync.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.app.content.OperateStatus;
import com.lenovo.leos.cloud.sync.app.content.SelectableAppInfo;
import com.lenovo.leos.cloud.sync.app.utils.AppLayoutUtils;
import com.lenovo.leos.cloud.sync.app.utils.UI;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.leos.cloud.sync.common.view.AnimationProgressBar;
import com.lenovo.lps.cloud.sync.row.R;

public class ListItemLayout extends LinearLayout implements Updatable<ListItem> {

	private static final String TAG = "ListItemLayout";

	/**
	 * These are the layout modes stored on each item through setUiMode, and update throws for any
	 * other value.
	 */
	public static final int MODE_VERSION_STATE = 0;

	public static final int MODE_VERSION_CHECKBOX = 1;

	public static final int MODE_VERSION_BUTTON = 2;

	public static final int MODE_VERSION_ONLY = 3;

	public static final int MODE_BACKUP = 4;
	
	public static final int MODE_PROGRESS_STATE = 10;

	/**
	 * Indexed by OperateStatus.value to label the status text; prepare fills it and must run
	 * before any update.
	 */
	private String stateTexts[];

	private Context mContext;

	public ImageView icon;

	private TextView name;

	private TextView version;

	public ImageView checkbox;

	private TextView dataSizeTextView;
	
	private TextView status;

	private TextView progressLable;
	
	private AnimationProgressBar progress;
	
	private View progressDiv; 

	private TextView button;

	private InstallListener mInstallListener;

	public Animation dropAnimation;

	public ListItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
	}

	public ListItemLayout(Context context) {
		super(context);
		this.mContext = context;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		this.name = (TextView) this.findViewById(R.id.backup_list_item_name);
		this.version = (TextView) this.findViewById(R.id.backup_list_item_version);
		this.icon = (ImageView) this.findViewById(R.id.backup_list_item_icon);
		this.checkbox = (ImageView) this.findViewById(R.id.backup_list_item_checkbox);
		this.progress = (AnimationProgressBar) this.findViewById(R.id.backup_list_item_progress);
		this.progressLable = (TextView) this.findViewById(R.id.backup_list_item_progress_lable);
		this.progressDiv = this.findViewById(R.id.backup_list_item_progress_div);
		this.status = (TextView) this.findViewById(R.id.backup_list_item_status);
		this.button = (TextView) this.findViewById(R.id.backup_list_item_button);
		this.dataSizeTextView = (TextView) this.findViewById(R.id.backup_data_size);
		dropAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.drop_app_anim);
	}

	@Override
	public void prepare(int stateTextTab, InstallListener listener) {
		this.stateTexts = getResources().getStringArray(stateTextTab);
		if (listener != null) {
			this.mInstallListener = listener;
		}
	}

	@Override
	public void update(final ListItem data) {
		update(data, null);
	}

	@Override
	public void update(final ListItem data, Handler handler) {
		UI.forceMainThread();
		// Every optional widget is reset to hidden first, because rows are reused and the previous
		// item's mode may have shown others.
		icon.setVisibility(View.VISIBLE);
		name.setVisibility(View.VISIBLE);
		this.version.setVisibility(View.GONE);
		this.progressDiv.setVisibility(View.GONE);
		this.status.setVisibility(View.GONE);
		this.button.setVisibility(View.GONE);
		this.dataSizeTextView.setVisibility(View.GONE);
		checkbox.setVisibility(View.GONE);
		checkbox.setEnabled(true);
		
		// The mode chooses which widgets appear, and updateUI below checks these visibilities, so
		// this switch must run before it.
		switch (data.uiMode()) {
		case MODE_VERSION_STATE:
			this.version.setVisibility(View.VISIBLE);
			this.status.setVisibility(View.VISIBLE);
			break;
		case MODE_VERSION_CHECKBOX:
			this.version.setVisibility(View.VISIBLE);
			this.checkbox.setVisibility(View.VISIBLE);
			break;
		case MODE_VERSION_BUTTON:
			this.version.setVisibility(View.VISIBLE);
			this.button.setVisibility(View.VISIBLE);
			// The listener captures this item, so a reused row gets a fresh listener on each bind
			// and reports the item it now shows.
			this.button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mInstallListener != null) {
						mInstallListener.onInstall(ListItemLayout.this, data, v);
					}
				}
			});
			break;
		case MODE_PROGRESS_STATE:
			// While the operation runs, the progress block replaces the version line; otherwise
			// the version shows.
			if (data.getOperateStatus() == OperateStatus.DOING) {
				this.progressDiv.setVisibility(View.VISIBLE);
			} else {
				this.version.setVisibility(View.VISIBLE);
			}
			this.status.setVisibility(View.VISIBLE);
			break;
		case MODE_VERSION_ONLY:
			// The checkbox shows the selection state but is disabled.
			checkbox.setEnabled(false);
			this.checkbox.setVisibility(View.VISIBLE);
			this.version.setVisibility(View.VISIBLE);
			break;
		case MODE_BACKUP:
			this.version.setVisibility(View.VISIBLE);
			this.button.setVisibility(View.GONE);
			this.checkbox.setVisibility(View.GONE);
			this.status.setVisibility(View.VISIBLE);
			break;
		default:
			throw new IllegalStateException("Error layout mode: " + data.uiMode());
		}

		updateUI(data);
		updateProgress(data);
		updateIcon(data, handler);
		// Tagging the row with its item lets findView and findAndUpdate locate it through
		// findViewWithTag.
		this.setTag(data);
	}

	private void updateIcon(final ListItem item, Handler handler) {
		// Cloud items carry their own drawable or a URL to fetch it. Any other item is cast to
		// LocalAppInfo and loads its own icon, so bound items must be one of these two types.
		if (item instanceof CloudAppInfo) {
			CloudAppInfo ap = (CloudAppInfo) item;
			Drawable img = ap.getIcon();
			if (img == null) {
				if (!TextUtils.isEmpty(ap.getIconUrl())) {
					// Without a handler no download starts, and the default icon stays until a
					// later bind passes one.
					if(handler != null){
						NewIconCache.asyncLoad(item, this.getContext(), handler);	
					}
				}
				icon.setImageResource(R.drawable.default_app_icon);
			} else {
				Drawable drawable = icon.getDrawable();
				// The image is replaced only when it differs, so rebinding the same drawable does
				// not set it again.
				if (drawable == null || !drawable.equals(img)) {
					icon.setImageDrawable(img);
				}
			}
		} else {
			LocalAppInfo ap = (LocalAppInfo) item;
			ap.loadIcon(icon, mContext);
		}
	}

	private void updateUI(ListItem data) {
		// The cast requires every bound item to be a SelectableAppInfo.
		SelectableAppInfo app = (SelectableAppInfo) data;
		if (checkbox.getVisibility() == View.VISIBLE) {
			if (data.isSelected()) {
				checkbox.setImageResource(R.drawable.check_box_c);
			} else {
				checkbox.setImageResource(R.drawable.check_box_uc);
			}
		}

		name.setText(app.getName());

		if (version.getVisibility() == View.VISIBLE) {
			String displayString = "";
			// A data backup time takes precedence; otherwise the version and size line is built
			// once and cached on the item in versionAndSize.
			if (app.getDataBackupTime() != null) {
				displayString = getResources().getString(
						R.string.last_backup_time, app.getDataBackupTime());
			} else {
				if (app.versionAndSize == null) {
					String appSize = Devices.toLargeUnit(app.getSize());
					displayString = getResources().getString(
							R.string.app_meta_info,
							app.getAppVersion(), appSize);
					app.versionAndSize = displayString;
				} else {
					displayString = app.versionAndSize;
				}
			}

			version.setText(displayString);
		}
		// The data size line appears only for a non-zero size, and update hid it earlier, so a
		// size of zero leaves it hidden.
		if (app.getAppDataSize() != null
				&& app.getAppDataSize() != 0L) {
			this.dataSizeTextView.setVisibility(View.VISIBLE);
			this.dataSizeTextView.setText(this.getContext().getString(
					R.string.app_data_size_text,
					getDisplayStringBySpace(app.getAppDataSize())));
		}

		status.setText(stateTexts[data.getOperateStatus().value]);
		if (button.getVisibility() == View.VISIBLE) {
			// DONE shows the install label, and any other status shows the update label.
			if (data.getOperateStatus() == OperateStatus.DONE) {
				button.setText(R.string.app_operate_btn_install_text);
			} else {
				button.setText(R.string.app_update_text);
			}
		}
	}

	/**
	 * Formats a byte count as whole KB below 1024 KB, otherwise as MB or GB to two places, and
	 * anything under 1 KB shows as 1KB. For example, 500 bytes is 0.49 KB, raised to 1, giving
	 * "1KB"; 3145728 bytes is 3072 KB, which is 3.00 MB, giving "3.00MB".
	 */
	private String getDisplayStringBySpace(long space) {
		String display;
		double temp = space / 1024.0;
		if (temp < 1024.00) {
			if (temp < 1.00) {
				temp = 1.00;
			}
			display = String.format("%.0fKB", temp);
		} else {
			temp = temp / 1024.0;
			if (temp < 1024.00) {
				display = String.format("%.2fMB", temp);
			} else {
				display = String.format("%.2fGB", temp / 1024.0);
			}
		}
		return display;
	}

	public void updateProgress(ListItem data) {
		UI.forceMainThread();
		// setMax is skipped when the value is unchanged, so only a new maximum is pushed to the
		// bar.
		if(progress.getMax() != data.max){
			progress.setMax(data.max);
		}
		progress.setProgress(data.progress);
		// Rounded from the float ratio: progress 37 of max 200 gives 0.185 times 100, which is
		// 18.5, shown as "19%".
		int persent = (int) Math.round(((float) data.progress / data.max) * 100);
		progressLable.setText(String.valueOf(persent + "%"));
	}

	public static ListItemLayout findView(View view, ListItem data) {
		// Returns the descendant whose tag equals this item, or null when there is none or it is
		// not a ListItemLayout.
		Object layout = view.findViewWithTag(data);
		if (layout != null && layout instanceof ListItemLayout) {
			layout = (ListItemLayout) layout;
		} else {
			layout = null;
		}
		return (ListItemLayout) layout;
	}
	
	public static void findAndUpdateProgress(final ListView list, final String pn,
			final int progress, final int max) {
		if (list != null) {
			try {
				ListAdapter adapter = list.getAdapter();
				// Only a GroupListAdapter can map a package name to its item, and other adapters
				// are ignored; any exception during the lookup or refresh is printed and dropped.
				if (adapter instanceof GroupListAdapter) {
					GroupListAdapter gla = (GroupListAdapter) adapter;
					ListItem data = gla.getItemByPn(pn);
					// The item is marked DOING with the new counts before its row rebinds, so a
					// MODE_PROGRESS_STATE row shows the progress block.
					AppLayoutUtils.setProgressing(data, OperateStatus.DOING, progress, max);
					findAndUpdate(list, data);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void findAndUpdate(final View view, final ListItem data) {
		Object layout = null;
		try {
			layout = view.findViewWithTag(data);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		if (layout != null && layout instanceof ListItemLayout) {
			ListItemLayout v = (ListItemLayout) layout;
			// Off the main thread, the refresh is logged and skipped rather than touching the
			// view.
			if (UI.inMainThread()) {
				v.update(data);
			} else {
				Log.d(TAG, "Not in UI thread! abandon to update, "
						+ Thread.currentThread().getName());
			}
		}
	}

	public void startDropAnimation() {
		startAnimation(dropAnimation);
	}
}

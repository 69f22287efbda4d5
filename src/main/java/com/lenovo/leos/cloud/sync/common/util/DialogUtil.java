package com.lenovo.leos.cloud.sync.common.util;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.common.view.AutoSyncSettingDialog;
import com.lenovo.leos.cloud.sync.common.view.AutoUpdateDialog;
import com.lenovo.leos.cloud.sync.common.view.CustomDialog;
import com.lenovo.leos.cloud.sync.common.view.CustomProgressBarDialog;
import com.lenovo.leos.cloud.sync.common.view.RadioGroupDialog;
import com.lenovo.leos.cloud.sync.common.view.v3.SDcardMulitProgressDialog;
import com.lenovo.leos.cloud.sync.share.view.ShareDialog;
import com.lenovo.lps.cloud.sync.row.R;

import java.lang.ref.SoftReference;

public final class DialogUtil {
	/**
	 * Passed where a drawable or colour resource id is expected but none is chosen. How -1 is
	 * treated is up to the dialog classes that receive it.
	 */
	private final static int NULL_SRC = -1;

	/**
	 * The one dialog this class can reach. It is null before any dialog is registered and after
	 * dismissDialog; get() may also return null once the referent is cleared.
	 */
	private static SoftReference<CustomDialog> mCustomDialogRef;

	/**
	 * Returns null either when nothing was registered or when the soft reference has been cleared,
	 * so every caller must null-check.
	 */
	public static CustomDialog getCustomDialog() {
		CustomDialog dialog = null;
		if (mCustomDialogRef != null) {
			dialog = mCustomDialogRef.get();
		}
		return dialog;
	}

	/**
	 * Does nothing when no dialog is reachable. Otherwise it dismisses the dialog, ignores an
	 * IllegalArgumentException from dismiss, and always clears the reference in finally, so
	 * isDialogNull reports true afterwards.
	 */
	public static void dismissDialog() {
		CustomDialog dialog = getCustomDialog();
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (IllegalArgumentException e) {
			} finally {
				mCustomDialogRef = null;
			}
		}
	}

	/**
	 * Dismissing first ensures the old dialog is closed before the reference is overwritten, since
	 * an overwritten dialog could no longer be reached.
	 */
	private static CustomDialog createCustomDialog(Context mContext, boolean cancelable,
			DialogInterface.OnCancelListener mCancelListener) {
		dismissDialog();
		CustomDialog dialog = new CustomDialog(mContext, cancelable, mCancelListener);
		mCustomDialogRef = new SoftReference<CustomDialog>(dialog);
		return dialog;
	}

	/**
	 * Silently ignored when no dialog is tracked; whitch is passed through unchanged to
	 * CustomDialog.setButtonEnable.
	 */
	public static void setButtonEnabled(boolean enabled, int whitch) {
		CustomDialog dialog = getCustomDialog();
		if (dialog != null) {
			dialog.setButtonEnable(enabled, whitch);
		}
	}

	/**
	 * A dialog the user already closed still counts as non-null until dismissDialog clears the
	 * reference or the referent is cleared.
	 */
	public static boolean isDialogNull() {
		boolean isNull = true;
		CustomDialog dialog = getCustomDialog();
		if (dialog != null) {
			isNull = false;
		}
		return isNull;
	}

	public static boolean isDialogShowing() {
		CustomDialog dialog = getCustomDialog();
		return dialog != null && dialog.isShowing();
	}

	public static void setDialogTitle(String title) {
		CustomDialog dialog = getCustomDialog();
		if (dialog != null) {
			dialog.updateTitle(title);
		}
	}

	/**
	 * Affects only the tracked dialog; a no-op if none is reachable.
	 */
	public static void setDialogCanCancle(boolean cancle) {
		CustomDialog dialog = getCustomDialog();
		if (dialog != null) {
			dialog.setCancelable(cancle);
		}
	}

	/**
	 * Warning style: the negative button gets the blue background and white text, and the dialog
	 * is not cancelable. Without a cancel listener, no cancel callback is fired.
	 */
	public static void showWaringDialog(Context mContext, CharSequence title, CharSequence content, CharSequence buttonPositive,
			CharSequence buttonNegative, DialogInterface.OnClickListener mOnClickListener, boolean isCancleOutSide) {
		showCommonDialog(mContext, title, content, buttonPositive, buttonNegative,
				R.drawable.btn_bg_blue_selector, R.color.btn_white_selector, isCancleOutSide, mOnClickListener, null, null, false);
	}

	public static void showWaringDialog(Context mContext, CharSequence title, CharSequence content, CharSequence buttonPositive,
			CharSequence buttonNegative, DialogInterface.OnClickListener mOnClickListener,
			DialogInterface.OnCancelListener onCancelListener, boolean isCancleOutSide) {
		showCommonDialog(mContext, title, content, buttonPositive, buttonNegative,
				R.drawable.btn_bg_blue_selector, R.color.btn_white_selector, isCancleOutSide, mOnClickListener, onCancelListener, null,
				false);
	}

	/**
	 * Tip style, the reverse of the warning dialog: the positive button is styled blue, the
	 * negative passes NULL_SRC for both ids, and the dialog is cancelable.
	 */
	public static void showTipDialog(Context mContext, CharSequence title, CharSequence content, CharSequence buttonPositive,
			CharSequence buttonNegative, boolean isCancleOutSide, DialogInterface.OnClickListener mOnClickListener) {
		showCommonDialog(mContext, title, content, buttonPositive, R.drawable.btn_bg_blue_selector,
				R.color.btn_white_selector, buttonNegative, NULL_SRC, NULL_SRC, isCancleOutSide, mOnClickListener, null, null, true);
	}

	/**
	 * Each null title, content or button argument is skipped rather than set. Both buttons share
	 * mOnClickListener, whose which argument tells them apart. Only the negative button takes
	 * custom resource ids here.
	 */
	public static void showCommonDialog(Context mContext, CharSequence title, CharSequence content, CharSequence buttonPositive,
			CharSequence buttonNegative, int negative_resID, int negative_txtColorID, boolean isCancleOutSide,
			DialogInterface.OnClickListener mOnClickListener, DialogInterface.OnCancelListener mOnCancelListener,
			DialogInterface.OnDismissListener mOnDismissListener, boolean cancelable) {
		CustomDialog dialog = createCustomDialog(mContext, cancelable, mOnCancelListener);
		if (mOnDismissListener != null) {
			dialog.setOnDismissListener(mOnDismissListener);
		}
		dialog.setCancelDialogOnTouchOutside(isCancleOutSide);
		if (title != null) {
			dialog.setTitle(title);
		}
		if (content != null) {
			dialog.setMessage(content);
		}
		if (buttonPositive != null) {
			dialog.setPositiveButton(buttonPositive, mOnClickListener);
		}
		if (buttonNegative != null) {
			dialog.setNegativeButton(buttonNegative, mOnClickListener, negative_resID, negative_txtColorID);
		}
		// show() can throw when the context's window is not the current screen; dismissDialog then
		// drops the half-built dialog from the reference.
		try {
			dialog.show();
		} catch (Exception e) {
			// 对话框window非本界面不弹出对话框
			dismissDialog();
		}
	}

	/**
	 * Same flow as the other overload, except the positive button also receives its own background
	 * and text-colour ids.
	 */
	public static void showCommonDialog(Context mContext, CharSequence title, CharSequence content, CharSequence buttonPositive,
			int positive_resID, int positive_txtColorID, CharSequence buttonNegative, int negative_resID, int negative_txtColorID,
			boolean isCancleOutSide, DialogInterface.OnClickListener mOnClickListener,
			DialogInterface.OnCancelListener mOnCancelListener, DialogInterface.OnDismissListener mOnDismissListener, boolean cancelable) {
		CustomDialog dialog = createCustomDialog(mContext, cancelable, mOnCancelListener);
		if (mOnDismissListener != null) {
			dialog.setOnDismissListener(mOnDismissListener);
		}
		dialog.setCancelDialogOnTouchOutside(isCancleOutSide);
		if (title != null) {
			dialog.setTitle(title);
		}
		if (content != null) {
			dialog.setMessage(content);
		}
		if (buttonPositive != null) {
			dialog.setPositiveButton(buttonPositive, mOnClickListener, positive_resID, positive_txtColorID);
		}
		if (buttonNegative != null) {
			dialog.setNegativeButton(buttonNegative, mOnClickListener, negative_resID, negative_txtColorID);
		}
		try {
			dialog.show();
		} catch (Exception e) {
			// 对话框window非本界面不弹出对话框
			dismissDialog();
		}
	}

	/**
	 * Built directly rather than through createCustomDialog, because CustomProgressBarDialog takes
	 * only a context. It is registered by hand the same way so that setProgressBarProgress and
	 * setProgressBarMessage can find it.
	 */
	public static void showProgressBarDialog(Context mContext, String title, String message, String buttonPositive,
			String buttonNegative, DialogInterface.OnClickListener mOnClickListener, DialogInterface.OnCancelListener mCancelListener,
			boolean cancelable, int progress) {
		dismissDialog();
		CustomProgressBarDialog dialog = new CustomProgressBarDialog(mContext);
		mCustomDialogRef = new SoftReference<CustomDialog>(dialog);
		// A cancel listener keeps the back key working, as it is the only way to cancel then.
		dialog.setCancelable(cancelable || mCancelListener != null);
		dialog.setTitle(title);
		dialog.setMessage(message);
		if (buttonPositive != null) {
			dialog.setPositiveButton(buttonPositive, mOnClickListener);
		}
		if (buttonNegative != null) {
			dialog.setNegativeButton(buttonNegative, mOnClickListener, NULL_SRC, NULL_SRC);
		}
		dialog.setProgress(progress);
		dialog.setCustomDismissAction(true);// 不立即dismiss，此之外，也不再对外调用
		// Set after construction because the constructor has no listener parameter. A null
		// listener leaves the default in place.
		if (mCancelListener != null) {
			dialog.setOnCancelListener(mCancelListener);
		}
		// Only BadTokenException is caught here, unlike the other builders, which catch any
		// Exception.
		try {
			dialog.show();
		} catch (WindowManager.BadTokenException e) {
			dismissDialog();
		}
	}

	/**
	 * Updates are dropped when the tracked dialog is absent or of another type, for example after
	 * a different dialog replaced the progress dialog.
	 */
	public static void setProgressBarProgress(int progress) {
		CustomDialog dialog = getCustomDialog();
		if (dialog != null && (dialog instanceof CustomProgressBarDialog)) {
			CustomProgressBarDialog tProgressBarDialog = (CustomProgressBarDialog) dialog;
			tProgressBarDialog.setProgress(progress);
		}
	}

	public static void setProgressBarMessage(String message) {
		CustomDialog dialog = getCustomDialog();
		if (dialog != null && (dialog instanceof CustomProgressBarDialog)) {
			CustomProgressBarDialog tProgressBarDialog = (CustomProgressBarDialog) dialog;
			tProgressBarDialog.updateMessage(message);
		}
	}

	/**
	 * Registers the new dialog so showMultiProgressDialog can reuse it on later calls instead of
	 * rebuilding it.
	 */
	public static SDcardMulitProgressDialog createMultiProgressDialog(Context mContext) {
		dismissDialog();
		SDcardMulitProgressDialog dialog = new SDcardMulitProgressDialog(mContext);
		mCustomDialogRef = new SoftReference<CustomDialog>(dialog);
		return dialog;
	}

	public static void showMultiProgressDialog(Context mContext, String title, boolean isCustomActionDismiss) {
		// Reuses the tracked dialog only when it is a SDcardMulitProgressDialog; any other dialog
		// type is closed and replaced.
		CustomDialog current = getCustomDialog();
		SDcardMulitProgressDialog dialog = (current instanceof SDcardMulitProgressDialog)
				? (SDcardMulitProgressDialog) current : null;
		// Reaching here means no dialog or a dialog of another type; createMultiProgressDialog
		// dismisses that one before building a new one. On reuse, only the title and dismiss mode
		// are refreshed before show() is called again.
		if (dialog == null) {
			dialog = createMultiProgressDialog(mContext);
		}
		dialog.setTitle(title);
		dialog.setCustomDismissAction(isCustomActionDismiss);// 不立即dismiss，否则对话框会不停显示隐藏,此之外，也不再对外调用
		try {
			dialog.show();
		} catch (Exception e) {
			// 对话框window非本界面不弹出对话框
			dismissDialog();
		}
	}

	/**
	 * Unlike createCustomDialog, this does not dismiss the previous dialog. A caller must do that
	 * first, as showRadioGroupDialog does, or the earlier dialog stays on screen with no reference
	 * left to reach it.
	 */
	public static RadioGroupDialog createRadioGroupDialog(Context mContext) {
		RadioGroupDialog dialog = new RadioGroupDialog(mContext);
		mCustomDialogRef = new SoftReference<CustomDialog>(dialog);
		return dialog;
	}

	public static void showRadioGroupDialog(Context mContext, String title, String postive, DialogInterface.OnClickListener onClickListener) {
		CustomDialog dialog = getCustomDialog();
		if (dialog == null || !(dialog instanceof RadioGroupDialog)) {
			dismissDialog();
			dialog = createRadioGroupDialog(mContext);
		}
		dialog.setTitle(title);
		if (onClickListener != null) {
			// When the dialog is reused, this sets the positive button again on each call that
			// passes a listener.
			dialog.setPositiveButton(postive, onClickListener);
		}
		try {
			dialog.show();
		} catch (Exception e) {
			dismissDialog();
		}
	}
	
	/**
	 * Same precondition as createRadioGroupDialog: any previously tracked dialog must be dismissed
	 * by the caller first.
	 */
	public static AutoSyncSettingDialog createAutoSyncSettingDialog(Context mContext) {
		AutoSyncSettingDialog dialog = new AutoSyncSettingDialog(mContext);//自动同步
		mCustomDialogRef = new SoftReference<CustomDialog>(dialog);
		return dialog;
	}
	
	public static void showAutoSyncSettingDialog(Context mContext, String title, String postive, DialogInterface.OnClickListener onClickListener) {
		CustomDialog customdialog = getCustomDialog();
		AutoSyncSettingDialog dialog = null;
		if (customdialog != null && (customdialog instanceof AutoSyncSettingDialog)) {
			dialog = (AutoSyncSettingDialog) customdialog;
		}
		if (dialog == null) {
			dismissDialog();
			dialog = createAutoSyncSettingDialog(mContext);
			// The blue title colour is applied only when a new dialog is built; a reused dialog
			// keeps the colour it got at creation.
			int id = mContext.getResources().getColor(R.color.dialog_blue_title);
			dialog.setTitleTextColor(id);
		}
		dialog.setTitle(title);
		if (onClickListener != null) {
			dialog.setPositiveButton(postive, onClickListener);
		}
		try {
			dialog.show();
		} catch (Exception e) {
			dismissDialog();
		}
	}

	/**
	 * Defaults: not cancelable, custom dismiss action on, no cancel listener, and the progress bar
	 * visible.
	 */
	public static void showProgressDialog(Context mContext, String title, String message, String buttonPositive,
			DialogInterface.OnClickListener mOnClickListener, boolean isShowText) {
		showProgressDialog(mContext, title, message, buttonPositive, false, true, mOnClickListener, null, true, isShowText);
	}

	/**
	 * Shows a loading layout inside a transparent dialog background; touching outside never closes
	 * it.
	 */
	public static void showProgressDialog(Context mContext, String title, String message, String buttonPositive, boolean cancelale,
			boolean isCustomActionDismiss, DialogInterface.OnClickListener mOnClickListener,
			DialogInterface.OnCancelListener mOnCancelListener, boolean isShowProgressBar, boolean isShowText) {
		CustomDialog dialog = createCustomDialog(mContext, cancelale, mOnCancelListener);
		dialog.setTitle(title);
		dialog.setDialogBackground(android.R.color.transparent);
		dialog.setCustomDismissAction(isCustomActionDismiss);// 不立即dismiss,此之外，也不再对外调用
		if (buttonPositive != null) {
			dialog.setPositiveButton(buttonPositive, mOnClickListener);
		}
		View view = LayoutInflater.from(mContext).inflate(R.layout.loading_dialog, null);
		TextView msg = (TextView) view.findViewById(android.R.id.text1);
		View progressBar = view.findViewById(android.R.id.progress);
		View loadingDialogRoot = view.findViewById(R.id.loading_dialog_root);
		progressBar.setVisibility(isShowProgressBar ? View.VISIBLE : View.GONE);
		msg.setText(message);
		msg.setVisibility(isShowText ? View.VISIBLE : View.GONE);
		// With the text hidden, the layout root is also made transparent, so only the spinner
		// remains visible.
		if (!isShowText) {
			loadingDialogRoot.setBackgroundResource(android.R.color.transparent);
		}
		dialog.setCancelDialogOnTouchOutside(false);
		dialog.setView(view);
		try {
			dialog.show();
		} catch (Exception e) {
			// 对话框window非本界面不弹出对话框
			dismissDialog();
		}
	}

	/**
	 * ShareDialog is never stored in the reference, so dismissDialog and the other accessors
	 * cannot reach it once it is shown.
	 */
	public static void showShareDialog(final Context mContext) {
		dismissDialog();
		ShareDialog dialog = new ShareDialog(mContext);
		dialog.setTitle(null);
		dialog.setCancelable(true);
		try {
			dialog.show();
		} catch (WindowManager.BadTokenException e) {
			// 对话框window非本界面不弹出对话框
			dismissDialog();
		}
	}

	/**
	 * Returns the dialog even if show failed, so a caller can still read the EditText through it.
	 * Both buttons send clicks to positiveListener, which must tell them apart by the which
	 * argument.
	 */
	public static CustomDialog showInputDialog(Context mContext, int tileRes, String hint, DialogInterface.OnClickListener positiveListener,
			boolean cancelable) {
		CustomDialog dialog = createCustomDialog(mContext, cancelable, null);
		dialog.setTitle(tileRes);
		dialog.setCustomDismissAction(true);// 点击按钮后设置dimiss,此之外，也不再对外调用
		dialog.setPositiveButton(mContext.getString(R.string.exit_dialog_confirm), positiveListener, R.drawable.btn_bg_blue_selector,
				R.color.btn_white_selector);
		dialog.setNegativeButton(R.string.exit_dialog_cancel, positiveListener);

		View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_input, null);
		EditText editView = (EditText) view.findViewById(R.id.lenovo_dialog_edit_text);
		editView.setHint(hint);

		dialog.setCancelDialogOnTouchOutside(false);
		dialog.setView(view);

		try {
			dialog.show();
		} catch (Exception e) {
			// 对话框window非本界面不弹出对话框
			dismissDialog();
		}
		return dialog;
	}

	/**
	 * Buttons first get resource-text defaults. They are set again with btnPositive or
	 * buttonNegative text when those are non-null, and a custom negative button also gets the blue
	 * background and white text.
	 */
	public static CustomDialog showSubContentDialog(Context mContext, String title, String mainContent, String subContent,
			String btnPositive, String buttonNegative, DialogInterface.OnClickListener positiveListener, boolean cancelable) {
		CustomDialog dialog = createCustomDialog(mContext, cancelable, null);
		dialog.setTitle(title);
		dialog.setCustomDismissAction(false);// 点击按钮后不会设置dimiss,此之外，也会再对外调用
		dialog.setPositiveButton(R.string.exit_dialog_confirm, positiveListener);
		dialog.setNegativeButton(R.string.exit_dialog_cancel, positiveListener);
		View view = LayoutInflater.from(mContext).inflate(R.layout.sub_content_dialog, null);
		dialog.setCancelDialogOnTouchOutside(false);
		dialog.setView(view);

		TextView mainContentView = (TextView) view.findViewById(R.id.main_content);
		TextView subContetnTextView = (TextView) view.findViewById(R.id.sub_content);

		mainContentView.setText(mainContent);
		subContetnTextView.setText(subContent);

		if (buttonNegative != null) {
			dialog.setNegativeButton(buttonNegative, positiveListener, R.drawable.btn_bg_blue_selector, R.color.btn_white_selector);
		}
		if (btnPositive != null) {
			dialog.setPositiveButton(btnPositive, positiveListener);
		}

		try {
			dialog.show();
		} catch (Exception e) {
			// 对话框window非本界面不弹出对话框
			dismissDialog();
		}
		return dialog;
	}

	/**
	 * If the constructor throws, a reference to null is stored and null is returned, so
	 * getCustomDialog then also returns null.
	 */
	public static AutoUpdateDialog createUpdateVersionDialog(Context context) {
		dismissDialog();
		AutoUpdateDialog dialog = null;
		try {
			dialog = new AutoUpdateDialog(context);
		} catch (Exception e) {
		}
		mCustomDialogRef = new SoftReference<CustomDialog>(dialog);
		return dialog;
	}

	/**
	 * Must follow createUpdateVersionDialog. The cast and setTitle assume the tracked dialog
	 * exists and is an AutoUpdateDialog; another type fails the cast, and a missing one fails at
	 * setTitle.
	 */
	public static void showAutoUpdateDialog(Context context, String title) {
		AutoUpdateDialog dialog = (AutoUpdateDialog) getCustomDialog();
		dialog.setTitle(title);
		int id = context.getResources().getColor(R.color.dialog_blue_title);
		dialog.setTitleTextColor(id);
		try {
			dialog.show();
		} catch (Exception e) {
			// 对话框window非本界面不弹出对话框
			dismissDialog();
		}
	}
}

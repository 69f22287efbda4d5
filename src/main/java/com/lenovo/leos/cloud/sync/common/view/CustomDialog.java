/*
 * Builds a two-button dialog whose title, icon, message or custom view, and button texts, colours
 * and listeners are stored by setters and applied to the inflated layout only in onCreate, through
 * setupView, build and setupButtons, so those setters must run before the first show. Setters
 * taking a ColorStateList or Drawable, and the enable methods, act on the views directly and so
 * only work after creation. A button click turns its listener into a Message for ButtonHandler,
 * then queues a dismiss message behind it on the same handler. The listener therefore runs before
 * the dialog closes, unless setCustomDismissAction(true) was called.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.lps.cloud.sync.row.R;

import java.lang.ref.WeakReference;

public class CustomDialog extends Dialog implements DialogInterface {

    private TextView mTvTitle;
    private ImageView mTvIcon;
    private Button mButtonPositive;
    private CharSequence mPositiveButtonText;
    private Button mButtonNegative;
    private CharSequence mNegativeButtonText;
    protected TextView mTvMessage;
    private ViewGroup mContentPanel;
    private View mBottomPanel;
    private View mMsgPanel;
    private View mTitleLayout;
    private View mTitleHideView;
    private View mBtnWeight;
    private CharSequence mTitle;
    protected CharSequence mMessage;
    private View mContentView;
    private Message mButtonPositiveMessage;
    private Message mButtonNegativeMessage;
    private Handler mHandler;
    private OnClickListener mPositiveButtonListener;
    private OnClickListener mNegativeButtonListener;
    private boolean mCustomDismissAction = false;
    private boolean mCancelOnTouchOutside = false;
    /**
     * -1 in this and the following resource and colour ids means unset; build and setupButtons
     * then keep the layout's own look, except that button text falls back to black.
     */
    private int mLeftBtnBg = -1;
    private int mLeftBtnColor = -1;
    private int mRightBtnBg = -1;
    private int mRightBtnColor = -1;
    private int mDialogRootBg = -1;
    private int mTitleColorId = -1;
    private LinearLayout dialogRootLayout;
    protected boolean mEnableSkin;
    protected int mIconId = -1;
    protected Context mContext;

    /**
     * Runs button listeners and the dismiss step on the looper of the thread that built the
     * dialog. It holds the dialog only weakly, so a queued click message does not keep a closed
     * dialog alive, and mDialog.get() can hand the listener null once the dialog is collected.
     */
    private static final class ButtonHandler extends Handler {
        // Button clicks have Message.what as the BUTTON{1,2,3} constant
        private static final int MSG_CANCEL_DIALOG = 1;

        private final WeakReference<DialogInterface> mDialog;

        public ButtonHandler(DialogInterface dialog) {
            mDialog = new WeakReference<DialogInterface>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case DialogInterface.BUTTON_POSITIVE:
            case DialogInterface.BUTTON_NEGATIVE:
            case DialogInterface.BUTTON_NEUTRAL:
                ((OnClickListener) msg.obj).onClick(mDialog.get(), msg.what);
                break;

            // Here obj is the dialog itself, set by mButtonClickListener, not the weak reference.
            case MSG_CANCEL_DIALOG:
                ((DialogInterface) msg.obj).dismiss();
                break;
            }
        }
    }

    @Override
    public void show() {
        // The width is changed after super.show() so the window wraps its content width; the
        // height is left as the window already has it.
        super.show();
        final WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;

        getWindow().setAttributes(params);
    }

    public CustomDialog(Context context) {
        this(context, R.style.AppTheme_Dialog, true, null);
    }

    public CustomDialog(Context context, boolean isCancelable,
            OnCancelListener cancelListener) {
        this(context, R.style.AppTheme_Dialog, isCancelable, cancelListener);
    }

    /**
     * The other constructors all funnel here. init must run before any setButton call, because
     * setButton obtains Messages from mHandler.
     */
    public CustomDialog(Context context, int theme, boolean isCancelable,
            OnCancelListener cancelListener) {
        super(context, theme);
        this.setCancelable(isCancelable);
        if (cancelListener != null) {
            this.setOnCancelListener(cancelListener);
        }
        init(context);
    }

    public void setCancelDialogOnTouchOutside(boolean isCancelable) {
        mCancelOnTouchOutside = isCancelable;
    }

    private void init(Context context) {
        this.mContext = context;
        mHandler = new ButtonHandler(this);

    }

    public TextView getTitleView() {
        return mTvTitle;
    }

    public TextView getMsgView() {
        return mTvMessage;
    }

    /**
     * Order matters: the views must be found before build() reads them. The outside-touch flag is
     * applied last from the value stored by setCancelDialogOnTouchOutside, so that setter must
     * also come before the first show.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_custom_dialog);
        setupView();
        build();
        setCanceledOnTouchOutside(mCancelOnTouchOutside);
    }

    private void setupView() {
        mTvIcon = (ImageView) findViewById(R.id.dialog_title_icon);
        mTvTitle = (TextView) findViewById(R.id.dialog_title);
        mTitleLayout = findViewById(R.id.dialog_title_layout);
        mTitleHideView = findViewById(R.id.title_view_hide);
        mContentPanel = (ViewGroup) findViewById(R.id.dialog_content);
        mBottomPanel = findViewById(R.id.dialog_bottom);
        mBtnWeight = findViewById(R.id.btn_weight);
        dialogRootLayout = (LinearLayout) findViewById(R.id.dialog_root);
    }

    /**
     * For example, with an empty title and no button texts, the title row, its companion view and
     * the bottom panel all end up GONE.
     */
    private void build() {
        boolean hasTitle = false;
        if (!TextUtils.isEmpty(mTitle)) {
            mTvTitle.setText(mTitle);
            hasTitle = true;
            mTvTitle.setVisibility(View.VISIBLE);
        } else {
            mTvTitle.setVisibility(View.GONE);
        }
        
        // The icon view is always shown; without setIcon it keeps whatever image the layout gives
        // it.
        mTvIcon.setVisibility(View.VISIBLE);
        if (mIconId != -1){
            mTvIcon.setImageResource(mIconId);
        }
        
        if (hasTitle) {
            mTitleLayout.setVisibility(View.VISIBLE);
            mTitleHideView.setVisibility(View.VISIBLE);
        } else {
            mTitleLayout.setVisibility(View.GONE);
            mTitleHideView.setVisibility(View.GONE);
        }
        if (mDialogRootBg != -1) {
            dialogRootLayout.setBackgroundResource(mDialogRootBg);
        }

        if (mTitleColorId != -1) {
            mTvTitle.setTextColor(mTitleColorId);
        }

        // A custom view takes precedence over mMessage, so if both are set only the view appears.
        // The panel is cleared first so the view is its only child.
        if (mContentView != null) {
            mContentPanel.removeAllViews();
            ViewGroup.LayoutParams padding = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            mContentPanel.addView(mContentView, padding);
        } else if (mMessage != null) {
            createMsgView();
            mTvMessage.setText(mMessage);
        }
        int mButtonCount = setupButtons();
        if (mButtonCount <= 0) {
            mBottomPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Returns how many buttons are visible, from 0 to 2. A button counts only when its text is
     * non-empty, so an empty or missing string hides it even if a listener was given.
     */
    private int setupButtons() {
        int mButtonCount = 0;
        
        mButtonPositive = (Button) findViewById(R.id.btn_positive);
        // The shared click listener is attached even to hidden buttons; it tells them apart by
        // view id.
        mButtonPositive.setOnClickListener(mButtonClickListener);
        if (TextUtils.isEmpty(mPositiveButtonText)) {
            mButtonPositive.setVisibility(View.GONE);
        } else {
            if (mLeftBtnBg != -1) {
                mButtonPositive.setBackgroundResource(mLeftBtnBg);
            }
            if (mLeftBtnColor != -1) {
                mButtonPositive.setTextColor(mContext.getResources().getColor(
                        mLeftBtnColor));
            } else {
                mButtonPositive.setTextColor(mContext.getResources().getColor(
                        R.color.black));
            }
            mButtonPositive.setText(mPositiveButtonText);
            mButtonPositive.setVisibility(View.VISIBLE);

            // Passing a null Message makes setButton wrap the listener in one from mHandler. With
            // a null listener the Message stays null, and a click only dismisses.
            setButton(DialogInterface.BUTTON_POSITIVE, mPositiveButtonText,
                    mPositiveButtonListener, null);
            mButtonCount++;
        }

        mButtonNegative = (Button) findViewById(R.id.btn_negative);
        mButtonNegative.setOnClickListener(mButtonClickListener);
        if (TextUtils.isEmpty(mNegativeButtonText)) {
            mButtonNegative.setVisibility(View.GONE);
        } else {
            if (mRightBtnBg != -1) {
                mButtonNegative.setBackgroundResource(mRightBtnBg);
            }
            if (mRightBtnColor != -1) {
                mButtonNegative.setTextColor(mContext.getResources().getColor(
                        mRightBtnColor));
            } else {
                mButtonNegative.setTextColor(mContext.getResources().getColor(
                        R.color.black));
            }
            mButtonNegative.setText(mNegativeButtonText);
            mButtonNegative.setVisibility(View.VISIBLE);
            setButton(DialogInterface.BUTTON_NEGATIVE, mNegativeButtonText,
                    mNegativeButtonListener, null);
            mButtonCount++;
        }

        // The spacer shows only between two visible buttons; for example, a positive button alone
        // gives a count of 1 and hides it.
        if (mButtonCount == 2) {
            mBtnWeight.setVisibility(View.VISIBLE);
        }else{
            mBtnWeight.setVisibility(View.GONE);
        }

        return mButtonCount;
    }

    /**
     * Only BUTTON_POSITIVE and BUTTON_NEGATIVE are accepted; BUTTON_NEUTRAL or any other value
     * throws. A caller-supplied Message is kept as is and the listener is ignored. Calling this
     * after onCreate does not change the visible label.
     */
    public void setButton(int whichButton, CharSequence text,
            OnClickListener listener, Message msg) {

        if (msg == null && listener != null) {
            msg = mHandler.obtainMessage(whichButton, listener);
        }

        switch (whichButton) {

        case DialogInterface.BUTTON_POSITIVE:
            mPositiveButtonText = text;
            mButtonPositiveMessage = msg;
            break;

        case DialogInterface.BUTTON_NEGATIVE:
            mNegativeButtonText = text;
            mButtonNegativeMessage = msg;
            break;

        default:
            throw new IllegalArgumentException("Button does not exist");
        }
    }

    /**
     * Before onCreate both buttons are null and this does nothing, but an unknown button id throws
     * even then.
     */
    public void setButtonEnable(boolean isEnable, int which) {
        switch (which) {

        case DialogInterface.BUTTON_POSITIVE:
            if (mButtonPositive != null) {
                mButtonPositive.setEnabled(isEnable);
            }

            break;

        case DialogInterface.BUTTON_NEGATIVE:
            if (mButtonNegative != null) {
                mButtonNegative.setEnabled(isEnable);
            }
            break;

        default:
            throw new IllegalArgumentException("Button does not exist");
        }
    }

    View.OnClickListener mButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Message.obtain copies the stored template, so the same Message can be sent on every
            // click. Sending the template itself would let the queue recycle it after dispatch.
            Message m = null;
            if ((v.getId() == mButtonPositive.getId())
                    && (mButtonPositiveMessage != null)) {
                m = Message.obtain(mButtonPositiveMessage);
            } else if ((v.getId() == mButtonNegative.getId())
                    && (mButtonNegativeMessage != null)) {
                m = Message.obtain(mButtonNegativeMessage);
            }
            if (m != null) {
                m.sendToTarget();
            }

            // Post a message so we dismiss after the above handlers are
            // executed
            if (!mCustomDismissAction) {
                // When setCustomDismissAction(true) is set this step is skipped, and the click
                // listener must dismiss the dialog itself.
                mHandler.obtainMessage(ButtonHandler.MSG_CANCEL_DIALOG,
                        CustomDialog.this).sendToTarget();
            }
        }
    };

    public void setCustomDismissAction(boolean custom) {
        mCustomDismissAction = custom;
    }

    public void setLoadingMessage(String msg) {

    }

    /**
     * Both buttons get the same Drawable instance. This only has an effect after onCreate, once
     * the buttons exist.
     */
    public void setBtnBg(Drawable drawable) {
        if (mButtonPositive != null) {
            mButtonPositive.setBackgroundDrawable(drawable);
        }
        if (mButtonNegative != null) {
            mButtonNegative.setBackgroundDrawable(drawable);
        }
    }

    public void setTitleTextColor(ColorStateList colorStateList) {
        if (colorStateList != null) {
            if (mTvTitle != null) {
                mTvTitle.setTextColor(colorStateList);
            }
        }
    }

    /**
     * Stores a value that build() passes to setTextColor in onCreate; -1 is ignored, keeping any
     * earlier value.
     */
    public void setTitleTextColor(int resId) {
        if (resId != -1) {
            mTitleColorId = resId;
        }
    }

    public void setMsgColor(ColorStateList colorStateList) {
        if (colorStateList != null) {
            if (mTvMessage != null) {
                mTvMessage.setTextColor(colorStateList);
            }
        }
    }

    public void setBtnTextColor(ColorStateList colorStateList) {
        if (colorStateList != null) {
            if (mButtonPositive != null) {
                mButtonPositive.setTextColor(colorStateList);
            }
            if (mButtonNegative != null) {
                mButtonNegative.setTextColor(colorStateList);
            }
        }
    }

    public void setDialogBackground(int resId) {
        mDialogRootBg = resId;
    }

    /**
     * The title setters only store text and do not call super, so the window's own title is not
     * set. The shown title changes only at onCreate or through updateTitle.
     */
    @Override
    public void setTitle(int resId) {
        mTitle = mContext.getString(resId);
    }

    @Override
    public void setTitle(CharSequence title) {
        mTitle = title;
    }

    public void setIcon(int resId) {
        mIconId = resId;
    }

    /**
     * Resolved at call time through mContext. An unknown id throws Resources.NotFoundException,
     * unlike the button text setters, which catch it.
     */
    public void setMessage(int resid) {
        mMessage = mContext.getString(resid);
    }

    public void setMessage(CharSequence message) {
        mMessage = message;
    }

    public void setView(View view) {
        mContentView = view;
    }

    /**
     * Unlike build(), an empty title is ignored rather than hiding the row, and nothing happens
     * before the views exist in onCreate. mTitle is kept in step with the view.
     */
    public void updateTitle(String title) {
        if (TextUtils.isEmpty(title)) {
            return;
        }
        if (mTvTitle != null && mTitleLayout != null && mTitleHideView != null) {
            mTvTitle.setText(title);
            mTitle = title;
            mTvTitle.setVisibility(View.VISIBLE);
            mTitleLayout.setVisibility(View.VISIBLE);
            mTitleHideView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing string resource becomes empty text, which setupButtons treats as no positive
     * button.
     */
    public void setPositiveButton(int textId, final OnClickListener listener) {
        try {
            mPositiveButtonText = mContext.getText(textId);
        } catch (Resources.NotFoundException e) {
            mPositiveButtonText = "";
        }
        this.mPositiveButtonListener = listener;
    }

    public void setPositiveButton(CharSequence text,
            final OnClickListener listener) {
        mPositiveButtonText = text;
        this.mPositiveButtonListener = listener;
    }

    /**
     * resID is a background drawable and colorID a colour resource id. Passing -1 keeps the
     * default background and black text.
     */
    public void setPositiveButton(CharSequence text,
            final OnClickListener listener, int resID, int colorID) {
        mPositiveButtonText = text;
        this.mPositiveButtonListener = listener;
        mLeftBtnBg = resID;
        mLeftBtnColor = colorID;
    }

    /**
     * Needs onCreate to have run, since the button is looked up there.
     */
    public void setPositiveButtonEnable(boolean enable) {
        mButtonPositive.setEnabled(enable);
    }

    public void setNegativeButtonEnable(boolean enable) {
        mButtonNegative.setEnabled(enable);
    }

    public void setNegativeButton(int textId, final OnClickListener listener) {
        try {
            mNegativeButtonText = mContext.getText(textId);
        } catch (Resources.NotFoundException e) {
            mNegativeButtonText = "";
        }
        this.mNegativeButtonListener = listener;
    }

    public void setNegativeButton(CharSequence text,
            final OnClickListener listener, int resID, int colorID) {
        mNegativeButtonText = text;
        this.mNegativeButtonListener = listener;
        mRightBtnBg = resID;
        mRightBtnColor = colorID;
    }

    /**
     * Finds the message views once and reuses them; the panel is made visible on each call.
     */
    private void createMsgView() {
        if (mTvMessage == null) {
            mMsgPanel = findViewById(R.id.dialog_msg_panel);
            mTvMessage = (TextView) findViewById(R.id.dialog_msg);
        }
        mMsgPanel.setVisibility(View.VISIBLE);
    }

}

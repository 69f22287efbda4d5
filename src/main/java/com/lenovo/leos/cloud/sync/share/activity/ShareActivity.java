/*
 * Lets the user edit a share message and send it to one target, chosen by an index passed in the
 * launching intent. onCreate reads the index and label, prefills the text box according to the
 * index, then wires up the top bar, the submit button and the text and focus listeners. On submit,
 * the trimmed text is checked for being empty and for a network connection. commit then builds the
 * ShareBase subclass that matches the same index, calls executeShare on it and finishes the
 * activity.
 */
package com.lenovo.leos.cloud.sync.share.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.common.activity.reaper.SyncReaperActivity;
import com.lenovo.leos.cloud.sync.common.compnent.v3.ListTopBar;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.share.base.ShareBase;
import com.lenovo.leos.cloud.sync.share.qzone.QzoneShare;
import com.lenovo.leos.cloud.sync.share.sina.weibo.WeiboShare;
import com.lenovo.leos.cloud.sync.share.sms.SmsShare;
import com.lenovo.leos.cloud.sync.share.view.ShareDialog;
import com.lenovo.leos.cloud.sync.share.weixin.WeixinShare;
import com.lenovo.leos.cloud.sync.share.weixin.WeixinquanShare;
import com.lenovo.lps.cloud.sync.row.R;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class ShareActivity extends SyncReaperActivity implements View.OnFocusChangeListener {

    public static final int TIME_OUT = 5000;
    public static final String TAG = "ShareActivity";

    /**
     * Character budget for the counter, which shows TOTAL minus the current length, so 25 typed
     * characters display 115.
     */
    private static final int TOTAL = 140;

    /**
     * Picks both the default text and the ShareBase subclass; it defaults to 1 when the extra is
     * missing and stays 0 when there is no intent.
     */
    private int shareIndex;
    private String label;

    private ListTopBar mainTopBar;

    private EditText adviceTextBox = null;
    private TextView numberView = null;

    private Button submitBtn;

    private void initMainTopBar() {
        this.mainTopBar = (ListTopBar) findViewById(R.id.top_bar);
        this.mainTopBar.initInflater();
        // A missing label gives an empty title instead of passing null to setTitle.
        this.mainTopBar.setTitle(this.label == null ? "" : this.label);
        this.mainTopBar.setBackCallOnClick(new ListTopBar.BackCallOnClickTopView() {

            @Override
            public void onClickRightHideBtn(View v, boolean isChoiceAll) {}

            @Override
            public void onClickLeftBtn(View v) {
                ShareActivity.this.finish();
                ReaperUtil.trackUserAction("setShareReturn", "setShare");
            }
        });
    }

    private void initBottomBar() {
        this.submitBtn = (Button) findViewById(R.id.shareBtn);
        submitBtn.setText(R.string.share_btn_text);
        submitBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Trimming makes whitespace-only input count as empty, which shows the prompt
                // toast instead of sharing.
                String adviceText = adviceTextBox.getText().toString().trim();
                if ("".equals(adviceText)) {
                    showToastMsg(R.string.share_pls_input_msg);
                    return;
                }
                // Without a network the dialog is shown and the activity stays open, so the text
                // is kept for a retry.
                if (!Utility.isNetworkConnected(ShareActivity.this)) {
                    Utility.getNetDialog(ShareActivity.this).show();
                    return;
                }
                // commit finishes the activity, but the tracking call after it still runs in this
                // click handler.
                commit(adviceText);
                ReaperUtil.trackUserAction("setShareSubmit", "setShare");
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.share_content);
        super.setActivityName("setShare");
        initIntentParams();
        initEditViewParams();
        initMainTopBar();
        initBottomBar();
        registerAdviceTextBoxListener();
        numberView = (TextView) findViewById(R.id.share_prompt);
    }

    private void initIntentParams() {
        Intent intent = getIntent();
        if (intent != null) {
            this.shareIndex = intent.getIntExtra("share_mod_index", 1);
            this.label = intent.getStringExtra("share_mod_label");
        }
    }

    private void initEditViewParams() {
        this.adviceTextBox = (EditText) findViewById(R.id.share_text);
        // The index values match those in commit; Sina and Qzone get the second default text and
        // all others get the first.
        switch (this.shareIndex) {
        case ShareDialog.SHARE_SINA_INDEX:
            adviceTextBox.setText(R.string.share_dft_content2);
            break;
        case ShareDialog.SHARE_QZONE_INDEX:
            adviceTextBox.setText(R.string.share_dft_content2);
            break;
        default:
            // The text is set before the TextWatcher is registered, so the counter is not updated
            // here; onResume fills it in.
            adviceTextBox.setText(R.string.share_dft_content);
            break;
        }
    }

    private void registerAdviceTextBoxListener() {
        adviceTextBox = (EditText) super.findViewById(R.id.share_text);
        // The tag holds the hint so onFocusChange can restore it after clearing it on focus.
        adviceTextBox.setTag(getString(R.string.share_pls_input_msg));
        adviceTextBox.setHint(getString(R.string.share_pls_input_msg));
        adviceTextBox.setOnFocusChangeListener(this);
        // Removing focus here keeps the hint visible until the user taps the box.
        adviceTextBox.clearFocus();
        adviceTextBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Recomputed after every edit from the full length, so a paste or a deletion gives
                // the same result as typing.
                setTotalNumber(TOTAL - adviceTextBox.length());
            }
        });
    }

    private void commit(String adviceText) {
        ShareBase share = null;
        // An index that matches no case leaves share null, so nothing is sent, yet the activity
        // still finishes.
        switch (this.shareIndex) {
        case ShareDialog.SHARE_SINA_INDEX:
            share = new WeiboShare(getApplicationContext(), adviceText);
            break;
        case ShareDialog.SHARE_QZONE_INDEX:
            share = new QzoneShare(getApplicationContext(), adviceText);
            break;
        case ShareDialog.SHARE_WEIXIN_INDEX:
            // The timeline variant is chosen only when the installed app reports API support at or
            // above ShareBase.TIMELINE_SUPPORTED_VERSION.
            if (checkSupportWeixinquan()) {
                share = new WeixinquanShare(getApplicationContext(), adviceText);
            } else {
                share = new WeixinShare(getApplicationContext(), adviceText);
            }
            break;
        case ShareDialog.SHARE_SMS_INDEX:
            share = new SmsShare(getApplicationContext(), adviceText);
            break;
        }
        if (share != null) {
            // executeShare catches and logs exceptions, so a failed share never reaches this
            // activity.
            share.executeShare();
        }
        finish();
    }

    void showToastMsg(final int resId) {
        // Posting through numberView's queue runs the toast on the UI thread, whatever thread
        // calls this.
        numberView.post(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showMessage(ShareActivity.this, resId);
            }
        });
    }

    private void setTotalNumber(int count) {
        // The remaining count is formatted into the user_advice_text resource and may be negative.
        numberView.setText(getString(R.string.user_advice_text, count));
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // The view is cast without a check, so this listener must only be set on EditText views.
        EditText editText = (EditText) view;
        if (!hasFocus) {
            editText.setHint(editText.getTag().toString());
        } else {
            // On focus gain the current hint moves into the tag and is cleared; on focus loss it
            // is restored from the tag.
            String hint = editText.getHint().toString();
            editText.setTag(hint);
            editText.setHint("");
        }
    }

    // Whether the installed WeChat supports sharing to the timeline
    private boolean checkSupportWeixinquan() {
        // The WeChat SDK's API object is created with this app id string, which is passed exactly
        // as written.
        IWXAPI wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID");
        int supportApi = wxApi.getWXAppSupportAPI();
        return supportApi >= ShareBase.TIMELINE_SUPPORTED_VERSION;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first display, so the counter reflects the prefilled
        // text.
        setTotalNumber(TOTAL - adviceTextBox.length());
    }
}

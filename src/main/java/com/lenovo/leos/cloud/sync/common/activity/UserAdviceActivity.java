/*
 * Collects a user's feedback text and sends it off, with a counter showing how many of 500
 * characters remain. On submit, text that is non-empty after trimming and sent while the network
 * is up goes three ways. A background thread posts it as JSON to the feedback endpoint and toasts
 * the outcome, a second thread uploads logs if the checkbox is ticked, and a tracking call records
 * the advice. The activity then finishes at once. The typed text and checkbox state survive
 * recreation through the saved-instance bundle, and showToastMsg is the only path back to the UI
 * thread.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.common.activity.reaper.SyncReaperActivity;
import com.lenovo.leos.cloud.sync.common.compnent.v3.ListTopBar;
import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.StreamUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.common.util.WeakRunUtil;
import com.lenovo.lps.cloud.sync.row.R;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.json.JSONObject;

public class UserAdviceActivity extends SyncReaperActivity {

    public static final String TAG = "UserAdviceActivity";
    public static final int TIME_OUT = 5000;

    /**
     * Budget for the remaining-characters counter, which shows TOTAL minus the current length,
     * e.g. 120 typed characters show 380.
     */
    private static final int TOTAL = 500;// 字符长度
    private EditText adviceTextBox = null;
    private TextView numberView = null;
    private ListTopBar mainTopBar;
    private Button submitBtn;
    private CheckBox upLog;
    
    private void initMainTopBar() {
        mainTopBar = (ListTopBar) this.findViewById(R.id.top_bar);
        mainTopBar.initInflater();
        mainTopBar.setTitle(R.string.setting_advice);
        mainTopBar.setBackCallOnClick(new ListTopBar.BackCallOnClickTopView() {

            @Override
            public void onClickRightHideBtn(View v, boolean isHide) {

            }

            @Override
            public void onClickLeftBtn(View v) {
                UserAdviceActivity.this.finish();
                ReaperUtil.trackUserAction("setFeedbackReturn", "setFeedback");
            }

        });
    }
    
    private void initBottomBar() {
        submitBtn = (Button) this.findViewById(R.id.submitBtn);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String adviceText = adviceTextBox.getText().toString();
                // Trimming makes whitespace-only input count as empty, so it gets the prompt toast
                // instead of being sent.
                adviceText = adviceText.trim();
                if ("".equals(adviceText)) {
                    showToastMsg(R.string.user_advice_message);
                } else if (!Utility.isNetworkConnected(UserAdviceActivity.this)) {
                    Utility.getNetDialog(UserAdviceActivity.this).show();
                } else {
                    // Blocks repeated taps while the post runs; showToastMsg makes the button
                    // clickable again when a result toast is posted.
                    submitBtn.setClickable(false);
                    commit(adviceText);
                    commit2Avatar(adviceText);
                    ReaperUtil.trackUserAction("setFeedbackSubmit","setFeedback");
                    // Finishes right away without waiting; the worker threads keep running and
                    // report through toasts posted with runOnUiThread.
                    UserAdviceActivity.this.finish();
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putString("message", adviceTextBox.getText().toString());
            outState.putBoolean("upLog", upLog.isChecked());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.settingv3_usr_advice);
        super.setActivityName("setFeedback");
        initMainTopBar();
        initBottomBar();
        
        // The counter view must be found before setTotalNumber writes to it; it starts full at
        // TOTAL.
        numberView = (TextView) findViewById(R.id.prompt);
        setTotalNumber(TOTAL);

        // The text box id comes from the account library's R class, not this app's.
        adviceTextBox = (EditText) super.findViewById(com.lenovo.lsf.account.res.R.id.text);
        upLog = (CheckBox) findViewById(R.id.upLog);
        if (savedInstanceState != null) {
            // Restores the state written by onSaveInstanceState under the same "message" and
            // "upLog" keys.
            adviceTextBox.setText(savedInstanceState.getString("message"));
            upLog.setChecked(savedInstanceState.getBoolean("upLog"));
        }

        registerAdviceTextBoxListener();
    }

    private void registerAdviceTextBoxListener() {

        this.adviceTextBox.setTag(getString(R.string.user_advice_tip));
        this.adviceTextBox.setHint(getString(R.string.user_advice_tip));
        this.adviceTextBox.clearFocus();

        this.adviceTextBox.addTextChangedListener(new TextWatcher() {
        	
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {
                // Recomputed after every edit from the box's full length, so pasting or deleting a
                // block updates the count in one step.
                setTotalNumber(TOTAL - adviceTextBox.length());
            }

        });
    }

    /**
     * Runs the network post on a new thread so the UI thread never blocks, and starts the optional
     * log upload on a second thread.
     */
    private void commit(final String adviceText) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Tracking label for the finally block: stays 0 on success and is set to 500 on
                // any failure path.
                int result = 0;
                try {
                    if (!Utility.isServerReachable(getApplicationContext())) {
                        // Thrown as IOException so an unreachable server takes the same catch and
                        // toast as other I/O failures.
                        throw new IOException("Server is not reachable!");
                    }
                    JSONObject json = new JSONObject();
                    json.put("model", getString(R.string.user_advice_model));
                    json.put("content", adviceText);
                    json.put("submitMail", Utility.getUserName(getApplicationContext()));
                    json.put("title", Utility.getAppName(getApplicationContext())
                            + Utility.getAppVersionName(getApplicationContext()));

                    String jsonString = json.toString();
                    HttpURIMaker httpURIMaker = Utility.getSmsURIMaker(UserAdviceActivity.this,
                            "feedback/api/submit");
                    HttpResponse response = BaseNetWorker.doPostResponse(UserAdviceActivity.this, httpURIMaker,
                            jsonString);
                    StatusLine statusLine = response.getStatusLine();
                    // A non-200 status is thrown as a plain Exception, so it reaches the second
                    // catch and shows the exception toast, not the network one.
                    if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
                        throw new Exception("Status code is " + statusLine.getStatusCode());
                    }
                    
                    String responseText = StreamUtil.read(response.getEntity().getContent(), "UTF-8");
                    JSONObject outJson = new JSONObject(responseText);
                    // Success needs a "result" field equal to 1; a missing field makes getInt
                    // throw JSONException, which the generic catch handles.
                    if (outJson != null && 1 == outJson.getInt("result")) {
                        Log.i(UserAdviceActivity.class.getSimpleName(), "save user feedback success!");
                        showToastMsg(R.string.user_advice_success);
                    } else {
                        Log.i(UserAdviceActivity.class.getSimpleName(), "save user feedback fail!");
                        showToastMsg(R.string.user_advice_fail);
                        result = 500;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Utility.errorFeedBack(UserAdviceActivity.this, e, TAG);
                    showToastMsg(R.string.lenovouser_forget_failure);
                    result = 500;
                } catch (Exception e) {
                    e.printStackTrace();
                    Utility.errorFeedBack(UserAdviceActivity.this, e, TAG);
                    result = 500;
                    showToastMsg(R.string.user_advice_exception);
                } finally {
                    // Runs on every outcome, so each submit reports exactly one event carrying the
                    // user name and the 0 or 500 code.
                    ReaperUtil.setParam(1, "userName", Utility.getUserName(UserAdviceActivity.this));
                    ReaperUtil.trackEvent("PCMGen", "FK", String.valueOf(result), -1);
                }
            }
        }).start();
        //upload logs.
        if(this.upLog.isChecked()){
        	new Thread(new Runnable() {
                @Override
                public void run() {
                	// Reads the box again and trims it rather than using the adviceText argument.
                	String adviceText = adviceTextBox.getText().toString();
                    adviceText = adviceText.trim();
                    Log.i(UserAdviceActivity.class.getSimpleName(), "upload user log");
                    LogUtil.upload(getAppVersionName(),getDevice(),Utility.getUserName(getApplicationContext()),adviceText);
                }
            }).start();
        }
    }
    
    /**
     * Builds a "|"-separated string: device model, SDK version from Utility, then the build's
     * incremental version.
     */
    private String getDevice() {
		StringBuilder s = new StringBuilder();
		s.append(Build.MODEL).append("|");
		s.append(Utility.getAndroidSDKVersion()).append("|");
		s.append(Build.VERSION.INCREMENTAL);
		return s.toString();
	}
    
    private String getAppVersionName() {
		String versionName = "";
		try {
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			versionName = pi.versionName;
			// A null or empty version name falls back to "0.1.0"; if the lookup throws, the
			// initial empty string is returned.
			if (versionName == null || versionName.length() <= 0) {
				versionName = "0.1.0";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionName;
	}

    /**
     * Passes the app name plus version and the advice to ReaperUtil through WeakRunUtil, apart
     * from the HTTP post in commit.
     */
    private void commit2Avatar(final String advice) {
        WeakRunUtil.execute(new Runnable() {
            @Override
            public void run() {
                ReaperUtil.trackUserAdvice(
                        Utility.getAppName(getApplicationContext()) + Utility.getAppVersionName(getApplicationContext()),
                        advice);
            }
        });
    }

    /**
     * Callable from any thread because both the toast and re-enabling the submit button are posted
     * to the UI thread.
     */
    void showToastMsg(final int resId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                submitBtn.setClickable(true);
                ToastUtil.showMessage(UserAdviceActivity.this, resId);
            }
        });
    }

    private void setTotalNumber(int size) {
        // Puts the count into the user_advice_text format string; negative values are shown as
        // they are.
        numberView.setText(getString(R.string.user_advice_text, size));
    }

}

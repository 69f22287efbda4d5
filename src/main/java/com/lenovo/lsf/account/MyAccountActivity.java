/*
 * Shows the signed-in account's name, login time, password state and verification state, and lets
 * the user change the password, open a verification page or log out. onCreate reads the account
 * name from the launching intent, and onResume refreshes the screen each time it returns to the
 * front, finishing at once when no name was given. Verification status is read from the SDK's
 * cached user data and is otherwise fetched by an AsyncTask, which caches a verified result. The
 * title menu button or the menu key toggles a logout item. Logout runs on a worker thread that
 * waits for the service's isLogoutting flag to clear, and a two-minute Handler timeout can force
 * that flag off.
 */
package com.lenovo.lsf.account;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.lps.reaper.sdk.AnalyticsTracker;
import com.lenovo.lsf.account.view.AlertDialogBuilder;
import com.lenovo.lsf.lds.PsServerInfo;

import java.util.Calendar;

public class MyAccountActivity extends Activity implements View.OnClickListener,View.OnTouchListener{
    private TextView StatusText;
    private TextView AccountText;
    private TextView LoginTimeText;
    private Button VerifyButton;
    private Button PasswordButton;
    private TextView PasswordText;
    private String mAccountName;
    /**
     * Id passed to showDialog and handled in onCreateDialog to build the logout confirmation.
     */
    private static final int DIALOG_LOGOUT = 1;
    private final String TAG= "MyAccountActivity";
    private ImageButton mTitleBack;
    private TextView mTitleText;
    private TextView mLogoutMenu;
    /**
     * Taken from the "isFinish" intent extra; when true, onResume schedules finish 1500 ms later.
     */
    private boolean isFinish;
    private final static int MSG_LOGOUT_TIMEOUT = 1;
    /**
     * Static, so it is shared by every instance: the timeout handler sets it, and the logout
     * thread reads it to decide whether the pending timeout still needs removing.
     */
    private static boolean isLogoutTimeout = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A custom title must be requested before setContentView; Android refuses the request once
        // content has been added.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(PsLoginActivity.getIdentifier(this, "layout", "myaccount"));
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,PsLoginActivity.getIdentifier(this, "layout", "title"));
        Intent intent=getIntent();
        mAccountName=intent.getStringExtra("account");
        isFinish = intent.getBooleanExtra("isFinish", false);
        initViews();
    }

    void initViews(){
    	
    	mTitleBack = (ImageButton)findViewById(PsLoginActivity.getIdentifier(this, "id", "title_back"));
    	mTitleBack.setOnClickListener(this);
    	mTitleText = (TextView)findViewById(PsLoginActivity.getIdentifier(this, "id", "title_text"));
    	mTitleText.setOnClickListener(this);
        AccountText=(TextView)findViewById(PsLoginActivity.getIdentifier(this, "id", "myaccount_text_accountinfo"));
        StatusText=(TextView)findViewById(PsLoginActivity.getIdentifier(this, "id", "myaccount_text_statusinfo"));
        PasswordText=(TextView)findViewById(PsLoginActivity.getIdentifier(this, "id", "myaccount_text_passwordinfo"));
        LoginTimeText=(TextView)findViewById(PsLoginActivity.getIdentifier(this, "id", "myaccount_text_timeinfo"));
        
        PasswordButton=(Button)findViewById(PsLoginActivity.getIdentifier(this, "id", "myaccount_button_setpassword"));
        VerifyButton=(Button)findViewById(PsLoginActivity.getIdentifier(this, "id", "myaccount_button_verify"));
        ImageButton mTitleMenu = (ImageButton)findViewById(PsLoginActivity.getIdentifier(this, "id", "title_menu"));
        mLogoutMenu=(TextView)findViewById(PsLoginActivity.getIdentifier(this, "id", "logout"));
        findViewById(PsLoginActivity.getIdentifier(this, "id", "title_back")).setVisibility(View.VISIBLE);
        findViewById(PsLoginActivity.getIdentifier(this, "id", "title_text")).setVisibility(View.VISIBLE);
        mTitleMenu.setVisibility(View.VISIBLE);
        mTitleMenu.setOnClickListener(this);
        // The verify button starts hidden and is shown only when the server reports status 0.
        VerifyButton.setVisibility(View.GONE);
        PasswordButton.setOnClickListener(this);
        VerifyButton.setOnClickListener(this);
        mLogoutMenu.setOnClickListener(this);
        ScrollView sv = (ScrollView)findViewById(PsLoginActivity.getIdentifier(this, "id", "view_content"));
        sv.setFocusable(true);
        sv.requestFocus();
        // Touches on the scrolling content go to onTouch, which hides an open logout item.
        sv.setOnTouchListener(this);

    }



    /**
     * Logged on means the cache holds at least one account, a null or empty array counting as
     * none, and no logout is in progress.
     */
    private boolean isLogon()
    {
        String []userInfos=LenovoIDSdkInnerDataCatche.getAccounts(this);
        if(userInfos==null||userInfos.length==0)
        {
            return false;//you should login first
        }
        return !LenovoIDSdkInnerService.isLogoutting;
    }
    /**
     * Returns true when not logged on, or when the stored "onkey" value is null or empty; it
     * returns false only when logged on with a non-empty value.
     */
    private boolean isPasswordSet()
    {
        boolean noPassword=true;
        if(isLogon())
        {
        	String OneKeyPassword =LenovoIDSdkInnerDataCatche.getUserData(this, "onkey", mAccountName);
            if(OneKeyPassword==null||OneKeyPassword.equalsIgnoreCase(""))
            {
                noPassword=true;
            }else
            {
                noPassword=false;
            }
        }
        return noPassword;


    }
    /**
     * The stored "LoginTime" is epoch milliseconds as text, and a missing value falls back to the
     * current time. For example, "0" formats as the epoch start in the local zone, with the date
     * first, then a space, then the time.
     */
    private String getLoginTime()
    {
    	String time =LenovoIDSdkInnerDataCatche.getUserData(this, "LoginTime", mAccountName);
    	Calendar mCalendar = Calendar.getInstance();
    	mCalendar.setTimeInMillis(time != null ? Long.valueOf(time) : System.currentTimeMillis());
    	String stime = DateFormat.getTimeFormat(this).format(mCalendar.getTime());
    	String sdate = DateFormat.getDateFormat(this).format(mCalendar.getTime());
    	return  sdate + " " + stime;
    }

    /**
     * Fills the account fields, then the password row; the verification line is set either from
     * the cache or later by Getverificationstatus.
     */
    private void refreshStatus(){
        if(isLogon())
        {
            AccountText.setText(mAccountName);
            LoginTimeText.setText(getLoginTime());
            PasswordButton.setEnabled(true);

            // Only a cached "1" skips the network; null or any other value starts a new server
            // query on every refresh.
            String isVerifcation = LenovoIDSdkInnerDataCatche.getUserData(this, "verificationstatus", mAccountName);
            if (isVerifcation!=null && isVerifcation.equals("1")) {
	            StatusText.setText(PsLoginActivity.getIdentifier(this, "string", "myaccount_string_statusinfo_verified"));
	            VerifyButton.setVisibility(View.GONE);
            }else {
            	new Getverificationstatus().execute();
            }
        }else
        {
            AccountText.setText("");
            LoginTimeText.setText("");
            PasswordButton.setEnabled(false);
        }

        // A true result shows the passwordyes and changepassword strings; a false result shows
        // passwordno and setpassword.
        if(isPasswordSet())
        {
        	Log.d(TAG, "HHHHHHHHHHHHHH refreshStatus() : isPasswordSet() == true");
            PasswordText.setText(PsLoginActivity.getIdentifier(this, "string", "myaccount_string_passwordyes"));
            PasswordButton.setText(PsLoginActivity.getIdentifier(this, "string", "myaccount_string_changepassword"));

        }else
        {
        	Log.d(TAG, "HHHHHHHHHHHHHH refreshStatus() : isPasswordSet() == false");
            PasswordText.setText(PsLoginActivity.getIdentifier(this, "string", "myaccount_string_passwordno"));
            PasswordButton.setText(PsLoginActivity.getIdentifier(this, "string", "myaccount_string_setpassword"));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // The menu key is consumed by returning true, so it only toggles the logout item.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            processLogoutMenu();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    private void processLogoutMenu() {
        if (isLogoutButtonShow()) {
            showLogout(View.GONE);
        } else {
            showLogout(View.VISIBLE);
        }
    }

    private void showLogout(int code) {
        if (mLogoutMenu != null) {
            mLogoutMenu.setVisibility(code);
        }
    }

    /**
     * Reports false when the logout view was not found, matching showLogout, which then does
     * nothing.
     */
    private boolean isLogoutButtonShow() {
        if (mLogoutMenu != null) {
            return mLogoutMenu.getVisibility() == View.VISIBLE;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Ids are resolved by name at runtime rather than being compile-time constants, so
        // dispatch uses an if/else chain instead of a switch.
        int id = v.getId();
        if (id == PsLoginActivity.getIdentifier(this, "id", "myaccount_button_logout")) {
            showDialog(DIALOG_LOGOUT);
        } else if (id == PsLoginActivity.getIdentifier(this, "id", "myaccount_button_setpassword")) {
            Intent intent = new Intent(this, ChangePasswordActivity.class);
            intent.putExtra("account", mAccountName);
            intent.putExtra("isPasswordSet", isPasswordSet());
            startActivity(intent);
        } else if (id == PsLoginActivity.getIdentifier(this, "id", "myaccount_button_verify")) {
        	// Base URL registered for the "uss" service; without one the button does nothing
        	// beyond logging.
        	String queryServerUrl = PsServerInfo.queryServerUrl(this, "uss");
            if(queryServerUrl==null)
            {
            	Log.e(TAG, " queryServerUrl is null");
            	return;
            }
         // RELEASE SERVER
            if(queryServerUrl.equals("https://uss.vendor.example/"))
            {
            	queryServerUrl = "http://passport.vendor.example/wauthen/verifyaccount.jsp";
            	
            }else
            {
            	// For other servers the page path is appended directly, so the base is expected to
            	// end with a slash.
            	queryServerUrl = queryServerUrl+"wauthen/verifyaccount.jsp";
            }
            try {
                Uri uri = Uri.parse(queryServerUrl);
                Intent userIntent = new Intent(Intent.ACTION_VIEW, uri);      
                startActivity(userIntent);
            } catch (Exception e1) {
                Toast.makeText(this,
                		PsLoginActivity.getIdentifier(this, "string", "open_browser_error"),
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == PsLoginActivity.getIdentifier(this, "id", "title_menu")) {
            processLogoutMenu();
        }else if (id == PsLoginActivity.getIdentifier(this, "id", "logout")) {
            showDialog(DIALOG_LOGOUT);
        }
        
        else if(id ==PsLoginActivity.getIdentifier(this, "id", "title_back") || id == PsLoginActivity.getIdentifier(this, "id", "title_text")) {
        	Log.d("devuser", "devuser title_back!");
        	onBackPressed();
        }
    
    }

    @Override
    protected Dialog onCreateDialog(int result) {
        // Confirming starts the logout with a progress dialog, and cancelling only closes the
        // dialog.
        if (result == DIALOG_LOGOUT) {
            AlertDialogBuilder dialog = new AlertDialogBuilder(this);
            dialog.setTitle(PsLoginActivity.getIdentifier(this, "string", "lenovouser_userinfo_text16")).setMessage(PsLoginActivity.getIdentifier(this, "string", "lenovouser_userinfo_text17")).setPositiveButton(PsLoginActivity.getIdentifier(this, "string", "lenovouser_btn_ok"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_ANALYTICS_TOKEN");
                    AnalyticsTracker.getInstance().trackEvent("lenovoid_logout", "clk_logout", null, 0);
                    String stringMsg = getResources().getString(PsLoginActivity.getIdentifier(MyAccountActivity.this, "string", "lenovouser_userinfo_logouting"));
                    final ProgressDialog builder = new ProgressDialog(MyAccountActivity.this);
                    PsLoginActivity.showDialog(MyAccountActivity.this,builder, stringMsg);
                    final Toast toast = Toast.makeText(MyAccountActivity.this, "", Toast.LENGTH_LONG);
                    // Created inside a click callback on the UI thread, so the timeout message is
                    // handled on the main looper.
                    final MyHandler handler = new MyHandler();
                    // Reset before each attempt so that a timeout left over from an earlier logout
                    // is not seen as this one's.
                    isLogoutTimeout = false;
                    // 1000 * 60 * 2 = 120000 ms, or two minutes; if the logout is still running
                    // then, the handler clears isLogoutting and ends the wait below.
                    handler.sendEmptyMessageDelayed(MSG_LOGOUT_TIMEOUT, 1000 * 60 * 2);
                    new Thread() {

                        public void run() {
                            Log.d(TAG, "HHHHHHHH Logount mAccountName == " +mAccountName);
                            LenovoIDSdkInnerService.logout(MyAccountActivity.this, mAccountName);
                            // If the activity was destroyed while logout ran, the progress, toast
                            // and finish steps are skipped.
                            if (!mDeadFlag) {
                                // Spins until the service clears isLogoutting or the timeout
                                // handler forces it false.
                                while (LenovoIDSdkInnerService.isLogoutting) {
                                    ;
                                }
                                // The pending timeout is removed only if it has not already fired.
                                if (!isLogoutTimeout){
                                    handler.removeMessages(MSG_LOGOUT_TIMEOUT);  
                                }
                               
                                builder.dismiss();
                                AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_ANALYTICS_TOKEN");
                                AnalyticsTracker.getInstance().trackEvent("lenovoid_logout", "clk_logout_r_s", null, 1);
                                toast.setText(getResources().getString(PsLoginActivity.getIdentifier(MyAccountActivity.this, "string", "lenovouser_userinfo_logouts")));
                                toast.show();
                                finish();
                            }

                        }
                    }.start();

                }
            }).setNegativeButton(PsLoginActivity.getIdentifier(this, "string", "lenovouser_btn_cancel"), null);
            return dialog.create();

        } else {
            return super.onCreateDialog(result);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without an account name there is nothing to show, so the screen closes.
        if (mAccountName == null) {
            finish();
        } else {
            AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_ANALYTICS_TOKEN");
            AnalyticsTracker.getInstance().trackResume(this);
            // Status is still refreshed when the screen is about to close automatically after 1.5
            // seconds.
            if (isFinish) {
            	MyHandler handler = new MyHandler();
            	handler.sendEmptyMessageDelayed(MSG_FINISH, 1500);
            }
            refreshStatus();
        }
    }
    
    @Override
    public void onBackPressed() {
    	// Back first closes an open logout item, and only a second press leaves the screen.
    	if(isLogoutButtonShow()){
        	showLogout(View.GONE);
        } else { 
        	super.onBackPressed();
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_ANALYTICS_TOKEN");
        AnalyticsTracker.getInstance().trackPause(this);
        // The logout item is hidden on pause so it is closed when the screen returns.
        if (isLogoutButtonShow()) {
            showLogout(View.GONE);
        }
    }

    /**
     * Set in onDestroy and read by the logout thread once the logout call returns.
     */
    private boolean mDeadFlag = false;
    protected void onDestroy() {
        mDeadFlag = true;
        super.onDestroy();
    }
    
    /**
     * Handles the logout timeout and the delayed finish that onResume schedules.
     */
    private class MyHandler extends Handler {
    	
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case MSG_LOGOUT_TIMEOUT:
                Log.w(TAG, "  logout time out ");
                // Clearing the flag releases the waiting logout thread; isLogoutTimeout tells that
                // thread not to remove this already-delivered message.
                LenovoIDSdkInnerService.isLogoutting = false;
                isLogoutTimeout = true;
                AnalyticsTracker.getInstance().trackEvent("lenovoid_logout", "clk_logout_r_timeout", null, 1);
                break;
            case MSG_FINISH:
            	finish();
            	break;
            default:
                break;
            }
        }
    }

    private final static int MSG_FINISH = 2;
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// A touch anywhere except on the logout item closes it; returning false lets the scroll
		// view still handle the touch.
		if(!v.equals(mLogoutMenu) && isLogoutButtonShow()){
            showLogout(View.GONE);
        }
		return false;
	}
	
	/**
	 * Shows a "getting" status and hides the verify button, queries the service off the main
	 * thread, then maps the returned string to a status on the UI thread.
	 */
	private class Getverificationstatus extends AsyncTask<Void, Void, String> {
		@Override
        protected void onPreExecute() {
			StatusText.setText(PsLoginActivity.getIdentifier(MyAccountActivity.this, "string", "myaccount_string_statusinfo_getting"));
            VerifyButton.setVisibility(View.GONE);
        }
		@Override
        protected String doInBackground(Void... voids) {
			return LenovoIDSdkInnerService.getverificationstatus(MyAccountActivity.this, mAccountName);
        }
		
		 @Override
	     protected void onPostExecute(String result) {
			Log.d(TAG, "Getverificationstatus result == " + result);
            // A null result is shown as not verified, with the verify button left as onPreExecute
            // set it.
            if (result == null) {
            	StatusText.setText(PsLoginActivity.getIdentifier(MyAccountActivity.this, "string", "myaccount_string_statusinfo_not_verify"));
            }else if (result.startsWith("USS")) {
				VerifyButton.setVisibility(View.GONE);
				StatusText.setText(PsLoginActivity.getIdentifier(MyAccountActivity.this, "string", "myaccount_string_statusinfo_getting_error"));
			}else{
				// Any other result is parsed as an integer: 0 shows the verify button, 1 is cached
				// as "1" so later refreshes skip the query, and any other number is shown as an
				// error.
				int ret =Integer.valueOf(result);
				if(ret == 0){
					StatusText.setText(PsLoginActivity.getIdentifier(MyAccountActivity.this, "string", "myaccount_string_statusinfo_not_verify"));
					VerifyButton.setEnabled(true);
					VerifyButton.setVisibility(View.VISIBLE);
				}else if(ret == 1){
					StatusText.setText(PsLoginActivity.getIdentifier(MyAccountActivity.this, "string", "myaccount_string_statusinfo_verified"));
					LenovoIDSdkInnerDataCatche.setUserData(MyAccountActivity.this, "verificationstatus", "1", mAccountName);
					VerifyButton.setVisibility(View.GONE);
				}else {
					StatusText.setText(PsLoginActivity.getIdentifier(MyAccountActivity.this, "string", "myaccount_string_statusinfo_getting_error"));
				}
			}
	     }
		
	}

}

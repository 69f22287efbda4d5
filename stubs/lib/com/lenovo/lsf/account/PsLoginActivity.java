/*
 * Stand-in for the account (sign-in) SDK's sign-in screen: any account name with a non-empty
 * password signs in (no real account service exists here, see PsAuthenServiceL). The region
 * starts as the phone's country and can be chosen on LocationChooseActivity.
 */
package com.lenovo.lsf.account;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

public class PsLoginActivity extends Activity implements View.OnClickListener {

    private static final int REQUEST_LOCATION = 1;

    private EditText accountEdit;
    private EditText passwordEdit;
    private TextView locationText;
    private TextView errorText;
    private String region;
    private boolean signedIn;

    /**
     * The id of the SDK's resource: ids go by their own name, other resources by the name with
     * the SDK's prefix.
     */
    public static int getIdentifier(Context context, String type, String name) {
        String full = "id".equals(type) ? name : "com_lenovo_lsf_" + name;
        return context.getResources().getIdentifier(full, type, context.getPackageName());
    }

    public static void showDialog(Activity activity, ProgressDialog dialog, String message) {
        dialog.setMessage(message);
        dialog.setCancelable(false);
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getIdentifier(this, "layout", "login"));
        accountEdit = (EditText) findViewById(getIdentifier(this, "id", "login_edit_account"));
        passwordEdit = (EditText) findViewById(getIdentifier(this, "id", "login_edit_password"));
        locationText = (TextView) findViewById(getIdentifier(this, "id", "location_selection"));
        errorText = (TextView) findViewById(getIdentifier(this, "id", "login_text_error"));
        region = Locale.getDefault().getCountry();
        locationText.setText(region);
        locationText.setOnClickListener(this);
        findViewById(getIdentifier(this, "id", "login_button_login")).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == locationText) {
            startActivityForResult(new Intent(this, LocationChooseActivity.class), REQUEST_LOCATION);
            return;
        }
        String account = accountEdit.getText().toString().trim();
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(passwordEdit.getText())) {
            errorText.setText(getIdentifier(this, "string", "lenovouser_login_error1"));
            errorText.setVisibility(View.VISIBLE);
            return;
        }
        signedIn = true;
        PsAuthenServiceL.onSignedIn(this, account, TextUtils.isEmpty(region) ? null : region);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_LOCATION && resultCode == RESULT_OK && data != null) {
            region = data.getStringExtra("id");
            locationText.setText(data.getStringExtra("name"));
        }
    }

    @Override
    protected void onDestroy() {
        if (!signedIn && isFinishing()) {
            PsAuthenServiceL.onCancelled(this);
        }
        super.onDestroy();
    }
}

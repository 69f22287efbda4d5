/*
 * Stand-in for the account (sign-in) SDK's password screen: a new password typed twice is taken
 * (no real account service exists here, see PsAuthenServiceL), which marks the account's password
 * as set.
 */
package com.lenovo.lsf.account;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class ChangePasswordActivity extends Activity implements View.OnClickListener {

    private EditText newPassword;
    private EditText confirmPassword;
    private TextView errorText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(PsLoginActivity.getIdentifier(this, "layout", "change"));
        newPassword = (EditText) findViewById(PsLoginActivity.getIdentifier(this, "id", "change_edit_newpassword"));
        confirmPassword = (EditText) findViewById(PsLoginActivity.getIdentifier(this, "id",
                "change_edit_confirmpassword"));
        errorText = (TextView) findViewById(PsLoginActivity.getIdentifier(this, "id", "change_text_error"));
        findViewById(PsLoginActivity.getIdentifier(this, "id", "change_button_confirm")).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String password = newPassword.getText().toString();
        if (TextUtils.isEmpty(password) || !password.equals(confirmPassword.getText().toString())) {
            errorText.setText(PsLoginActivity.getIdentifier(this, "string",
                    "change_string_please_input_newpassword_senced"));
            errorText.setVisibility(View.VISIBLE);
            return;
        }
        // An empty one-key password means the user has set a password of their own.
        LenovoIDSdkInnerDataCatche.setUserData(this, "onkey", "", getIntent().getStringExtra("account"));
        finish();
    }
}

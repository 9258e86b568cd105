/*
 * Collects registration details, checks them locally and hands them to EnterDeviceID; no request
 * is sent from this screen. The values travel as a Bundle stored under the DATA extra, and the
 * sign-in link simply finishes the activity to return to the previous screen.
 */
package com.nordator.teslainverter.Views.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.nordator.teslainverter.Enums.IntentKeys;
import com.nordator.teslainverter.Helper.Constants;
import com.nordator.teslainverter.R;

public class SignUp extends AppCompatActivity {

    private EditText etName, etEmail, etUserName, etPhone, etPassword, etConfirmPassword;
    private AppCompatButton btnSignUp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        initViews();
        handleToolbar();
        clickEvents();
    }

    private void initViews() {
        etName = findViewById(R.id.signUp_etName);
        etEmail = findViewById(R.id.signUp_etEmail);
        etUserName = findViewById(R.id.signUp_etUsername);
        etPhone = findViewById(R.id.signUp_etPhone);
        etPassword = findViewById(R.id.signUp_etPassword);
        etConfirmPassword = findViewById(R.id.signUp_etReEnterPassword);
        btnSignUp = findViewById(R.id.btn_sign_up);
    }

    private void clickEvents() {
        // Only a fully valid form continues. The trimmed username is stored under the NAME key
        // alongside email, phone and password, and the whole Bundle goes under DATA.
        btnSignUp.setOnClickListener(v -> {
            if (validate()){
                Intent intent = new Intent(this, EnterDeviceID.class);
                Bundle bundle = new Bundle();
                bundle.putString(IntentKeys.NAME.name(), etUserName.getText().toString().trim());
                bundle.putString(IntentKeys.EMAIL.name(), etEmail.getText().toString().trim());
                bundle.putString(IntentKeys.PHONE.name(), etPhone.getText().toString().trim());
                bundle.putString(IntentKeys.PASSWORD.name(), etPassword.getText().toString().trim());
                intent.putExtra(IntentKeys.DATA.name(), bundle);
                startActivity(intent);
            }
        });
    }

    private void handleToolbar() {
        //find views
        ImageView ivBack = findViewById(R.id.iv_back);
        ImageView ivSetting = findViewById(R.id.iv_setting);
        AppCompatTextView tvTitle = findViewById(R.id.toolbar_tvTitle);

        //hide views
        tvTitle.setVisibility(View.GONE);
        // Unlike Login, the back arrow is left visible here.
        ivSetting.setVisibility(View.GONE);

        //handle click
        ivBack.setOnClickListener(v -> onBackPressed());
    }

    /**
     * Checks run in order and stop at the first failure, shown as a long toast. The email must be
     * non-empty and pass isValidEmail, and the two password fields must match exactly, untrimmed.
     * The username format is checked last, so with an empty phone and a badly formed username only
     * the phone message appears.
     */
    private boolean validate() {
        if (etUserName.getText().toString().isEmpty() ) {
            showToast("Please enter Username to continue.");
            return false;
        } else if (etEmail.getText().toString().isEmpty() || !Constants.getInstance().isValidEmail(etEmail.getText().toString())) {
            showToast(Constants.INVALID_EMAIL);
            return false;
        } else if (etPassword.getText().toString().isEmpty()) {
            showToast("Please enter password to continue.");
            return false;
        } else if (etConfirmPassword.getText().toString().isEmpty()) {
            showToast("Please enter confirm password to continue.");
            return false;
        } else if (!etConfirmPassword.getText().toString().equals(etPassword.getText().toString())) {
            showToast("Passwords not matched.");
            return false;
        } else if (etPhone.getText().toString().isEmpty()) {
            showToast("Please enter phone no. to continue.");
            return false;
        }else if(!Constants.getInstance().isValidUsername(etUserName.getText().toString().trim())){
            showToast(Constants.INVALID_USERNAME);
            return false;
        } else {
            return true;
        }
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Finishing returns to whichever screen started this one.
     */
    public void navigateToSignIn(View view) {
        finish();
    }
}

/*
 * Collects an email address and sends it to the presenter as a FORGET_PASSWORD request. A tap on
 * the button runs local checks first, then sends a one-entry map keyed by PresenterEnums.EMAIL.
 * The activity implements the IPresenter callbacks: it swaps the button for a spinner while the
 * request runs and shows the reply's message as a toast. A reply whose status is true closes the
 * screen.
 */
package com.nordator.teslainverter.Views.Activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.gson.Gson;
import com.nordator.teslainverter.Enums.PresenterEnums;
import com.nordator.teslainverter.Enums.ServiceType;
import com.nordator.teslainverter.Helper.Constants;
import com.nordator.teslainverter.Interfaces.IPresenter;
import com.nordator.teslainverter.Models.Generic.GenericModel;
import com.nordator.teslainverter.Presenters.Presenter;
import com.nordator.teslainverter.R;

import java.util.HashMap;

public class ForgetPassword extends AppCompatActivity implements IPresenter {
    private Button btnForgotPassword;
    private EditText etEmail;
    private ProgressBar progressBar;
    private Presenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forget_password);
        init();
        handleToolbar();
        initClickEvents();
    }

    private void init() {
        // Must run before initClickEvents, because the button's click handler calls
        // presenter.request.
        presenter = new Presenter(this, this);
        etEmail = findViewById(R.id.etEmail);
        btnForgotPassword = findViewById(R.id.btnForgotPassword);
        progressBar = findViewById(R.id.progress_bar);
    }

    private void initClickEvents() {
        btnForgotPassword.setOnClickListener(v -> {
            if (validate()) {
                HashMap<String, String> map = new HashMap<>();
                // The email is trimmed here just as in validate, so the value that was checked is
                // the value that is sent.
                map.put(PresenterEnums.EMAIL, etEmail.getText().toString().trim());

                presenter.request(ServiceType.FORGET_PASSWORD, map);
            }
        });
    }

    /**
     * Checks run in order and stop at the first failure, showing one toast: empty field, then
     * email format, then network connectivity. An empty field therefore never reaches the format
     * or connection checks.
     */
    private boolean validate() {
        if (etEmail.getText().toString().trim().isEmpty()) {
            notifyError("Please enter email");
            return false;
        } else if (!Constants.getInstance().isValidEmail(etEmail.getText().toString().trim())) {
            notifyError(Constants.INVALID_EMAIL);
            return false;
        } else if (!Constants.getInstance().isInternetConnected(this)) {
            notifyError(Constants.NO_INTERNET_MESSAGE);
            return false;
        }

        return true;
    }

    private void handleToolbar() {
        ImageView ivToolbarBack = findViewById(R.id.iv_back);
        ImageView ivToolbarSetting = findViewById(R.id.iv_setting);
        AppCompatTextView tvToolbarTitle = findViewById(R.id.toolbar_tvTitle);

        tvToolbarTitle.setVisibility(View.GONE);

        ivToolbarBack.setOnClickListener(view -> {
            onBackPressed();
        });

        ivToolbarSetting.setVisibility(View.GONE);
    }

    @Override
    public void showProgress() {
        // Hiding the button while the spinner shows stops the request from being sent again until
        // hideProgress brings the button back.
        progressBar.setVisibility(View.VISIBLE);
        btnForgotPassword.setVisibility(View.GONE);
    }

    @Override
    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
        btnForgotPassword.setVisibility(View.VISIBLE);
    }

    @Override
    public void notifySuccess(ServiceType type, String response) {
        // An empty response is ignored. A reply that Gson cannot parse is caught and only logged,
        // so the screen stays open and shows no toast.
        try {
            if (!response.isEmpty()) {
                GenericModel model = new Gson().fromJson(response, GenericModel.class);

                // The server message is shown whatever the status, so both failures and successes
                // show their text, but only a true status finishes the activity.
                notifyError(model.getMessage());
                if (model.getStatus()) {
                    finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void notifyError(String msg) {
        // Local validation messages also go through here, so every kind of feedback on this screen
        // is a short toast.
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}

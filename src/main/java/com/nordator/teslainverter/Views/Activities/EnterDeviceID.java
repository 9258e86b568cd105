/*
 * Reads a device id from a text field and sends it as a request whose kind, ADD_DEVICE or
 * CREATE_USER, depends on the FROM_SETTINGS extra. The Presenter is built with this activity as
 * its IPresenter, so replies come back through the callbacks below. notifySuccess gets the
 * ServiceType and the raw reply text, parses the reply as GenericModel, and either leaves for
 * Login, returns RESULT_OK to the caller, or shows the reply's message as a toast. showProgress
 * and hideProgress swap the submit button for a spinner.
 */
package com.nordator.teslainverter.Views.Activities;

import android.content.Intent;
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
import com.nordator.teslainverter.Enums.IntentKeys;
import com.nordator.teslainverter.Enums.PresenterEnums;
import com.nordator.teslainverter.Enums.ServiceType;
import com.nordator.teslainverter.Helper.UserSession;
import com.nordator.teslainverter.Interfaces.IPresenter;
import com.nordator.teslainverter.Models.Generic.GenericModel;
import com.nordator.teslainverter.Presenters.Presenter;
import com.nordator.teslainverter.R;

import java.util.HashMap;

/**
 * Takes the device id printed in the device's QR code. Started by SignUp with the sign-up fields in
 * the DATA bundle, it creates the account; started by More with FROM_SETTINGS, it adds the device to
 * the logged-in user and returns RESULT_OK.
 */
public class EnterDeviceID extends AppCompatActivity implements IPresenter {
    /**
     * The UI views and the intent extras are set once in init, before any click can read them.
     */
    private EditText etDeviceId;
    private Button btnSubmit;
    private ProgressBar progressBar;
    private Presenter presenter;
    private Bundle data;
    private boolean fromSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_enter_device_id);
        init();
        handleToolbar();
        initClickEvents();
    }

    private void init() {
        // The first argument serves as the context and the second as the IPresenter that receives
        // this screen's callbacks.
        presenter = new Presenter(this, this);
        etDeviceId = findViewById(R.id.enterDeviceId_etDeviceId);
        btnSubmit = findViewById(R.id.enterDeviceId_btnSubmit);
        progressBar = findViewById(R.id.enterDeviceId_progressBar);

        // The DATA bundle is null when the extra is absent. It is read only on the sign-up branch
        // of the submit click.
        data = getIntent().getBundleExtra(IntentKeys.DATA.name());
        // Defaults to false, so an intent without FROM_SETTINGS takes the sign-up path.
        fromSettings = getIntent().getBooleanExtra(IntentKeys.FROM_SETTINGS.name(), false);
    }

    private void initClickEvents() {
        btnSubmit.setOnClickListener(v -> {
            // Trimmed, so " AB12 " is sent as "AB12" and an entry of only spaces becomes empty and
            // is rejected below.
            String deviceId = etDeviceId.getText().toString().trim();
            if (deviceId.isEmpty()) {
                // notifyError here just shows the validation message as a toast; no request is
                // sent.
                notifyError("Please enter device id to continue.");
                return;
            }

            HashMap<String, String> map = new HashMap<>();
            if (fromSettings) {
                // Adds the device to the username stored in UserSession instead of taking one from
                // the bundle.
                map.put(PresenterEnums.USERNAME, UserSession.getInstance().getUsername(this));
                map.put(PresenterEnums.DEVICE_ID, deviceId);

                presenter.request(ServiceType.ADD_DEVICE, map);
            } else {
                // Fields come from the bundle that SignUp filled. getString returns null for a
                // missing key, and that null goes into the map as is.
                map.put(PresenterEnums.USERNAME, data.getString(IntentKeys.NAME.name()));
                map.put(PresenterEnums.EMAIL, data.getString(IntentKeys.EMAIL.name()));
                map.put(PresenterEnums.PHONE, data.getString(IntentKeys.PHONE.name()));
                map.put(PresenterEnums.PASSWORD, data.getString(IntentKeys.PASSWORD.name()));
                map.put(PresenterEnums.DEVICE_ID, deviceId);

                presenter.request(ServiceType.CREATE_USER, map);
            }
        });
    }

    private void handleToolbar() {
        ImageView ivToolbarBack = findViewById(R.id.iv_back);
        ImageView ivToolbarSetting = findViewById(R.id.iv_setting);
        AppCompatTextView tvToolbarTitle = findViewById(R.id.toolbar_tvTitle);

        // The title and settings icon are hidden, leaving only the back arrow on this toolbar.
        tvToolbarTitle.setVisibility(View.GONE);

        ivToolbarBack.setOnClickListener(view -> {
            onBackPressed();
        });

        ivToolbarSetting.setVisibility(View.GONE);
    }

    @Override
    public void showProgress() {
        // The submit button is hidden while the spinner shows, so it cannot be pressed again until
        // hideProgress brings it back.
        progressBar.setVisibility(View.VISIBLE);
        btnSubmit.setVisibility(View.GONE);
    }

    @Override
    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
        btnSubmit.setVisibility(View.VISIBLE);
    }

    @Override
    public void notifySuccess(ServiceType type, String response) {
        try {
            // An empty reply is skipped without any toast, and the screen stays as it is.
            if (!response.isEmpty()) {
                GenericModel model = new Gson().fromJson(response, GenericModel.class);

                if (type.equals(ServiceType.CREATE_USER)) {
                    // The server's message is toasted whether the account was created or not; only
                    // a true status moves on.
                    notifyError(model.getMessage());
                    if (model.getStatus()) {
                        // Login opens EnterSSID when it sees OPEN_SSID_PAGE. The new task drops
                        // the sign-up screens from the back stack.
                        startActivity(new Intent(this, Login.class)
                                .putExtra(IntentKeys.OPEN_SSID_PAGE.name(), true)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    }
                } else if (type.equals(ServiceType.ADD_DEVICE)) {
                    // On failure the screen stays open with the message shown, so the user can
                    // correct the id and submit again.
                    if (model.getStatus()) {
                        // More reloads the device list on RESULT_OK.
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        notifyError(model.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            // A reply that is not valid JSON, or that parses to null, ends here. It is only
            // printed, so the user sees no message.
            e.printStackTrace();
        }
    }

    @Override
    public void notifyError(String msg) {
        // Serves both for server errors and for the local empty-id check.
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}

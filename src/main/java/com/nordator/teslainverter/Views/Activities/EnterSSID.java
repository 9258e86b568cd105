/*
 * Edits the Wi-Fi SSID and password stored in UserSession. Both fields are prefilled from the
 * stored values when the screen opens. Save writes both values back and closes the screen, but
 * only if the SSID is not empty.
 */
package com.nordator.teslainverter.Views.Activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.nordator.teslainverter.Helper.UserSession;
import com.nordator.teslainverter.R;

/**
 * Keeps the Wi-Fi SSID and password for pairing a device in UserSession.
 */
public class EnterSSID extends AppCompatActivity {
    private EditText etSSID, etPassword;
    private Button btnSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_enter_ssid);
        init();
        handleToolbar();
        initClickEvents();
    }

    private void init() {
        etSSID = findViewById(R.id.enterSSID_etSSID);
        etPassword = findViewById(R.id.enterSSID_etPassword);
        btnSave = findViewById(R.id.enterSSID_btnSave);

        // Prefilling lets a user who opens the screen again change one value without retyping the
        // other.
        etSSID.setText(UserSession.getInstance().getWifiSSID(this));
        etPassword.setText(UserSession.getInstance().getWifiPassword(this));
    }

    private void initClickEvents() {
        btnSave.setOnClickListener(v -> {
            String ssid = etSSID.getText().toString().trim();
            // Only the SSID is required. Nothing is stored and the screen stays open when it is
            // empty after trimming.
            if (ssid.isEmpty()) {
                showToast("Please enter Wi-Fi SSID to continue.");
                return;
            }

            UserSession.getInstance().setWifiSSID(this, ssid);
            // The password is stored exactly as typed, without trimming; an empty password is
            // accepted.
            UserSession.getInstance().setWifiPassword(this, etPassword.getText().toString());
            // Closes without setting a result, so the caller sees the default RESULT_CANCELED even
            // after a save.
            finish();
        });
    }

    private void handleToolbar() {
        ImageView ivToolbarBack = findViewById(R.id.iv_back);
        ImageView ivToolbarSetting = findViewById(R.id.iv_setting);
        AppCompatTextView tvToolbarTitle = findViewById(R.id.toolbar_tvTitle);

        // Only the back arrow stays visible on this toolbar.
        tvToolbarTitle.setVisibility(View.GONE);

        ivToolbarBack.setOnClickListener(view -> {
            onBackPressed();
        });

        ivToolbarSetting.setVisibility(View.GONE);
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}

/*
 * Lets the user view and change a water heater's settings over MQTT: the target temperature
 * through an arc slider and plus/minus buttons, the heating mode (electric, gas or automatic), and
 * solar on/off. The last known state arrives as JSON in the launching intent and later through
 * broadcasts filtered by the connection's client id. Each parse refreshes the mode icons and the
 * number that must go with every command. Commands go out through GeyserMQTTConnection.sendCommand
 * and show a progress overlay, which stays until an acknowledgement broadcast arrives. The
 * receiver is registered in initViews and unregistered in onDestroy, which also disconnects the
 * client.
 */
package com.nordator.teslainverter.Views.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import com.google.gson.Gson;
import com.nordator.teslainverter.Enums.BroadcastEnums;
import com.nordator.teslainverter.Enums.IntentKeys;
import com.nordator.teslainverter.Enums.Modes;
import com.nordator.teslainverter.Helper.Constants;
import com.nordator.teslainverter.Helper.GeyserMQTTConnection;
import com.nordator.teslainverter.Models.GeyserModel;
import com.nordator.teslainverter.R;
import com.triggertrap.seekarc.SeekArc;

import java.util.Locale;

public class GeyserSettings extends AppCompatActivity {
    private SeekArc seekArc;
    private Button btnSave;
    private TextView tvGuageValue, tvHeating;
    private ImageView ivElectric, ivAutomatic, ivGas, ivSolar, ivIncrease, ivDecrease;
    private CardView progressBar;
    /**
     * Lowest temperature value that is shown or sent; any lower slider position is raised to this
     * value.
     */
    private final int min = 10;
    /**
     * -1 means no device state has been parsed yet. While it holds, every command path does
     * nothing; the plus/minus buttons still move the slider.
     */
    private int randomNumber = -1;

    private boolean isElectric = false,
            isAutomatic = false,
            isGas = false,
            isSolar = false;

    private GeyserMQTTConnection connection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gyser_settings);
        initViews();
        clickEvents();
        handleToolbar();

        // Parses the state passed in by the launcher, so the icons and randomNumber are ready
        // before the first tap.
        updateModel(getIntent().getStringExtra(IntentKeys.LAST_DATA.name()));

        seekArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
            @Override
            public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
                try {
                    int valuePercent = seekArc.getProgress();
                    // A progress of 7 is displayed as 10, but the arc itself stays at 7; the Save
                    // handler clamps again before sending.
                    if (valuePercent < min) {
                        valuePercent = min;
                    }

                    tvGuageValue.setText(String.valueOf(valuePercent));
                    Log.e("TestProgress", "seekBar value: " + valuePercent);
                    Log.e("TestProgress", "seekBar progress: " + seekArc.getProgress());

                    // Any slider change reveals Save; the new value is sent only when Save is
                    // tapped.
                    btnSave.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekArc seekArc) {

            }

            @Override
            public void onStopTrackingTouch(SeekArc seekArc) {

            }
        });

        // The connection is created last, after initViews has already registered the receiver,
        // which is why onReceive returns early while connection is null.
        connection = new GeyserMQTTConnection(this, getIntent().getStringExtra(IntentKeys.DEVICE_ID.name()));
    }

    private void initViews() {
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(this, broadcastReceiver,
                new IntentFilter(BroadcastEnums.GEYSER_MESSAGE.name()),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        progressBar = findViewById(R.id.progress_bar);

        seekArc = findViewById(R.id.seekArc);
        btnSave = findViewById(R.id.btn_save);
        tvGuageValue = findViewById(R.id.tv_guage_value);
        tvHeating = findViewById(R.id.tv_heating);
        ivElectric = findViewById(R.id.iv_electric);
        ivAutomatic = findViewById(R.id.iv_automatic);
        ivGas = findViewById(R.id.iv_gas);
        ivSolar = findViewById(R.id.iv_solar);
        ivIncrease = findViewById(R.id.iv_increase);
        ivDecrease = findViewById(R.id.iv_decrease);

        // The label and the arc both start from CURRENT_TEMPERATURE, and both fall back to 0 when
        // that extra is missing.
        tvGuageValue.setText(String.valueOf(getIntent().getIntExtra(IntentKeys.CURRENT_TEMPERATURE.name(), 0)));
        seekArc.setProgress(getIntent().getIntExtra(IntentKeys.CURRENT_TEMPERATURE.name(), 0));
    }

    private void handleToolbar() {
        ImageView ivToolbarBack = findViewById(R.id.iv_back);
        ImageView ivToolbarSetting = findViewById(R.id.iv_setting);
        AppCompatTextView tvToolbarTitle = findViewById(R.id.toolbar_tvTitle);

        tvToolbarTitle.setText(getIntent().getStringExtra(IntentKeys.NAME.name()));
        tvToolbarTitle.setVisibility(View.VISIBLE);

        ivToolbarBack.setOnClickListener(view -> {
            onBackPressed();
        });

        ivToolbarSetting.setVisibility(View.GONE);
    }

    private void clickEvents() {
        ivElectric.setOnClickListener(view -> {
            // Each mode button sends its fixed code with the current randomNumber. The icons do
            // not change on tap; they update only after a later state broadcast is parsed.
            if (randomNumber != -1) sendCommand("UM002", randomNumber);
        });
        ivAutomatic.setOnClickListener(view -> {
            if (randomNumber != -1) sendCommand("UM000", randomNumber);
        });
        ivGas.setOnClickListener(view -> {
            if (randomNumber != -1) sendCommand("UM001", randomNumber);
        });
        ivSolar.setOnClickListener(view -> {
            // Solar works as a toggle: when isSolar is true it sends SL000, otherwise it sends
            // SL001.
            String val = "SL001";
            if (isSolar) val = "SL000";
            if (randomNumber != -1) sendCommand(val, randomNumber);
        });
        ivIncrease.setOnClickListener(view -> {
            // Increase applies no min clamp and shows the raw progress.
            seekArc.setProgress(seekArc.getProgress() + 1);
            tvGuageValue.setText(String.valueOf(seekArc.getProgress()));
            btnSave.setVisibility(View.VISIBLE);
        });
        ivDecrease.setOnClickListener(view -> {
            // The arc can go below min here; only the label is raised, so a progress of 9 shows
            // 10.
            seekArc.setProgress(seekArc.getProgress() - 1);

            int percentValue = seekArc.getProgress();
            if (percentValue < min) {
                percentValue = min;
            }

            tvGuageValue.setText(String.valueOf(percentValue));
            btnSave.setVisibility(View.VISIBLE);
        });
        btnSave.setOnClickListener(view -> {
            if (randomNumber != -1) {
                // Clamped the same way as the label: a progress of 45 sends "TL045" and a progress
                // of 8 sends "TL010". Save then hides until the slider moves again.
                int percentValue = seekArc.getProgress();
                if (percentValue < min) {
                    percentValue = min;
                }

                sendCommand("TL0" + percentValue, randomNumber);
                btnSave.setVisibility(View.GONE);
            }
        });
    }

    private void sendCommand(String command, int randomNumber) {
        try {
            // Vibrates for feedback and shows the overlay. The overlay is hidden only by an
            // acknowledgement broadcast, or right here if sending throws.
            Constants.getInstance().vibrate(this);
            progressBar.setVisibility(View.VISIBLE);
            connection.sendCommand(command, randomNumber);
        } catch (Exception e) {
            e.printStackTrace();
            progressBar.setVisibility(View.GONE);
        }
    }

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                try {
                    boolean success;
                    boolean ack;
                    String messageRec;
                    String clientId;

                    // Broadcasts can arrive in the gap between registering the receiver in
                    // initViews and creating the connection at the end of onCreate.
                    if (connection == null) return;

                    Lifecycle.State currentState = getLifecycle().getCurrentState();

                    success = intent.getBooleanExtra(BroadcastEnums.SUCCESS.name(), false);
                    // A missing IS_ACK extra counts as an acknowledgement, so such a broadcast
                    // only hides the overlay.
                    ack = intent.getBooleanExtra(BroadcastEnums.IS_ACK.name(), true);
                    messageRec = intent.getStringExtra(BroadcastEnums.MESSAGE_RECEIVED.name());
                    clientId = intent.getStringExtra(BroadcastEnums.CLIENT_ID.name());

                    // Only broadcasts that carry this connection's client id are acted on; all
                    // others are just logged below.
                    if (connection.client.getClientId().equalsIgnoreCase(clientId)) {
                        if (ack) {
                            progressBar.setVisibility(View.GONE);
                        } else if (success) {
                            // Messages of 15 characters or fewer are not parsed as state and are
                            // skipped.
                            if (messageRec != null && messageRec.length() > 15) {
                                updateModel(messageRec);
                                // The state is published back only while this screen is in the
                                // foreground (RESUMED).
                                if (currentState.equals(Lifecycle.State.RESUMED)) {
                                    connection.publishGeyser("Geyser Setting - Broadcast");
                                }
                            }
                        }
                    }

                    Log.e("TestSettingsData","Data Received: "+connection.client.getClientId().split("-")[1]+
                            "\nsuccess = "+(success?"true":"false")+
                            "\nACK = "+(ack?"true":"false")+
                            "\nmessageLength = "+(messageRec == null ? "0" : messageRec.length())+
                            "\nmessageSize = "+(messageRec != null && messageRec.length() < 50 ? "short" : "long")+
                            "\nmessage = "+(messageRec == null? "message is null" : messageRec)+
                            "\nclientId = "+(clientId == null ? "clientId is null" : clientId));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private void updateModel(String messageRec) {
        // randomNumber is replaced on every parse, so each command uses the number from the most
        // recent state.
        GeyserModel model = new Gson().fromJson(messageRec, GeyserModel.class);

        randomNumber = model.getRandomNumber();

        Log.e("TestSettingsRandom", "random number received = "+randomNumber);
        // The number sent with commands is the received one minus a tenth of it
        randomNumber = randomNumber - (randomNumber/10);
        // With integer division, a received 57 becomes 57 - 5 = 52 and 250 becomes 225. A received
        // -1 stays -1 because -1/10 is 0, which keeps commands disabled.
        Log.e("TestSettingsRandom", "random number after conversion = "+randomNumber);

        // User mode sets all three flags, but the next lines overwrite electric and gas from the
        // current mode, so only isAutomatic keeps the user-mode result. A current mode of BOTH
        // turns on both the electric and gas icons.
        isElectric = model.getUserMode() == Modes.UserMode.ELECTRIC;
        isGas = model.getUserMode() == Modes.UserMode.GAS;
        isAutomatic = model.getUserMode() == Modes.UserMode.AUTOMATIC;

        isElectric = model.getCurrentMode() == Modes.CurrentMode.ELECTRIC;
        isGas = model.getCurrentMode() == Modes.CurrentMode.GAS;

        if (model.getCurrentMode() == Modes.CurrentMode.BOTH) {
            isElectric = true;
            isGas = true;
        }

        isSolar = model.getSolarStatus() == Modes.SolarStatus.ON;
        // Formats with the default locale; for example, a limit of 60 shows "Heating upto" with
        // "60°C" on the next line.
        tvHeating.setText(String.format(Locale.getDefault(), "Heating upto\n%d\u00b0C", model.getTemperatureLimit()));

        updateScreen();
    }

    private void updateScreen() {
        try {
            // Each icon shows its on or off drawable based on the flags set in updateModel.
            ivElectric.setImageResource(isElectric ? R.drawable.img_electric : R.drawable.img_electric_off);
            ivAutomatic.setImageResource(isAutomatic ? R.drawable.img_auto : R.drawable.img_auto_off);
            ivGas.setImageResource(isGas ? R.drawable.img_gas : R.drawable.img_gas_off);
            ivSolar.setImageResource(isSolar ? R.drawable.img_solar : R.drawable.img_solar_off);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // The receiver is unregistered before the client disconnects, so no broadcast reaches
            // onReceive during teardown. Failures are logged so that super.onDestroy still runs.
            unregisterReceiver(broadcastReceiver);
            if (connection != null && connection.client != null) {
                connection.client.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}

/*
 * Shows the live state of one geyser and sends control commands to it over MQTT. onCreate wires
 * the views and handlers, then opens a GeyserMQTTConnection if the device is online. Incoming data
 * arrives as a local broadcast, is parsed from JSON into a GeyserModel, and refreshes the toggle
 * flags, the adjusted random number and the screen. Button taps, and slot changes returned from
 * the time-slot screen, become short command strings sent with that number. The progress card is
 * hidden by the first broadcast or by an acknowledgement. The receiver is registered in initViews
 * and unregistered in onDestroy, where the client is also disconnected.
 */
package com.nordator.teslainverter.Views.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.nordator.teslainverter.Enums.BroadcastEnums;
import com.nordator.teslainverter.Enums.IntentKeys;
import com.nordator.teslainverter.Enums.Modes;
import com.nordator.teslainverter.Helper.Constants;
import com.nordator.teslainverter.Helper.GeyserMQTTConnection;
import com.nordator.teslainverter.Models.GeyserModel;
import com.nordator.teslainverter.R;
import com.nordator.teslainverter.Utils.Util;

import java.util.Locale;

import pl.pawelkleczkowski.customgauge.CustomGauge;

public class GeyserVisuals extends AppCompatActivity{


    private GeyserMQTTConnection connection;
    private BottomSheetBehavior<View> sheetBehavior;
    private CardView progressBar;
    private BottomSheetDialog mBottomSheetDialog;
    private CustomGauge gauge;
    private TextView tvGuageValue, tvHeating;
    private ImageView ivBoost, ivTimer, ivVacation, ivUserMode, ivHeating, ivTwoHour, ivEnergyDetails;
    /**
     * Request code matched in onActivityResult to pick out results coming back from TimeSlots.
     */
    private final int REQUEST_CODE_TIME_SLOT = 1;


    /**
     * These flags mirror the last parsed model, and each button sends the command that flips them.
     * For example, isBoost true sends BO000 and false sends BO001.
     */
    private boolean isVacation = false, isBoost = false, isTwoHour = false;
    /**
     * -1 means no data has been parsed yet; the boost, vacation, two-hour and time-slot commands
     * send nothing until updateModel replaces it.
     */
    private int randomNumber = -1;
    /**
     * Stays null until the first valid data message, so the settings icon, timer icon and energy
     * sheet do nothing before then.
     */
    private GeyserModel model = null;

    /**
     * The default id is used when the intent carries none. message holds the text of the most
     * recent broadcast, which may be null or an acknowledgement, and is forwarded to settings as
     * LAST_DATA.
     */
    private String deviceId = "your-device-id", message;
    /**
     * True only until the first broadcast arrives, which hides the loader once regardless of its
     * content.
     */
    private boolean hideLoader = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gyser_visuals);

        // initViews must run first: it reads the deviceId used by the connection below and assigns
        // the views that clickEvents attaches listeners to.
        initViews();
        clickEvents();
        handleToolbar();

        // Initializing the Geyser MQTT Connection
        if (Constants.getInstance().isInternetConnected(this)){
            // Without internet no connection is made, so the receiver ignores every broadcast and
            // the screen never fills.
            progressBar.setVisibility(View.VISIBLE);
            connection = new GeyserMQTTConnection(this, deviceId);
        }else{
            Toast.makeText(this, Constants.NO_INTERNET_MESSAGE, Toast.LENGTH_SHORT).show();
        }
    }


    private void initViews(){
        // Getting the value of device id from intent
        Bundle bundle = getIntent().getExtras();
        if (bundle != null){
            // Falls back to the same default id when the key is absent.
            deviceId = bundle.getString(IntentKeys.DEVICE_ID.name(), "your-device-id");
        }

        // Registering broadcast receiver to receive messages from mqtt
        ContextCompat.registerReceiver(this, broadcastReceiver, new IntentFilter(BroadcastEnums.GEYSER_MESSAGE.name()),
                ContextCompat.RECEIVER_NOT_EXPORTED);


        sheetBehavior = BottomSheetBehavior.from(findViewById(R.id.view_bottom_sheet));
        progressBar = findViewById(R.id.progress_bar);
        gauge = findViewById(R.id.gauge);
        tvGuageValue = findViewById(R.id.tv_guage_value);
        tvHeating = findViewById(R.id.tv_heating);
        ivBoost = findViewById(R.id.iv_boost);
        ivTimer = findViewById(R.id.iv_timer);
        ivVacation = findViewById(R.id.iv_vacation);
        ivUserMode = findViewById(R.id.iv_user_mode);
        ivHeating = findViewById(R.id.iv_heating);
        ivTwoHour = findViewById(R.id.iv_two_hour);
        ivEnergyDetails = findViewById(R.id.iv_energy_detail);
    }

    private void showBottomSheet() {
        // Collapses the inline sheet so it does not sit expanded behind the dialog.
        if (sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }

        // The dialog is built once, so its consumption figures come from the model at first
        // opening and are not refreshed by later messages.
        if (mBottomSheetDialog == null) {
            // No data received yet, nothing to show
            if (model == null)
                return;

            // we need to create the instance of our custom bottom dialog
            View sheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_energy_details, null);


            TextView tvElectricConsumption = sheetView.findViewById(R.id.tv_electric_consumption);
            TextView tvGasConsumption = sheetView.findViewById(R.id.tv_gas_consumption);

            tvElectricConsumption.setText(Util.roundUpToOneDecimalsWithoutRounding(model.getConsumedElectricUnit()));
            tvGasConsumption.setText(Util.roundUpToOneDecimalsWithoutRounding(model.getConsumedGasUnit()));

            // in this we are setting layout
            mBottomSheetDialog = new BottomSheetDialog(this);
            mBottomSheetDialog.setContentView(sheetView);

        }
        if (mBottomSheetDialog != null) {
            // below line is to display our bottom sheet dialog.
            mBottomSheetDialog.show();
        }
    }

    private void handleToolbar(){

        ImageView toolbarBack, toolbarSetting;
        toolbarBack = findViewById(R.id.iv_back);
        toolbarSetting = findViewById(R.id.iv_setting);

        AppCompatTextView tvToolbarTitle = findViewById(R.id.toolbar_tvTitle);

        String title = getIntent().getStringExtra(IntentKeys.NAME.name());
        tvToolbarTitle.setText(title);

        tvToolbarTitle.setVisibility(View.VISIBLE);

        toolbarBack.setOnClickListener(view ->
                this.onBackPressed());


        toolbarSetting.setOnClickListener(view -> {
            // Opens settings only after data has arrived, passing the temperature limit, the
            // latest raw message, the device id and the toolbar title.
            if (model != null)
                startActivity(new Intent(GeyserVisuals.this, GeyserSettings.class)
                        .putExtra(IntentKeys.CURRENT_TEMPERATURE.name(), model.getTemperatureLimit())
                        .putExtra(IntentKeys.LAST_DATA.name(), message)
                        .putExtra(IntentKeys.DEVICE_ID.name(), deviceId)
                        .putExtra(IntentKeys.NAME.name(), title));
        });
    }

    private void clickEvents(){

        ivBoost.setOnClickListener(view -> {
            // The code picks the 000 suffix when the flag is set and 001 otherwise; the new state
            // is shown only after the next data message updates the flag.
            String command = isBoost ? "BO000" : "BO001";
            if (randomNumber != -1)
                sendCommand(command, randomNumber);

        });

        ivVacation.setOnClickListener(view -> {
            String command = isVacation ? "VN000" : "VN001";
            if (randomNumber != -1)
                sendCommand(command, randomNumber);
        });

        ivTwoHour.setOnClickListener(view -> {
            String command = isTwoHour ? "TH000" : "TH001";
            if (randomNumber != -1)
                sendCommand(command, randomNumber);
        });

        ivTimer.setOnClickListener(view -> {
            // Passes the current timer status string; the edited string that comes back is
            // compared slot by slot in onActivityResult.
            if (model != null)
                startActivityForResult(new Intent(GeyserVisuals.this, TimeSlots.class)
                        .putExtra(IntentKeys.DATA.name(), model.getTimerStatus()), REQUEST_CODE_TIME_SLOT);
        });

        ivEnergyDetails.setOnClickListener(view ->
                showBottomSheet());

    }

    /**
     * Shows the loader before publishing; an acknowledgement broadcast hides it again, and so does
     * an exception thrown here.
     */
    private void sendCommand(String command, int randomNumber) {
        try {
            Constants.getInstance().vibrate(this);
            progressBar.setVisibility(View.VISIBLE);
            connection.sendCommand(command, randomNumber);
        }catch (Exception e){
            e.printStackTrace();
            progressBar.setVisibility(View.GONE);
        }
    }

    private void updateModel(){
        model = new Gson().fromJson(message, GeyserModel.class);
        // The received number is reduced by a tenth of itself using integer division before use.
        // For example, 57 becomes 57 - 5 = 52 and 9 becomes 9 - 0 = 9.
        randomNumber = model.getRandomNumber();

        Log.e("TestRandom", "random number received = "+randomNumber);
        randomNumber = randomNumber - (randomNumber / 10);
        Log.e("TestRandom", "random number after conversion = "+randomNumber);
        tvGuageValue.setText(String.valueOf(model.getCurrentTemperature()));
        gauge.setValue(model.getCurrentTemperature());

        // The flags are set before updateScreen because it reads them, and isBoost also changes
        // the target temperature it shows.
        isBoost = (model.getBoostStatus() == Modes.BoostStatus.ON);
        isVacation = (model.getVacationStatus() == Modes.VacationStatus.ON);
        isTwoHour = model.getTwoHoursWorkStatus() == Modes.TwoHoursWorkStatus.ON;

        updateScreen();

    }

    private void updateScreen(){
        ivBoost.setImageResource(isBoost ? R.drawable.img_boost : R.drawable.img_boost_off);

        ivVacation.setImageResource(isVacation ? R.drawable.img_vacation : R.drawable.img_vacation_off);

        ivTwoHour.setImageResource(isTwoHour? R.drawable.ic_two_hour_on : R.drawable.ic_two_hour_off);


        // A mode value matching none of the cases leaves the icon and the heating indicator as
        // they were.
        switch (model.getCurrentMode()) {
            case Modes.CurrentMode.GAS:
                ivUserMode.setImageResource(R.drawable.ic_gas);
                ivHeating.setVisibility(View.VISIBLE);
                break;
            case Modes.CurrentMode.ELECTRIC:
                ivUserMode.setImageResource(R.drawable.ic_electric);
                ivHeating.setVisibility(View.GONE);
                break;

            case Modes.CurrentMode.BOTH:
                ivUserMode.setImageResource(R.drawable.ic_both);
                ivHeating.setVisibility(View.VISIBLE);
                break;
        }

//        0 = gas is available
//        1 = gas is not available
        switch (model.getNoGasError()) {
            // An unmatched no-gas value leaves the heating icon unchanged.
            case Modes.NOGasStatus.OFF:
                ivHeating.setImageResource(R.drawable.ic_heating_on);
                break;
            case Modes.NOGasStatus.ON:
                ivHeating.setImageResource(R.drawable.ic_heating_off);
                break;
        }

        /// 0 means false
        // 1 means true;
        if (model.getHeaterStatus() == Modes.HeaterStatus.ON) {
            // While boost is on, the target shown is a fixed 65 instead of the temperature limit.
            // For example, with boost on and a limit of 55, it reads "Heating upto 65°C".
            tvHeating.setText(String.format(Locale.getDefault(), "Heating upto\n%d°C", isBoost ? 65 : model.getTemperatureLimit()));
            tvHeating.setVisibility(View.VISIBLE);
        } else
            tvHeating.setVisibility(View.GONE);
    }

    /**
     * This broadcast receiver will receive the messages received by mqtt and pass on the data to update modes
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                try {
                    // Every broadcast is dropped while no connection exists, including the whole
                    // session when the device was offline at creation.
                    if (connection == null)
                        return;

                    // The state is read now so that the publish below happens only while this
                    // screen is in the foreground.
                    Lifecycle.State state = getLifecycle().getCurrentState();

                    final boolean success = intent.getBooleanExtra(BroadcastEnums.SUCCESS.name(), false);
                    // IS_ACK defaults to true, so a broadcast without that extra is treated as an
                    // acknowledgement and only hides the loader.
                    final boolean isACK = intent.getBooleanExtra(BroadcastEnums.IS_ACK.name(), true);
                    // message is overwritten by every broadcast, including acknowledgements and
                    // broadcasts for other clients, before the client id is checked.
                    message = intent.getStringExtra(BroadcastEnums.MESSAGE_RECEIVED.name());
                    String clientId = intent.getStringExtra(BroadcastEnums.CLIENT_ID.name());

                    if (hideLoader){
                        hideLoader = false;
                        progressBar.setVisibility(View.GONE);
                    }

                    // Only broadcasts tagged with this connection's client id update the screen;
                    // the rest are just logged below.
                    if (connection.client.getClientId().equalsIgnoreCase(clientId)){
                        if (isACK)
                            progressBar.setVisibility(View.GONE);
                        else{
                            // A data message is parsed only if it succeeded, is non-null and is
                            // longer than 10 characters.
                            if (success && (message != null) && (message.length() > 10)){
                                updateModel();
                                if (state.equals(Lifecycle.State.RESUMED)){
                                    connection.publishGeyser("Geyser Visuals - Broadcast");
                                }
                            }

                        }
                    }

                    Log.e("TestData", "Data Received: "+connection.client.getClientId().split("-")[1]+"\nsuccess = "+(success ? "true" : "false")+"\nisACK = "+(isACK ? "true" : "false")+"\nmessageLength = "+(message != null ? message.length() : "0")+"\nmessageSize = "+((message != null && message.length() < 50) ? "short" : "long")+"\nmessage = "+(message != null ? message : "message is null")+"\nclientId = "+(clientId == null ? "clientId is null" : clientId));
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        try {
            // Exceptions here are caught so that super.onDestroy still runs.
            unregisterReceiver(broadcastReceiver);
            if (connection != null && connection.client != null){
                connection.client.disconnect();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        super.onDestroy();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Acts only on a confirmed result from the time-slot screen.
        if (requestCode == REQUEST_CODE_TIME_SLOT && resultCode == RESULT_OK){
            // model is null when the screen was made anew while the time slots were open
            if (data != null && model != null){
                String mainData = model.getTimerStatus();
                String updatedData = data.getStringExtra(IntentKeys.DATA.name());

                if (updatedData != null){
                    // Each character is one time slot. Slots are compared by position up to the
                    // shorter of the two strings.
                    char[] updatedSlots = updatedData.toCharArray();
                    char[] currentSlots = mainData.toCharArray();

                    // Send a command for every time slot that changed
                    for (int i=0; i<updatedSlots.length && i<currentSlots.length; i++){
                        char updateData = updatedSlots[i];
                        char previousVal = currentSlots[i];

                        if ((updateData != previousVal) && (randomNumber != -1)){
                            // The command is HT, the slot index padded to two digits, then the new
                            // character. For example, slot 3 changed to '1' gives HT031, while
                            // index 12 gives HT12 plus the character. Each changed slot sends its
                            // own command and shows the loader again.
                            sendCommand("HT" + (i<10?("0"+i):i) + updateData, randomNumber);
                        }
                    }
                }
            }
        }
    }
}

/*
 * Shows live readings from one inverter as a diagram of solar panels, load and grid phases,
 * battery and totals. onCreate runs init, which registers a receiver for inverter broadcasts,
 * binds the views and reads the intent extras (unit price, config and a last-data snapshot used to
 * prefill the screen). It then builds one panel view per configured PV panel, collapses load and
 * grid to a single phase when the config has fewer than two, and opens the MQTT connection for the
 * device id. Each successful broadcast carries a JSON message that updateScreen parses, counts
 * toward a round and routes by its text to one part of the screen. Running load and solar sums are
 * shared across messages and shown when the last configured phase arrives.
 */
package com.nordator.teslainverter.Views.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.nordator.teslainverter.Enums.BroadcastEnums;
import com.nordator.teslainverter.Enums.IntentKeys;
import com.nordator.teslainverter.Helper.Constants;
import com.nordator.teslainverter.Helper.GridSingleItem;
import com.nordator.teslainverter.Helper.InverterMQTTConnection;
import com.nordator.teslainverter.Models.DeviceDetails.Battery;
import com.nordator.teslainverter.Models.DeviceDetails.DeviceDetailsModel;
import com.nordator.teslainverter.Models.DeviceDetails.Grid;
import com.nordator.teslainverter.Models.DeviceDetails.Load;
import com.nordator.teslainverter.Models.DeviceDetails.Pv;
import com.nordator.teslainverter.Models.Devices.Config;
import com.nordator.teslainverter.Models.Devices.LastData;
import com.nordator.teslainverter.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class DeviceVisuals extends AppCompatActivity {
    private final static String TAG = "TestDeviceVisuals";
    /**
     * One GridSingleItem per built PV panel, kept in build order; a PV message with phase n
     * updates the item at index n - 1.
     */
    private final ArrayList<GridSingleItem> viewArrayList = new ArrayList<>();
    private RelativeLayout rlPVMain;
    private ImageView ivLoad1, ivLoad2, ivLoad3;
    private TextView tvLoad1, tvLoad2, tvLoad3, tvBatteryPercentage, tvGrid1, tvGrid2, tvGrid3, tvTotalSolar, tvTotalLoad,
            tvTotalMoney, tvTotalEnergy;
    private LinearLayout llGridMain, llGrid2, llLoadMain, llLoad2;
    private ImageView ivBattery, ivGrid1, ivGrid2, ivGrid3;
    private ImageView viewPV, viewGrid1, viewGrid2, viewGrid3;

    private InverterMQTTConnection connection;

    //region non-ui variables
    private int totalSolar = 0, totalLoad = 0;
    /**
     * Price per energy unit from the UNIT_PRICE extra, 0 when it is absent; the money label is the
     * energy total times this value, so a 0 price shows a zero amount.
     */
    private double unitPrice = 0;
    /**
     * messagesInRound counts the messages of the current round, messagesPerRound is the number
     * expected per round, and pvAmount is the number of solar panels built.
     */
    private int messagesInRound = 0, pvAmount = 0, messagesPerRound = 0;

    /**
     * Read from the intent extras in init and may stay null; onCreate and init then fall back to
     * one load phase, one grid phase and one PV panel.
     */
    private Config config;

    //endregion


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before init, whose findViewById calls need it to find the views.
        setContentView(R.layout.visual_details);
        // init fills config, pvAmount and messagesPerRound, which every later step here reads, so it
        // has to run first.
        init();

        // Uses pvAmount from init; with a config Pv of "3", three panel views are built and laid
        // out.
        createPVLayout();
        // Without config, one phase of load and grid is shown, as one PV panel is built
        if (config == null || Integer.parseInt(config.getLoad()) < 2)
            loadAmount1();
        else {
            // With two or more load phases all three load labels keep the 3sdp size; with one,
            // loadAmount1 hides llLoad2 and enlarges the first icon instead.
            tvLoad1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen._3sdp));
            tvLoad2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen._3sdp));
            tvLoad3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen._3sdp));

        }

        if (config == null || Integer.parseInt(config.getGrid()) < 2)
            gridAmount1();
        else {
            // With two or more grid phases the labels shrink from the 4sdp set in init to 2sdp.
            tvGrid1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen._2sdp));
            tvGrid2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen._2sdp));
            tvGrid3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen._2sdp));

        }

        // Created last; the receiver registered in init is already listening by then, and the
        // device id comes from the DEVICE_ID extra.
        connection = new InverterMQTTConnection(this, getIntent().getStringExtra(IntentKeys.DEVICE_ID.name()));
    }

    /**
     * Parses one JSON message and updates only the section the message names; every other section
     * keeps the values it last showed.
     */
    private void updateScreen(String message) {
        Log.e("TestInverter", "Data Received\n" + message);
        // Parsing happens before the message is counted, so malformed JSON throws here without
        // counting toward the round, and the receiver catches the exception.
        DeviceDetailsModel details = new Gson().fromJson(message, DeviceDetailsModel.class);

        // Every message counts toward the round, so one that fails below still lets the round
        // complete. Once every expected message has arrived, the next round is requested. With
        // messagesPerRound 0, messagesInRound is at least 1 here, so the round never completes and
        // nothing is published.
        if (++messagesInRound == messagesPerRound) {
            messagesInRound = 0;
            connection.publish();
        }

        // The section is chosen by substring of the lowercased text, in this order, so a message
        // that contains "load" anywhere is handled as load even if it also contains "grid" or
        // "pv".
        if (message != null) {
            if (message.toLowerCase().contains("load")) {
                Load load = details.getLoad();
                // Phases 1 to 3 each fill their own label and icon; s values 0, 1 and 2 pick the
                // grey, default and red icons, and any other s keeps the previous icon. A phase
                // outside 1 to 3 updates no label and adds nothing to the sum.
                if (load.getPh() == 1) {
                    tvLoad1.setText(String.format(Locale.ENGLISH, "%dW", load.getW()));
                    if (load.getS().equals(0)) {
                        ivLoad1.setImageResource(R.drawable.ic_load_grey);

                    } else if (load.getS().equals(1)) {
                        ivLoad1.setImageResource(R.drawable.ic_load_default);

                    } else if (load.getS().equals(2)) {
                        ivLoad1.setImageResource(R.drawable.ic_load_red);
                    }
                    totalLoad += load.getW();
                } else if (load.getPh() == 2) {
                    tvLoad2.setText(String.format(Locale.ENGLISH, "%dW", load.getW()));
                    if (load.getS().equals(0)) {
                        ivLoad2.setImageResource(R.drawable.ic_load_grey);

                    } else if (load.getS().equals(1)) {
                        ivLoad2.setImageResource(R.drawable.ic_load_default);

                    } else if (load.getS().equals(2)) {
                        ivLoad2.setImageResource(R.drawable.ic_load_red);
                    }
                    totalLoad += load.getW();

                } else if (load.getPh() == 3) {
                    tvLoad3.setText(String.format(Locale.ENGLISH, "%dW", load.getW()));
                    if (load.getS().equals(0)) {
                        ivLoad3.setImageResource(R.drawable.ic_load_grey);

                    } else if (load.getS().equals(1)) {
                        ivLoad3.setImageResource(R.drawable.ic_load_default);
                    } else if (load.getS().equals(2)) {
                        ivLoad3.setImageResource(R.drawable.ic_load_red);
                    }
                    totalLoad += load.getW();
                }

                // totalLoad is shown and reset when the configured phase count arrives. Example
                // with a config load of "3": phases 1, 2 and 3 at 200, 150 and 100 W give 450W on
                // the phase 3 message. A phase that arrives after that one is carried into the
                // next sum.
                if (Integer.parseInt(config.getLoad()) == load.getPh()) {
                    tvTotalLoad.setText(String.format(Locale.getDefault(), "%dW", totalLoad));
                    totalLoad = 0;
                }

            } else if (message.toLowerCase().contains("grid")) {
                Grid grid = details.getGrid();
                // Checked on every grid message regardless of phase: dis 1 shows all three grid
                // labels, while null or any other value hides them.
                if (grid.getDis() != null && grid.getDis() == 1) {
                    tvGrid1.setVisibility(View.VISIBLE);
                    tvGrid2.setVisibility(View.VISIBLE);
                    tvGrid3.setVisibility(View.VISIBLE);
                } else {
                    tvGrid1.setVisibility(View.GONE);
                    tvGrid2.setVisibility(View.GONE);
                    tvGrid3.setVisibility(View.GONE);

                }

                if (grid.getPh() == 1) {
                    tvGrid1.setText(String.format(Locale.ENGLISH, "%dW", grid.getW()));
                    if (grid.getS().equals(0)) {
                        ivGrid1.setImageResource(R.drawable.ic_grid_grey);
                    } else if (grid.getS().equals(1)) {
                        ivGrid1.setImageResource(R.drawable.ic_grid_default);
                    } else if (grid.getS().equals(2)) {
                        ivGrid1.setImageResource(R.drawable.ic_grid_red);
                    }

                    // d 1 plays the forward animation and d 2 the backward one in this phase's
                    // view; any other d leaves whatever animation was loaded before.
                    if (grid.getD().equals(1)) {
                        Glide.with(viewGrid1).load(R.drawable.gif_fwd).into(viewGrid1);
                    } else if (grid.getD().equals(2)) {
                        Glide.with(viewGrid1).load(R.drawable.gif_back).into(viewGrid1);
                    }

                } else if (grid.getPh() == 2) {
                    tvGrid2.setText(String.format(Locale.ENGLISH, "%dW", grid.getW()));
                    if (grid.getS().equals(0)) {
                        ivGrid2.setImageResource(R.drawable.ic_grid_grey);
                    } else if (grid.getS().equals(1)) {
                        ivGrid2.setImageResource(R.drawable.ic_grid_default);
                    } else if (grid.getS().equals(2)) {
                        ivGrid2.setImageResource(R.drawable.ic_grid_red);
                    }
                    if (grid.getD().equals(1)) {
                        Glide.with(viewGrid2).load(R.drawable.gif_fwd).into(viewGrid2);
                    } else if (grid.getD().equals(2)) {
                        Glide.with(viewGrid2).load(R.drawable.gif_back).into(viewGrid2);
                    }

                } else if (grid.getPh() == 3) {
                    tvGrid3.setText(String.format(Locale.ENGLISH, "%dW", grid.getW()));
                    if (grid.getS().equals(0)) {
                        ivGrid3.setImageResource(R.drawable.ic_grid_grey);
                    } else if (grid.getS().equals(1)) {
                        ivGrid3.setImageResource(R.drawable.ic_grid_default);
                    } else if (grid.getS().equals(2)) {
                        ivGrid3.setImageResource(R.drawable.ic_grid_red);
                    }
                    if (grid.getD().equals(1)) {
                        Glide.with(viewGrid3).load(R.drawable.gif_fwd).into(viewGrid3);
                    } else if (grid.getD().equals(2)) {
                        Glide.with(viewGrid3).load(R.drawable.gif_back).into(viewGrid3);
                    }

                }
            } else if (message.toLowerCase().contains("battery")) {
                Battery battery = details.getBattery();
                // pt is formatted with %d, so it is an integer percentage; 87 shows as 87%. The s
                // values map to battery icons the same way as for load.
                tvBatteryPercentage.setText(String.format(Locale.ENGLISH, "%d%%", battery.getPt()));
                if (battery.getS().equals(0)) {
                    ivBattery.setImageResource(R.drawable.ic_battery_grey);

                } else if (battery.getS().equals(1)) {
                    ivBattery.setImageResource(R.drawable.ic_battery_default);

                } else if (battery.getS().equals(2)) {
                    ivBattery.setImageResource(R.drawable.ic_battery_red);
                }
            } else if (message.toLowerCase().contains("pv")) {
                Pv pv = details.getPv();

                // The guard skips readings whose phase is beyond the panels built; with no config
                // only one panel exists, so a phase 2 reading is neither shown nor added to
                // totalSolar, though the animation and total check below still run.
                if (viewArrayList.size() >= pv.getPh()) {
                    viewArrayList.get(pv.getPh() - 1).getTextView().setText(String.format(Locale.ENGLISH, "%dW", pv.getW()));
                    totalSolar += pv.getW();
                    if (pv.getS().equals(0)) {
                        viewArrayList.get(pv.getPh() - 1).getImageView().setImageResource(R.drawable.ic_solar_grey);
                    } else if (pv.getS().equals(1)) {
                        viewArrayList.get(pv.getPh() - 1).getImageView().setImageResource(R.drawable.ic_solar_default);

                    } else if (pv.getS().equals(2)) {
                        viewArrayList.get(pv.getPh() - 1).getImageView().setImageResource(R.drawable.ic_solar_red);
                    }
                }

                // Unlike grid, any d other than 1 hides the PV flow view instead of keeping its
                // last animation.
                if (pv.getD().equals(1)) {
                    viewPV.setVisibility(View.VISIBLE);
                    Glide.with(viewPV).load(R.drawable.gif_fwd).into(viewPV);
                } else {
                    viewPV.setVisibility(View.GONE);
                }
                // Same show-and-reset rule as the load total, keyed on the configured PV count.
                if (Integer.parseInt(config.getPv()) == pv.getPh()) {
                    tvTotalSolar.setText(String.format(Locale.getDefault(), "%dW", totalSolar));
                    totalSolar = 0;
                }
            } else if (message.toLowerCase().contains("oth")) {
                // et is formatted with %d, so the energy total is integral here, whereas the
                // prefill in init shows it as a string.
                tvTotalEnergy.setText(String.format(Locale.getDefault(), "%dkWH", details.getOth().getEt()));
                DecimalFormat dFormat = (DecimalFormat) NumberFormat.getCurrencyInstance();
                // Removing the currency sign keeps the default locale's grouping and fraction
                // digits without its symbol; with a pattern of ¤#,##0.00, et 120 at unitPrice 25.5
                // gives 3060 and shows Rs. 3,060.00.
                String pattern = dFormat.toPattern().replace("\u00A4", "").trim();
                DecimalFormat dcf = new DecimalFormat(pattern);

                tvTotalMoney.setText(String.format(Locale.getDefault(), "Rs. %s", dcf.format(details.getOth().getEt() * unitPrice)));
            }
        }
    }

    /**
     * Handles the INVERTER_MESSAGE broadcasts it is registered for in init; it is unregistered in
     * onDestroy.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An exception thrown inside updateScreen is caught here, after the message has counted
            // toward the round. A failed broadcast does not count.
            try {
                // A missing SUCCESS extra counts as failure and shows the toast; clientId is only
                // logged.
                boolean success = intent.getBooleanExtra(BroadcastEnums.SUCCESS.name(), false);
                String message = intent.getStringExtra(BroadcastEnums.MESSAGE_RECEIVED.name());
                String clientId = intent.getStringExtra(BroadcastEnums.CLIENT_ID.name());
                Log.e(TAG, "onReceive:\nmessage: " + message + "\nclientId: " + (clientId == null ? "null" : clientId));

                if (success)
                    updateScreen(message);
                else
                    Toast.makeText(context, "failed", Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };


    /**
     * Besides binding views, sets the base text sizes that onCreate may later override, and
     * derives pvAmount and messagesPerRound from the extras.
     */
    private void init() {
        try {
            // RECEIVER_NOT_EXPORTED keeps other apps from delivering to this receiver; the action
            // string is the INVERTER_MESSAGE enum name.
            ContextCompat.registerReceiver(this, broadcastReceiver, new IntentFilter(BroadcastEnums.INVERTER_MESSAGE.name()),
                    ContextCompat.RECEIVER_NOT_EXPORTED);

            rlPVMain = findViewById(R.id.visualDetails_rlPVMain);
            tvBatteryPercentage = findViewById(R.id.visualDetails_tvBatteryPercentage);

            viewPV = findViewById(R.id.visualDetails_viewSolar);
            viewGrid1 = findViewById(R.id.visualDetails_viewGrid1);
            viewGrid2 = findViewById(R.id.visualDetails_viewGrid2);
            viewGrid3 = findViewById(R.id.visualDetails_viewGrid3);

            ivGrid1 = findViewById(R.id.visualDetails_ivGrid1);
            ivGrid2 = findViewById(R.id.visualDetails_ivGrid2);
            ivGrid3 = findViewById(R.id.visualDetails_ivGrid3);

            ivLoad1 = findViewById(R.id.visualDetails_ivLoad1);
            ivLoad2 = findViewById(R.id.visualDetails_ivLoad2);
            ivLoad3 = findViewById(R.id.visualDetails_ivLoad3);

            tvGrid1 = findViewById(R.id.visualDetails_tvGrid1);
            tvGrid2 = findViewById(R.id.visualDetails_tvGrid2);
            tvGrid3 = findViewById(R.id.visualDetails_tvGrid3);

            tvLoad1 = findViewById(R.id.visualDetails_tvLoad1);
            tvLoad2 = findViewById(R.id.visualDetails_tvLoad2);
            tvLoad3 = findViewById(R.id.visualDetails_tvLoad3);

            // Grid labels start at 4sdp; onCreate shrinks them to 2sdp when the config has two or
            // more grid phases.
            tvGrid1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen._4sdp));
            tvGrid2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen._4sdp));
            tvGrid3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen._4sdp));

            tvLoad1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen._3sdp));
            tvLoad2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen._3sdp));
            tvLoad3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen._3sdp));

            tvBatteryPercentage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen._3sdp));

            llGridMain = findViewById(R.id.visualDetails_llGridMain);
            llGrid2 = findViewById(R.id.visualDetails_llGrid2);

            llLoadMain = findViewById(R.id.visualDetails_llLoadMain);
            llLoad2 = findViewById(R.id.visualDetails_llLoad2);

            ivBattery = findViewById(R.id.visualDetails_ivBattery);

            //region Last data

            tvTotalSolar = findViewById(R.id.tv_total_solar);
            tvTotalLoad = findViewById(R.id.tv_total_load);
            tvTotalMoney = findViewById(R.id.tv_total_money);
            tvTotalEnergy = findViewById(R.id.tv_total_energy);

            tvTotalSolar.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen._3sdp));
            tvTotalLoad.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen._3sdp));
            tvTotalMoney.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen._3sdp));
            tvTotalEnergy.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen._3sdp));


            // An exception anywhere in this block skips everything after it, including the config
            // setup at the end. pvAmount and messagesPerRound then stay 0.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                unitPrice = extras.getDouble(IntentKeys.UNIT_PRICE.name(), 0);
                // config is assigned before the last-data parsing, so a number that fails to parse
                // below leaves config set but pvAmount at 0. createPVLayout then divides by zero
                // in floating point, which does not throw, and builds no panels, while onCreate
                // still reads config for load and grid.
                config = extras.getParcelable(IntentKeys.DATA.name());

                LastData lastData = extras.getParcelable(IntentKeys.LAST_DATA.name());
                if (lastData != null) {

                    if (lastData.getBatPercent() != null)
                        tvBatteryPercentage.setText(String.format(Locale.ENGLISH, "%s%%", lastData.getBatPercent()));

                    // Load watts arrive as strings; each phase that is present is parsed into the
                    // sum and shown as given. Example: 200, 150 and null give a total of 350W.
                    if (lastData.getLoadWatts1() != null) {
                        totalLoad += Integer.parseInt(lastData.getLoadWatts1());
                        tvLoad1.setText(String.format(Locale.ENGLISH, "%sW", lastData.getLoadWatts1()));
                    }

                    if (lastData.getLoadWatts2() != null) {
                        totalLoad += Integer.parseInt(lastData.getLoadWatts2());
                        tvLoad2.setText(String.format(Locale.ENGLISH, "%sW", lastData.getLoadWatts2()));
                    }
                    if (lastData.getLoadWatts3() != null) {
                        totalLoad += Integer.parseInt(lastData.getLoadWatts3());
                        tvLoad3.setText(String.format(Locale.ENGLISH, "%sW", lastData.getLoadWatts3()));
                    }
                    tvTotalLoad.setText(String.format(Locale.getDefault(), "%dW", totalLoad));
                    // Reset so that the live phase messages start a fresh sum.
                    totalLoad = 0;

                    // PV watts only feed the total here; none of them are written to the panel
                    // views, which are built later by createPVLayout.
                    if (lastData.getPvWatts1() != null)
                        totalSolar += Integer.parseInt(lastData.getPvWatts1());
                    if (lastData.getPvWatts2() != null)
                        totalSolar += Integer.parseInt(lastData.getPvWatts2());
                    if (lastData.getPvWatts3() != null)
                        totalSolar += Integer.parseInt(lastData.getPvWatts3());

                    tvTotalSolar.setText(String.format(Locale.getDefault(), "%dW", totalSolar));
                    totalSolar = 0;

                    // The energy total is a string; its text is shown first, so a non-numeric
                    // value appears on screen and then throws in parseDouble, leaving the money
                    // label unchanged and skipping the config setup.
                    if (lastData.getEnergyTotal() != null) {
                        tvTotalEnergy.setText(String.format(Locale.getDefault(), "%skWH", lastData.getEnergyTotal()));
                        DecimalFormat dFormat = (DecimalFormat) NumberFormat.getCurrencyInstance();
                        String pattern = dFormat.toPattern().replace("\u00A4", "").trim();
                        DecimalFormat dcf = new DecimalFormat(pattern);
                        tvTotalMoney.setText(String.format(Locale.getDefault(), "Rs. %s", dcf.format(Double.parseDouble(lastData.getEnergyTotal()) * unitPrice)));
                    }
                }
            }

            // Without config, one PV panel is built and messagesPerRound stays 0, so no follow-up
            // publish is ever sent.
            if (config != null) {
                pvAmount = Integer.parseInt(config.getPv());
                // The config total becomes the round size that updateScreen counts messages
                // against before it calls publish.
                messagesPerRound = config.getTotal();
            } else
                pvAmount = 1;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Single-phase load layout: llLoadMain gets a weight sum of 1, llLoad2 is hidden, and the
     * first load icon is resized to 40sdp square.
     */
    private void loadAmount1() {
        llLoadMain.setWeightSum(1f);
        llLoad2.setVisibility(View.GONE);

        ViewGroup.LayoutParams viewParams = ivLoad1.getLayoutParams();
        viewParams.width = (int) getResources().getDimension(R.dimen._40sdp);
        viewParams.height = (int) getResources().getDimension(R.dimen._40sdp);

        ivLoad1.setLayoutParams(viewParams);
    }

    /**
     * Same single-phase collapse for the grid: llGrid2 is hidden and the first grid icon is
     * resized to 40sdp square.
     */
    private void gridAmount1() {
        llGridMain.setWeightSum(1f);
        llGrid2.setVisibility(View.GONE);

        ViewGroup.LayoutParams vParams = ivGrid1.getLayoutParams();
        vParams.width = (int) getResources().getDimension(R.dimen._40sdp);
        vParams.height = (int) getResources().getDimension(R.dimen._40sdp);

        ivGrid1.setLayoutParams(vParams);
    }

    private void createPVLayout() {
        // Width per panel is (screen width minus 12sdp) divided by pvAmount, minus 2sdp, then
        // capped at 40sdp, so small counts get 40sdp and larger counts shrink to fit.
        int contentWidth = (int) ((Constants.getInstance().getScreenWidth(this) - getResources().getDimension(R.dimen._12sdp)) / pvAmount - getResources().getDimension(R.dimen._2sdp));
        if (contentWidth > getResources().getDimension(R.dimen._40sdp)) {
            contentWidth = (int) getResources().getDimension(R.dimen._40sdp);
        }
        // Each item is placed relative to items built before it, so they must be added in index
        // order.
        for (int i = 0; i < pvAmount; i++) {
            viewArrayList.add(new GridSingleItem(this, contentWidth));
            LinearLayout layout = viewArrayList.get(i).getLinearLayout();
            RelativeLayout.LayoutParams params = viewArrayList.get(i).getParams();
            // Even counts put items 0 and 1 side by side on the top row, with item 1 to the start
            // of item 0; odd counts centre item 0 alone.
            if (pvAmount % 2 == 0 && (i == 0 || i == 1)) {
                rlPVMain.setGravity(Gravity.CENTER_HORIZONTAL);
                if (i == 1) {
                    params.addRule(RelativeLayout.START_OF, viewArrayList.get(0).getLinearLayout().getId());
                    params.setMargins(0, (int) getResources().getDimension(R.dimen._8sdp), (int) getResources().getDimension(R.dimen._3sdp), 0);
                } else {
                    params.setMargins(0, (int) getResources().getDimension(R.dimen._8sdp), 0, 0);
                }
            } else if (i == 0) {
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                params.setMargins(0, (int) getResources().getDimension(R.dimen._8sdp), 0, 0);
            } else if (i % 2 == 1) {
                LinearLayout view = viewArrayList.get((i == 1) ? (i - 1) : (i - 2)).getLinearLayout();
                params.addRule(RelativeLayout.BELOW, view.getId());
                params.addRule(RelativeLayout.START_OF, view.getId());
                params.setMargins(0, (int) getResources().getDimension(R.dimen._minus11sdp), (int) getResources().getDimension(R.dimen._3sdp), 0);
            } else {
                LinearLayout view = viewArrayList.get(i - 2).getLinearLayout();
                params.addRule(RelativeLayout.BELOW, view.getId());
                params.addRule(RelativeLayout.END_OF, view.getId());
                params.setMargins((int) getResources().getDimension(R.dimen._3sdp), (int) getResources().getDimension(R.dimen._minus11sdp), 0, 0);
            }
            rlPVMain.addView(layout, params);
        }
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in init; connection is checked because it is assigned only at
        // the end of onCreate.
        unregisterReceiver(broadcastReceiver);
        if (connection != null) {
            connection.disconnect();
        }
        super.onDestroy();
    }
}

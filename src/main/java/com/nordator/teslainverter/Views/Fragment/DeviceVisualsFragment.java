/*
 * Shows live inverter readings in a fragment. A broadcast receiver, registered when the view is
 * created, takes each INVERTER_MESSAGE intent and parses its DATA extra as JSON. updateScreen then
 * sends it by the first keyword it contains (load, grid, battery, pv, oth) to the matching labels,
 * icons and flow animations. Bundle arguments read in init supply the unit price, the device
 * config and the last known readings that fill the screen before live data arrives. The config
 * sets how many PV tiles createPVLayout builds and after which phase the running load and solar
 * totals are shown and reset. onAttach must run before the view is made, since init and
 * createPVLayout use the stored context.
 */
package com.nordator.teslainverter.Views.Fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.nordator.teslainverter.Enums.BroadcastEnums;
import com.nordator.teslainverter.Enums.IntentKeys;
import com.nordator.teslainverter.Helper.Constants;
import com.nordator.teslainverter.Helper.GridSingleItem;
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

/**
 * Arguments are optional: with none, unitPrice is 0, so any cost shown is 0, and one PV tile is
 * built.
 */
public class DeviceVisualsFragment extends Fragment {

    private static final String TAG = "TestDeviceVisuals";

    /**
     * Flow animation targets: Glide plays gif_fwd or gif_back into viewGrid1 to viewGrid3 by grid
     * direction, and viewPV shows gif_fwd only while the PV direction is 1.
     */
    private ImageView viewGrid1, viewGrid2, viewGrid3, viewPV;
    private ImageView ivBattery, ivGrid1, ivGrid2, ivGrid3, ivLoad1, ivLoad2, ivLoad3;
    private TextView tvBatteryPercentage, tvGrid1, tvGrid2, tvGrid3, tvLoad1, tvLoad2, tvLoad3;
    private RelativeLayout rlPVMain;
    private LinearLayout llGrid2, llLoad2;
    private Config config;
    private View view;
    private TextView tvTotalSolar;
    private TextView tvTotalLoad;
    private TextView tvTotalMoney;
    private TextView tvTotalEnergy;
    /**
     * Running watt sums across per-phase messages. Each is shown and reset when the message for
     * the configured last phase arrives, so a lost message for that phase, or one for a higher
     * phase, makes the sum carry into the next display.
     */
    private int totalSolar = 0, totalLoad = 0;
    /**
     * Price per energy unit from the arguments; it is multiplied by the energy total to give the
     * money figure.
     */
    private double unitPrice = 0;
    private Context context;
    /**
     * messagesInRound counts messages since the last PUBLISH_DATA broadcast and messagesPerRound
     * comes from config.getTotal(). pvAmount is the PV tile count, set in init and used by
     * createPVLayout as divisor and loop bound.
     */
    private int messagesInRound = 0, pvAmount = 0, messagesPerRound = 0;

    /**
     * PV tiles in phase order, rebuilt by createPVLayout; updateScreen reaches phase n through
     * index n - 1.
     */
    private final ArrayList<GridSingleItem> viewArrayList = new ArrayList<>();
    /**
     * Registered without a handler, so onReceive runs on the main thread and can touch views
     * directly. An exception while parsing or updating is printed and the rest of that message is
     * skipped, but view changes already made stay.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String deviceMessage = intent.getStringExtra(IntentKeys.DATA.name());
                updateScreen(deviceMessage);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    };

    /**
     * Parses one JSON message and updates the widgets for its kind. The kind is picked by
     * lowercase substring, tested in the order load, grid, battery, pv, oth, so a text holding
     * several of these words takes the first branch. Status s maps 0 to grey, 1 to default and 2
     * to red; other values keep the current icon.
     */
    private void updateScreen(String deviceMessage) {
        Log.e("TestInverter", "Data Received\n" + deviceMessage);
        // Gson gives a null model for a null message, but for that case only the counter below
        // runs.
        DeviceDetailsModel model = new Gson().fromJson(deviceMessage, DeviceDetailsModel.class);
        // Every message counts, even one matching no kind or failing below. After messagesPerRound
        // messages, PUBLISH_DATA is broadcast and the count restarts. With messagesPerRound 0 the
        // broadcast is never sent.
        messagesInRound++;
        if (messagesInRound == messagesPerRound) {
            messagesInRound = 0;
            // The intent carries no extras; receivers learn only that a round of messages is
            // complete.
            context.sendBroadcast(new Intent(BroadcastEnums.PUBLISH_DATA.name()));
        }
        if (deviceMessage != null) {
            if (deviceMessage.toLowerCase().contains("load")) {
                Load load = model.getLoad();
                // Phases 1 to 3 fill their own label and add to totalLoad; any other phase number
                // changes no label but can still close the round below.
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

                // Example with a config load of "3": messages of 500, 300 and 200 W for phases 1,
                // 2 and 3 give totalLoad 1000. It is shown as "1000 W" on the phase 3 message,
                // then reset.
                if (Integer.parseInt(config.getLoad()) == load.getPh()) {
                    tvTotalLoad.setText(String.format(Locale.getDefault(), "%d W", totalLoad));
                    totalLoad = 0;
                }

            } else if (deviceMessage.toLowerCase().contains("grid")) {
                Grid grid = model.getGrid();

                // The dis flag toggles all three grid watt labels together; any value but 1, or
                // none, hides them.
                if (grid.getDis() != null && grid.getDis() == 1) {
                    tvGrid1.setVisibility(View.VISIBLE);
                    tvGrid2.setVisibility(View.VISIBLE);
                    tvGrid3.setVisibility(View.VISIBLE);
                } else {
                    tvGrid1.setVisibility(View.GONE);
                    tvGrid2.setVisibility(View.GONE);
                    tvGrid3.setVisibility(View.GONE);
                }

                // Grid keeps no total; the phase only decides which label, icon and animation
                // change.
                if (grid.getPh() == 1) {
                    tvGrid1.setText(String.format(Locale.ENGLISH, "%dW", grid.getW()));
                    if (grid.getS().equals(0)) {
                        ivGrid1.setImageResource(R.drawable.ic_grid_grey);
                    } else if (grid.getS().equals(1)) {
                        ivGrid1.setImageResource(R.drawable.ic_grid_default);
                    } else if (grid.getS().equals(2)) {
                        ivGrid1.setImageResource(R.drawable.ic_grid_red);
                    }
                    // Direction d picks the flow gif: 1 forward, 2 back; other values leave the
                    // current animation as it is.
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
            } else if (deviceMessage.toLowerCase().contains("battery")) {
                Battery battery = model.getBattery();
                // %d%% prints the value followed by a literal percent sign, e.g. 85 gives "85%".
                tvBatteryPercentage.setText(String.format(Locale.ENGLISH, "%d%%", battery.getPt()));

                if (battery.getS().equals(0)) {
                    ivBattery.setImageResource(R.drawable.ic_battery_grey);
                } else if (battery.getS().equals(1)) {
                    ivBattery.setImageResource(R.drawable.ic_battery_default);
                } else if (battery.getS().equals(2)) {
                    ivBattery.setImageResource(R.drawable.ic_battery_red);
                }
            } else if (deviceMessage.toLowerCase().contains("pv")) {
                Pv pv = model.getPv();

                // The size check skips phases with no tile, e.g. phase 3 when only two tiles were
                // built; those watts also stay out of totalSolar.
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

                // PV has a single flow view, shown with the forward gif when d is 1 and hidden for
                // any other value; there is no backward animation here.
                if (pv.getD().equals(1)) {
                    viewPV.setVisibility(View.VISIBLE);
                    Glide.with(viewPV).load(R.drawable.gif_fwd).into(viewPV);
                } else {
                    viewPV.setVisibility(View.GONE);
                }

                // Same round logic as the load total: the sum shows once the message for the phase
                // equal to config.getPv() arrives.
                if (Integer.parseInt(config.getPv()) == pv.getPh()) {
                    tvTotalSolar.setText(String.format(Locale.getDefault(), "%d W", totalSolar));
                    totalSolar = 0;
                }

            } else if (deviceMessage.toLowerCase().contains("oth")) {
                // Number pattern of the default currency format without the currency sign
                DecimalFormat formater = (DecimalFormat) NumberFormat.getCurrencyInstance();
                String pattern = formater.toPattern().replace("¤", "").trim();
                formater = new DecimalFormat(pattern);
                // Example: et 12.5 and unitPrice 8 give 100, written as "Rs. 100.00" when the
                // pattern is #,##0.00, and the energy line reads "12.50 kWH".
                tvTotalMoney.setText(String.format(Locale.getDefault(), "Rs. %s", formater.format(model.getOth().getEt() * unitPrice)));
                tvTotalEnergy.setText(String.format(Locale.getDefault(), "%s kWH", formater.format(model.getOth().getEt())));
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        Log.d(TAG, "onAttach: ");
        // init, createPVLayout and updateScreen all use this context for the receiver, resources
        // and broadcasts, so it must be set before the view is created.
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        Log.d(TAG, "onDetach: ");
        super.onDetach();
        // The fragment keeps no reference to the host after detach. onDestroyView has already run
        // by this point.
        context = null;
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView: ");
        try {
            if (context != null) {
                // onDestroyView runs before onDetach, so context is normally still set here.
                // Unregistering a receiver that isn't registered throws IllegalArgumentException,
                // which is caught below.
                context.unregisterReceiver(broadcastReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView: ");
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.visual_details, container, false);
        // init must come first: it finds rlPVMain and sets pvAmount and config, which the lines
        // below use.
        init();
        createPVLayout();
        // A config load of "1" hides the second load row, "2" or more shows it, and no config
        // hides it; grid follows the same rule. The third rows are not toggled here.
        if (config == null || Integer.parseInt(config.getLoad()) < 2) {
            llLoad2.setVisibility(View.GONE);
        } else {
            llLoad2.setVisibility(View.VISIBLE);
        }
        if (config == null || Integer.parseInt(config.getGrid()) < 2) {
            llGrid2.setVisibility(View.GONE);
        } else {
            llGrid2.setVisibility(View.VISIBLE);
        }
        return view;
    }

    private void init() {
        try {
            // Not exported, so only broadcasts from this app reach the receiver. It is registered
            // on each view creation and unregistered in onDestroyView.
            ContextCompat.registerReceiver(context, broadcastReceiver, new IntentFilter(BroadcastEnums.INVERTER_MESSAGE.name()), ContextCompat.RECEIVER_NOT_EXPORTED);
            rlPVMain = view.findViewById(R.id.visualDetails_rlPVMain);
            tvBatteryPercentage = view.findViewById(R.id.visualDetails_tvBatteryPercentage);
            viewPV = view.findViewById(R.id.visualDetails_viewSolar);
            viewGrid1 = view.findViewById(R.id.visualDetails_viewGrid1);
            viewGrid2 = view.findViewById(R.id.visualDetails_viewGrid2);
            viewGrid3 = view.findViewById(R.id.visualDetails_viewGrid3);
            ivBattery = view.findViewById(R.id.visualDetails_ivBattery);
            ivGrid1 = view.findViewById(R.id.visualDetails_ivGrid1);
            ivGrid2 = view.findViewById(R.id.visualDetails_ivGrid2);
            ivGrid3 = view.findViewById(R.id.visualDetails_ivGrid3);
            ivLoad1 = view.findViewById(R.id.visualDetails_ivLoad1);
            ivLoad2 = view.findViewById(R.id.visualDetails_ivLoad2);
            ivLoad3 = view.findViewById(R.id.visualDetails_ivLoad3);
            tvGrid1 = view.findViewById(R.id.visualDetails_tvGrid1);
            tvGrid2 = view.findViewById(R.id.visualDetails_tvGrid2);
            tvGrid3 = view.findViewById(R.id.visualDetails_tvGrid3);
            tvLoad1 = view.findViewById(R.id.visualDetails_tvLoad1);
            tvLoad2 = view.findViewById(R.id.visualDetails_tvLoad2);
            tvLoad3 = view.findViewById(R.id.visualDetails_tvLoad3);
            llGrid2 = view.findViewById(R.id.visualDetails_llGrid2);
            llLoad2 = view.findViewById(R.id.visualDetails_llLoad2);
            tvTotalSolar = view.findViewById(R.id.tv_total_solar);
            tvTotalLoad = view.findViewById(R.id.tv_total_load);
            tvTotalMoney = view.findViewById(R.id.tv_total_money);
            tvTotalEnergy = view.findViewById(R.id.tv_total_energy);

            tvTotalSolar.setTextSize(TypedValue.COMPLEX_UNIT_DIP, context.getResources().getDimension(R.dimen._4sdp));
            tvTotalLoad.setTextSize(TypedValue.COMPLEX_UNIT_DIP, context.getResources().getDimension(R.dimen._4sdp));
            tvTotalMoney.setTextSize(TypedValue.COMPLEX_UNIT_DIP, context.getResources().getDimension(R.dimen._4sdp));
            tvTotalEnergy.setTextSize(TypedValue.COMPLEX_UNIT_DIP, context.getResources().getDimension(R.dimen._4sdp));

            tvGrid1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, context.getResources().getDimension(R.dimen._4sdp));
            tvGrid2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, context.getResources().getDimension(R.dimen._4sdp));
            tvGrid3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, context.getResources().getDimension(R.dimen._4sdp));
            tvLoad1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, context.getResources().getDimension(R.dimen._4sdp));
            tvLoad2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, context.getResources().getDimension(R.dimen._4sdp));
            tvLoad3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, context.getResources().getDimension(R.dimen._4sdp));
            tvBatteryPercentage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, context.getResources().getDimension(R.dimen._4sdp));

            // Arguments are read after the views are found, since the last readings are written
            // into those views.
            Bundle bundle = getArguments();
            if (bundle != null) {
                unitPrice = bundle.getDouble(IntentKeys.UNIT_PRICE.name(), 0);
                config = bundle.getParcelable(IntentKeys.DATA.name());
                LastData lastData = bundle.getParcelable(IntentKeys.LAST_DATA.name());

                if (lastData != null) {
                    if (lastData.getBatPercent() != null) {
                        tvBatteryPercentage.setText(String.format(Locale.ENGLISH, "%s%%", lastData.getBatPercent()));
                    }
                    if (lastData.getLoadWatts1() != null) {
                        // Seed values are numeric strings. A non-numeric one throws
                        // NumberFormatException, which ends init here, so for a new fragment
                        // pvAmount stays 0 and createPVLayout builds no tiles.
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
                    // The total is shown even when no load value was present, as "0 W". It is then
                    // reset so live messages start summing from zero.
                    tvTotalLoad.setText(String.format(Locale.getDefault(), "%d W", totalLoad));
                    totalLoad = 0;

                    // PV seed values only feed the total; the PV tiles don't exist yet, because
                    // createPVLayout runs after init.
                    if (lastData.getPvWatts1() != null) {
                        totalSolar += Integer.parseInt(lastData.getPvWatts1());
                    }
                    if (lastData.getPvWatts2() != null) {
                        totalSolar += Integer.parseInt(lastData.getPvWatts2());
                    }
                    if (lastData.getPvWatts3() != null) {
                        totalSolar += Integer.parseInt(lastData.getPvWatts3());
                    }
                    tvTotalSolar.setText(String.format(Locale.getDefault(), "%d W", totalSolar));
                    totalSolar = 0;

                    if (lastData.getEnergyTotal() != null) {
                        // Number pattern of the default currency format without the currency sign
                        DecimalFormat formater = (DecimalFormat) NumberFormat.getCurrencyInstance();
                        String pattern = formater.toPattern().replace("¤", "").trim();
                        formater = new DecimalFormat(pattern);
                        // The energy total arrives as a string and is parsed as a double; cost is
                        // that value times unitPrice, as in the oth branch of updateScreen.
                        tvTotalMoney.setText(String.format(Locale.getDefault(), "Rs. %s", formater.format(Double.parseDouble(lastData.getEnergyTotal()) * unitPrice)));
                        tvTotalEnergy.setText(String.format(Locale.getDefault(), "%s kWH", formater.format(Double.parseDouble(lastData.getEnergyTotal()))));
                    }
                }
            }
            // Without a config, one PV tile is built and messagesPerRound stays 0.
            if (config != null) {
                // The PV count from the config is the tile count, and getTotal() sets how many
                // messages make one round.
                pvAmount = Integer.parseInt(config.getPv());
                messagesPerRound = config.getTotal();
            } else {
                pvAmount = 1;
            }
        } catch (Resources.NotFoundException | NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds pvAmount tiles into rlPVMain as a pyramid that widens by one tile per row. For odd
     * counts tile 0 is centered alone on top; each odd i sits below and to the start of the tile
     * two before it (tile 0 for i = 1), and each even i below and to its end. Example with 3: tile
     * 0 on top, 1 below on its start side, 2 below on its end side. Even counts start with tiles 0
     * and 1 side by side, then follow the same rule.
     */
    private void createPVLayout() {

        // The screen width minus 12sdp is shared among pvAmount tiles, less 2sdp each. Both
        // branches below give _40sdp, so this width does not change tileSize.
        float contentWidth = (Constants.getInstance().getScreenWidth((Activity) context) - context.getResources().getDimension(R.dimen._12sdp)) / pvAmount - (context.getResources().getDimension(R.dimen._2sdp));

        int tileSize;
        if (contentWidth > context.getResources().getDimension(R.dimen._40sdp)) {
            tileSize = (int) context.getResources().getDimension(R.dimen._40sdp);
        } else {
            tileSize = (int) context.getResources().getDimension(R.dimen._40sdp);
        }

        // Tiles are appended in order, so viewArrayList index i holds the tile for phase i + 1.
        // A view made anew gets new tiles.
        viewArrayList.clear();
        for (int i = 0; i < pvAmount; i++) {
            GridSingleItem gridSingleItem = new GridSingleItem(context, tileSize);
            viewArrayList.add(gridSingleItem);
            LinearLayout linearLayout = viewArrayList.get(i).getLinearLayout();
            RelativeLayout.LayoutParams param = viewArrayList.get(i).getParams();

            // For even counts the first two tiles share the top row. Tile 1 goes to the start of
            // tile 0 with a _1sdp gap, and the container gravity centers the pair.
            if (pvAmount % 2 == 0 && (i == 0 || i == 1)) {
                rlPVMain.setGravity(Gravity.CENTER_HORIZONTAL);
                if (i == 1) {
                    param.addRule(RelativeLayout.START_OF, viewArrayList.get(0).getLinearLayout().getId());
                    param.setMargins(0, (int) context.getResources().getDimension(R.dimen._4sdp), (int) context.getResources().getDimension(R.dimen._1sdp), 0);
                } else {
                    param.setMargins(0, (int) context.getResources().getDimension(R.dimen._4sdp), 0, 0);
                }
            } else if (i == 0) {
                param.addRule(RelativeLayout.CENTER_HORIZONTAL);
                param.setMargins(0, (int) context.getResources().getDimension(R.dimen._4sdp), 0, 0);
            } else {
                if (i % 2 == 1) {
                    // For i = 1, reached only with odd counts, the anchor is tile 0, since i - 2
                    // would be -1.
                    LinearLayout anchor = viewArrayList.get((i == 1) ? i - 1 : i - 2).getLinearLayout();
                    param.addRule(RelativeLayout.BELOW, anchor.getId());
                    param.addRule(RelativeLayout.START_OF, anchor.getId());
                    // The _minus11sdp top margin sets how far the new row sits from the tile it is
                    // placed below.
                    param.setMargins(0, (int) context.getResources().getDimension(R.dimen._minus11sdp), (int) context.getResources().getDimension(R.dimen._1sdp), 0);
                } else {
                    LinearLayout anchor = viewArrayList.get(i - 2).getLinearLayout();
                    param.addRule(RelativeLayout.BELOW, anchor.getId());
                    param.addRule(RelativeLayout.END_OF, anchor.getId());
                    param.setMargins((int) context.getResources().getDimension(R.dimen._1sdp), (int) context.getResources().getDimension(R.dimen._minus11sdp), 0, 0);
                }
            }

            // RelativeLayout resolves the BELOW, START_OF and END_OF rules by view id, so each
            // tile's id must be set and distinct for the tiles to be placed.
            rlPVMain.addView(linearLayout, param);
        }
    }
}

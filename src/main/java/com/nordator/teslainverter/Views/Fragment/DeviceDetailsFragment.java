/*
 * Shows live inverter readings as cards that are built on the first message for each source and
 * then updated in place. onCreateView inflates the layout, registers a broadcast receiver for
 * inverter messages and, from the Config in the arguments, seeds flags for the battery, the energy
 * data and each numbered grid, load and PV phase. Each broadcast carries a JSON string that
 * updateScreen parses and routes by the first source key its lowercased text contains. An unset
 * flag builds and attaches the card, and a set flag rewrites the text of the items stored for it.
 * The receiver is unregistered in onDestroyView while the attached context is still held.
 */
package com.nordator.teslainverter.Views.Fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.nordator.teslainverter.Enums.BroadcastEnums;
import com.nordator.teslainverter.Enums.IntentKeys;
import com.nordator.teslainverter.Helper.DetailsSingleItem;
import com.nordator.teslainverter.Helper.SingleItem;
import com.nordator.teslainverter.Helper.StaticKeys;
import com.nordator.teslainverter.Models.DeviceDetails.Battery;
import com.nordator.teslainverter.Models.DeviceDetails.DeviceDetailsModel;
import com.nordator.teslainverter.Models.DeviceDetails.Grid;
import com.nordator.teslainverter.Models.DeviceDetails.Load;
import com.nordator.teslainverter.Models.DeviceDetails.Oth;
import com.nordator.teslainverter.Models.DeviceDetails.Pv;
import com.nordator.teslainverter.Models.Devices.Config;
import com.nordator.teslainverter.R;

import java.util.HashMap;
import java.util.Locale;

/**
 * The two maps below are the only state linking card creation to later updates, and they outlive
 * the view, while view, linearLayout and config are set again on each onCreateView.
 */
public class DeviceDetailsFragment extends Fragment {

    /**
     * The inflated root, set in onCreateView before init looks up the card container in it.
     */
    private View view;
    /**
     * Set in onAttach and cleared in onDetach; updateScreen builds every item with it, and
     * onDestroyView uses it to unregister, skipping the call once it is null.
     */
    private Context context;
    /**
     * One flag per source key, such as "battery", "oth", "grid2" or "pv1": false until its card is
     * built, then true. Only keys seeded by createLayouts exist; any other key gives null, whose
     * unboxing in updateScreen throws and is caught, so that source is never drawn.
     */
    private final HashMap<String, Boolean> map = new HashMap<>();
    /**
     * Items kept from card creation so that later messages can change their text. Keys join the
     * source name, an optional field name and the phase, for example "loadVoltage1" or
     * "gridPower2"; the battery state, grid feeding marker and inverter type use shorter keys such
     * as "battery", "grid1" and "oth".
     */
    private final HashMap<String, SingleItem> mapItems = new HashMap<>();
    /**
     * Receives every card, in the order in which the first message for each source arrives.
     */
    private LinearLayout linearLayout;

    /**
     * Read from the fragment arguments in init; its grid, load and pv values are numeric strings
     * giving the phase counts that createLayouts seeds. It stays null when no arguments are set.
     */
    private Config config;


    /**
     * Parses one JSON message and either creates or refreshes the card for the one source it
     * covers. The branch is picked by substring search on the lowercased raw text in the order pv,
     * battery, load, grid, oth, so only the first key found is handled. Every failure, including
     * null data, a missing section in the model or a flag absent from map, is caught below,
     * logged, and leaves the screen as it was.
     */
    private void updateScreen(String data) {
        try {
            // The whole message is parsed once, and each branch then reads only its own section of
            // the model.
            DeviceDetailsModel details = new Gson().fromJson(data, DeviceDetailsModel.class);

            // pv
            if (data.toLowerCase().contains(StaticKeys.pv.name())) {
                Pv pv = details.getPv();
                // The phase from the message picks the flag, e.g. ph 2 looks up "pv2"; a phase
                // beyond the count in config has no flag and ends in the catch below.
                if (map.get(StaticKeys.pv.name() + pv.getPh())) {
                    Log.e("test_pv_true", String.format(Locale.ENGLISH, "%dV", pv.getV()));
                    Log.e("test_pv_true", String.format(Locale.ENGLISH, "%dW", pv.getW()));
                    // These lookups rely on both items having been stored under the same phase
                    // when the card was created.
                    SingleItem singleItemVoltage = mapItems.get(StaticKeys.pv.name() + StaticKeys.Voltage.name() + pv.getPh());
                    SingleItem singleItemPower = mapItems.get(StaticKeys.pv.name() + StaticKeys.Power.name() + pv.getPh());

                    singleItemVoltage.getTextViewValue().setText(String.format(Locale.ENGLISH, "%dV", pv.getV()));
                    singleItemPower.getTextViewValue().setText(String.format(Locale.ENGLISH, "%dW", pv.getW()));
                } else {
                    Log.e("test_pv_false", StaticKeys.pv.name() + pv.getPh());
                    // The card title carries the phase number, e.g. "PV2".
                    DetailsSingleItem detailsSingleItem = new DetailsSingleItem(context, "PV" + pv.getPh());
                    LinearLayout linearLayout_Child = detailsSingleItem.getLinearLayoutChild();
                    LinearLayout linearLayout_Main = detailsSingleItem.getLinearLayoutMain();
                    linearLayout_Child.setBackgroundResource(R.drawable.bg_st1_white);
                    linearLayout_Child.setOrientation(LinearLayout.HORIZONTAL);
                    // The weight sum matches the two items placed side by side in this row.
                    linearLayout_Child.setWeightSum(2);

                    SingleItem singleItemVoltage = new SingleItem(context, StaticKeys.Voltage.name(), String.format(Locale.ENGLISH, "%dV", pv.getV()));
                    linearLayout_Child.addView(singleItemVoltage.getLinearLayout());
                    mapItems.put(StaticKeys.pv.name() + StaticKeys.Voltage.name() + pv.getPh(), singleItemVoltage);

                    SingleItem singleItemPower = new SingleItem(context, StaticKeys.Power.name(), String.format(Locale.ENGLISH, "%dW", pv.getW()));
                    linearLayout_Child.addView(singleItemPower.getLinearLayout());
                    mapItems.put(StaticKeys.pv.name() + StaticKeys.Power.name() + pv.getPh(), singleItemPower);

                    linearLayout.addView(linearLayout_Main);
                    // The flag is set only after the card is attached, so if building fails
                    // earlier the flag stays false and the next pv message for this phase builds
                    // the card again.
                    map.put(StaticKeys.pv.name() + pv.getPh(), true);
                }
            } else if (data.toLowerCase().contains(StaticKeys.battery.name())) {
                // battery
                Battery battery = details.getBattery();
                // The battery has a single card, so its flag and item keys carry no phase number.
                if (map.get(StaticKeys.battery.name())) {
                    Log.e("test_battery_true", StaticKeys.battery.name());
                    SingleItem singleItemVoltage = mapItems.get(StaticKeys.battery.name() + StaticKeys.Voltage.name());
                    SingleItem singleItemCharge = mapItems.get(StaticKeys.battery.name() + StaticKeys.Charge.name());
                    // The state item shows Charging or Discharging in its label view and has an
                    // empty value, so updates rewrite the label rather than the value.
                    SingleItem singleItemState = mapItems.get(StaticKeys.battery.name());

                    // String.valueOf then Float.parseFloat turn the quotient into a float so that
                    // %.1f can format it; a quotient of 52 prints "52.0V". getPt is shown as a
                    // percentage, so 87 prints "87%".
                    singleItemVoltage.getTextViewValue().setText(String.format(Locale.ENGLISH, "%.1fV", Float.parseFloat(String.valueOf(battery.getV() / 10))));
                    singleItemCharge.getTextViewValue().setText(String.format(Locale.ENGLISH, "%d%%", battery.getPt()));

                    // A d of 1 reads as Charging; any other value, 0 included, reads as
                    // Discharging.
                    singleItemState.getTextViewKey().setText(String.format(Locale.ENGLISH, "%s", battery.getD() == 1 ? "Charging" : "Discharging"));
                } else {
                    Log.e("test_battery_false", StaticKeys.battery.name());
                    DetailsSingleItem detailsSingleItem = new DetailsSingleItem(context, "Battery");
                    LinearLayout linearLayout_Child = detailsSingleItem.getLinearLayoutChild();
                    linearLayout_Child.setBackgroundResource(R.drawable.bg_st1_white);
                    linearLayout_Child.setOrientation(LinearLayout.HORIZONTAL);
                    // Three items share this row: voltage, charge and state.
                    linearLayout_Child.setWeightSum(3);

                    SingleItem singleItemVoltage = new SingleItem(context, StaticKeys.Voltage.name(), String.format(Locale.ENGLISH, "%.1fV", Float.parseFloat(String.valueOf(battery.getV() / 10))));
                    linearLayout_Child.addView(singleItemVoltage.getLinearLayout());
                    mapItems.put(StaticKeys.battery.name() + StaticKeys.Voltage.name(), singleItemVoltage);

                    SingleItem singleItemCharge = new SingleItem(context, StaticKeys.Charge.name(), String.format(Locale.ENGLISH, "%d%%", battery.getPt()));
                    linearLayout_Child.addView(singleItemCharge.getLinearLayout());
                    mapItems.put(StaticKeys.battery.name() + StaticKeys.Charge.name(), singleItemCharge);

                    SingleItem singleItemState = new SingleItem(context, battery.getD() == 1 ? "Charging" : "Discharging", "");
                    linearLayout_Child.addView(singleItemState.getLinearLayout());
                    mapItems.put(StaticKeys.battery.name(), singleItemState);


                    linearLayout.addView(detailsSingleItem.getLinearLayoutMain());
                    map.put(StaticKeys.battery.name(), true);
                }

            } else if (data.toLowerCase().contains(StaticKeys.load.name())) {
                // load
                Load load = details.getLoad();
                // Each load phase has its own card, e.g. ph 3 uses flag "load3" and item keys
                // ending in 3.
                if (map.get(StaticKeys.load.name() + load.getPh())) {
                    SingleItem singleItemVoltage = mapItems.get(StaticKeys.load.name() + StaticKeys.Voltage.name() + load.getPh());
                    SingleItem singleItemFrequency = mapItems.get(StaticKeys.load.name() + StaticKeys.Frequency.name() + load.getPh());
                    SingleItem singleItemPower = mapItems.get(StaticKeys.load.name() + StaticKeys.Power.name() + load.getPh());

                    singleItemVoltage.getTextViewValue().setText(String.format(Locale.ENGLISH, "%dV", load.getV()));
                    singleItemFrequency.getTextViewValue().setText(String.format(Locale.ENGLISH, "%dHz", load.getF()));
                    singleItemPower.getTextViewValue().setText(String.format(Locale.ENGLISH, "%dW", load.getW()));

                } else {

                    // Only phase 1 gets the "AC Output" title and the field labels; other phases
                    // get an empty title and empty labels, so their cards show only values.
                    DetailsSingleItem detailsSingleItem = new DetailsSingleItem(context, load.getPh() == 1 ? "AC Output" : "");
                    LinearLayout linearLayout_Child = detailsSingleItem.getLinearLayoutChild();
                    linearLayout_Child.setBackgroundResource(R.drawable.bg_st1_white);
                    linearLayout_Child.setOrientation(LinearLayout.VERTICAL);

                    // An untitled nested DetailsSingleItem serves as the row: the outer child is
                    // vertical, and this row's child holds the three items.
                    DetailsSingleItem detailsSingleItem_row = new DetailsSingleItem(context, "");
                    detailsSingleItem.getLinearLayoutChild().addView(detailsSingleItem_row.getLinearLayoutMain());

                    SingleItem singleItemVoltage = new SingleItem(context, load.getPh() == 1 ? StaticKeys.Voltage.name() : "", String.format(Locale.ENGLISH, "%dV", load.getV()));
                    detailsSingleItem_row.getLinearLayoutChild().addView(singleItemVoltage.getLinearLayout());
                    mapItems.put(StaticKeys.load.name() + StaticKeys.Voltage.name() + load.getPh(), singleItemVoltage);

                    SingleItem singleItemFrequency = new SingleItem(context, load.getPh() == 1 ? StaticKeys.Frequency.name() : "", String.format(Locale.ENGLISH, "%dHz", load.getF()));
                    detailsSingleItem_row.getLinearLayoutChild().addView(singleItemFrequency.getLinearLayout());
                    mapItems.put(StaticKeys.load.name() + StaticKeys.Frequency.name() + load.getPh(), singleItemFrequency);

                    SingleItem singleItemPower = new SingleItem(context, load.getPh() == 1 ? StaticKeys.Power.name() : "", String.format(Locale.ENGLISH, "%dW", load.getW()));
                    detailsSingleItem_row.getLinearLayoutChild().addView(singleItemPower.getLinearLayout());
                    mapItems.put(StaticKeys.load.name() + StaticKeys.Power.name() + load.getPh(), singleItemPower);


                    linearLayout.addView(detailsSingleItem.getLinearLayoutMain());
                    map.put(StaticKeys.load.name() + load.getPh(), true);
                }
            } else if (data.toLowerCase().contains(StaticKeys.grid.name())) {
                // grid
                Grid grid = details.getGrid();
                // Grid cards follow the load layout, with an optional power item and a feeding
                // marker added.
                if (map.get(StaticKeys.grid.name() + grid.getPh())) {
                    SingleItem singleItemVoltage = mapItems.get(StaticKeys.grid.name() + StaticKeys.Voltage.name() + grid.getPh());
                    SingleItem singleItemFrequency = mapItems.get(StaticKeys.grid.name() + StaticKeys.Frequency.name() + grid.getPh());

                    singleItemVoltage.getTextViewValue().setText(String.format(Locale.ENGLISH, "%dV", grid.getV()));
                    singleItemFrequency.getTextViewValue().setText(String.format(Locale.ENGLISH, "%dHz", grid.getF()));

                    // Power exists only if the card was built from a message whose dis was 1, so
                    // it is checked by key here; a card built without it never gains one on later
                    // messages.
                    if (mapItems.containsKey(StaticKeys.grid.name() + StaticKeys.Power.name() + grid.getPh())) {
                        SingleItem singleItemPower = mapItems.get(StaticKeys.grid.name() + StaticKeys.Power.name() + grid.getPh());
                        singleItemPower.getTextViewValue().setText(String.format(Locale.ENGLISH, "%dW", grid.getW()));
                    }
                    // The feeding item is built with the card and shows "Feeding" while d == 2.
                    SingleItem singleItemFeeding = mapItems.get(StaticKeys.grid.name() + grid.getPh());
                    singleItemFeeding.getTextViewKey().setText(String.format(Locale.ENGLISH, "%s", grid.getD() == 2 ? "Feeding" : ""));

                } else {
                    //prepare layout and mark it as created in the map
                    DetailsSingleItem detailsSingleItem = new DetailsSingleItem(context, grid.getPh() == 1 ? "AC Input" : "");
                    LinearLayout linearLayout_Child = detailsSingleItem.getLinearLayoutChild();
                    linearLayout_Child.setBackgroundResource(R.drawable.bg_st1_white);
                    linearLayout_Child.setOrientation(LinearLayout.VERTICAL);


                    DetailsSingleItem detailsSingleItem_row = new DetailsSingleItem(context, "");
                    detailsSingleItem.getLinearLayoutChild().addView(detailsSingleItem_row.getLinearLayoutMain());

                    // As with load, only phase 1 gets the "AC Input" title and field labels.
                    SingleItem singleItemVoltage = new SingleItem(context, grid.getPh() == 1 ? StaticKeys.Voltage.name() : "", String.format(Locale.ENGLISH, "%dV", grid.getV()));
                    detailsSingleItem_row.getLinearLayoutChild().addView(singleItemVoltage.getLinearLayout());
                    mapItems.put(StaticKeys.grid.name() + StaticKeys.Voltage.name() + grid.getPh(), singleItemVoltage);

                    SingleItem singleItemFrequency = new SingleItem(context, grid.getPh() == 1 ? StaticKeys.Frequency.name() : "", String.format(Locale.ENGLISH, "%dHz", grid.getF()));
                    detailsSingleItem_row.getLinearLayoutChild().addView(singleItemFrequency.getLinearLayout());
                    mapItems.put(StaticKeys.grid.name() + StaticKeys.Frequency.name() + grid.getPh(), singleItemFrequency);


                    // getDis is checked for null before the comparison, so a message without dis
                    // leaves out the power item instead of failing.
                    if (grid.getDis() != null && grid.getDis() == 1) {
                        SingleItem singleItemPower = new SingleItem(context, grid.getPh() == 1 ? StaticKeys.Power.name() : "", String.format(Locale.ENGLISH, "%dW", grid.getW()));
                        detailsSingleItem_row.getLinearLayoutChild().addView(singleItemPower.getLinearLayout());
                        mapItems.put(StaticKeys.grid.name() + StaticKeys.Power.name() + grid.getPh(), singleItemPower);
                    }

                    // The item's label is the whole indicator, and its value stays empty. It is built
                    // with its label view, so that later messages can show or clear "Feeding".
                    SingleItem singleItemFeeding = new SingleItem(context, "Feeding", "");
                    singleItemFeeding.getTextViewKey().setText(String.format(Locale.ENGLISH, "%s", grid.getD() == 2 ? "Feeding" : ""));
                    detailsSingleItem_row.getLinearLayoutChild().addView(singleItemFeeding.getLinearLayout());
                    mapItems.put(StaticKeys.grid.name() + grid.getPh(), singleItemFeeding);

                    linearLayout.addView(detailsSingleItem.getLinearLayoutMain());
                    // Setting the flag last means a failure while building leaves it false, so the
                    // next grid message for this phase builds the card again.
                    map.put(StaticKeys.grid.name() + grid.getPh(), true);
                }

            } else if (data.toLowerCase().contains(StaticKeys.oth.name())) {
                // others
                Oth oth = details.getOth();
                // The energy card and the inverter card are built together and share the single
                // "oth" flag.
                if (map.get(StaticKeys.oth.name())) {
                    //type, Energy_Total, Energy_Year, Energy_Month, Energy_Day
                    SingleItem singleItemType = mapItems.get(StaticKeys.oth.name());
                    SingleItem singleItemTotal = mapItems.get(StaticKeys.oth.name() + StaticKeys.Energy_Total.name());
                    SingleItem singleItemYear = mapItems.get(StaticKeys.oth.name() + StaticKeys.Energy_Year.name());
                    SingleItem singleItemMonth = mapItems.get(StaticKeys.oth.name() + StaticKeys.Energy_Month.name());
                    SingleItem singleItemDay = mapItems.get(StaticKeys.oth.name() + StaticKeys.Energy_Day.name());


                    // The type goes into the inverter card's value; the four totals print as whole
                    // numbers with a KWH suffix, e.g. 1250 gives "1250KWH".
                    singleItemType.getTextViewValue().setText(String.format(Locale.ENGLISH, "%s", oth.getType()));
                    singleItemTotal.getTextViewValue().setText(String.format(Locale.ENGLISH, "%dKWH", oth.getEt()));
                    singleItemYear.getTextViewValue().setText(String.format(Locale.ENGLISH, "%dKWH", oth.getEy()));
                    singleItemMonth.getTextViewValue().setText(String.format(Locale.ENGLISH, "%dKWH", oth.getEm()));
                    singleItemDay.getTextViewValue().setText(String.format(Locale.ENGLISH, "%dKWH", oth.getEd()));

                } else {
                    // add to layout
                    //type, Energy_Total, Energy_Year, Energy_Month, Energy_Day
                    DetailsSingleItem detailsSingleItem = new DetailsSingleItem(context, "Energy");
                    LinearLayout linearLayout_Child = detailsSingleItem.getLinearLayoutChild();
                    linearLayout_Child.setBackgroundResource(R.drawable.bg_st1_white);
                    linearLayout_Child.setOrientation(LinearLayout.VERTICAL);


                    DetailsSingleItem detailsSingleItem_row_total = new DetailsSingleItem(context, "");
                    detailsSingleItem.getLinearLayoutChild().addView(detailsSingleItem_row_total.getLinearLayoutMain());

                    // Labels come from the key names with underscores replaced by spaces, giving
                    // "Energy Total", "Energy Year" and so on. Each total gets its own untitled
                    // row, so the four values stack vertically.
                    SingleItem singleItemTotal = new SingleItem(context, StaticKeys.Energy_Total.name().replace("_", " "), String.format(Locale.ENGLISH, "%dKWH", oth.getEt()));
                    detailsSingleItem_row_total.getLinearLayoutChild().addView(singleItemTotal.getLinearLayout());
                    mapItems.put(StaticKeys.oth.name() + StaticKeys.Energy_Total.name(), singleItemTotal);


                    DetailsSingleItem detailsSingleItem_row_year = new DetailsSingleItem(context, "");
                    detailsSingleItem.getLinearLayoutChild().addView(detailsSingleItem_row_year.getLinearLayoutMain());

                    SingleItem singleItemYear = new SingleItem(context, StaticKeys.Energy_Year.name().replace("_", " "), String.format(Locale.ENGLISH, "%dKWH", oth.getEy()));
                    detailsSingleItem_row_year.getLinearLayoutChild().addView(singleItemYear.getLinearLayout());
                    mapItems.put(StaticKeys.oth.name() + StaticKeys.Energy_Year.name(), singleItemYear);


                    DetailsSingleItem detailsSingleItem_row_month = new DetailsSingleItem(context, "");
                    detailsSingleItem.getLinearLayoutChild().addView(detailsSingleItem_row_month.getLinearLayoutMain());

                    SingleItem singleItemMonth = new SingleItem(context, StaticKeys.Energy_Month.name().replace("_", " "), String.format(Locale.ENGLISH, "%dKWH", oth.getEm()));
                    detailsSingleItem_row_month.getLinearLayoutChild().addView(singleItemMonth.getLinearLayout());
                    mapItems.put(StaticKeys.oth.name() + StaticKeys.Energy_Month.name(), singleItemMonth);


                    DetailsSingleItem detailsSingleItem_row_day = new DetailsSingleItem(context, "");
                    detailsSingleItem.getLinearLayoutChild().addView(detailsSingleItem_row_day.getLinearLayoutMain());

                    SingleItem singleItemDay = new SingleItem(context, StaticKeys.Energy_Day.name().replace("_", " "), String.format(Locale.ENGLISH, "%dKWH", oth.getEd()));
                    detailsSingleItem_row_day.getLinearLayoutChild().addView(singleItemDay.getLinearLayout());
                    mapItems.put(StaticKeys.oth.name() + StaticKeys.Energy_Day.name(), singleItemDay);


                    linearLayout.addView(detailsSingleItem.getLinearLayoutMain());
                    // Once set, every later oth message takes the update path, which expects both
                    // this card's items and the inverter type item built below.
                    map.put(StaticKeys.oth.name(), true);


                    // inverter
                    DetailsSingleItem detailsSingleItem_Inverter = new DetailsSingleItem(context, "Inverter");
                    LinearLayout linearLayout_Child_Inverter = detailsSingleItem_Inverter.getLinearLayoutChild();
                    linearLayout_Child_Inverter.setBackgroundResource(R.drawable.bg_st1_white);

                    // The inverter card holds one item with an empty label, showing only the type
                    // string.
                    SingleItem singleItemType_Inverter = new SingleItem(context, "", String.format(Locale.ENGLISH, "%s", oth.getType()));
                    linearLayout_Child_Inverter.addView(singleItemType_Inverter.getLinearLayout());
                    // Stored under the bare "oth" key, which the update path reads back as the
                    // type item.
                    mapItems.put(StaticKeys.oth.name(), singleItemType_Inverter);
                    linearLayout.addView(detailsSingleItem_Inverter.getLinearLayoutMain());
                }
            }
        } catch (Exception e) {
            // A failure ends handling of this message only; the receiver stays registered and the
            // next message is handled as usual.
            e.printStackTrace();
            Log.e("messageArrived", "Exception: " + e.getLocalizedMessage());
        }
    }

    /**
     * Returns a fragment without arguments, so config stays null and no source flags are seeded
     * unless the caller sets arguments before the view is created.
     */
    public static DeviceDetailsFragment newInstance() {
        return new DeviceDetailsFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for building item views and for unregistering the receiver in onDestroyView.
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.context = null;
    }

    @Override
    public void onDestroyView() {
        // onDestroyView runs before onDetach, so context is normally still set when the receiver
        // registered with the view is unregistered here.
        super.onDestroyView();
        if (context != null) {
            // init registers on every onCreateView and this unregisters on every onDestroyView, so
            // each registration is paired with one view.
            context.unregisterReceiver(broadcastReceiver);
        }
    }

    /**
     * Reads the DATA extra as the JSON payload and the NAME extra only for logging, then hands the
     * payload to updateScreen.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String name, data;
                data = intent.getStringExtra(IntentKeys.DATA.name());
                name = intent.getStringExtra(IntentKeys.NAME.name());
                Log.e("messageArrivedDetails", (name == null ? "null " : name + " ") + data);
                // A null DATA extra fails inside updateScreen when it is lowercased and is caught
                // there.
                updateScreen(data);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("messageArrived", "Exception: " + e.getLocalizedMessage());
            }
        }

    };

    /**
     * Registers the receiver, finds the card container and loads config; it must run after the
     * view is inflated and before createLayouts, which reads config.
     */
    private void init() {
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering to this receiver. Registered
        // without a handler, the receiver runs on the main thread, so no message is handled until
        // onCreateView, createLayouts included, has returned.
        ContextCompat.registerReceiver(context, broadcastReceiver, new IntentFilter(BroadcastEnums.INVERTER_MESSAGE.name()),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        linearLayout = view.findViewById(R.id.deviceDetails_llMain);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // The Config is read as a Parcelable stored under the DATA key.
            this.config = bundle.getParcelable(IntentKeys.DATA.name());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching, since the fragment framework attaches the returned view
        // itself.
        view = inflater.inflate(R.layout.fragment_device_details, container, false);
        // init runs first because createLayouts reads the config it loads.
        init();
        createLayouts();

        return view;
    }

    /**
     * Seeds the flag map from config so that updateScreen knows which sources to draw. It runs on
     * every onCreateView and sets the flags back to false, so after the view is recreated each
     * card is built again in the new layout.
     */
    private void createLayouts() {
        try {
            if (config != null) {
                //create map items
                map.put(StaticKeys.battery.name(), false);
                map.put(StaticKeys.oth.name(), false);

                // Phases are numbered from 1, so a grid count of "2" seeds "grid1" and "grid2";
                // messages for ph 0 or 3 then find no flag.
                for (int i = 1; i <= Integer.parseInt(config.getGrid()); i++) {
                    map.put(StaticKeys.grid.name() + i, false);
                }
                for (int i = 1; i <= Integer.parseInt(config.getLoad()); i++) {
                    map.put(StaticKeys.load.name() + i, false);
                }
                for (int i = 1; i <= Integer.parseInt(config.getPv()); i++) {
                    map.put(StaticKeys.pv.name() + i, false);
                }
            }
        } catch (NumberFormatException e) {
            // A count that is not a number ends seeding at that loop and skips the loops after it,
            // e.g. a bad load count leaves no load or pv flags while the grid flags stay.
            e.printStackTrace();
        }
    }

}

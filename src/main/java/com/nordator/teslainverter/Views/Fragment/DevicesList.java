/*
 * Shows the user's devices, fetched page by page through the presenter, in two RecyclerViews that
 * share one list: a vertical list and a horizontal view that snaps to one device at a time. For
 * each newly loaded row, checkDeviceStatus opens an inverter or geyser MQTT connection keyed by a
 * client id and records the row's position under that id. The connections' broadcasts come back to
 * the two status receivers, which look up the row, set its online status to 1 or -1 and
 * unsubscribe that connection. Taps open a detail screen for online devices, and the edit and
 * delete dialogs send requests whose replies arrive in notifySuccess. Receivers are registered in
 * onCreate, every row is checked again in onStart, and all connections are closed in onStop.
 */
package com.nordator.teslainverter.Views.Fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.nordator.teslainverter.Enums.BroadcastEnums;
import com.nordator.teslainverter.Enums.IntentKeys;
import com.nordator.teslainverter.Enums.PresenterEnums;
import com.nordator.teslainverter.Enums.ServiceType;
import com.nordator.teslainverter.Helper.Constants;
import com.nordator.teslainverter.Helper.EndlessRecyclerViewScrollListener;
import com.nordator.teslainverter.Helper.GeyserMQTTConnectionDeviceList;
import com.nordator.teslainverter.Helper.InverterMQTTConnectionDeviceList;
import com.nordator.teslainverter.Helper.UserSession;
import com.nordator.teslainverter.Interfaces.IPresenter;
import com.nordator.teslainverter.Interfaces.IViewClickListener;
import com.nordator.teslainverter.Models.Devices.Device;
import com.nordator.teslainverter.Models.Devices.DevicesModel;
import com.nordator.teslainverter.Models.Generic.GenericModel;
import com.nordator.teslainverter.Presenters.Presenter;
import com.nordator.teslainverter.R;
import com.nordator.teslainverter.Views.Activities.GeyserVisuals;
import com.nordator.teslainverter.Views.Activities.VisualDetails;
import com.nordator.teslainverter.Views.Adapters.DevicesAdapter;
import com.nordator.teslainverter.Views.Adapters.SingleDeviceRecycler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Serves as the adapters' click listener and as the presenter's callback, so every request result
 * for this screen arrives in notifySuccess, notifyError, showProgress or hideProgress.
 */
public class DevicesList extends Fragment implements IViewClickListener, IPresenter {

    private static final String TAG = "TestDevicesList";
    private AlertDialog alertDialog;
    private Context context;

    /**
     * Maps a status client id to that device's row in deviceArrayList. The broadcast receivers use
     * it to find the row to update, and a successful delete shifts it so later rows keep matching
     * positions.
     */
    private final Map<String, Integer> map = new HashMap<>();
    /**
     * Keyed by the same client ids as map. When checkDeviceStatus puts a new connection under an
     * id that is already present, it disconnects the old one.
     */
    private final Map<String, InverterMQTTConnectionDeviceList> mapInverterConnections = new HashMap<>();
    private final Map<String, GeyserMQTTConnectionDeviceList> mapGeyserConnections = new HashMap<>();
    /**
     * Both adapters are built on this same list instance, so every change to it is followed by
     * notify calls on both adapters.
     */
    private ArrayList<Device> deviceArrayList;
    private DevicesAdapter adapter;
    private SingleDeviceRecycler singleAdapter;
    private Button btnSave;
    private ProgressBar loaderDeviceName;
    private ProgressBar progressBar;
    private SwipeRefreshLayout refreshLayout;
    private final int startingPage = 2;
    /**
     * currentPage is the last page requested. alreadyCheckedItemsCount is how many leading rows
     * already have a status connection. totalPages comes from the latest GET_DEVICES response.
     * editPosition and deletePosition stay at -1 until a rename or delete request is sent, and
     * then hold that request's row until its reply arrives.
     */
    private int currentPage = 1, alreadyCheckedItemsCount = 0, totalPages = 0, editPosition = -1, deletePosition = -1;
    private RecyclerView recyclerView;
    private RecyclerView rvSingle;
    private View view;
    /**
     * Holds the trimmed name sent with the latest rename request. It is written into the row only
     * if that request's reply has a true status.
     */
    private String newDeviceName = "Device Name";
    private Presenter presenter;
    /**
     * True while the vertical list is visible and false while the single-device view is visible;
     * switchLayout flips it.
     */
    private boolean isListView = true;
    private ImageView iv_switch_layout;

    public DevicesList() {
    }

    @Override
    public void onAttach(Context context) {
        Log.e(TAG, "onAttach: ");
        // Kept because onCreate registers the receivers on this context and the presenter, dialogs
        // and toasts all use it.
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        Log.e(TAG, "onDetach: ");
        this.context = null;
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered once per fragment, as onDestroy unregisters them once; Home shows the same
        // fragment again on each Devices tab, which creates its view again but not the fragment.
        ContextCompat.registerReceiver(context, receiver, new IntentFilter(ServiceType.GET_DEVICES.name()), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(context, broadcastReceiverInverter, new IntentFilter(BroadcastEnums.INVERTER_MESSAGE_DEVICE_LIST.name()), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(context, broadcastReceiverGeyser, new IntentFilter(BroadcastEnums.GEYSER_MESSAGE_DEVICE_LIST.name()), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy: ");
        if (null != context) {
            // The receivers were registered on this context in onCreate(). onDestroy runs before
            // onDetach clears the field, so the same context is used to unregister them.
            context.unregisterReceiver(broadcastReceiverInverter);
            context.unregisterReceiver(broadcastReceiverGeyser);
            context.unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    /**
     * Binds the views and adapters. The rows come either from the fragment arguments together with
     * their page count, or from a page-1 request whose reply fills the list later.
     */
    private void init() {
        presenter = new Presenter(context, this);

        progressBar = view.findViewById(R.id.devicesList_loader);
        refreshLayout = view.findViewById(R.id.devicesList_srl);

        deviceArrayList = new ArrayList<>();
        Bundle extras = getArguments();
        if (extras != null) {
            // The arguments replace the empty list, so the adapters created below are bound to the
            // passed list.
            deviceArrayList = extras.getParcelableArrayList(IntentKeys.DATA.name());
            totalPages = extras.getInt(IntentKeys.PAGES.name());
            // No GET_DEVICES reply will arrive for rows passed as arguments, so their status check
            // starts here.
            checkDeviceStatus();
        } else {
            fetchDevices(1);
        }

        adapter = new DevicesAdapter(deviceArrayList, this);
        singleAdapter = new SingleDeviceRecycler(deviceArrayList, this);

        if (getActivity() != null) {
            // The switch icon belongs to the host activity's layout, not to this fragment's view.
            iv_switch_layout = getActivity().findViewById(R.id.iv_switch_layout);
        }

        //ListView
        recyclerView = view.findViewById(R.id.devicesList_rv);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Both scroll listeners advance the same currentPage, and neither fetches past totalPages,
        // which each page's response sets.
        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(layoutManager, (startingPage)) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Example: with totalPages 3 after page 1, the first load-more requests page 2 and
                // the next requests page 3. Later calls only raise currentPage and fetch nothing.
                currentPage += 1;
                if (currentPage <= totalPages) {
                    fetchDevices(currentPage);
                }
            }
        });

        //Single View
        rvSingle = view.findViewById(R.id.devicesList_rv_single);
        PagerSnapHelper pagerSnapHelper = new PagerSnapHelper();
        // Makes the horizontal view come to rest on a single device card.
        pagerSnapHelper.attachToRecyclerView(rvSingle);
        LinearLayoutManager layoutManagerSingle = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        rvSingle.setLayoutManager(layoutManagerSingle);
        rvSingle.setAdapter(singleAdapter);
        rvSingle.addOnScrollListener(new EndlessRecyclerViewScrollListener(layoutManagerSingle, (startingPage)) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                currentPage += 1;
                if (currentPage <= totalPages) {
                    fetchDevices(currentPage);
                }
            }
        });


        iv_switch_layout.setVisibility(View.VISIBLE);
        iv_switch_layout.setOnClickListener(view -> switchLayout());
    }

    private void switchLayout() {

        // Only visibility changes. Both views stay bound to adapters over the same list, so
        // switching neither refetches nor loses the rows already loaded.
        if (isListView) {
            iv_switch_layout.setImageResource(R.drawable.ic_baseline_dehaze_24);
            recyclerView.setVisibility(View.GONE);
            rvSingle.setVisibility(View.VISIBLE);
            isListView = false;
        } else {
            iv_switch_layout.setImageResource(R.drawable.ic_baseline_amp_stories_24);
            recyclerView.setVisibility(View.VISIBLE);
            rvSingle.setVisibility(View.GONE);
            isListView = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e(TAG, "onCreateView: ");
        view = inflater.inflate(R.layout.activity_devices_list, container, false);
        init();
        // The refresh layout is disabled until checkDeviceStatus or notifyError enables it again,
        // so a second pull can't overlap this one. Open status connections are closed, and page 1
        // is reloaded from an emptied list.
        refreshLayout.setOnRefreshListener(() -> {
            refreshLayout.setEnabled(false);

            disconnectStatusChecks();

            fetchDevices(1);
        });
        return view;
    }

    /**
     * Disconnects every open status connection but keeps it in its map. A later checkDeviceStatus
     * replaces each entry under the same client id and disconnects the replaced one.
     */
    private void disconnectStatusChecks() {
        for (InverterMQTTConnectionDeviceList client : mapInverterConnections.values()) {
            client.disconnect();
        }
        for (GeyserMQTTConnectionDeviceList client : mapGeyserConnections.values()) {
            client.disconnect();
        }
    }

    /**
     * Any page below 2 starts over: the list and the checked count are reset, and the new page's
     * rows are checked from row 0. Higher pages are appended by notifySuccess. With no internet,
     * only a message is shown, and currentPage and the list stay as they were.
     */
    private void fetchDevices(int pageNumber) {

        if (Constants.getInstance().isInternetConnected(context)) {

            this.currentPage = pageNumber;
            if (pageNumber < 2) {
                alreadyCheckedItemsCount = 0;
                deviceArrayList.clear();
                // adapters are not yet created on the first call from init()
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                if (singleAdapter != null) {
                    singleAdapter.notifyDataSetChanged();
                }
            }

            // This local map holds the request parameters and hides the row-position field of the
            // same name.
            HashMap<String, String> map = new HashMap<>();
            map.put(PresenterEnums.USERNAME, UserSession.getInstance().getUsername(context));
            map.put(PresenterEnums.PAGE, String.valueOf(pageNumber));

            presenter.request(ServiceType.GET_DEVICES, map);

        } else {
            notifyError(Constants.NO_INTERNET_MESSAGE);
        }
    }

    /**
     * Starts a status connection for each row from alreadyCheckedItemsCount to the end of the
     * list. Example: after a 10-row page 1 the count is 10. When page 2 adds 8 rows, the loop runs
     * for i = 10 to 17 and the count becomes 18.
     */
    private void checkDeviceStatus() {
        try {
            for (int i = alreadyCheckedItemsCount; i < deviceArrayList.size(); i++) {
                Device device = deviceArrayList.get(i);
                Pair<String, String> usernamePassword = Constants.getInstance().getUsernamePassword(device.getDeviceId());
                // Device ids of 15 or more characters belong to geysers, and their client id is
                // lower-cased. The receivers must find this exact string in map after splitting
                // the broadcast's client id.
                String clientId = device.getDeviceId().length() < 15 ? usernamePassword.first : usernamePassword.first.toLowerCase(Locale.getDefault());
                map.put(clientId, i);

                Log.e("TestInit", "position: " + i + " clientId: " + clientId);
                // A connection this one replaces is closed.
                if (device.getDeviceId().length() < 15) {
                    InverterMQTTConnectionDeviceList replaced = mapInverterConnections.put(clientId, new InverterMQTTConnectionDeviceList(context, device.getDeviceId()));
                    if (null != replaced) {
                        replaced.disconnect();
                    }
                } else {
                    GeyserMQTTConnectionDeviceList replaced = mapGeyserConnections.put(clientId, new GeyserMQTTConnectionDeviceList(context, device.getDeviceId().toLowerCase(Locale.getDefault())));
                    if (null != replaced) {
                        replaced.disconnect();
                    }
                }

            }
            // Reached only when the loop ends without an exception. If a row throws, the catch
            // skips this, so the next call starts again from that same row.
            alreadyCheckedItemsCount = deviceArrayList.size();
            refreshLayout.setRefreshing(false);

            // Pull-to-refresh becomes available again 2000 ms after the checks have started.
            new Handler().postDelayed(() -> refreshLayout.setEnabled(true), 2000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showProgress(ServiceType serviceType) {
        // A rename's progress appears inside the edit dialog, using the loader and save button of
        // the most recent onEditClick. Every other request uses the fragment's own loader.
        if (serviceType == ServiceType.SET_DEVICES_NAME) {
            loaderDeviceName.setVisibility(View.VISIBLE);
            btnSave.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideProgress(ServiceType serviceType) {
        if (serviceType == ServiceType.SET_DEVICES_NAME) {
            loaderDeviceName.setVisibility(View.GONE);
            btnSave.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void notifySuccess(ServiceType serviceType, String response) {
        try {

            if (null != response && !response.isEmpty()) {

                if (serviceType == ServiceType.SET_DEVICES_NAME) {
                    GenericModel model = new Gson().fromJson(response, GenericModel.class);
                    // The server message is shown through notifyError whether the status is true
                    // or false, and this also stops any refresh spinner.
                    notifyError(model.getMessage());

                    // The row is renamed and the dialog dismissed only on success. On failure the
                    // dialog stays open with its save button restored by hideProgress.
                    if (model.getStatus() && editPosition > -1) {
                        Device device = deviceArrayList.get(editPosition);
                        device.setDeviceName(newDeviceName);
                        deviceArrayList.set(editPosition, device);
                        adapter.notifyItemChanged(editPosition);
                        singleAdapter.notifyItemChanged(editPosition);
                        if (null != alertDialog) {
                            alertDialog.dismiss();
                        }
                    }
                } else if (serviceType == ServiceType.DELETE_DEVICE) {
                    GenericModel model = new Gson().fromJson(response, GenericModel.class);
                    notifyError(model.getMessage());

                    if (model.getStatus() && deletePosition > -1) {
                        // The deleted row's status check is dropped, the rows after it move up, and
                        // the count of checked rows goes down, so the next page's first row is checked.
                        for (Iterator<Map.Entry<String, Integer>> rows = map.entrySet().iterator(); rows.hasNext(); ) {
                            Map.Entry<String, Integer> row = rows.next();
                            if (row.getValue() == deletePosition) {
                                rows.remove();
                            } else if (row.getValue() > deletePosition) {
                                row.setValue(row.getValue() - 1);
                            }
                        }
                        alreadyCheckedItemsCount--;
                        // Example: with rows 0 to 4 and row 2 deleted, the map entry for 2 is
                        // removed, 3 becomes 2 and 4 becomes 3, the checked count goes from 5 to
                        // 4, and the list shrinks to 4 rows.
                        deviceArrayList.remove(deletePosition);
                        adapter.notifyItemRemoved(deletePosition);
                        singleAdapter.notifyItemRemoved(deletePosition);
                    }
                } else if (serviceType == ServiceType.GET_DEVICES) {
                    DevicesModel model = new Gson().fromJson(response, DevicesModel.class);

                    if (model.getStatus()) {
                        // Updated on every page, and it bounds what both scroll listeners will
                        // fetch.
                        totalPages = model.getPages();
                        deviceArrayList.addAll(model.getDevices());
                        adapter.notifyDataSetChanged();
                        singleAdapter.notifyDataSetChanged();
                        // Checks only the rows just appended, starting from
                        // alreadyCheckedItemsCount.
                        checkDeviceStatus();
                    } else {
                        notifyError(model.getMessage());
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void notifyError(String error) {
        // Also used for success and validation messages, so any message shown here ends a
        // pull-to-refresh.
        Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
        // A pull-to-refresh that failed ends here
        refreshLayout.setRefreshing(false);
        refreshLayout.setEnabled(true);
    }

    @Override
    public void onItemClick(int position) {
        try {

            String deviceId = deviceArrayList.get(position).getDeviceId();
            // The credentials come from Constants for this device id and are passed only to the
            // inverter detail screen.
            Pair<String, String> usernamePassword = Constants.getInstance().getUsernamePassword(deviceId);
            String username = usernamePassword.first;
            String password = usernamePassword.second;

            // Only a device with online status 1 opens a detail screen. Any other status,
            // including the -1 set after a failed check, shows the offline dialog.
            if (deviceArrayList.get(position).getOnlineStatus() == 1) {
                // Taps within 2000 ms of the last opened detail screen are ignored, so a double
                // tap can't start two activities. The offline dialog path doesn't update the
                // timestamp.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 2000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                // The same length rule as in checkDeviceStatus: ids shorter than 15 characters
                // open the inverter screen with config, last data and unit price, and longer ids
                // open the geyser screen with the lower-cased id.
                if (deviceId.length() < 15) {
                    startActivity(new Intent(context, VisualDetails.class)
                            .putExtra(IntentKeys.DATA.name(), deviceArrayList.get(position).getConfig())
                            .putExtra(IntentKeys.LAST_DATA.name(), deviceArrayList.get(position).getLastData())
                            .putExtra(IntentKeys.UNIT_PRICE.name(), deviceArrayList.get(position).getUnitPrice())
                            .putExtra(IntentKeys.NAME.name(), deviceArrayList.get(position).getDeviceName())
                            .putExtra(IntentKeys.NAME.name(), username).putExtra(IntentKeys.PASSWORD.name(), password));
                } else {
                    startActivity(new Intent(context, GeyserVisuals.class)
                            .putExtra(IntentKeys.DEVICE_ID.name(), deviceId.toLowerCase(Locale.getDefault()))
                            .putExtra(IntentKeys.NAME.name(), deviceArrayList.get(position).getDeviceName()));
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                View sheetView = getLayoutInflater().inflate(R.layout.dialog_device_offline, null);
                builder.setView(sheetView);

                // Dismisses through the alertDialog field, which holds this dialog once create
                // runs below.
                sheetView.findViewById(R.id.deviceOffline_btnOK).setOnClickListener(view -> {
                    alertDialog.dismiss();
                });

                alertDialog = builder.create();
                alertDialog.show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog is prefilled with the current name. Save sends the trimmed text, while text with
     * no characters only shows a message and sends nothing.
     */
    @Override
    public void onEditClick(int position) {
        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            View sheetView = getLayoutInflater().inflate(R.layout.dialog_edit_device_name, null);
            builder.setView(sheetView);

            EditText etDeviceName = sheetView.findViewById(R.id.deviceName_etDeviceName);
            etDeviceName.setText(deviceArrayList.get(position).getDeviceName());

            // These fields are replaced on each edit dialog, so showProgress and hideProgress act
            // on the newest dialog.
            btnSave = sheetView.findViewById(R.id.deviceName_btnSave);
            loaderDeviceName = sheetView.findViewById(R.id.deviceName_loader);
            btnSave.setOnClickListener(view -> {
                if (!etDeviceName.getText().toString().isEmpty()) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put(PresenterEnums.USERNAME, UserSession.getInstance().getUsername(context));
                    map.put(PresenterEnums.DEVICE_ID, deviceArrayList.get(position).getDeviceId());
                    map.put(PresenterEnums.DEVICE_NAME, etDeviceName.getText().toString().trim());

                    // Recorded before the request so notifySuccess knows which row to rename and
                    // with what name.
                    editPosition = position;
                    newDeviceName = etDeviceName.getText().toString().trim();

                    if (null != getActivity()) {
                        Constants.getInstance().hideKeyboard(getActivity());
                    }
                    // The dialog is left open here; notifySuccess dismisses it after a successful
                    // reply.
                    presenter.request(ServiceType.SET_DEVICES_NAME, map);

                } else {
                    notifyError("Device name should not be empty.");
                }
            });

            alertDialog = builder.create();
            alertDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDeleteClick(int position) {
        // The confirmation can't be dismissed by tapping outside it. Yes records deletePosition
        // and sends the request, and the row is removed only when a successful reply arrives.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.ic_logo);
        builder.setMessage("Are you sure you want to delete this device?");
        builder.setCancelable(false);
        builder.setPositiveButton("Yes", (dialog, which) -> {
            HashMap<String, String> map = new HashMap<>();
            map.put(PresenterEnums.USERNAME, UserSession.getInstance().getUsername(context));
            map.put(PresenterEnums.DEVICE_ID, deviceArrayList.get(position).getDeviceId());

            deletePosition = position;
            presenter.request(ServiceType.DELETE_DEVICE, map);

        });
        builder.setNegativeButton("No", null);
        builder.show();
    }

    /**
     * Any GET_DEVICES broadcast reloads the list from page 1, discarding the rows already loaded.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            fetchDevices(1);
        }
    };

    /**
     * Handles status messages from geyser connections. The key is the element after the first "-"
     * in the broadcast client id, so "a-b" gives "b". An id without "-" throws on the index, and
     * the catch logs it.
     */
    private final BroadcastReceiver broadcastReceiverGeyser = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (null != intent) {
                try {

                    boolean success = intent.getBooleanExtra(BroadcastEnums.SUCCESS.name(), false);
                    String clientId = intent.getStringExtra(BroadcastEnums.CLIENT_ID.name());
                    clientId = null != clientId ? clientId.split("-")[1] : null;

                    Integer position = map.get(clientId);

                    // Client ids with no recorded row are ignored.
                    if (null != position && position >= 0) {
                        Device device = deviceArrayList.get(position);

                        Log.e("TestDeviceListGeyser", "Data Received \nsuccess: " + (success ? "true" : "false") + "\nposition: " + position + "\nclientId = " + (null != clientId ? clientId : "clientId is null") + "\n deviceStatus: " + device.getOnlineStatus());

                        // A successful check marks the device online (1), which lets onItemClick
                        // open its details. Otherwise the device is marked -1 and tapping it shows
                        // the offline dialog.
                        if (success) {
                            device.setOnlineStatus(1);
                        } else {
                            device.setOnlineStatus(-1);
                        }

                        adapter.notifyItemChanged(position);
                        singleAdapter.notifyItemChanged(position);

                        // Once a status has arrived, the connection is told to unsubscribe. It
                        // stays in the map until checkDeviceStatus replaces it or onStop
                        // disconnects it.
                        GeyserMQTTConnectionDeviceList client = mapGeyserConnections.get(clientId);
                        if (null != client) {
                            client.unSubscribe();
                        }
                    }
                } catch (Exception e) {
                    Log.e("TestDeviceListGeyser", "Exception: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Does the same for inverter connections. Their keys come from checkDeviceStatus without
     * lower-casing, since inverter ids are shorter than 15 characters.
     */
    private final BroadcastReceiver broadcastReceiverInverter = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (null != intent) {
                try {

                    boolean success = intent.getBooleanExtra(BroadcastEnums.SUCCESS.name(), false);
                    String clientId = intent.getStringExtra(BroadcastEnums.CLIENT_ID.name());
                    clientId = null != clientId ? clientId.split("-")[1] : null;
                    Integer position = map.get(clientId);
                    if (null != position && position >= 0) {
                        Device device = deviceArrayList.get(position);

                        Log.e("TestDeviceListInverter", "Data Received \nsuccess: " + (success ? "true" : "false") + "\nposition: " + position + "\nclientId = " + (null != clientId ? clientId : "clientId is null") + "\n deviceStatus: " + device.getOnlineStatus());

                        if (success) {
                            device.setOnlineStatus(1);
                        } else {
                            device.setOnlineStatus(-1);
                        }

                        adapter.notifyItemChanged(position);
                        singleAdapter.notifyItemChanged(position);

                        InverterMQTTConnectionDeviceList client = mapInverterConnections.get(clientId);
                        if (null != client) {
                            client.unSubscribe();
                        }
                    }
                } catch (Exception e) {
                    Log.e("TestDeviceListInverter", "Exception: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * elapsedRealtime of the last detail screen opened, used by onItemClick's 2000 ms guard. It
     * starts at 0.
     */
    private long mLastClickTime = 0;

    @Override
    public void onStart() {
        Log.e(TAG, "onStart: ");
        // Resetting the count makes every current row get a new connection, and each replaced
        // entry is disconnected. On the first start this repeats the check that init made for rows
        // passed as arguments.
        alreadyCheckedItemsCount = 0;
        checkDeviceStatus();
        super.onStart();
    }

    @Override
    public void onResume() {
        Log.e(TAG, "onResume: ");
        super.onResume();
    }

    @Override
    public void onStop() {
        Log.e(TAG, "onStop: ");
        // The next start checks every row again with new connections.
        disconnectStatusChecks();
        super.onStop();

    }

    @Override
    public void onPause() {
        Log.e(TAG, "onPause: ");
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        Log.e(TAG, "onDestroyView: ");
        super.onDestroyView();
    }
}

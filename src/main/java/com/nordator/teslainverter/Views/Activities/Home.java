/*
 * Hosts the bottom-navigation home screen, which switches between the device list and the More
 * fragment. onCreate finds the views, requests the Firebase token and shows a DevicesList fragment
 * built from the intent's extras. When those extras hold at least one device, it registers the FCM
 * token for the first device through the Presenter. The presenter callbacks are empty, so the
 * result of that registration is not acted on. Pressing back asks for confirmation before
 * finishing.
 */
package com.nordator.teslainverter.Views.Activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.nordator.teslainverter.Enums.IntentKeys;
import com.nordator.teslainverter.Enums.PresenterEnums;
import com.nordator.teslainverter.Enums.ServiceType;
import com.nordator.teslainverter.Helper.Constants;
import com.nordator.teslainverter.Helper.UserSession;
import com.nordator.teslainverter.Interfaces.IPresenter;
import com.nordator.teslainverter.Models.Devices.Device;
import com.nordator.teslainverter.Presenters.Presenter;
import com.nordator.teslainverter.R;
import com.nordator.teslainverter.Views.Fragment.DevicesList;
import com.nordator.teslainverter.Views.Fragment.More;

import java.util.ArrayList;
import java.util.HashMap;

public class Home extends AppCompatActivity implements IPresenter {


    /**
     * Final fields initialized from R ids, so the navigation listener's switch can use them as
     * case labels.
     */
    private final int ACTION_DEVICES = R.id.action_devices;
    private final int ACTION_SETTINGS = R.id.action_settings;

    private BottomNavigationView bottomNavigationView;
    private TextView tvTitle;

    private void init(){
        bottomNavigationView = findViewById(R.id.home_bottom_navigation);
        tvTitle = findViewById(R.id.toolbar_tvTitle);

        // Getting Firebase token
        Constants.getInstance().getFirebaseToken(this);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        init();
        handleToolbar();


        tvTitle.setText(getResources().getString(R.string.devices));

        // This one instance is reused whenever the devices tab is selected again, so it keeps the
        // intent's arguments.
        DevicesList fragment = new DevicesList();
        Bundle bundle = getIntent().getExtras();
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (bundle != null){
            fragment.setArguments(bundle);

            // The list may be absent, in which case no token is registered but the fragment still
            // gets the bundle.
            ArrayList<Device> devices = bundle.getParcelableArrayList(IntentKeys.DATA.name());

            // If there is at least one device in list, set FCM device token to that device
            if (devices != null && devices.size() > 0){
                HashMap<String, String> data = new HashMap<>();
                data.put(PresenterEnums.USERNAME, UserSession.getInstance().getUsername(this));
                // Only the first device's id is sent, even when the list holds several devices.
                data.put(PresenterEnums.DEVICE_ID, devices.get(0).getDeviceId());
                data.put(PresenterEnums.FCM_DEVICE_TOKEN, Constants.getInstance().getFirebaseToken(this));
                new Presenter(this, this).request(ServiceType.SET_FCM_DEVICE_TOKEN, data);
            }
        }

        // Every tab switch is added to the back stack, but back presses go to the exit dialog
        // instead of popping it.
        fragmentManager
                .beginTransaction()
                .replace(R.id.home_parentRelativeLayout, fragment)
                .addToBackStack(null)
                .commit();

        // Returning true marks the tapped item as selected; any other id returns false and leaves
        // the selection unchanged.
        bottomNavigationView.setOnNavigationItemSelectedListener(item -> {
            switch (item.getItemId()){
                case ACTION_DEVICES:
                    fragmentManager
                            .beginTransaction()
                            .replace(R.id.home_parentRelativeLayout, fragment)
                            .addToBackStack(null)
                            .commit();
                    tvTitle.setText(getResources().getString(R.string.devices));
                    return true;

                case ACTION_SETTINGS:
                    // A fresh More fragment is created each time the settings tab is chosen.
                    fragmentManager
                            .beginTransaction()
                            .replace(R.id.home_parentRelativeLayout, new More())
                            .addToBackStack(null)
                            .commit();
                    tvTitle.setText(getResources().getString(R.string.more));
                    return true;
            }
            return false;
        });
    }

    private void handleToolbar(){
        ImageView toolbarBack, toolbarSetting;
        toolbarBack = findViewById(R.id.iv_back);
        toolbarSetting = findViewById(R.id.iv_setting);

        AppCompatTextView toolbarTitle = findViewById(R.id.toolbar_tvTitle);
        toolbarTitle.setVisibility(View.VISIBLE);

        // The home screen shows only the title, hiding the back and settings icons.
        toolbarBack.setVisibility(View.GONE);
        toolbarSetting.setVisibility(View.GONE);

    }
    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    public void showExitDialog(){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setIcon(R.drawable.ic_logo);
        builder.setMessage("Are you sure you want to exit?");
        // Tapping outside the dialog does nothing, so the user must choose Yes or No.
        builder.setCancelable(false);

        builder.setPositiveButton("Yes", (dialogInterface, i) -> {
            finish();
        });

        // A null listener means No just dismisses the dialog and stays on this screen.
        builder.setNegativeButton("No", null);

        builder.show();
    }

    /**
     * Both callbacks are empty, so success or failure of the FCM token request causes no visible
     * change.
     */
    @Override
    public void notifySuccess(ServiceType requestType, String data) {
    }


    @Override
    public void notifyError(String message) {

    }

}

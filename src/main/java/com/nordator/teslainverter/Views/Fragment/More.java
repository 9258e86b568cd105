/*
 * Settings-style screen that shows the app version and wires buttons to add a device, pair a
 * device, open a test screen and log out. The context kept from onAttach until onDetach is used by
 * every click handler and by onActivityResult, so those only work while the fragment is attached.
 * When the add-device flow returns success, it broadcasts an intent whose action is the
 * GET_DEVICES name.
 */
package com.nordator.teslainverter.Views.Fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nordator.teslainverter.Enums.IntentKeys;
import com.nordator.teslainverter.Enums.ServiceType;
import com.nordator.teslainverter.Helper.Constants;
import com.nordator.teslainverter.Helper.UserSession;
import com.nordator.teslainverter.R;
import com.nordator.teslainverter.Views.Activities.EnterDeviceID;
import com.nordator.teslainverter.Views.Activities.EnterSSID;
import com.nordator.teslainverter.Views.Activities.GeyserVisuals;
import com.nordator.teslainverter.Views.Activities.Login;

import java.util.Locale;

public class More extends Fragment {
    private Context context;
    /**
     * Request code for the add-device flow, checked in onActivityResult to recognise its result.
     */
    private static final int ADD_NEW_DEVICE_CODE = 1;
    private Button btnAddNewDevice, btnPairDevice, btnLogout;
    private View view;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared here, so code that uses context after detach would get null.
        this.context = null;
    }

    private void init() {
        btnAddNewDevice = view.findViewById(R.id.more_btnAddNewDevice);
        btnPairDevice = view.findViewById(R.id.more_btnPairDevice);
        btnLogout = view.findViewById(R.id.more_btnLogout);

        // The icon is in the host activity's layout, not in this fragment's view.
        if (getActivity() != null)
            getActivity().findViewById(R.id.iv_switch_layout).setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_more, container, false);
        // Must run after inflate, because init looks up the buttons in view.
        init();

        TextView textView = view.findViewById(R.id.tvAppVersion);
        textView.setText(String.format(Locale.getDefault(), "Version: %s", Constants.getInstance().getVersionNumber(context)));

        btnAddNewDevice.setOnClickListener( view -> {
            // Launched for a result with ADD_NEW_DEVICE_CODE; the FROM_SETTINGS extra set to true
            // is passed on to EnterDeviceID.
            startActivityForResult(new Intent(context, EnterDeviceID.class).putExtra(IntentKeys.FROM_SETTINGS.name(), true), ADD_NEW_DEVICE_CODE);
        });

        btnPairDevice.setOnClickListener(view -> startActivity(new Intent(context, EnterSSID.class)));

        view.findViewById(R.id.more_test).setOnClickListener(view -> startActivity(new Intent(context, GeyserVisuals.class)));

        btnLogout.setOnClickListener(view -> {
            // Clears the session before opening Login, then finishes the host activity; the cast
            // assumes the attached context is an Activity.
            UserSession.getInstance().clear(context);
            startActivity(new Intent(context, Login.class));
            ((Activity) context).finish();
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both must match; a cancelled result or any other request code does nothing.
        if (resultCode == Activity.RESULT_OK && requestCode == ADD_NEW_DEVICE_CODE)
            context.sendBroadcast(new Intent(ServiceType.GET_DEVICES.name()));
    }
}

/*
 * Shows one device in a two-tab pager and keeps an MQTT session open for that device's credentials
 * while the screen is alive. onCreate calls init, which registers a receiver for PUBLISH_DATA
 * broadcasts, builds the client and topic names from the uppercased intent credentials, and fills
 * the pager. onCreate then connects the client. When the connect succeeds, the offline buffer is
 * configured and the device topic is subscribed, and a successful subscribe sends the first
 * publish to the app topic. Each incoming message is re-sent as an INVERTER_MESSAGE broadcast,
 * each PUBLISH_DATA broadcast triggers another publish, and onDestroy unregisters the receiver and
 * disconnects.
 */
package com.nordator.teslainverter.Views.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonSyntaxException;
import com.nordator.teslainverter.Enums.BroadcastEnums;
import com.nordator.teslainverter.Enums.IntentKeys;
import com.nordator.teslainverter.R;
import com.nordator.teslainverter.Views.Fragment.DeviceDetailsFragment;
import com.nordator.teslainverter.Views.Fragment.DeviceVisualsFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class VisualDetails extends AppCompatActivity {

    private static final String TAG = "TestVisualDetails";
    /**
     * Stays null when either credential extra is missing; onCreate, the receiver and onDestroy
     * check for null before using it.
     */
    private MqttAndroidClient client;
    /**
     * Filled in by init from the uppercased username, and left empty when credentials are missing.
     */
    private String topicDev = "",
            topicApp = "", username = "", password = "";
    /**
     * Counts consecutive publish retries and is shared by every publish call. It is reset only
     * when the retries run out, and a success leaves it unchanged.
     */
    private int retries = 0;
    private ViewPager viewPager;
    private boolean shouldPublish = true;

    private void init() {
        // Registered before the credential check, so it exists in every case, which is why
        // onDestroy unregisters it without a condition. RECEIVER_NOT_EXPORTED limits delivery to
        // broadcasts from inside this app.
        ContextCompat.registerReceiver(this, broadcastReceiver, new IntentFilter(BroadcastEnums.PUBLISH_DATA.name()),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        /* CLIENT DETAILS */
        username = getIntent().getStringExtra(IntentKeys.NAME.name());
        password = getIntent().getStringExtra(IntentKeys.PASSWORD.name());
        // Both extras must be present; if either one is absent, no client or topics are created.
        if (username != null && password != null) {
            // Uppercased before use in the client id, the topics and the connect options. For
            // example, "abc" gives client id "AND-ABC", device topic "rdms/ABC/dev" and app topic
            // "rdms/ABC/app".
            username = username.toUpperCase(Locale.getDefault());
            password = password.toUpperCase(Locale.getDefault());
            String clientId = "AND-" + username;
            topicDev = "rdms/" + username + "/dev";
            topicApp = "rdms/" + username + "/app";
            // This only builds the client against the TLS broker URI on port 8883; onCreate makes
            // the connection.
            client = new MqttAndroidClient(getApplicationContext(), "ssl://broker.example:8883", clientId);
        } else {
            // The activity stays open after this message, and the pager below is still built from
            // the intent extras.
            Toast.makeText(this, "Something went wrong. Please try again later", Toast.LENGTH_SHORT).show();
        }
        // The pager is set up with or without credentials, so the tabs always appear.
        viewPager = findViewById(R.id.visualDetails_viewpager);
        setupViewPager(viewPager);
        // With only two pages, a limit of 2 keeps both fragments alive while the user switches
        // tabs.
        viewPager.setOffscreenPageLimit(2);
        TabLayout tabLayout = findViewById(R.id.visualDetails_tabs);
        // The tabs take their labels from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visual_details);
        // Must run after setContentView, because init looks up the pager and tab views.
        init();
        // No client without credentials; nothing to connect
        if (client == null) {
            return;
        }
        /* TCP CONNECTION OPTIONS */
        final MqttConnectOptions options = new MqttConnectOptions();
        // With automatic reconnect off, a lost connection is only logged, and no new connection is
        // attempted.
        options.setAutomaticReconnect(false);
        // Under MQTT, a persistent session asks the broker to keep the subscription across
        // reconnects under the same client id.
        options.setCleanSession(false);
        options.setUserName(username);
        options.setPassword(password.toCharArray());
        /* ATTEMPT TCP CONNECTION */
        try {
            // connect returns at once; the result arrives through the listener attached to this
            // token.
            IMqttToken token = client.connect(options); // connect to mqtt client
            token.setActionCallback(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken iMqttToken) {
                    try {
                        DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                        disconnectedBufferOptions.setBufferEnabled(true);
                        // Holds up to 100 messages in memory while the client is offline. Because
                        // oldest messages are not deleted, publishes are refused once the buffer
                        // is full.
                        disconnectedBufferOptions.setBufferSize(100);
                        disconnectedBufferOptions.setPersistBuffer(false);
                        disconnectedBufferOptions.setDeleteOldestMessages(false);
                        client.setBufferOpts(disconnectedBufferOptions);
                        Log.e(TAG, "Connected Success");
                        // Subscribing waits for a successful connect, and publishing in turn waits
                        // for a successful subscribe.
                        subscribeToTopic();
                    } catch (MqttException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                    Log.e(TAG, "Connected Failure");
                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
        }
        /* INCOMING MESSAGE LISTENER */
        client.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                Log.e(TAG, "Connection Completed");
            }

            @Override
            public void connectionLost(Throwable cause) {
                Log.e(TAG, "Connection Lost");
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                try {
                    // message.toString gives the payload as text. The username goes along with it,
                    // so a receiver can tell which device the data belongs to.
                    sendBroadcast(new Intent(BroadcastEnums.INVERTER_MESSAGE.name())
                            .putExtra(IntentKeys.DATA.name(), message.toString())
                            .putExtra(IntentKeys.NAME.name(), username));
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                Log.e(TAG, "deliveryComplete");
            }
        });
    }

    private void setupViewPager(ViewPager viewPager) {
        DeviceVisualsFragment visualsFragment = new DeviceVisualsFragment();
        DeviceDetailsFragment detailsFragment = new DeviceDetailsFragment();
        Bundle args = new Bundle();
        // One Bundle is shared by both fragments and filled from the launching intent. UNIT_PRICE
        // falls back to 0 when it is absent.
        args.putParcelable(IntentKeys.DATA.name(), getIntent().getParcelableExtra(IntentKeys.DATA.name()));
        args.putParcelable(IntentKeys.LAST_DATA.name(), getIntent().getParcelableExtra(IntentKeys.LAST_DATA.name()));
        args.putDouble(IntentKeys.UNIT_PRICE.name(), getIntent().getDoubleExtra(IntentKeys.UNIT_PRICE.name(), 0));
        detailsFragment.setArguments(args);
        visualsFragment.setArguments(args);
        Adapter adapter = new Adapter(getSupportFragmentManager());
        // The order of the addFragment calls sets the tab order, so "Power Flow" is the first tab.
        adapter.addFragment(visualsFragment, "Power Flow");
        adapter.addFragment(detailsFragment, "Device Details");

        viewPager.setAdapter(adapter);
    }

    /**
     * Keeps two parallel lists in which index i of each describes the same page; addFragment
     * appends to both so they stay aligned.
     */
    private class Adapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        Adapter(FragmentManager fm) {
            super(fm);
            Log.d(TAG, "Adapter: ");
        }

        @Override
        public Fragment getItem(int position) {
            Log.d(TAG, "getItem: " + position);
            // Returns the instance built in setupViewPager rather than creating a new one.
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            Log.d(TAG, "getCount: ");
            return mFragmentList.size();
        }

        void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Log.d(TAG, "getPageTitle: " + position);
            return mFragmentTitleList.get(position);
        }
    }

    /**
     * The content of the intent is ignored; each PUBLISH_DATA broadcast causes one publish.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // No client without credentials; nothing to publish
            if (client != null) {
                publish();
            }
        }
    };

    private void subscribeToTopic() throws MqttException {
        // Subscribes to the device topic at QoS 0, and publishes only after the broker
        // acknowledges the subscription.
        client.subscribe(topicDev, 0, null, new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                Log.e(TAG, "subscribeToTopic Success");
                publish();
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                Log.e(TAG, "subscribeToTopic Failed");

            }
        });
    }

    private void publish() {
        // The fixed payload "ts" is sent with MqttMessage's default QoS of 1.
        MqttMessage message = new MqttMessage("ts".getBytes());
        try {
            client.publish(topicApp, message, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken iMqttToken) {
                    Log.e(TAG, "Publish Success");
                }

                @Override
                public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                    Log.e(TAG, "Publish Failed");
                    // Retries up to three times, so one publish makes at most four attempts:
                    // retries goes 0→1→2→3, and the fourth failure resets it to 0 and stops.
                    if (retries < 3) {
                        retries++;
                        publish();
                    } else {
                        retries = 0;
                    }
                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // A single try block covers both the unregister and the disconnect, so a failure in
            // either is logged and super.onDestroy still runs.
            unregisterReceiver(broadcastReceiver);
            if (client != null) {
                client.disconnect();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }
}

/*
 * Runs one MQTT round trip to check that an inverter answers, and reports the outcome as a single
 * broadcast carrying a success flag and the client id. The constructor looks up credentials for
 * the MAC id, builds a client id and connects at once, arming a 15-second timer. After connecting,
 * the client subscribes to the "/dev" topic, then publishes "ts" to the "/app" topic. The first
 * message that arrives reports success. A failed connect, subscribe or publish, a lost connection
 * or the timer running out reports failure. The shared notified flag lets through only the first
 * result and makes later callbacks, including a late connect, close the client instead.
 */
package com.nordator.teslainverter.Helper;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.Pair;

import com.nordator.teslainverter.Enums.BroadcastEnums;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class InverterMQTTConnectionDeviceList implements IMqttActionListener, MqttCallbackExtended {
    private final Context context;
    private final String username;
    private final String password;
    private final String clientId;
    /**
     * Replaced on each connectToClient call; the instance holds only one client.
     */
    public MqttAndroidClient client;
    private Timer timer;
    /**
     * Set by the first result or by disconnect(), and never reset, so each instance reports at
     * most one result.
     */
    private boolean notified = false;
    /**
     * Counts unsubscribe retries over the object's whole life rather than per unSubscribe call, so
     * at most three retries happen in total.
     */
    private int retries = 0;

    public InverterMQTTConnectionDeviceList(Context context, String macID) {
        this.context = context;
        Pair<String, String> pair = Constants.getInstance().getUsernamePassword(macID);
        username = pair.first;
        password = pair.second;

        // nextInt(9999) gives 0 to 9998, so username "abc" yields an id such as "AND42-abc". The
        // topic code takes the part after the first dash back out of this id.
        clientId = "AND" + new Random().nextInt(9999) + "-" + username;
        connectToClient();
    }

    /**
     * Reached from failed connect, subscribe and publish callbacks, from a lost connection and
     * from the timer, which calls it on the Timer's own background thread.
     */
    private void onFailed() {
        if (timer != null) {
            timer.cancel();
        }
        // One result per connection: a time-up or a lost connection after it adds none
        if (notified) {
            return;
        }
        notified = true;
        Intent intent = new Intent(BroadcastEnums.INVERTER_MESSAGE_DEVICE_LIST.name());
        intent.putExtra(BroadcastEnums.SUCCESS.name(), false);
        intent.putExtra(BroadcastEnums.CLIENT_ID.name(), clientId);
        context.sendBroadcast(intent);
    }

    /**
     * Called only from messageArrived, which sets notified after this returns. Unlike onFailed it
     * does not check for a null timer.
     */
    private void onSuccess() {
        timer.cancel();
        Intent intent = new Intent(BroadcastEnums.INVERTER_MESSAGE_DEVICE_LIST.name());
        intent.putExtra(BroadcastEnums.SUCCESS.name(), true);
        intent.putExtra(BroadcastEnums.CLIENT_ID.name(), clientId);
        context.sendBroadcast(intent);
    }

    private void connectToClient() {
        try {
            client = new MqttAndroidClient(context, "ssl://mqtt-broker.example:8883", clientId);
            MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
            // With reconnect off, a dropped link goes to connectionLost and is reported as a
            // failure instead of being retried.
            mqttConnectOptions.setAutomaticReconnect(false);
            mqttConnectOptions.setCleanSession(false);
            mqttConnectOptions.setUserName(username);
            mqttConnectOptions.setPassword(password.toCharArray());
            IMqttToken token = client.connect(mqttConnectOptions);
            // The callbacks are attached after connect() returns. Delivery goes through the
            // Android service, so the token can still deliver its result after this point.
            token.setActionCallback(this);
            client.setCallback(this);
            // 15000 ms deadline. If a result was already sent, onFailed only cancels the timer and
            // returns.
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.e("TestConnection", "inverter failed - time up " + clientId);
                    onFailed();
                }
            }, 15000L);
        } catch (MqttException e) {
            e.printStackTrace();
            // When connect throws, timer is not yet assigned, which is why onFailed checks it for
            // null.
            onFailed();
        }
    }

    /**
     * Can be called before the connection completes. The connect onSuccess callback then sees
     * notified and disconnects.
     */
    public void disconnect() {
        // A closed check gives no result, and one still connecting is closed once connected.
        notified = true;
        if (timer != null) {
            timer.cancel();
        }
        try {
            if (null != client && client.isConnected()) {
                client.disconnect();
            }
        } catch (Exception e) {
            // MqttService refuses a client it has closed already

            e.printStackTrace();
        }

    }

    public void unSubscribe() {
        try {
            if (client.isConnected()) {
                // For id "AND42-abc" the topic is "rdms/abc/dev", which is the same topic that was
                // subscribed after connecting.
                String subs = "rdms/" + clientId.split("-")[1] + "/dev";
                client.unsubscribe(subs, context, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        Log.e("TestDeviceList", "unsubscribe success = " + clientId);
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        if (retries < 3) {
                            Log.e("TestDeviceList", "unsubscribe failed = " + clientId);
                            // The new request goes out before the count rises, and its own failure
                            // callback checks the count again.
                            unSubscribe();
                            ++retries;
                        }

                    }
                });
            } else {
                Log.e("TestDeviceList", "inverter cant unsubscribe - not connected = " + clientId);
            }


        } catch (MqttException e) {

            e.printStackTrace();
        }
    }

    /**
     * Connect-token callback from IMqttActionListener, not the private onSuccess() that sends the
     * success broadcast.
     */
    @Override
    public void onSuccess(IMqttToken asyncActionToken) {
        // A timeout, an earlier failure or a disconnect() call got here first, so the late
        // connection is closed instead of used.
        if (notified) {
            disconnect();
            return;
        }
        try {
            Log.e("TestConnection", "inverter connected success " + clientId);
            String subs = "rdms/" + clientId.split("-")[1] + "/dev";
            client.subscribe(subs, 0, context, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    // Closed meanwhile: the service no longer knows the client
                    if (notified) {
                        return;
                    }
                    MqttMessage message = new MqttMessage("ts".getBytes());
                    try {
                        String publishTopic = "rdms/" + clientId.split("-")[1] + "/app";
                        // Publishes to "/app"; any message that arrives afterwards on the
                        // subscribed topic counts as the reply.
                        client.publish(publishTopic, message, context, new IMqttActionListener() {
                            @Override
                            public void onSuccess(IMqttToken asyncActionToken) {
                                // Message published so now need to check for a subscription event.
                            }

                            @Override
                            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                                Log.e("TestConnection", "inverter failed - publish failed " + clientId);
                                onFailed();
                            }
                        });
                    } catch (MqttException e) {
                        // The exception is only printed here; the 15-second timer then reports the
                        // failure.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.e("TestConnection", "inverter failed - subscribe failed " + clientId);
                    onFailed();
                }
            });
        } catch (MqttException e) {

            // The exception is only printed here, so the timer reports the failure.
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
        Log.e("TestConnection", "inverter connected failed. " + clientId);
        onFailed();
    }

    @Override
    public void connectionLost(Throwable exception) {
        Log.e("TestConnection", "inverter failed - connection lost " + clientId);
        onFailed();
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        // Any message on any subscribed topic counts as success, but only the first one sends a
        // broadcast.
        if (!notified) {
            onSuccess();
            notified = true;
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {

    }

    @Override
    public void connectComplete(boolean reconnect, String serverURI) {

    }


}

/*
 * Checks whether a device answers. It connects with the code's credentials, subscribes to
 * "xgen/<username>/dev", publishes one "ts" poll, and broadcasts a single
 * GEYSER_MESSAGE_DEVICE_LIST result with SUCCESS and the client id. The notified flag keeps that
 * result unique: the first message, failure or time-up sets it, and disconnect sets it so a caller
 * can drop a check early. Callbacks that fire after the flag is set send no further broadcast.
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

public class GeyserMQTTConnectionDeviceList implements IMqttActionListener, MqttCallbackExtended {

    public MqttAndroidClient client;
    private Timer timer;
    private boolean notified = false;
    private final Context context;
    private final String username, password, clientId;
    private int retries = 0;


    public GeyserMQTTConnectionDeviceList(Context context, String code) {
        this.context = context;
        Pair<String, String> usernamePassword = Constants.getInstance().getUsernamePassword(code);
        this.username = usernamePassword.first;
        this.password = usernamePassword.second;
        // Random part from 0 to 9998. The CLIENT_ID extra carries this id, and the topics use the
        // text after the first dash.
        this.clientId = "and" + new Random().nextInt(9999) + "-" + username;
        connectToClient();
    }


    private void onFailed() {
        if (timer != null) {
            timer.cancel();
        }
        // One result per connection: a time-up or a lost connection after it adds none
        if (notified) {
            return;
        }
        notified = true;
        Intent broadcastIntent = new Intent(BroadcastEnums.GEYSER_MESSAGE_DEVICE_LIST.name());
        broadcastIntent.putExtra(BroadcastEnums.SUCCESS.name(), false);
        broadcastIntent.putExtra(BroadcastEnums.CLIENT_ID.name(), clientId);
        context.sendBroadcast(broadcastIntent);
    }

    /**
     * Only the client id is broadcast; the message content is not passed on. messageArrived guards
     * this call with notified.
     */
    private void onSuccess() {
        timer.cancel();
        Intent broadcastIntent = new Intent(BroadcastEnums.GEYSER_MESSAGE_DEVICE_LIST.name());
        broadcastIntent.putExtra(BroadcastEnums.SUCCESS.name(), true);
        broadcastIntent.putExtra(BroadcastEnums.CLIENT_ID.name(), clientId);
        context.sendBroadcast(broadcastIntent);
    }

    private void connectToClient() {
        try {
            client = new MqttAndroidClient(context, "ssl://mqtt.example:8883", clientId);
            MqttConnectOptions options = new MqttConnectOptions();
            options.setAutomaticReconnect(false);
            options.setCleanSession(false);
            options.setUserName(username);
            options.setPassword(password.toCharArray());
            IMqttToken token = client.connect(options);
            token.setActionCallback(this);
            client.setCallback(this);
            // Fires onFailed after 15000 ms unless a message or a failure cancels it first.
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.e("TestConnection", "geyser failed - time up " + clientId);
                    onFailed();
                }
            }, 15000L);
        } catch (MqttException e) {
            e.printStackTrace();
            onFailed();
        }
    }

    public void disconnect() {
        // A closed check gives no result, and one still connecting is closed once connected.
        notified = true;
        if (timer != null) {
            timer.cancel();
        }
        try {
            if (client != null && client.isConnected()) {
                client.disconnect();
            }
        } catch (Exception e) {
            // MqttService refuses a client it has closed already
            e.printStackTrace();
        }

    }

    /**
     * The device's answer is expected on the dev topic, where messageArrived turns it into the
     * success broadcast. A failed publish ends the check as a failure.
     */
    public void publishGeyser() {
        MqttMessage mqttMessage = new MqttMessage("ts".getBytes());
        try {
            String topic = "xgen/" + clientId.split("-")[1] + "/app";
            client.publish(topic, mqttMessage, context, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.e("TestConnection", "geyser publish success " + clientId);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.e("TestConnection", "geyser failed - publish failed " + clientId);
                    onFailed();

                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
        }

    }

    /**
     * Removes the dev subscription only while the client reports being connected. Otherwise it
     * just logs.
     */
    public void unSubscribe() {
        try {
            if (client.isConnected()) {
                String topic = "xgen/" + clientId.split("-")[1] + "/dev";
                client.unsubscribe(topic, context, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        Log.e("TestDeviceList", "unsubscribe success = " + clientId);
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        // retries is never reset, so across all calls at most three retries follow
                        // failed unsubscribes. The counter goes 0, 1, 2, and at 3 failures are
                        // dropped.
                        if (retries < 3) {
                            Log.e("TestDeviceList", "unsubscribe failed = " + clientId);
                            unSubscribe();
                            retries++;
                        }
                    }
                });
            } else {
                Log.e("TestDeviceList", "geyser cant unsubscribe - not connected = " + clientId);
            }


        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * The dev topic is subscribed at QoS 0 before the poll is sent, so the reply is published
     * after the subscription exists.
     */
    @Override
    public void onSuccess(IMqttToken asyncActionToken) {
        if (notified) {
            disconnect();
            return;
        }
        Log.e("TestConnection", "geyser connected success " + clientId);
        try {
            String topic = "xgen/" + clientId.split("-")[1] + "/dev";
            client.subscribe(topic, 0, context, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    // Closed meanwhile: the service no longer knows the client
                    if (notified) {
                        return;
                    }
                    publishGeyser();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.e("TestConnection", "geyser failed - subscribe failed " + clientId);
                    onFailed();
                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
        Log.e("TestConnection", "geyser connected failed " + clientId);
        onFailed();
    }

    /**
     * With automatic reconnect off, a drop ends the check. After a result has been sent it adds
     * nothing.
     */
    @Override
    public void connectionLost(Throwable cause) {
        Log.e("TestConnection", "geyser failed - connection lost " + clientId);
        onFailed();
    }

    /**
     * Any message on a subscribed topic counts as success. The flag turns later messages into
     * no-ops.
     */
    @Override
    public void messageArrived(String topic, MqttMessage message) {
        if (!notified) {
            onSuccess();
            notified = true;
        }

    }

    @Override
    public void connectComplete(boolean reconnect, String serverURI) {

    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {

    }
}

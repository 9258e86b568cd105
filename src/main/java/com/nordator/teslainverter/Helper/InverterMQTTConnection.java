/*
 * Opens an MQTT connection for a code's credentials, subscribes to "rdms/<username>/dev", sends
 * one "ts" poll to "rdms/<username>/app", and broadcasts every arriving message as an
 * INVERTER_MESSAGE. Control passes from the constructor to connectToClient, then to the connect
 * callback, the subscription callback and publish, in that order. Failures in connecting,
 * subscribing or publishing, a lost connection, or a 15-second time-up are broadcast with SUCCESS
 * false.
 */
package com.nordator.teslainverter.Helper;

import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.nordator.teslainverter.Enums.BroadcastEnums;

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

public class InverterMQTTConnection implements IMqttActionListener, MqttCallbackExtended {
    public MqttAndroidClient client;
    private final Context context;
    private Timer timer;
    private final String username, password, clientId;
    private boolean notified = false;

    public InverterMQTTConnection(Context context, String code) {
        this.context = context;
        Pair<String, String> usernamePassword = Constants.getInstance().getUsernamePassword(code);
        this.username = usernamePassword.first;
        this.password = usernamePassword.second;
        // The id is fixed as "AND-" plus the username, so username "abc" gives "AND-abc" and topic
        // "rdms/abc/dev". Two instances built with the same code share one id, and under MQTT a
        // broker drops the older client when a second connects with the same id.
        this.clientId = "AND-" + username;
        connectToClient();
    }

    /**
     * Puts the client id in both CLIENT_ID and MESSAGE_RECEIVED. Each failure path that fires
     * sends its own broadcast.
     */
    private void onFailed(String clientId) {
        timer.cancel();
        Intent broadcastIntent = new Intent(BroadcastEnums.INVERTER_MESSAGE.name());
        broadcastIntent.putExtra(BroadcastEnums.SUCCESS.name(), false);
        broadcastIntent.putExtra(BroadcastEnums.CLIENT_ID.name(), clientId);
        broadcastIntent.putExtra(BroadcastEnums.MESSAGE_RECEIVED.name(), clientId);
        context.sendBroadcast(broadcastIntent);
    }

    /**
     * Every arriving message is forwarded with its payload as text. The first cancel stops the
     * time-up, and later cancels change nothing.
     */
    private void onSuccess(String message) {
        timer.cancel();
        Intent broadcastIntent = new Intent(BroadcastEnums.INVERTER_MESSAGE.name());
        broadcastIntent.putExtra(BroadcastEnums.SUCCESS.name(), true);
        broadcastIntent.putExtra(BroadcastEnums.CLIENT_ID.name(), clientId);
        broadcastIntent.putExtra(BroadcastEnums.MESSAGE_RECEIVED.name(), message);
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
            timer = new Timer();
            // Fires onFailed after 15000 ms unless a message or a failure cancels the timer first.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    onFailed(clientId);
                }
            }, 15000L);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * Disconnects only a client that exists and reports being connected.
     */
    public void disconnect() {
        try {
            if (client != null && client.isConnected()) {
                client.disconnect();
            }
        } catch (MqttException e) {
            e.printStackTrace();
        }

    }


    /**
     * The dev subscription must succeed before the poll goes out, so the reply to "ts" can be
     * received.
     */
    @Override
    public void onSuccess(IMqttToken asyncActionToken) {
        try {
            String topic = "rdms/" + clientId.split("-")[1] + "/dev";
            client.subscribe(topic, 0, context, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    publish();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    onFailed(clientId);
                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends the two-byte "ts" poll. A successful publish needs no handling, because the answer
     * comes through messageArrived.
     */
    public void publish() {
        MqttMessage mqttMessage = new MqttMessage("ts".getBytes());
        try {
            String topic = "rdms/" + clientId.split("-")[1] + "/app";
            client.publish(topic, mqttMessage, context, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {

                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    onFailed(clientId);
                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
        }

    }


    @Override
    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
        onFailed(clientId);
    }

    /**
     * With automatic reconnect off, a lost connection is final and is reported like any other
     * failure.
     */
    @Override
    public void connectionLost(Throwable cause) {
        onFailed(clientId);
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        onSuccess(message.toString());
    }

    @Override
    public void connectComplete(boolean reconnect, String serverURI) {

    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {

    }
}

/*
 * Opens an MQTT connection for a code's credentials, subscribes to the device's dev and ack
 * topics, and reports each outcome to the app as a GEYSER_MESSAGE broadcast. Control runs from the
 * constructor through connectToClient to the connect callback, which subscribes to dev, then ack,
 * and then sends a "ts" poll to the app topic. sendCommand publishes shifted commands, and the
 * shouldPublish flag holds back "ts" polls until an ack message arrives. A 15-second timer turns a
 * silent connection into a failure broadcast.
 */
package com.nordator.teslainverter.Helper;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.Pair;

import com.nordator.teslainverter.Enums.BroadcastEnums;

import java.util.Locale;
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

public class GeyserMQTTConnection implements IMqttActionListener, MqttCallbackExtended {

    public MqttAndroidClient client;
    private final Context context;
    private Timer timer;
    /**
     * Gate for the "ts" poll. sendCommand clears it while a command waits for its acknowledgement.
     * An ack message or a failed command publish sets it again.
     */
    public boolean shouldPublish = true;
    private final String username, password, clientId;


    public GeyserMQTTConnection(Context context, String code) {
        this.context = context;
        Pair<String, String> usernamePassword = Constants.getInstance().getUsernamePassword(code);
        this.username = usernamePassword.first;
        this.password = usernamePassword.second;
        // Random number from 0 to 9998 between "and" and the username, so username "abc" with a
        // draw of 42 gives "and42-abc". The topic code takes the text after the first dash, which
        // is the whole username only when the username has no dash.
        this.clientId = "and" + new Random().nextInt(9999) + "-" + username;
        connectToClient();
    }

    /**
     * MESSAGE_RECEIVED carries the client id here instead of a payload. IS_ACK is true for
     * failures on the command or ack path and false for connect, poll, time-up and lost-connection
     * failures. The null check covers an exception in connectToClient before the timer exists.
     */
    private void onFailed(String clientId, boolean isAck) {
        if (timer != null) {
            timer.cancel();
        }
        Intent broadcastIntent = new Intent(BroadcastEnums.GEYSER_MESSAGE.name());
        broadcastIntent.putExtra(BroadcastEnums.SUCCESS.name(), false);
        broadcastIntent.putExtra(BroadcastEnums.MESSAGE_RECEIVED.name(), clientId);
        broadcastIntent.putExtra(BroadcastEnums.IS_ACK.name(), isAck);
        context.sendBroadcast(broadcastIntent);
    }

    /**
     * Cancelling the timer here is what stops the 15-second time-up once any message has arrived.
     */
    private void onSuccess(String message, boolean isAck, String clientId) {
        timer.cancel();
        Intent broadcastIntent = new Intent(BroadcastEnums.GEYSER_MESSAGE.name());
        broadcastIntent.putExtra(BroadcastEnums.SUCCESS.name(), true);
        broadcastIntent.putExtra(BroadcastEnums.CLIENT_ID.name(), clientId);
        broadcastIntent.putExtra(BroadcastEnums.MESSAGE_RECEIVED.name(), message);
        broadcastIntent.putExtra(BroadcastEnums.IS_ACK.name(), isAck);
        context.sendBroadcast(broadcastIntent);
    }

    private void connectToClient() {
        try {
            client = new MqttAndroidClient(context, "ssl://mqtt.example:8883", clientId);
            MqttConnectOptions options = new MqttConnectOptions();
            // With automatic reconnect off, a dropped link ends in connectionLost and a failure
            // broadcast instead of a retry.
            options.setAutomaticReconnect(false);
            options.setCleanSession(false);
            options.setUserName(username);
            options.setPassword(password.toCharArray());
            // connect returns at once. The token's callback, this object's onSuccess or onFailure,
            // carries the flow on, and setCallback routes messages and connection loss here too.
            IMqttToken token = client.connect(options);
            token.setActionCallback(this);
            client.setCallback(this);
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.e("TestConnection", "geyser failed - time up " + clientId);
                    onFailed(clientId, false);
                }
            }, 15000L);
        } catch (Exception e) {
            e.printStackTrace();
            onFailed(clientId, false);
        }
    }

    /**
     * Adds randomNumber to each character before publishing. For example, "ON" with 2 turns 'O'
     * (79) into 'Q' (81) and 'N' (78) into 'P' (80), giving "QP". The device's reply comes later
     * through messageArrived on the ack topic.
     */
    public void sendCommand(String message, int randomNumber) {
        try {
            StringBuilder builder = new StringBuilder();
            Log.e("TestRandomNumber", "Random number = " + randomNumber);
            Log.e("TestCommand", "Command received = " + message);
            // Shift every character by the given offset before publishing
            for (char c : message.toCharArray()) {
                builder.append((char) (c + randomNumber));
            }
            Log.e("TestCommand", "Command after conversion = " + builder.toString());
            // Cleared before publishing, so any "ts" poll requested meanwhile is skipped until
            // this command is acknowledged.
            shouldPublish = false;
            MqttMessage mqttMessage = new MqttMessage(builder.toString().getBytes());
            try {
                String topic = "xgen/" + clientId.split("-")[1] + "/app";
                client.publish(topic, mqttMessage, context, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        Log.e("TestAck", "command-published to device");
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        Log.e("TestConnection", "geyser failed - command publish failed " + clientId);
                        onFailed(clientId, true);
                    }
                });
            } catch (MqttException e) {
                e.printStackTrace();
                // The command never left, so no ack will come to set the flag again; it is
                // restored before the failure broadcast.
                shouldPublish = true;
                onFailed(clientId, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The ack subscription is only made after the dev subscription succeeds, so the first "ts"
     * poll goes out once both are in place. A failed dev subscription reports isAck false; a
     * failed ack subscription reports isAck true.
     */
    @Override
    public void onSuccess(IMqttToken asyncActionToken) {
        try {
            Log.e("TestConnection", "connected successfully");
            String topic = "xgen/" + clientId.split("-")[1] + "/dev";
            client.subscribe(topic, 0, context, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    String newTopic = "xgen/" + clientId.split("-")[1] + "/ack";
                    try {
                        client.subscribe(newTopic, 0, context, new IMqttActionListener() {
                            @Override
                            public void onSuccess(IMqttToken asyncActionToken) {
                                publishGeyser("topic Subscribed");
                            }

                            @Override
                            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                                Log.e("TestConnection", "geyser failed - Ack subscribe failed " + clientId);
                                onFailed(clientId, true);
                            }
                        });
                    } catch (MqttException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.e("TestConnection", "geyser failed - Connect failed " + clientId);
                    onFailed(clientId, false);
                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * When shouldPublish is set, sends the two-byte "ts" payload to the app topic; otherwise it
     * only logs. from names the caller in the log. Only a failed publish is acted on, because the
     * answer arrives through messageArrived.
     */
    public void publishGeyser(String from) {
        Log.e("TestPublishGeyser", "publishGeyser\nfrom: " + from + "\nshouldPublish: " + shouldPublish + "\n");
        if (shouldPublish) {
            Log.e("TestPublish", "publishGeyser: " + true);
            MqttMessage mqttMessage = new MqttMessage("ts".getBytes());
            try {
                String newTopic = "xgen/" + clientId.split("-")[1] + "/app";
                client.publish(newTopic, mqttMessage, context, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {

                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        Log.e("TestConnection", "geyser failed - publish failed " + clientId);
                        onFailed(clientId, false);
                    }
                });
            } catch (MqttException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("TestPublish", "publishGeyser: " + false);
        }

    }

    @Override
    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
        Log.e("TestConnection", "geyser connected failed " + clientId);
        onFailed(clientId, false);
    }

    @Override
    public void connectionLost(Throwable cause) {
        Log.e("TestConnection", "geyser failed - connection lost " + clientId);
        onFailed(clientId, false);
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        try {
            // A topic counts as an ack when its lowercase form contains "ack", as the
            // "xgen/<username>/ack" subscription does. Every other topic is reported with isAck
            // false.
            if(topic.toLowerCase(Locale.getDefault()).contains("ack")){
                Log.e("TestAck","command acknowledged by device");
                onSuccess(message.toString(), true, clientId);
                // The flag is set before publishGeyser runs, so the poll right after an
                // acknowledgement is actually sent.
                shouldPublish = true;
                publishGeyser("command acknowledged");
            }else {
                onSuccess(message.toString(), false, clientId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void connectComplete(boolean reconnect, String serverURI) {

    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {

    }
}

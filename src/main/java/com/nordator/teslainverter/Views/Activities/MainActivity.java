/*
 * Opens an MQTT connection over SSL with a username and password when the activity is created, and
 * closes it in onDestroy. After the first successful connect, and after each automatic reconnect,
 * the client subscribes to the device topic. Each successful subscription then publishes a single
 * "ts" message to the app topic. Incoming messages, delivery confirmations and failures are only
 * written to the log; the screen shows nothing from them.
 */
package com.nordator.teslainverter.Views.Activities;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.nordator.teslainverter.R;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MainActivity extends AppCompatActivity {

    private MqttAndroidClient client;
    /**
     * A new random client id is generated for each activity instance, so the broker sees a
     * different client on every launch even though the session is not clean.
     */
    private String clientId = MqttClient.generateClientId();
    private String url = "ssl://mqtt.example:8883";
    private String topic = "rdms/YOUR_USERNAME/dev";
    private String topicApp = "rdms/YOUR_USERNAME/app";
    private String username = "YOUR_USERNAME";
    private String password = "YOUR_PASSWORD";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        client = new MqttAndroidClient(getApplicationContext(), url, clientId);

        client.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                // The first connect subscribes from the connect listener below, so only reconnects
                // subscribe here; both paths end in the same subscribe-then-publish sequence.
                if (reconnect) {
                    Log.e("MQTT", "reconnected: " + serverURI);
                    try {
                        subscribeToTopic();
                    } catch (MqttException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.e("MQTT", "connected: " + serverURI);
                }
            }

            @Override
            public void connectionLost(Throwable cause) {
                // The disconnect of onDestroy comes with no cause
                Log.e("MQTT", "connection lost: " + cause);
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                Log.e("MQTT", "message arrived: \n");
                Log.e("MQTT", "topic: " + topic);
                Log.e("MQTT", "\nmessage: " + message.toString());
                // The payload bytes are decoded with the platform default charset.
                Log.e("MQTT", "\nmessage payload: " + new String(message.getPayload()));
                Log.e("MQTT", "\nmessage id: " + message.getId());
                Log.e("MQTT", "\nmessage QOS: " + message.getQos());
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                try {
                    Log.e("MQTT", "delivery Complete: " + token.toString());
                    Log.e("MQTT", "delivery Complete message: " + token.getMessage());
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            }
        });

        MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
        // Automatic reconnect is what later calls connectComplete with reconnect set to true. A
        // non-clean session asks the broker to keep subscriptions and queued messages for this
        // client id.
        mqttConnectOptions.setAutomaticReconnect(true);
        mqttConnectOptions.setCleanSession(false);
        mqttConnectOptions.setUserName(username);
        mqttConnectOptions.setPassword(password.toCharArray());

        try {
            client.connect(mqttConnectOptions).setActionCallback(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    // Set only after a successful connect. Up to 100 messages published while
                    // offline are held in memory and not persisted, and with deleteOldestMessages
                    // false a publish on a full buffer fails instead of dropping the oldest entry.
                    DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                    disconnectedBufferOptions.setBufferEnabled(true);
                    disconnectedBufferOptions.setBufferSize(100);
                    disconnectedBufferOptions.setPersistBuffer(false);
                    disconnectedBufferOptions.setDeleteOldestMessages(false);
                    client.setBufferOpts(disconnectedBufferOptions);
                    try {
                        subscribeToTopic();
                    } catch (MqttException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.e("MQTT", "Connected onFailure: " + exception);
                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends the bytes of "ts" to the app topic with the default QoS of MqttMessage; the outcome is
     * only logged.
     */
    private void publish() {
        MqttMessage message = new MqttMessage("ts".getBytes());
        try {
            client.publish(topicApp, message, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.e("MQTT", "Connected: " + asyncActionToken.toString());
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.e("MQTT", "Connected Failed: " + exception);
                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    private void subscribeToTopic() throws MqttException {
        // Subscribes at QoS 0, so each device message is delivered at most once. On success it
        // publishes, meaning every subscribe, initial or reconnect, triggers one "ts" message.
        client.subscribe(topic, 0, null, new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                publish();
                Log.e("MQTT", "Connected: " + asyncActionToken.toString());
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                Log.e("MQTT", "Connected Failed: " + exception);
            }
        });
    }

    @Override
    protected void onDestroy() {
        try {
            // Any exception from disconnecting is logged and ignored, so super.onDestroy still
            // runs.
            client.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}

/*
 * Robolectric tests of parts outside the login and inverter flows. Firebase messages must become
 * system notifications, and MainActivity's MQTT test screen must log what arrives from a real
 * broker. TeslaProgress must be a title-less dialog whose own layout fills its content. The MQTT
 * test uses a paho client as a probe: it listens for the screens' requests and publishes a reply
 * to them.
 */
package com.nordator.teslainverter.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;

import com.google.firebase.messaging.RemoteMessage;
import com.nordator.teslainverter.AppHost;
import com.nordator.teslainverter.R;
import com.nordator.teslainverter.Services.MyFirebaseMessagingService;
import com.nordator.teslainverter.Utils.TeslaProgress;
import com.nordator.teslainverter.Views.Activities.Login;
import com.nordator.teslainverter.Views.Activities.MainActivity;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class OtherJobsTest {

    @Before
    public void setUp() {
        AppHost.install();
    }

    @Test
    public void pushMessagesBecomeNotifications() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        Bundle notification = new Bundle();
        // The first bundle carries title and body under Firebase's notification keys ("gcm.n.*"),
        // the second only as plain data. This covers both ways a message can reach
        // onMessageReceived.
        notification.putString("from", "123456789");
        notification.putString("gcm.n.e", "1");
        notification.putString("gcm.n.title", "Battery low");
        notification.putString("gcm.n.body", "Battery at 20%");
        Bundle data = new Bundle();
        data.putString("from", "123456789");
        data.putString("title", "Geyser");
        data.putString("body", "Water is hot");

        service.onMessageReceived(new RemoteMessage(notification));
        service.onMessageReceived(new RemoteMessage(data));

        ShadowNotificationManager manager = shadowOf((NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE));
        assertTrue(AppHost.waitFor(5000, () -> manager.size() == 2));
        Set<String> shown = new HashSet<>();
        for (Notification posted : manager.getAllNotifications()) {
            shown.add(posted.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + posted.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        // Compared as a set, because the order of posted notifications is not fixed.
        assertEquals(new HashSet<>(Arrays.asList("Battery low / Battery at 20%", "Geyser / Water is hot")), shown);
    }

    @Test
    public void mqttTestScreenLogsWhatArrives() throws Exception {
        // nanoTime makes the client id unique per run, so the probe does not take over another
        // client's connection.
        MqttClient probe = new MqttClient("ssl://broker.example:8883", "probe-" + System.nanoTime(), new MemoryPersistence());
        List<String> requests = new CopyOnWriteArrayList<>();
        try {
            probe.connect();
            // Each MainActivity publishes one request on this topic once connected. Two screens
            // must therefore give two requests and two connected clients.
            probe.subscribe("rdms/YOUR_USERNAME/app", 0, (topic, message) -> requests.add(new String(message.getPayload(), StandardCharsets.UTF_8)));
            ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
            ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
            assertTrue(AppHost.waitFor(10000, () -> requests.size() == 2 && AppHost.connectedClients() == 2));

            // A power value from nanoTime (0 to 999) makes the expected log line specific to this
            // run.
            String reply = "{\"pv\":{\"ph\":1,\"w\":" + System.nanoTime() % 1000 + "}}";
            probe.publish("rdms/YOUR_USERNAME/dev", reply.getBytes(StandardCharsets.UTF_8), 0, false);
            // The app logs under the tag "MQTT", with the topic and the payload as separate
            // entries. The payload entry starts with a newline.
            assertTrue(AppHost.waitFor(10000, () -> logged("\nmessage: " + reply)));
            assertTrue(logged("topic: rdms/YOUR_USERNAME/dev"));
            // Both screens must stay connected side by side for 3 s.
            assertFalse(AppHost.waitFor(3000, () -> AppHost.connectedClients() < 2));

            screen.destroy();
            second.destroy();
            // Destroying the screens must disconnect both clients.
            assertTrue(AppHost.waitFor(5000, () -> AppHost.connectedClients() == 0));
            AppHost.run(500);
        } finally {
            // The disconnect call is guarded so that a probe that failed to connect or was already
            // dropped still reaches close.
            if (probe.isConnected()) {
                probe.disconnect();
            }
            probe.close();
        }
    }

    @Test
    public void teslaProgressIsATitleLessProgressDialog() {
        Activity caller = AppHost.start(new Intent(AppHost.app(), Login.class));
        // The style passed is a platform dialog theme.
        TeslaProgress progress = new TeslaProgress(caller, android.R.style.Theme_Material_Light_Dialog);
        progress.show();

        assertTrue(progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertTrue(progress.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        ViewGroup content = progress.findViewById(android.R.id.content);
        // The dialog's own layout, which holds iv_splash, is the first child of the content frame.
        assertSame(progress.findViewById(R.id.iv_splash).getParent(), content.getChildAt(0));
    }

    private static boolean logged(String message) {
        // Only exact matches under the "MQTT" tag count.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MQTT")) {
            if (message.equals(item.msg)) {
                return true;
            }
        }
        return false;
    }
}

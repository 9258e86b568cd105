package com.nordator.teslainverter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.nordator.teslainverter.Helper.Constants;
import com.nordator.teslainverter.Views.Activities.Login;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part: what Android does for an installed app and Robolectric does not. It runs the
 * manifest's FirebaseInitProvider, binds Paho's MqttService, starts the activities the app asks
 * for, and lets the main looper and its clock run in step with real time while real network work
 * (the stand-ins in stubs/) goes on; alarms (Paho's keep-alive pings) fire when due on that clock.
 */
public final class AppHost {

    private AppHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The MqttService of the running test; its connections outlive the test's app. */
    private static MqttService service;

    public static void install() {
        if (service != null) {
            closeConnections(service);
        }
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, app().getPackageName() + ".firebaseinitprovider");
        service = Robolectric.setupService(MqttService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), MqttService.class), service.onBind(new Intent(app(), MqttService.class)));
    }

    /**
     * Ends the previous test's MQTT connections before this test's screens exist. Left open, the
     * broker drops them about 90 s later, or their 15 s status checks time out, and the
     * "connection lost" or "time up" reaches this test's screens. Here the broker closes them on a
     * DISCONNECT, so their connection objects see "connection lost" now and stop their timers.
     * MqttService.onDestroy would disconnect them cleanly, but Paho then calls the previous
     * test's MainActivity back with no cause, which it does not take.
     */
    private static void closeConnections(MqttService previous) {
        try {
            for (MqttAsyncClient paho : connected(previous)) {
                paho.disconnectForcibly(0, 1000);
            }
        } catch (MqttException e) {
            throw new IllegalStateException(e);
        }
    }

    /** How many of this test's MQTT clients are connected to the broker. */
    public static int connectedClients() {
        return connected(service).size();
    }

    private static List<MqttAsyncClient> connected(MqttService mqttService) {
        List<MqttAsyncClient> connected = new ArrayList<>();
        try {
            Field connections = MqttService.class.getDeclaredField("connections");
            Field client = Class.forName("org.eclipse.paho.android.service.MqttConnection").getDeclaredField("myClient");
            connections.setAccessible(true);
            client.setAccessible(true);
            for (Object connection : ((Map<?, ?>) connections.get(mqttService)).values()) {
                MqttAsyncClient paho = (MqttAsyncClient) client.get(connection);
                if (paho != null && paho.isConnected()) {
                    connected.add(paho);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return connected;
    }

    /** Starts the launcher activity of the manifest, as the home screen does. */
    public static Activity launch() {
        return start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the activity the app asked for last, or returns null when it asked for none. */
    public static Activity next() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        return intent == null ? null : start(intent);
    }

    /** Runs the main looper and its clock for the given real time. */
    public static void run(long millis) {
        waitFor(millis, () -> false);
    }

    /** Runs the main looper and its clock until done is true or the time is up. */
    public static boolean waitFor(long millis, BooleanSupplier done) {
        long start = System.currentTimeMillis();
        long last = start;
        while (true) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            fireDueAlarms();
            last = now;
            if (done.getAsBoolean()) {
                return true;
            }
            if (now - start > millis) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Fires the alarms that are due, as AlarmManager does. Robolectric's own schedule takes every
     * trigger time as elapsed time, so the RTC alarms of Paho's keep-alive pings would never fire.
     */
    private static void fireDueAlarms() {
        ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            boolean wall = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
            if (alarm.triggerAtTime <= (wall ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) {
                alarms.fireAlarm(alarm);
            }
        }
    }

    /** The texts a user sees on the activity, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Starts the Login screen and waits until its intro has ended and the form shows. */
    public static Activity loginForm() {
        Activity login = start(new Intent(app(), Login.class));
        if (!waitFor(6000, () -> login.findViewById(R.id.login_btnLogin).isShown())) {
            throw new AssertionError("Login's form never showed");
        }
        return login;
    }

    /** Waits until the app asks for a screen, and starts it. */
    public static Activity nextScreen(long millis) {
        Activity[] screen = new Activity[1];
        if (!waitFor(millis, () -> (screen[0] = next()) != null)) {
            throw new AssertionError("no screen was asked for in " + millis + " ms");
        }
        return screen[0];
    }

    /** Logs in on the Login screen as a user does and returns the screen it leads to (Home). */
    public static Activity logIn(String username, String password) {
        Activity login = loginForm();
        ((TextView) login.findViewById(R.id.login_etUsername)).setText(username);
        ((TextView) login.findViewById(R.id.login_etPassword)).setText(password);
        login.findViewById(R.id.login_btnLogin).performClick();
        return nextScreen(10000);
    }

    /** Sets up test data on the backend: a form POST to an endpoint of Constants, the reply. */
    public static String post(String endpoint, String... namesAndValues) throws IOException {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(namesAndValues[i]).append('=')
                    .append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(Constants.BASE_URL + endpoint).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A new account on the backend owning the given devices; its name is returned. */
    public static String newAccount(String... deviceIds) throws IOException {
        String username = "user" + System.nanoTime();
        post(Constants.CREATE_USER, "username", username, "email", username + "@example.com",
                "phone", "0123456789", "password", "Secret12", "device_id", deviceIds[0]);
        for (int i = 1; i < deviceIds.length; i++) {
            post(Constants.ADD_DEVICE, "username", username, "device_id", deviceIds[i]);
        }
        return username;
    }
}

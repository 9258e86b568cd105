package com.nordator.teslainverter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part: what Android does for an installed app and Robolectric does not. It runs the
 * manifest's FirebaseInitProvider, binds Paho's MqttService, starts the activities the app asks
 * for, and lets the main looper and its clock run in step with real time while real network work
 * (the stand-ins in stubs/) goes on.
 */
public final class AppHost {

    private AppHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void install() {
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, app().getPackageName() + ".firebaseinitprovider");
        MqttService service = Robolectric.setupService(MqttService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), MqttService.class), service.onBind(new Intent(app(), MqttService.class)));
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
}

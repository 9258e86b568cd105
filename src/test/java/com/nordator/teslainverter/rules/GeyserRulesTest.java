/*
 * Tests GeyserVisuals against a fake geyser on the broker. The test client listens on
 * "xgen/<user>/app" for commands the screen sends and publishes state JSON on "xgen/<user>/dev".
 * The test then checks the gauge, mode, heating and boost views and the encoded commands sent
 * after taps. Two further tests cover a screen that never gets an answer and the labels from
 * ConstantData.timeSlots.
 */
package com.nordator.teslainverter.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordator.teslainverter.AppHost;
import com.nordator.teslainverter.Enums.IntentKeys;
import com.nordator.teslainverter.Helper.ConstantData;
import com.nordator.teslainverter.R;
import com.nordator.teslainverter.Views.Activities.GeyserVisuals;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class GeyserRulesTest {

    @Before
    public void setUp() {
        AppHost.install();
    }

    @Test
    public void liveViewParsesStatesAndShiftsCommandsByRdMinusATenth() throws Exception {
        // A random eight-hex-digit user keeps this run's topics apart from any other client's.
        String user = String.format(Locale.ROOT, "%08x", new Random().nextInt());
        String topic = "xgen/" + user + "/";
        List<String> sent = new CopyOnWriteArrayList<>();
        MqttClient device = new MqttClient("ssl://broker.example:8883", "fake-" + user, new MemoryPersistence());
        device.connect();
        try {
            device.subscribe(topic + "app", (t, m) -> sent.add(new String(m.getPayload(), StandardCharsets.UTF_8)));
            Activity screen = AppHost.start(new Intent(AppHost.app(), GeyserVisuals.class)
                    .putExtra(IntentKeys.DEVICE_ID.name(), user + "00000000"));
            // Once connected, the screen sends "ts" before any state arrives.
            assertTrue(AppHost.waitFor(10000, () -> sent.contains("ts")));
            TextView gauge = screen.findViewById(R.id.tv_guage_value);
            TextView heating = screen.findViewById(R.id.tv_heating);
            View heater = screen.findViewById(R.id.iv_heating);

            // A state with TM 501 ends the loading, but the gauge still reads 0.
            device.publish(topic + "dev", "{\"TM\":501}".getBytes(StandardCharsets.UTF_8), 0, false);
            assertTrue(AppHost.waitFor(5000, () -> screen.findViewById(R.id.progress_bar).getVisibility() == View.GONE));
            assertEquals("0", gauge.getText().toString());

            // MD 0 shows the gas icon and HT 1 shows the heater icon. The heating label reads 65°C
            // here although TL is 50. The third state's label does follow its TL of 48.
            state(device, topic, gauge, "{\"TM\":47,\"RD\":37,\"MD\":0,\"NG\":1,\"HT\":1,\"BO\":1,\"TL\":50}");
            assertEquals(R.drawable.ic_gas, icon(screen, R.id.iv_user_mode));
            assertEquals(R.drawable.ic_heating_off, icon(screen, R.id.iv_heating));
            assertEquals(View.VISIBLE, heater.getVisibility());
            assertEquals("Heating upto\n65°C", heating.getText().toString());
            assertEquals(R.drawable.img_boost, icon(screen, R.id.iv_boost));
            // With boost on (BO 1), the tap must send this encoded command.
            screen.findViewById(R.id.iv_boost).performClick();
            assertTrue(AppHost.waitFor(5000, () -> sent.contains("dqRRR")));

            // MD 1 shows the electric icon. HT 0 hides both the heater icon and its label, and BO
            // 0 switches to the boost-off image.
            state(device, topic, gauge, "{\"TM\":46,\"RD\":20,\"MD\":1,\"NG\":0,\"HT\":0,\"BO\":0,\"TL\":50}");
            assertEquals(R.drawable.ic_electric, icon(screen, R.id.iv_user_mode));
            assertEquals(View.GONE, heater.getVisibility());
            assertEquals(View.GONE, heating.getVisibility());
            assertEquals(R.drawable.img_boost_off, icon(screen, R.id.iv_boost));
            screen.findViewById(R.id.iv_vacation).performClick();
            assertTrue(AppHost.waitFor(5000, () -> sent.contains("h`BBC")));

            // MD 2 shows the icon for both modes.
            state(device, topic, gauge, "{\"TM\":45,\"RD\":20,\"MD\":2,\"NG\":0,\"HT\":1,\"BO\":0,\"TL\":48}");
            assertEquals(R.drawable.ic_both, icon(screen, R.id.iv_user_mode));
            assertEquals(R.drawable.ic_heating_on, icon(screen, R.id.iv_heating));
            assertEquals(View.VISIBLE, heater.getVisibility());
            assertEquals("Heating upto\n48°C", heating.getText().toString());
        } finally {
            // Forcible disconnect so the finally block does not wait on a graceful close.
            device.disconnectForcibly();
            device.close();
        }
    }

    @Test
    public void withoutAnyAnswerTheLoaderStopsAfterFifteenSecondsAndNothingIsSent() {
        // No DEVICE_ID extra, so the screen gets no answers.
        Activity screen = AppHost.start(new Intent(AppHost.app(), GeyserVisuals.class));
        View loader = screen.findViewById(R.id.progress_bar);
        // After 12 s the loader still shows; it must be gone before 20 s.
        AppHost.run(12000);
        assertEquals(View.VISIBLE, loader.getVisibility());
        assertTrue(AppHost.waitFor(8000, () -> loader.getVisibility() == View.GONE));

        // With no state received, these taps open no screen or dialog and leave the loader hidden
        // and the gauge at "0".
        screen.findViewById(R.id.iv_boost).performClick();
        screen.findViewById(R.id.iv_timer).performClick();
        screen.findViewById(R.id.iv_energy_detail).performClick();
        assertEquals(View.GONE, loader.getVisibility());
        assertEquals("0", ((TextView) screen.findViewById(R.id.tv_guage_value)).getText().toString());
        assertNull(AppHost.next());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void timeSlotsLabelEachHourOfTheTimerString() {
        List<String> slots = ConstantData.timeSlots();
        for (int hour = 0; hour < 24; hour++) {
            // One label per hour from 0 to 23, in the form "HH:00 - HH:59".
            assertEquals(String.format(Locale.ROOT, "%02d:00 - %02d:59", hour, hour), slots.get(hour));
        }
    }

    private static void state(MqttClient device, String topic, TextView gauge, String json) throws Exception {
        device.publish(topic + "dev", json.getBytes(StandardCharsets.UTF_8), 0, false);
        // The JSON starts with {"TM":, which is six characters long, so characters 6 and 7 are the
        // temperature: {"TM":47,... gives "47". This only works when TM comes first and has two
        // digits.
        String temperature = json.substring(6, 8);
        assertTrue(AppHost.waitFor(5000, () -> temperature.equals(gauge.getText().toString())));
    }

    private static int icon(Activity screen, int viewId) {
        // The Robolectric shadow gives the resource id the shown drawable was created from.
        return shadowOf(((ImageView) screen.findViewById(viewId)).getDrawable()).getCreatedFromResId();
    }
}

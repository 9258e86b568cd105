/*
 * Checks the geyser screens under Robolectric against a live MQTT broker. setUp connects a second
 * client to the geyser's topic prefix. It keeps every app command published on a topic ending
 * "/app", except its own "ts" message, and parses every other message as a GeyserModel into
 * states, sorted into device reports (topics ending "/dev") and acks. Tests tap a control, use
 * command to wait for the loader to clear and the acks and a later device report to arrive, and
 * then compare icons and texts with last(), the newest recorded state.
 */
package com.nordator.teslainverter.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.nordator.teslainverter.AppHost;
import com.nordator.teslainverter.Enums.IntentKeys;
import com.nordator.teslainverter.Models.GeyserModel;
import com.nordator.teslainverter.R;
import com.nordator.teslainverter.Utils.Util;
import com.nordator.teslainverter.Views.Activities.GeyserSettings;
import com.nordator.teslainverter.Views.Activities.GeyserVisuals;
import com.nordator.teslainverter.Views.Activities.TimeSlots;
import com.triggertrap.seekarc.SeekArc;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.ToIntFunction;

@RunWith(RobolectricTestRunner.class)
public class GeyserJobsTest {

    /**
     * The device id the app opens and the topic prefix the test client listens under.
     */
    private static final String ID = "0a1b2c3d4e5f6a7b", TOPIC = "xgen/0a1b2c3d/";
    /**
     * Every parsed message in arrival order; the MQTT callback adds to these lists while the test
     * thread reads them, hence the copy-on-write lists.
     */
    private final List<GeyserModel> states = new CopyOnWriteArrayList<>();
    private final List<GeyserModel> devStates = new CopyOnWriteArrayList<>();
    private final List<GeyserModel> acks = new CopyOnWriteArrayList<>();
    /**
     * Payloads the app publishes to the "/app" topic, which counts the commands it sends.
     */
    private final List<String> commands = new CopyOnWriteArrayList<>();
    private MqttClient geyser;

    @Before
    public void setUp() throws MqttException {
        AppHost.install();
        // The client id carries System.nanoTime so that each test's client has its own id on the
        // broker.
        geyser = new MqttClient("ssl://broker.example:8883", "geyser-jobs-" + System.nanoTime(), new MemoryPersistence());
        geyser.connect();
        geyser.subscribe(TOPIC + "#", (topic, message) -> {
            String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
            if (topic.endsWith("/app")) {
                if (!payload.equals("ts")) commands.add(payload);
                return;
            }
            GeyserModel state = new Gson().fromJson(payload, GeyserModel.class);
            states.add(state);
            (topic.endsWith("/dev") ? devStates : acks).add(state);
        });
        // Publishes "ts" and waits for a device report, so every test starts with at least one
        // state and last() has something to return.
        geyser.publish(TOPIC + "app", "ts".getBytes(StandardCharsets.UTF_8), 0, false);
        assertTrue(AppHost.waitFor(5000, () -> !devStates.isEmpty()));
    }

    @After
    public void tearDown() throws MqttException {
        // Drops the connection at once, then frees the client.
        geyser.disconnectForcibly();
        geyser.close();
    }

    @Test
    public void liveViewTogglesAndShowsConsumption() {
        Activity home = AppHost.logIn("demo", "Demo1234");
        RecyclerView rows = home.findViewById(R.id.devicesList_rv);
        int green = home.getColor(android.R.color.holo_green_dark);
        View[] row = new View[1];
        // Waits for the geyser's row to show green; the one-element array carries the found row
        // out of the lambda.
        assertTrue(AppHost.waitFor(15000, () -> (row[0] = onlineRow(rows, green)) != null));
        row[0].findViewById(R.id.rl_item).performClick();
        Activity screen = AppHost.next();
        assertTrue(screen instanceof GeyserVisuals);

        // Before any state arrives, these taps must open no sheet and no screen.
        screen.findViewById(R.id.iv_energy_detail).performClick();
        screen.findViewById(R.id.iv_setting).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(AppHost.next());

        waitForFirstState(screen);
        // Each control is toggled twice, so every one ends in the state it started in.
        for (int i = 0; i < 2; i++) {
            toggle(screen, R.id.iv_boost, R.drawable.img_boost, R.drawable.img_boost_off, GeyserModel::getBoostStatus);
            toggle(screen, R.id.iv_vacation, R.drawable.img_vacation, R.drawable.img_vacation_off, GeyserModel::getVacationStatus);
            toggle(screen, R.id.iv_two_hour, R.drawable.ic_two_hour_on, R.drawable.ic_two_hour_off, GeyserModel::getTwoHoursWorkStatus);
        }
        GeyserModel before = last();
        int acked = acks.size();
        screen.findViewById(R.id.iv_boost).performClick();
        // Waits for the boost tap's ack, then sends vacation through command, so both flags end
        // flipped from the state held before.
        assertTrue(AppHost.waitFor(10000, () -> screen.findViewById(R.id.progress_bar).getVisibility() == View.GONE && acks.size() > acked));
        command(screen, 1, screen.findViewById(R.id.iv_vacation)::performClick);
        assertEquals(1 - before.getBoostStatus(), last().getBoostStatus());
        assertEquals(1 - before.getVacationStatus(), last().getVacationStatus());

        screen.findViewById(R.id.iv_energy_detail).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof BottomSheetDialog && sheet.isShowing());
        String gas = ((TextView) sheet.findViewById(R.id.tv_gas_consumption)).getText().toString();
        String electric = ((TextView) sheet.findViewById(R.id.tv_electric_consumption)).getText().toString();
        // The sheet's figures must match the formatted consumption of some recorded state.
        assertTrue(gas, states.stream().anyMatch(s -> gas.equals(Util.roundUpToOneDecimalsWithoutRounding(s.getConsumedGasUnit()))));
        assertTrue(electric, states.stream().anyMatch(s -> electric.equals(Util.roundUpToOneDecimalsWithoutRounding(s.getConsumedElectricUnit()))));
    }

    @Test
    public void timerSendsOneCommandPerChangedSlot() {
        Activity screen = openLiveView();
        String before = last().getTimerStatus();
        // The timer string with its first two slots flipped.
        String flipped = flip(flip(before, 0), 1);

        saveSlots(screen, before, flipped);
        // Two changed slots send two commands, and the next save sends two more.
        assertEquals(2, commands.size());
        assertEquals(flipped, last().getTimerStatus());

        saveSlots(screen, flipped, before);
        assertEquals(4, commands.size());
        assertEquals(before, last().getTimerStatus());
    }

    @Test
    public void settingsFollowModeSolarAndLimit() {
        Activity live = openLiveView();
        // The client count before the settings screen opens.
        int connected = AppHost.connectedClients();
        live.findViewById(R.id.iv_setting).performClick();
        Activity screen = AppHost.next();
        assertTrue(screen instanceof GeyserSettings);
        // a user's first tap comes after the screen's own connection (TLS) is up
        assertTrue(AppHost.waitFor(10000, () -> AppHost.connectedClients() > connected));
        GeyserModel start = last();
        TextView value = screen.findViewById(R.id.tv_guage_value);
        TextView heating = screen.findViewById(R.id.tv_heating);
        assertEquals(String.valueOf(start.getTemperatureLimit()), value.getText().toString());
        assertEquals("Heating upto\n" + start.getTemperatureLimit() + "°C", heating.getText().toString());

        int[] modeViews = {R.id.iv_automatic, R.id.iv_gas, R.id.iv_electric};
        for (int k = 1; k <= 3; k++) {
            // Visits each mode once, starting after the current one; for example, a start in mode
            // 2 gives 0, 1, then 2.
            int mode = (start.getUserMode() + k) % 3;
            command(screen, 1, () -> screen.findViewById(modeViews[mode]).performClick());
            // Mode 0 lights only auto, mode 1 lights gas but not electric, mode 2 lights electric
            // but not gas.
            assertEquals(mode == 0 ? R.drawable.img_auto : R.drawable.img_auto_off, icon(screen, R.id.iv_automatic));
            assertEquals(mode != 2 ? R.drawable.img_gas : R.drawable.img_gas_off, icon(screen, R.id.iv_gas));
            assertEquals(mode != 1 ? R.drawable.img_electric : R.drawable.img_electric_off, icon(screen, R.id.iv_electric));
            assertEquals(mode, last().getUserMode());
        }
        for (int i = 0; i < 2; i++) {
            toggle(screen, R.id.iv_solar, R.drawable.img_solar, R.drawable.img_solar_off, GeyserModel::getSolarStatus);
        }

        int limit = start.getTemperatureLimit();
        View save = screen.findViewById(R.id.btn_save);
        // One tap on increase raises the shown value and shows save; the heating text changes only
        // once save is acked.
        screen.findViewById(R.id.iv_increase).performClick();
        assertEquals(String.valueOf(limit + 1), value.getText().toString());
        assertEquals(View.VISIBLE, save.getVisibility());
        command(screen, 1, save::performClick);
        assertEquals(View.GONE, save.getVisibility());
        assertEquals("Heating upto\n" + (limit + 1) + "°C", heating.getText().toString());
        assertEquals(limit + 1, last().getTemperatureLimit());

        SeekArc arc = screen.findViewById(R.id.seekArc);
        // Moving the arc changes only the shown value; the later save sends the limit.
        arc.setProgress(4);
        assertEquals("10", value.getText().toString());
        arc.setProgress(limit);
        assertEquals(String.valueOf(limit), value.getText().toString());
        command(screen, 1, save::performClick);
        assertEquals("Heating upto\n" + limit + "°C", heating.getText().toString());
        assertEquals(limit, last().getTemperatureLimit());
    }

    private Activity openLiveView() {
        // Starts the live view directly with the geyser's id and name, without passing through the
        // list.
        Activity screen = AppHost.start(new Intent(AppHost.app(), GeyserVisuals.class)
                .putExtra(IntentKeys.DEVICE_ID.name(), ID).putExtra(IntentKeys.NAME.name(), "Geyser"));
        waitForFirstState(screen);
        return screen;
    }

    private void waitForFirstState(Activity screen) {
        TextView gauge = screen.findViewById(R.id.tv_guage_value);
        // The screen is ready when the loader is gone and the gauge shows the current temperature
        // of some recorded state.
        assertTrue(AppHost.waitFor(15000, () -> screen.findViewById(R.id.progress_bar).getVisibility() == View.GONE
                && states.stream().anyMatch(s -> gauge.getText().toString().equals(String.valueOf(s.getCurrentTemperature())))));
    }

    private void saveSlots(Activity screen, String shown, String wanted) {
        screen.findViewById(R.id.iv_timer).performClick();
        Activity slots = AppHost.next();
        assertTrue(slots instanceof TimeSlots);
        RecyclerView list = slots.findViewById(R.id.rv_timer);
        // Timer slots are one per hour of the day.
        assertEquals(24, list.getAdapter().getItemCount());
        for (int slot = 0; slot < 2; slot++) {
            View row = list.findViewHolderForAdapterPosition(slot).itemView;
            // For example, slot 1 reads "01:00 - 01:59".
            assertEquals(String.format("%02d:00 - %02d:59", slot, slot), ((TextView) row.findViewById(R.id.tv_time)).getText().toString());
            SwitchCompat timer = row.findViewById(R.id.switch_timer);
            // Each switch must match its slot's digit before it is tapped.
            assertEquals(shown.charAt(slot) == '1', timer.isChecked());
            timer.performClick();
        }
        slots.findViewById(R.id.btn_save).performClick();
        assertTrue(slots.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(slots).getResultCode());
        Intent result = shadowOf(slots).getResultIntent();
        assertEquals(wanted, result.getStringExtra(IntentKeys.DATA.name()));
        // The result is delivered inside command with two expected acks because two slots changed.
        command(screen, 2, () -> shadowOf(screen).receiveResult(slots.getIntent(), Activity.RESULT_OK, result));
    }

    private void toggle(Activity screen, int viewId, int on, int off, ToIntFunction<GeyserModel> field) {
        // The current state is read from which drawable the icon was made from and must agree with
        // the newest recorded state.
        boolean wasOn = icon(screen, viewId) == on;
        assertEquals(wasOn ? 1 : 0, field.applyAsInt(last()));
        command(screen, 1, screen.findViewById(viewId)::performClick);
        assertEquals(wasOn ? off : on, icon(screen, viewId));
        assertEquals(wasOn ? 0 : 1, field.applyAsInt(last()));
    }

    /** Taps, sees the loader until the ack, then lets the device state asked for after it reach the screen. */
    private void command(Activity screen, int count, Runnable tap) {
        int known = acks.size();
        tap.run();
        View loader = screen.findViewById(R.id.progress_bar);
        // The loader must show as soon as the command is sent.
        assertEquals(View.VISIBLE, loader.getVisibility());
        assertTrue(AppHost.waitFor(10000, () -> loader.getVisibility() == View.GONE));
        // The newest state must be a device report, not an ack, so last() holds what the device
        // reports after the command.
        assertTrue(AppHost.waitFor(10000, () -> acks.size() >= known + count && devStates.get(devStates.size() - 1) == last()));
        // Gives the screen 500 ms to show that report.
        AppHost.run(500);
    }

    private static int icon(Activity screen, int viewId) {
        // The resource id the icon's drawable was loaded from, via Robolectric's shadow.
        return shadowOf(((ImageView) screen.findViewById(viewId)).getDrawable()).getCreatedFromResId();
    }

    private static View onlineRow(RecyclerView rows, int green) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // The background is checked to be a ColorDrawable before it is cast.
            if (ID.equals(((TextView) row.findViewById(R.id.tv_device_id)).getText().toString())
                    && row.findViewById(R.id.view_status).getBackground() instanceof ColorDrawable
                    && ((ColorDrawable) row.findViewById(R.id.view_status).getBackground()).getColor() == green) {
                return row;
            }
        }
        return null;
    }

    private GeyserModel last() {
        // setUp has already waited for one report, so this never reads from an empty list.
        return states.get(states.size() - 1);
    }

    private static String flip(String slots, int slot) {
        char[] c = slots.toCharArray();
        // For example, flipping slot 0 of "10" gives "00".
        c[slot] = c[slot] == '1' ? '0' : '1';
        return new String(c);
    }
}

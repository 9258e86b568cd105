/*
 * Robolectric tests that log in, open the inverter with ID INVERTER and check that the power-flow
 * view and the Device Details cards show what the app received over MQTT. Expected values are
 * rebuilt from the app's own "TestInverter" log. received parses each entry's JSON, first, last
 * and count pick messages by section and phase, and powerFlowOfLastRound and cardsOfLastRound
 * format them the way the screens are compared. Each test polls with AppHost.waitFor until the
 * screen equals the latest round. tearDown then takes over the app's broker client so the open
 * screens stop getting rounds.
 */
package com.nordator.teslainverter.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nordator.teslainverter.AppHost;
import com.nordator.teslainverter.Enums.IntentKeys;
import com.nordator.teslainverter.Helper.Constants;
import com.nordator.teslainverter.Models.Devices.Device;
import com.nordator.teslainverter.Models.Devices.DevicesModel;
import com.nordator.teslainverter.R;
import com.nordator.teslainverter.Views.Activities.DeviceVisuals;
import com.nordator.teslainverter.Views.Activities.VisualDetails;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class InverterJobsTest {

    /**
     * Matched against the text of each list row's tv_device_id; its first six characters also make
     * up the client id used in takeOverAppClient.
     */
    private static final String INVERTER = "AB12CD34EF56";

    @Before
    public void setUp() {
        AppHost.install();
    }

    @After
    public void tearDown() throws Exception {
        // JUnit runs this after every test, including failed ones, so a screen left open by one
        // test cannot keep receiving rounds during the next.
        takeOverAppClient();
    }

    @Test
    public void powerFlowShowsLastDataThenLiveRounds() {
        Activity visual = openInverter();
        // Before any live round the screen shows the stored last data, and some views put a space
        // before the unit while others do not. The money figure is the energy times 25.5: 1234 ×
        // 25.5 = 31,467.00.
        assertEquals(Arrays.asList("2300 W", "900 W", "900W", "80%", "1,234.00 kWH", "Rs. 31,467.00"), texts(visual,
                R.id.tv_total_solar, R.id.tv_total_load, R.id.visualDetails_tvLoad1,
                R.id.visualDetails_tvBatteryPercentage, R.id.tv_total_energy, R.id.tv_total_money));

        // The predicate runs many times, and this list keeps every distinct solar total seen
        // across those runs.
        List<String> solarTotals = new ArrayList<>();
        boolean live = AppHost.waitFor(25000, () -> {
            String solar = texts(visual, R.id.tv_total_solar).get(0);
            if (!solarTotals.contains(solar)) {
                solarTotals.add(solar);
            }
            // Four distinct totals mean the value changed at least three times. The test also
            // needs three "Publish Success" log entries, and all seven views must equal the
            // expected values of the newest round, so the screen has caught up.
            return solarTotals.size() >= 4 && logged("TestVisualDetails", "Publish Success") >= 3
                    && texts(visual, R.id.tv_total_solar, R.id.visualDetails_tvGrid1, R.id.visualDetails_tvLoad1,
                    R.id.tv_total_load, R.id.visualDetails_tvBatteryPercentage, R.id.tv_total_energy, R.id.tv_total_money)
                    .equals(powerFlowOfLastRound());
        });
        // On timeout, the message holds the totals seen, the expected values and every text on the
        // screen.
        assertTrue(solarTotals + " " + powerFlowOfLastRound() + " " + AppHost.texts(visual), live);
        // Besides the summed total, each PV phase's own power must appear as "<w>W".
        assertTrue(AppHost.texts(visual).containsAll(Arrays.asList(last("pv", 1).get("w") + "W", last("pv", 2).get("w") + "W")));
    }

    @Test
    public void deviceDetailsCardsFollowTheMessages() {
        Activity visual = openInverter();
        ((TabLayout) visual.findViewById(R.id.visualDetails_tabs)).getTabAt(1).view.performClick();
        assertEquals(1, ((ViewPager) visual.findViewById(R.id.visualDetails_viewpager)).getCurrentItem());

        // The newest phase-1 PV power must differ from the first PV message, so the cards are
        // compared against a later round than the first.
        boolean updated = AppHost.waitFor(25000, () -> count("battery") >= 2
                && !first("pv").get("w").equals(last("pv", 1).get("w"))
                && cards(AppHost.texts(visual)).equals(cardsOfLastRound()));
        assertTrue(cards(AppHost.texts(visual)) + " expected " + cardsOfLastRound(), updated);
    }

    @Test
    public void standaloneScreenShowsLiveValues() throws Exception {
        // Fetches the demo account's devices straight from the server, so the inverter's config
        // can be passed to the screen in the DATA extra.
        DevicesModel devices = new Gson().fromJson(AppHost.post(Constants.GET_DEVICES + "1", "username", "demo"), DevicesModel.class);
        Device inverter = null;
        for (Device device : devices.getDevices()) {
            // Keeps the last device whose ID matches. If none matches, inverter stays null and the
            // Intent below fails on getConfig().
            inverter = INVERTER.equals(device.getDeviceId()) ? device : inverter;
        }
        Activity screen = AppHost.start(new Intent(AppHost.app(), DeviceVisuals.class)
                .putExtra(IntentKeys.DEVICE_ID.name(), INVERTER).putExtra(IntentKeys.DATA.name(), inverter.getConfig()));

        // This screen formats differently from VisualDetails. The solar sum has no space, so PV
        // powers of 1200 and 1100 give "2300W" (the ints are added before "W" is appended). Energy
        // is the raw "et" plus "kWH", and no money view is checked.
        boolean live = AppHost.waitFor(25000, () -> count("oth") >= 3
                && texts(screen, R.id.tv_total_solar, R.id.visualDetails_tvGrid1, R.id.visualDetails_tvLoad1,
                R.id.tv_total_load, R.id.visualDetails_tvBatteryPercentage, R.id.tv_total_energy).equals(Arrays.asList(
                last("pv", 1).get("w").getAsInt() + last("pv", 2).get("w").getAsInt() + "W", last("grid", 1).get("w") + "W",
                last("load", 1).get("w") + "W", last("load", 1).get("w") + "W", last("battery", 0).get("pt") + "%",
                last("oth", 0).get("et") + "kWH")));
        assertTrue(AppHost.texts(screen).toString(), live);
        assertTrue(AppHost.texts(screen).containsAll(Arrays.asList(last("pv", 1).get("w") + "W", last("pv", 2).get("w") + "W")));

        // No toast may appear while the connection is healthy. Once the broker drops it, the
        // screen must show "failed" within 5 s.
        assertEquals(0, ShadowToast.shownToastCount());
        takeOverAppClient();
        assertTrue(AppHost.waitFor(5000, () -> "failed".equals(ShadowToast.getTextOfLatestToast())));
    }

    /**
     * Connects a client with the app's inverter client id, which makes the broker drop the screen's
     * connection, so no live rounds outlive the test, which leaves its screens open.
     */
    private static void takeOverAppClient() throws Exception {
        // MemoryPersistence keeps the client's in-flight state in memory only. The connection is
        // opened and closed at once, because taking over the client id is all that is needed.
        MqttClient client = new MqttClient("ssl://broker.example:8883", "AND-AB12CD", new MemoryPersistence());
        client.connect();
        client.disconnect();
        client.close();
        // Gives the app a second of AppHost time to handle the lost connection.
        AppHost.run(1000);
    }

    /** Logs in, waits until the inverter's row is green and taps it: VisualDetails. */
    private static Activity openInverter() {
        Activity home = AppHost.logIn("demo", "Demo1234");
        RecyclerView rows = home.findViewById(R.id.devicesList_rv);
        // One-element array so the lambda can hand the found row back out.
        View[] row = new View[1];
        int green = home.getResources().getColor(android.R.color.holo_green_dark);
        assertTrue("inverter row never turned green", AppHost.waitFor(20000, () -> {
            for (int i = 0; i < rows.getChildCount(); i++) {
                View child = rows.getChildAt(i);
                if (INVERTER.equals(((TextView) child.findViewById(R.id.tv_device_id)).getText().toString())) {
                    row[0] = child;
                    // Returns on the first row with the ID, green or not. The row is remembered
                    // either way, and polling goes on until its status view turns green.
                    return ((ColorDrawable) child.findViewById(R.id.view_status).getBackground()).getColor() == green;
                }
            }
            // The row may not be laid out yet, so polling continues.
            return false;
        }));
        row[0].findViewById(R.id.rl_item).performClick();
        // AppHost.next() yields the activity started by the tap.
        Activity visual = AppHost.next();
        assertTrue(String.valueOf(visual), visual instanceof VisualDetails);
        return visual;
    }

    /**
     * Reads the views in the given order; every id must belong to a TextView.
     */
    private static List<String> texts(Activity activity, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) {
            texts.add(((TextView) activity.findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static List<String> powerFlowOfLastRound() {
        // Before any "oth" message the list is empty, which never equals the screen's seven texts,
        // so the waiting predicate stays false.
        if (count("oth") == 0) {
            return new ArrayList<>();
        }
        int et = last("oth", 0).get("et").getAsInt();
        // US grouping with fixed ".00". For et = 2000 this gives "2,000.00 kWH" and "Rs.
        // 51,000.00".
        return Arrays.asList(last("pv", 1).get("w").getAsInt() + last("pv", 2).get("w").getAsInt() + " W",
                last("grid", 1).get("w") + "W", last("load", 1).get("w") + "W", last("load", 1).get("w") + " W",
                last("battery", 0).get("pt") + "%", String.format(Locale.US, "%,d.00 kWH", et),
                String.format(Locale.US, "Rs. %,.2f", et * 25.5));
    }

    /** The Device Details cards: each title with the texts that follow it. */
    private static List<String> cards(List<String> texts) {
        List<String> cards = new ArrayList<>();
        // How many texts follow each title, matching the list lengths in cardsOfLastRound, such as
        // Voltage, value, Power and value for a PV card.
        int[] sizes = {4, 4, 5, 6, 6, 8, 1};
        String[] titles = {"PV1", "PV2", "Battery", "AC Output", "AC Input", "Energy", "Inverter"};
        for (int i = 0; i < titles.length; i++) {
            int at = texts.indexOf(titles[i]);
            // Concatenating a List yields its toString, for example "PV1[Voltage, 230V, Power,
            // 1200W]". This is the same shape cardsOfLastRound builds, so both compare as strings.
            // A title that is absent yields "<title> missing", and the slice is cut at the end of
            // the text list.
            cards.add(titles[i] + (at < 0 ? " missing" : texts.subList(at + 1, Math.min(texts.size(), at + 1 + sizes[i]))));
        }
        return cards;
    }

    private static List<String> cardsOfLastRound() {
        if (count("oth") == 0) {
            return new ArrayList<>();
        }
        JsonObject battery = last("battery", 0), load = last("load", 1), grid = last("grid", 1), oth = last("oth", 0);
        // Battery voltage arrives in tenths: 512 gives 512 / 10 = 51 and 512 % 10 = 2, so "51.2V".
        int v = battery.get("v").getAsInt();
        return Arrays.asList(
                "PV1" + Arrays.asList("Voltage", last("pv", 1).get("v") + "V", "Power", last("pv", 1).get("w") + "W"),
                "PV2" + Arrays.asList("Voltage", last("pv", 2).get("v") + "V", "Power", last("pv", 2).get("w") + "W"),
                "Battery" + Arrays.asList("Voltage", v / 10 + "." + v % 10 + "V", "Charge", battery.get("pt") + "%",
                        battery.get("d").getAsInt() == 1 ? "Charging" : "Discharging"),
                "AC Output" + Arrays.asList("Voltage", load.get("v") + "V", "Frequency", load.get("f") + "Hz", "Power", load.get("w") + "W"),
                "AC Input" + Arrays.asList("Voltage", grid.get("v") + "V", "Frequency", grid.get("f") + "Hz", "Power", grid.get("w") + "W"),
                "Energy" + Arrays.asList("Energy Total", oth.get("et") + "KWH", "Energy Year", oth.get("ey") + "KWH",
                        "Energy Month", oth.get("em") + "KWH", "Energy Day", oth.get("ed") + "KWH"),
                "Inverter" + Arrays.asList(oth.get("type").getAsString()));
    }

    /** The inverter messages the app received (its "TestInverter" log), oldest first, of one section. */
    private static List<JsonObject> received(String section) {
        List<JsonObject> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TestInverter")) {
            // Keeps what follows the first newline. With no newline, indexOf gives -1 and the
            // whole message is kept.
            String json = item.msg.substring(item.msg.indexOf('\n') + 1);
            // Only entries starting with "{" are parsed, and one message may hold several
            // sections, each found by its key.
            if (json.startsWith("{") && JsonParser.parseString(json).getAsJsonObject().has(section)) {
                messages.add(JsonParser.parseString(json).getAsJsonObject().getAsJsonObject(section));
            }
        }
        return messages;
    }

    private static JsonObject first(String section) {
        return received(section).get(0);
    }

    /** The latest message of a section (and phase, unless 0); an empty object before any. */
    private static JsonObject last(String section, int phase) {
        JsonObject found = new JsonObject();
        for (JsonObject message : received(section)) {
            // Phase 0 accepts any message; otherwise the message must carry "ph". With no match,
            // callers calling get on the empty object get null, so string-building becomes, for
            // example, "nullW".
            if (phase == 0 || message.get("ph").getAsInt() == phase) {
                found = message;
            }
        }
        return found;
    }

    private static int count(String section) {
        return received(section).size();
    }

    private static int logged(String tag, String message) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Counts exact, whole-message matches only.
            n += message.equals(item.msg) ? 1 : 0;
        }
        return n;
    }
}

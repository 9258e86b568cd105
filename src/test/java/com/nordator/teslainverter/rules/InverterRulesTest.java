/*
 * Robolectric tests that pin down how the inverter screens behave. They parse Config and LastData
 * from lenient JSON with Gson and check Config.getTotal and
 * Util.roundUpToOneDecimalsWithoutRounding directly. They then drive VisualDetails and
 * DeviceVisuals by broadcasting INVERTER_MESSAGE intents through send and reading the resulting
 * icons and texts. The last test counts PUBLISH_DATA broadcasts and, for DeviceVisuals, the MQTT
 * requests on a live broker connection, to check that a full round of messages always triggers a
 * new request.
 */
package com.nordator.teslainverter.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.nordator.teslainverter.AppHost;
import com.nordator.teslainverter.Enums.BroadcastEnums;
import com.nordator.teslainverter.Enums.IntentKeys;
import com.nordator.teslainverter.Models.Devices.Config;
import com.nordator.teslainverter.Models.Devices.LastData;
import com.nordator.teslainverter.R;
import com.nordator.teslainverter.Utils.Util;
import com.nordator.teslainverter.Views.Activities.DeviceVisuals;
import com.nordator.teslainverter.Views.Activities.VisualDetails;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class InverterRulesTest {

    @Test
    public void configTotalIsEveryCountPlusOne() {
        // The sum is 2+1+1+0, plus one, which gives 5; inverterType plays no part in the total.
        assertEquals(5, config("{pv:'2',grid:'1',load:'1',battery:'0',inverterType:'7'}").getTotal());
        // The sum is 3+3+3+1, plus one, which gives 11.
        assertEquals(11, config("{pv:'3',grid:'3',load:'3',battery:'1'}").getTotal());
        // A count that is not numeric makes getTotal throw instead of being skipped.
        assertThrows(NumberFormatException.class, () -> config("{pv:'two',grid:'1',load:'1',battery:'1'}").getTotal());
        // A missing battery count also throws NumberFormatException rather than counting as zero.
        assertThrows(NumberFormatException.class, () -> config("{pv:'2',grid:'1',load:'1'}").getTotal());
        // An empty count throws as well.
        assertThrows(NumberFormatException.class, () -> config("{pv:'2',grid:'',load:'1',battery:'1'}").getTotal());
    }

    @Test
    public void oneDecimalIsCutTowardNegativeInfinity() {
        // The value is cut, not rounded: 2.79 gives 2.7, not 2.8.
        assertEquals("2.7", Util.roundUpToOneDecimalsWithoutRounding(2.79));
        // Negative values go down, so -2.71 gives -2.8; the cut is toward negative infinity, not
        // toward zero.
        assertEquals("-2.8", Util.roundUpToOneDecimalsWithoutRounding(-2.71));
        // A whole result is shown without a trailing ".0".
        assertEquals("4", Util.roundUpToOneDecimalsWithoutRounding(4.0));
        // The String overload parses the text first, so "3.19" gives 3.1.
        assertEquals("3.1", Util.roundUpToOneDecimalsWithoutRounding("3.19"));
        assertEquals("12", Util.roundUpToOneDecimalsWithoutRounding(12));
        // Text with a unit suffix is rejected, not stripped.
        assertThrows(NumberFormatException.class, () -> Util.roundUpToOneDecimalsWithoutRounding("12 kWh"));
        // A null input throws NumberFormatException, not NullPointerException.
        assertThrows(NumberFormatException.class, () -> Util.roundUpToOneDecimalsWithoutRounding(null));
    }

    @Test
    public void statusPicksIconsAndGridFlagsPickLabels() {
        // The screen is opened with one PV string, grid phase, load phase and battery, and a
        // LastData that holds only batPercent.
        Activity screen = AppHost.start(new Intent(AppHost.app(), VisualDetails.class)
                .putExtra(IntentKeys.DATA.name(), config("{pv:'1',grid:'1',load:'1',battery:'1'}"))
                .putExtra(IntentKeys.LAST_DATA.name(), new Gson().fromJson("{batPercent:'50'}", LastData.class)));
        // Even with these extras, the latest toast is still the generic error.
        assertEquals("Something went wrong. Please try again later", ShadowToast.getTextOfLatestToast());

        // Grid status s:2 hides the watt label and picks the red icon; with d:1 and dis:0 there is
        // no "Feeding" text.
        send("{grid:{ph:1,v:231,f:49,w:300,s:2,d:1,dis:0}}");
        assertEquals(View.GONE, screen.findViewById(R.id.visualDetails_tvGrid1).getVisibility());
        assertEquals(R.drawable.ic_grid_red, icon(screen, R.id.visualDetails_ivGrid1));
        assertFalse(AppHost.texts(screen).contains("Feeding"));

        // Status s:0 gives the grey icon and shows the watts as "310W", with no space.
        send("{grid:{ph:1,v:232,f:50,w:310,s:0,d:2,dis:1}}");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.visualDetails_tvGrid1).getVisibility());
        assertEquals("310W", ((TextView) screen.findViewById(R.id.visualDetails_tvGrid1)).getText().toString());
        assertEquals(R.drawable.ic_grid_grey, icon(screen, R.id.visualDetails_ivGrid1));
        // With d:2 and dis:1, the five texts after "AC Input" end in "Feeding".
        assertEquals(Arrays.asList("Voltage", "232V", "Frequency", "50Hz", "Feeding"), after(screen, "AC Input"));

        send("{grid:{ph:1,v:233,f:50,w:320,s:0,d:1,dis:1}}");
        // Setting d back to 1 removes "Feeding", so d:2 is needed for that label.
        assertFalse(AppHost.texts(screen).contains("Feeding"));

        send("{battery:{v:498,pt:40,s:0,d:2}}");
        send("{load:{ph:1,v:230,f:50,w:500,s:2}}");
        // Battery s:0 gives the grey icon; pt:40 is shown as "40%".
        assertEquals(R.drawable.ic_battery_grey, icon(screen, R.id.visualDetails_ivBattery));
        assertEquals(R.drawable.ic_load_red, icon(screen, R.id.visualDetails_ivLoad1));
        // Battery v is read in tenths of a volt (498 becomes "49.8V") and d:2 reads "Discharging".
        // Load watts are shown with a space ("500 W"), unlike grid watts.
        assertTrue(AppHost.texts(screen).containsAll(Arrays.asList("40%", "500 W", "49.8V", "Discharging")));
    }

    @Test
    public void screensOpenWithoutDeviceData() {
        AppHost.install();
        AppHost.start(new Intent(AppHost.app(), VisualDetails.class));
        // The test sends this PUBLISH_DATA broadcast itself, to check that a screen without extras
        // survives it.
        AppHost.app().sendBroadcast(new Intent(BroadcastEnums.PUBLISH_DATA.name()));
        AppHost.run(100);
        assertEquals("Something went wrong. Please try again later", ShadowToast.getTextOfLatestToast());

        Activity standalone = AppHost.start(new Intent(AppHost.app(), DeviceVisuals.class)
                .putExtra(IntentKeys.DEVICE_ID.name(), "FD12CDEF3456"));
        // DeviceVisuals opened with only a device id, and no config, hides the second load row.
        assertEquals(View.GONE, standalone.findViewById(R.id.visualDetails_llLoad2).getVisibility());
    }

    @Test
    public void everyRoundEndsInARequestWithoutLastDataWithADecimalTotalAndPastABadMessage() throws Exception {
        AppHost.install();
        // These lists are appended to by callbacks while the test thread reads them, so they use a
        // copy-on-write list.
        List<String> requests = new CopyOnWriteArrayList<>();
        ContextCompat.registerReceiver(AppHost.app(), new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                requests.add(intent.getAction());
            }
        }, new IntentFilter(BroadcastEnums.PUBLISH_DATA.name()), ContextCompat.RECEIVER_NOT_EXPORTED);
        // With pv 1 and everything else 0, the total is 1+0+0+0+1 = 2, so two messages make one
        // round.
        Config onePanel = config("{pv:'1',grid:'0',load:'0',battery:'0'}");

        ActivityController<VisualDetails> fresh = Robolectric.buildActivity(VisualDetails.class,
                new Intent(AppHost.app(), VisualDetails.class).putExtra(IntentKeys.DATA.name(), onePanel)).setup();
        send("{pv:{ph:1,w:120,s:1}}");
        send("{pv:{ph:1,w:125,s:1}}");
        // The later value of the same PV phase replaces the earlier one.
        assertTrue(AppHost.texts(fresh.get()).contains("125W"));
        // With no LAST_DATA extra, the two-message round still ends in exactly one PUBLISH_DATA.
        assertEquals(1, requests.size());
        fresh.destroy();

        ActivityController<VisualDetails> decimal = Robolectric.buildActivity(VisualDetails.class,
                new Intent(AppHost.app(), VisualDetails.class).putExtra(IntentKeys.DATA.name(), onePanel)
                        .putExtra(IntentKeys.LAST_DATA.name(), new Gson().fromJson("{energyTotal:'1234.5'}", LastData.class))).setup();
        // A decimal energyTotal is formatted with grouping and two decimals: 1234.5 becomes
        // "1,234.50 kWH".
        assertEquals("1,234.50 kWH", ((TextView) decimal.get().findViewById(R.id.tv_total_energy)).getText().toString());
        send("{pv:{ph:1,w:120,s:1}}");
        // This message has no s field, yet it still counts toward the round, so the count reaches
        // 2.
        send("{pv:{ph:1,w:130}}");
        assertEquals(2, requests.size());
        decimal.destroy();

        MqttClient device = new MqttClient("ssl://broker.example:8883", "fake-FD12CD", new MemoryPersistence());
        List<String> asked = new CopyOnWriteArrayList<>();
        device.connect();
        try {
            // For the 12-character id FD12CDEF3456, the screen's requests arrive on the topic
            // named after its first six characters.
            device.subscribe("rdms/FD12CD/app", (topic, message) -> asked.add(new String(message.getPayload(), StandardCharsets.UTF_8)));
            ActivityController<DeviceVisuals> standalone = Robolectric.buildActivity(DeviceVisuals.class,
                    new Intent(AppHost.app(), DeviceVisuals.class).putExtra(IntentKeys.DEVICE_ID.name(), "FD12CDEF3456")
                            .putExtra(IntentKeys.DATA.name(), onePanel)).setup();
            // The screen sends one request as soon as it opens, before any device data arrives.
            assertTrue(AppHost.waitFor(10000, () -> asked.size() == 1));
            device.publish("rdms/FD12CD/dev", "{pv:{ph:1,w:120,s:1}}".getBytes(StandardCharsets.UTF_8), 0, false);
            device.publish("rdms/FD12CD/dev", "{pv:{ph:1,w:130}}".getBytes(StandardCharsets.UTF_8), 0, false);
            // The two-message round on the dev topic produces a second request. The payloads are
            // shown if this times out.
            assertTrue(asked.toString(), AppHost.waitFor(10000, () -> asked.size() == 2));
            standalone.destroy();
        } finally {
            // Running in finally releases the broker connection even when an assert fails.
            device.disconnectForcibly();
            device.close();
        }
    }

    private static Config config(String json) {
        // Gson's fromJson(String) reads leniently, which is why the test JSON can use unquoted
        // names and single-quoted values.
        return new Gson().fromJson(json, Config.class);
    }

    private static void send(String message) {
        // The text goes under the DATA key; AppHost.run(50) follows so the screen has handled it
        // before the caller asserts.
        AppHost.app().sendBroadcast(new Intent(BroadcastEnums.INVERTER_MESSAGE.name()).putExtra(IntentKeys.DATA.name(), message));
        AppHost.run(50);
    }

    private static int icon(Activity screen, int id) {
        // Robolectric's shadow records which resource id the drawable came from, so the icon can
        // be compared with R.drawable constants.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static List<String> after(Activity screen, String title) {
        List<String> texts = AppHost.texts(screen);
        int at = texts.indexOf(title);
        // This returns up to five texts after the title. If the title is absent, indexOf gives -1
        // and the first five texts come back, so the assert fails on content rather than throwing.
        return texts.subList(at + 1, Math.min(texts.size(), at + 6));
    }
}

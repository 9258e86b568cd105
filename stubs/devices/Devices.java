// Stand-ins for the two devices the app watches over MQTT: the solar inverter AB12CD34EF56 and
// the geyser 0a1b2c3d4e5f6a7b. Real devices can't be had here; these answer as the app expects,
// keep their state in memory, and log one line per request.
// Run from the repo root with the single-file launcher and the Paho client on the class path:
//   java -Djdk.net.hosts.file=stubs/hosts -cp <org.eclipse.paho.client.mqttv3-1.1.1.jar> stubs/devices/Devices.java
// It prints "ready" once both devices are connected to broker.example:8883 (TLS) and subscribed.
//
// Each device logs in with its own MQTT user and password: the two halves of its id, as the app
// splits them (Helper/Constants.getUsernamePassword). Requests arrive on <prefix>/<user>/app;
// every answer goes out about a second later, and requests that come while an answer is pending
// share that answer.

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Devices {

    static final String BROKER = "ssl://broker.example:8883";
    static final long ANSWER_DELAY_MS = 1000;
    /** One thread runs every request and answer, so device state needs no locking. */
    static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    static final Random random = new Random();

    public static void main(String[] args) throws Exception {
        new Inverter("AB12CD34EF56").start();
        new Geyser("0a1b2c3d4e5f6a7b").start();
        System.out.println("ready");
    }

    static void log(String line) {
        System.out.println(LocalTime.now().withNano(0) + " " + line);
    }

    static int jitter(int value, int step, int min, int max) {
        return Math.max(min, Math.min(max, value + random.nextInt(2 * step + 1) - step));
    }

    /** An MQTT client that logs in as the device and hands each request to the worker. */
    abstract static class Device implements MqttCallbackExtended {
        final String id, user, password, topic;
        MqttClient client;
        boolean answerPending;

        Device(String id, String prefix) {
            this.id = id;
            this.user = id.substring(0, id.length() / 2);
            this.password = id.substring(id.length() / 2);
            this.topic = prefix + "/" + user + "/";
        }

        void start() throws Exception {
            client = new MqttClient(BROKER, "standin-" + user, new MemoryPersistence());
            client.setCallback(this);
            MqttConnectOptions options = new MqttConnectOptions();
            options.setUserName(user);
            options.setPassword(password.toCharArray());
            options.setAutomaticReconnect(true);
            options.setCleanSession(true);
            for (int attempt = 1; ; attempt++) {
                try {
                    client.connect(options);
                    break;
                } catch (MqttException e) {
                    if (attempt == 30) throw e;
                    Thread.sleep(1000);
                }
            }
            client.subscribe(topic + "app", 0);
            log(getClass().getSimpleName().toLowerCase(Locale.ROOT) + " " + id + " listening on " + topic + "app");
        }

        /** Answers a request about a second from now, unless an answer is already on its way. */
        void answerSoon(Runnable answer) {
            if (answerPending) return;
            answerPending = true;
            worker.schedule(() -> {
                answerPending = false;
                answer.run();
            }, ANSWER_DELAY_MS, TimeUnit.MILLISECONDS);
        }

        void publish(String subTopic, String payload) {
            try {
                client.publish(topic + subTopic, payload.getBytes(StandardCharsets.UTF_8), 0, false);
            } catch (MqttException e) {
                log(id + " could not publish to " + topic + subTopic + ": " + e);
            }
        }

        abstract void request(String payload);

        @Override
        public void messageArrived(String t, MqttMessage message) {
            String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
            worker.execute(() -> request(payload));
        }

        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            if (!reconnect) return;
            worker.execute(() -> {
                try {
                    client.subscribe(topic + "app", 0);
                    log(id + " reconnected");
                } catch (MqttException e) {
                    log(id + " could not subscribe again: " + e);
                }
            });
        }

        @Override
        public void connectionLost(Throwable cause) {
            log(id + " lost the broker: " + cause);
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    }

    /**
     * The inverter. Its config (pv 2, grid 1, load 1, battery 1, the backend's record of it in
     * stubs/backend/accounts.json) fixes how many messages make a round: one per PV string, grid
     * phase, load phase and battery, plus one "oth", each a JSON object under its section's name.
     * Starting values are the backend's lastData for it; each round they move a little and the
     * energy counters grow with the PV output.
     */
    static class Inverter extends Device {
        static final int PV = 2, GRID = 1, LOAD = 1, BATTERY = 1;
        final int[] pvV = {310, 305}, pvW = {1200, 1100};
        int gridV = 230, gridF = 50, gridW = 400;
        int loadV = 230, loadF = 50, loadW = 900;
        int batV = 512, batPt = 80; // batV in tenths of a volt
        int et = 1234, ey = 456, em = 78, ed = 9; // kWh: total, this year, month, day
        double wh; // energy not yet counted in the kWh counters
        long lastRound = System.currentTimeMillis();

        Inverter(String id) {
            super(id, "rdms");
        }

        @Override
        void request(String payload) {
            if (!payload.equals("ts")) {
                log("inverter " + id + " got '" + payload + "': not a request, ignored");
            } else if (answerPending) {
                log("inverter " + id + " got ts: round already on its way");
            } else {
                answerSoon(this::round);
            }
        }

        void round() {
            long now = System.currentTimeMillis();
            double hours = Math.min(now - lastRound, 10_000) / 3_600_000.0;
            lastRound = now;
            int pvTotal = 0;
            for (int i = 0; i < PV; i++) {
                pvV[i] = jitter(pvV[i], 2, 250, 350);
                pvW[i] = jitter(pvW[i], 40, 0, 3000);
                pvTotal += pvW[i];
            }
            gridV = jitter(gridV, 2, 220, 240);
            gridW = jitter(gridW, 20, 0, 3000);
            loadV = jitter(loadV, 2, 220, 240);
            loadW = jitter(loadW, 30, 100, 3000);
            boolean charging = pvTotal > loadW;
            if (random.nextInt(10) == 0) batPt = Math.max(20, Math.min(100, batPt + (charging ? 1 : -1)));
            batV = jitter(batV, 1, 480, 540);
            wh += pvTotal * hours;
            while (wh >= 1000) {
                wh -= 1000;
                et++;
                ey++;
                em++;
                ed++;
            }
            // s: 1 = normal (0 grey, 2 red); d: 1 = flowing forward / charging, 2 = back / discharging
            for (int i = 0; i < PV; i++) {
                publish("dev", String.format(Locale.ROOT, "{\"pv\":{\"ph\":%d,\"v\":%d,\"w\":%d,\"s\":1,\"d\":%d}}",
                        i + 1, pvV[i], pvW[i], pvW[i] > 0 ? 1 : 0));
            }
            for (int ph = 1; ph <= GRID; ph++) {
                publish("dev", String.format(Locale.ROOT,
                        "{\"grid\":{\"ph\":%d,\"v\":%d,\"f\":%d,\"w\":%d,\"s\":1,\"d\":1,\"dis\":1}}", ph, gridV, gridF, gridW));
            }
            for (int ph = 1; ph <= LOAD; ph++) {
                publish("dev", String.format(Locale.ROOT,
                        "{\"load\":{\"ph\":%d,\"v\":%d,\"f\":%d,\"w\":%d,\"s\":1}}", ph, loadV, loadF, loadW));
            }
            for (int b = 0; b < BATTERY; b++) {
                publish("dev", String.format(Locale.ROOT,
                        "{\"battery\":{\"v\":%d,\"pt\":%d,\"s\":1,\"d\":%d}}", batV, batPt, charging ? 1 : 2));
            }
            publish("dev", String.format(Locale.ROOT,
                    "{\"oth\":{\"et\":%d,\"ey\":%d,\"em\":%d,\"ed\":%d,\"type\":\"Hybrid\"}}", et, ey, em, ed));
            log(String.format(Locale.ROOT, "inverter %s got ts -> %d messages: pv %d W %s, grid %d W, load %d W, "
                    + "battery %.1f V %d%%, energy %d kWh", id, PV + GRID + LOAD + BATTERY + 1, pvTotal, java.util.Arrays.toString(pvW),
                    gridW, loadW, batV / 10.0, batPt, et));
        }
    }

    /**
     * The geyser. "ts" asks for its state (GeyserModel JSON) on .../dev; any other payload is a
     * command whose characters the app shifted up by RD - RD/10, RD being the random number in the
     * last state the geyser sent. The geyser shifts them back, applies the command, and about a
     * second later sends its new state on .../ack. It keeps the RD it started with, as the app reads
     * RD only from the states on .../dev and ignores what an ack carries.
     */
    static class Geyser extends Device {
        // RD: a random number in 10..44. The offset RD - RD/10 then stays at or below 40, so every
        // shifted command character is 7-bit and reaches the geyser intact whatever charset the
        // app's String.getBytes uses.
        int ht, so, rd = 10 + random.nextInt(35), um, bo, va, th, ng, er, tl = 55, md = 2;
        double ug = 12.5, ue = 34.2, temperature = 45;
        final char[] ti = "000000111100000000111000".toCharArray(); // one char per hour slot
        static final String TYPE = "Gas/Electric", FIRMWARE = "1.0.0";

        Geyser(String id) {
            super(id, "xgen");
        }

        @Override
        void request(String payload) {
            if (payload.equals("ts")) {
                if (answerPending) {
                    log("geyser " + id + " got ts: state already on its way");
                } else {
                    answerSoon(() -> {
                        heat();
                        log("geyser " + id + " got ts -> dev " + state());
                        publish("dev", state());
                    });
                }
                return;
            }
            int offset = rd - rd / 10;
            StringBuilder b = new StringBuilder();
            for (char c : payload.toCharArray()) b.append((char) (c - offset));
            String command = b.toString();
            if (!apply(command)) {
                log("geyser " + id + " got '" + payload + "' -> '" + command + "' with offset " + offset
                        + " (RD " + rd + "): not a command, ignored");
                return;
            }
            worker.schedule(() -> {
                log("geyser " + id + " got " + command + " (offset " + offset + ") -> ack " + state());
                publish("ack", state());
            }, ANSWER_DELAY_MS, TimeUnit.MILLISECONDS);
        }

        /** Applies one decoded command; false if it is none the geyser knows. */
        boolean apply(String c) {
            if (c.matches("(BO|VN|TH|SL)00[01]")) {
                int on = c.charAt(4) - '0';
                switch (c.substring(0, 2)) {
                    case "BO": bo = on; break;
                    case "VN": va = on; break;
                    case "TH": th = on; break;
                    default: so = on;
                }
            } else if (c.matches("UM00[0-2]")) {
                um = c.charAt(4) - '0';
                md = new int[]{2, 0, 1}[um]; // user mode automatic/gas/electric -> running on both/gas/electric
            } else if (c.matches("HT([01][0-9]|2[0-3])[01]")) {
                ti[Integer.parseInt(c.substring(2, 4))] = c.charAt(4);
            } else if (c.matches("TL0\\d{2,3}") && Integer.parseInt(c.substring(3)) >= 10
                    && Integer.parseInt(c.substring(3)) <= 100) {
                tl = Integer.parseInt(c.substring(3));
            } else {
                return false;
            }
            heat();
            return true;
        }

        /**
         * Heats (HT 1) while not on vacation, below its target (65 on boost, else TL) and asked to:
         * boost, the two-hour run or the timer slot of this hour. The water warms while heating
         * and cools slowly otherwise; gas or electric units count up with the running mode.
         */
        void heat() {
            int target = bo == 1 ? 65 : tl;
            boolean asked = bo == 1 || th == 1 || ti[LocalTime.now().getHour()] == '1';
            ht = va == 0 && asked && temperature < target ? 1 : 0;
            if (ht == 1) {
                temperature = Math.min(target, temperature + 0.2);
                if (md != 1) ug += md == 2 ? 0.005 : 0.01;
                if (md != 0) ue += md == 2 ? 0.005 : 0.01;
            } else {
                temperature = Math.max(20, temperature - 0.02);
            }
        }

        String state() {
            LocalTime now = LocalTime.now();
            return String.format(Locale.ROOT, "{\"HT\":%d,\"SO\":%d,\"TM\":%d,\"RD\":%d,\"HR\":%d,\"MN\":%d,\"UM\":%d,"
                            + "\"UG\":%.2f,\"UE\":%.2f,\"BO\":%d,\"VA\":%d,\"TI\":\"%s\",\"SR\":\"%s\",\"TH\":%d,\"NG\":%d,"
                            + "\"ER\":%d,\"TL\":%d,\"TY\":\"%s\",\"MD\":%d,\"VR\":\"%s\"}",
                    ht, so, Math.round(temperature), rd, now.getHour(), now.getMinute(), um, ug, ue, bo, va, new String(ti), id, th, ng,
                    er, tl, TYPE, md, FIRMWARE);
        }
    }
}

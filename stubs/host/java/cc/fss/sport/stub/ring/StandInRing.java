/*
 * Stand-in for the Lyhring BLE ring (a wearable that can't be had here); host side, compiled with
 * the tests and the start command, never with the app. Through Robolectric's Bluetooth shadows it
 * plays the device's part: it advertises as lyh_... to the running BLE scans, accepts the GATT
 * connection, offers the ring service and its characteristics, answers the MTU exchange, pairs
 * (with ShadowRingDevice), and answers reads and writes in the byte layout that the app's
 * ProtocolCodec packs and parses. It keeps its own state: a clock that the TIME write sets, step
 * count, heart rate, battery, a step history and verification records paged as the history
 * requests ask, and the verification config and records that the AUTH_CTRL opcodes write.
 */
package cc.fss.sport.stub.ring;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public final class StandInRing {
    /** The ring firmware's GATT table (128-bit UUIDs a1b2c3d4-e5f6-4789-a0b1-c2d3e4f506xx). */
    public static final UUID SERVICE = uuid(0x07);
    static final UUID STEPS = uuid(0x08), BPM = uuid(0x09), TIME = uuid(0x0a), HIST_REQ = uuid(0x0b),
            HIST_DATA = uuid(0x0c), AUTH_STATE = uuid(0x0d), AUTH_CTRL = uuid(0x0e),
            AUTH_HIST_REQ = uuid(0x0f), AUTH_HIST_DATA = uuid(0x10), BATT = uuid(0x11);
    public static final String DEFAULT_ADDRESS = "C0:FF:EE:10:20:30";

    private static final int ADVERTISE_EVERY_MS = 200, LINK_UP_MS = 40, PAIRING_MS = 300;
    private static final int HIST_PAGE_MAX = 24, AUTH_PAGE_MAX = 3, RECORD_BYTES = 56, STATE_BYTES = 52;
    private static final long U32 = 0xFFFFFFFFL;
    private static final int GATT_ERROR = 133, GATT_INVALID_ATTRIBUTE_LENGTH = 13;
    // verification record: byte offsets and flag bits
    private static final int FLAGS = 1, RESULT = 2, FAIL_REASON = 3, COUNTDOWN = 6, TIMEOUT_SEC = 8,
            MAX_PROB = 10, TRIGGER_STEPS = 12, SEGMENT_THRESHOLD = 14, SEGMENT_START_STEPS = 16,
            SEGMENT_STEPS = 20, SEGMENT_START_TIME = 24, VERIFY_TRIGGER_TIME = 32, PERCEIVED_TIME = 36,
            VERIFY_TIME = 40, TIMEOUT_TIME = 44, TIMEOUT_CONFIRM_TIME = 48;
    private static final int NEED_VERIFY = 0x01, TRIGGERED = 0x02, COMPLETED = 0x04, TIMED_OUT = 0x08,
            TIMEOUT_CONFIRMED = 0x10, RESULT_VALID = 0x20;

    /** Placed rings by address; a ring counts only for its own device object (a new test has new ones). */
    private static final Map<String, StandInRing> IN_WORLD = new HashMap<>();

    private final Application app = RuntimeEnvironment.getApplication();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private final String name;
    private final boolean ring;
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private boolean inRange;
    private int rssi = -58, maxMtu = 247, mtu = 23, dropConnects;
    private BluetoothGatt link;

    private long clockSec, clockSetAtMs = SystemClock.elapsedRealtime();
    private boolean clockValid;
    private long steps;
    private int bpm, battPercent = 100, battMv = 4150;
    private final List<long[]> history = new ArrayList<>(); // {steps, utcMin}, oldest first
    private long oldestSerial = 1;
    private long[] histReq = {0, 0, 0, U32}, authReq = {0, 0, 0, U32}; // start, count, from, to
    private int triggerSteps = 1800, segmentThreshold = 2000, timeoutSec = 70, maxProbBp = 1000;
    private final List<ByteBuffer> records = new ArrayList<>();
    private ByteBuffer current;

    private StandInRing(BluetoothDevice device, String name, boolean ring) {
        this.device = device;
        this.name = name;
        this.ring = ring;
        current = newRecord(false);
        int rd = BluetoothGattCharacteristic.PROPERTY_READ, wr = BluetoothGattCharacteristic.PROPERTY_WRITE;
        for (UUID u : new UUID[] {STEPS, BPM, BATT, HIST_DATA, AUTH_STATE, AUTH_HIST_DATA}) service.addCharacteristic(new Attr(u, rd));
        for (UUID u : new UUID[] {HIST_REQ, AUTH_CTRL, AUTH_HIST_REQ}) service.addCharacteristic(new Attr(u, wr));
        service.addCharacteristic(new Attr(TIME, rd | wr));
    }

    /** Puts a ring in range at the address: it advertises, accepts connections and pairs. */
    public static StandInRing place(String address, String name) {
        return place(address, name, true);
    }

    /** Puts an unrelated BLE device in range: it advertises its name only and answers no GATT. */
    public static StandInRing placeOther(String address, String name) {
        return place(address, name, false);
    }

    private static StandInRing place(String address, String name, boolean ring) {
        BluetoothDevice d = adapter().getRemoteDevice(address);
        StandInRing r = new StandInRing(d, name, ring);
        StandInRing old = of(d);
        synchronized (IN_WORLD) {
            IN_WORLD.put(d.getAddress(), r);
        }
        if (old != null) old.setInRange(false);
        shadowOf(d).setName(name);
        // without ShadowRingDevice installed, createBond just flips the state (no pairing broadcasts)
        shadowOf(d).setCreatedBond(true);
        shadowOf(d).setGattConnectionInterceptor(ring ? r::onGattConnect : null);
        r.setInRange(true);
        return r;
    }

    /** The ring or device placed at the address, or null. */
    public static StandInRing at(String address) {
        return of(adapter().getRemoteDevice(address));
    }

    static StandInRing of(BluetoothDevice device) {
        StandInRing r;
        synchronized (IN_WORLD) {
            r = IN_WORLD.get(device.getAddress());
        }
        return r != null && r.device == device ? r : null;
    }

    /** Switches the phone's Bluetooth on or off; off drops every ring link. */
    public static void setBluetooth(boolean on) {
        shadowOf(adapter()).setEnabled(on);
        if (!on) {
            List<StandInRing> all;
            synchronized (IN_WORLD) {
                all = new ArrayList<>(IN_WORLD.values());
            }
            for (StandInRing r : all) if (of(r.device) == r) r.dropLink();
        }
    }

    private static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Out of range it stops advertising and its link drops, as when the wearer walks away. */
    public void setInRange(boolean inRange) {
        boolean was = this.inRange;
        this.inRange = inRange;
        if (!inRange) {
            dropLink();
        } else if (!was) {
            main.post(advertise);
        }
    }

    public void setSteps(long steps) { this.steps = steps; }
    public void setBpm(int bpm) { this.bpm = bpm; }
    public void setBattery(int percent, int mv) { battPercent = percent; battMv = mv; }
    public void setRssi(int rssi) { this.rssi = rssi; }
    /** The largest ATT MTU the ring agrees to; a read answers at most MTU-1 bytes. */
    public void setMaxMtu(int maxMtu) { this.maxMtu = maxMtu; }
    /** The next n connection attempts drop with GATT error 133 before service discovery. */
    public void dropNextConnects(int n) { dropConnects = n; }

    /** Marks the ring as already paired with the phone (in the adapter's bonded list). */
    public void setBonded() {
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>();
        if (adapter().getBondedDevices() != null) bonded.addAll(adapter().getBondedDevices());
        bonded.add(device);
        shadowOf(adapter()).setBondedDevices(bonded);
    }

    /** Appends count step-history rows, one every intervalMin minutes from firstUtcMin, steps stepsBase+i. */
    public void addHistory(int count, long firstUtcMin, int intervalMin, int stepsBase) {
        long start = history.isEmpty() ? firstUtcMin : Math.max(firstUtcMin, history.get(history.size() - 1)[1] + 1);
        for (int i = 0; i < count; i++) history.add(new long[] {(stepsBase + i) & 0xFFFF, start + (long) i * intervalMin});
    }

    /** Appends count completed, successful verification records, one every intervalSec from firstUnixSec. */
    public void addAuthRecords(int count, long firstUnixSec, int intervalSec) {
        for (int i = 0; i < count; i++) {
            ByteBuffer r = newRecord(true);
            long t = firstUnixSec + (long) i * intervalSec;
            r.put(FLAGS, (byte) (TRIGGERED | COMPLETED | RESULT_VALID)).put(RESULT, (byte) 1)
                    .putInt(SEGMENT_START_TIME, (int) t).putInt(VERIFY_TRIGGER_TIME, (int) t).putInt(VERIFY_TIME, (int) (t + 20));
            records.add(r);
            current = r;
        }
    }

    /** What the ring holds, as the start command prints it and tests check it. */
    public JSONObject state() {
        try {
            return new JSONObject()
                    .put("name", name).put("inRange", inRange).put("connected", link != null).put("mtu", mtu)
                    .put("bonded", device.getBondState() == BluetoothDevice.BOND_BONDED)
                    .put("clock", new JSONObject().put("unixSec", now()).put("valid", clockValid))
                    .put("steps", steps).put("bpm", bpm)
                    .put("battery", new JSONObject().put("percent", battPercent).put("mv", battMv))
                    .put("historyRows", history.size()).put("authRecords", records.size())
                    .put("lastHistReq", req(histReq)).put("lastAuthHistReq", req(authReq))
                    .put("config", new JSONObject().put("triggerSteps", triggerSteps)
                            .put("segmentStepsThreshold", segmentThreshold).put("timeoutSec", timeoutSec)
                            .put("maxProbBp", maxProbBp))
                    .put("current", new JSONObject().put("flags", current.get(FLAGS) & 0xFF)
                            .put("result", current.get(RESULT) & 0xFF).put("failReason", current.get(FAIL_REASON) & 0xFF)
                            .put("frontendPerceivedTime", current.getInt(PERCEIVED_TIME) & U32)
                            .put("timeoutConfirmTime", current.getInt(TIMEOUT_CONFIRM_TIME) & U32));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject req(long[] r) throws JSONException {
        return new JSONObject().put("start", r[0]).put("count", r[1]).put("from", r[2]).put("to", r[3]);
    }

    // ── radio ────────────────────────────────────────────────────────────────

    private final Runnable advertise = new Runnable() {
        @Override public void run() {
            if (!inRange || of(device) != StandInRing.this) return;
            BluetoothAdapter a = adapter();
            BluetoothLeScanner scanner = a.isEnabled() ? a.getBluetoothLeScanner() : null;
            // a connected ring stops advertising
            if (scanner != null && link == null) {
                ShadowBluetoothLeScanner shadow = Shadow.extract(scanner);
                ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), rssi,
                        SystemClock.elapsedRealtimeNanos());
                // Every active scan gets each advertisement as CALLBACK_TYPE_ALL_MATCHES, whatever
                // its ScanSettings ask. Android would honour first-match, report delay or
                // batching.
                for (ShadowBluetoothLeScanner.ScanParams p : new ArrayList<>(shadow.getActiveScans())) {
                    if (p.scanCallback() != null && (p.scanFilters().isEmpty()
                            || p.scanFilters().stream().anyMatch(f -> f.matches(result)))) {
                        p.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    }
                }
            }
            main.postDelayed(this, ADVERTISE_EVERY_MS);
        }
    };

    /** AD structures: flags, complete local name, and (a ring) the complete list of 128-bit service UUIDs. */
    private byte[] advertisement() {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer b = le(3 + 2 + n.length + (ring ? 18 : 0));
        b.put((byte) 2).put((byte) 0x01).put((byte) 0x06);
        b.put((byte) (n.length + 1)).put((byte) 0x09).put(n);
        if (ring) {
            b.put((byte) 17).put((byte) 0x07).putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        }
        return b.array();
    }

    /** A phone opened a GATT client to this ring (on the phone's calling thread). */
    private void onGattConnect(BluetoothGatt gatt) {
        ShadowBluetoothGatt sg = Shadow.extract(gatt);
        sg.setGattCallback(new Link(gatt, sg.getGattCallback()));
        sg.addDiscoverableService(service);
        main.postDelayed(() -> linkUp(gatt), LINK_UP_MS);
    }

    private void linkUp(BluetoothGatt gatt) {
        ShadowBluetoothGatt sg = Shadow.extract(gatt);
        // out of range or Bluetooth off: nobody answers and the phone's attempt runs into its timeout
        if (sg.isClosed() || !inRange || !adapter().isEnabled()) return;
        if (dropConnects > 0) {
            dropConnects--;
            sg.getGattCallback().onConnectionStateChange(gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED);
            return;
        }
        if (link != null) dropLink();
        link = gatt;
        mtu = 23;
        sg.notifyConnection(device.getAddress());
    }

    private void dropLink() {
        BluetoothGatt g = link;
        if (g != null) ((ShadowBluetoothGatt) Shadow.extract(g)).notifyDisconnection(device.getAddress());
        link = null;
        mtu = 23;
    }

    /** Called by ShadowRingDevice.createBond: pairing over the open link, BONDING then BONDED. */
    boolean pair() {
        if (link == null) return false;
        bondBroadcast(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);
        main.postDelayed(() -> {
            if (link == null) {
                bondBroadcast(BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDING);
                return;
            }
            setBonded();
            bondBroadcast(BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING);
        }, PAIRING_MS);
        return true;
    }

    private void bondBroadcast(int state, int previous) {
        shadowOf(device).setBondState(state);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous));
    }

    /**
     * The phone's side of one GATT client: the shadow calls it at once; like the Bluetooth stack,
     * it hands each callback on later, and never after the client was closed.
     */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGatt gatt;
        private final BluetoothGattCallback app;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        private void deliver(Runnable r) {
            main.post(() -> {
                if (!((ShadowBluetoothGatt) Shadow.extract(gatt)).isClosed()) r.run();
            });
        }

        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && link == g) {
                link = null;
                mtu = 23;
            }
            deliver(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
            deliver(() -> app.onServicesDiscovered(g, status));
        }

        @Override public void onMtuChanged(BluetoothGatt g, int requested, int status) {
            int agreed = Math.max(23, Math.min(requested, maxMtu));
            if (link == g) mtu = agreed;
            deliver(() -> app.onMtuChanged(g, agreed, status));
        }

        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            deliver(() -> app.onCharacteristicRead(g, c, value, status));
        }

        @SuppressWarnings("deprecation")
        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            deliver(() -> app.onCharacteristicRead(g, c, status));
        }

        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            int st = status == BluetoothGatt.GATT_SUCCESS && ((Attr) c).rejected ? GATT_INVALID_ATTRIBUTE_LENGTH : status;
            deliver(() -> app.onCharacteristicWrite(g, c, st));
        }
    }

    /** One attribute of the ring: a read is answered from the ring's state, a write goes to it. */
    private final class Attr extends BluetoothGattCharacteristic {
        private byte[] written = new byte[0];
        private boolean rejected;

        Attr(UUID uuid, int properties) {
            super(uuid, properties, ((properties & PROPERTY_READ) != 0 ? PERMISSION_READ : 0)
                    | ((properties & PROPERTY_WRITE) != 0 ? PERMISSION_WRITE : 0));
        }

        /**
         * The value is rebuilt from the ring's state on every call. Android's
         * BluetoothGattCharacteristic.getValue returns the last value stored by setValue or by a
         * read.
         */
        @Override public byte[] getValue() {
            if ((getProperties() & PROPERTY_READ) == 0) return written;
            byte[] v = read(getUuid());
            // a Read Response carries at most ATT_MTU - 1 bytes
            return v.length > mtu - 1 ? Arrays.copyOf(v, mtu - 1) : v;
        }

        @Override public boolean setValue(byte[] value) {
            written = value == null ? new byte[0] : value.clone();
            rejected = !write(getUuid(), written);
            return true;
        }
    }

    // ── the ring's firmware ─────────────────────────────────────────────────

    private long now() {
        return (clockSec + (SystemClock.elapsedRealtime() - clockSetAtMs) / 1000L) & U32;
    }

    private byte[] read(UUID u) {
        if (u.equals(STEPS)) return le(4).putInt((int) steps).array();
        if (u.equals(BPM)) return new byte[] {(byte) bpm};
        if (u.equals(BATT)) return le(4).put((byte) 1).put((byte) battPercent).putShort((short) battMv).array();
        if (u.equals(TIME)) return le(5).putInt((int) now()).put((byte) (clockValid ? 1 : 0)).array();
        if (u.equals(AUTH_STATE)) return Arrays.copyOf(tick(current).array(), STATE_BYTES);
        if (u.equals(HIST_DATA)) {
            List<long[]> rows = new ArrayList<>();
            for (long[] row : history) if (row[1] >= histReq[2] && row[1] <= histReq[3]) rows.add(row);
            int start = (int) Math.min(histReq[0], rows.size());
            int n = (int) Math.min(Math.min(histReq[1], HIST_PAGE_MAX), rows.size() - start);
            ByteBuffer b = le(20 + 6 * n).put((byte) 1).put((byte) n).putShort((short) 0)
                    .putInt(rows.size()).putLong(oldestSerial).putInt((int) histReq[0]);
            for (long[] row : rows.subList(start, start + n)) b.putShort((short) row[0]).putInt((int) row[1]);
            return b.array();
        }
        if (u.equals(AUTH_HIST_DATA)) {
            List<ByteBuffer> rows = new ArrayList<>();
            for (ByteBuffer r : records) {
                long t = r.getInt(SEGMENT_START_TIME) & U32;
                if (t >= authReq[2] && t <= authReq[3]) rows.add(r);
            }
            int start = (int) Math.min(authReq[0], rows.size());
            int n = (int) Math.min(Math.min(authReq[1], AUTH_PAGE_MAX), rows.size() - start);
            ByteBuffer b = le(12 + RECORD_BYTES * n).put((byte) 1).put((byte) n).putShort((short) 0)
                    .putInt(rows.size()).putInt((int) authReq[0]);
            for (ByteBuffer r : rows.subList(start, start + n)) b.put(tick(r).array());
            return b.array();
        }
        return new byte[0];
    }

    /** Applies a write; false answers the write with an error status. */
    private boolean write(UUID u, byte[] v) {
        ByteBuffer b = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN);
        if (u.equals(TIME)) {
            if (v.length != 4) return false;
            clockSec = b.getInt() & U32;
            clockSetAtMs = SystemClock.elapsedRealtime();
            clockValid = true;
            return true;
        }
        if (u.equals(HIST_REQ) || u.equals(AUTH_HIST_REQ)) {
            if (v.length != 6 && v.length != 14) return false;
            long[] r = {b.getInt() & U32, b.getShort() & 0xFFFF, 0, U32};
            if (v.length == 14) {
                r[2] = b.getInt() & U32;
                r[3] = b.getInt() & U32;
            }
            if (u.equals(HIST_REQ)) histReq = r; else authReq = r;
            return true;
        }
        return u.equals(AUTH_CTRL) && v.length > 0 && control(b.get() & 0xFF, b, v.length);
    }

    private boolean control(int opcode, ByteBuffer b, int length) {
        switch (opcode) {
            case 1: // perceived time
                if (length != 5) return false;
                current.putInt(PERCEIVED_TIME, b.getInt());
                return true;
            case 2: // result, fail reason
                if (length != 3) return false;
                current.put(RESULT, b.get()).put(FAIL_REASON, b.get()).putInt(VERIFY_TIME, (int) now())
                        .put(FLAGS, (byte) ((current.get(FLAGS) & ~NEED_VERIFY) | COMPLETED | RESULT_VALID));
                return true;
            case 3: // timeout confirmed at
                if (length != 5) return false;
                current.putInt(TIMEOUT_CONFIRM_TIME, b.getInt()).put(FLAGS, (byte) (current.get(FLAGS) | TIMEOUT_CONFIRMED));
                return true;
            case 4: // config: triggerStep, segmentStep, timeoutSec, maxProbBp
                if (length != 9) return false;
                triggerSteps = b.getShort() & 0xFFFF;
                segmentThreshold = b.getShort() & 0xFFFF;
                timeoutSec = b.getShort() & 0xFFFF;
                maxProbBp = b.getShort() & 0xFFFF;
                putConfig(current);
                return true;
            case 5: // new record: bare (the ring fills it) or a whole 56-byte record
                if (length == 1) {
                    current = newRecord(true);
                } else if (length == 1 + RECORD_BYTES) {
                    byte[] r = new byte[RECORD_BYTES];
                    b.get(r);
                    current = ByteBuffer.wrap(r).order(ByteOrder.LITTLE_ENDIAN);
                } else {
                    return false;
                }
                records.add(current);
                return true;
            default:
                return false;
        }
    }

    private ByteBuffer newRecord(boolean triggered) {
        ByteBuffer r = le(RECORD_BYTES).put(0, (byte) 1);
        putConfig(r);
        if (triggered) {
            r.put(FLAGS, (byte) (NEED_VERIFY | TRIGGERED)).putShort(COUNTDOWN, (short) timeoutSec)
                    .putInt(SEGMENT_START_STEPS, (int) steps).putInt(SEGMENT_START_TIME, (int) now())
                    .putInt(VERIFY_TRIGGER_TIME, (int) now());
        }
        return r;
    }

    private void putConfig(ByteBuffer r) {
        r.putShort(TIMEOUT_SEC, (short) timeoutSec).putShort(MAX_PROB, (short) maxProbBp)
                .putShort(TRIGGER_STEPS, (short) triggerSteps).putShort(SEGMENT_THRESHOLD, (short) segmentThreshold);
    }

    /** A pending verification counts down from its trigger time and times out at zero. */
    private ByteBuffer tick(ByteBuffer r) {
        int flags = r.get(FLAGS) & 0xFF;
        if ((flags & TRIGGERED) != 0 && (flags & (COMPLETED | TIMED_OUT)) == 0) {
            long trigger = r.getInt(VERIFY_TRIGGER_TIME) & U32;
            int limit = r.getShort(TIMEOUT_SEC) & 0xFFFF;
            long left = limit - (now() - trigger);
            r.putInt(SEGMENT_STEPS, (int) Math.max(0, steps - (r.getInt(SEGMENT_START_STEPS) & U32)));
            if (left <= 0) {
                r.put(FLAGS, (byte) (flags | TIMED_OUT)).putInt(TIMEOUT_TIME, (int) (trigger + limit));
                left = 0;
            }
            r.putShort(COUNTDOWN, (short) left);
        }
        return r;
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static UUID uuid(int last) {
        return UUID.fromString(String.format("a1b2c3d4-e5f6-4789-a0b1-c2d3e4f506%02x", last));
    }
}

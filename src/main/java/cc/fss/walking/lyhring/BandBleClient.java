/*
 * Manages one Bluetooth LE link to a band: scanning with name or service filtering, a staged
 * connect, and characteristic reads and writes run one at a time. A connect runs connectGatt, a
 * delayed discoverServices, an MTU request, an optional bond wait, an optional second discovery
 * after a new bond and a delayed ready step. Each stage re-checks that gatt is still the same
 * object and that connectCallback, which marks a connect in progress, is still set. GATT callbacks
 * repost their work onto the main-looper handler, where the connection fields, the op queue and
 * activeOp change. Reads and writes become GattOp objects in gattQueue, and history syncs chain a
 * request write, a data read and the next page through callbacks.
 */
package cc.fss.walking.lyhring;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class BandBleClient {

    /**
     * Receives events not tied to one call: each found device, the end of a scan with its reason,
     * and each connection state snapshot, which may carry a "reason" key.
     */
    interface Listener {
        void onDeviceFound(JSObject deviceObj);
        void onScanStopped(String reason);
        void onConnectionChanged(JSObject state);
    }

    /**
     * Answers one public call; history syncs and the automatic time sync wrap it in further
     * ResultCallbacks that forward to it.
     */
    interface ResultCallback {
        void onSuccess(JSObject result);
        void onError(String message);
    }

    private final Context context;
    private final Listener listener;
    private BluetoothAdapter adapter;
    private BluetoothLeScanner scanner;
    /**
     * Bound to the main looper, so posted GATT work, timers and queued ops run in order on one
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The live GATT client, or null; callbacks compare their BluetoothGatt against it to drop
     * events from a client already closed.
     */
    private BluetoothGatt gatt;
    /**
     * Set by a successful service discovery and cleared by closeGatt; getCharacteristic falls back
     * to it when gatt returns no service.
     */
    private BluetoothGattService bandService;
    /**
     * Ops waiting their turn; drainQueue starts the head only when gattBusy is false, so at most
     * one read or write is outstanding.
     */
    private final Queue<GattOp> gattQueue = new ArrayDeque<>();
    /**
     * The op whose read or write callback is awaited; handleRead and onCharacteristicWrite deliver
     * to it, and complete() clears it.
     */
    private GattOp activeOp;
    private boolean gattBusy;

    /**
     * Addresses already reported in the current scan, including bonded ones emitted at start;
     * startScan clears it, so each address is reported at most once per scan.
     */
    private final Set<String> seenDuringScan = new HashSet<>();
    private boolean scanning;
    /**
     * Chosen per startScan; true keeps only name matches, false also accepts an advertised band
     * service UUID.
     */
    private boolean filterByName = true;
    private Runnable scanTimeoutRunnable;

    /**
     * Holds "disconnected", "connecting", "connected" or "failed"; reads and writes run only in
     * "connected".
     */
    private String connectionStatus = "disconnected";

    /**
     * Set when a connect starts, reported while connecting or connected, and cleared only on a
     * "disconnected" status.
     */
    private String connectedDeviceId;

    /** connect 尚未成功前挂起的回调 */
    private ResultCallback connectCallback;
    /**
     * Per-connect option; when set, finishConnectReady writes the phone time before answering the
     * connect.
     */
    private boolean autoSyncTime;
    /**
     * Per-connect option; when set, ensureBondThen waits for or starts bonding during the connect.
     */
    private boolean autoBond;
    /**
     * MTU passed to requestMtu; connect replaces it, using RECOMMENDED_MTU when given 0 or less.
     */
    private int requestedMtu = BleUuids.RECOMMENDED_MTU;
    /**
     * Timer for the current attempt; startGattConnect replaces it per attempt, and
     * finishConnectReady, failConnect and disconnect remove it.
     */
    private Runnable connectTimeoutRunnable;

    /** 配对状态广播接收器，由 {@link #clearBondWait} 清理 */
    private BroadcastReceiver bondReceiver;
    /**
     * Tracks registration so clearBondWait unregisters the receiver at most once.
     */
    private boolean bondReceiverRegistered;
    /**
     * Fires after 12 s of bond waiting and lets the connect go on without a bond.
     */
    private Runnable bondTimeoutRunnable;

    /** 本次连接是否经历过配对 */
    private boolean bondedThisSession;
    /** 连接建立阶段延迟执行的 discoverServices，closeGatt 时需可取消 */
    private Runnable pendingDiscoverRunnable;
    /**
     * Delayed finishConnectReady, kept so closeGatt or a new discovery step can cancel it.
     */
    private Runnable pendingReadyRunnable;
    /**
     * Fallback that continues the connect when no MTU callback arrives within 2 s.
     */
    private Runnable mtuTimeoutRunnable;
    /**
     * True from a queued requestMtu until its callback or its timeout; whichever comes first
     * clears it, so afterServicesReady is entered once per MTU request.
     */
    private boolean waitingForMtu;
    /**
     * Feeds each scan result, batched or single, to handleScanResult; a scan error ends the scan
     * with reason "failed".
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override public void onScanResult(int callbackType, ScanResult result) {
            handleScanResult(result);
        }
        @Override public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult r : results) handleScanResult(r);
        }
        @Override public void onScanFailed(int errorCode) {
            Logger.warn("Lyhring", "scan failed: " + errorCode);
            stopScanInternal("failed");
        }
    };

    /**
     * 0 for the first discovery of an attempt, 1 for the second discovery after a new bond; phase
     * 1 skips the MTU request and leads straight to the ready step.
     */
    private int discoverPhase;
    /**
     * Address kept for the retry, which resolves a fresh BluetoothDevice from it.
     */
    private String pendingConnectDeviceId;
    /**
     * Timeout for each attempt; a retry restarts the full period rather than using what is left.
     * connect substitutes 20000 ms for 0 or less.
     */
    private int pendingConnectTimeoutMs;
    /**
     * connect sets 1 and finishConnectReady sets 0, so a connect retries at most once.
     */
    private int connectRetryLeft;
    /**
     * Each callback either reposts to handler or, for reads, copies the value first and then
     * reposts.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Only STATE_CONNECTED with success moves forward; a failed connected state and any
            // disconnected state go to handleConnectDisconnect, which retries or fails.
            handler.post(() -> {
                // A late event from a GATT that was already closed says nothing about the current
                // link.
                if (gatt != g) return;
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        handleConnectDisconnect(status, "Connection failed: status " + status);
                        return;
                    }
                    // 略延迟等链路稳定后再 discover
                    discoverPhase = 0;
                    // The delayed step also cancels any discovery, ready step or MTU timer still
                    // pending from an earlier attempt.
                    scheduleDiscoverServices(g, 300);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    handleConnectDisconnect(status, "Disconnected during connect");
                }
            });
        }

        // Replaces any pending connect step with one discovery; the runnable re-checks gatt and
        // connectCallback because closeGatt, disconnect or a timeout may have run during the
        // delay.
        private void scheduleDiscoverServices(BluetoothGatt g, long delayMs) {
            cancelPendingConnectWork();
            pendingDiscoverRunnable = () -> {
                pendingDiscoverRunnable = null;
                if (gatt != g || connectCallback == null) return;
                // A false return means the request was not started, so no onServicesDiscovered
                // will arrive and the connect fails now.
                if (!g.discoverServices()) {
                    failConnect("discoverServices failed");
                }
            };
            handler.postDelayed(pendingDiscoverRunnable, delayMs);
        }

        // With a connect pending and a retry left, the link is closed and reopened after 500 ms
        // with the status kept at "connecting"; otherwise a pending connect fails, and with no
        // connect pending the event is a remote disconnect. Example: connectRetryLeft 1, the first
        // drop leaves 0 and retries; a second drop with status 8 fails with "Disconnected during
        // connect (status 8)".
        private void handleConnectDisconnect(int status, String reason) {
            if (connectCallback != null) {
                if (connectRetryLeft > 0 && pendingConnectDeviceId != null) {
                    connectRetryLeft--;
                    Logger.warn("Lyhring", "connect dropped (status=" + status + "), retry left=" + connectRetryLeft);
                    // If the address no longer resolves or the adapter is null, dev stays null and
                    // control falls through to failing the connect.
                    BluetoothDevice dev = null;
                    try {
                        if (adapter != null) {
                            dev = adapter.getRemoteDevice(pendingConnectDeviceId);
                        }
                    } catch (Exception ignored) {}
                    // Only removed, since startGattConnect posts a new timer for the retry; during
                    // the 500 ms gap no timeout is armed.
                    if (connectTimeoutRunnable != null) handler.removeCallbacks(connectTimeoutRunnable);
                    // Clears gatt so late events from the dropped client are ignored, and fails
                    // queued ops with "Disconnected".
                    closeGatt();
                    // Staying "connecting" keeps connectedDeviceId and lets finishConnectReady's
                    // status check pass after the retry.
                    setConnectionStatus("connecting", "retry");
                    if (dev != null) {
                        final BluetoothDevice devRef = dev;
                        handler.postDelayed(() -> {
                            // disconnect or destroy during the gap nulls connectCallback, which
                            // cancels the retry.
                            if (connectCallback == null) return;
                            startGattConnect(devRef);
                        }, 500);
                        return;
                    }
                }
                // The callback is taken and nulled before closeGatt, so callbacks of ops failed
                // there see no connect in progress.
                ResultCallback cb = connectCallback;
                connectCallback = null;
                clearConnectTimeout();
                closeGatt();
                // A zero status adds nothing; status 8 gives "reason (8)" in the event and "reason
                // (status 8)" in the error.
                setConnectionStatus("failed", reason + (status != 0 ? " (" + status + ")" : ""));
                if (cb != null) {
                    cb.onError(reason + (status != 0 ? " (status " + status + ")" : ""));
                }
            } else {
                // No connect pending: an established link dropped, so the client returns to
                // "disconnected" and drops the device id.
                clearConnectTimeout();
                closeGatt();
                setConnectionStatus("disconnected", "remote");
            }
        }

        // Continues the connect only while waiting for this MTU with the service already found; a
        // callback after the 2 s fallback, or from another client, is only logged.
        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            handler.post(() -> {
                Logger.info("Lyhring", String.format(Locale.US,
                        "MTU=%d status=%d waiting=%s hasService=%s", mtu, status,
                        waitingForMtu, bandService != null));
                if (gatt != g || connectCallback == null) return;
                if (!waitingForMtu || bandService == null) return;
                waitingForMtu = false;
                if (mtuTimeoutRunnable != null) {
                    handler.removeCallbacks(mtuTimeoutRunnable);
                    mtuTimeoutRunnable = null;
                }
                afterServicesReady(g);
            });
        }

        // Looks up the band service on the discovered client; when it is absent the connect fails
        // with a message listing every service UUID that was found.
        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> {
                if (gatt != g || connectCallback == null) return;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    failConnect("Service discovery failed");
                    return;
                }
                bandService = g.getService(BleUuids.SERVICE);
                if (bandService == null) {
                    StringBuilder sb = new StringBuilder("LYH service not found; services=");
                    if (g.getServices() != null) {
                        for (BluetoothGattService s : g.getServices()) {
                            sb.append(s.getUuid()).append(' ');
                        }
                    }
                    failConnect(sb.toString().trim());
                    return;
                }
                logBandCharacteristics();
                // Phase 0 asks for the MTU first; phase 1 follows a new bond, when the MTU was
                // already requested, and goes straight on.
                if (discoverPhase == 0) {
                    requestMtuThenContinue(g);
                } else {
                    afterServicesReady(g);
                }
            });
        }

        // Sets waitingForMtu before the call so the reposted onMtuChanged accepts the result; a
        // false return or an exception continues at once without an MTU change.
        private void requestMtuThenContinue(BluetoothGatt g) {
            boolean mtuQueued = false;
            try {
                waitingForMtu = true;
                mtuQueued = g.requestMtu(requestedMtu);
            } catch (Exception e) {
                Logger.warn("Lyhring", "requestMtu error: " + e.getMessage());
                waitingForMtu = false;
            }
            if (!mtuQueued) {
                waitingForMtu = false;
                afterServicesReady(g);
                return;
            }
            // Removes a fallback left from an earlier request so only one timer is pending.
            if (mtuTimeoutRunnable != null) {
                handler.removeCallbacks(mtuTimeoutRunnable);
            }
            mtuTimeoutRunnable = () -> {
                mtuTimeoutRunnable = null;
                // The fallback acts only if no MTU callback came first and the connect is still
                // for this client.
                if (waitingForMtu && gatt == g && connectCallback != null) {
                    Logger.warn("Lyhring", "requestMtu timeout, continue without MTU callback");
                    waitingForMtu = false;
                    afterServicesReady(g);
                }
            };
            handler.postDelayed(mtuTimeoutRunnable, 2000);
        }

        // Runs the bond step, then either a second discovery or the ready step. Example with
        // autoBond and an unbonded device: bonding succeeds and sets bondedThisSession, phase 0
        // becomes 1, discovery runs again 400 ms later, this method runs again, ensureBondThen
        // finds the device bonded, and the ready step follows 400 ms later.
        private void afterServicesReady(BluetoothGatt g) {
            if (gatt != g || connectCallback == null) return;
            ensureBondThen(() -> {
                // Re-checked because the bond wait can last up to 12 s, long enough for a timeout
                // or a disconnect.
                if (gatt != g || connectCallback == null) return;
                if (discoverPhase == 0 && bondedThisSession) {
                    // 本次新配对：延迟后重新 discover
                    discoverPhase = 1;
                    scheduleDiscoverServices(g, 400);
                } else {
                    // 延迟后完成连接
                    scheduleFinishConnectReady(400);
                }
            });
        }

        // Replaces any earlier pending ready step so finishConnectReady is scheduled once.
        private void scheduleFinishConnectReady(long delayMs) {
            if (pendingReadyRunnable != null) {
                handler.removeCallbacks(pendingReadyRunnable);
            }
            pendingReadyRunnable = () -> {
                pendingReadyRunnable = null;
                finishConnectReady();
            };
            handler.postDelayed(pendingReadyRunnable, delayMs);
        }

        // Logs the properties and permissions of each characteristic of the band service.
        @SuppressWarnings("deprecation")
        private void logBandCharacteristics() {
            if (bandService == null || bandService.getCharacteristics() == null) return;
            for (BluetoothGattCharacteristic ch : bandService.getCharacteristics()) {
                Logger.info("Lyhring", "char " + ch.getUuid() + " props=" + ch.getProperties()
                        + " perm=" + ch.getPermissions());
            }
        }

        // Completes the connect only if the link, the service and the "connecting" status survived
        // the delay; otherwise the connect fails. It sets "connected" directly and notifies the
        // listener without a reason, then answers the caller, after a time sync when autoSyncTime
        // is set.
        private void finishConnectReady() {
            if (connectCallback == null) return;
            if (gatt == null || bandService == null || !"connecting".equals(connectionStatus)) {
                if (connectCallback != null) failConnect("Disconnected before ready");
                return;
            }
            connectionStatus = "connected";
            connectRetryLeft = 0;
            clearConnectTimeout();
            listener.onConnectionChanged(getConnectionState());
            // Nulled before syncTime so no connect is in progress while the time write runs.
            ResultCallback cb = connectCallback;
            connectCallback = null;
            // The status is already "connected", so the queued time write can run; its failure is
            // only logged and the connect still succeeds.
            if (autoSyncTime) {
                syncTime(System.currentTimeMillis() / 1000L, new ResultCallback() {
                    @Override public void onSuccess(JSObject result) {
                        if (cb != null) cb.onSuccess(getConnectionState());
                    }
                    @Override public void onError(String message) {
                        Logger.warn("Lyhring", "auto syncTime failed: " + message);
                        if (cb != null) cb.onSuccess(getConnectionState());
                    }
                });
            } else if (cb != null) {
                cb.onSuccess(getConnectionState());
            }
        }

        // Ends a pending connect: clears the timer, tears down the link, reports "failed" and
        // passes the reason to the caller.
        private void failConnect(String reason) {
            ResultCallback cb = connectCallback;
            connectCallback = null;
            clearConnectTimeout();
            closeGatt();
            setConnectionStatus("failed", reason);
            if (cb != null) cb.onError(reason);
        }

        // Legacy read callback. The value is cloned because the characteristic object keeps a
        // shared value that may change before the posted runnable runs.
        @SuppressWarnings("deprecation")
        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue();
            // Android 13+ 由新回调传递 value，这里的空值忽略，避免提前结束当前读操作
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && (value == null || value.length == 0)) {
                return;
            }
            final byte[] copy = value != null ? value.clone() : new byte[0];
            handler.post(() -> handleRead(status, copy, c.getUuid()));
        }

        // API 33 read callback; an empty value falls back to the characteristic's cached value
        // when that holds data.
        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            if (value == null || value.length == 0) {
                byte[] cached = c.getValue();
                if (cached != null && cached.length > 0) {
                    value = cached;
                }
            }
            final byte[] copy = value != null ? value.clone() : new byte[0];
            handler.post(() -> handleRead(status, copy, c.getUuid()));
        }

        // 空读时等待 120ms 再确认是否真的为零长读响应
        private static final int EMPTY_READ_WAIT_MS = 120;

        // Routes a read result to activeOp. A failed status fails the op at once. An empty value
        // is held for EMPTY_READ_WAIT_MS so a non-empty result arriving in that window wins.
        // Example: an empty read at 0 ms arms the timer; data at 30 ms cancels it and is
        // delivered; with nothing more, the op receives an empty array at 120 ms.
        private void handleRead(int status, byte[] data, UUID charUuid) {
            GattOp op = activeOp;
            // With no active op, such as one already failed by closeGatt, the result is dropped.
            if (op == null) return;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                op.fail("Read failed: status " + status + " uuid=" + charUuid);
                return;
            }
            byte[] safe = data != null ? data : new byte[0];
            if (safe.length == 0) {
                if (op.emptyReadPending) {
                    // 已在等待确认，忽略重复的空读
                    return;
                }
                op.emptyReadPending = true;
                Logger.warn("Lyhring", "empty read pending uuid=" + charUuid);
                clearEmptyReadWait();
                emptyReadTimeoutRunnable = () -> {
                    emptyReadTimeoutRunnable = null;
                    // The op may have completed or failed during the wait, in which case the empty
                    // result is discarded.
                    if (activeOp != op) return;
                    op.emptyReadPending = false;
                    Logger.warn("Lyhring", "empty read confirmed uuid=" + charUuid);
                    op.onRead(new byte[0]);
                };
                handler.postDelayed(emptyReadTimeoutRunnable, EMPTY_READ_WAIT_MS);
                return;
            }
            // Data cancels any pending empty-read timer before delivery.
            clearEmptyReadWait();
            op.emptyReadPending = false;
            op.onRead(safe);
        }

        // A write result completes activeOp; with no active op only gattBusy is reset, which lets
        // the next queued op start on the next drainQueue.
        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            handler.post(() -> {
                GattOp op = activeOp;
                if (op == null) {
                    gattBusy = false;
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    op.fail("Write failed: status " + status);
                    return;
                }
                op.onWrite();
            });
        }
    };

    /**
     * Keeps the application context for connectGatt and receiver registration. Without a
     * BluetoothManager, adapter stays null and isEnabled reports false, so scan and connect are
     * refused.
     */
    BandBleClient(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bm != null) this.adapter = bm.getAdapter();
    }

    boolean isEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    /**
     * deviceId appears only for "connected" and "connecting"; for "failed" it is null even though
     * connectedDeviceId may still hold the address.
     */
    JSObject getConnectionState() {
        JSObject out = new JSObject();
        boolean connected = "connected".equals(connectionStatus);
        // connecting 时也带上 deviceId
        out.put("connected", connected);
        out.put("deviceId", connected ? connectedDeviceId
                : ("connecting".equals(connectionStatus) ? connectedDeviceId : null));
        out.put("status", connectionStatus);
        return out;
    }

    // ── Scan ───────────────────────────────────────────────────────────────────

    void startScan(int timeoutMs, boolean filterByName, ResultCallback callback) {
        // Checks run in order: adapter enabled, no scan running, scanner present. Bonded matching
        // devices are then emitted and marked seen before scanning starts, so their advertisements
        // are not reported again. The scan uses no filter; handleScanResult does the filtering. A
        // timeout of 0 or less runs the scan until stopScan or a failure.
        if (!isEnabled()) {
            callback.onError("Bluetooth is disabled");
            return;
        }
        if (scanning) {
            callback.onError("Scan already running");
            return;
        }

        // Stored before the scanner check, so a failed start still changes the filter mode.
        this.filterByName = filterByName;
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            callback.onError("BLE scanner unavailable");
            return;
        }

        seenDuringScan.clear();
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        try {
            emitBondedDevices();
            scanner.startScan(null, settings, scanCallback);
            scanning = true;
            // The timer ends the scan through stopScanInternal with reason "timeout".
            if (timeoutMs > 0) {
                scanTimeoutRunnable = () -> stopScanInternal("timeout");
                handler.postDelayed(scanTimeoutRunnable, timeoutMs);
            }
            callback.onSuccess(new JSObject());
        } catch (Exception e) {
            scanning = false;
            callback.onError("Failed to start scan: " + e.getMessage());
        }
    }

    /**
     * Returns bonded devices that match by name only.
     */
    JSArray getBondedDevices() {
        return getBondedDevices(null);
    }

    /**
     * Lists bonded devices whose name matches, or whose address is in deviceIdsUpper, compared
     * upper-case. A null or empty id is skipped. Unnamed matches are named DEVICE_NAME, and rssi is
     * always 0.
     */
    JSArray getBondedDevices(Collection<String> deviceIdsUpper) {
        JSArray out = new JSArray();
        if (adapter == null) return out;
        // 地址统一按大写匹配
        Set<String> want = new HashSet<>();
        // Null and empty ids are dropped and the rest upper-cased, so mixed-case addresses still
        // match.
        if (deviceIdsUpper != null) {
            for (String id : deviceIdsUpper) {
                if (id != null && !id.isEmpty()) want.add(id.toUpperCase(Locale.US));
            }
        }
        Set<BluetoothDevice> bonded;
        try {
            bonded = adapter.getBondedDevices();
        } catch (Exception e) {
            Logger.warn("Lyhring", "getBondedDevices failed: " + e.getMessage());
            return out;
        }
        // A null set or an adapter error yields an empty array rather than an error.
        if (bonded == null) return out;
        for (BluetoothDevice device : bonded) {
            String name = null;
            try { name = device.getName(); } catch (Exception ignored) {}
            String addr = device.getAddress();
            boolean matchName = BleUuids.matchesDeviceName(name);
            boolean isWhitelisted = addr != null
                    && want.contains(addr.toUpperCase(Locale.US));
            if (!matchName && !isWhitelisted) continue;
            // Devices included only by address and lacking a name get the default name.
            if (name == null) name = BleUuids.DEVICE_NAME;
            out.put(toDeviceObject(addr, name, 0, true));
        }
        return out;
    }

    /**
     * Reports each bonded matching device through the listener and adds its address to
     * seenDuringScan; an address already seen is skipped. Errors are logged and do not stop the
     * scan from starting.
     */
    private void emitBondedDevices() {
        try {
            JSArray bonded = getBondedDevices();
            for (int i = 0; i < bonded.length(); i++) {
                JSONObject o = bonded.getJSONObject(i);
                // A missing deviceId yields null here, and that entry is skipped.
                String addr = o.optString("deviceId", null);
                if (addr == null || !seenDuringScan.add(addr)) continue;
                JSObject obj = new JSObject();
                obj.put("deviceId", addr);
                obj.put("name", o.optString("name", BleUuids.DEVICE_NAME));
                obj.put("rssi", o.optInt("rssi", 0));
                obj.put("bonded", true);
                listener.onDeviceFound(obj);
            }
        } catch (Exception e) {
            Logger.warn("Lyhring", "emitBondedDevices failed: " + e.getMessage());
        }
    }

    private static JSObject toDeviceObject(String address, String name, int rssi, boolean bonded) {
        JSObject obj = new JSObject();
        obj.put("deviceId", address);
        obj.put("name", name);
        obj.put("rssi", rssi);
        obj.put("bonded", bonded);
        return obj;
    }

    /**
     * Succeeds whether or not a scan was running.
     */
    void stopScan(ResultCallback callback) {
        stopScanInternal("stopped");
        callback.onSuccess(new JSObject());
    }

    /**
     * Removes the timeout first in every case; the scanner stop and the listener call happen only
     * if a scan was running, so repeated calls report once.
     */
    private void stopScanInternal(String reason) {
        if (scanTimeoutRunnable != null) {
            handler.removeCallbacks(scanTimeoutRunnable);
            scanTimeoutRunnable = null;
        }
        if (!scanning) return;
        scanning = false;
        try {
            if (scanner != null) scanner.stopScan(scanCallback);
        } catch (Exception ignored) {}
        listener.onScanStopped(reason);
    }

    /**
     * The name comes from the advertisement, else the device's cached name. With filterByName set
     * only a name match passes; otherwise a name match or the band service UUID in the
     * advertisement passes. Duplicate addresses are dropped, and bonded reflects the current bond
     * state.
     */
    private void handleScanResult(ScanResult result) {
        if (result == null || result.getDevice() == null) return;
        BluetoothDevice device = result.getDevice();
        String name = result.getScanRecord() != null
                ? result.getScanRecord().getDeviceName()
                : null;
        if (name == null) name = device.getName();

        boolean nameMatch = BleUuids.matchesDeviceName(name);
        boolean serviceMatch = result.getScanRecord() != null
                && result.getScanRecord().getServiceUuids() != null
                && result.getScanRecord().getServiceUuids()
                .contains(new ParcelUuid(BleUuids.SERVICE));

        if (filterByName) {
            if (!nameMatch) return;
        } else if (!nameMatch && !serviceMatch) {
            return;
        }

        String address = device.getAddress();
        if (!seenDuringScan.add(address)) return;

        JSObject obj = toDeviceObject(address, name, result.getRssi(),
                device.getBondState() == BluetoothDevice.BOND_BONDED);
        listener.onDeviceFound(obj);
    }

    // ── Connect / GATT ─────────────────────────────────────────────────────────

    void connect(String deviceId, int mtu, boolean autoBond, boolean autoSyncTime,
                 int timeoutMs, ResultCallback callback) {
        // Refuses when Bluetooth is off or another connect is pending, and answers at once when
        // already connected to the same address. Otherwise any scan is stopped and any current
        // link closed before the new attempt, which gets one retry on a drop.
        if (!isEnabled()) {
            callback.onError("Bluetooth is disabled");
            return;
        }
        if (connectCallback != null) {
            callback.onError("Connect already in progress");
            return;
        }
        if ("connected".equals(connectionStatus) && deviceId.equals(connectedDeviceId)) {
            callback.onSuccess(getConnectionState());
            return;
        }

        stopScanInternal("connecting");
        // Ops of the old link fail with "Disconnected"; the status is not set to "disconnected"
        // here, so the next event the listener sees is "connecting".
        closeGatt();

        BluetoothDevice device;
        try {
            // getRemoteDevice throws IllegalArgumentException for a malformed address, reported as
            // "Invalid deviceId" before any connect state is set.
            device = adapter.getRemoteDevice(deviceId);
            // mtu of 0 or less falls back to RECOMMENDED_MTU. This sits inside the try only because
            // it comes after the deviceId check.
            if (mtu <= 0) mtu = BleUuids.RECOMMENDED_MTU;
        } catch (IllegalArgumentException e) {
            callback.onError("Invalid deviceId");
            return;
        }
        requestedMtu = mtu;
        this.autoBond = autoBond;
        this.autoSyncTime = autoSyncTime;

        this.connectCallback = callback;
        this.connectedDeviceId = deviceId;
        this.pendingConnectDeviceId = deviceId;
        // Example: timeoutMs 0 gives 20000 ms per attempt.
        this.pendingConnectTimeoutMs = timeoutMs > 0 ? timeoutMs : 20000;
        // Reset so a new attempt starts with the first discovery, no bond seen and no MTU wait.
        discoverPhase = 0;
        bondedThisSession = false;
        waitingForMtu = false;
        // 连接掉线时重试一次
        connectRetryLeft = 1;
        setConnectionStatus("connecting", null);
        startGattConnect(device);
    }

    /**
     * Opens a direct LE connection (autoConnect false) and arms this attempt's timeout. When that
     * timeout fires with a connect still pending, the link is closed and the caller gets "Connect
     * timeout".
     */
    private void startGattConnect(BluetoothDevice device) {
        // Cancels stale steps of an earlier attempt before the new client replaces gatt.
        cancelPendingConnectWork();
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);

        if (connectTimeoutRunnable != null) handler.removeCallbacks(connectTimeoutRunnable);
        connectTimeoutRunnable = () -> {
            ResultCallback cb = connectCallback;
            if (cb != null) {
                connectCallback = null;
                closeGatt();
                setConnectionStatus("failed", "connect timeout");
                cb.onError("Connect timeout");
            }
        };
        handler.postDelayed(connectTimeoutRunnable, pendingConnectTimeoutMs);
    }

    /**
     * Cancels the delayed discovery, the delayed ready step and the MTU fallback, and clears
     * waitingForMtu so a late MTU callback cannot resume the chain.
     */
    private void cancelPendingConnectWork() {
        if (pendingDiscoverRunnable != null) {
            handler.removeCallbacks(pendingDiscoverRunnable);
            pendingDiscoverRunnable = null;
        }
        if (pendingReadyRunnable != null) {
            handler.removeCallbacks(pendingReadyRunnable);
            pendingReadyRunnable = null;
        }
        if (mtuTimeoutRunnable != null) {
            handler.removeCallbacks(mtuTimeoutRunnable);
            mtuTimeoutRunnable = null;
        }
        waitingForMtu = false;
    }

    // A connect still pending (or waiting for its retry) is answered and cleared, so its chain and
    // retry stop and the next connect is not refused as in progress.
    void disconnect(ResultCallback callback) {
        // The pending connect is taken before closeGatt and answered with an error only after
        // teardown.
        ResultCallback pending = connectCallback;
        connectCallback = null;
        clearConnectTimeout();
        closeGatt();
        setConnectionStatus("disconnected", "user");
        if (pending != null) pending.onError("Disconnected by user");
        // Answers success even when there was no link.
        callback.onSuccess(new JSObject());
    }

    /**
     * Writes the packed seconds to the time characteristic; like every queued op it fails with
     * "Not connected" unless the status is "connected".
     */
    void syncTime(long unixSec, ResultCallback callback) {
        writeCharacteristic(BleUuids.TIME, ProtocolCodec.packUnixSec(unixSec), callback);
    }

    /**
     * The parsed time object is the whole answer; a parse exception leads to read retries.
     */
    void readTime(ResultCallback callback) {
        readCharacteristic(BleUuids.TIME, bytes -> callback.onSuccess(ProtocolCodec.parseTime(bytes)),
                callback::onError);
    }

    /**
     * Wraps the parsed step count in a "steps" key.
     */
    void readSteps(ResultCallback callback) {
        readCharacteristic(BleUuids.STEPS, bytes -> {
            JSObject out = new JSObject();
            out.put("steps", ProtocolCodec.parseSteps(bytes));
            callback.onSuccess(out);
        }, callback::onError);
    }

    /**
     * Wraps the parsed rate in a "bpm" key.
     */
    void readBpm(ResultCallback callback) {
        readCharacteristic(BleUuids.BPM, bytes -> {
            JSObject out = new JSObject();
            out.put("bpm", ProtocolCodec.parseBpm(bytes));
            callback.onSuccess(out);
        }, callback::onError);
    }

    void readBatt(ResultCallback callback) {
        readCharacteristic(BleUuids.BATT, bytes -> callback.onSuccess(ProtocolCodec.parseBatt(bytes)),
                callback::onError);
    }

    /**
     * Fetches a page without time bounds.
     */
    void fetchHistoryPage(int start, int max, ResultCallback callback) {
        fetchHistoryPage(start, max, null, null, callback);
    }

    void fetchHistoryPage(int start, int max, Long startUtcMinInclusive,
                          Long endUtcMinInclusive, ResultCallback callback) {
        // 每页最多 24 条
        int cap = max <= 0 ? 1 : Math.min(max, BleUuids.HIST_PAGE_MAX_ENTRIES);
        // A max of 0 or less asks for one entry, and larger values are clipped to
        // HIST_PAGE_MAX_ENTRIES. The request is written first; a failed write skips the read and
        // reports the write error.
        writeCharacteristic(BleUuids.HIST_REQ,
                ProtocolCodec.packHistReq(start, cap, startUtcMinInclusive, endUtcMinInclusive),
                new ResultCallback() {
            @Override public void onSuccess(JSObject result) {
                readCharacteristic(BleUuids.HIST_DATA, bytes ->
                        callback.onSuccess(ProtocolCodec.parseHistData(bytes)), callback::onError);
            }
            @Override public void onError(String message) {
                callback.onError(message);
            }
        });
    }

    /**
     * Syncs without time bounds.
     */
    void syncHistory(int start, int pageSize, int maxEntries, ResultCallback callback) {
        syncHistory(start, pageSize, maxEntries, null, null, callback);
    }

    void syncHistory(int start, int pageSize, int maxEntries,
                     Long startUtcMinInclusive, Long endUtcMinInclusive,
                     ResultCallback callback) {
        // pageSize 0 or less uses the full page size; larger values are clipped to it.
        int cap = pageSize > 0 ? Math.min(pageSize, BleUuids.HIST_PAGE_MAX_ENTRIES)
                : BleUuids.HIST_PAGE_MAX_ENTRIES;
        syncHistoryRecursive(start, cap, maxEntries, startUtcMinInclusive, endUtcMinInclusive,
                new JSArray(), -1, 0, callback);
    }

    /**
     * Fetches pages one after another, appending entries whose utcMin passes the range, until the
     * device reports no entries, its total is reached or maxEntries are kept. Example: start 0,
     * page 10, maxEntries 25, total 100 and no range: requests of 10, 10 and 5 entries end with 25
     * entries and total 100.
     */
    private void syncHistoryRecursive(int start, int max, int maxEntries,
                                      Long startUtcMinInclusive, Long endUtcMinInclusive,
                                      JSArray all, long total, long oldestSerial,
                                      ResultCallback callback) {
        if (maxEntries > 0 && all.length() >= maxEntries) {
            // A total below 0 means no page has been read, so the count of kept entries stands in
            // for it.
            finishHistorySync(all, total >= 0 ? total : all.length(), oldestSerial, callback);
            return;
        }
        // Never below 1, so a filtered sync keeps asking for at least one entry; with maxEntries 0
        // or less each request asks for a full page.
        int remaining = maxEntries > 0 ? Math.max(maxEntries - all.length(), 1) : max;
        int thisMax = Math.min(max, remaining);
        fetchHistoryPage(start, thisMax, startUtcMinInclusive, endUtcMinInclusive,
                new ResultCallback() {
            @Override public void onSuccess(JSObject result) {
                try {
                    // A page lacking any of these keys throws, and the sync ends through onError.
                    long t = result.getLong("total");
                    long oldest = result.getLong("oldestSerial");
                    int count = result.getInteger("count");
                    JSONArray arr = result.getJSONArray("entries");
                    // The loop also stops once maxEntries are kept, so the last page can be
                    // trimmed.
                    for (int i = 0; i < arr.length() && (maxEntries <= 0 || all.length() < maxEntries); i++) {
                        JSONObject item = arr.getJSONObject(i);
                        long utcMin = item.optLong("utcMin", -1L);
                        if (!utcMinInRange(utcMin, startUtcMinInclusive, endUtcMinInclusive)) {
                            continue;
                        }
                        all.put(item);
                    }
                    // Advances by the device's count, not by kept entries, so entries filtered out
                    // still move paging forward.
                    int fetched = start + count;
                    if (count == 0 || fetched >= t || (maxEntries > 0 && all.length() >= maxEntries)) {
                        finishHistorySync(all, t, oldest, callback);
                        return;
                    }
                    // The next page starts from enqueue's post, so each recursion begins on a
                    // fresh handler turn rather than a deeper stack.
                    syncHistoryRecursive(fetched, max, maxEntries,
                            startUtcMinInclusive, endUtcMinInclusive, all, t, oldest, callback);
                } catch (Exception e) {
                    // JSON errors end the sync with the exception message.
                    callback.onError(e.getMessage());
                }
            }
            @Override public void onError(String message) {
                callback.onError(message);
            }
        });
    }

    private void finishHistorySync(JSArray all, long total, long oldestSerial, ResultCallback callback) {
        JSObject out = new JSObject();
        out.put("total", total);
        out.put("oldestSerial", oldestSerial);
        out.put("entries", all);
        callback.onSuccess(out);
    }

    /**
     * With no bounds every entry passes, even one lacking utcMin (-1). With any bound, values
     * outside it fail and a missing or negative utcMin fails too. Example: end 500 only, utcMin -1
     * passes the end check and fails the final test.
     */
    private static boolean utcMinInRange(long utcMin, Long startInclusive, Long endInclusive) {
        if (startInclusive == null && endInclusive == null) return true;
        if (startInclusive != null && utcMin < startInclusive) return false;
        if (endInclusive != null && utcMin > endInclusive) return false;
        return utcMin >= 0;
    }

    void readAuthState(ResultCallback callback) {
        readCharacteristic(BleUuids.AUTH_STATE,
                bytes -> callback.onSuccess(ProtocolCodec.parseAuthState(bytes)),
                callback::onError);
    }

    void fetchAuthHistoryPage(int start, int count, ResultCallback callback) {
        fetchAuthHistoryPage(start, count, null, null, callback);
    }

    /**
     * Uses the same request packer as history pages, with unix-second bounds; a count of 0 or less
     * asks for one record.
     */
    void fetchAuthHistoryPage(int start, int count, Long startUnixSecInclusive,
                              Long endUnixSecInclusive, ResultCallback callback) {
        // 每页最多 3 条
        int cap = count <= 0 ? 1 : Math.min(count, 3);
        writeCharacteristic(BleUuids.AUTH_HIST_REQ,
                ProtocolCodec.packHistReq(start, cap, startUnixSecInclusive, endUnixSecInclusive),
                new ResultCallback() {
            @Override public void onSuccess(JSObject result) {
                readCharacteristic(BleUuids.AUTH_HIST_DATA,
                        bytes -> callback.onSuccess(ProtocolCodec.parseAuthHistData(bytes)),
                        callback::onError);
            }
            @Override public void onError(String message) {
                callback.onError(message);
            }
        });
    }

    void syncAuthHistory(int start, int pageSize, int maxEntries, ResultCallback callback) {
        syncAuthHistory(start, pageSize, maxEntries, null, null, callback);
    }

    void syncAuthHistory(int start, int pageSize, int maxEntries,
                         Long startUnixSecInclusive, Long endUnixSecInclusive,
                         ResultCallback callback) {
        // pageSize 0 or less uses the page size of 3.
        int cap = pageSize > 0 ? Math.min(pageSize, 3) : 3;
        syncAuthHistoryRecursive(start, cap, maxEntries, startUnixSecInclusive, endUnixSecInclusive,
                new JSArray(), -1, callback);
    }

    /**
     * Pages like syncHistoryRecursive, but records are kept as the device returns them with no
     * local range filter, and no oldest serial is carried.
     */
    private void syncAuthHistoryRecursive(int start, int max, int maxEntries,
                                          Long startUnixSecInclusive, Long endUnixSecInclusive,
                                          JSArray all, long total, ResultCallback callback) {
        if (maxEntries > 0 && all.length() >= maxEntries) {
            finishAuthHistorySync(all, total >= 0 ? total : all.length(), callback);
            return;
        }
        int remaining = maxEntries > 0 ? Math.max(maxEntries - all.length(), 1) : max;
        int thisMax = Math.min(max, remaining);
        fetchAuthHistoryPage(start, thisMax, startUnixSecInclusive, endUnixSecInclusive,
                new ResultCallback() {
            @Override public void onSuccess(JSObject result) {
                try {
                    long t = result.getLong("total");
                    int count = result.getInteger("count");
                    JSONArray arr = result.getJSONArray("records");
                    for (int i = 0; i < arr.length() && (maxEntries <= 0 || all.length() < maxEntries); i++) {
                        all.put(arr.getJSONObject(i));
                    }
                    int fetched = start + count;
                    if (count == 0 || fetched >= t || (maxEntries > 0 && all.length() >= maxEntries)) {
                        finishAuthHistorySync(all, t, callback);
                        return;
                    }
                    syncAuthHistoryRecursive(fetched, max, maxEntries,
                            startUnixSecInclusive, endUnixSecInclusive, all, t, callback);
                } catch (Exception e) {
                    callback.onError(e.getMessage());
                }
            }
            @Override public void onError(String message) {
                callback.onError(message);
            }
        });
    }

    private void finishAuthHistorySync(JSArray all, long total, ResultCallback callback) {
        JSObject out = new JSObject();
        out.put("total", total);
        out.put("records", all);
        callback.onSuccess(out);
    }

    /**
     * The AUTH_CTRL writes differ only in their packed payload; each answers with an empty object
     * on success.
     */
    void setPerceivedTime(long perceivedSec, ResultCallback callback) {
        writeCharacteristic(BleUuids.AUTH_CTRL,
                ProtocolCodec.packSetPerceivedTime(perceivedSec), callback);
    }

    void setAuthResult(int result, int failReason, ResultCallback callback) {
        writeCharacteristic(BleUuids.AUTH_CTRL,
                ProtocolCodec.packSetResult(result, failReason), callback);
    }

    void confirmTimeout(long unixSec, ResultCallback callback) {
        writeCharacteristic(BleUuids.AUTH_CTRL,
                ProtocolCodec.packConfirmTimeout(unixSec), callback);
    }

    /**
     * Rejects a zero timeout, trigger or segment threshold and a maxProbBp above 10000 before
     * writing anything. The packer receives the arguments in a different order: triggerSteps,
     * segmentStepsThreshold, timeoutSec, maxProbBp.
     */
    void setAuthConfig(int timeoutSec, int maxProbBp, int triggerSteps,
                       int segmentStepsThreshold, ResultCallback callback) {
        if (timeoutSec == 0 || triggerSteps == 0 || segmentStepsThreshold == 0) {
            callback.onError("timeoutSec/triggerSteps/segmentStepsThreshold must be non-zero");
            return;
        }
        if (maxProbBp > 10000) {
            callback.onError("maxProbBp must be <= 10000");
            return;
        }
        writeCharacteristic(BleUuids.AUTH_CTRL,
                ProtocolCodec.packSetConfig(triggerSteps, segmentStepsThreshold, timeoutSec,
                        maxProbBp), callback);
    }

    void createAuthRecord(JSObject payload, ResultCallback callback) {
        writeCharacteristic(BleUuids.AUTH_CTRL, ProtocolCodec.packCreateRecord(payload), callback);
    }

    /**
     * Stops any scan, reporting "destroy", and tears down the link without a status event; a
     * pending connect is dropped without being answered.
     */
    void destroy() {
        stopScanInternal("destroy");
        clearConnectTimeout();
        closeGatt();
        connectCallback = null;
    }

    // ── GATT op queue ───────────────────────────────────────────────────────────

    private interface ByteCallback {
        /**
         * Parsers may throw; a throw counts as a failed read and leads to a retry or an error.
         */
        void onBytes(byte[] bytes) throws Exception;
    }

    private interface ErrorCallback {
        void onError(String message);
    }

    /**
     * Sets the status and sends its snapshot with an optional reason; "disconnected" clears the
     * device id first, so that event carries deviceId null.
     */
    private void setConnectionStatus(String status, String reason) {
        connectionStatus = status;
        if ("disconnected".equals(status)) {
            connectedDeviceId = null;
        }
        JSObject state = getConnectionState();
        if (reason != null) state.put("reason", reason);
        listener.onConnectionChanged(state);
    }

    private void clearConnectTimeout() {
        if (connectTimeoutRunnable != null) {
            handler.removeCallbacks(connectTimeoutRunnable);
            connectTimeoutRunnable = null;
        }
    }

    /**
     * Tears down all per-connection state: the bond wait, the empty-read timer, the pending
     * connect runnables and the op queue. The active op and the queued ops fail with
     * "Disconnected"; ops that reach drainQueue later while disconnected get "Not connected".
     */
    private void closeGatt() {
        // Snapshots the active and queued ops and resets every field before calling onFailed, so
        // callbacks that start new work see a client with no link and no queued ops.
        clearBondWait();
        clearEmptyReadWait();
        cancelPendingConnectWork();
        gattBusy = false;
        GattOp dropped = activeOp;
        activeOp = null;
        GattOp[] queued = gattQueue.toArray(new GattOp[0]);
        gattQueue.clear();
        bandService = null;
        discoverPhase = 0;
        bondedThisSession = false;
        // disconnect precedes close; both ignore exceptions, and gatt becomes null either way.
        if (gatt != null) {
            try { gatt.disconnect(); } catch (Exception ignored) {}
            try { gatt.close(); } catch (Exception ignored) {}
            gatt = null;
        }
        if (dropped != null) dropped.onFailed("Disconnected");
        for (GattOp op : queued) op.onFailed("Disconnected");
    }

    /**
     * Pending confirmation of an empty read; at most one exists because handleRead clears the old
     * one before arming.
     */
    private Runnable emptyReadTimeoutRunnable;

    private void clearEmptyReadWait() {
        if (emptyReadTimeoutRunnable != null) {
            handler.removeCallbacks(emptyReadTimeoutRunnable);
            emptyReadTimeoutRunnable = null;
        }
    }

    /**
     * 反射调用隐藏 API gatt.refresh()，清除 Android 侧 GATT 缓存。
     */
    private boolean refreshGattCache(BluetoothGatt g) {
        // Looks up a public method named refresh by reflection; true only when it returns
        // Boolean.TRUE, false when it is missing or throws.
        try {
            Method m = g.getClass().getMethod("refresh");
            boolean ok = Boolean.TRUE.equals(m.invoke(g));
            Logger.info("Lyhring", "gatt.refresh() => " + ok);
            return ok;
        } catch (Exception e) {
            Logger.warn("Lyhring", "gatt.refresh unavailable: " + e.getMessage());
            return false;
        }
    }

    /**
     * Removes the bond timer and unregisters the receiver, ignoring unregister errors; the
     * receiver reference is dropped either way.
     */
    private void clearBondWait() {
        if (bondTimeoutRunnable != null) {
            handler.removeCallbacks(bondTimeoutRunnable);
            bondTimeoutRunnable = null;
        }
        if (bondReceiverRegistered && bondReceiver != null) {
            try {
                context.unregisterReceiver(bondReceiver);
            } catch (Exception ignored) {
            }
            bondReceiverRegistered = false;
        }
        bondReceiver = null;
    }

    /**
     * Runs next at once when autoBond is off, there is no client or device, or the device is
     * bonded. Otherwise it waits for a bond change on this device, starting a bond only from
     * BOND_NONE, and continues on bonded, on none, or after 12 s; each path clears the wait first,
     * which cancels the others.
     */
    private void ensureBondThen(Runnable next) {
        if (!autoBond || gatt == null) {
            next.run();
            return;
        }
        BluetoothDevice device = gatt.getDevice();
        if (device == null || device.getBondState() == BluetoothDevice.BOND_BONDED) {
            next.run();
            return;
        }

        clearBondWait();
        bondReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                if (!BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) return;
                // API 33 and up use the typed getParcelableExtra; older versions use the untyped
                // form.
                BluetoothDevice d = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        ? intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class)
                        : intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Only broadcasts for the current client's device count; BOND_BONDING updates
                // match neither branch below and are ignored.
                if (d == null || gatt == null || gatt.getDevice() == null) return;
                if (!d.getAddress().equals(gatt.getDevice().getAddress())) return;
                int bond = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
                        BluetoothDevice.BOND_NONE);
                int prev = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE,
                        BluetoothDevice.BOND_NONE);
                if (bond == BluetoothDevice.BOND_BONDED) {
                    // Marks a new bond only on a change into bonded, which is what triggers the
                    // second discovery.
                    if (prev != BluetoothDevice.BOND_BONDED) {
                        bondedThisSession = true;
                    }
                    clearBondWait();
                    next.run();
                } else if (bond == BluetoothDevice.BOND_NONE) {
                    clearBondWait();
                    Logger.warn("Lyhring", "bond failed/none, continue anyway");
                    next.run();
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(bondReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(bondReceiver, filter);
        }
        bondReceiverRegistered = true;

        // A device already in BOND_BONDING is left to finish the bond under way.
        if (device.getBondState() == BluetoothDevice.BOND_NONE) {
            try {
                device.createBond();
            } catch (Exception e) {
                Logger.warn("Lyhring", "createBond failed: " + e.getMessage());
                // A throwing createBond ends the wait at once and continues.
                clearBondWait();
                next.run();
                return;
            }
        }

        bondTimeoutRunnable = () -> {
            Logger.warn("Lyhring", "bond wait timeout, continue anyway");
            clearBondWait();
            next.run();
        };
        handler.postDelayed(bondTimeoutRunnable, 12000L);
    }

    /**
     * Starts a read at attempt 0.
     */
    private void readCharacteristic(UUID uuid, ByteCallback onBytes, ErrorCallback onError) {
        readCharacteristicAttempt(uuid, onBytes, onError, 0);
    }

    /**
     * Queues one read attempt. A GATT failure fails it at once with no retry; an exception from
     * onBytes on attempts 0 and 1 completes the op and queues the next attempt 500 ms later, and
     * on attempt 2 fails with the properties and UUID. Example: a parser that throws twice then
     * succeeds gives three reads and one answer.
     */
    private void readCharacteristicAttempt(UUID uuid, ByteCallback onBytes, ErrorCallback onError,
                                           int attempt) {
        enqueue(new GattOp() {
            @Override void execute() {
                // A missing characteristic or one without the read property fails before any
                // request.
                BluetoothGattCharacteristic c = getCharacteristic(uuid);
                if (c == null) {
                    fail("Characteristic not found: " + uuid);
                    return;
                }
                int props = c.getProperties();
                if ((props & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
                    fail("Characteristic not readable, props=" + props);
                    return;
                }
                // On success execute returns with the op still active; handleRead finishes it.
                if (gatt == null || !gatt.readCharacteristic(c)) {
                    fail("readCharacteristic failed");
                }
            }
            @Override void onRead(byte[] value) {
                try {
                    onBytes.onBytes(value != null ? value : new byte[0]);
                    complete();
                } catch (Exception e) {
                    if (attempt < 2) {
                        Logger.warn("Lyhring", "read/parse failed attempt=" + attempt + ": " + e.getMessage());
                        // complete frees the queue before the retry, so the retry joins the back
                        // of the queue.
                        complete();
                        handler.postDelayed(() ->
                                readCharacteristicAttempt(uuid, onBytes, onError, attempt + 1), 500);
                    } else {
                        // Looked up again only to add its properties to the error.
                        BluetoothGattCharacteristic c = getCharacteristic(uuid);
                        int props = c != null ? c.getProperties() : -1;
                        fail(e.getMessage() + "; props=" + props + "; uuid=" + uuid);
                    }
                }
            }
            // Only reports; fail runs complete after this.
            @Override void onFailed(String message) {
                onError.onError(message);
            }
        });
    }

    /**
     * Sends with the default write type, which gets a response, so onCharacteristicWrite completes
     * the op. API 33 and up use the call that takes the payload and returns a status code; older
     * versions set the value and type on the characteristic first.
     */
    @SuppressWarnings("deprecation")
    private void writeCharacteristic(UUID uuid, byte[] payload, ResultCallback callback) {
        enqueue(new GattOp() {
            @Override void execute() {
                BluetoothGattCharacteristic c = getCharacteristic(uuid);
                if (c == null) {
                    fail("Characteristic not found: " + uuid);
                    return;
                }
                boolean started;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    started = gatt.writeCharacteristic(c, payload,
                            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
                            == BluetoothGatt.GATT_SUCCESS;
                } else {
                    c.setValue(payload);
                    c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    started = gatt.writeCharacteristic(c);
                }
                if (!started) fail("writeCharacteristic failed");
            }
            // The caller is answered before the queue moves on; ops it enqueues are posted and so
            // queue behind.
            @Override void onWrite() {
                callback.onSuccess(new JSObject());
                complete();
            }
            @Override void onFailed(String message) {
                callback.onError(message);
            }
        });
    }

    /**
     * Returns null unless a client exists and the status is "connected". The service is looked up
     * on each call, falling back to bandService, and the found service is cached.
     */
    private BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
        if (gatt == null || !"connected".equals(connectionStatus)) return null;
        BluetoothGattService svc = gatt.getService(BleUuids.SERVICE);
        if (svc == null) svc = bandService;
        if (svc == null) return null;
        bandService = svc;
        return svc.getCharacteristic(uuid);
    }

    /**
     * One queued GATT request: execute starts it, onRead or onWrite receives its result, and
     * complete or fail releases the queue. onFailed alone only reports; closeGatt uses it for ops
     * dropped at teardown and drainQueue for ops refused while disconnected.
     */
    private abstract class GattOp {
        /**
         * Set while handleRead waits to confirm an empty result, so a repeated empty read is
         * ignored.
         */
        boolean emptyReadPending;

        abstract void execute();

        void onRead(byte[] value) {}

        void onWrite() {}

        abstract void onFailed(String message);

        /**
         * Clears the empty-read timer and the active slot, then starts the next op.
         */
        void complete() {
            clearEmptyReadWait();
            emptyReadPending = false;
            activeOp = null;
            gattBusy = false;
            drainQueue();
        }

        /**
         * Reports, then releases, so a failure never blocks the queue.
         */
        void fail(String message) {
            onFailed(message);
            complete();
        }
    }

    /**
     * Posts the add so the queue changes only on the handler thread, and ops enqueued inside a
     * callback wait their turn.
     */
    private void enqueue(GattOp op) {
        handler.post(() -> {
            gattQueue.add(op);
            drainQueue();
        });
    }

    /**
     * Starts the next op when none is active. While not connected each waiting op fails with "Not
     * connected" in turn until the queue is empty. An exception thrown by execute fails the op and
     * moves on.
     */
    private void drainQueue() {
        if (gattBusy) return;
        GattOp op = gattQueue.poll();
        if (op == null) return;
        if (!"connected".equals(connectionStatus) || gatt == null) {
            op.onFailed("Not connected");
            drainQueue();
            return;
        }
        gattBusy = true;
        activeOp = op;
        try {
            op.execute();
        } catch (Exception e) {
            op.fail(e.getMessage());
        }
    }
}

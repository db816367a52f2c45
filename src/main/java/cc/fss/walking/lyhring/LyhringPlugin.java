/*
 * Exposes the ring's BLE client to JavaScript as the Capacitor plugin "Lyhring". load creates the
 * client and forwards its listener events as the deviceFound, connectionChanged and scanStopped
 * plugin events; handleOnDestroy tears it down. Each plugin method reads its options with
 * defaults, rejects calls missing required values, and hands the client a callback that settles
 * the same PluginCall. Permission handling depends on the Android version: from Android 12 both
 * the bluetooth and location aliases are requested, before it only location.
 */
package cc.fss.walking.lyhring;

import android.os.Build;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Capacitor bridge to the ring's BLE client.
 */
@CapacitorPlugin(
    name = "Lyhring",
    permissions = {
        @Permission(strings = {"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"}, alias = "bluetooth"),
        @Permission(strings = {"android.permission.ACCESS_FINE_LOCATION"}, alias = "location")
    }
)
public class LyhringPlugin extends Plugin {
    // Null until load runs; the plugin methods dereference it without a check, so they rely on
    // load having been called first.
    private BandBleClient client;

    @Override
    public void load() {
        client = new BandBleClient(getContext(), new BandBleClient.Listener() {
            @Override
            public void onDeviceFound(JSObject device) {
                notifyListeners("deviceFound", device);
            }

            @Override
            public void onConnectionChanged(JSObject state) {
                notifyListeners("connectionChanged", state);
            }

            @Override
            public void onScanStopped(String reason) {
                // The client reports only a reason string, so it is wrapped in an object under
                // "reason" because notifyListeners takes a JSObject.
                JSObject data = new JSObject();
                data.put("reason", reason);
                notifyListeners("scanStopped", data);
            }
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Guards against destroy arriving when load never created the client.
        if (client != null) {
            client.destroy();
        }
        super.handleOnDestroy();
    }

    @Override
    @PluginMethod
    public void checkPermissions(PluginCall call) {
        call.resolve(getPermissionStatus());
    }

    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime permissions only from Android 12 (API
        // 31), so older versions request just the location alias.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requestPermissionForAliases(
                new String[] { "bluetooth", "location" },
                call,
                "permissionsCallback");
        } else {
            requestPermissionForAlias("location", call, "permissionsCallback");
        }
    }

    // Referenced by name as the string "permissionsCallback" in requestPermissions, so renaming it
    // breaks the permission flow.
    @PermissionCallback
    private void permissionsCallback(PluginCall call) {
        call.resolve(getPermissionStatus());
    }

    private JSObject getPermissionStatus() {
        JSObject data = new JSObject();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            data.put("bluetooth", getPermissionState("bluetooth").toString());
            data.put("location", getPermissionState("location").toString());
        } else {
            // Before Android 12 the bluetooth entry mirrors the location state, so callers always
            // receive both keys.
            PermissionState loc = getPermissionState("location");
            data.put("bluetooth", loc.toString());
            data.put("location", loc.toString());
        }
        return data;
    }

    @PluginMethod
    public void isEnabled(PluginCall call) {
        JSObject data = new JSObject();
        data.put("enabled", client.isEnabled());
        call.resolve(data);
    }

    @PluginMethod
    public void startScan(PluginCall call) {
        // Defaults are a 10000 ms scan timeout and filtering by device name.
        int timeoutMs = call.getInt("timeoutMs", 10000);
        boolean filterByName = call.getBoolean("filterByName", true);
        client.startScan(timeoutMs, filterByName, new BandBleClient.ResultCallback() {
            // Scan success resolves with no data; any result object from the client is dropped.
            @Override public void onSuccess(JSObject r) { call.resolve(); }
            @Override public void onError(String msg) { call.reject(msg); }
        });
    }

    @PluginMethod
    public void stopScan(PluginCall call) {
        client.stopScan(new BandBleClient.ResultCallback() {
            @Override public void onSuccess(JSObject r) { call.resolve(); }
            @Override public void onError(String msg) { call.reject(msg); }
        });
    }

    @PluginMethod
    public void getBondedDevices(PluginCall call) {
        // Keeps only non-null, non-empty ids; entries that fail to read are skipped silently, and
        // a missing array gives the client an empty list.
        List<String> ids = new ArrayList<>();
        JSArray arr = call.getArray("deviceIds");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                try {
                    String id = arr.getString(i);
                    if (id != null && !id.isEmpty()) ids.add(id);
                } catch (Exception ignored) {}
            }
        }
        JSObject result = new JSObject();
        result.put("devices", client.getBondedDevices(ids));
        call.resolve(result);
    }

    @PluginMethod
    public void connect(PluginCall call) {
        String deviceId = call.getString("deviceId");
        if (deviceId == null || deviceId.isEmpty()) {
            call.reject("deviceId is required");
            return;
        }
        // Defaults are the recommended MTU of 185, automatic bonding and time sync on, and a 15000
        // ms timeout.
        int mtu = call.getInt("mtu", BleUuids.RECOMMENDED_MTU);
        boolean autoBond = call.getBoolean("autoBond", true);
        boolean autoSyncTime = call.getBoolean("autoSyncTime", true);
        int timeoutMs = call.getInt("timeoutMs", 15000);
        client.connect(deviceId, mtu, autoBond, autoSyncTime, timeoutMs, new BandBleClient.ResultCallback() {
            // Unlike resolveOrReject, connect resolves with the client's object as given, even
            // when it is empty.
            @Override public void onSuccess(JSObject r) { call.resolve(r); }
            @Override public void onError(String msg) { call.reject(msg); }
        });
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        client.disconnect(new BandBleClient.ResultCallback() {
            @Override public void onSuccess(JSObject r) { call.resolve(); }
            @Override public void onError(String msg) { call.reject(msg); }
        });
    }

    @PluginMethod
    public void getConnectionState(PluginCall call) {
        call.resolve(client.getConnectionState());
    }

    @PluginMethod
    public void syncTime(PluginCall call) {
        // Read through optLong on the raw data so values beyond int range are kept; the default is
        // the current time in whole seconds.
        long unixSec = call.getData().optLong("unixSec", System.currentTimeMillis() / 1000L);
        client.syncTime(unixSec, resolveOrReject(call));
    }

    @PluginMethod
    public void readTime(PluginCall call) {
        client.readTime(resolveOrReject(call));
    }

    @PluginMethod
    public void readSteps(PluginCall call) {
        client.readSteps(resolveOrReject(call));
    }

    @PluginMethod
    public void readBpm(PluginCall call) {
        client.readBpm(resolveOrReject(call));
    }

    @PluginMethod
    public void readBatt(PluginCall call) {
        client.readBatt(resolveOrReject(call));
    }

    @PluginMethod
    public void fetchHistoryPage(PluginCall call) {
        // Defaults are start 0 and count 24; each time bound is null when absent, JSON null or not
        // parseable.
        int start = call.getInt("start", 0);
        int count = call.getInt("count", BleUuids.HIST_PAGE_MAX_ENTRIES);
        Long fromUtcMin = optUtcMin(call, "fromUtcMin");
        Long toUtcMin = optUtcMin(call, "toUtcMin");
        client.fetchHistoryPage(start, count, fromUtcMin, toUtcMin, resolveOrReject(call));
    }

    @PluginMethod
    public void syncHistory(PluginCall call) {
        int start = call.getInt("start", 0);
        int pageSize = call.getInt("pageSize", BleUuids.HIST_PAGE_MAX_ENTRIES);
        // The option is named maxEntries but is passed to the client as maxRecords, defaulting to
        // 0.
        int maxRecords = call.getInt("maxEntries", 0);
        Long fromUtcMin = optUtcMin(call, "fromUtcMin");
        Long toUtcMin = optUtcMin(call, "toUtcMin");
        client.syncHistory(start, pageSize, maxRecords, fromUtcMin, toUtcMin, resolveOrReject(call));
    }

    @PluginMethod
    public void readAuthState(PluginCall call) {
        client.readAuthState(resolveOrReject(call));
    }

    @PluginMethod
    public void fetchAuthHistoryPage(PluginCall call) {
        int start = call.getInt("start", 0);
        // Auth history defaults to a page of 3 entries, not the 24 used for step history.
        int count = call.getInt("count", 3);
        // range[0] is the lower bound and range[1] the upper, both in seconds, or both null when
        // no time option was given.
        Long[] range = optAuthTimeRange(call);
        client.fetchAuthHistoryPage(start, count, range[0], range[1], resolveOrReject(call));
    }

    @PluginMethod
    public void syncAuthHistory(PluginCall call) {
        int start = call.getInt("start", 0);
        int pageSize = call.getInt("pageSize", 3);
        int maxCount = call.getInt("maxEntries", 0);
        Long[] range = optAuthTimeRange(call);
        client.syncAuthHistory(start, pageSize, maxCount, range[0], range[1], resolveOrReject(call));
    }

    @PluginMethod
    public void setPerceivedTime(PluginCall call) {
        long unixSec = call.getData().optLong("unixSec", System.currentTimeMillis() / 1000L);
        client.setPerceivedTime(unixSec, resolveOrReject(call));
    }

    @PluginMethod
    public void setAuthResult(PluginCall call) {
        Integer result = call.getInt("result");
        // Only 1 and 2 are accepted; anything else, or a missing value, is rejected before the
        // client is called.
        if (result == null || (result != 1 && result != 2)) {
            call.reject("result must be 1 (success) or 2 (fail)");
            return;
        }
        // failReason defaults to 0 when absent.
        int failReason = call.getInt("failReason", 0);
        client.setAuthResult(result, failReason, resolveOrReject(call));
    }

    @PluginMethod
    public void confirmTimeout(PluginCall call) {
        long unixSec = call.getData().optLong("unixSec", System.currentTimeMillis() / 1000L);
        client.confirmTimeout(unixSec, resolveOrReject(call));
    }

    @PluginMethod
    public void setAuthConfig(PluginCall call) {
        Integer timeoutSec = call.getInt("timeoutSec");
        Integer maxProb = call.getInt("maxProbBp");
        Integer triggerSteps = call.getInt("triggerSteps");
        Integer segSteps = call.getInt("segmentStepsThreshold");
        // All four settings are required together; getInt yields null for any that is absent, and
        // the call is rejected without touching the client.
        if (timeoutSec == null || maxProb == null || triggerSteps == null || segSteps == null) {
            call.reject("timeoutSec/maxProbBp/triggerSteps/segmentStepsThreshold are required");
            return;
        }
        client.setAuthConfig(timeoutSec, maxProb, triggerSteps, segSteps, resolveOrReject(call));
    }

    @PluginMethod
    public void createAuthRecord(PluginCall call) {
        // The record object is passed to the client as is, with no field checks here.
        JSObject record = call.getObject("record");
        client.createAuthRecord(record, resolveOrReject(call));
    }

    // Accepts a number, truncated by longValue (1.9 gives 1), or a numeric string that is trimmed
    // first (" 42 " gives 42); a missing key, JSON null, bad string or other type gives null. Also
    // used for the second-based keys.
    private static Long optUtcMin(PluginCall call, String key) {
        if (!call.hasOption(key) || call.getData().isNull(key)) {
            return null;
        }
        Object v = call.getData().opt(key);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof String) {
            try {
                return Long.parseLong(((String) v).trim());
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    /** Returns {fromSec, toSec}. Prefer fromUnixSec/toUnixSec; else fromUtcMin/toUtcMin. */
    private static Long[] optAuthTimeRange(PluginCall call) {
        Long fromSec = optUtcMin(call, "fromUnixSec");
        Long toSec = optUtcMin(call, "toUnixSec");
        // Seconds keys take precedence even when only one is present; the missing side becomes 0
        // or 0xFFFFFFFF, the largest unsigned 32-bit value, and the minute keys are then ignored.
        if (fromSec != null || toSec != null) {
            return new Long[] {
                fromSec != null ? fromSec : 0L,
                toSec != null ? toSec : 0xFFFFFFFFL
            };
        }
        // Reached only when neither seconds key is set; minute bounds are converted to seconds.
        Long fromMin = optUtcMin(call, "fromUtcMin");
        Long toMin = optUtcMin(call, "toUtcMin");
        if (fromMin != null || toMin != null) {
            long from = (fromMin != null ? fromMin : 0L) * 60L;
            // Adding 59 makes the upper bound cover the whole final minute; fromUtcMin 10 and
            // toUtcMin 20 give {600, 1259}, and a missing toUtcMin gives 0xFFFFFFFF.
            long to = (toMin != null ? toMin * 60L + 59L : 0xFFFFFFFFL);
            return new Long[] { from, to };
        }
        // With no time option at all both bounds stay null rather than being widened.
        return new Long[] { null, null };
    }

    private BandBleClient.ResultCallback resolveOrReject(PluginCall call) {
        return new BandBleClient.ResultCallback() {
            @Override public void onSuccess(JSObject r) {
                // A null or empty result resolves with no payload instead of an empty object.
                if (r != null && r.length() != 0) {
                    call.resolve(r);
                } else {
                    call.resolve();
                }
            }
            @Override public void onError(String msg) { call.reject(msg); }
        };
    }
}

/*
 * Exercises the Lyhring plugin through AppHarness against StandInRing, a ring placed in Bluetooth
 * range whose state each test both sets and reads back. Every call is posted and awaited while
 * simulated time runs, because connecting, scanning and reads finish on timers; ok and rejected
 * split replies into data or error message. Most tests place the ring with ringInRange and connect
 * by its address. They then check both the plugin's replies and what the ring recorded, such as
 * its clock, MTU, config and last history request.
 */
package cc.fss.walking.lyhring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import cc.fss.sport.start.AppHarness;
import cc.fss.sport.start.RecordingShadowWebView;
import cc.fss.sport.start.ShadowServiceWorkerController;
import cc.fss.sport.stub.ring.ShadowRingDevice;
import cc.fss.sport.stub.ring.StandInRing;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Lyhring plugin through the bridge, with the stand-in ring in range. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceWorkerController.class, RecordingShadowWebView.class, ShadowRingDevice.class})
public class LyhringPluginTest {
    // The ring's address, used both to place it and to connect.
    static final String ADDR = StandInRing.DEFAULT_ADDRESS;

    /** Waits for the reply, letting simulated time run in 50 ms steps (connect and scan wait on timers). */
    static JSONObject await(AppHarness h, String callbackId) throws Exception {
        // Up to 600 tries, each after 2 ms of real time and 50 ms of simulated time: about 30 s
        // simulated before giving up.
        for (int i = 0; i < 600; i++) {
            try {
                return h.awaitReply(callbackId, 0);
            } catch (AssertionError notYet) {
                Thread.sleep(2);
                h.advance(50);
            }
        }
        throw new AssertionError("no reply for " + callbackId);
    }

    static JSONObject ok(AppHarness h, String method, String options) throws Exception {
        JSONObject r = await(h, h.post("Lyhring", method, options));
        assertTrue(r.toString(), r.getBoolean("success"));
        // Returns the data, or an empty object, so a reply without data still chains.
        return r.has("data") ? r.getJSONObject("data") : new JSONObject();
    }

    static String rejected(AppHarness h, String method, String options) throws Exception {
        JSONObject r = await(h, h.post("Lyhring", method, options));
        assertFalse(r.toString(), r.getBoolean("success"));
        // The rejection message, which is the string the tests compare.
        return r.getJSONObject("error").getString("message");
    }

    // Turns Bluetooth on before placing the ring; with it off, startScan and connect are refused.
    static StandInRing ringInRange() {
        StandInRing.setBluetooth(true);
        return StandInRing.place(ADDR, "lyh_2030");
    }

    static void connect(AppHarness h, String extra) throws Exception {
        // extra is spliced after deviceId inside the braces, so it must begin with a comma, as in
        // ,"autoSyncTime":false.
        JSONObject state = ok(h, "connect", "{\"deviceId\":\"" + ADDR + "\"" + extra + "}");
        assertTrue(state.getBoolean("connected"));
    }

    static List<String> statuses(List<JSONObject> events) {
        List<String> out = new ArrayList<>();
        // Flattens each event to its status, plus /reason when a reason is present, for example
        // disconnected/user.
        for (JSONObject e : events) out.add(e.optString("status") + (e.has("reason") ? "/" + e.optString("reason") : ""));
        return out;
    }

    @Test
    public void permissionsAreCheckedAndRequested() throws Exception {
        try (AppHarness h = AppHarness.launch()) {
            // Both permissions read prompt before any request, and granted once the single request
            // is answered yes.
            JSONObject before = ok(h, "checkPermissions", "{}");
            assertEquals("prompt", before.getString("bluetooth"));
            assertEquals("prompt", before.getString("location"));
            String id = h.post("Lyhring", "requestPermissions", "{}");
            h.answerPermissionRequest(true);
            JSONObject after = await(h, id).getJSONObject("data");
            assertEquals("granted", after.getString("bluetooth"));
            assertEquals("granted", after.getString("location"));
        }
    }

    @Test
    public void scanFindsTheRingOnlyAndStopsOnTimeout() throws Exception {
        try (AppHarness h = AppHarness.launch()) {
            // With Bluetooth off, scanning and connecting are refused with the same message.
            StandInRing.setBluetooth(false);
            assertFalse(ok(h, "isEnabled", "{}").getBoolean("enabled"));
            assertEquals("Bluetooth is disabled", rejected(h, "startScan", "{}"));
            assertEquals("Bluetooth is disabled", rejected(h, "connect", "{\"deviceId\":\"" + ADDR + "\"}"));

            StandInRing ring = ringInRange();
            // A second device in range that the scan must not report.
            StandInRing.placeOther("AA:BB:CC:00:11:22", "Mi Band 8");
            assertTrue(ok(h, "isEnabled", "{}").getBoolean("enabled"));
            List<JSONObject> found = h.listen("Lyhring", "deviceFound");
            List<JSONObject> stopped = h.listen("Lyhring", "scanStopped");
            ok(h, "startScan", "{\"timeoutMs\":3000}");
            h.advance(1000);
            // After 1 s of a 3000 ms scan only the ring has been found, unbonded, and the scan
            // still runs. 2.5 s later, past the timeout, it stops with reason timeout.
            assertEquals(1, found.size());
            assertEquals(ADDR, found.get(0).getString("deviceId"));
            assertEquals("lyh_2030", found.get(0).getString("name"));
            assertFalse(found.get(0).getBoolean("bonded"));
            assertTrue(stopped.isEmpty());
            h.advance(2500);
            assertEquals("timeout", stopped.get(0).getString("reason"));

            // This scan is ended by stopScan, so its event carries reason stopped.
            ok(h, "startScan", "{\"timeoutMs\":0}");
            ok(h, "stopScan", "{}");
            assertEquals("stopped", stopped.get(1).getString("reason"));

            assertEquals(0, ok(h, "getBondedDevices", "{}").getJSONArray("devices").length());
            // Bonding the ring makes it the one bonded device listed.
            ring.setBonded();
            JSONArray bonded = ok(h, "getBondedDevices", "{}").getJSONArray("devices");
            assertEquals(1, bonded.length());
            assertEquals(ADDR, bonded.getJSONObject(0).getString("deviceId"));
            assertTrue(bonded.getJSONObject(0).getBoolean("bonded"));
        }
    }

    @Test
    public void connectBondsSetsMtuSyncsTimeAndDisconnects() throws Exception {
        try (AppHarness h = AppHarness.launch()) {
            StandInRing ring = ringInRange();
            // deviceId is required.
            assertEquals("deviceId is required", rejected(h, "connect", "{}"));
            List<JSONObject> changes = h.listen("Lyhring", "connectionChanged");
            // Seconds before connecting: the lower bound for the clock that connect writes to the
            // ring.
            long before = System.currentTimeMillis() / 1000L;
            connect(h, "");
            // Connect emits connecting and then connected. It leaves the ring bonded, with MTU 185
            // and a valid clock at or after before, so time is synced by default.
            assertEquals(List.of("connecting", "connected"), statuses(changes));
            JSONObject seen = ring.state();
            assertTrue(seen.getBoolean("connected"));
            assertTrue(seen.getBoolean("bonded"));
            assertEquals(185, seen.getInt("mtu"));
            assertTrue(seen.getJSONObject("clock").getBoolean("valid"));
            assertTrue(seen.getJSONObject("clock").getLong("unixSec") >= before);
            JSONObject state = ok(h, "getConnectionState", "{}");
            assertEquals("connected", state.getString("status"));
            assertEquals(ADDR, state.getString("deviceId"));

            // After disconnect and 500 ms, the third event is disconnected with reason user, and
            // the ring reports the link down.
            ok(h, "disconnect", "{}");
            h.advance(500);
            assertEquals(List.of("connecting", "connected", "disconnected/user"), statuses(changes));
            assertEquals("disconnected", ok(h, "getConnectionState", "{}").getString("status"));
            assertFalse(ring.state().getBoolean("connected"));
        }
    }

    @Test
    public void syncTimeThenReadTime() throws Exception {
        try (AppHarness h = AppHarness.launch()) {
            StandInRing ring = ringInRange();
            // autoSyncTime false leaves the ring clock unset, so readTime reports it invalid.
            connect(h, ",\"autoSyncTime\":false");
            assertFalse(ok(h, "readTime", "{}").getBoolean("valid"));
            ok(h, "syncTime", "{\"unixSec\":1767225600}");
            assertEquals(1767225600L, ring.state().getJSONObject("clock").getLong("unixSec"));
            // The ring clock runs with simulated time: 5 s after 1767225600 is written, it reads 5
            // to 7 s later. The slack covers time advanced while replies are awaited.
            h.advance(5000);
            JSONObject time = ok(h, "readTime", "{}");
            assertTrue(time.getBoolean("valid"));
            long t = time.getLong("unixSec");
            assertTrue(String.valueOf(t), t >= 1767225605L && t <= 1767225607L);
        }
    }

    @Test
    public void liveReadingsComeFromTheRing() throws Exception {
        try (AppHarness h = AppHarness.launch()) {
            StandInRing ring = ringInRange();
            // 3_000_000_000 is above the signed 32-bit maximum, so the count must come back intact
            // as a long.
            ring.setSteps(3_000_000_000L);
            ring.setBpm(172);
            // Percent 255 is returned unchanged but flagged invalid, while 64 is valid.
            ring.setBattery(255, 3700);
            connect(h, "");
            assertEquals(3_000_000_000L, ok(h, "readSteps", "{}").getLong("steps"));
            assertEquals(172, ok(h, "readBpm", "{}").getInt("bpm"));
            JSONObject batt = ok(h, "readBatt", "{}");
            assertEquals(255, batt.getInt("percent"));
            assertEquals(3700, batt.getInt("mv"));
            assertFalse(batt.getBoolean("valid"));
            ring.setBattery(64, 3880);
            assertTrue(ok(h, "readBatt", "{}").getBoolean("valid"));

            // the ring walks away while a read is under way: the read is answered, not left pending
            String id = h.post("Lyhring", "readSteps", "{}");
            // wait until the plugin thread has queued the read on the main looper, then drop the link
            for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(2);
            ring.setInRange(false);
            assertEquals("Disconnected", await(h, id).getJSONObject("error").getString("message"));
        }
    }

    @Test
    public void historyIsFetchedByPageAndSyncedOverPages() throws Exception {
        try (AppHarness h = AppHarness.launch()) {
            StandInRing ring = ringInRange();
            // Thirty entries: entry i has steps 100 + i and utcMin 29_000_000 + i, as the page at
            // start 24 shows.
            ring.addHistory(30, 29_000_000L, 1, 100);
            connect(h, "");
            // A page from start 24 of 30 holds the remaining 6 entries.
            JSONObject page = ok(h, "fetchHistoryPage", "{\"start\":24}");
            assertEquals(6, page.getInt("count"));
            assertEquals(30, page.getInt("total"));
            assertEquals(24, page.getInt("start"));
            assertEquals(124, page.getJSONArray("entries").getJSONObject(0).getInt("steps"));
            assertEquals(29_000_024L, page.getJSONArray("entries").getJSONObject(0).getLong("utcMin"));

            // syncHistory gathers all 30 entries in order; the last page request the ring saw
            // began at entry 24.
            JSONObject all = ok(h, "syncHistory", "{}");
            JSONArray entries = all.getJSONArray("entries");
            assertEquals(30, entries.length());
            assertEquals(30, all.getInt("total"));
            for (int i = 0; i < 30; i++) assertEquals(100 + i, entries.getJSONObject(i).getInt("steps"));
            assertEquals(24, ring.state().getJSONObject("lastHistReq").getInt("start"));
        }
    }

    @Test
    public void verificationOnTheRing() throws Exception {
        try (AppHarness h = AppHarness.launch()) {
            StandInRing ring = ringInRange();
            ring.setSteps(5000);
            // Four seeded records, the first with segment start time 1_767_000_000.
            ring.addAuthRecords(4, 1_767_000_000L, 600);
            connect(h, "");
            JSONObject auth = ok(h, "readAuthState", "{}");
            // Defaults before any config: draw at 1800 steps and a 70 s timeout.
            assertEquals(1800, auth.getInt("triggerSteps"));
            assertEquals(70, auth.getInt("timeoutSec"));

            // 10001 is one past the 10000 limit. The valid config that follows is stored on the
            // ring field by field.
            assertEquals("maxProbBp must be <= 10000", rejected(h, "setAuthConfig",
                    "{\"timeoutSec\":90,\"maxProbBp\":10001,\"triggerSteps\":1500,\"segmentStepsThreshold\":1700}"));
            ok(h, "setAuthConfig", "{\"timeoutSec\":90,\"maxProbBp\":2500,\"triggerSteps\":1500,\"segmentStepsThreshold\":1700}");
            JSONObject config = ring.state().getJSONObject("config");
            assertEquals(1500, config.getInt("triggerSteps"));
            assertEquals(1700, config.getInt("segmentStepsThreshold"));
            assertEquals(90, config.getInt("timeoutSec"));
            assertEquals(2500, config.getInt("maxProbBp"));

            // An empty createAuthRecord starts a verification. It takes the new 90 s timeout and
            // the ring's 5000 steps as the segment start.
            ok(h, "createAuthRecord", "{}");
            auth = ok(h, "readAuthState", "{}");
            assertTrue(auth.getBoolean("needVerify") && auth.getBoolean("triggered"));
            assertEquals(90, auth.getInt("timeoutSec"));
            assertEquals(5000, auth.getLong("segmentStartStepsTotal"));
            ok(h, "setPerceivedTime", "{\"unixSec\":1767300000}");
            // Only 1 and 2 are accepted as results.
            assertEquals("result must be 1 (success) or 2 (fail)", rejected(h, "setAuthResult", "{\"result\":3}"));
            ok(h, "setAuthResult", "{\"result\":2,\"failReason\":4}");
            ok(h, "confirmTimeout", "{\"unixSec\":1767300100}");
            // After a failed result with reason 4 and a confirmed timeout, the record is completed
            // with a valid result and no longer needs verifying. It keeps both times given.
            auth = ok(h, "readAuthState", "{}");
            assertEquals(1767300000L, auth.getLong("frontendPerceivedTime"));
            assertEquals(2, auth.getInt("result"));
            assertEquals(4, auth.getInt("failReason"));
            assertTrue(auth.getBoolean("completed") && auth.getBoolean("resultValid") && !auth.getBoolean("needVerify"));
            assertTrue(auth.getBoolean("timeoutConfirmed"));
            assertEquals(1767300100L, auth.getLong("timeoutConfirmTime"));

            // An explicit record makes six: the four seeded, the one started above and this one.
            // The page from 3 holds the last three, with this one last.
            ok(h, "createAuthRecord", "{\"record\":{\"result\":1,\"probabilityBp\":420,\"segmentStartTime\":1767400000}}");
            JSONObject page = ok(h, "fetchAuthHistoryPage", "{\"start\":3}");
            assertEquals(3, page.getInt("count"));
            assertEquals(6, page.getInt("total"));
            JSONObject last = page.getJSONArray("records").getJSONObject(2);
            assertEquals(420, last.getInt("probabilityBp"));
            assertEquals(0x26, last.getInt("flags"));

            // The sync returns all six oldest first: index 0 is the first seeded record, and index
            // 4 is the failed one created above.
            JSONArray records = ok(h, "syncAuthHistory", "{}").getJSONArray("records");
            assertEquals(6, records.length());
            assertEquals(1_767_000_000L, records.getJSONObject(0).getLong("segmentStartTime"));
            assertEquals(2, records.getJSONObject(4).getInt("result"));
        }
    }
}

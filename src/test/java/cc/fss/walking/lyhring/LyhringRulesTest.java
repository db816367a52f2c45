/*
 * Checks the ring client's rules end to end. Each test launches the app through AppHarness, puts a
 * StandInRing in range with ringInRange and connects. It then drives the Lyhring plugin with ok or
 * rejected and checks both the reply and what the ring recorded in state(), such as lastHistReq
 * and lastAuthHistReq. The ring's history, auth records, MTU and dropped connects are set before
 * connect so the client meets them from the first exchange. M0 is the first minute of history
 * entries and T0 the first second of auth records.
 */
package cc.fss.walking.lyhring;

import static cc.fss.walking.lyhring.LyhringPluginTest.ADDR;
import static cc.fss.walking.lyhring.LyhringPluginTest.connect;
import static cc.fss.walking.lyhring.LyhringPluginTest.ok;
import static cc.fss.walking.lyhring.LyhringPluginTest.rejected;
import static cc.fss.walking.lyhring.LyhringPluginTest.ringInRange;
import static cc.fss.walking.lyhring.LyhringPluginTest.statuses;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cc.fss.sport.start.AppHarness;
import cc.fss.sport.start.RecordingShadowWebView;
import cc.fss.sport.start.ShadowServiceWorkerController;
import cc.fss.sport.stub.ring.ShadowRingDevice;
import cc.fss.sport.stub.ring.StandInRing;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules the ring client rests on: names, paging, truncation, the auth time range, connect retry. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceWorkerController.class, RecordingShadowWebView.class, ShadowRingDevice.class})
public class LyhringRulesTest {
    // T0 is a whole number of minutes (1_767_000_000 / 60 = 29_450_000), so the minute-to-second
    // conversions in the auth range test come out exact.
    private static final long M0 = 29_000_000L, T0 = 1_767_000_000L;

    @Test
    public void deviceNamesMatch() {
        // A name matches after trimming and ignoring case when it starts with lyh_ or fr8010h_,
        // and the bare prefix lyh_ is enough.
        for (String name : new String[] {"lyh_01", " LYH_A1 ", "lyh_", "FR8010H_AT", "fr8010h_x"}) {
            assertTrue(name, BleUuids.matchesDeviceName(name));
        }
        // A prefix that is not at the start (my lyh_01), one cut short (FR801), null and blank
        // names are all refused; String.valueOf keeps the null case printable as the assertion
        // message.
        for (String name : new String[] {null, "", "   ", "Mi Band 8", "my lyh_01", "FR801"}) {
            assertFalse(String.valueOf(name), BleUuids.matchesDeviceName(name));
        }
    }

    @Test
    public void historySyncStopsAtMaxEntriesAndKeepsToTheWindow() throws Exception {
        try (AppHarness h = AppHarness.launch()) {
            StandInRing ring = ringInRange();
            // The later asserts show the layout: entries at M0, M0+1, ... with 100 + index steps,
            // so entry 49 has 149 and 60 entries end at M0+59.
            ring.addHistory(60, M0, 1, 100);
            connect(h, "");
            // With pageSize 24 and maxEntries 50 the client reads 0-23 and 24-47, then asks only
            // for the 2 that remain, so the last request is start 48, count 2, while total still
            // reports all 60.
            JSONObject capped = ok(h, "syncHistory", "{\"pageSize\":24,\"maxEntries\":50}");
            assertEquals(50, capped.getJSONArray("entries").length());
            assertEquals(149, capped.getJSONArray("entries").getJSONObject(49).getInt("steps"));
            assertEquals(60, capped.getInt("total"));
            JSONObject req = ring.state().getJSONObject("lastHistReq");
            assertEquals(48, req.getInt("start"));
            assertEquals(2, req.getInt("count"));

            // Both bounds are inclusive: M0+10 through M0+39 gives 30 entries.
            JSONArray window = ok(h, "syncHistory", "{\"fromUtcMin\":" + (M0 + 10) + ",\"toUtcMin\":" + (M0 + 39) + "}")
                    .getJSONArray("entries");
            assertEquals(30, window.length());
            assertEquals(M0 + 10, window.getJSONObject(0).getLong("utcMin"));
            assertEquals(M0 + 39, window.getJSONObject(29).getLong("utcMin"));

            // fromUtcMin is sent as a string and still accepted; with no toUtcMin the upper bound
            // sent is 0xFFFFFFFF, and the page holds the 5 entries M0+55 to M0+59.
            JSONObject open = ok(h, "fetchHistoryPage", "{\"fromUtcMin\":\"" + (M0 + 55) + "\"}");
            assertEquals(5, open.getInt("count"));
            req = ring.state().getJSONObject("lastHistReq");
            assertEquals(M0 + 55, req.getLong("from"));
            assertEquals(0xFFFFFFFFL, req.getLong("to"));
        }
    }

    @Test
    public void truncatedPagesAreParsedAsFarAsTheyGo() throws Exception {
        try (AppHarness h = AppHarness.launch()) {
            StandInRing ring = ringInRange();
            ring.setMaxMtu(100); // reads answer at most 99 bytes
            ring.addHistory(30, M0, 1, 100);
            ring.addAuthRecords(4, T0, 600);
            connect(h, "");
            // The MTU negotiated at connect is read back from the ring.
            assertEquals(100, ring.state().getInt("mtu"));
            // One 99-byte read holds 13 history entries but only 1 auth record, and the page keeps
            // what parsed instead of failing.
            assertEquals(13, ok(h, "fetchHistoryPage", "{}").getInt("count"));
            JSONObject authPage = ok(h, "fetchAuthHistoryPage", "{}");
            assertEquals(1, authPage.getInt("count"));
            assertEquals(T0, authPage.getJSONArray("records").getJSONObject(0).getLong("segmentStartTime"));

            // syncHistory keeps requesting until all 30 are in, so the last entry still has 100 +
            // 29 = 129 steps.
            JSONArray entries = ok(h, "syncHistory", "{}").getJSONArray("entries");
            assertEquals(30, entries.length());
            assertEquals(129, entries.getJSONObject(29).getInt("steps"));
            // syncAuthHistory likewise gathers all 4 records; the fourth starts at T0 + 3 × 600 =
            // T0 + 1800.
            JSONArray records = ok(h, "syncAuthHistory", "{}").getJSONArray("records");
            assertEquals(4, records.length());
            assertEquals(T0 + 1800, records.getJSONObject(3).getLong("segmentStartTime"));
        }
    }

    @Test
    public void authHistoryRangeGoesToTheRingInSeconds() throws Exception {
        try (AppHarness h = AppHarness.launch()) {
            StandInRing ring = ringInRange();
            ring.addAuthRecords(6, T0 + 30, 600); // T0+30, T0+630, T0+1230, ...
            connect(h, "");
            // fromMin is T0 + 600 s and toMin is T0 + 1200 s.
            long fromMin = T0 / 60 + 10, toMin = T0 / 60 + 20;
            JSONObject page = ok(h, "fetchAuthHistoryPage", "{\"fromUtcMin\":" + fromMin + ",\"toUtcMin\":" + toMin + "}");
            JSONObject req = ring.state().getJSONObject("lastAuthHistReq");
            // The minute range goes to the ring in seconds: from is fromMin × 60 = T0+600 and to
            // is toMin × 60 + 59 = T0+1259, covering the last minute whole, so records T0+630 and
            // T0+1230 fall inside.
            assertEquals(T0 + 600, req.getLong("from"));
            assertEquals(T0 + 1259, req.getLong("to"));
            assertEquals(2, page.getInt("count"));
            assertEquals(T0 + 1230, page.getJSONArray("records").getJSONObject(1).getLong("segmentStartTime"));

            // fromUnixSec takes precedence over the minute range sent alongside it, and the open
            // upper bound becomes 0xFFFFFFFF; total counts the 4 records T0+1230, +1830, +2430 and
            // +3030.
            page = ok(h, "fetchAuthHistoryPage", "{\"fromUnixSec\":" + (T0 + 1230) + ",\"fromUtcMin\":0,\"toUtcMin\":1}");
            req = ring.state().getJSONObject("lastAuthHistReq");
            assertEquals(T0 + 1230, req.getLong("from"));
            assertEquals(0xFFFFFFFFL, req.getLong("to"));
            assertEquals(4, page.getInt("total"));
        }
    }

    @Test
    public void connectRetriesOnceThenFailsAndTimesOut() throws Exception {
        try (AppHarness h = AppHarness.launch()) {
            StandInRing ring = ringInRange();
            List<JSONObject> changes = h.listen("Lyhring", "connectionChanged");
            // One dropped connect is absorbed by the single retry, seen as connecting/retry before
            // connected.
            ring.dropNextConnects(1);
            connect(h, "");
            assertEquals(List.of("connecting", "connecting/retry", "connected"), statuses(changes));
            ok(h, "disconnect", "{}");

            changes.clear();
            // Two drops use up the retry: the call rejects with status 133 in its message, and the
            // last event is failed with the same reason.
            ring.dropNextConnects(2);
            assertEquals("Disconnected during connect (status 133)",
                    rejected(h, "connect", "{\"deviceId\":\"" + ADDR + "\"}"));
            assertEquals(List.of("connecting", "connecting/retry", "failed/Disconnected during connect (133)"),
                    statuses(changes));

            // Out of range, the 2000 ms timeout runs out and the state stays failed afterwards.
            ring.setInRange(false);
            assertEquals("Connect timeout", rejected(h, "connect", "{\"deviceId\":\"" + ADDR + "\",\"timeoutMs\":2000}"));
            assertEquals("failed", ok(h, "getConnectionState", "{}").getString("status"));

            // a connect still pending when the user disconnects is answered, and the next one goes ahead
            String pending = h.post("Lyhring", "connect", "{\"deviceId\":\"" + ADDR + "\",\"timeoutMs\":60000}");
            // disconnect answers the pending connect with an error instead of leaving it open.
            ok(h, "disconnect", "{}");
            assertEquals("Disconnected by user", LyhringPluginTest.await(h, pending).getJSONObject("error").getString("message"));
            ring.setInRange(true);
            connect(h, "");
        }
    }
}

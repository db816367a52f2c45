/*
 * Runs the memory-leak path end to end through the launched app. A local gateway serves a mem_leak
 * rule with a 1024 KB VM-size threshold, and the app is stepped into leaking a destroyed activity
 * and 150 large arrays. The test waits for the monitor to open a session, then advances time and
 * runs the queued jobs. It expects one java_leak and one java_alloc report, both carrying the user
 * id, custom key and sample rate set over the Emas bridge. Large objects must go only to
 * java_alloc, capped at 100, and the session and pending files must be deleted afterwards.
 */
package com.aliyun.emas.apm.mem.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cc.fss.sport.start.AppHarness;
import cc.fss.sport.start.MemHost;
import cc.fss.sport.start.RecordingShadowWebView;
import cc.fss.sport.start.ShadowServiceWorkerController;
import cc.fss.sport.stub.gateway.GatewayServer;
import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Memory leaks: a served mem_leak rule whose threshold the run crosses, through the app as it is started. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceWorkerController.class, RecordingShadowWebView.class,
        MemHost.ShadowJobWork.class, MemHost.ShadowHeapDump.class})
public class MemLeakPipelineTest {

    // The arrays are 120000 bytes each, above the largeObjectThreshold of 100000, so they qualify
    // as large objects.
    static final String RULES = "{\"rules\":[{\"eventCode\":\"crash\",\"enable\":true},"
            + "{\"eventCode\":\"mem_leak\",\"enable\":true,\"sampleRate\":1.0,"
            + "\"vmSizeThresholdKb\":1024,\"largeObjectThreshold\":100000}]}";

    @Test
    public void vmSizeTriggerDumpsAnalysesAndSendsLeakAndLargeObjectReports() throws Exception {
        // Takes and discards any work queued by earlier tests in the shared sandbox, so only this
        // run's jobs remain.
        MemHost.takeWork();
        // a fresh process for the monitor singleton and the plugin's start flag (the sandbox is shared)
        JavaMemMonitor monitor = JavaMemMonitor.getInstance();
        ((AtomicBoolean) ReflectionHelpers.getField(monitor, "running")).set(false);
        // Resetting dumped and sessionId along with running lets the singleton track and dump
        // again as if newly started.
        monitor.dumped = false;
        monitor.sessionId = null;
        GatewayServer gw = GatewayServer.start("335581234", "sport-demo-app-secret");
        gw.setRules(new JSONObject(RULES));
        try (AppHarness h = AppHarness.launch()) {
            // the app leaks a destroyed activity and 150 large arrays, each on its own path
            h.step(new JSONObject("{\"host\":\"memLeak\",\"arrays\":150,\"bytes\":120000}"));
            assertTrue(h.call("Emas", "setUserId", "{\"userId\":\"u-1001\"}").getBoolean("success"));
            assertTrue(h.call("Emas", "setCustomKey", "{\"key\":\"plan\",\"value\":\"gold\"}").getBoolean("success"));
            // Polls for up to 20 seconds of real time, pumping the app every 20 ms, until the
            // monitor has set a session id.
            long end = System.currentTimeMillis() + 20_000;
            while (monitor.sessionId == null && System.currentTimeMillis() < end) {
                h.pump();
                Thread.sleep(20);
            }
            // Moves the simulated clock on, then runs queued jobs so the heap dump, its analysis
            // and the send can complete.
            h.advance(6000);
            MemHost.runJobs(h, 240_000);

            JSONObject leak = gw.awaitReport("java_leak", 30_000);
            JSONObject alloc = gw.awaitReport("java_alloc", 30_000);
            assertNotNull(leak);
            assertNotNull(alloc);
            // Both reports must carry the user and custom attribute set earlier, and the rule's
            // sample rate of 1.0.
            for (JSONObject report : new JSONObject[] {leak, alloc}) {
                JSONObject payload = report.getJSONObject("payload");
                assertEquals("u-1001", payload.getJSONObject("user").getString("id"));
                assertTrue(payload.getJSONArray("customAttributes").toString()
                        .contains("{\"key\":\"plan\",\"value\":\"gold\"}"));
                assertEquals(1.0, report.getDouble("sampleRate"), 0);
            }
            // routing: large objects only in java_alloc, capped at 100; the activity in java_leak
            JSONArray allocs = alloc.getJSONObject("payload").getJSONArray("entries");
            // 150 arrays were leaked but exactly 100 entries are expected, so the large-object
            // list is capped.
            assertEquals(100, allocs.length());
            for (int i = 0; i < allocs.length(); i++) {
                assertTrue(allocs.getJSONObject(i).getString("leakingReason").contains("Large object used"));
            }
            JSONArray leaks = leak.getJSONObject("payload").getJSONArray("entries");
            boolean activity = false;
            // No java_leak entry may be a large object, and at least one must name
            // android.app.Activity.
            for (int i = 0; i < leaks.length(); i++) {
                assertFalse(leaks.getJSONObject(i).getString("leakingReason").contains("Large object used"));
                activity |= "android.app.Activity".equals(leaks.getJSONObject(i).getString("className"));
            }
            assertTrue(activity);
            // sent reports and the analysed session are deleted
            MemFileStore store = new MemFileStore(h.app());
            // Both directories must be empty or absent; count treats a null listing as zero.
            assertEquals(0, count(store.pendingDir()));
            assertEquals(0, count(store.javaLeakDir()));
        } finally {
            gw.stop();
        }
    }

    private static int count(File dir) {
        // File.list returns null when the path is not a directory, for example after it has been
        // deleted.
        String[] names = dir.list();
        return names == null ? 0 : names.length;
    }
}

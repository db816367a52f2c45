/*
 * Checks crash reporting end to end: the Emas plugin's crashLog and crashRecordError, main-thread
 * lag and ANR support, with reports read back from a GatewayServer. launchServing starts the
 * gateway with the app's configured keys and installs sampling rules, crash always on plus one
 * optional rule. Only then does it launch the app, and stopGateway shuts the gateway down after
 * each test. Reports come in asynchronously, so tests wait for them with awaitReport and a 20
 * second limit.
 */
package com.aliyun.emas.apm.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import cc.fss.sport.start.AppHarness;
import cc.fss.sport.start.RecordingShadowWebView;
import cc.fss.sport.start.ShadowServiceWorkerController;
import cc.fss.sport.stub.gateway.GatewayServer;

import com.aliyun.emas.apm.ApmContext;
import com.aliyun.emas.apm.ApmSession;
import com.aliyun.emas.apm.crash.anr.CrashAnalysisAnrComponentImpl;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Crash log, recorded errors, lag and ANR through the plugin, the app's own start and the stand-in gateway. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceWorkerController.class, RecordingShadowWebView.class})
public class CrashAnalysisTest {
    // The plugin's reply text when APM has not started, compared verbatim.
    private static final String NOT_STARTED = "APM 尚未初始化，请确保用户已同意隐私协议";
    // Set by launchServing, and null if it never got that far, which stopGateway checks for.
    private GatewayServer gw;

    @After
    public void stopGateway() {
        if (gw != null) {
            gw.stop();
        }
    }

    private AppHarness launchServing(String extraRule) throws Exception {
        JSONObject keys = new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/assets/capacitor.config.json")), "UTF-8"))
                .getJSONObject("plugins").getJSONObject("Emas").getJSONObject("android");
        gw = GatewayServer.start(keys.getString("appKey"), keys.getString("appSecret"));
        // sampleRate 1.0 keeps every crash event, and extraRule adds one more rule, such as the
        // lag rule below.
        JSONArray rules = new JSONArray().put(new JSONObject("{\"eventCode\":\"crash\",\"enable\":true,\"sampleRate\":1.0}"));
        if (extraRule != null) {
            rules.put(new JSONObject(extraRule));
        }
        // Rules are installed before launch, so they are in place from the app's start.
        gw.setRules(new JSONObject().put("rules", rules));
        return AppHarness.launch();
    }

    private static String error(JSONObject reply) throws Exception {
        return reply.getJSONObject("error").getString("message");
    }

    // True only when the bridge call and the plugin's own data both report success.
    private static boolean success(JSONObject reply) throws Exception {
        return reply.getBoolean("success") && reply.getJSONObject("data").getBoolean("success");
    }

    @Test
    public void crashLogAndRecordedErrorSendOneReport() throws Exception {
        // Without consent both crash calls reject with NOT_STARTED.
        try (AppHarness h = AppHarness.launchWithoutConsent()) {
            assertEquals(NOT_STARTED, error(h.call("Emas", "crashLog", "{\"message\":\"x\"}")));
            assertEquals(NOT_STARTED, error(h.call("Emas", "crashRecordError", "{\"domain\":\"d\",\"code\":1}")));
        }
        try (AppHarness h = launchServing(null)) {
            // breadcrumbs are bounded: of 71 the oldest 7 are dropped
            for (int i = 0; i < 70; i++) {
                ApmCrashAnalysis.getInstance().log("old-" + i);
            }
            // The plugin's crashLog is breadcrumb 71, so the kept MAX_LOG_ENTRIES (71 - 7 = 64)
            // run from old-7 to tapped start.
            assertTrue(success(h.call("Emas", "crashLog", "{\"message\":\"tapped start\"}")));
            assertTrue(success(h.call("Emas", "setCustomKey", "{\"key\":\"plan\",\"value\":\"gold\"}")));
            assertTrue(success(h.call("Emas", "setUserId", "{\"userId\":\"u-7\"}")));
            // A call without code is rejected by name; only the full call below produces a report.
            assertEquals("缺少必需参数: code", error(h.call("Emas", "crashRecordError", "{\"domain\":\"timeout\"}")));
            assertTrue(success(h.call("Emas", "crashRecordError",
                    "{\"domain\":\"timeout\",\"code\":504,\"userInfo\":{\"page\":\"run\"}}")));

            JSONObject report = gw.awaitReport("exception", 20_000);
            assertNotNull(report);
            JSONObject payload = report.getJSONObject("payload");
            // The message is the domain, the code in parentheses and the userInfo JSON.
            assertEquals("timeout (504) {\"page\":\"run\"}", payload.getJSONObject("exception").getString("message"));
            assertTrue(payload.getJSONObject("exception").getString("stack").contains("RuntimeException"));
            // The report carries the custom key and user id set before it.
            assertTrue(payload.getJSONArray("customKeys").toString().contains("{\"key\":\"plan\",\"value\":\"gold\"}"));
            assertEquals("u-7", payload.getJSONObject("user").getString("id"));
            JSONArray logs = payload.getJSONArray("logs");
            assertEquals(ApmCrashAnalysis.MAX_LOG_ENTRIES, logs.length());
            assertEquals("old-7", logs.getJSONObject(0).getString("message"));
            assertEquals("tapped start", logs.getJSONObject(logs.length() - 1).getString("message"));
            // Exactly one exception report: breadcrumbs and the rejected call send nothing of
            // their own.
            int exceptions = 0;
            for (JSONObject r : gw.reports()) {
                exceptions += "exception".equals(r.getString("eventId")) ? 1 : 0;
            }
            assertEquals(1, exceptions);
        }
    }

    @Test
    public void mainThreadMessagePastThresholdIsReportedWithStacks() throws Exception {
        // The lag rule's threshold is 1000 ms; the first message blocks 300 ms, under it, and the
        // second 1500 ms.
        try (AppHarness h = launchServing("{\"eventCode\":\"lag\",\"enable\":true,\"sampleRate\":1.0,\"threshold\":1000}")) {
            h.step(new JSONObject("{\"host\":\"mainMessage\",\"blockMs\":300}"));
            h.step(new JSONObject("{\"host\":\"mainMessage\",\"blockMs\":1500}"));

            JSONObject report = gw.awaitReport("lag", 20_000);
            assertNotNull(report);
            JSONObject payload = report.getJSONObject("payload");
            // the first lag reported is the long message: the short one was not
            assertTrue(payload.getLong("cost") >= 1500);
            // The rule's threshold is echoed in the payload.
            assertEquals(1000, payload.getLong("threshold"));
            JSONArray stacks = payload.getJSONArray("stacks");
            // every sample of one message shares the outermost frame: one tree, counting all samples
            assertEquals(1, stacks.length());
            // At least two samples fell inside the 1500 ms message.
            assertTrue(stacks.getJSONObject(0).getInt("count") >= 2);
            // The frame of the blocking work appears in the tree.
            assertTrue(stacks.toString().contains("CrashHost.busy"));
        }
    }

    @Test
    public void anrSupportBySdkAndPageSizeAndSessionWithoutNativeLibrary() throws Exception {
        try (AppHarness h = launchServing(null)) {
            CrashAnalysisAnrComponentImpl anr = CrashAnalysisAnrComponentImpl.instance;
            // The session check applies only where ANR detection is supported on the current SDK.
            if (anr.isAnrDetectedSupported()) {
                // the crash core prepared this process's session at start
                assertEquals(ApmContext.getInstance().get(ApmSession.class).getSessionId(), anr.sessionId);
            }
            // The real SDK_INT is kept and restored in finally, so a failed assertion can't leave
            // a forced value behind.
            int sdk = Build.VERSION.SDK_INT;
            try {
                ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 36);
                // Support depends on SDK_INT: 36 is refused, 34 accepted.
                assertTrue(!anr.isAnrDetectedSupported());
                ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 34);
                assertTrue(anr.isAnrDetectedSupported());

                // prepareAnrSession sets sessionId and creates the session directory; with no
                // native library it logs that native init failed for that session.
                anr.prepareAnrSession("anr-session-1");
                assertEquals("anr-session-1", anr.sessionId);
                assertTrue(new File(h.app().getFilesDir(), ".apm-crash/sessions/anr-session-1").isDirectory());
                boolean initFailedLogged = false;
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ApmCrashAnalysis")) {
                    // Using |= means one matching log line is enough.
                    initFailedLogged |= item.msg.contains("native anr initialize failed") && item.msg.contains("anr-session-1");
                }
                assertTrue(initFailedLogged);
            } finally {
                ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            }
        }
    }
}

/*
 * Drives the Emas plugin through AppHarness and checks what reaches the APM library behind it. It
 * covers startup with and without privacy consent, where the keys come from, user identity, custom
 * keys and logger level, the tlog remote-log file, lifecycle callbacks, the user agent and the
 * rollout store. Before each test the Emas android keys are read from capacitor.config.json and a
 * GatewayServer is started with them; it is stopped after. UserInfo, ApmContext,
 * AppLifecycleSubject and Emas's static apmStarted outlive a single launch, so tests reset or undo
 * what they touch.
 */
package com.aliyun.emas.apm.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import cc.fss.capacitor.emas.Emas;
import cc.fss.capacitor.emas.EmasNativeLog;
import cc.fss.sport.MainApplication;
import cc.fss.sport.start.AppHarness;
import cc.fss.sport.start.RecordingShadowWebView;
import cc.fss.sport.start.ShadowServiceWorkerController;
import cc.fss.sport.stub.gateway.GatewayServer;

import com.aliyun.emas.apm.ApmContext;
import com.aliyun.emas.apm.UserInfo;
import com.aliyun.emas.apm.crash.RolloutAssignment;
import com.aliyun.emas.apm.crash.RolloutAssignmentStore;
import com.aliyun.emas.apm.lifecycle.AppLifecycleSubject;
import com.aliyun.emas.apm.lifecycle.LifecycleObserver;
import com.aliyun.emas.apm.logger.Logger;
import com.aliyun.emas.apm.mem.monitor.ApmMemMonitor;
import com.aliyun.emas.apm.mem.monitor.CustomKeyStore;
import com.aliyun.emas.apm.mem.monitor.JavaMemMonitor;
import com.aliyun.emas.apm.platforminfo.UserAgentPublisher;
import com.aliyun.emas.apm.remote.log.ApmRemoteLog;
import com.aliyun.emas.apm.user.UserProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * APM start, identity and keys, remote log, memory-analysis readiness, lifecycle, library versions and
 * rollouts through the Emas plugin and the library's own start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceWorkerController.class, RecordingShadowWebView.class})
public class ApmCoreTest {
    // The plugin's reply text when APM has not started, compared verbatim.
    private static final String NOT_STARTED = "APM 尚未初始化，请确保用户已同意隐私协议";
    // The Emas android block of capacitor.config.json, read fresh for each test.
    private JSONObject keys;
    private GatewayServer gw;

    @Before
    public void setUp() throws Exception {
        // UserInfo is a singleton, so a nick set by an earlier test would otherwise show up in
        // this test's tlog lines.
        UserInfo.INSTANCE.setUserNick(null);
        keys = new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/assets/capacitor.config.json")),
                StandardCharsets.UTF_8)).getJSONObject("plugins").getJSONObject("Emas").getJSONObject("android");
        // The gateway takes the same appKey and appSecret the app reads from config.
        gw = GatewayServer.start(keys.getString("appKey"), keys.getString("appSecret"));
    }

    @After
    public void tearDown() {
        gw.stop();
    }

    // Fails on an unsuccessful reply, printing it, and otherwise returns its data object.
    private static JSONObject data(JSONObject reply) throws Exception {
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("data");
    }

    /** The remote-log file's lines of the given modules, split into time, level, module, tag, nick, message. */
    private static List<String[]> tlog(AppHarness h, String... modules) throws Exception {
        List<String[]> lines = new ArrayList<>();
        // The file is tlog/tlog.log under the app's files directory.
        File file = new File(h.app().getFilesDir(), "tlog/tlog.log");
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            // The -1 limit keeps trailing empty fields, so a line with an empty message still has
            // index 5.
            String[] fields = line.split("\t", -1);
            // Field 2 is the module; lines of other modules are skipped.
            if (Arrays.asList(modules).contains(fields[2])) {
                lines.add(fields);
            }
        }
        return lines;
    }

    @Test
    public void startsOnLoadWithConsentAndInitializesWithKeysOrConfig() throws Exception {
        try (AppHarness h = AppHarness.launch()) {
            // Launch gives consent, so the plugin has started APM on load before any initialize
            // call.
            assertTrue(data(h.call("Emas", "getStatus", "{}")).getBoolean("initialized"));
            ApmContext context = ApmContext.getInstance();
            assertEquals(keys.getString("appKey"), context.getOptions().getAppKey());
            // every product listed by Emas is built: memory monitor and remote log are eager
            assertNotNull(context.get(ApmMemMonitor.class));
            assertNotNull(context.get(ApmRemoteLog.class));

            // Clearing the static apmStarted flag lets initialize start APM again in this process.
            ReflectionHelpers.setStaticField(Emas.class, "apmStarted", false);
            // All three keys are given, so they replace the config ones, as appKey and
            // appRsaSecret show.
            JSONObject explicit = data(h.call("Emas", "initialize",
                    "{\"appKey\":\"k-2\",\"appSecret\":\"s-2\",\"appRsaSecret\":\"r-2\"}"));
            assertTrue(explicit.getBoolean("success"));
            assertEquals("k-2", ApmContext.getInstance().getOptions().getAppKey());
            assertEquals("r-2", ApmContext.getInstance().getOptions().getAppRsaSecret());

            ReflectionHelpers.setStaticField(Emas.class, "apmStarted", false);
            // one explicit key missing: the whole set comes from capacitor.config.json
            assertTrue(data(h.call("Emas", "initialize", "{\"appKey\":\"k-3\"}")).getBoolean("success"));
            assertEquals(keys.getString("appKey"), ApmContext.getInstance().getOptions().getAppKey());

            ReflectionHelpers.setStaticField(Emas.class, "apmStarted", false);
            // an empty explicit key counts as missing: config again
            JSONObject noKey = data(h.call("Emas", "initialize",
                    "{\"appKey\":\"\",\"appSecret\":\"s\",\"appRsaSecret\":\"r\"}"));
            assertTrue(noKey.getBoolean("success"));
            assertEquals(keys.getString("appKey"), ApmContext.getInstance().getOptions().getAppKey());
        }
    }

    @Test
    public void withoutConsentNothingStartsAndEveryApmCallRejects() throws Exception {
        try (AppHarness h = AppHarness.launchWithoutConsent()) {
            // MainActivity reached without consent leaves push alone too
            assertFalse((Boolean) ReflectionHelpers.getStaticField(MainApplication.class, "pushInitialized"));
            assertFalse(data(h.call("Emas", "getStatus", "{}")).getBoolean("initialized"));
            // initialize itself is refused with the consent message, while the calls below get
            // NOT_STARTED.
            JSONObject init = h.call("Emas", "initialize", "{}");
            assertFalse(init.getBoolean("success"));
            assertEquals("用户尚未同意隐私协议", init.getJSONObject("error").getString("message"));
            // Each of the six calls carries valid arguments, so the rejection comes only from APM
            // not having started.
            String[][] calls = {
                    {"setUserId", "{\"userId\":\"u\"}"}, {"setUserNick", "{\"userNick\":\"n\"}"},
                    {"setCustomKey", "{\"key\":\"k\",\"value\":\"v\"}"}, {"setLoggerLevel", "{\"level\":\"debug\"}"},
                    {"remoteLog", "{\"moduleName\":\"m\",\"level\":\"info\",\"message\":\"x\"}"},
                    {"triggerMemoryAnalysis", "{}"}};
            for (String[] call : calls) {
                JSONObject reply = h.call("Emas", call[0], call[1]);
                assertFalse(call[0], reply.getBoolean("success"));
                // call[0] names the failing call in the assertion message.
                assertEquals(call[0], NOT_STARTED, reply.getJSONObject("error").getString("message"));
            }
        }
    }

    @Test
    public void identityKeysAndLoggerLevelReachTheComponents() throws Exception {
        try (AppHarness h = AppHarness.launch()) {
            assertTrue(data(h.call("Emas", "setUserId", "{\"userId\":\"u-1001\"}")).getBoolean("success"));
            // The plugin's setters land in the UserProvider component held by ApmContext.
            assertEquals("u-1001", ApmContext.getInstance().get(UserProvider.class).getUserId());

            assertTrue(data(h.call("Emas", "setUserNick", "{\"userNick\":\"runner\"}")).getBoolean("success"));
            assertEquals("runner", ApmContext.getInstance().get(UserProvider.class).getUserNick());
            // A remote log line carries the current nick in field 4.
            data(h.call("Emas", "remoteLog", "{\"moduleName\":\"run\",\"level\":\"info\",\"message\":\"hi\"}"));
            assertEquals("runner", tlog(h, "run").get(0)[4]);

            assertTrue(data(h.call("Emas", "setCustomKey", "{\"key\":\"plan\",\"value\":\"5k\"}")).getBoolean("success"));
            // A missing value is rejected with the missing parameter's name in the message.
            assertEquals("缺少必需参数: value",
                    h.call("Emas", "setCustomKey", "{\"key\":\"plan\"}").getJSONObject("error").getString("message"));
            // CustomKeyStore is a singleton; the stored pair appears in its JSON as key and value.
            assertTrue(CustomKeyStore.INSTANCE.toJson().toString().contains("{\"key\":\"plan\",\"value\":\"5k\"}"));

            // The memory monitor's logger serves as a probe for the level the plugin sets.
            Logger memLog = JavaMemMonitor.getInstance().getLogger();
            assertTrue(data(h.call("Emas", "setLoggerLevel", "{\"level\":\"error\"}")).getBoolean("success"));
            // At level error the warning below is dropped and the error kept; after switching to
            // debug, debug lines pass too.
            memLog.w("probe-warn");
            memLog.e("probe-error");
            assertTrue(data(h.call("Emas", "setLoggerLevel", "{\"level\":\"debug\"}")).getBoolean("success"));
            memLog.d("probe-debug");
            // ShadowLog collects what went to android.util.Log under the Apm-MemMonitor tag.
            String logged = ShadowLog.getLogsForTag("Apm-MemMonitor").toString();
            assertFalse(logged.contains("probe-warn"));
            assertTrue(logged.contains("probe-error"));
            assertTrue(logged.contains("probe-debug"));

            // triggerMemoryAnalysis answers success with a fixed message.
            JSONObject memory = data(h.call("Emas", "triggerMemoryAnalysis", "{}"));
            assertTrue(memory.getBoolean("success"));
            assertEquals("内存分析已触发", memory.getString("message"));
        }
    }

    @Test
    public void remoteLogAndNativeLogReachTLogRedactedAndCapped() throws Exception {
        try (AppHarness h = AppHarness.launch()) {
            // The secrets come first, then padding to at least 2100 characters, so the
            // 2000-character cap has to cut the text.
            StringBuilder longText = new StringBuilder("login token=abc password:p1 Bearer xyz ");
            while (longText.length() < 2100) {
                longText.append('a');
            }
            data(h.call("Emas", "remoteLog", new JSONObject().put("moduleName", "run").put("level", "warning")
                    .put("message", longText.toString()).toString()));
            // EmasNativeLog's error and event go through the same redaction as remoteLog.
            EmasNativeLog.error("Ble", "connect failed secret=s1", new IllegalStateException("gatt 133"));
            EmasNativeLog.event("Run", "started");
            // info stays local: had it reached tlog there would be four lines, not three.
            EmasNativeLog.info("Run", "local only");

            // Only the run, Ble and Run modules are read, so other lines in the file don't count.
            List<String[]> lines = tlog(h, "run", "Ble", "Run");
            assertEquals(3, lines.size());
            String[] warn = lines.get(0);
            // Level warning is written as W, and the tag for plugin calls is Native.
            assertEquals("W", warn[1]);
            assertEquals("run", warn[2]);
            assertEquals("Native", warn[3]);
            // token=abc and password:p1 lose separator and value to [REDACTED], Bearer keeps its
            // space; the text is then cut to 2000 characters plus the 14-character suffix, 2014 in
            // all.
            assertTrue(warn[5].startsWith("login token[REDACTED] password[REDACTED] Bearer [REDACTED] aaa"));
            assertTrue(warn[5].endsWith("...[truncated]"));
            assertEquals(2000 + "...[truncated]".length(), warn[5].length());
            assertEquals("E", lines.get(1)[1]);
            // The exception's message is appended after a pipe, and the native message is redacted
            // too.
            assertEquals("connect failed secret[REDACTED] | gatt 133", lines.get(1)[5]);
            assertEquals("I", lines.get(2)[1]);
            assertEquals("started", lines.get(2)[5]);
        }
    }

    @Test
    public void activityStartAndStopMoveTheAppBetweenForegroundAndBackground() throws Exception {
        List<String> seen = new ArrayList<>();
        // Records the order of the four callbacks it overrides.
        LifecycleObserver observer = new LifecycleObserver() {
            @Override
            public void onActivityStopped(Activity activity) {
                seen.add("stopped");
            }

            @Override
            public void onBackground(Activity activity) {
                seen.add("background");
            }

            @Override
            public void onActivityStarted(Activity activity) {
                seen.add("started");
            }

            @Override
            public void onForeground(Activity activity) {
                seen.add("foreground");
            }
        };
        AppLifecycleSubject subject = AppLifecycleSubject.getInstance();
        try (AppHarness h = AppHarness.launch()) {
            // The app's start already attached the subject to activity lifecycle.
            assertTrue(subject.hasAttachLifecycle());
            subject.addObserver(observer);
            h.mainController().pause().stop();
            h.pump();
            // After stop and pump the app counts as background; restart and resume bring it back
            // to foreground.
            assertTrue(subject.isBackground());
            h.mainController().restart().resume();
            h.pump();
            assertFalse(subject.isBackground());
            h.mainController().pause().stop();
            h.pump();
            // Each stop reports stopped then background, each restart started then foreground.
            assertEquals("[stopped, background, started, foreground, stopped, background]", seen.toString());
            // Runs after the assertion, so its events are not counted, and leaves the activity
            // resumed before the harness closes.
            h.mainController().restart().resume();
        } finally {
            // AppLifecycleSubject is a process-wide singleton, so the observer is removed even if
            // an assertion fails.
            subject.removeObserver(observer);
        }
    }

    @Test
    public void userAgentListsLibraryVersionsAndRolloutStoreKeepsItsMaximum() throws Exception {
        try (AppHarness h = AppHarness.launch()) {
            String userAgent = ApmContext.getInstance().get(UserAgentPublisher.class).getUserAgent();
            for (String library : new String[]{"Apm/2.4.0", "ApmCrashAnalysisAnr/1.0.0", "ApmCrashAnalysisLag/1.0.0",
                    "ApmMemMonitor/1.3.0", "ApmRemoteLog/2.2.0"}) {
                // Padding with spaces makes each name/version match a whole token, so Apm/2.4.0
                // cannot match inside another entry.
                assertTrue(userAgent, (" " + userAgent + " ").contains(" " + library + " "));
            }
            RolloutAssignmentStore store = ApmContext.getInstance().get(RolloutAssignmentStore.class);
            List<RolloutAssignment> assignments = new ArrayList<>();
            // 130 assignments, r0 to r129, two over what the store keeps.
            for (int i = 0; i < 130; i++) {
                assignments.add(new RolloutAssignment("r" + i));
            }
            // setAssignments still returns true when it has to trim.
            assertTrue(store.setAssignments(assignments));
            List<?> ids = store.getAssignmentIds();
            // The first 128 are kept, so index 127 is r127 and r128 and r129 are gone.
            assertEquals(128, ids.size());
            assertEquals("r127", ids.get(127));
        }
    }
}

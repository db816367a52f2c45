/*
 * Follows the settings lifecycle through the launched app against a local gateway. With no cache
 * and no rules served, only the default crash rule exists. Once rules are served, 29 minutes in
 * the background brings no new request, while 30 minutes does, and the fetched rules are applied
 * and written verbatim to com.emas.apm.settings.json. A further Apm start with the server failing
 * again must serve the cached rules at once and keep them after its own request.
 */
package com.aliyun.emas.apm.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cc.fss.sport.start.AppHarness;
import cc.fss.sport.start.RecordingShadowWebView;
import cc.fss.sport.start.ShadowServiceWorkerController;
import cc.fss.sport.stub.gateway.GatewayServer;

import com.aliyun.emas.apm.Apm;
import com.aliyun.emas.apm.ApmContext;
import com.aliyun.emas.apm.ApmOptions;
import com.aliyun.emas.apm.crash.lag.LagRule;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Default, fetched and cached rules, refetch after 30 minutes in the background. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceWorkerController.class, RecordingShadowWebView.class})
public class SettingsTest {
    // ReporterTest shares these, so its gateway accepts the same signature.
    static final String APP_KEY = "335581234";
    static final String APP_SECRET = "sport-demo-app-secret";
    // The sample rate 0.5 and threshold 1500 are the values later read back, first after the fetch
    // and then from the cache.
    private static final String RULES = "{\"rules\":[{\"eventCode\":\"crash\",\"enable\":true,\"sampleRate\":0.5},"
            + "{\"eventCode\":\"lag\",\"enable\":true,\"sampleRate\":1,\"threshold\":1500}]}";

    private GatewayServer gw;

    @Before
    public void setUp() throws Exception {
        gw = GatewayServer.start(APP_KEY, APP_SECRET);
    }

    @After
    public void tearDown() {
        gw.stop();
    }

    @Test
    public void defaultThenFetchedCachedAndReadFirstOnNextStart() throws Exception {
        gw.setRules(null);
        try (AppHarness h = AppHarness.launch()) {
            // The cast gives access to getSettingsTask, whose completion marks the first fetch as
            // finished.
            SettingsController settings = (SettingsController) ApmContext.getInstance().get(SettingProvider.class);
            await(h, () -> settings.getSettingsTask().isComplete());
            // no cache, server fails: only the default crash rule
            assertTrue(settings.getEventRuleSync("crash").isEnable());
            assertNull(settings.getEventRuleSync("lag"));
            File cache = new File(h.app().getFilesDir(), "com.emas.apm.settings.json");
            assertFalse(cache.exists());
            // counts are compared, not fixed: controllers of earlier starts in this sandbox observe the lifecycle too
            int requests = gw.settingsRequests();
            assertTrue(requests >= 1);

            gw.setRules(new JSONObject(RULES));
            // a shorter background does not refetch
            backgroundFor(h, 29 * 60_000L);
            // The real 300 ms pause gives any request time to arrive before the count is compared.
            Thread.sleep(300);
            assertEquals(requests, gw.settingsRequests());
            backgroundFor(h, 30 * 60_000L);
            // The cache is written after the refetch, so a non-empty file means the new rules are
            // stored.
            await(h, () -> cache.length() > 0);
            assertEquals(0.5, settings.getEventRuleSync("crash").getSampleRate(), 0);
            // The lag rule comes back as a LagRule, with threshold 1500 read as milliseconds.
            assertEquals(1500L, ((LagRule) settings.getEventRuleSync("lag")).getThresholdMillis());
            assertEquals(new JSONObject(RULES).toString(),
                    new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8));

            // next start: the cache is read before the (failing) fetch
            gw.setRules(null);
            ApmOptions options = new ApmOptions.Builder().setApplication(h.app()).setAppKey(APP_KEY)
                    .setAppSecret(APP_SECRET).build();
            // preStart and start in the same process put a new provider into ApmContext, which is
            // then read as next.
            Apm.preStart(options);
            int before = gw.settingsRequests();
            assertTrue(Apm.start());
            SettingProvider next = ApmContext.getInstance().get(SettingProvider.class);
            // This is checked right after start, before the new request is awaited, so the LagRule
            // can only come from the cache.
            assertTrue(next.getEventRuleSync("lag") instanceof LagRule);
            await(h, () -> gw.settingsRequests() > before);
            // After this start's request is seen, the extra wait lets it finish; the cached crash
            // rate 0.5 must still hold after the failed fetch.
            Thread.sleep(300);
            assertEquals(0.5, next.getEventRuleSync("crash").getSampleRate(), 0);
        }
    }

    // Steps the app to the background, advances the simulated clock by ms, then returns it to the
    // foreground, so the gap is exactly ms.
    private static void backgroundFor(AppHarness h, long ms) throws Exception {
        h.step(new JSONObject("{\"host\":\"background\"}"));
        h.advance(ms);
        h.step(new JSONObject("{\"host\":\"foreground\"}"));
    }

    // Polls every 20 ms of real time, pumping the app each time, and fails with "timed out" after
    // 15 seconds.
    static void await(AppHarness h, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            h.pump();
            Thread.sleep(20);
        }
    }
}

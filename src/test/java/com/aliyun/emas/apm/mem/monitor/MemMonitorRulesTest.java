/*
 * Unit checks for the memory-leak monitor's parts, each run against the JavaMemMonitor singleton
 * as start leaves it when the served mem_leak rule is off. The triggers are tried with their
 * thresholds at zero, then each with its own threshold set. MonitorHandler is driven directly with
 * message codes 1, 2 and 3. These check that a dumped monitor stops reading the rule, and that
 * cleanup keeps at most six session directories and queues the sending and analysis of old
 * sessions. A last test runs unparsable hprof and report files through the queued services.
 */
package com.aliyun.emas.apm.mem.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import cc.fss.sport.start.MemHost;
import com.aliyun.emas.apm.ApmOptions;
import com.aliyun.emas.apm.logger.Logger;
import com.aliyun.emas.apm.logger.LoggerLevel;
import com.aliyun.emas.apm.mem.monitor.javaleak.analysis.HeapAnalysisService;
import com.aliyun.emas.apm.mem.monitor.javaleak.send.JavaLeakService;
import com.aliyun.emas.apm.settings.EventRule;
import com.aliyun.emas.apm.settings.EventRuleTransform;
import com.aliyun.emas.apm.settings.SettingProvider;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules the memory-leak monitor rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MemHost.ShadowJobWork.class})
public class MemMonitorRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Logger logger = new Logger(LoggerLevel.DEBUG).getLogger("MemTest");
    private final MemFileStore store = new MemFileStore(app);
    private final JavaMemMonitor monitor = JavaMemMonitor.getInstance();
    // Counts getEventRuleSync calls, so a test can see whether the handler consulted the rule.
    private int ruleReads;

    /** The monitor as start leaves it when the served mem_leak rule is off (not an AnalysisConfig). */
    @Before
    public void setUp() {
        MemHost.takeWork();
        ruleReads = 0;
        // A default EventRule is the disabled rule the provider returns for every code, both sync
        // and async.
        EventRule disabled = new EventRule();
        SettingProvider provider = new SettingProvider() {
            public Task<EventRule> getEventRuleAsync(String code) {
                return Tasks.forResult(disabled);
            }

            public EventRule getEventRuleSync(String code) {
                ruleReads++;
                return disabled;
            }

            public void setTransform(String code, EventRuleTransform transform) {
            }
        };
        monitor.start(app, "current", store, provider, null,
                new ApmOptions.Builder().setApplication(app).build(), logger, null, null);
        // The fields are set again after start, so each test begins on session "current" with no
        // dump taken, whatever earlier tests left in the singleton.
        monitor.settingProvider = provider;
        monitor.context = app;
        monitor.sessionId = "current";
        monitor.dumped = false;
    }

    @Test
    public void eachTriggerFiresOnItsOwnThreshold() throws Exception {
        // With these three thresholds at zero and nothing else set, every trigger is expected to
        // decline.
        AnalysisConfig off = new AnalysisConfig();
        off.setRssGrowthThresholdKb(0);
        off.setThreadGrowthThreshold(0);
        off.setHeapUsageThreshold(0);
        // Takes a first memory sample for the triggers to compare against.
        MemUsageSampler.getInstance().refresh();
        List<LeakTrigger> triggers = Arrays.asList(new PeriodicDumpTrigger(), new RssGrowthTrigger(),
                new ThreadGrowthTrigger(), new GcTrigger(), new VmSizeTrigger());
        for (LeakTrigger trigger : triggers) {
            assertFalse(trigger.getClass().getSimpleName(), trigger.shouldTrack(off));
        }

        PeriodicDumpTrigger periodic = (PeriodicDumpTrigger) triggers.get(0);
        // Forcing makes exactly the next check fire with reason "force"; the check after that
        // declines again.
        periodic.setForceDump(true);
        assertTrue(periodic.shouldTrack(off));
        assertEquals("force", periodic.getReason());
        assertFalse(periodic.shouldTrack(off));

        AnalysisConfig vm = new AnalysisConfig();
        // The test process is expected to exceed a 1024 KB VM size, so this trigger fires.
        vm.setVmSizeThresholdKb(1024);
        assertTrue(triggers.get(4).shouldTrack(vm));

        // the heap must stay over the limit for gcCheckTimes ticks in a row
        AnalysisConfig gc = new AnalysisConfig();
        // Float.MIN_VALUE is the smallest positive float, so any heap use exceeds it; with
        // gcCheckTimes 2 the first check declines and the second fires.
        gc.setHeapUsageThreshold(Float.MIN_VALUE);
        gc.setGcCheckTimes(2);
        assertFalse(triggers.get(3).shouldTrack(gc));
        assertTrue(triggers.get(3).shouldTrack(gc));

        // threads started after the first sample count as growth
        AnalysisConfig threads = new AnalysisConfig();
        threads.setThreadGrowthThreshold(5);
        CountDownLatch release = new CountDownLatch(1);
        // Eight threads parked on the latch exist at the next refresh, which is more than the
        // threshold of 5; counting down lets them end.
        for (int i = 0; i < 8; i++) {
            new Thread(() -> {
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
            }).start();
        }
        MemUsageSampler.getInstance().refresh();
        assertTrue(triggers.get(2).shouldTrack(threads));
        release.countDown();
    }

    @Test
    public void onceDumpedTheMonitorNeverTracksAgain() {
        // Message code 1 reads the rule once; once dumped is set, the same message reads nothing,
        // so ruleReads stays at 1.
        MonitorHandler handler = new MonitorHandler(monitor, Looper.getMainLooper(), store, logger);
        handler.handleMessage(Message.obtain(handler, 1));
        assertEquals(1, ruleReads);
        monitor.dumped = true;
        handler.handleMessage(Message.obtain(handler, 1));
        assertEquals(1, ruleReads);
    }

    @Test
    public void cleanupDeletesAnalysedSessionsAndKeepsAtMostSix() throws Exception {
        // Nine session directories s0 to s8 get modification times 1,000,000 ms apart, so their
        // order by age is fixed; s1 and s2 also get pending reports.
        for (int i = 0; i < 9; i++) {
            File dir = store.getSessionDir("s" + i);
            assertTrue(dir.mkdirs());
            assertTrue(dir.setLastModified(1_000_000L * (i + 1)));
        }
        Files.write(new File(store.pendingDir(), "s1.java_leak").toPath(), "{}".getBytes());
        Files.write(new File(store.pendingDir(), "s2.java_alloc").toPath(), "{}".getBytes());
        MonitorHandler handler = new MonitorHandler(monitor, Looper.getMainLooper(), store, logger);
        // Handles code 2 and then code 3 on the calling thread, without going through the looper.
        handler.handleMessage(Message.obtain(handler, 2));
        handler.handleMessage(Message.obtain(handler, 3));

        // Of the nine directories, s0 and s3 to s7 are expected to remain, which is six.
        assertEquals(new TreeSet<>(Arrays.asList("s0", "s3", "s4", "s5", "s6", "s7")),
                new TreeSet<>(Arrays.asList(store.getOpenSessionsDir().list())));
        List<Intent> work = MemHost.takeWork();
        // Exactly two work items are expected: JavaLeakService with extra_send_old first, then
        // HeapAnalysisService with extra_analysis_old_hprof.
        assertEquals(2, work.size());
        assertEquals(JavaLeakService.class.getName(), work.get(0).getComponent().getClassName());
        assertTrue(work.get(0).getBooleanExtra("extra_send_old", false));
        assertEquals(HeapAnalysisService.class.getName(), work.get(1).getComponent().getClassName());
        assertTrue(work.get(1).getBooleanExtra("extra_analysis_old_hprof", false));
    }

    @Test
    public void unparsableHprofAndReportAreDeletedAndASessionSendsOnlyItsOwn() throws Exception {
        // Session "broken" gets a file that is not a heap dump, and both "broken" and "old" get a
        // pending java_leak that is not JSON.
        File hprof = store.getSessionFile("broken", "1.hprof");
        Files.write(hprof.toPath(), "not a heap dump".getBytes());
        File report = new File(store.pendingDir(), "broken.java_leak");
        Files.write(report.toPath(), "{not json".getBytes());
        File other = new File(store.pendingDir(), "old.java_leak");
        Files.write(other.toPath(), "{not json".getBytes());

        // Enqueues analysis and sending for "broken" only, then runs every queued item in order.
        HeapAnalysisService.Companion.enqueue(app, null, "broken", false);
        JavaLeakService.Launcher.enqueue(app, "broken", false);
        for (Intent work : MemHost.takeWork()) {
            MemHost.runWork(work);
        }
        // The broken session and its report are gone, while old's report is untouched, so a send
        // covers only its own session.
        assertFalse(store.getSessionDir("broken").exists());
        assertFalse(report.exists());
        assertTrue(other.exists());
    }
}

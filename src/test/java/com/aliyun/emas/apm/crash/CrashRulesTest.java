/*
 * Checks two rules crash reporting relies on. ApmCrashAnalysis.shouldReport accepts a rule only
 * when it is present, enabled and sampled. StackDumper samples a parked thread on the simulated
 * clock and merges repeated identical stacks into one counted entry. The sampler test advances the
 * Robolectric SystemClock in 100 ms steps while sleeping briefly in real time, then checks that
 * dump stops sampling and that a second start clears the stacks.
 */
package com.aliyun.emas.apm.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.aliyun.emas.apm.crash.internal.lag.LagStackInfo;
import com.aliyun.emas.apm.crash.lag.StackDumper;
import com.aliyun.emas.apm.settings.EventRule;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules crash reporting rests on: the report decision and the stack sampler. */
@RunWith(RobolectricTestRunner.class)
public class CrashRulesTest {

    /**
     * Builds a bare rule with only the enable flag and sample rate set, so each assertion varies
     * one of the two.
     */
    private static EventRule rule(boolean enable, double sampleRate) {
        EventRule rule = new EventRule();
        rule.setEnable(enable);
        rule.setSampleRate(sampleRate);
        return rule;
    }

    @Test
    public void reportOnlyWhenRuleIsEnabledAndSampled() {
        assertFalse(ApmCrashAnalysis.shouldReport(null));
        assertFalse(ApmCrashAnalysis.shouldReport(rule(false, 1.0)));
        // An enabled rule with sample rate 0.0 is still refused, while 1.0 is accepted.
        assertFalse(ApmCrashAnalysis.shouldReport(rule(true, 0.0)));
        assertTrue(ApmCrashAnalysis.shouldReport(rule(true, 1.0)));
    }

    /** Busy for ms on the simulated clock, pausing briefly for real so the sampler thread runs. */
    private static void busy(long ms) throws InterruptedException {
        // Each pass advances the simulated clock by 100 ms; busy(1000) makes ten passes, which is
        // about 200 ms of real time.
        for (long done = 0; done < ms; done += 100) {
            SystemClock.sleep(100);
            Thread.sleep(20);
        }
    }

    @Test
    public void sampleRepeatsAreCountedAndDumpStopsSampling() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        Thread parked = new Thread(() -> {
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
        }, "parked");
        parked.start();
        // Waits until the thread is blocked in await, so every sample sees the same unchanging
        // stack.
        while (parked.getState() != Thread.State.WAITING) {
            Thread.sleep(5);
        }
        try {
            StackDumper dumper = new StackDumper(parked, 300L);
            dumper.start();
            busy(1000);
            dumper.dump();
            List<LagStackInfo> stacks = dumper.lagStacks();
            // the same stack sampled again is one entry with a repeat count
            assertEquals(1, stacks.size());
            int count = stacks.get(0).getCount();
            // A second sample of the same stack must have been merged into the first entry rather
            // than added.
            assertTrue(count >= 2);
            // After dump, more simulated time must leave the repeat count unchanged.
            busy(700);
            assertEquals(count, dumper.lagStacks().get(0).getCount());
            // Starting again clears the stacks of the earlier run, and the final dump stops
            // sampling once more.
            dumper.start();
            assertTrue(dumper.lagStacks().isEmpty());
            dumper.dump();
        } finally {
            // Releasing the latch lets the parked thread end even when an assertion fails.
            release.countDown();
        }
    }
}

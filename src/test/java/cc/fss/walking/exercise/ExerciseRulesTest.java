/*
 * Drives a started ExerciseForegroundServiceAndroid directly, feeding it step-counter readings and
 * location fixes, then checks the stats it computes. A test-owned clock and the main looper move
 * together through advance, so fix timestamps, minute boundaries and delayed work share one
 * timeline. Each test calls start first. rolls swaps the service's random source so that the
 * verification draw gives a fixed result.
 */
package cc.fss.walking.exercise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import java.time.Duration;
import java.util.Random;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The rules tracking rests on: distance/pace, minute rollover, verification draw. */
@RunWith(RobolectricTestRunner.class)
public class ExerciseRulesTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Simulated milliseconds since the test began. Only advance moves it, and fix stamps each
     * location with it.
     */
    private long clock;
    private ServiceController<ExerciseForegroundServiceAndroid> service;

    private ExerciseForegroundServiceAndroid start() {
        Intent intent = new Intent(app, ExerciseForegroundServiceAndroid.class).putExtra("action", "start");
        service = Robolectric.buildService(ExerciseForegroundServiceAndroid.class, intent).create().startCommand(0, 1);
        return service.get();
    }

    /**
     * Tears down whatever start built. Tests that never start the service leave the field null, so
     * nothing is destroyed.
     */
    @After
    public void destroy() {
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * Moves the fix clock and the main looper's delayed work by the same amount: 30_000 moves both
     * by 30 s.
     */
    private void advance(long ms) {
        clock += ms;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Location fix(double lat, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(120.0);
        l.setAccuracy(accuracy);
        // Only the gaps between fix times matter to the asserts, for example the 30 s between the
        // first two fixes.
        l.setTime(1_000_000 + clock);
        return l;
    }

    /**
     * A Random whose nextDouble always returns value. With p=0.1 a draw hits for 0.099 and misses
     * for 0.1, which shows the comparison is strict.
     */
    private static Random rolls(double value) {
        return new Random() {
            @Override
            public double nextDouble() {
                return value;
            }
        };
    }

    @Test
    public void distancePaceStepsAndMinuteRollover() {
        ExerciseForegroundServiceAndroid s = start();
        s.onStepCounter(500); // cumulative since boot: the first reading is the base
        s.onLocation(fix(30.0, 5));
        advance(30_000);
        s.onLocation(fix(30.0009, 5)); // 99.77 m in 30 s
        advance(20_000);
        s.onLocation(fix(30.0018, 80)); // too inaccurate: signal only
        assertEquals(1, s.getCurrentStats().gpsSignal);
        // Accuracy 20 is accepted. This fix at 50 s brings the distance to 199.53 m and raises
        // gpsSignal to 2.
        s.onLocation(fix(30.0018, 20));
        s.onStepCounter(560);
        advance(20_000);
        // Steps counted are 620 - 500 = 120. The 560 reading arrived at 50 s and lands in minute
        // 0; the 620 reading arrived at 70 s and lands in minute 1.
        s.onStepCounter(620);

        ExerciseStats st = s.getCurrentStats();
        assertEquals(199.53, st.distance, 0.5);
        assertEquals(70, st.duration);
        // Pace is seconds per kilometre: 70 s over 0.19953 km is about 351 s/km. Frequency is 120
        // steps in 70 s, about 102.9 a minute, and stride is about 1.66 m.
        assertEquals(70 / 0.19953, st.pace, 1.0);
        assertEquals(120 * 60 / 70.0, st.stepFrequency, 0.01);
        assertEquals(199.53 / 120, st.stepStride, 0.01);
        assertEquals(2, st.gpsSignal);
        // Three points, because the rejected fix is not stored.
        assertEquals(3, st.locationHistory.size());
        assertEquals(99.77 / 30, st.locationHistory.get(1).speed, 0.05);

        assertEquals(2, st.minuteStats.size()); // one finished minute and the running one
        ExerciseStats.MinuteStats m0 = st.minuteStats.get(0);
        assertEquals(60, m0.steps);
        assertEquals(199.53, m0.distance, 0.5);
        // Minute pace uses the full 60 s: 60 / 0.19953 is about 301 s/km.
        assertEquals(60 / 0.19953, m0.pace, 1.0);
        assertEquals(199.53 / 60, m0.speed, 0.01);
        assertEquals(s.getStartTime(), m0.timestamp);
        ExerciseStats.MinuteStats m1 = st.minuteStats.get(1);
        assertEquals(60, m1.steps);
        assertEquals(0, m1.distance, 0);
        assertEquals(360, m1.frequency, 0.01); // 60 steps in its first 10 s
        assertEquals(s.getStartTime() + 60_000, m1.timestamp);
    }

    @Test
    public void verificationDrawPerSegmentAndCountdownToTimeout() {
        ExerciseForegroundServiceAndroid s = start();
        s.random = rolls(0.099);
        s.onStepCounter(0);
        // Probability grows with steps in the segment: 900 of the 1800 draw steps gives half of
        // 0.1.
        s.onStepCounter(900);
        assertEquals(0.05, s.getCurrentVerificationProb(), 1e-9);
        s.onStepCounter(1799);
        // 1799 is one step short of the draw at 1800, so nothing has been drawn yet.
        assertFalse(s.isVerificationRequired());
        s.onStepCounter(2000); // drawn at 1800 with p=0.1: 0.099 hits
        assertTrue(s.isVerificationRequired());
        s.resetVerificationState(); // a new segment starts at 2000 steps

        s.random = rolls(0.1);
        s.onStepCounter(3800); // p=0.1, 0.1 misses
        assertFalse(s.isVerificationRequired());
        s.onStepCounter(4000); // segment full: the next one starts
        assertEquals(0, s.getCurrentVerificationProb(), 0);
        s.random = rolls(0);
        // Even a roll of 0 cannot trigger before step 1800 of the new segment, which is reading
        // 5800 - 4000.
        s.onStepCounter(5799);
        assertFalse(s.isVerificationRequired());
        s.onStepCounter(5800);
        assertTrue(s.isVerificationRequired());

        ExerciseStats st = s.getCurrentStats();
        // The timeout falls 70 s after verification became required. At 69 s the countdown shows 1
        // s left; at 70 s it reaches 0 and sets the timeout flag.
        assertEquals(st.verificationRequiredAt + 70_000, s.getVerificationTimeoutAt());
        advance(69_000);
        st = s.getCurrentStats();
        assertEquals(1, st.verificationTimeoutCountdown);
        assertFalse(st.isVerificationTimeout);
        advance(1_000);
        st = s.getCurrentStats();
        assertEquals(0, st.verificationTimeoutCountdown);
        assertTrue(st.isVerificationTimeout);
    }
}

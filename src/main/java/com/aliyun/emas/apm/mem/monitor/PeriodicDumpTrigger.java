package com.aliyun.emas.apm.mem.monitor;

import android.os.SystemClock;

/**
 * Fires when a dump was forced (JavaMemMonitor.requestDump), or once the monitor has been tracking
 * for the rule's dumpIntervalMillis (when that is above 0).
 */
class PeriodicDumpTrigger implements LeakTrigger {

    /**
     * Volatile because requestDump may set it from a thread other than the tick.
     */
    private volatile boolean forceDump;
    private long firstCheckMillis = -1;
    private String reason = "periodic";

    void setForceDump(boolean forceDump) {
        this.forceDump = forceDump;
    }

    @Override
    public boolean shouldTrack(AnalysisConfig config) {
        long now = SystemClock.elapsedRealtime();
        // The interval counts from the first tick, not from construction.
        if (firstCheckMillis < 0) {
            firstCheckMillis = now;
        }
        if (forceDump) {
            // Cleared before returning, so one request yields exactly one forced dump.
            forceDump = false;
            reason = "force";
            return true;
        }
        reason = "periodic";
        // firstCheckMillis is never reset, so once the interval has passed this stays true on
        // every later tick.
        return config.getDumpIntervalMillis() > 0 && now - firstCheckMillis >= config.getDumpIntervalMillis();
    }

    @Override
    public String getReason() {
        return reason;
    }
}

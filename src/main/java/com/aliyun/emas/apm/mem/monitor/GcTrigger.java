package com.aliyun.emas.apm.mem.monitor;

/**
 * Fires when the Java heap usage stays at or above the rule's heapUsageThreshold for gcCheckTimes
 * ticks in a row, i.e. the collections in between did not bring it down.
 */
class GcTrigger implements LeakTrigger {

    private int overTimes;
    private float usage;

    @Override
    public boolean shouldTrack(AnalysisConfig config) {
        usage = MemUsageSampler.getInstance().getLatest().getUsage();
        // A threshold of 0 or less disables this trigger. Any sample below the threshold resets
        // the streak.
        if (config.getHeapUsageThreshold() <= 0 || usage < config.getHeapUsageThreshold()) {
            overTimes = 0;
            return false;
        }
        overTimes++;
        // A gcCheckTimes below 1 counts as 1. Example: with threshold 0.8 and gcCheckTimes 3,
        // usages 0.85, 0.9 and 0.82 fire on the third tick.
        return overTimes >= Math.max(1, config.getGcCheckTimes());
    }

    @Override
    public String getReason() {
        return "heap usage " + usage + " after " + overTimes + " checks";
    }
}

package com.aliyun.emas.apm.mem.monitor;

/**
 * Fires when the thread count has grown by the rule's threadGrowthThreshold over the first sample
 * this trigger saw.
 */
class ThreadGrowthTrigger implements LeakTrigger {

    private int baseThreads = -1;
    private int growth;

    @Override
    public boolean shouldTrack(AnalysisConfig config) {
        ProcMemoryStats stats = ProcMemoryReader.getInstance().getStats();
        // Skips ticks until a positive thread count is read, so the baseline is never 0.
        if (stats == null || stats.getThreadCount() <= 0) return false;
        if (baseThreads < 0) {
            baseThreads = stats.getThreadCount();
        }
        growth = stats.getThreadCount() - baseThreads;
        // Example: a base of 40 threads, 95 now and a threshold of 50 give growth 55, which fires.
        // A threshold of 0 or less disables it.
        return config.getThreadGrowthThreshold() > 0 && growth >= config.getThreadGrowthThreshold();
    }

    @Override
    public String getReason() {
        return "thread growth " + growth;
    }
}

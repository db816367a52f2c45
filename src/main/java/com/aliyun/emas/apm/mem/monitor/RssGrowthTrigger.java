package com.aliyun.emas.apm.mem.monitor;

/**
 * Fires when VmRSS has grown by the rule's rssGrowthThresholdKb over the first sample this
 * trigger saw.
 */
class RssGrowthTrigger implements LeakTrigger {

    private int baseRssKb = -1;
    private int growthKb;

    @Override
    public boolean shouldTrack(AnalysisConfig config) {
        ProcMemoryStats stats = ProcMemoryReader.getInstance().getStats();
        // Skips ticks until a positive RSS is read, so the baseline is never 0.
        if (stats == null || stats.getVmRss() <= 0) return false;
        if (baseRssKb < 0) {
            baseRssKb = stats.getVmRss();
        }
        // Example: a base of 120000 kB and a current 170000 kB give 50000, which fires with a
        // threshold of 50000. Negative growth never fires.
        growthKb = stats.getVmRss() - baseRssKb;
        return config.getRssGrowthThresholdKb() > 0 && growthKb >= config.getRssGrowthThresholdKb();
    }

    @Override
    public String getReason() {
        return "rss growth " + growthKb + " kB";
    }
}

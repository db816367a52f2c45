package com.aliyun.emas.apm.mem.monitor;

/**
 * One reason to dump the heap. JavaMemMonitor asks each trigger once per track tick, after
 * MemUsageSampler was refreshed, and the first one that answers true decides the reason.
 */
interface LeakTrigger {

    boolean shouldTrack(AnalysisConfig config);

    /**
     * Only meaningful right after shouldTrack returned true, because it reports the values from
     * that call.
     */
    String getReason();
}

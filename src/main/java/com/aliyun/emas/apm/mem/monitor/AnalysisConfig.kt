package com.aliyun.emas.apm.mem.monitor

import com.aliyun.emas.apm.settings.EventRule

/**
 * The "mem_leak" rule (built by MemLeakTransform): the event rule plus the triggers' thresholds
 * and the analysis limits. A threshold of 0 or less turns its trigger off.
 */
class AnalysisConfig : EventRule() {

    /** Heap analysis is skipped when the Java heap usage (0..1) is at or above this limit. */
    var analysisMemUsageLimit: Float = 0.9f

    /** Objects at least this large (bytes) are reported as large objects; 0 means 1 MiB. */
    var largeObjectThreshold: Int = 0

    /** PeriodicDumpTrigger: dump once the monitor has been tracking this long (ms). */
    var dumpIntervalMillis: Long = 0L

    /** RssGrowthTrigger: VmRSS growth (kB) over the first sample. */
    var rssGrowthThresholdKb: Int = 300 * 1024

    /** ThreadGrowthTrigger: growth of the thread count over the first sample. */
    var threadGrowthThreshold: Int = 200

    /** GcTrigger: Java heap usage (0..1) that must hold for gcCheckTimes ticks in a row. */
    var heapUsageThreshold: Float = 0.85f
    /**
     * Counted in monitor ticks, not in ms. With the defaults, heap usage must hold at the 0.85
     * threshold for 3 ticks in a row.
     */
    var gcCheckTimes: Int = 3

    /** VmSizeTrigger: virtual memory size (kB). */
    var vmSizeThresholdKb: Int = 0
}

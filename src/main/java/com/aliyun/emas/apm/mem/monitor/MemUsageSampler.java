package com.aliyun.emas.apm.mem.monitor;

/**
 * Samples the Java heap usage (used / max of this process's runtime) together with the
 * /proc/self/status snapshot of ProcMemoryReader. JavaMemMonitor refreshes it once per track tick,
 * so all triggers of one tick read the same sample.
 */
public class MemUsageSampler {

    private MemUsageSampler() {
    }

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialization makes that thread-safe.
     */
    private abstract static class Holder {
        private static final MemUsageSampler instance = new MemUsageSampler();
    }

    public static MemUsageSampler getInstance() {
        return Holder.instance;
    }

    /**
     * The initial 0/0 sample makes getUsage return 0 until the first refresh.
     */
    private volatile MemUsage latest = new MemUsage(0, 0);

    public void refresh() {
        // The proc stats are refreshed first, so both snapshots of one tick are taken together.
        ProcMemoryReader.getInstance().refresh();
        Runtime runtime = Runtime.getRuntime();
        // Used = total - free. Example: total 64 MB, free 16 MB and max 256 MB give a usage of
        // 0.1875.
        latest = new MemUsage(runtime.totalMemory() - runtime.freeMemory(), runtime.maxMemory());
    }

    /** The last sample; before the first refresh its usage is 0. */
    public MemUsage getLatest() {
        return latest;
    }

    public static class MemUsage {
        private final long usedBytes;
        private final long maxBytes;

        MemUsage(long usedBytes, long maxBytes) {
            this.usedBytes = usedBytes;
            this.maxBytes = maxBytes;
        }

        /** Java heap usage in [0, 1]: used bytes divided by the heap limit. */
        public float getUsage() {
            // A zero limit, as in the initial sample, returns 0 instead of NaN.
            return maxBytes <= 0 ? 0f : (float) usedBytes / maxBytes;
        }
    }
}

/*
 * On each tick, compares the latest VmSize from ProcMemoryReader against the rule's threshold;
 * there is no baseline, so it fires on every tick while the size stays high.
 */
package com.aliyun.emas.apm.mem.monitor;

/**
 * Fires when VmSize reaches the rule's vmSizeThresholdKb (address-space exhaustion).
 */
class VmSizeTrigger implements LeakTrigger {

    private int vmSizeKb;

    @Override
    public boolean shouldTrack(AnalysisConfig config) {
        ProcMemoryStats stats = ProcMemoryReader.getInstance().getStats();
        // Missing stats count as 0 kB, which keeps the trigger quiet.
        vmSizeKb = stats == null ? 0 : stats.getVmSize();
        return config.getVmSizeThresholdKb() > 0 && vmSizeKb >= config.getVmSizeThresholdKb();
    }

    @Override
    public String getReason() {
        return "vm size " + vmSizeKb + " kB";
    }
}

package com.aliyun.emas.apm.mem.monitor;

/**
 * One snapshot of /proc/self/status read by ProcMemoryReader: VmSize and VmRSS in kB, and the
 * thread count. Fields that were not read stay 0.
 */
public class ProcMemoryStats {

    /**
     * Sizes are in kB. An int holds up to about 2 TB expressed in kB.
     */
    private int vmSize;
    private int vmRss;
    /**
     * 0 means the field was not read. Triggers treat 0 or less as "no sample".
     */
    private int threadCount;

    public int getVmSize() {
        return vmSize;
    }

    public void setVmSize(int vmSize) {
        this.vmSize = vmSize;
    }

    public int getVmRss() {
        return vmRss;
    }

    public void setVmRss(int vmRss) {
        this.vmRss = vmRss;
    }

    public int getThreadCount() {
        return threadCount;
    }

    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }
}

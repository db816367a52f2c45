package com.aliyun.emas.apm;

/**
 * Wall-clock time at which the library was first prepared in this process (Apm.preStart); reports
 * without their own launch time use it.
 */
public final class StartupTime {
    /**
     * Milliseconds since the epoch, fixed at construction; nothing updates it later.
     */
    private final long epochMillis;

    StartupTime(long epochMillis) {
        this.epochMillis = epochMillis;
    }

    public long getEpochMillis() {
        return epochMillis;
    }
}

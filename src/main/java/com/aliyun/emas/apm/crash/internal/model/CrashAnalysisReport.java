package com.aliyun.emas.apm.crash.internal.model;

/**
 * 崩溃报告的模型。
 */
public final class CrashAnalysisReport {

    private CrashAnalysisReport() {
    }

    /**
     * 系统为崩溃进程记录的退出信息（对应 android.app.ApplicationExitInfo 的主要字段）。
     */
    public static final class ApplicationExitInfo {
        public final int pid;
        public final int reason;
        public final int importance;
        public final long timestamp;
        public final String processName;

        public ApplicationExitInfo(int pid, int reason, int importance, long timestamp, String processName) {
            this.pid = pid;
            this.reason = reason;
            this.importance = importance;
            this.timestamp = timestamp;
            this.processName = processName;
        }
    }
}

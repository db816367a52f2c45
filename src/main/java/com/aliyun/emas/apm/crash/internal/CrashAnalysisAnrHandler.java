package com.aliyun.emas.apm.crash.internal;

/**
 * 确认发生 ANR 且 trace 已写出后回调。
 */
public interface CrashAnalysisAnrHandler {

    /** @param anrTracePath native 层写出的 ANR trace 文件路径 */
    void onAnrDetected(String anrTracePath);
}

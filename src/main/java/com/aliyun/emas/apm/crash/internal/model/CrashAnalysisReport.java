/*
 * Non-instantiable namespace for report model classes; its nested ApplicationExitInfo declares no
 * members.
 */
package com.aliyun.emas.apm.crash.internal.model;

/**
 * 崩溃报告的模型。
 */
public final class CrashAnalysisReport {

    private CrashAnalysisReport() {
    }

    /**
     * 系统为崩溃进程记录的退出信息（见 NativeSessionFileProvider#getApplicationExitInfo）。
     */
    public static final class ApplicationExitInfo {
    }
}

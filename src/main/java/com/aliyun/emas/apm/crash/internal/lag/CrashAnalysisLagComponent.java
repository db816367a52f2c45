/*
 * The crash-analysis core installs its lag callback through this interface.
 */
package com.aliyun.emas.apm.crash.internal.lag;

/**
 * 卡顿检测组件：崩溃分析核心通过它设置卡顿处理器。
 */
public interface CrashAnalysisLagComponent {

    void setLagHandler(CrashAnalysisLagHandler handler);
}

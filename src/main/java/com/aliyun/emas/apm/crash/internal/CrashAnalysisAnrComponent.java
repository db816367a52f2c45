package com.aliyun.emas.apm.crash.internal;

/**
 * ANR 检测组件：由崩溃分析核心设置处理器并为当前会话准备 ANR 检测。
 */
public interface CrashAnalysisAnrComponent {

    /** 当前系统（版本与内存页大小）是否支持 ANR 检测 */
    boolean isAnrDetectedSupported();

    /** 为指定会话打开 ANR 会话（不支持时不做任何事） */
    void prepareAnrSession(String anrSessionId);

    void setAnrHandler(CrashAnalysisAnrHandler anrHandler);
}

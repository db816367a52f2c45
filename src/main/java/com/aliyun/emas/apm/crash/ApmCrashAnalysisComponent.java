package com.aliyun.emas.apm.crash;

/**
 * 在 ApmOptions.Builder#addComponent 中列出此标记即开启崩溃分析（日志、错误记录、卡顿与 ANR）。
 */
public final class ApmCrashAnalysisComponent {
    /**
     * Private: only the class object is used, as a marker in the options' component list.
     */
    private ApmCrashAnalysisComponent() {
    }
}

package com.aliyun.emas.apm.mem.monitor;

/**
 * 内存监控组件标记：列在 ApmOptions 的组件中时，ApmMemMonitorRegistrar 才会创建 ApmMemMonitor。
 */
public final class ApmMemMonitorComponent {

    /**
     * Private constructor so the class serves only as a marker type and is never instantiated.
     */
    private ApmMemMonitorComponent() {
    }
}

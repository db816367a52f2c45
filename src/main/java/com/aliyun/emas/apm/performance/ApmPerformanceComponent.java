package com.aliyun.emas.apm.performance;

/**
 * Marker listed with ApmOptions.Builder.addComponent to turn on performance monitoring (the
 * adapter's apm plugin).
 */
public final class ApmPerformanceComponent {
    /**
     * Private constructor: only the class itself serves as the marker.
     */
    private ApmPerformanceComponent() {
    }
}

package com.aliyun.emas.apm.remote.log;

/**
 * Marker listed with ApmOptions.Builder.addComponent to turn on remote log (the adapter's tlog
 * plugin).
 */
public final class ApmRemoteLogComponent {
    /**
     * Private constructor: only the class itself serves as the marker.
     */
    private ApmRemoteLogComponent() {
    }
}

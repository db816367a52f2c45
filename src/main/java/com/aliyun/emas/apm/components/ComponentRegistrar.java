package com.aliyun.emas.apm.components;

import java.util.List;

/**
 * A library module lists its components here; the runtime registers them at start.
 */
public interface ComponentRegistrar {
    /**
     * Called once per registrar by the ComponentRuntime constructor; registrar order sets
     * registration order.
     */
    List<Component<?>> getComponents();
}

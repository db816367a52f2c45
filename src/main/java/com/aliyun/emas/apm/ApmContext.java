package com.aliyun.emas.apm;

import com.aliyun.emas.apm.components.ComponentRuntime;
import com.aliyun.emas.apm.events.EventBus;
import com.aliyun.emas.apm.logger.Logger;

/**
 * The started library: its options and the component runtime built by Apm.start.
 */
public final class ApmContext {
    /**
     * Volatile, so a context published by setInstance on one thread is seen fully built by
     * getInstance on other threads.
     */
    private static volatile ApmContext instance;

    private final ApmOptions options;
    final Logger logger;
    final EventBus eventBus = new EventBus();
    private ComponentRuntime runtime;

    ApmContext(ApmOptions options, Logger logger) {
        this.options = options;
        this.logger = logger;
    }

    /**
     * @throws IllegalStateException when Apm.start has not succeeded yet
     */
    public static ApmContext getInstance() {
        // The field is read once, so the null check and the return see the same context.
        ApmContext context = instance;
        if (context == null) {
            throw new IllegalStateException("ApmContext is not initialized, call Apm.preStart and Apm.start first.");
        }
        return context;
    }

    /** The started context, or null. */
    static ApmContext peek() {
        return instance;
    }

    static void setInstance(ApmContext context) {
        instance = context;
    }

    void setRuntime(ComponentRuntime runtime) {
        this.runtime = runtime;
    }

    /**
     * The component registered for the type; null when its factory returned null (its product
     * marker is not listed) or nothing provides it.
     */
    public <T> T get(Class<T> type) {
        // Requires setRuntime to have run first; runtime stays null until then.
        return runtime.get(type);
    }

    public ApmOptions getOptions() {
        return options;
    }
}

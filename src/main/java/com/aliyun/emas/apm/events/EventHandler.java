package com.aliyun.emas.apm.events;

/**
 * Called by EventBus.publish once per subscription for each matching event.
 */
public interface EventHandler {
    void handle(Event event);
}

package com.aliyun.emas.apm.events;

/**
 * Lets a component receive events of one payload type.
 */
public interface Subscriber {
    <T> void subscribe(Class<T> type, EventHandler handler);
}

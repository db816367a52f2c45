/*
 * Keeps one handler list per event type. subscribe adds to the list, creating it on first use, and
 * publish calls each handler in subscription order. A handler subscribed twice is called twice.
 * Copy-on-write lists let a publish iterate while another thread subscribes; a handler added
 * during a publish is not called for that event.
 */
package com.aliyun.emas.apm.events;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delivers each published event to the handlers subscribed to its type, on the publishing thread.
 */
public final class EventBus implements Subscriber {
    private final Map<Class<?>, List<EventHandler>> handlers = new ConcurrentHashMap<>();

    @Override
    public <T> void subscribe(Class<T> type, EventHandler handler) {
        handlers.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>()).add(handler);
    }

    public void publish(Event<?> event) {
        List<EventHandler> list = handlers.get(event.getType());
        if (list == null) {
            return;
        }
        for (EventHandler handler : list) {
            handler.handle(event);
        }
    }
}

package com.aliyun.emas.apm.events;

/**
 * An event published inside the library; subscribers receive it by its type.
 */
public class Event<T> {
    private final Class<T> type;
    private final T payload;

    /**
     * EventBus matches on this exact class, so a handler subscribed to a supertype does not
     * receive the event.
     */
    public Event(Class<T> type, T payload) {
        this.type = type;
        this.payload = payload;
    }

    public Class<T> getType() {
        return type;
    }

    public T getPayload() {
        return payload;
    }
}

package com.aliyun.emas.apm.components;

import java.util.Set;

/**
 * Read side of the component runtime, handed to every factory.
 */
public interface ComponentContainer {
    /**
     * Returns the instance of the component registered for the type, built on first use; null
     * when its factory returned null or nothing provides the type.
     */
    <T> T get(Class<T> type);

    /**
     * Returns the instances of every component registered for the type (set dependencies).
     */
    <T> Set<T> setOf(Class<T> type);
}

package com.aliyun.emas.apm.components;

/**
 * Builds a component's instance from the container; it may return null (e.g. an opt-in component
 * whose marker is not listed), and the container then hands out null for that type.
 */
public interface ComponentFactory<T> {
    /**
     * Called at most once per component after it succeeds; if it throws, a later lookup calls it
     * again.
     */
    T create(ComponentContainer container);
}

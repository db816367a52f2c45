/*
 * Indexes every component by the type it provides and hands out one instance per component. The
 * constructor registers the components of all registrars, then fails if any required dependency
 * has zero or several providers; set dependencies are not checked. Lookups through get or setOf go
 * through the synchronized instance method. That method runs the factory once, records the result
 * even when it is null, and detects cycles with a marker value while a factory is running.
 */
package com.aliyun.emas.apm.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the components of every registrar. Required dependencies are checked when the runtime is
 * built; instances are built once, on first lookup or by initializeEagerComponents, and a factory
 * that returned null keeps yielding null.
 */
public final class ComponentRuntime implements ComponentContainer {
    /**
     * Placeholder stored in instances while a factory runs; meeting it again on the same lookup
     * chain means a cycle.
     */
    private static final Object CREATING = new Object();

    private final List<Component<?>> components = new ArrayList<>();
    private final Map<Class<?>, List<Component<?>>> providers = new HashMap<>();
    /**
     * Keyed by identity, like done. A key enters done only once its factory has returned, which
     * tells a stored null result apart from no entry.
     */
    private final Map<Component<?>, Object> instances = new IdentityHashMap<>();
    private final Set<Component<?>> done = Collections.newSetFromMap(new IdentityHashMap<>());

    public ComponentRuntime(List<? extends ComponentRegistrar> registrars) {
        for (ComponentRegistrar registrar : registrars) {
            for (Component<?> component : registrar.getComponents()) {
                components.add(component);
                List<Component<?>> list = providers.get(component.getType());
                if (list == null) {
                    list = new ArrayList<>();
                    providers.put(component.getType(), list);
                }
                list.add(component);
            }
        }
        for (Component<?> component : components) {
            for (Dependency dependency : component.getDependencies()) {
                if (dependency.isSet()) {
                    continue;
                }
                List<Component<?>> list = providers.get(dependency.getType());
                // Example: two registrars providing Logger make any component that requires Logger
                // fail here with "has 2 providers".
                if (list == null || list.size() != 1) {
                    throw new IllegalStateException("Unsatisfied dependency for component " + component.getName()
                            + ": " + dependency.getType().getName()
                            + (list == null ? " is not provided" : " has " + list.size() + " providers"));
                }
            }
        }
    }

    /**
     * Builds every component marked eagerInDefaultApp, in registration order.
     */
    public void initializeEagerComponents() {
        for (Component<?> component : components) {
            if (component.isEager()) {
                instance(component);
            }
        }
    }

    @Override
    public <T> T get(Class<T> type) {
        List<Component<?>> list = providers.get(type);
        if (list == null || list.isEmpty()) {
            return null;
        }
        // Several providers of one type can only be read through setOf.
        if (list.size() > 1) {
            throw new IllegalArgumentException("More than one component provides " + type.getName() + ", use setOf");
        }
        return type.cast(instance(list.get(0)));
    }

    @Override
    public <T> Set<T> setOf(Class<T> type) {
        Set<T> result = new LinkedHashSet<>();
        List<Component<?>> list = providers.get(type);
        if (list != null) {
            for (Component<?> component : list) {
                Object value = instance(component);
                // Null results are left out, so the set may be smaller than the number of
                // providers.
                if (value != null) {
                    result.add(type.cast(value));
                }
            }
        }
        return Collections.unmodifiableSet(result);
    }

    /**
     * Synchronized and reentrant: a factory calling get on this runtime re-enters on the same
     * thread, while other threads wait for the whole build.
     */
    private synchronized Object instance(Component<?> component) {
        if (done.contains(component)) {
            return instances.get(component);
        }
        if (instances.get(component) == CREATING) {
            throw new IllegalStateException("Dependency cycle detected at component " + component.getName());
        }
        instances.put(component, CREATING);
        try {
            Object value = component.getFactory().create(this);
            instances.put(component, value);
            done.add(component);
            return value;
        } finally {
            // If the factory threw, the marker is removed so a later lookup runs the factory again
            // instead of reporting a false cycle.
            if (!done.contains(component)) {
                instances.remove(component);
            }
        }
    }
}

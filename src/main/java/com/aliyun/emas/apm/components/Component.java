/*
 * Describes one component as an immutable value built through its Builder. It carries the provided
 * type, a name for error messages, required or set dependencies, the factory and whether the
 * component is eager. The runtime reads these through package-private getters; only the builder
 * entry point and the Builder methods are public.
 */
package com.aliyun.emas.apm.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Describes one component: the type it provides, its dependencies and the factory that builds it.
 * Eager components are built when the runtime starts, the others on first lookup.
 */
public final class Component<T> {
    private final String name;
    private final Class<T> type;
    private final List<Dependency> dependencies;
    private final ComponentFactory<T> factory;
    private final boolean eager;

    private Component(String name, Class<T> type, List<Dependency> dependencies,
                      ComponentFactory<T> factory, boolean eager) {
        this.name = name;
        this.type = type;
        // Dependencies are declared for the runtime's start-up check; the factory still fetches
        // its inputs itself.
        this.dependencies = Collections.unmodifiableList(dependencies);
        this.factory = factory;
        this.eager = eager;
    }

    public static <T> Builder<T> builder(Class<T> type) {
        return new Builder<>(type);
    }

    String getName() {
        return name;
    }

    Class<T> getType() {
        return type;
    }

    List<Dependency> getDependencies() {
        return dependencies;
    }

    ComponentFactory<T> getFactory() {
        return factory;
    }

    boolean isEager() {
        return eager;
    }

    public static final class Builder<T> {
        private final Class<T> type;
        private final List<Dependency> dependencies = new ArrayList<>();
        private String name;
        private ComponentFactory<T> factory;
        private boolean eager;

        private Builder(Class<T> type) {
            this.type = type;
        }

        public Builder<T> name(String name) {
            this.name = name;
            return this;
        }

        public Builder<T> add(Dependency dependency) {
            dependencies.add(dependency);
            return this;
        }

        public Builder<T> factory(ComponentFactory<T> factory) {
            this.factory = factory;
            return this;
        }

        /**
         * Marks the component to be built by initializeEagerComponents instead of on first lookup.
         */
        public Builder<T> eagerInDefaultApp() {
            this.eager = true;
            return this;
        }

        public Component<T> build() {
            // A missing factory fails here, at build time, rather than when the component is first
            // looked up.
            if (factory == null) {
                throw new IllegalStateException("Missing required property: factory.");
            }
            // Without a name the fully qualified class name is used, e.g.
            // com.aliyun.emas.apm.ApmOptions.
            return new Component<>(name != null ? name : type.getName(), type, dependencies, factory, eager);
        }
    }
}

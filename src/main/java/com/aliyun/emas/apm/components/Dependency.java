package com.aliyun.emas.apm.components;

/**
 * A dependency of a component on another type: required (exactly one provider must be
 * registered) or a set (any number of providers, possibly none).
 */
public final class Dependency {
    private final Class<?> type;
    private final boolean set;

    private Dependency(Class<?> type, boolean set) {
        this.type = type;
        this.set = set;
    }

    /**
     * The ComponentRuntime constructor throws IllegalStateException when no provider or more than
     * one provider is registered for the type.
     */
    public static Dependency required(Class<?> type) {
        return new Dependency(type, false);
    }

    public static Dependency setOf(Class<?> type) {
        return new Dependency(type, true);
    }

    Class<?> getType() {
        return type;
    }

    boolean isSet() {
        return set;
    }
}

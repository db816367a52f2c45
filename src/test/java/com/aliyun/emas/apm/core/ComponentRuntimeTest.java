/*
 * Builds ComponentRuntime instances from plain components and checks the rules it keeps. A
 * required dependency with no provider fails construction, while a set dependency may be empty.
 * Eager components are built only by initializeEagerComponents, others on first lookup, and each
 * factory runs at most once. setOf gathers providers in registration order, and a dependency cycle
 * is refused when one of its members is looked up.
 */
package com.aliyun.emas.apm.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.aliyun.emas.apm.components.Component;
import com.aliyun.emas.apm.components.ComponentRegistrar;
import com.aliyun.emas.apm.components.ComponentRuntime;
import com.aliyun.emas.apm.components.Dependency;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The rules of the component runtime that Apm.start rests on. */
public class ComponentRuntimeTest {

    private static ComponentRuntime runtime(Component<?>... components) {
        // A single registrar whose component list is the given varargs.
        ComponentRegistrar registrar = () -> Arrays.asList(components);
        return new ComponentRuntime(Collections.singletonList(registrar));
    }

    @Test
    public void requiredDependencyWithoutProviderFailsTheStart() {
        try {
            // The constructor itself throws, before any get, naming both the component and the
            // missing type.
            runtime(Component.builder(String.class).name("needsNumber")
                    .add(Dependency.required(Integer.class)).factory(c -> "x").build());
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("needsNumber") && e.getMessage().contains("Integer"));
        }
        // a set dependency may have no provider
        assertEquals("0", runtime(Component.builder(String.class).add(Dependency.setOf(Integer.class))
                .factory(c -> String.valueOf(c.setOf(Integer.class).size())).build()).get(String.class));
    }

    @Test
    public void eagerOnesAreBuiltAtStartOthersOnceOnFirstLookupAndNullStaysNull() {
        List<String> built = new ArrayList<>();
        ComponentRuntime runtime = runtime(
                Component.builder(Integer.class).factory(c -> {
                    built.add("number");
                    return 7;
                }).build(),
                Component.builder(String.class).add(Dependency.required(Integer.class)).factory(c -> {
                    built.add("text");
                    return "n" + c.get(Integer.class);
                }).eagerInDefaultApp().build(),
                Component.builder(Long.class).factory(c -> {
                    built.add("absent");
                    return null;
                }).eagerInDefaultApp().build());
        // The constructor builds nothing.
        assertTrue(built.isEmpty());
        runtime.initializeEagerComponents();
        // text is built first and asks for Integer, which is built then, before absent; number is
        // not eager but is pulled in as a dependency.
        assertEquals("[text, number, absent]", built.toString());
        assertEquals("n7", runtime.get(String.class));
        // A factory returning null yields null, and the unregistered Double also gives null rather
        // than an error.
        assertNull(runtime.get(Long.class));
        assertNull(runtime.get(Double.class));
        // The lookups reused the built instances: no factory ran a second time, not even the one
        // that returned null.
        assertEquals("[text, number, absent]", built.toString());
    }

    @Test
    public void setOfCollectsEveryProviderInOrderAndCyclesAreRefused() {
        ComponentRuntime runtime = runtime(
                Component.builder(CharSequence.class).factory(c -> "a").build(),
                Component.builder(CharSequence.class).factory(c -> "b").build(),
                Component.builder(Integer.class).factory(c -> c.get(Long.class).intValue()).build(),
                Component.builder(Long.class).factory(c -> (long) c.get(Integer.class)).build());
        // Both CharSequence providers come back, in registration order.
        assertEquals(Arrays.asList("a", "b"), new ArrayList<>(runtime.setOf(CharSequence.class)));
        try {
            runtime.get(Integer.class);
            fail();
        } catch (IllegalStateException e) {
            // The error message names the cycle.
            assertTrue(e.getMessage(), e.getMessage().contains("cycle"));
        }
    }
}

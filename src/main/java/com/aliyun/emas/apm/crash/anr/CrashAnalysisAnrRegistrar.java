/*
 * Registers the ANR component under a fixed name with a required Context dependency, using
 * createComponent as its factory. It also registers a library version component alongside it.
 */
package com.aliyun.emas.apm.crash.anr;

import android.content.Context;

import com.aliyun.emas.apm.components.Component;
import com.aliyun.emas.apm.components.ComponentContainer;
import com.aliyun.emas.apm.components.ComponentRegistrar;
import com.aliyun.emas.apm.components.Dependency;
import com.aliyun.emas.apm.crash.internal.CrashAnalysisAnrComponent;
import com.aliyun.emas.apm.platforminfo.LibraryVersionComponent;

import java.util.Arrays;
import java.util.List;

public class CrashAnalysisAnrRegistrar implements ComponentRegistrar {

    /**
     * Each call builds a new component and replaces CrashAnalysisAnrComponentImpl.instance.
     */
    public final CrashAnalysisAnrComponent createComponent(ComponentContainer container) {
        return CrashAnalysisAnrComponentImpl.create(container.get(Context.class));
    }

    @Override
    public List<Component<?>> getComponents() {
        // The name string is shared by both components, so it must stay in step if changed.
        return Arrays.asList(
                Component.builder(CrashAnalysisAnrComponent.class)
                        .name("ApmCrashAnalysisAnr")
                        .add(Dependency.required(Context.class))
                        .factory(this::createComponent)
                        .build(),
                LibraryVersionComponent.create("ApmCrashAnalysisAnr", "1.0.0"));
    }
}

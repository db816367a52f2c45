/*
 * Registers crash analysis with the component container. getComponents declares ApmCrashAnalysis
 * with its required dependencies, a factory and eager creation in the default app, and adds a
 * library-version entry. When the container runs the factory, createCrashAnalysis first checks
 * that the app's options list ApmCrashAnalysisComponent. If they do, it pulls each dependency from
 * the container, passes them to ApmCrashAnalysis.create and logs how long that call took.
 */
package com.aliyun.emas.apm.crash;

import com.aliyun.emas.apm.ApmContext;
import com.aliyun.emas.apm.ApmSession;
import com.aliyun.emas.apm.StartupTime;
import com.aliyun.emas.apm.components.Component;
import com.aliyun.emas.apm.components.ComponentContainer;
import com.aliyun.emas.apm.components.ComponentRegistrar;
import com.aliyun.emas.apm.components.Dependency;
import com.aliyun.emas.apm.crash.internal.CrashAnalysisAnrComponent;
import com.aliyun.emas.apm.crash.internal.Logger;
import com.aliyun.emas.apm.crash.internal.lag.CrashAnalysisLagComponent;
import com.aliyun.emas.apm.events.Subscriber;
import com.aliyun.emas.apm.keyvalue.CustomKeyValueProvider;
import com.aliyun.emas.apm.platforminfo.LibraryVersionComponent;
import com.aliyun.emas.apm.report.Reporter;
import com.aliyun.emas.apm.settings.SettingProvider;
import com.aliyun.emas.apm.user.UserProvider;

import java.util.Arrays;
import java.util.List;

/**
 * 注册 ApmCrashAnalysis：选项中列出 ApmCrashAnalysisComponent 时创建，并把 ANR 与卡顿组件接到它上面。
 */
public class CrashAnalysisRegistrar implements ComponentRegistrar {

    @Override
    public List<Component<?>> getComponents() {
        // Every class the factory fetches from the container is declared here as a required
        // dependency, so a new argument to ApmCrashAnalysis.create needs a matching
        // Dependency.required line. The second entry pairs the name with
        // ApmCrashAnalysis.SDK_VERSION.
        return Arrays.asList(
                Component.builder(ApmCrashAnalysis.class)
                        .name("ApmCrashAnalysis")
                        .add(Dependency.required(ApmContext.class))
                        .add(Dependency.required(ApmSession.class))
                        .add(Dependency.required(SettingProvider.class))
                        .add(Dependency.required(Reporter.class))
                        .add(Dependency.required(UserProvider.class))
                        .add(Dependency.required(StartupTime.class))
                        .add(Dependency.required(CustomKeyValueProvider.class))
                        .add(Dependency.required(Subscriber.class))
                        .add(Dependency.required(RolloutAssignmentStore.class))
                        .add(Dependency.required(CrashAnalysisAnrComponent.class))
                        .add(Dependency.required(CrashAnalysisLagComponent.class))
                        .factory(this::createCrashAnalysis)
                        .eagerInDefaultApp()
                        .build(),
                LibraryVersionComponent.create("ApmCrashAnalysis", ApmCrashAnalysis.SDK_VERSION)
        );
    }

    /**
     * Runs when the container builds the component; a null result means crash analysis stays off
     * for this app.
     */
    private ApmCrashAnalysis createCrashAnalysis(ComponentContainer container) {
        ApmContext context = container.get(ApmContext.class);
        // The opt-in check comes before any other container lookup, so an app that omits the
        // marker class fetches no session, settings or reporter objects for this component.
        if (!context.getOptions().getComponents().contains(ApmCrashAnalysisComponent.class)) {
            return null;
        }
        // Wall-clock start, so the log line below reports the milliseconds spent inside
        // ApmCrashAnalysis.create, for example 12 when create returns 12 ms later.
        long startMillis = System.currentTimeMillis();
        // Arguments follow the parameter order of ApmCrashAnalysis.create, and the ANR and lag
        // components come last.
        ApmCrashAnalysis crashAnalysis = ApmCrashAnalysis.create(
                container.get(ApmSession.class),
                container.get(SettingProvider.class),
                container.get(Reporter.class),
                container.get(UserProvider.class),
                container.get(StartupTime.class),
                container.get(CustomKeyValueProvider.class),
                container.get(Subscriber.class),
                container.get(RolloutAssignmentStore.class),
                container.get(CrashAnalysisAnrComponent.class),
                container.get(CrashAnalysisLagComponent.class));
        Logger.getLogger().i("Initializing CrashAnalysis blocked main for " + (System.currentTimeMillis() - startMillis) + " ms");
        return crashAnalysis;
    }
}

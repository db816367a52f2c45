/*
 * Registers the memory monitor with the component container and supplies its factory.
 * getComponents declares ApmMemMonitor with ten required dependencies, marks it eager in the
 * default app, and adds a library version entry. When the container invokes the factory,
 * createMemMonitor builds the monitor only if the application's options list
 * ApmMemMonitorComponent, otherwise it yields null. It also logs how long creation took.
 */
package com.aliyun.emas.apm.mem.monitor;

import com.aliyun.emas.apm.ApmContext;
import com.aliyun.emas.apm.ApmOptions;
import com.aliyun.emas.apm.ApmSession;
import com.aliyun.emas.apm.StartupTime;
import com.aliyun.emas.apm.components.Component;
import com.aliyun.emas.apm.components.ComponentContainer;
import com.aliyun.emas.apm.components.ComponentRegistrar;
import com.aliyun.emas.apm.components.Dependency;
import com.aliyun.emas.apm.events.Subscriber;
import com.aliyun.emas.apm.keyvalue.CustomKeyValueProvider;
import com.aliyun.emas.apm.logger.Logger;
import com.aliyun.emas.apm.platforminfo.LibraryVersionComponent;
import com.aliyun.emas.apm.report.Reporter;
import com.aliyun.emas.apm.settings.SettingProvider;
import com.aliyun.emas.apm.user.UserProvider;

import java.util.Arrays;
import java.util.List;

public class ApmMemMonitorRegistrar implements ComponentRegistrar {

    @Override
    public List<Component<?>> getComponents() {
        // The container must provide every required dependency before the factory runs, and
        // eagerInDefaultApp asks for the monitor to be built at startup rather than on first
        // lookup.
        return Arrays.asList(
                Component.builder(ApmMemMonitor.class)
                        .name("ApmMemMonitor")
                        .add(Dependency.required(ApmContext.class))
                        .add(Dependency.required(Subscriber.class))
                        .add(Dependency.required(ApmSession.class))
                        .add(Dependency.required(SettingProvider.class))
                        .add(Dependency.required(Reporter.class))
                        .add(Dependency.required(Logger.class))
                        .add(Dependency.required(UserProvider.class))
                        .add(Dependency.required(ApmOptions.class))
                        .add(Dependency.required(StartupTime.class))
                        .add(Dependency.required(CustomKeyValueProvider.class))
                        .factory(this::createMemMonitor)
                        .eagerInDefaultApp()
                        .build(),
                LibraryVersionComponent.create("ApmMemMonitor", "1.3.0")
        );
    }

    private ApmMemMonitor createMemMonitor(ComponentContainer componentContainer) {
        ApmContext apmContext = componentContainer.get(ApmContext.class);
        ApmOptions options = apmContext.getOptions();
        // The opt-in check uses the options from ApmContext. When the feature is not enabled it
        // returns null, which later makes ApmMemMonitor.getInstance throw.
        if (options.getComponents().contains(ApmMemMonitorComponent.class)) {
            // The logger is scoped under the tag MemMonitor and is shared by the monitor, the key
            // stores and JavaMemMonitor.
            Logger log = componentContainer.get(Logger.class).getLogger("MemMonitor");
            // Wall-clock start time used to report creation cost. For example, a start of 1000 and
            // an end of 1042 logs 42 ms.
            long startMillis = System.currentTimeMillis();
            ApmMemMonitor component = ApmMemMonitor.create(
                    apmContext,
                    componentContainer.get(ApmSession.class),
                    componentContainer.get(SettingProvider.class),
                    componentContainer.get(Subscriber.class),
                    componentContainer.get(Reporter.class),
                    componentContainer.get(UserProvider.class),
                    componentContainer.get(ApmOptions.class),
                    componentContainer.get(StartupTime.class), componentContainer.get(CustomKeyValueProvider.class), log
            );

            // The measured span covers only ApmMemMonitor.create, including starting
            // JavaMemMonitor, and excludes the dependency lookups made before the timer started.
            log.i("Initializing MemMonitor blocked main for " + (System.currentTimeMillis() - startMillis) + " ms");
            return component;
        } else {
            return null;
        }

    }
}

/*
 * Supplies the core components of the runtime. Most factories return objects passed to the
 * constructor or taken from the context, so every lookup of those types yields the same instance.
 * The settings provider is built eagerly with its own single daemon thread. The reporter is built
 * on first lookup from its five required dependencies. The user provider reads the shared UserInfo
 * on each call, so ids set after start are seen. The constructor arguments must be ready before
 * getComponents is called, because the factories read them.
 */
package com.aliyun.emas.apm;

import android.content.Context;

import com.aliyun.emas.apm.components.Component;
import com.aliyun.emas.apm.components.ComponentContainer;
import com.aliyun.emas.apm.components.ComponentRegistrar;
import com.aliyun.emas.apm.components.Dependency;
import com.aliyun.emas.apm.crash.RolloutAssignmentStore;
import com.aliyun.emas.apm.events.Subscriber;
import com.aliyun.emas.apm.keyvalue.CustomKeyValueProvider;
import com.aliyun.emas.apm.logger.Logger;
import com.aliyun.emas.apm.platforminfo.DefaultUserAgentPublisher;
import com.aliyun.emas.apm.platforminfo.LibraryVersionComponent;
import com.aliyun.emas.apm.report.Reporter;
import com.aliyun.emas.apm.settings.SettingProvider;
import com.aliyun.emas.apm.settings.SettingsController;
import com.aliyun.emas.apm.user.UserProvider;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Core services every product component depends on: the started context and its options, session,
 * startup time, logger, event subscriber, user and custom keys, plus settings, reporter, user
 * agent and rollout assignments.
 */
final class ApmCoreRegistrar implements ComponentRegistrar {
    /** Upper bound of RolloutAssignmentStore. */
    static final int MAX_ROLLOUT_ASSIGNMENTS = 128;

    /**
     * Built by the caller and handed back unchanged by the matching factories below.
     */
    private final ApmContext apmContext;
    private final ApmSession session;
    private final StartupTime startupTime;
    private final CustomKeyValueProvider customKeyValueProvider;

    ApmCoreRegistrar(ApmContext apmContext, ApmSession session, StartupTime startupTime,
                     CustomKeyValueProvider customKeyValueProvider) {
        this.apmContext = apmContext;
        this.session = session;
        this.startupTime = startupTime;
        this.customKeyValueProvider = customKeyValueProvider;
    }

    @Override
    public List<Component<?>> getComponents() {
        // Read once here; the options factory and the Context factory both return from this same
        // object.
        ApmOptions options = apmContext.getOptions();
        // Delegates to UserInfo on every call rather than copying the values, so Apm.setUserId and
        // Apm.setUserNick after start are reflected in later reports.
        UserProvider userProvider = new UserProvider() {
            @Override
            public String getUserId() {
                return UserInfo.INSTANCE.getUserId();
            }

            @Override
            public String getUserNick() {
                return UserInfo.INSTANCE.getUserNick();
            }
        };
        // Arrays.asList gives a fixed-size list, and its order is the registration order the
        // runtime walks when building eager components.
        return Arrays.asList(
                Component.builder(Context.class).factory(c -> options.getApplication()).build(),
                Component.builder(ApmContext.class).factory(c -> apmContext).build(),
                Component.builder(ApmOptions.class).factory(c -> options).build(),
                Component.builder(ApmSession.class).factory(c -> session).build(),
                Component.builder(StartupTime.class).factory(c -> startupTime).build(),
                Component.builder(Logger.class).factory(c -> apmContext.logger).build(),
                Component.builder(Subscriber.class).factory(c -> apmContext.eventBus).build(),
                Component.builder(UserProvider.class).factory(c -> userProvider).build(),
                Component.builder(CustomKeyValueProvider.class).factory(c -> customKeyValueProvider).build(),
                // Eager, so the cached and fetched settings are loaded at start whatever is listed.
                Component.builder(SettingProvider.class)
                        .name("ApmSettings")
                        .add(Dependency.required(Context.class))
                        .add(Dependency.required(ApmOptions.class))
                        .add(Dependency.required(Logger.class))
                        .factory(ApmCoreRegistrar::createSettings)
                        .eagerInDefaultApp()
                        .build(),
                Component.builder(Reporter.class)
                        .name("ApmReporter")
                        .add(Dependency.required(Context.class))
                        .add(Dependency.required(ApmOptions.class))
                        .add(Dependency.required(ApmSession.class))
                        .add(Dependency.required(Logger.class))
                        .add(Dependency.required(StartupTime.class))
                        .factory(c -> new ApmReporter(c.get(Context.class), c.get(ApmOptions.class),
                                c.get(ApmSession.class), c.get(Logger.class).getLogger("Reporter"),
                                c.get(StartupTime.class)))
                        .build(),
                DefaultUserAgentPublisher.component(),
                Component.builder(RolloutAssignmentStore.class)
                        .factory(c -> new RolloutAssignmentStore(MAX_ROLLOUT_ASSIGNMENTS))
                        .build(),
                LibraryVersionComponent.create("Apm", Apm.VERSION));
    }

    /**
     * Factory of the settings provider; ComponentRuntime has already checked that Context,
     * ApmOptions and Logger each have exactly one provider, so these get calls do not fail on
     * several providers.
     */
    private static SettingProvider createSettings(ComponentContainer c) {
        SettingsController controller = new SettingsController(c.get(Context.class), c.get(ApmOptions.class),
                c.get(Logger.class).getLogger("Settings"));
        // init() fetches on this executor, so it must be set first.
        controller.setExecutor(Executors.newSingleThreadExecutor(r -> {
            // One thread serves every settings fetch in turn, and it is a daemon so it does not
            // keep the JVM from exiting.
            Thread thread = new Thread(r, "apm-settings");
            thread.setDaemon(true);
            return thread;
        }));
        // Runs after the executor is set and before the provider is handed out, so callers only
        // see a started controller.
        controller.init();
        return controller;
    }
}

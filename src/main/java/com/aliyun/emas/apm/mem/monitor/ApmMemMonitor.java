/*
 * Memory-monitoring component that wires custom key/value pairs into CustomKeyStore and starts
 * JavaMemMonitor. create builds the instance and initialises it in a fixed order: file store,
 * loggers, replay of cached key values, a subscription to later CustomKeyValue events, then
 * monitor start. Consumers reach it through getInstance, which reads it from ApmContext. The
 * setCustomKey overloads turn each primitive into its string form before storing it, and
 * triggerMemAnalysis asks JavaMemMonitor for a dump.
 */
package com.aliyun.emas.apm.mem.monitor;

import android.text.TextUtils;

import com.aliyun.emas.apm.ApmContext;
import com.aliyun.emas.apm.ApmOptions;
import com.aliyun.emas.apm.ApmSession;
import com.aliyun.emas.apm.StartupTime;
import com.aliyun.emas.apm.events.Event;
import com.aliyun.emas.apm.events.EventHandler;
import com.aliyun.emas.apm.events.Subscriber;
import com.aliyun.emas.apm.keyvalue.CustomKeyValue;
import com.aliyun.emas.apm.keyvalue.CustomKeyValueProvider;
import com.aliyun.emas.apm.logger.Logger;
import com.aliyun.emas.apm.report.Reporter;
import com.aliyun.emas.apm.settings.SettingProvider;
import com.aliyun.emas.apm.user.UserProvider;

import java.util.List;

public class ApmMemMonitor {

    private ApmMemMonitor() {
    }

    /**
     * The only way to build an instance, since the constructor is private. The returned object is
     * already initialised and JavaMemMonitor has already been started.
     */
    static ApmMemMonitor create(ApmContext context,
                                ApmSession session,
                                SettingProvider settingProvider,
                                Subscriber subscriber,
                                Reporter reporter,
                                UserProvider userProvider,
                                ApmOptions options,
                                StartupTime startupTime,
                                CustomKeyValueProvider customKeyValueProvider, Logger log) {

        ApmMemMonitor memMonitor = new ApmMemMonitor();
        memMonitor.initialize(context, session, settingProvider, subscriber, reporter, userProvider, options, startupTime, customKeyValueProvider, log);
        return memMonitor;
    }

    private void initialize(ApmContext context,
                            ApmSession session,
                            SettingProvider settingProvider,
                            Subscriber subscriber,
                            Reporter reporter,
                            UserProvider userProvider,
                            ApmOptions options,
                            StartupTime startupTime,
                            CustomKeyValueProvider customKeyValueProvider, Logger log) {
        MemFileStore fileStore = new MemFileStore(context.getOptions().getApplication());
        // Both key stores get their logger before any key is written below, so puts made during
        // the replay can use it.
        CustomKeyStore.INSTANCE.setLogger(log);
        InternalKeys.INSTANCE.setLogger(log);
        // Values cached before this component existed are replayed into CustomKeyStore, so keys
        // set earlier are not lost. The subscription below then covers keys set afterwards.
        List<CustomKeyValue> cachedKeyValues = customKeyValueProvider.getCachedCustomKeyValues();
        if (!cachedKeyValues.isEmpty()) {
            for (CustomKeyValue e : cachedKeyValues
            ) {
                setCustomKey(e.getKey(), e.getValue());
            }
        }
        subscriber.subscribe(CustomKeyValue.class, new EventHandler() {
            @Override
            public void handle(Event event) {
                // Events with no event or no payload are ignored rather than cast, which avoids a
                // NullPointerException in the handler.
                if (event == null || event.getPayload() == null) {
                    return;
                }
                CustomKeyValue keyValue = (CustomKeyValue) event.getPayload();
                setCustomKey(keyValue.getKey(), keyValue.getValue());
            }
        });

        // Started last, after the custom keys are populated, with the application, the current
        // session id, the file store created above and the remaining providers.
        JavaMemMonitor.getInstance().start(
                context.getOptions().getApplication(),
                session.getSessionId(),
                fileStore,
                settingProvider, userProvider, options, log, startupTime, reporter
        );
    }

    /**
     * Throws instead of returning null when ApmContext has no instance, for example when the
     * registrar's factory returned null because ApmMemMonitorComponent was not enabled in the
     * options.
     */
    public static ApmMemMonitor getInstance() {
        ApmMemMonitor instance = ApmContext.getInstance().get(ApmMemMonitor.class);
        if (instance == null) {
            throw new NullPointerException("ApmMemMonitor component is not present.");
        }

        return instance;
    }

    public void setCustomKey(String key, boolean value) {
        CustomKeyStore.INSTANCE.put(key, Boolean.toString(value));
    }

    /**
     * Delegates to JavaMemMonitor, so it only has an effect if that monitor was started by
     * initialize.
     */
    public void triggerMemAnalysis() {
        JavaMemMonitor.getInstance().requestDump();
    }

    public void setCustomKey(String key, double value) {
        CustomKeyStore.INSTANCE.put(key, Double.toString(value));
    }

    public void setCustomKey(String key, float value) {
        CustomKeyStore.INSTANCE.put(key, Float.toString(value));
    }

    public void setCustomKey(String key, int value) {
        CustomKeyStore.INSTANCE.put(key, Integer.toString(value));
    }

    public void setCustomKey(String key, long value) {
        CustomKeyStore.INSTANCE.put(key, Long.toString(value));
    }

    /**
     * Null and empty values are both stored as the empty string, so CustomKeyStore never receives
     * null from this overload.
     */
    public void setCustomKey(String key, String value) {
        if (TextUtils.isEmpty(value)) {
            value = "";
        }
        CustomKeyStore.INSTANCE.put(key, value);
    }


}

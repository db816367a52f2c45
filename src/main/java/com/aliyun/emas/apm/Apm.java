package com.aliyun.emas.apm;

import android.util.Log;

import com.aliyun.emas.apm.components.ComponentRegistrar;
import com.aliyun.emas.apm.components.ComponentRuntime;
import com.aliyun.emas.apm.crash.CrashAnalysisRegistrar;
import com.aliyun.emas.apm.crash.anr.CrashAnalysisAnrRegistrar;
import com.aliyun.emas.apm.crash.lag.CrashAnalysisLagRegistrar;
import com.aliyun.emas.apm.events.Event;
import com.aliyun.emas.apm.keyvalue.CustomKeyValue;
import com.aliyun.emas.apm.keyvalue.CustomKeyValueProvider;
import com.aliyun.emas.apm.lifecycle.ActivityLifecycleDriver;
import com.aliyun.emas.apm.logger.Logger;
import com.aliyun.emas.apm.logger.LoggerLevel;
import com.aliyun.emas.apm.mem.monitor.ApmMemMonitorRegistrar;
import com.aliyun.emas.apm.remote.log.RemoteLogRegistrar;
import com.aliyun.emas.apm.user.UserNick;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Entry point of the monitoring library: preStart(options), then start(); afterwards the user,
 * custom keys and logger level are set here and reach the components.
 */
public final class Apm {
    private static final String TAG = "Apm";
    static final String VERSION = "2.4.0";

    private static final ApmSession SESSION = new ApmSession();
    /** Latest value per key, kept across starts so a component created later can replay them. */
    private static final Map<String, String> CUSTOM_KEYS = new LinkedHashMap<>();
    private static final CustomKeyValueProvider CUSTOM_KEY_PROVIDER = () -> {
        synchronized (CUSTOM_KEYS) {
            List<CustomKeyValue> list = new ArrayList<>();
            for (Map.Entry<String, String> e : CUSTOM_KEYS.entrySet()) {
                list.add(new CustomKeyValue(e.getKey(), e.getValue()));
            }
            return list;
        }
    };

    private static volatile ApmOptions pendingOptions;
    private static StartupTime startupTime;
    private static LoggerLevel loggerLevel;

    private Apm() {
    }

    /**
     * Keeps the options for start() and attaches the activity lifecycle feed, so foreground and
     * background reach AppLifecycleSubject's observers.
     */
    public static synchronized void preStart(ApmOptions options) {
        if (options == null || options.getApplication() == null) {
            throw new IllegalArgumentException("ApmOptions with an application is required");
        }
        if (startupTime == null) {
            startupTime = new StartupTime(System.currentTimeMillis());
        }
        pendingOptions = options;
        ActivityLifecycleDriver.register(options.getApplication());
    }

    /**
     * Builds the context and the component runtime from the options given to preStart and runs
     * the eager components. Returns false when that fails (the previous state stays), so a later
     * call can retry; true at once when already started with the same options.
     */
    public static synchronized boolean start() {
        ApmOptions options = pendingOptions;
        if (options == null) {
            Log.e(TAG, "Apm.preStart must be called before Apm.start");
            return false;
        }
        ApmContext previous = ApmContext.peek();
        if (previous != null && previous.getOptions() == options) {
            return true;
        }
        LoggerLevel level = loggerLevel != null ? loggerLevel
                : (options.isOpenDebug() ? LoggerLevel.DEBUG : LoggerLevel.INFO);
        ApmContext context = new ApmContext(options, new Logger(level));
        try {
            List<ComponentRegistrar> registrars = Arrays.asList(
                    new ApmCoreRegistrar(context, SESSION, startupTime, CUSTOM_KEY_PROVIDER),
                    new CrashAnalysisRegistrar(),
                    new CrashAnalysisAnrRegistrar(),
                    new CrashAnalysisLagRegistrar(),
                    new ApmMemMonitorRegistrar(),
                    new RemoteLogRegistrar());
            ComponentRuntime runtime = new ComponentRuntime(registrars);
            context.setRuntime(runtime);
            // Published before the eager factories run, since they may look up ApmContext.
            ApmContext.setInstance(context);
            runtime.initializeEagerComponents();
            context.logger.i("Apm started, session=" + SESSION.getSessionId());
            return true;
        } catch (Throwable t) {
            ApmContext.setInstance(previous);
            Log.e(TAG, "Apm start failed: " + t.getMessage(), t);
            return false;
        }
    }

    /**
     * Cached for components created later and published to the running ones.
     */
    public static void setCustomKey(String key, String value) {
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }
        synchronized (CUSTOM_KEYS) {
            CUSTOM_KEYS.put(key, value);
        }
        publish(new Event<>(CustomKeyValue.class, new CustomKeyValue(key, value)));
    }

    public static void setUserId(String userId) {
        UserInfo.INSTANCE.setUserId(userId);
    }

    public static void setUserNick(String userNick) {
        UserInfo.INSTANCE.setUserNick(userNick);
        publish(new Event<>(UserNick.class, new UserNick(userNick)));
    }

    public static synchronized void setLoggerLevel(LoggerLevel level) {
        if (level == null) {
            throw new IllegalArgumentException("level is null");
        }
        loggerLevel = level;
        ApmContext context = ApmContext.peek();
        if (context != null) {
            context.logger.setLevel(level);
        }
    }

    private static void publish(Event<?> event) {
        ApmContext context = ApmContext.peek();
        if (context != null) {
            context.eventBus.publish(event);
        }
    }
}

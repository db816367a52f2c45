/*
 * Supplies event rules from server settings, the on-disk cache, or built-in defaults holding one
 * enabled crash rule. setExecutor must come before init, which loads the cache, observes the app
 * lifecycle and starts a background fetch in the main process. After 30 minutes or more in the
 * background, returning to the foreground fetches again. settingsRef holds the latest settings for
 * synchronous reads. The task in settingsTaskRef completes once, with whichever settings arrive
 * first.
 */
package com.aliyun.emas.apm.settings;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.SystemClock;

import com.aliyun.emas.apm.ApmOptions;
import com.aliyun.emas.apm.lifecycle.AppLifecycleSubject;
import com.aliyun.emas.apm.lifecycle.LifecycleObserver;
import com.aliyun.emas.apm.logger.Logger;
import com.aliyun.emas.apm.util.CommonUtils;
import com.aliyun.emas.apm.util.HmacUtils;
import com.aliyun.emas.apm.util.ProcessUtils;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsController implements SettingProvider, LifecycleObserver {
    private final Application application;
    private final ApmOptions options;
    private final Logger logger;
    private final Settings defaultSettings;

    private SettingsCache settingsCache;

    private Executor executor;

    /**
     * Null until cached, fetched or default settings are stored; after that, each successful fetch
     * replaces it, and nothing sets it back to null.
     */
    private final AtomicReference<Settings> settingsRef = new AtomicReference<>();
    /**
     * A TaskCompletionSource completes only once, so trySetResult calls after the first leave its
     * result unchanged; later fetched settings reach settingsRef but not listeners of this task.
     */
    private final AtomicReference<TaskCompletionSource<Settings>> settingsTaskRef = new AtomicReference<>(new TaskCompletionSource<>());

    /**
     * Zero means the app has not gone to the background since this controller was created.
     */
    private long lastBackgroundTime = 0L;

    public SettingsController(Context context, ApmOptions options, Logger logger) {
        if (context instanceof Application) {
            this.application = (Application) context;
        } else {
            this.application = (Application) context.getApplicationContext();
        }
        this.options = options;
        this.logger = logger;
        defaultSettings = new Settings();

        EventRule crashRule = new EventRule();
        crashRule.setEventCode("crash");
        crashRule.setEnable(true);
        defaultSettings.putEventRule("crash", crashRule);
    }

    private void loadCachedSettings() {
        // Runs on the caller's thread during init, so cached settings are visible before the
        // network fetch starts.
        JSONObject json = settingsCache.read();
        if (json == null) {
            return;
        }
        Settings settings = null;
        try {
            settings = SettingsParser.parse(json);
        } catch (JSONException e) {
            logger.e("cache setting data parse error. errorMsg=" + e.getMessage(), e);
        }
        // A parse error leaves settings null, so the task stays pending until the fetch or the
        // defaults complete it.
        if (settings != null) {
            settingsRef.set(settings);
            settingsTaskRef.get().trySetResult(settings);
        }
    }

    private void fetchSettings() {
        // Only the main process fetches; other processes keep only the cached settings, if any.
        if (!ProcessUtils.isMainProcess(application)) {
            return;
        }
        // Needs executor to be set through setExecutor beforehand.
        executor.execute(() -> {
            try {
                JSONObject json = requestSettings();
                Settings settings = SettingsParser.parse(json);
                if (settings != null) {
                    settingsRef.set(settings);
                    settingsTaskRef.get().trySetResult(settings);
                } else {
                    fallbackToDefaults();
                }
                // The response is cached even when parsing gave null; a null response is ignored
                // by the cache.
                settingsCache.write(json);
            } catch (JSONException | IOException e) {
                logger.w("fetch settings error.", e);
                fallbackToDefaults();
            }
        });
    }

    private void fallbackToDefaults() {
        // Defaults never replace settings already loaded from the cache or from an earlier fetch.
        if (settingsRef.get() == null) {
            settingsRef.set(defaultSettings);
            settingsTaskRef.get().trySetResult(defaultSettings);
        }
    }

    @Override
    public Task<EventRule> getEventRuleAsync(String eventCode) {
        TaskCompletionSource<EventRule> resultSource = new TaskCompletionSource<>();
        // Runs on executor once the shared task succeeds, so the returned task stays pending until
        // the cache, a fetch or the defaults complete it, and it resolves with the rule from that
        // first settings object.
        settingsTaskRef.get().getTask().addOnSuccessListener(executor, settings -> {
                    resultSource.trySetResult(settings.getEventRule(eventCode));
                }
        );
        return resultSource.getTask();
    }

    @Override
    public EventRule getEventRuleSync(String eventCode) {
        // Returns null until settings exist, whereas getEventRules falls back to the defaults.
        if (settingsRef.get() != null) {
            return settingsRef.get().getEventRule(eventCode);
        }
        return null;
    }

    public Map<String, EventRule> getEventRules() {
        Settings settings = settingsRef.get();
        if (settings == null) {
            return defaultSettings.getEventRules();
        }
        return settings.getEventRules();
    }

    public Task<Settings> getSettingsTask() {
        return settingsTaskRef.get().getTask();
    }

    public void init() {
        settingsCache = new SettingsCache(application.getApplicationContext(), logger);
        loadCachedSettings();
        AppLifecycleSubject.getInstance().addObserver(this);
        fetchSettings();
    }

    @Override
    public void onBackground(Activity activity) {
        lastBackgroundTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void onForeground(Activity activity) {
        // Example: backgrounded at elapsed time 1,000,000 ms and foregrounded at 2,900,000 ms
        // gives 1,900,000 ms, which meets the 1,800,000 ms (30 minute) threshold, so settings are
        // fetched again.
        long timeInBg = SystemClock.elapsedRealtime() - lastBackgroundTime;
        if (lastBackgroundTime != 0 && timeInBg >= 1000 * 60 * 30) {
            fetchSettings();
        }
    }

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    @Override
    public void setTransform(String eventCode, EventRuleTransform transform) {
        SettingsParser.registerTransform(eventCode, transform);
    }


    private JSONObject requestSettings() throws IOException, JSONException {
        InputStream inputStream = null;
        HttpURLConnection conn = null;
        InputStream errorStream = null;
        try {
            URL url = new URL(buildSettingsUrl());
            conn = (HttpURLConnection) url.openConnection();
            // Both timeouts are 10,000 ms, the unit HttpURLConnection uses.
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(10000);
            conn.connect();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inputStream = conn.getInputStream();
            } else {
                // A non-200 response logs the error body and returns null instead of throwing.
                errorStream = conn.getErrorStream();
                String responseMsg = CommonUtils.streamToString(errorStream);
                logger.w("settings request fail. responseCode=" + conn.getResponseCode() + ", msg=" + responseMsg);
                return null;
            }
            String respData = CommonUtils.streamToString(inputStream);
            JSONObject json = new JSONObject(respData);
            // getBoolean throws JSONException when the success key is missing, and the fetch
            // handles that like a network error; a false success value returns null.
            if (json.getBoolean("success")) {
                return json.getJSONObject("data");
            }
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            CommonUtils.closeSafely(inputStream);
            CommonUtils.closeSafely(errorStream);
        }
    }

    private String buildSettingsUrl() {
        StringBuilder uri = new StringBuilder();
        if (!options.isOnline()) {
            uri.append("https://pre-setting-emas.aliyuncs.com/api/v1/sample");
        } else {
            uri.append("https://setting-emas.aliyuncs.com/api/v1/sample");
        }
        // The signed string, for example appId=K@android&timestamp=123, goes into the query as is,
        // and sign carries the HMAC of exactly that string keyed by the app secret, so parameter
        // order and spelling must match on both sides.
        StringBuilder signParams = new StringBuilder();
        signParams.append("appId");
        signParams.append('=');
        signParams.append(options.getAppKey());
        signParams.append('@');
        signParams.append("android");

        signParams.append('&');
        signParams.append("timestamp");
        signParams.append('=');
        long timestamp = System.currentTimeMillis();
        signParams.append(timestamp);

        uri.append('?');
        uri.append(signParams);

        uri.append('&');
        uri.append("sign");
        uri.append('=');
        String sign = HmacUtils.getHmac(signParams.toString(), options.getAppSecret());
        uri.append(sign);
        return uri.toString();
    }
}

/*
 * Wraps the Alibaba Cloud APM and push SDKs in methods that return booleans or status maps instead
 * of throwing. initializeApm, called directly or through initializeApmFromConfig, must succeed
 * first. It sets a static flag that each APM method checks through ensureApmReady, so APM calls
 * made before a successful start are logged and return false. Push methods fetch the push service
 * from PushServiceFactory on each call and ignore that flag. SDK exceptions are caught and logged
 * under one tag, and the boolean tells the caller whether the call went through.
 */
package cc.fss.capacitor.emas;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.aliyun.emas.apm.Apm;
import com.aliyun.emas.apm.ApmOptions;
import com.aliyun.emas.apm.crash.ApmCrashAnalysis;
import com.aliyun.emas.apm.crash.ApmCrashAnalysisComponent;
import com.aliyun.emas.apm.logger.LoggerLevel;
import com.aliyun.emas.apm.mem.monitor.ApmMemMonitorComponent;
import com.aliyun.emas.apm.performance.ApmPerformanceComponent;
import com.aliyun.emas.apm.remote.log.ApmRemoteLogComponent;
import com.getcapacitor.JSObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class Emas {

    private static final String TAG = "EmasPlugin";
    
    /**
     * Static, so it is shared by every Emas instance, and volatile, so readers such as
     * isApmInitialized and getStatus see a start made on another thread without locking. Only
     * initializeApm sets it, and it stays false if Apm.start reports failure or throws.
     */
    private static volatile boolean apmStarted = false;

    /**
     * Holds the application context rather than the passed one, so it can be cast to Application
     * when the APM options are built.
     */
    private final Context appContext;

    public Emas(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public static boolean isApmInitialized() {
        return apmStarted;
    }

    public synchronized boolean initializeApm(String appKey, String appSecret, String appRsaSecret) {
        return initializeApm(appKey, appSecret, appRsaSecret, true);
    }

    /**
     * Synchronized locks only this instance; the shared flag is what turns a repeat call into a
     * no-op that returns true. appKey and appSecret are required, while appRsaSecret is optional.
     */
    public synchronized boolean initializeApm(String appKey, String appSecret, String appRsaSecret, boolean openDebug) {
        if (apmStarted) {
            Log.i(TAG, "APM 已经初始化，跳过");
            return true;
        }

        if (appKey == null || appKey.isEmpty() || appSecret == null || appSecret.isEmpty()) {
            Log.e(TAG, "EMAS 配置不完整：缺少 appKey 或 appSecret");
            return false;
        }

        try {
            // If the application context is not an Application, the cast throws a
            // ClassCastException, which the catch below turns into false. The same four components
            // are registered on every start.
            ApmOptions.Builder builder = new ApmOptions.Builder()
                .setApplication((Application) appContext)
                .setAppKey(appKey)
                .setAppSecret(appSecret)
                .addComponent(ApmCrashAnalysisComponent.class)
                .addComponent(ApmMemMonitorComponent.class)
                .addComponent(ApmRemoteLogComponent.class)
                .addComponent(ApmPerformanceComponent.class)
                .openDebug(openDebug);

            if (appRsaSecret != null && !appRsaSecret.isEmpty()) {
                builder.setAppRsaSecret(appRsaSecret);
            }

            ApmOptions options = builder.build();
            // preStart receives the options before start runs. The result of start becomes the
            // shared flag, so a failed start leaves later APM calls rejected and lets a later call
            // try again.
            Apm.preStart(options);
            apmStarted = Apm.start();
            if (apmStarted) {
                Log.i(TAG, "✅ 阿里云移动监控 APM 启动成功");
            } else {
                Log.e(TAG, "❌ 阿里云移动监控 APM 启动失败");
            }
            return apmStarted;
        } catch (Exception e) {
            Log.e(TAG, "初始化 APM 异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Stricter than the direct overload: isValid also demands a non-empty appRsaSecret, so a
     * config with only a key and a secret is rejected here, though initializeApm would accept it.
     */
    public boolean initializeApmFromConfig(EmasConfig config, boolean openDebug) {
        if (config == null || !config.isValid()) {
            Log.e(TAG, "EMAS 配置无效，请检查 capacitor.config.json 的 plugins.Emas");
            return false;
        }
        return initializeApm(
            config.appKey,
            config.appSecret,
            config.appRsaSecret,
            openDebug
        );
    }

    public boolean setCustomKey(String key, String value) {
        if (!ensureApmReady()) return false;
        try {
            Apm.setCustomKey(key, value);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "setCustomKey 失败: " + e.getMessage(), e);
            return false;
        }
    }

    public boolean setUserId(String userId) {
        if (!ensureApmReady()) return false;
        try {
            Apm.setUserId(userId);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "setUserId 失败: " + e.getMessage(), e);
            return false;
        }
    }

    public boolean setUserNick(String userNick) {
        if (!ensureApmReady()) return false;
        try {
            Apm.setUserNick(userNick);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "setUserNick 失败: " + e.getMessage(), e);
            return false;
        }
    }

    public boolean setLoggerLevel(String level) {
        if (!ensureApmReady()) return false;
        try {
            Apm.setLoggerLevel(parseLoggerLevel(level));
            return true;
        } catch (Exception e) {
            Log.e(TAG, "setLoggerLevel 失败: " + e.getMessage(), e);
            return false;
        }
    }

    public boolean crashLog(String message) {
        if (!ensureApmReady()) return false;
        try {
            ApmCrashAnalysis.getInstance().log(message);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "crashLog 失败: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Folds message, code and extra into one RuntimeException message. For example, "timeout", 504
     * and {"u":1} give "timeout (504) {"u":1}", and a null or empty extra leaves "timeout (504)".
     * The exception is built here, so its stack trace is the native call stack at this point.
     */
    public boolean crashRecordError(String message, int code, JSONObject extra) {
        if (!ensureApmReady()) return false;
        try {
            String fullMessage = message + " (" + code + ")";
            if (extra != null && extra.length() > 0) {
                fullMessage += " " + extra.toString();
            }
            ApmCrashAnalysis.getInstance().recordException(new RuntimeException(fullMessage));
            return true;
        } catch (Exception e) {
            Log.e(TAG, "crashRecordError 失败: " + e.getMessage(), e);
            return false;
        }
    }

    public boolean remoteLog(String tag, String level, String message) {
        if (!ensureApmReady()) return false;
        try {
            EmasNativeLog.remote(tag, level, message);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "remoteLog 失败: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Makes no SDK call and only confirms that APM has started; the memory monitor component
     * registered at start does the collecting.
     */
    public boolean triggerMemoryAnalysis() {
        if (!ensureApmReady()) return false;
        Log.i(TAG, "内存分析由 SDK 自动采集，无需手动触发");
        return true;
    }

    /**
     * initialized reflects the shared flag at call time; the other entries are fixed literals, not
     * values read from the SDK.
     */
    public Map<String, Object> getStatus() {
        Map<String, Object> map = new HashMap<>();
        map.put("initialized", apmStarted);
        map.put("sdkName", "阿里云移动监控");
        map.put("version", "2.4.0");
        map.put("platform", "Android");
        return map;
    }

    /**
     * Reports failure both when the SDK throws and when it returns a null or empty ID, so success
     * true guarantees a non-empty deviceId.
     */
    public Map<String, Object> getDeviceId() {
        Map<String, Object> map = new HashMap<>();
        try {
            String deviceId = PushServiceFactory.getCloudPushService().getDeviceId();
            if (deviceId != null && !deviceId.isEmpty()) {
                map.put("success", true);
                map.put("deviceId", deviceId);
            } else {
                map.put("success", false);
                map.put("message", "无法获取设备 ID，请确保推送 SDK 已初始化");
            }
        } catch (Exception e) {
            map.put("success", false);
            map.put("message", e.getMessage());
        }
        return map;
    }

    /**
     * Unlike getDeviceId, success is true whenever the service can be fetched, even if deviceId is
     * null or empty.
     */
    public Map<String, Object> getPushStatus() {
        Map<String, Object> map = new HashMap<>();
        try {
            CloudPushService cloudPushService = PushServiceFactory.getCloudPushService();
            map.put("success", true);
            map.put("deviceId", cloudPushService.getDeviceId());
            map.put("sdkVersion", "3.8.4");
            map.put("platform", "Android");
        } catch (Exception e) {
            map.put("success", false);
            map.put("message", e.getMessage());
        }
        return map;
    }

    public boolean setPushLogLevel(String level) {
        try {
            PushServiceFactory.getCloudPushService().setLogLevel(parsePushLogLevel(level));
            return true;
        } catch (Exception e) {
            Log.e(TAG, "setPushLogLevel 失败: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * The tag is sent as a one-element array with no alias. Returning true only means the request
     * reached the SDK; the outcome arrives later through callback.
     */
    public boolean bindTag(String tag, CommonCallback callback) {
        try {
            PushServiceFactory.getCloudPushService().bindTag(1, new String[] { tag }, null, callback);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "bindTag 失败: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Uses the same target argument and array form as bindTag, so a tag bound there can be removed
     * here.
     */
    public boolean unbindTag(String tag, CommonCallback callback) {
        try {
            PushServiceFactory.getCloudPushService().unbindTag(1, new String[] { tag }, null, callback);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "unbindTag 失败: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * As with bindTag, the boolean covers only the call itself, and the callback reports the
     * result.
     */
    public boolean bindAlias(String alias, CommonCallback callback) {
        try {
            PushServiceFactory.getCloudPushService().addAlias(alias, callback);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "bindAlias 失败: " + e.getMessage(), e);
            return false;
        }
    }

    public boolean unbindAlias(String alias, CommonCallback callback) {
        try {
            PushServiceFactory.getCloudPushService().removeAlias(alias, callback);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "unbindAlias 失败: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Copies each top-level key into a new JSONObject. A null input yields an empty object, and
     * keys whose put throws are skipped, so the result can hold fewer keys than the input.
     */
    public static JSONObject toJsonObject(JSObject obj) {
        JSONObject json = new JSONObject();
        if (obj == null) return json;
        Iterator<String> keys = obj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                json.put(key, obj.get(key));
            } catch (Exception ignored) {}
        }
        return json;
    }

    private boolean ensureApmReady() {
        if (!apmStarted) {
            Log.w(TAG, "APM 尚未初始化");
            return false;
        }
        return true;
    }

    /**
     * Case-insensitive, and null or unrecognized names yield INFO. For example, "Warning"
     * lowercases to "warning" and falls through to WARN, while "notice" maps to INFO.
     */
    private LoggerLevel parseLoggerLevel(String level) {
        if (level == null) return LoggerLevel.INFO;
        switch (level.toLowerCase()) {
            case "error": return LoggerLevel.ERROR;
            case "warning":
            case "warn": return LoggerLevel.WARN;
            case "notice": return LoggerLevel.INFO;
            case "info": return LoggerLevel.INFO;
            case "debug": return LoggerLevel.DEBUG;
            default: return LoggerLevel.INFO;
        }
    }

    /**
     * Maps level names to the integers passed to the push service's setLogLevel. "DEBUG"
     * lowercases to "debug" and yields 2, and "error" yields 0. warn, warning, info, null and any
     * other name all yield 1.
     */
    private int parsePushLogLevel(String level) {
        if (level == null) return 1;
        switch (level.toLowerCase()) {
            case "error": return 0;
            case "warning":
            case "warn": return 1;
            case "debug": return 2;
            case "info": return 1;
            default: return 1;
        }
    }
}

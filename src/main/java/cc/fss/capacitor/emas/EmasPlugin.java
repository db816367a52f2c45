/*
 * Exposes EMAS APM and push operations to JavaScript through Capacitor, delegating the SDK work to
 * an Emas instance created in load. When privacy consent is already stored at load time, APM is
 * initialized from plugin config without any JS call. Most methods validate their arguments inside
 * a task posted to the bridge's main-thread queue: APM methods go through runApmMethod, which
 * rejects until APM is initialized, and push methods go through runPushMethod, which has no such
 * gate. Results are JSObjects carrying a success flag. Argument errors reject with only their
 * message, and other exceptions reject with the exception attached.
 */
package cc.fss.capacitor.emas;

import android.util.Log;

import com.alibaba.sdk.android.push.CommonCallback;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Map;

import org.json.JSONObject;

/**
 * EMAS Capacitor 插件 - Android 端
 *
 * @CapacitorPlugin 注解自动向 Capacitor 注册该插件
 * 插件加载后 JS 端可通过 Capacitor.Plugins.Emas 访问所有 @PluginMethod
 */
@CapacitorPlugin(name = "Emas")
public class EmasPlugin extends Plugin {

    /**
     * Tag for the plugin's own logcat entries, including the outcomes of push bind and unbind
     * callbacks.
     */
    private static final String TAG = "EmasPlugin";

    /** EMAS 核心实现类 */
    private Emas implementation;

    /**
     * 插件重写: load()
     * 在插件加载时触发，读取已授权隐私协议后自动初始化 APM。
     */
    @Override
    public void load() {
        super.load();
        // 初始化 EMAS 核心实现
        implementation = new Emas(getContext());
        // 若已授权则自动初始化 APM
        tryAutoInitializeApm();
    }

    /**
     * 尝试自动初始化 EMAS SDK（已授权隐私协议时）
     *
     * 使用 executeOnMainThread 在 Capacitor 主线程队列中执行。
     */
    private void tryAutoInitializeApm() {
        // Consent is read once, synchronously, during load; if it is stored later, only an
        // explicit initialize call from JS starts APM.
        if (!EmasPrivacy.isAccepted(getContext())) {
            return;
        }
        // 在主线程执行初始化
        getBridge().executeOnMainThread(() -> {
            // The queued lambda reads implementation, so load must assign it before calling this
            // method.
            EmasConfig config = EmasConfig.loadAndroid(getContext(), getConfig());
            boolean debug = EmasConfig.isOpenDebug(getConfig());
            // A false result is only logged; load still completes, and JS can retry through
            // initialize.
            boolean ok = implementation.initializeApmFromConfig(config, debug);
            if (ok) {
                Log.i(TAG, "插件 load() 已自动初始化 APM");
            } else {
                Log.w(TAG, "插件 load() 自动初始化 APM 失败");
            }
        });
    }

    // ─── 以下为 JS 可调用的 @PluginMethod ────────────────────────────────────

    /**
     * 初始化 EMAS APM。
     *
     * appKey / appSecret / appRsaSecret 均有值时直接使用，否则从插件配置读取。
     *
     * 隐私协议：用户未同意时直接拒绝调用。
     *
     * @param call appKey?, appSecret?, appRsaSecret?
     */
    @PluginMethod
    public void initialize(PluginCall call) {
        // Arguments are read before the consent check, but without consent the call is rejected
        // and none of them is used.
        String appKey = call.getString("appKey");
        String appSecret = call.getString("appSecret");
        String appRsaSecret = call.getString("appRsaSecret");
        if (!EmasPrivacy.isAccepted(getContext())) {
            call.reject("用户尚未同意隐私协议");
            return;
        }
        getBridge().executeOnMainThread(() -> {
            try {
                boolean debug = EmasConfig.isOpenDebug(getConfig());
                boolean ok;
                // The explicit credentials are used only when all three are present and non-empty.
                // If any one is missing or empty, the whole set comes from plugin config.
                if (new EmasConfig(appKey, appSecret, appRsaSecret).isValid()) {
                    // 参数明确传入：直接使用
                    ok = implementation.initializeApm(appKey, appSecret, appRsaSecret, debug);
                } else {
                    // 从插件配置读取
                    EmasConfig config = EmasConfig.loadAndroid(getContext(), getConfig());
                    ok = implementation.initializeApmFromConfig(config, debug);
                }
                // A failed initialization still resolves rather than rejects, so callers must
                // inspect the success flag.
                JSObject ret = new JSObject();
                ret.put("success", ok);
                ret.put("message", ok ? "SDK 初始化成功" : "SDK 初始化失败");
                call.resolve(ret);
            } catch (Exception e) {
                // Blank credentials never reach this point as an error because they fall back to
                // config; only exceptions thrown during initialization are rejected here.
                call.reject("初始化失败: " + e.getMessage(), e);
            }
        });
    }

    /**
     * 设置 APM 自定义 k-v。
     *
     * key 和 value 均为必需的非空字符串参数。
     *
     * @param call 包含 key 和 value 参数
     */
    @PluginMethod
    public void setCustomKey(PluginCall call) {
        // runApmMethod rejects before this lambda runs when APM is not initialized; key is checked
        // before value, so a call missing both reports key.
        runApmMethod(call, () -> {
            String key = requireString(call, "key");
            String value = requireString(call, "value");
            return successResult(implementation.setCustomKey(key, value));
        });
    }

    /**
     * 查询 EMAS 当前状态。
     */
    @PluginMethod
    public void getStatus(PluginCall call) {
        // Unlike most methods, status is read on the calling thread instead of being queued to the
        // main thread, and no initialization gate applies.
        Map<String, Object> status = implementation.getStatus();
        call.resolve(toJSObject(status));
    }

    /**
     * 绑定用户身份 – setUserId
     *
     * @param call 包含 userId 参数
     */
    @PluginMethod
    public void setUserId(PluginCall call) {
        runApmMethod(call, () -> {
            String userId = requireString(call, "userId");
            return successResult(implementation.setUserId(userId));
        });
    }

    /**
     * 绑定用户信息 – setUserNick
     *
     * @param call 包含 userNick 参数
     */
    @PluginMethod
    public void setUserNick(PluginCall call) {
        runApmMethod(call, () -> {
            String userNick = requireString(call, "userNick");
            return successResult(implementation.setUserNick(userNick));
        });
    }

    /**
     * 控制原生 APM logger 等级。
     *
     * @param call 包含 level 参数
     */
    @PluginMethod
    public void setLoggerLevel(PluginCall call) {
        runApmMethod(call, () -> {
            String level = requireString(call, "level");
            return successResult(implementation.setLoggerLevel(level));
        });
    }

    /**
     * 手动上报简单日志 – crashLog
     *
     * 仅在 APM 已初始化（用户已同意隐私协议）时上报。
     *
     * @param call 包含 message 参数
     */
    @PluginMethod
    public void crashLog(PluginCall call) {
        runApmMethod(call, () -> {
            String message = requireString(call, "message");
            return successResult(implementation.crashLog(message));
        });
    }

    /**
     * 手动上报错误 – crashRecordError
     *
     * @param call 包含 domain、code 和可选 userInfo 参数
     */
    @PluginMethod
    public void crashRecordError(PluginCall call) {
        runApmMethod(call, () -> {
            String domain = requireString(call, "domain");
            // getInt gives null when code is absent, and that null is turned into the same kind of
            // argument rejection that requireString produces.
            Integer code = call.getInt("code");
            if (code == null) {
                throw new IllegalArgumentException("缺少必需参数: code");
            }
            // userInfo is optional and is handed to Emas.toJsonObject without a presence check.
            JSONObject userInfo = Emas.toJsonObject(call.getObject("userInfo"));
            return successResult(implementation.crashRecordError(domain, code, userInfo));
        });
    }

    /**
     * 模块化远程日志 – remoteLog
     *
     * @param call 包含 moduleName、level 和 message 参数
     */
    @PluginMethod
    public void remoteLog(PluginCall call) {
        runApmMethod(call, () -> {
            String moduleName = requireString(call, "moduleName");
            String level = requireString(call, "level");
            String message = requireString(call, "message");
            return successResult(implementation.remoteLog(moduleName, level, message));
        });
    }

    /**
     * 手动触发内存分析
     *
     * @param call 调用上下文
     */
    @PluginMethod
    public void triggerMemoryAnalysis(PluginCall call) {
        runApmMethod(call, () -> {
            boolean ok = implementation.triggerMemoryAnalysis();
            JSObject ret = successResult(ok);
            // The message text only mirrors the boolean result; a false result still resolves.
            ret.put("message", ok ? "内存分析已触发" : "内存分析触发失败");
            return ret;
        });
    }

    /**
     * 获取设备唯一标识 – getDeviceId
     */
    @PluginMethod
    public void getDeviceId(PluginCall call) {
        // Resolves with the device-id map copied into a JSObject; no APM gate applies, unlike the
        // crash and user methods.
        getBridge().executeOnMainThread(() -> call.resolve(toJSObject(implementation.getDeviceId())));
    }

    /**
     * APNs 设备注册（推送注册）
     *
     * Android 平台不使用 APNs，此方法为兼容 iOS 接口保留。
     *
     * @param call 调用上下文
     */
    @PluginMethod
    public void registerDevice(PluginCall call) {
        call.unimplemented("Android 不使用 APNs DeviceToken，推送注册由 Application 层完成");
    }

    /**
     * 获取 APNs DeviceToken（仅 iOS）
     *
     * @param call 调用上下文
     */
    @PluginMethod
    public void getApnsDeviceToken(PluginCall call) {
        call.unimplemented("Android 不支持 APNs DeviceToken");
    }

    /**
     * 绑定推送标签 – bindTag
     */
    @PluginMethod
    public void bindTag(PluginCall call) {
        runPushMethod(call, () -> {
            String tag = requireString(call, "tag");
            // The SDK reports the outcome later through the callback, which only logs it; the JS
            // call resolves with success true as soon as the request is submitted, before the bind
            // has completed.
            implementation.bindTag(tag, noopCallback("bindTag"));
            return submittedResult("绑定标签请求已提交");
        });
    }

    /**
     * 解绑推送标签 – unbindTag
     */
    @PluginMethod
    public void unbindTag(PluginCall call) {
        runPushMethod(call, () -> {
            String tag = requireString(call, "tag");
            implementation.unbindTag(tag, noopCallback("unbindTag"));
            return submittedResult("解绑标签请求已提交");
        });
    }

    /**
     * 绑定推送别名 – bindAlias
     */
    @PluginMethod
    public void bindAlias(PluginCall call) {
        runPushMethod(call, () -> {
            String alias = requireString(call, "alias");
            implementation.bindAlias(alias, noopCallback("bindAlias"));
            return submittedResult("绑定别名请求已提交");
        });
    }

    /**
     * 解绑推送别名 – unbindAlias
     */
    @PluginMethod
    public void unbindAlias(PluginCall call) {
        runPushMethod(call, () -> {
            String alias = requireString(call, "alias");
            implementation.unbindAlias(alias, noopCallback("unbindAlias"));
            return submittedResult("解绑别名请求已提交");
        });
    }

    /**
     * 获取 EMAS Push 推送服务当前状态
     */
    @PluginMethod
    public void getPushStatus(PluginCall call) {
        // Push status is read on the main thread with no initialization gate.
        getBridge().executeOnMainThread(() -> call.resolve(toJSObject(implementation.getPushStatus())));
    }

    /**
     * 设置推送 SDK 的日志级别。
     *
     * @param call 包含 level 参数
     */
    @PluginMethod
    public void setPushLogLevel(PluginCall call) {
        runPushMethod(call, () -> {
            String level = requireString(call, "level");
            // Unlike bind and unbind, this returns the implementation's boolean directly as the
            // success flag.
            return successResult(implementation.setPushLogLevel(level));
        });
    }

    /**
     * The initialization check runs inside the queued task, so it reflects state when the task
     * executes rather than when the call arrived.
     */
    private void runApmMethod(PluginCall call, ApmTask task) {
        getBridge().executeOnMainThread(() -> {
            try {
                if (!Emas.isApmInitialized()) {
                    call.reject("APM 尚未初始化，请确保用户已同意隐私协议");
                    return;
                }
                call.resolve(task.run());
            } catch (IllegalArgumentException e) {
                call.reject(e.getMessage());
            } catch (Exception e) {
                call.reject(e.getMessage(), e);
            }
        });
    }

    /**
     * Same dispatch and error mapping as runApmMethod but without the APM gate, so push methods
     * run even before consent or initialization.
     */
    private void runPushMethod(PluginCall call, ApmTask task) {
        getBridge().executeOnMainThread(() -> {
            try {
                call.resolve(task.run());
            } catch (IllegalArgumentException e) {
                call.reject(e.getMessage());
            } catch (Exception e) {
                call.reject(e.getMessage(), e);
            }
        });
    }

    /**
     * Both null and empty strings count as missing, while whitespace-only values pass.
     */
    private String requireString(PluginCall call, String key) {
        String value = call.getString(key);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("缺少必需参数: " + key);
        }
        return value;
    }

    private JSObject successResult(boolean ok) {
        JSObject ret = new JSObject();
        ret.put("success", ok);
        return ret;
    }

    private JSObject submittedResult(String message) {
        JSObject ret = new JSObject();
        // success is always true here because the result reports submission, not the SDK's later
        // answer.
        ret.put("success", true);
        ret.put("message", message);
        return ret;
    }

    /**
     * The callback only logs, success at debug level and failure at error level with the SDK's
     * code and message; nothing reaches the JS caller.
     */
    private CommonCallback noopCallback(String action) {
        return new CommonCallback() {
            @Override
            public void onSuccess(String message) {
                Log.d(TAG, action + " 成功: " + message);
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                Log.e(TAG, action + " 失败: " + errorCode + " - " + errorMessage);
            }
        };
    }

    /**
     * 将 Map<String, Object> 转为 JSObject（Capacitor 传输对象）
     */
    private JSObject toJSObject(Map<String, Object> map) {
        // Copies entries one by one in the map's iteration order; an empty map yields an empty
        // object.
        JSObject obj = new JSObject();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            obj.put(entry.getKey(), entry.getValue());
        }
        return obj;
    }

    /**
     * Shared by runApmMethod and runPushMethod; run may throw any exception, and both wrappers
     * turn it into a rejection.
     */
    private interface ApmTask {
        JSObject run() throws Exception;
    }
}

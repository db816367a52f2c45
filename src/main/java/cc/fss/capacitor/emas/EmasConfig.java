/*
 * Resolves APM credentials and push notification channel settings for Android from the "Emas"
 * plugin entry of the Capacitor config, falling back to the app package's string resources.
 * Credentials are tried in order: the "android" sub-object, then top-level keys, then resources,
 * and the first set that passes isValid wins. The resource set is returned without validation, so
 * callers such as Emas.initializeApmFromConfig still check isValid. Missing values become empty
 * strings rather than null.
 */
package cc.fss.capacitor.emas;

import android.content.Context;
import android.content.res.Resources;

import com.getcapacitor.CapConfig;
import com.getcapacitor.PluginConfig;

import org.json.JSONObject;

public final class EmasConfig {
    public final String appKey;
    public final String appSecret;
    public final String appRsaSecret;

    public EmasConfig(String appKey, String appSecret, String appRsaSecret) {
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.appRsaSecret = appRsaSecret;
    }

    /**
     * All three values must be non-empty, including appRsaSecret.
     */
    public boolean isValid() {
        return appKey != null && !appKey.isEmpty()
            && appSecret != null && !appSecret.isEmpty()
            && appRsaSecret != null && !appRsaSecret.isEmpty();
    }

    public static EmasConfig loadAndroid(Context context) {
        CapConfig capConfig = CapConfig.loadDefault(context);
        PluginConfig config = capConfig.getPluginConfiguration("Emas");
        return loadAndroid(context, config);
    }

    /**
     * Example: if the "android" object lacks appRsaSecret, that set fails isValid and the
     * top-level keys are tried next. If those are also incomplete, the resources aliyun_app_key,
     * aliyun_app_secret and aliyun_app_rsa_secret are read.
     */
    public static EmasConfig loadAndroid(Context context, PluginConfig config) {
        EmasConfig fromCapacitor = fromPluginConfig(config, "android");
        if (fromCapacitor != null && fromCapacitor.isValid()) {
            return fromCapacitor;
        }
        fromCapacitor = fromPluginConfig(config, null);
        if (fromCapacitor != null && fromCapacitor.isValid()) {
            return fromCapacitor;
        }
        return fromContextFallback(context);
    }

    /**
     * Debug stays on unless a non-empty config sets openDebug to false.
     */
    public static boolean isOpenDebug(PluginConfig config) {
        if (config == null || config.isEmpty()) {
            return true;
        }
        return config.getBoolean("openDebug", true);
    }

    /**
     * A present "push" object wins even if some of its keys are missing; those are filled with the
     * literal defaults. Resources are read only when there is no config or no push object, and
     * they can yield empty strings.
     */
    public static PushChannelConfig loadPushChannel(Context context, PluginConfig config) {
        if (config != null && !config.isEmpty()) {
            JSONObject push = config.getObject("push");
            if (push != null) {
                return new PushChannelConfig(
                    push.optString("channelId", "aliyun_push_default"),
                    push.optString("channelName", "阿里云推送"),
                    push.optString("channelDescription", "阿里云推送通知渠道")
                );
            }
        }
        return PushChannelConfig.fromContextFallback(context);
    }

    public static PushChannelConfig loadPushChannel(Context context) {
        CapConfig capConfig = CapConfig.loadDefault(context);
        PluginConfig config = capConfig.getPluginConfiguration("Emas");
        return loadPushChannel(context, config);
    }

    /**
     * With a platform key, returns null when that sub-object is absent, so the caller moves on to
     * the next source. Without one, it reads the top-level keys, each defaulting to an empty
     * string.
     */
    private static EmasConfig fromPluginConfig(PluginConfig config, String platformKey) {
        if (config == null || config.isEmpty()) {
            return null;
        }
        if (platformKey != null) {
            JSONObject json = config.getObject(platformKey);
            if (json != null) {
                return fromJson(json);
            }
            return null;
        }
        return new EmasConfig(
            config.getString("appKey", ""),
            config.getString("appSecret", ""),
            config.getString("appRsaSecret", "")
        );
    }

    private static EmasConfig fromJson(JSONObject json) {
        return new EmasConfig(
            json.optString("appKey", ""),
            json.optString("appSecret", ""),
            json.optString("appRsaSecret", "")
        );
    }

    private static EmasConfig fromContextFallback(Context context) {
        Context appContext = context.getApplicationContext();
        Resources res = appContext.getResources();
        String pkg = appContext.getPackageName();
        return new EmasConfig(
            getString(res, pkg, "aliyun_app_key"),
            getString(res, pkg, "aliyun_app_secret"),
            getString(res, pkg, "aliyun_app_rsa_secret")
        );
    }

    /**
     * getIdentifier returns 0 when the package has no string resource with that name. This is
     * mapped to an empty string, so isValid rejects the value instead of getString throwing.
     */
    private static String getString(Resources res, String pkg, String name) {
        int id = res.getIdentifier(name, "string", pkg);
        if (id == 0) {
            return "";
        }
        return res.getString(id);
    }

    public static final class PushChannelConfig {
        public final String channelId;
        public final String channelName;
        public final String channelDescription;

        public PushChannelConfig(String channelId, String channelName, String channelDescription) {
            this.channelId = channelId;
            this.channelName = channelName;
            this.channelDescription = channelDescription;
        }

        private static PushChannelConfig fromContextFallback(Context context) {
            Resources res = context.getApplicationContext().getResources();
            String pkg = context.getApplicationContext().getPackageName();
            return new PushChannelConfig(
                getString(res, pkg, "aliyun_push_channel_id"),
                getString(res, pkg, "aliyun_push_channel_name"),
                getString(res, pkg, "aliyun_push_channel_description")
            );
        }

        /**
         * Same lookup as the outer helper: an absent resource gives an empty string.
         */
        private static String getString(Resources res, String pkg, String name) {
            int id = res.getIdentifier(name, "string", pkg);
            if (id == 0) {
                return "";
            }
            return res.getString(id);
        }
    }
}

/*
 * Stand-in for the Alibaba Cloud push SDK's PushServiceFactory (outside SDK, served by no reachable
 * registry), with a small working CloudPushService written from its callers (MainApplication, Emas):
 * init keeps the app key/secret and refuses empty ones; register makes a device id once per install
 * (kept in SharedPreferences, so a restart keeps it) and answers on the main thread; tags and aliases
 * are kept for the registered device. There is no push server: messages reach the app as the
 * broadcasts the MessageReceiver stand-in defines.
 */
package com.alibaba.sdk.android.push.noonesdk;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class PushServiceFactory {
    private static final String TAG = "CloudPushService";
    private static final String PREFS = "cloud_push_service";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_TAGS = "tags";
    private static final String KEY_ALIASES = "aliases";
    private static final int TARGET_DEVICE = 1;

    private static LocalPushService service;

    private PushServiceFactory() {
    }

    /**
     * Keeps the config. One Application is one process: a config for another Application starts a
     * fresh service, a repeated init for the same one only updates the key/secret.
     */
    public static synchronized void init(PushInitConfig config) {
        if (config == null || config.application == null) {
            throw new IllegalArgumentException("PushInitConfig needs an application");
        }
        if (isEmpty(config.appKey) || isEmpty(config.appSecret)) {
            throw new IllegalArgumentException("appKey and appSecret must not be empty");
        }
        if (service == null || service.application != config.application) {
            service = new LocalPushService(config.application);
        }
        service.appKey = config.appKey;
        service.appSecret = config.appSecret;
        service.log(1, Log.INFO, "init appKey=" + config.appKey);
    }

    public static synchronized CloudPushService getCloudPushService() {
        if (service == null) {
            throw new IllegalStateException("push SDK not initialized: call PushServiceFactory.init first");
        }
        return service;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static final class LocalPushService implements CloudPushService {
        final Application application;
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        volatile String appKey;
        volatile String appSecret;
        private volatile int logLevel = 1;
        private volatile String deviceId = "";

        LocalPushService(Application application) {
            this.application = application;
        }

        @Override
        public void register(Context context, CommonCallback callback) {
            if (context == null) {
                answer(callback, "INVALID_CONTEXT", "context must not be null");
                return;
            }
            String id;
            synchronized (this) {
                SharedPreferences prefs = prefs(context);
                id = prefs.getString(KEY_DEVICE_ID, null);
                if (isEmpty(id)) {
                    // In this stub the device id is made locally from a random UUID with its
                    // dashes removed, and register succeeds at once; the Alibaba Cloud push SDK
                    // gets the device id from its push server when it registers.
                    id = UUID.randomUUID().toString().replace("-", "");
                    prefs.edit().putString(KEY_DEVICE_ID, id).commit();
                }
                deviceId = id;
            }
            log(1, Log.INFO, "register ok deviceId=" + id);
            answer(callback, null, id);
        }

        @Override
        public String getDeviceId() {
            return deviceId;
        }

        @Override
        public void setLogLevel(int level) {
            if (level < 0 || level > 2) {
                log(0, Log.ERROR, "setLogLevel: unknown level " + level + ", kept " + logLevel);
                return;
            }
            logLevel = level;
        }

        @Override
        public void bindTag(int target, String[] tags, String alias, CommonCallback callback) {
            // In this stub the alias argument is ignored and any target other than 1 is refused;
            // the Alibaba Cloud push SDK also takes an account or alias target for tag binding,
            // and uses the alias argument for the alias target.
            changeSet(KEY_TAGS, target, tags, true, "bindTag", callback);
        }

        @Override
        public void unbindTag(int target, String[] tags, String alias, CommonCallback callback) {
            changeSet(KEY_TAGS, target, tags, false, "unbindTag", callback);
        }

        @Override
        public void addAlias(String alias, CommonCallback callback) {
            changeSet(KEY_ALIASES, TARGET_DEVICE, new String[] { alias }, true, "addAlias", callback);
        }

        @Override
        public void removeAlias(String alias, CommonCallback callback) {
            changeSet(KEY_ALIASES, TARGET_DEVICE, new String[] { alias }, false, "removeAlias", callback);
        }

        /** Adds or removes values of the registered device's tag or alias set (kept per install). */
        private void changeSet(String key, int target, String[] values, boolean add, String action,
                CommonCallback callback) {
            if (isEmpty(deviceId)) {
                answer(callback, "NOT_REGISTERED", action + ": device not registered");
                return;
            }
            if (target != TARGET_DEVICE) {
                answer(callback, "INVALID_TARGET", action + ": unsupported target " + target);
                return;
            }
            if (values == null || values.length == 0) {
                answer(callback, "INVALID_VALUE", action + ": nothing given");
                return;
            }
            for (String value : values) {
                if (isEmpty(value)) {
                    answer(callback, "INVALID_VALUE", action + ": empty value");
                    return;
                }
            }
            Set<String> now;
            synchronized (this) {
                SharedPreferences prefs = prefs(application);
                now = new HashSet<>(prefs.getStringSet(key, new HashSet<>()));
                if (add) {
                    now.addAll(Arrays.asList(values));
                } else {
                    now.removeAll(Arrays.asList(values));
                }
                prefs.edit().putStringSet(key, now).commit();
            }
            log(2, Log.DEBUG, action + " " + Arrays.toString(values) + " -> " + now);
            answer(callback, null, action + " ok: " + String.join(",", values));
        }

        /** Every answer reaches the callback on the main thread, after the call returned. */
        private void answer(CommonCallback callback, String errorCode, String message) {
            if (errorCode != null) {
                log(0, Log.ERROR, errorCode + " " + message);
            }
            if (callback == null) {
                return;
            }
            mainHandler.post(() -> {
                if (errorCode == null) {
                    callback.onSuccess(message);
                } else {
                    callback.onFailed(errorCode, message);
                }
            });
        }

        private SharedPreferences prefs(Context context) {
            return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        }

        void log(int minLevel, int priority, String message) {
            if (logLevel >= minLevel) {
                Log.println(priority, TAG, message);
            }
        }
    }
}

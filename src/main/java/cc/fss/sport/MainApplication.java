/*
 * Owns the process-wide push setup, deferred until privacy consent; onCreate adds nothing. Both
 * public entry points lead into a synchronized guard that lets the work run once per process. The
 * guarded step creates the notification channel from EmasConfig, then initializes the push SDK
 * with the configured key and secret, and registers the device on the main thread two seconds
 * later. The static pushInitialized flag is set before either step runs, so a failed step is not
 * retried in the same process. initAliyunIfPrivacyAccepted reads the preference key that
 * PrivacyPolicyActivity writes; initAliyunAfterPrivacyConsent skips that read.
 */
package cc.fss.sport;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import cc.fss.capacitor.emas.EmasConfig;
import cc.fss.capacitor.emas.EmasNativeLog;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushInitConfig;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;

/**
 * 应用 Application 类
 * 在用户同意隐私政策后初始化阿里云推送服务
 */
public class MainApplication extends Application {

    private static final String TAG = "MainApplication";
    /**
     * PrivacyPolicyActivity declares its own copies of these two values; both sets must stay equal
     * for consent to be read back.
     */
    public static final String PREFS_NAME = "privacy_prefs";
    public static final String KEY_PRIVACY_ACCEPTED = "privacy_accepted";

    // 使用 volatile 和同步，防止并发注册
    private static volatile boolean pushInitialized = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // 不在 onCreate 里初始化阿里云，等到隐私政策同意后再初始化
    }

    /**
     * 初始化阿里云推送服务
     */
    private void initAliyunPush() {
        try {
            // An invalid config returns before PushServiceFactory.init, so no registration is
            // scheduled.
            EmasConfig emasConfig = EmasConfig.loadAndroid(this);
            if (!emasConfig.isValid()) {
                EmasNativeLog.error(TAG, "EMAS 推送配置无效，请检查 capacitor.config.json 的 plugins.Emas.android");
                return;
            }

            EmasNativeLog.info(TAG, "开始初始化阿里云移动推送 SDK");

            // 配置初始化参数
            PushInitConfig config = new PushInitConfig.Builder()
                    .application(this)
                    .appKey(emasConfig.appKey)
                    .appSecret(emasConfig.appSecret)
                    .build();

            // 初始化推送服务
            PushServiceFactory.init(config);

            // Logged once init returns without throwing; device registration happens separately in
            // the delayed task below.
            EmasNativeLog.event(TAG, "push.init.success");

            // 在主线程延迟执行注册
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Fetched inside the delayed task, after init has already run on this
                        // thread.
                        CloudPushService pushService = PushServiceFactory.getCloudPushService();

                        // 设置日志级别
                        pushService.setLogLevel(2);

                        // 注册设备
                        pushService.register(MainApplication.this, new CommonCallback() {
                            @Override
                            public void onSuccess(String response) {
                                // Reads the device id from the captured pushService once
                                // registration succeeds.
                                EmasNativeLog.event(TAG, "push.register.success deviceId=" + pushService.getDeviceId());
                            }

                            @Override
                            public void onFailed(String errorCode, String errorMessage) {
                                // Registration failures are only logged, with the SDK's code and
                                // message.
                                EmasNativeLog.error(TAG, "push.register.failed " + errorCode + " - " + errorMessage);
                            }
                        });

                    } catch (Exception e) {
                        EmasNativeLog.error(TAG, "注册推送服务时发生异常", e);
                    }
                }
            }, 2000); // 延迟 2 秒执行

        } catch (Exception e) {
            EmasNativeLog.error(TAG, "初始化阿里云移动推送 SDK 时发生异常", e);
        }
    }

    /**
     * 创建推送通知通道
     */
    private void createPushNotificationChannel() {
        try {
            // Channel id, name and description come from configuration rather than being fixed
            // here.
            EmasConfig.PushChannelConfig channelConfig = EmasConfig.loadPushChannel(this);

            NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // IMPORTANCE_HIGH lets notifications on this channel appear as heads-up notifications.
            NotificationChannel channel = new NotificationChannel(
                    channelConfig.channelId,
                    channelConfig.channelName,
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription(channelConfig.channelDescription);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            // Android reads this pattern as alternating off and on durations in milliseconds: wait
            // 100, vibrate 200, wait 300, and so on.
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, null);
            channel.setShowBadge(true);

            // Creating a channel with an existing id is allowed; Android keeps settings the user
            // has changed, such as importance.
            notificationManager.createNotificationChannel(channel);
            EmasNativeLog.info(TAG, "推送通知通道创建成功: " + channelConfig.channelId);
        } catch (Exception e) {
            EmasNativeLog.error(TAG, "创建推送通知通道失败", e);
        }
    }

    /**
     * 仅在用户已同意隐私政策时才初始化阿里云服务。
     */
    public void initAliyunIfPrivacyAccepted() {
        try {
            android.content.SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            // A missing key counts as not accepted.
            boolean accepted = prefs.getBoolean(KEY_PRIVACY_ACCEPTED, false);

            if (!accepted) {
                Log.i(TAG, "用户尚未同意隐私协议，暂不初始化推送服务");
                return;
            }

            // Reached only when the stored flag is true.
            initPushServicesIfNeeded();

        } catch (Exception e) {
            EmasNativeLog.error(TAG, "检查隐私同意状态或初始化推送服务时发生异常", e);
        }
    }

    /**
     * 在用户同意隐私政策后初始化推送服务
     */
    public void initAliyunAfterPrivacyConsent() {
        // Skips the preference check, relying on the caller to have just recorded consent.
        initPushServicesIfNeeded();
    }

    /**
     * The synchronized method together with the volatile static flag keeps concurrent callers from
     * running the setup twice.
     */
    private synchronized void initPushServicesIfNeeded() {
        if (pushInitialized) {
            Log.d(TAG, "推送服务已初始化，跳过重复初始化");
            return;
        }
        // The flag is set before the work starts, so a re-entrant or later call returns even if
        // the steps below fail.
        pushInitialized = true;

        // 创建通知通道
        createPushNotificationChannel();

        // 初始化阿里云推送
        initAliyunPush();
    }
}

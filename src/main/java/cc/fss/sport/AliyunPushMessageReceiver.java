/*
 * Receives the push SDK's callbacks for data messages, notification arrival, opening, removal,
 * in-app display and clicks with no action, and turns each one into debug log lines. Every
 * callback wraps its work in a try/catch that sends failures to EmasNativeLog.error, so an
 * exception never escapes back into the SDK. Only the opened callback also records a structured
 * event through EmasNativeLog.event. Only onMessage uses the foreground check, and the result only
 * changes which log line is written. The callbacks share no state beyond the TAG constant.
 */
package cc.fss.sport;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import cc.fss.capacitor.emas.EmasNativeLog;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.alibaba.sdk.android.push.notification.CPushMessage;

import java.util.List;
import java.util.Map;

/**
 * 阿里云推送消息接收器
 *
 * 用于接收和处理推送消息、通知事件
 */
public class AliyunPushMessageReceiver extends MessageReceiver {

    /**
     * Tag shared by every Log and EmasNativeLog call here, so all receiver output can be filtered
     * together.
     */
    private static final String TAG = "AliyunPushMessageReceiver";

    /**
     * 判断应用是否在前台
     */
    private boolean isAppForeground(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // getRunningAppProcesses can return null, which the next check treats as background.
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes == null) {
                return false;
            }
            String packageName = context.getPackageName();
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Both conditions must hold: the importance must be exactly IMPORTANCE_FOREGROUND,
                // not merely visible, and the process name must equal the package name, so a
                // secondary process such as "cc.fss.sport:remote" never matches.
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && process.processName.equals(packageName)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Any failure, such as a null ActivityManager, is logged and the method falls through
            // to report background.
            EmasNativeLog.error(TAG, "判断应用前台状态失败", e);
        }
        return false;
    }

    /**
     * 处理推送消息（应用运行时收到的推送消息）
     */
    @Override
    protected void onMessage(Context context, CPushMessage cPushMessage) {
        try {
            String title = cPushMessage.getTitle();
            String content = cPushMessage.getContent();

            // A null title or content is concatenated as the text "null" rather than throwing.
            Log.d(TAG, "收到推送消息:");
            Log.d(TAG, "- 标题: " + title);
            Log.d(TAG, "- 内容: " + content);

            // 判断应用是否在前台
            boolean isForeground = isAppForeground(context);
            // Neither branch shows UI; both only log, so the foreground result has no visible
            // effect yet.
            if (isForeground) {
                Log.d(TAG, "App 处于前台，可以弹窗显示消息");
            } else {
                Log.d(TAG, "App 处于后台，可以显示通知");
            }

        } catch (Exception e) {
            EmasNativeLog.error(TAG, "处理推送消息时发生异常", e);
        }
    }

    /**
     * 处理通知消息接收，记录通知信息
     */
    @Override
    protected void onNotification(Context context, String title, String summary, Map<String, String> extraMap) {
        try {
            Log.d(TAG, "收到推送通知:");
            Log.d(TAG, "- 标题: " + title);
            Log.d(TAG, "- 摘要: " + summary);
            // extraMap may be null, so a placeholder is logged instead of calling toString on it.
            Log.d(TAG, "- 扩展字段: " + (extraMap != null ? extraMap.toString() : "无"));
        } catch (Exception e) {
            EmasNativeLog.error(TAG, "处理推送通知时发生异常", e);
        }
    }

    /**
     * 处理通知打开事件（用户点击通知后触发）
     */
    @Override
    protected void onNotificationOpened(Context context, String title, String summary, String extraMap) {
        try {
            Log.d(TAG, "通知被打开:");
            Log.d(TAG, "- 标题: " + title);
            Log.d(TAG, "- 摘要: " + summary);
            // In this callback the extras arrive as a single String, not a map, so they are logged
            // as they are.
            Log.d(TAG, "- 扩展字段: " + extraMap);

            // This is the only receiver callback that emits a structured event; the title is
            // appended after "title=" and appears as "null" when the SDK passes none.
            EmasNativeLog.event(TAG, "push.notification.opened title=" + title);

        } catch (Exception e) {
            EmasNativeLog.error(TAG, "处理通知打开事件时发生异常", e);
        }
    }

    /**
     * 处理通知删除事件
     */
    @Override
    protected void onNotificationRemoved(Context context, String messageId) {
        try {
            Log.d(TAG, "通知被删除: " + messageId);
        } catch (Exception e) {
            EmasNativeLog.error(TAG, "处理通知删除事件时发生异常", e);
        }
    }

    /**
     * 处理应用内通知，记录通知信息
     */
    @Override
    protected void onNotificationReceivedInApp(Context context, String title, String summary,
            Map<String, String> extraMap, int openType, String openActivity, String openUrl) {
        try {
            Log.d(TAG, "收到应用内通知:");
            Log.d(TAG, "- 标题: " + title);
            Log.d(TAG, "- 摘要: " + summary);
            // openType is logged as a raw int; its meaning is defined by the SDK.
            Log.d(TAG, "- 打开类型: " + openType);
            Log.d(TAG, "- 打开 Activity: " + openActivity);
            Log.d(TAG, "- 打开 URL: " + openUrl);
        } catch (Exception e) {
            EmasNativeLog.error(TAG, "处理应用内通知时发生异常", e);
        }
    }

    /**
     * 处理无动作通知点击事件，记录点击信息
     */
    @Override
    protected void onNotificationClickedWithNoAction(Context context, String title, String summary, String extraMap) {
        try {
            Log.d(TAG, "通知被点击但无操作:");
            Log.d(TAG, "- 标题: " + title);
            Log.d(TAG, "- 摘要: " + summary);
            Log.d(TAG, "- 扩展字段: " + extraMap);
        } catch (Exception e) {
            EmasNativeLog.error(TAG, "处理通知点击无操作事件时发生异常", e);
        }
    }
}

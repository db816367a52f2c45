package cc.fss.walking.exercise;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.core.content.ContextCompat;

/**
 * 接收前台服务的统计/倒计时广播，转交给插件发送 onStatsUpdate / onCountdownUpdate 事件
 */
public class ExerciseStatsReceiver extends BroadcastReceiver {
    private static final String TAG = "ExerciseStatsReceiver";
    static final String ACTION_UPDATE = "cc.fss.walking.exercise.ACTION_UPDATE";
    static final String EXTRA_TYPE = "type";
    static final String TYPE_STATS = "stats";
    static final String TYPE_COUNTDOWN = "countdown";

    private final Context context;
    private ExerciseTrackingPlugin plugin;
    private boolean registered;

    public ExerciseStatsReceiver(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setPlugin(ExerciseTrackingPlugin plugin) {
        this.plugin = plugin;
    }

    /** 多次调用只注册一次 */
    public synchronized void register() {
        if (registered) {
            return;
        }
        ContextCompat.registerReceiver(context, this, new IntentFilter(ACTION_UPDATE), ContextCompat.RECEIVER_NOT_EXPORTED);
        registered = true;
    }

    public synchronized void unregister() {
        if (!registered) {
            return;
        }
        registered = false;
        try {
            context.unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "receiver 未注册", e);
        }
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        ExerciseTrackingPlugin p = plugin;
        if (p == null || intent == null) {
            return;
        }
        if (TYPE_COUNTDOWN.equals(intent.getStringExtra(EXTRA_TYPE))) {
            p.sendCountdownUpdate(intent.getIntExtra("countdown", 0), intent.getBooleanExtra("isTimeout", false));
            return;
        }
        // 统计数据量随轨迹增长，不放进广播，直接从同进程的服务读取
        ExerciseForegroundServiceAndroid service = ExerciseForegroundServiceAndroid.getInstance();
        if (service != null) {
            p.sendStatsUpdate(service.getCurrentStats(), service.getStartTime());
        }
    }
}

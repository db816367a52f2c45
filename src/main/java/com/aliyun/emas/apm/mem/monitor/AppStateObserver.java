package com.aliyun.emas.apm.mem.monitor;

import android.app.Activity;

import com.aliyun.emas.apm.lifecycle.LifecycleObserver;

/**
 * 前后台切换：进入后台时停止跟踪，回到前台时恢复跟踪。
 */
class AppStateObserver implements LifecycleObserver {

    private final JavaMemMonitor monitor;

    AppStateObserver(JavaMemMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onBackground(Activity activity) {
        // Stops scheduling ticks while in the background. onForeground schedules them again, so
        // these two calls must stay paired.
        monitor.cancelTrack();
    }

    @Override
    public void onForeground(Activity activity) {
        // Once a dump has happened, MonitorHandler stops tracking on the next tick anyway.
        monitor.scheduleTrack();
    }
}

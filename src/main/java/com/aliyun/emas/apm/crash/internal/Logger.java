/*
 * Process-wide singleton that writes every message to android.util.Log under one fixed tag and
 * does no level filtering of its own.
 */
package com.aliyun.emas.apm.crash.internal;

import android.util.Log;

/**
 * 崩溃分析模块内部日志，统一使用 "ApmCrashAnalysis" 标签输出到 Logcat。
 */
public final class Logger {
    private static final String TAG = "ApmCrashAnalysis";
    private static final Logger INSTANCE = new Logger();

    private Logger() {
    }

    public static Logger getLogger() {
        return INSTANCE;
    }

    public void v(String msg) {
        Log.v(TAG, msg);
    }

    public void d(String msg) {
        Log.d(TAG, msg);
    }

    public void i(String msg) {
        Log.i(TAG, msg);
    }

    public void w(String msg) {
        Log.w(TAG, msg);
    }

    /**
     * Passing the throwable makes Logcat print its stack trace after the message.
     */
    public void w(String msg, Throwable t) {
        Log.w(TAG, msg, t);
    }
}

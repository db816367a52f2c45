/*
 * Tag-scoped logger whose level lives in an AtomicReference. getLogger makes a child tagged
 * "Apm-<tag>" that shares the same reference, so setLevel on any logger in that family changes
 * filtering for all of them. Every d, i, w and e call ends in log, which compares priorities and
 * writes one Logcat line.
 */
package com.aliyun.emas.apm.logger;

import android.util.Log;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The library's logger. Loggers got through getLogger share the level of the logger they came
 * from, so one setLevel call (Apm.setLoggerLevel) applies to every component. Messages below the
 * level are dropped.
 */
public class Logger {
    private static final String TAG = "Apm";

    private final String tag;
    private final AtomicReference<LoggerLevel> level;

    /**
     * Starts a new family with its own level reference, independent of other loggers built this
     * way.
     */
    public Logger(LoggerLevel level) {
        this(TAG, new AtomicReference<>(level));
    }

    private Logger(String tag, AtomicReference<LoggerLevel> level) {
        this.tag = tag;
        this.level = level;
    }

    public Logger getLogger(String tag) {
        // Child tags build on the base TAG, not on this logger's tag, so a child of a child is
        // still "Apm-<tag>".
        return new Logger(TAG + "-" + tag, level);
    }

    public void setLevel(LoggerLevel level) {
        this.level.set(level);
    }

    public void d(String msg) {
        d(msg, null);
    }

    public void d(String msg, Throwable t) {
        log(LoggerLevel.DEBUG, msg, t);
    }

    public void i(String msg) {
        i(msg, null);
    }

    public void i(String msg, Throwable t) {
        log(LoggerLevel.INFO, msg, t);
    }

    public void w(String msg) {
        w(msg, null);
    }

    public void w(String msg, Throwable t) {
        log(LoggerLevel.WARN, msg, t);
    }

    public void e(String msg) {
        e(msg, null);
    }

    public void e(String msg, Throwable t) {
        log(LoggerLevel.ERROR, msg, t);
    }

    private void log(LoggerLevel msgLevel, String msg, Throwable t) {
        // Example: at level WARN (priority 5), d and i (3 and 4) are dropped, while w and e (5 and
        // 6) print.
        if (msgLevel.priority < level.get().priority) {
            return;
        }
        // A throwable's stack trace is appended after a newline, so the message and trace go out
        // as one entry.
        Log.println(msgLevel.priority, tag, t == null ? msg : msg + '\n' + Log.getStackTraceString(t));
    }
}

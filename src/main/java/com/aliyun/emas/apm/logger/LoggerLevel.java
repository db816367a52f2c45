package com.aliyun.emas.apm.logger;

import android.util.Log;

/**
 * Levels carrying android.util.Log priorities, which Logger compares to filter messages.
 */
public enum LoggerLevel {
    DEBUG(Log.DEBUG),
    INFO(Log.INFO),
    WARN(Log.WARN),
    ERROR(Log.ERROR);

    final int priority;

    LoggerLevel(int priority) {
        this.priority = priority;
    }
}

/*
 * Starts one background-priority HandlerThread on the first getHandler call. Kotlin's default
 * synchronized lazy keeps concurrent first calls from starting two.
 */
package com.aliyun.emas.apm.crash.lag

import android.os.Handler
import android.os.HandlerThread
import android.os.Process

/**
 * 卡顿模块共用的后台线程：堆栈采样与卡顿上报都在这里执行，不占用主线程。
 */
internal object BackgroundThread {

    private val threadHandler: Handler by lazy {
        val thread = HandlerThread("ApmCrashLag", Process.THREAD_PRIORITY_BACKGROUND)
        thread.start()
        Handler(thread.looper)
    }

    fun getHandler(): Handler = threadHandler
}

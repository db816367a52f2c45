package com.aliyun.emas.apm.crash.internal.lag

/**
 * 一次主线程堆栈采样；连续相同的采样合并为一条，count 为重复次数。
 */
class LagStackInfo(val stack: Array<StackTraceElement>, var count: Int)

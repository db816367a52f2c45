/*
 * Immutable record of one lag, built through the nested Builder. Each setter stores one value and
 * returns the builder for chaining, and build copies every builder field into a new LagInfo.
 */
package com.aliyun.emas.apm.crash.internal.lag

/**
 * 一次卡顿：主线程处理一条消息的起止时间、耗时、采样参数以及按公共调用链分组的堆栈。
 */
class LagInfo private constructor(builder: Builder) {
    val startTime: Long = builder.startTime
    val endTime: Long = builder.endTime
    val startElapsedRealtime: Long = builder.startElapsedRealtime
    val endElapsedRealtime: Long = builder.endElapsedRealtime
    /**
     * Stored as set, not computed from the start and end times.
     */
    val cost: Long = builder.cost
    val threadCost: Long = builder.threadCost
    /**
     * Nullable, unlike the other numbers, so an unset sample rate stays distinct from 0.
     */
    val sampleRate: Float? = builder.sampleRate
    val threshold: Long = builder.threshold
    val interval: Long = builder.interval
    /**
     * Null when no stacks were set. Otherwise it is the same list object the builder held, not a
     * copy.
     */
    val stacks: List<GroupLagStackInfo>? = builder.stacks

    class Builder {
        /**
         * Unset fields keep 0, or null for sampleRate and stacks, so build always succeeds on a
         * partly filled builder.
         */
        internal var startTime = 0L
        internal var endTime = 0L
        internal var startElapsedRealtime = 0L
        internal var endElapsedRealtime = 0L
        internal var cost = 0L
        internal var threadCost = 0L
        internal var sampleRate: Float? = null
        internal var threshold = 0L
        internal var interval = 0L
        internal var stacks: List<GroupLagStackInfo>? = null

        fun setStartTime(value: Long) = apply { startTime = value }
        fun setEndTime(value: Long) = apply { endTime = value }
        fun setStartElapsedRealtime(value: Long) = apply { startElapsedRealtime = value }
        fun setEndElapsedRealtime(value: Long) = apply { endElapsedRealtime = value }
        fun setCost(value: Long) = apply { cost = value }
        fun setThreadCost(value: Long) = apply { threadCost = value }
        fun setSampleRate(value: Float?) = apply { sampleRate = value }
        fun setThreshold(value: Long) = apply { threshold = value }
        fun setInterval(value: Long) = apply { interval = value }
        fun setStacks(value: List<GroupLagStackInfo>?) = apply { stacks = value }
        /**
         * The builder can be reused after build; later scalar changes do not affect a LagInfo
         * already built.
         */
        fun build() = LagInfo(this)
    }
}

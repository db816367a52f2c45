/*
 * Coordinates one self-rescheduling task on the shared BackgroundThread with start, dump and
 * lagStacks through a single lock. sample records the current generation, reads the stack outside
 * the lock, then checks sampling and generation again. A read that finishes after dump, or after a
 * newer start, is therefore dropped.
 */
package com.aliyun.emas.apm.crash.lag

import com.aliyun.emas.apm.crash.internal.lag.LagStackInfo

/**
 * 在主线程处理一条消息期间，每 300 ms 在后台线程采样一次主线程堆栈；
 * 连续相同的堆栈合并计数。dump() 停止采样，lagStacks() 取本条消息的采样结果。
 */
internal class StackDumper(
    private val thread: Thread,
    private val intervalMillis: Long = 300L
) {

    private val lock = Any()
    private val stacks = ArrayList<LagStackInfo>()
    // 每次 start 递增；已停止或属于上一条消息的采样任务据此丢弃结果
    private var generation = 0
    private var sampling = false

    private val sampleTask = Runnable { sample() }

    fun start() {
        synchronized(lock) {
            stacks.clear()
            generation++
            sampling = true
        }
        val handler = BackgroundThread.getHandler()
        // Cancels a task still queued from an earlier start, so only one sampling chain runs. The
        // first sample comes one interval in, so a message shorter than 300 ms records none.
        handler.removeCallbacks(sampleTask)
        handler.postDelayed(sampleTask, intervalMillis)
    }

    fun dump() {
        synchronized(lock) {
            sampling = false
        }
        BackgroundThread.getHandler().removeCallbacks(sampleTask)
    }

    fun lagStacks(): List<LagStackInfo> {
        synchronized(lock) {
            return ArrayList(stacks)
        }
    }

    private fun sample() {
        val gen = synchronized(lock) {
            if (!sampling) return
            generation
        }
        val elements = thread.stackTrace
        synchronized(lock) {
            if (!sampling || gen != generation) return
            if (elements.isNotEmpty()) {
                val last = stacks.lastOrNull()
                // Only adjacent repeats merge. For example, samples A, A, B, A give three entries
                // with counts 2, 1 and 1.
                if (last != null && last.stack.contentEquals(elements)) {
                    last.count++
                } else {
                    stacks.add(LagStackInfo(elements, 1))
                }
            }
        }
        // Reached only after a sample was kept or was empty. The early returns end the chain.
        BackgroundThread.getHandler().postDelayed(sampleTask, intervalMillis)
    }
}

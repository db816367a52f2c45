/*
 * Mutable tree node whose fields are set after construction; differentStacks stays null until
 * children are assigned.
 */
package com.aliyun.emas.apm.crash.internal.lag

/**
 * 堆栈树的一组：sameStackTraceElements 为该组共有的调用链（最内层在前），
 * count 为经过它的采样次数，differentStacks 为在分叉处各自不同的子组。
 */
class GroupLagStackInfo {
    var count: Int = 0
    var sameStackTraceElements: Array<StackTraceElement> = emptyArray()
    var differentStacks: List<GroupLagStackInfo>? = null
}

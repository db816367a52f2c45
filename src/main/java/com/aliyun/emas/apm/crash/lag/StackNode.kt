/*
 * Mutable tree node. The children field is assigned only by the first addChild, so a node that
 * never got a child holds null.
 */
package com.aliyun.emas.apm.crash.lag

/**
 * 堆栈树节点：一个栈帧及经过它的采样次数；子节点按加入顺序保存，最新的在末尾。
 */
internal class StackNode(var count: Int, val element: StackTraceElement) {

    var children: MutableList<StackNode>? = null
        private set

    fun addChild(node: StackNode) {
        val list = children ?: ArrayList<StackNode>().also { children = it }
        list.add(node)
    }

    fun addCount(count: Int) {
        this.count += count
    }
}

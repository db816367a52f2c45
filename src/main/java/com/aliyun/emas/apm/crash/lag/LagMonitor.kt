/*
 * Detects slow message dispatches by acting as a Printer whose println calls are treated as
 * alternating start and end markers of one dispatch. The start call records wall-clock, thread-CPU
 * and elapsed-realtime timestamps and starts the stack dumper. The end call compares elapsed time
 * with the rule's threshold. When the threshold is reached and no debugger is attached, it
 * collects the dumper's stacks and posts them to a background thread. There they are merged into
 * trees, flattened into GroupLagStackInfo groups and, if the sample hits, handed to the handler
 * inside a LagInfo.
 */
package com.aliyun.emas.apm.crash.lag

import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Printer

import com.aliyun.emas.apm.crash.internal.Logger
import com.aliyun.emas.apm.crash.internal.lag.CrashAnalysisLagHandler
import com.aliyun.emas.apm.crash.internal.lag.GroupLagStackInfo
import com.aliyun.emas.apm.crash.internal.lag.LagInfo
import com.aliyun.emas.apm.crash.internal.lag.LagStackInfo
import com.aliyun.emas.apm.util.SampleUtils

internal class LagMonitor(
    private val stackDumper: StackDumper
) : Printer {

    /**
     * This flag flips on every println call, so the start/end pairing depends on calls arriving
     * strictly alternated.
     */
    private var inMessage: Boolean = false
    private var startTime: Long = 0L
    private var startElapsedRealtime: Long = 0L
    private var startThreadTime: Long = 0L


    /**
     * This stays null until setLagRule's post has run; readers then fall back to a 2000 ms
     * threshold and a 0.0 sample rate.
     */
    private var lagRule: LagRule? = null

    private var handler: CrashAnalysisLagHandler? = null


    fun setLagRule(rule: LagRule) {
        // The assignment is posted to the main looper, so it takes effect on the main thread after
        // the caller returns, not immediately.
        Handler(Looper.getMainLooper()).post {
            lagRule = rule
        }
    }

    fun dumpStack() {
        stackDumper.dump()
    }


    override fun println(s: String?) {
        if (!inMessage) {
            // start dispatch Message
            startTime = System.currentTimeMillis()
            startThreadTime = SystemClock.currentThreadTimeMillis()
            startElapsedRealtime = SystemClock.elapsedRealtime()
            inMessage = true

            startDump()
        } else {
            // dispatch Message completion
            val endTime = System.currentTimeMillis()
            val endElapsedRealtime = SystemClock.elapsedRealtime()
            val endThreadTime = SystemClock.currentThreadTimeMillis()

            // This runs for every finished message, lag or not, before the threshold check and
            // before reportLag reads lagStacks.
            dumpStack()
            if (isLagTimeout(endElapsedRealtime)) {
                if (!Debug.isDebuggerConnected()) {
                    reportLag(
                        startTime,
                        endTime,
                        startThreadTime,
                        endThreadTime,
                        startElapsedRealtime,
                        endElapsedRealtime
                    )
                } else {
                    Logger.getLogger().d("debugger connected, give up handle lag")
                }
            }

            inMessage = false
        }
    }

    fun setHandler(handler: CrashAnalysisLagHandler?) {
        // Like setLagRule, the write is deferred to the main thread; a null handler makes
        // dispatchLag build LagInfo but deliver it nowhere.
        Handler(Looper.getMainLooper()).post {
            this@LagMonitor.handler = handler
        }
    }

    private fun isLagTimeout(endElapsedRealtime: Long): Boolean {
        // Elapsed realtime keeps wall-clock changes out of the cost. For example, start 10000 and
        // end 12500 give 2500, which is at least 2000, so this is a lag; exactly 2000 also counts.
        val costTime = endElapsedRealtime - startElapsedRealtime
        val threshold = lagRule?.thresholdMillis ?: 2000L
        return costTime >= threshold
    }

    private fun startDump() {
        stackDumper.start()
    }


    private fun reportLag(
        startTime: Long,
        endTime: Long,
        startThreadTime: Long,
        endThreadTime: Long,
        startElapsedRealtime: Long,
        endElapsedRealtime: Long
    ) {
        val sampleRate = (lagRule?.sampleRate ?: 0.0).toDouble()
        val threshold = lagRule?.thresholdMillis ?: 2000L
        // The handler is captured here so the background task uses the handler current at report
        // time.
        val h = handler

        val lagStacks = stackDumper.lagStacks()
        if (lagStacks.isEmpty()) {
            Logger.getLogger().d("empty stack, give up handle lag")
            return
        }

        // Sampling, tree building and the handler callback all run on the background thread.
        BackgroundThread.getHandler().post {
            dispatchLag(
                sampleRate,
                startTime,
                endTime,
                startElapsedRealtime,
                endElapsedRealtime,
                endThreadTime,
                startThreadTime,
                threshold,
                lagStacks,
                h
            )
        }
    }

    private fun dispatchLag(
        sampleRate: Double,
        startTime: Long,
        endTime: Long,
        startElapsedRealtime: Long,
        endElapsedRealtime: Long,
        endThreadTime: Long,
        startThreadTime: Long,
        threshold: Long,
        lagStacks: List<LagStackInfo>,
        handler: CrashAnalysisLagHandler?
    ) {
        // Cost uses elapsed realtime, while threadCost uses CPU time of the monitored thread
        // between the two println calls.
        if (SampleUtils.hitSample(sampleRate)) {
            val lagInfo = LagInfo.Builder()
                .setStartTime(startTime)
                .setEndTime(endTime)
                .setStartElapsedRealtime(startElapsedRealtime)
                .setEndElapsedRealtime(endElapsedRealtime)
                .setCost(endElapsedRealtime - startElapsedRealtime)
                .setThreadCost(endThreadTime - startThreadTime)
                .setSampleRate(sampleRate.toFloat())
                .setThreshold(threshold)
                .setInterval(300L)
                .setStacks(buildStackTrees(lagStacks))
                .build()
            handler?.onLagCaught(lagInfo)
        } else {
            Logger.getLogger().d("not hit sample, give up handle lag")
        }
    }

    /**
     * Each stack's last element is treated as its root frame. A stack whose last element equals
     * that of the most recently added root is merged into it; otherwise it starts a new root, so
     * equal roots that are not adjacent stay separate.
     */
    private fun buildStackTrees(stacks: List<LagStackInfo>): ArrayList<GroupLagStackInfo>? {
        if (stacks.isEmpty()) {
            return null
        }
        val nodes = arrayListOf<StackNode>()
        for (stack in stacks) {
            val elements = stack.stack
            val count = stack.count
            val existsNode = findMatchingRoot(nodes, elements)

            if (existsNode != null) {
                // mergeStackTrace
                mergeStackElements(existsNode, count, elements)
            } else {
                val node = createStackNode(count, elements)
                node?.let { nodes.add(it) }
            }
        }

        val list = arrayListOf<GroupLagStackInfo>()
        for (node in nodes) {
            val groupStackInfo = toGroupStackInfo(node)
            list.add(groupStackInfo)
        }
        return list
    }


    private fun findMatchingRoot(nodes: ArrayList<StackNode>, elements: Array<StackTraceElement>): StackNode? {
        return if (nodes.isEmpty()) {
            null
        } else {
            // Only the newest root is compared, never earlier ones.
            val element = elements[elements.lastIndex]
            val lastRoot = nodes[nodes.lastIndex]
            if (lastRoot.element == element) {
                lastRoot
            } else {
                null
            }
        }

    }


    /**
     * This builds one chain from index 0 upward, each new node adopting the previous one as its
     * child. It returns the node for the last element, with element 0 as the leaf and every node
     * carrying the same count; it returns null for an empty array.
     */
    private fun createStackNode(count: Int, elements: Array<StackTraceElement>): StackNode? {
        var child: StackNode? = null
        for (each in elements) {
            val node = StackNode(count, each)
            child?.let {
                node.addChild(it)
            }
            child = node
        }
        return child
    }

    /**
     * For example, a tree A(1)→B(1)→C(1) merged with [D,B,A] and count 2 gives A(3)→B(3), and B
     * gets a new child D(2) beside C.
     */
    private fun mergeStackElements(startNode: StackNode?, count: Int, elements: Array<StackTraceElement>) {
        var index = elements.lastIndex
        var node: StackNode? = startNode
        var parentNode: StackNode? = null
        while (index >= 0) {
            if (node != null && node.element == elements[index]) {
                node.addCount(count)
                index--

                parentNode = node
                // Descent follows only the last child, so a stack can extend only the most
                // recently added branch.
                node = node.children?.let {
                    if (it.isNotEmpty()) {
                        it[it.lastIndex]
                    } else {
                        null
                    }
                }
            } else {
                // make node
                while (index >= 0) {
                    val cur = StackNode(count, elements[index])
                    // parentNode is non-null here because the start node already matched the last
                    // element on the first pass.
                    parentNode?.addChild(cur)

                    index--
                    parentNode = cur
                }
                break
            }
        }
    }


    /**
     * This follows the chain while each node has exactly one child, collecting a shared frame list
     * with the root's count. Each child of the node where the chain stops becomes a recursive
     * sub-group. With A(3)→B(3)→{C(1), D(2)}, the result is shared [B, A] with count 3 and
     * sub-groups C(1) and D(2).
     */
    private fun toGroupStackInfo(root: StackNode): GroupLagStackInfo {
        val sameStackTraceElements = arrayListOf<StackTraceElement>()
        val groupLagStackInfo = GroupLagStackInfo()
        groupLagStackInfo.count = root.count

        var lastNode: StackNode = root
        var node: StackNode? = root
        while (node != null) {
            // Inserting at index 0 keeps the output in the same order as the input stacks, with
            // the root element last.
            sameStackTraceElements.add(0, node.element)

            val onlyChild = node.children?.let {
                if (it.isNotEmpty()) {
                    if (it.size <= 1) { //仅取只有一个的子节点
                        it[0]
                    } else {
                        null
                    }
                } else {
                    null
                }
            }
            lastNode = node
            node = onlyChild
        }
        groupLagStackInfo.sameStackTraceElements = sameStackTraceElements.toTypedArray()

        // A non-null but empty children list still sets differentStacks, to an empty list.
        lastNode.children?.let {
            val nodes = arrayListOf<GroupLagStackInfo>()
            for (child in it) {
                val stackInfo = toGroupStackInfo(child)
                nodes.add(stackInfo)
            }
            groupLagStackInfo.differentStacks = nodes
        }

        return groupLagStackInfo
    }
}

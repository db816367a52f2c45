/*
 * Plain data holders for one analysis result: a LeakRecord describes the leaking or large object
 * and gathers the LeakReference steps of its path, which Payload.Serializer later writes out field
 * by field.
 */
package com.aliyun.emas.apm.mem.monitor

import shark.LeakTraceObject

/**
 * 一条泄漏（或大对象）记录：GC Root 类型、持有者、泄漏原因、泄漏对象类名、保留大小与数量、
 * 分组签名，以及从 GC Root 到泄漏对象的引用路径。
 */
class LeakRecord(
    val gcRootType: String,
    val host: String,
    val leakingReason: String,
    val className: String,
    val retainedHeapByteSize: Int?,
    val retainedObjectCount: Int?,
    val signature: String
) {
    /**
     * Starts empty and is filled by callers after construction.
     */
    val references: MutableList<LeakReference> = ArrayList()
}

/** 引用路径上的一步：持有引用的类、引用名与类型，以及持有对象的泄漏状态与保留大小。 */
class LeakReference(
    val owningClassName: String,
    val referenceName: String,
    val referenceType: String,
    val leakingStatus: LeakTraceObject.LeakingStatus,
    val leakingStatusReason: String,
    val typeName: String,
    val retainedHeapByteSize: Int?,
    val retainedObjectCount: Int?
)

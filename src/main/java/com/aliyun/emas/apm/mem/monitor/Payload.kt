/*
 * Holds the records of one report type from a heap analysis and converts them into the JSON that
 * is sent. The top level has the type, collect time and category, then an entries array with one
 * object per LeakRecord, each with its own nested references array. Callers add records to entries
 * after construction.
 */
package com.aliyun.emas.apm.mem.monitor

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 一次堆分析得到的一类报告（java_leak 或 java_alloc）的内容。
 */
class Payload(val type: String, val collectTime: Long, val category: String) {

    val entries: MutableList<LeakRecord> = ArrayList()

    object Serializer {

        /** Returns null when a value cannot be put into JSON. */
        fun serialize(payload: Payload): JSONObject? {
            // Any JSONException thrown while building, including one from a nested record, makes
            // the whole payload serialize to null instead of a partial object.
            return try {
                JSONObject().apply {
                    put("type", payload.type)
                    put("collectTime", payload.collectTime)
                    put("category", payload.category)
                    put("entries", JSONArray().apply {
                        payload.entries.forEach { put(serialize(it)) }
                    })
                }
            } catch (e: JSONException) {
                null
            }
        }

        private fun serialize(record: LeakRecord): JSONObject = JSONObject().apply {
            put("gcRootType", record.gcRootType)
            put("host", record.host)
            put("leakingReason", record.leakingReason)
            put("className", record.className)
            // Missing sizes become JSON null so the key is still present, because putting a Kotlin
            // null would remove the key instead.
            put("retainedHeapByteSize", record.retainedHeapByteSize ?: JSONObject.NULL)
            put("retainedObjectCount", record.retainedObjectCount ?: JSONObject.NULL)
            put("signature", record.signature)
            put("references", JSONArray().apply {
                record.references.forEach { ref ->
                    put(JSONObject().apply {
                        put("owningClassName", ref.owningClassName)
                        put("referenceName", ref.referenceName)
                        put("referenceType", ref.referenceType)
                        // The leaking status enum is written by its constant name.
                        put("leakingStatus", ref.leakingStatus.name)
                        put("leakingStatusReason", ref.leakingStatusReason)
                        put("typeName", ref.typeName)
                        put("retainedHeapByteSize", ref.retainedHeapByteSize ?: JSONObject.NULL)
                        put("retainedObjectCount", ref.retainedObjectCount ?: JSONObject.NULL)
                    })
                }
            })
        }
    }
}

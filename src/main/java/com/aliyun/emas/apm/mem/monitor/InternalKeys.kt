/*
 * Holds SDK-internal key/value pairs in an insertion-ordered map under the object's lock and
 * serializes them through keysToJson; unlike CustomKeyStore, put takes non-null keys and values
 * and does not reject empty ones.
 */
package com.aliyun.emas.apm.mem.monitor

import com.aliyun.emas.apm.logger.Logger
import org.json.JSONArray

/**
 * SDK 内部的键值（采样率、dump 时间、启动时间），dump 时写入会话的 .internal-keys 文件，
 * HeapAnalysisService 从中读取 javaMemSampleRate、startedTime、launchTime。
 */
object InternalKeys {

    private val keys = LinkedHashMap<String, String>()

    @Volatile
    private var logger: Logger? = null

    fun setLogger(logger: Logger?) {
        this.logger = logger
    }

    @Synchronized
    fun put(key: String, value: String) {
        keys[key] = value
        logger?.d("set internal key: $key=$value")
    }

    @Synchronized
    fun clear() {
        keys.clear()
    }

    @Synchronized
    fun toJson(): JSONArray = keysToJson(keys)
}

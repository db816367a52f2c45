/*
 * Keeps the keys that users set in one process-wide map that remembers insertion order and is
 * guarded by the object's lock, and turns them into a JSON array of key/value objects on demand;
 * keysToJson is shared with InternalKeys.
 */
package com.aliyun.emas.apm.mem.monitor

import com.aliyun.emas.apm.logger.Logger
import org.json.JSONArray
import org.json.JSONObject

/**
 * 用户通过 setCustomKey 设置的自定义键值，dump 时写入会话的 .custom-keys 文件。
 * 同名键后写覆盖先写，保持首次插入的顺序。
 */
object CustomKeyStore {

    private val keys = LinkedHashMap<String, String>()

    @Volatile
    private var logger: Logger? = null

    fun setLogger(logger: Logger?) {
        this.logger = logger
    }

    @Synchronized
    fun put(key: String?, value: String?) {
        // A null or empty key is dropped with a warning, and a null value is stored as an empty
        // string.
        if (key.isNullOrEmpty()) {
            logger?.w("custom key is empty, ignore it")
            return
        }
        keys[key] = value ?: ""
        logger?.d("set custom key: $key")
    }

    @Synchronized
    fun clear() {
        keys.clear()
    }

    /** [{"key":..,"value":..}, ...] */
    @Synchronized
    fun toJson(): JSONArray = keysToJson(keys)
}

internal fun keysToJson(keys: Map<String, String>): JSONArray {
    val array = JSONArray()
    for ((key, value) in keys) {
        array.put(JSONObject().apply {
            put("key", key)
            put("value", value)
        })
    }
    return array
}

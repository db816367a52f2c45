package com.aliyun.emas.apm.report

import org.json.JSONObject

/**
 * The library module that produced a report, sent as the report's "sdk".
 */
data class Sdk(val version: String, val name: String) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("name", name)
        put("version", version)
    }

    companion object {
        /**
         * Missing fields read as empty strings. The constructor takes version first, then name.
         */
        @JvmStatic
        fun fromJson(json: JSONObject): Sdk = Sdk(json.optString("version"), json.optString("name"))
    }
}

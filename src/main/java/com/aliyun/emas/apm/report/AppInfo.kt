package com.aliyun.emas.apm.report

import org.json.JSONObject

/**
 * The app a report comes from; written next to session files and sent as the report's "app".
 */
data class AppInfo(
    val packageName: String,
    val versionName: String,
    val versionCode: Long,
    val channel: String?
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("packageName", packageName)
        put("versionName", versionName)
        put("versionCode", versionCode)
        // A null channel is written as "", and fromJson maps "" back to null, so the round trip
        // preserves null.
        put("channel", channel ?: "")
    }

    companion object {
        /**
         * Missing fields become empty strings and a versionCode of 0, rather than throwing.
         */
        @JvmStatic
        fun fromJson(json: JSONObject): AppInfo = AppInfo(
            json.optString("packageName"),
            json.optString("versionName"),
            json.optLong("versionCode"),
            json.optString("channel").takeIf { it.isNotEmpty() }
        )
    }
}

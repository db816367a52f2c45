/*
 * Holds one event for a Reporter. success and errorMsg are mutable outcome fields read after the
 * report Task finishes, and JavaLeakService deletes file only when success is true.
 */
package com.aliyun.emas.apm.report

import java.io.File
import org.json.JSONObject

data class ReportData(
    val eventId: String,
    val eventTime: Long,
    val launchTime: Long? = null,
    val payload: JSONObject,
    val sdk: Sdk,
    val appInfo: AppInfo? = null,
    val sampleRate: Float,
    var sessionId: String?,
    // Java leak 使用
    var file: File? = null
) {
    // 完成标记
    var success: Boolean = false

    // 失败信息
    var errorMsg: String? = null
}

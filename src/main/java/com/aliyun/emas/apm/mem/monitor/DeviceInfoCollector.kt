/*
 * Builds one JSON object that describes the device at dump time, mixing Build constants with
 * values that DeviceUtils computes from the given context; each call reads every value afresh and
 * keeps no state.
 */
package com.aliyun.emas.apm.mem.monitor

import android.content.Context
import android.os.Build
import com.aliyun.emas.apm.util.DeviceUtils
import org.json.JSONObject

/**
 * 采集 dump 时的设备信息，写入会话的 .device 文件，字段与上报的 device 对象一致。
 */
object DeviceInfoCollector {

    fun collect(context: Context): JSONObject {
        return JSONObject().apply {
            put("brand", Build.BRAND)
            put("model", Build.MODEL)
            // The os field is always the fixed string "Android".
            put("os", "Android")
            put("version", Build.VERSION.RELEASE)
            put("language", DeviceUtils.getLanguage())
            put("resolution", DeviceUtils.getResolution(context))
            put("arch", DeviceUtils.getDeviceArchitecture())
            put("cores", DeviceUtils.getDeviceCores())
            put("ram", DeviceUtils.calculateTotalRamInBytes(context))
            put("diskSpace", DeviceUtils.getDiskSpace())
            put("simulator", DeviceUtils.isEmulator(context))
            put("state", DeviceUtils.getDeviceState(context))
            put("manufacturer", Build.MANUFACTURER)
            // modelClass carries Build.PRODUCT, the product name.
            put("modelClass", Build.PRODUCT)
            put("jailbroken", DeviceUtils.isRooted(context))
        }
    }
}

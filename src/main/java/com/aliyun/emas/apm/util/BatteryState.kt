/*
 * Reads the battery state on each get call from the sticky ACTION_BATTERY_CHANGED broadcast
 * without registering a receiver, and turns level and scale into a fraction.
 */
package com.aliyun.emas.apm.util

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

/**
 * Battery level (0..1, null when unknown) and charging state, read from the sticky battery
 * broadcast.
 */
class BatteryState private constructor(val level: Float?, val isCharging: Boolean) {

    companion object {
        @JvmStatic
        fun get(context: Context): BatteryState {
            val intent: Intent? = try {
                // Any exception, or the absence of a sticky broadcast, yields an unknown level and
                // a not-charging state.
                context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            } catch (e: Exception) {
                null
            }
            if (intent == null) {
                return BatteryState(null, false)
            }
            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            // A full battery counts as charging.
            val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL
            // The level is divided by the scale only when both are valid, so level 45 with scale
            // 100 gives 0.45; a missing extra (-1) or a zero scale gives null.
            return BatteryState(if (level >= 0 && scale > 0) level.toFloat() / scale else null, charging)
        }
    }
}

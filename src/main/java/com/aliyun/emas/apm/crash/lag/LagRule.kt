/*
 * Extends EventRule with a 2000 ms default lag threshold; sampling is enabled only when the rule
 * is enabled and its rate is positive.
 */
package com.aliyun.emas.apm.crash.lag

import com.aliyun.emas.apm.settings.EventRule

internal class LagRule : EventRule() {

    var thresholdMillis: Long = 2000L

    fun isSamplingEnabled(): Boolean {
        return isEnable && sampleRate.toDouble() > 0
    }
}

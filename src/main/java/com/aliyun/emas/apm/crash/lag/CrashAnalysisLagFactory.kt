/*
 * Sets up lag monitoring. create builds a LagMonitor around a dumper of the main thread and
 * registers a transform that turns "lag" rule JSON into a LagRule. It then requests the rule
 * asynchronously and installs the monitor as the main Looper's Printer only if sampling is
 * enabled. The returned component just forwards the handler to the monitor, so a handler set
 * before the rule arrives is already in place.
 */
package com.aliyun.emas.apm.crash.lag

import android.os.Looper
import com.aliyun.emas.apm.crash.internal.Logger
import com.aliyun.emas.apm.crash.internal.lag.CrashAnalysisLagComponent
import com.aliyun.emas.apm.crash.internal.lag.CrashAnalysisLagHandler
import com.aliyun.emas.apm.settings.EventRuleTransform
import com.aliyun.emas.apm.settings.SettingProvider

/**
 * 创建卡顿组件：配置中 "lag" 规则开启且采样率大于 0 时，把 LagMonitor 设为主线程 Looper 的 Printer。
 * 规则的 "threshold" 字段为卡顿阈值（毫秒），缺省 2000。
 */
internal object CrashAnalysisLagFactory {

    private const val EVENT_CODE = "lag"

    fun create(settingProvider: SettingProvider): CrashAnalysisLagComponent {
        val mainLooper = Looper.getMainLooper()
        val monitor = LagMonitor(StackDumper(mainLooper.thread))

        // Registered before getEventRuleAsync, so the rule that comes back can be a LagRule.
        settingProvider.setTransform(EVENT_CODE, EventRuleTransform { json ->
            LagRule().apply { thresholdMillis = json.optLong("threshold", thresholdMillis) }
        })
        settingProvider.getEventRuleAsync(EVENT_CODE).addOnSuccessListener { rule ->
            if (rule is LagRule && rule.isSamplingEnabled()) {
                // The rule is passed to the monitor before it becomes the Printer, so the first
                // logged message already sees the threshold.
                monitor.setLagRule(rule)
                // 监听在主线程执行，Printer 在此直接设置
                mainLooper.setMessageLogging(monitor)
                Logger.getLogger().i("lag monitor started, threshold=${rule.thresholdMillis}, sampleRate=${rule.sampleRate}")
            } else {
                Logger.getLogger().i("lag rule is disabled, give up monitor lag")
            }
        }

        return object : CrashAnalysisLagComponent {
            override fun setLagHandler(handler: CrashAnalysisLagHandler?) {
                monitor.setHandler(handler)
            }
        }
    }
}

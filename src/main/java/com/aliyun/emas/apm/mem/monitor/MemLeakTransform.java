/*
 * Turns the event-specific fields of a mem_leak rule into an AnalysisConfig; SettingsParser fills
 * in the shared enable and sample-rate fields afterwards.
 */
package com.aliyun.emas.apm.mem.monitor;

import com.aliyun.emas.apm.settings.EventRule;
import com.aliyun.emas.apm.settings.EventRuleTransform;

import org.json.JSONObject;

/**
 * 把 "mem_leak" 规则 JSON 转成 AnalysisConfig；缺少的字段保持 AnalysisConfig 的默认值。
 */
public class MemLeakTransform implements EventRuleTransform {

    @Override
    public EventRule transform(JSONObject json) {
        AnalysisConfig config = new AnalysisConfig();
        // Each field passes the config's current getter as the fallback, so a key that is absent
        // or cannot be converted keeps the AnalysisConfig default; for example, a rule without
        // gcCheckTimes leaves getGcCheckTimes unchanged.
        config.setAnalysisMemUsageLimit((float) json.optDouble("analysisMemUsageLimit", config.getAnalysisMemUsageLimit()));
        config.setLargeObjectThreshold(json.optInt("largeObjectThreshold", config.getLargeObjectThreshold()));
        config.setDumpIntervalMillis(json.optLong("dumpIntervalMillis", config.getDumpIntervalMillis()));
        config.setRssGrowthThresholdKb(json.optInt("rssGrowthThresholdKb", config.getRssGrowthThresholdKb()));
        config.setThreadGrowthThreshold(json.optInt("threadGrowthThreshold", config.getThreadGrowthThreshold()));
        config.setHeapUsageThreshold((float) json.optDouble("heapUsageThreshold", config.getHeapUsageThreshold()));
        config.setGcCheckTimes(json.optInt("gcCheckTimes", config.getGcCheckTimes()));
        config.setVmSizeThresholdKb(json.optInt("vmSizeThresholdKb", config.getVmSizeThresholdKb()));
        return config;
    }
}

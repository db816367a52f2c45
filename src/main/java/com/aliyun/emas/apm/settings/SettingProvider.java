package com.aliyun.emas.apm.settings;

import com.google.android.gms.tasks.Task;

/**
 * 采样规则提供者：按事件编码（如 "crash"、"lag"、"mem_leak"）取规则。
 */
public interface SettingProvider {
    /**
     * 首次拿到配置（缓存、拉取或默认）后完成；没有该事件的规则时结果为 null。
     */
    Task<EventRule> getEventRuleAsync(String eventCode);

    /**
     * 配置尚未就绪或没有该事件的规则时返回 null。
     */
    EventRule getEventRuleSync(String eventCode);

    /**
     * 为事件编码注册规则转换，使该事件的规则以子类（如 AnalysisConfig、LagRule）返回。
     */
    void setTransform(String eventCode, EventRuleTransform transform);
}

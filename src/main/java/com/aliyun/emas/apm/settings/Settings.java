/*
 * Stores rules per event code in insertion order, together with the JSON each parsed rule came
 * from and the transform that was applied to it. On read, getEventRule compares that transform
 * with the one SettingsParser currently has registered, and if they differ it re-parses the stored
 * JSON and caches the result. Rules put in directly have no source and are returned unchanged. All
 * access holds the instance lock.
 */
package com.aliyun.emas.apm.settings;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 按事件编码保存的规则集合。由 SettingsParser 解析出的规则保留原始 JSON，
 * 这样解析之后才注册的转换（例如先读缓存、后启动的组件）在读取时仍会生效。
 */
public class Settings {
    private final Map<String, EventRule> rules = new LinkedHashMap<>();
    private final Map<String, JSONObject> sources = new HashMap<>();
    private final Map<String, EventRuleTransform> applied = new HashMap<>();

    public synchronized void putEventRule(String eventCode, EventRule rule) {
        rules.put(eventCode, rule);
        // Dropping the source and transform fixes the rule, so a transform registered later never
        // replaces it.
        sources.remove(eventCode);
        applied.remove(eventCode);
    }

    synchronized void putParsedRule(String eventCode, EventRule rule, JSONObject source, EventRuleTransform transform) {
        rules.put(eventCode, rule);
        sources.put(eventCode, source);
        applied.put(eventCode, transform);
    }

    public synchronized EventRule getEventRule(String eventCode) {
        EventRule rule = rules.get(eventCode);
        JSONObject source = sources.get(eventCode);
        EventRuleTransform transform = SettingsParser.getTransform(eventCode);
        // 解析时尚未注册转换：此处补做一次，转换失败则保留原规则
        if (source != null && transform != null && transform != applied.get(eventCode)) {
            try {
                rule = SettingsParser.parseRule(eventCode, source, transform);
                rules.put(eventCode, rule);
                applied.put(eventCode, transform);
            } catch (JSONException ignored) {
                // Recording the transform even on failure stops each later read from retrying the
                // same failing parse.
                applied.put(eventCode, transform);
            }
        }
        return rule;
    }

    public synchronized Map<String, EventRule> getEventRules() {
        Map<String, EventRule> result = new LinkedHashMap<>();
        // Iterates over a copied key array because getEventRule may put into rules while the loop
        // runs.
        for (String eventCode : rules.keySet().toArray(new String[0])) {
            result.put(eventCode, getEventRule(eventCode));
        }
        return Collections.unmodifiableMap(result);
    }
}

/*
 * Parses the rules array into a Settings, using for each event code the transform registered at
 * that moment, and keeps the process-wide transform registry that Settings consults again on
 * reads. parseRule builds the subclass first and then overwrites the common fields from the same
 * JSON, so a transform does not need to set them.
 */
package com.aliyun.emas.apm.settings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 解析配置服务返回的 data 对象（缓存中保存的也是它）：
 * <pre>
 * {"rules": [
 *   {"eventCode": "crash", "enable": true, "sampleRate": 1.0},
 *   {"eventCode": "lag", "enable": true, "sampleRate": 0.5, ...事件自己的字段}
 * ]}
 * </pre>
 * eventCode 必填；enable 缺省为 false，sampleRate 缺省为 1.0。
 * 注册了转换的事件编码，其规则由转换生成子类后再填入公共字段。
 */
public final class SettingsParser {
    private static final Map<String, EventRuleTransform> TRANSFORMS = new ConcurrentHashMap<>();

    private SettingsParser() {
    }

    public static Settings parse(JSONObject data) throws JSONException {
        if (data == null) {
            // A null data object gives null rather than an empty Settings; a missing rules array
            // or eventCode throws JSONException.
            return null;
        }
        Settings settings = new Settings();
        JSONArray rules = data.getJSONArray("rules");
        for (int i = 0; i < rules.length(); i++) {
            JSONObject ruleJson = rules.getJSONObject(i);
            String eventCode = ruleJson.getString("eventCode");
            EventRuleTransform transform = TRANSFORMS.get(eventCode);
            // The raw JSON and the transform are kept so that Settings can re-parse if a different
            // transform is registered later.
            settings.putParsedRule(eventCode, parseRule(eventCode, ruleJson, transform), ruleJson, transform);
        }
        return settings;
    }

    public static void registerTransform(String eventCode, EventRuleTransform transform) {
        TRANSFORMS.put(eventCode, transform);
    }

    static EventRuleTransform getTransform(String eventCode) {
        return TRANSFORMS.get(eventCode);
    }

    static EventRule parseRule(String eventCode, JSONObject ruleJson, EventRuleTransform transform) throws JSONException {
        EventRule rule = transform != null ? transform.transform(ruleJson) : null;
        // A transform that returns null falls back to a plain EventRule.
        if (rule == null) {
            rule = new EventRule();
        }
        rule.setEventCode(eventCode);
        rule.setEnable(ruleJson.optBoolean("enable", false));
        rule.setSampleRate(ruleJson.optDouble("sampleRate", 1.0));
        return rule;
    }
}

package com.aliyun.emas.apm.settings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 把某个事件编码的规则 JSON 转成 EventRule 的子类。
 * 只需读取子类自己的字段；eventCode、enable、sampleRate 由 SettingsParser 在转换后统一填入。
 */
public interface EventRuleTransform {
    /**
     * Returning null falls back to a plain EventRule. A thrown JSONException propagates to the
     * caller.
     */
    EventRule transform(JSONObject ruleJson) throws JSONException;
}

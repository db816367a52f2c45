/*
 * Checks SettingsParser. Null input parses to null, and a rule with only an eventCode defaults to
 * disabled with sample rate 1.0. A transform registered for a code turns that rule into a subclass
 * while the common fields are still filled in. A rule parsed before its transform was registered
 * is transformed on first read and stored back in the rule map. A rule without an eventCode makes
 * parse throw JSONException.
 */
package com.aliyun.emas.apm.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SettingsParser rules: defaults, transforms at parse and after parse (cached rules), bad data. */
@RunWith(RobolectricTestRunner.class)
public class SettingsParserTest {

    /**
     * The extra field makes a transformed rule recognisable both by its type and by its limit.
     */
    static class LimitRule extends EventRule {
        int limit;
    }

    @Test
    public void defaultsAndTransformAppliedAtParseAndLater() throws Exception {
        assertNull(SettingsParser.parse(null));
        // The transform sets only limit, yet eventCode, enable and sampleRate are asserted on its
        // result, so the parser fills them in afterwards.
        SettingsParser.registerTransform("t_parse", json -> {
            LimitRule r = new LimitRule();
            r.limit = json.getInt("limit");
            return r;
        });
        Settings settings = SettingsParser.parse(new JSONObject("{\"rules\":["
                + "{\"eventCode\":\"t_plain\"},"
                + "{\"eventCode\":\"t_parse\",\"enable\":true,\"sampleRate\":0.25,\"limit\":7},"
                + "{\"eventCode\":\"t_later\",\"enable\":true,\"limit\":9}]}"));
        EventRule plain = settings.getEventRule("t_plain");
        assertFalse(plain.isEnable());
        // A missing sampleRate defaults to 1.0.
        assertEquals(1.0, plain.getSampleRate(), 0);
        LimitRule parsed = (LimitRule) settings.getEventRule("t_parse");
        assertEquals(7, parsed.limit);
        assertEquals("t_parse", parsed.getEventCode());
        assertTrue(parsed.isEnable());
        assertEquals(0.25, parsed.getSampleRate(), 0);

        // parsed before its transform was registered (the cache read at init): transformed on read, once
        assertFalse(settings.getEventRule("t_later") instanceof LimitRule);
        SettingsParser.registerTransform("t_later", json -> {
            LimitRule r = new LimitRule();
            r.limit = json.getInt("limit");
            return r;
        });
        LimitRule later = (LimitRule) settings.getEventRule("t_later");
        assertEquals(9, later.limit);
        assertTrue(later.isEnable());
        // The same instance in getEventRules shows that the transformed rule replaced the raw one,
        // so later reads do not transform it again.
        assertSame(later, settings.getEventRules().get("t_later"));
    }

    @Test
    public void ruleWithoutEventCodeFailsTheParse() throws Exception {
        try {
            SettingsParser.parse(new JSONObject("{\"rules\":[{\"enable\":true}]}"));
            fail();
        } catch (JSONException expected) {
            // the controller then falls back to the cache or the defaults
        }
    }
}

/*
 * Exercises the push side of the app under Robolectric: setup after stored consent, the receiver's
 * handling of each push broadcast, and the Emas plugin's push calls over the bridge. logs and
 * count read ShadowLog messages for one tag and count those starting with a prefix, and most
 * results are checked this way. Timed behaviour is reached by advancing the harness clock, so the
 * delays asserted here, such as registration within 2000 ms, are part of what the tests pin down.
 * The last test swaps CapConfig.loadDefault for a shadow with an incomplete Emas block and drives
 * MainApplication directly, without the harness.
 */
package cc.fss.sport.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import com.getcapacitor.CapConfig;
import cc.fss.sport.MainApplication;
import cc.fss.sport.start.AppHarness;
import cc.fss.sport.start.RecordingShadowWebView;
import cc.fss.sport.start.ShadowServiceWorkerController;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Push start after consent, push events, the Emas push API. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceWorkerController.class, RecordingShadowWebView.class})
public class PushTest {

    // Only the message text of each entry is kept, in the order ShadowLog recorded them.
    static List<String> logs(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        return lines;
    }

    // A prefix match, so "[EVENT] push.register.success" also counts lines that carry a deviceId,
    // while "bindTag 成功: " does not count "unbindTag 成功: " lines.
    static int count(List<String> lines, String prefix) {
        int n = 0;
        for (String line : lines) {
            if (line.startsWith(prefix)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void pushStartsAfterConsentWithChannelInitAndRegistrationOncePerProcess() throws Exception {
        try (AppHarness h = AppHarness.launch()) {
            NotificationChannel channel = ((NotificationManager) h.app().getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotificationChannel("sport_push");
            assertEquals("运动消息", channel.getName().toString());
            assertEquals("运动提醒与系统通知", channel.getDescription());
            assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
            // The harness launch has already produced exactly one init success.
            assertEquals(1, count(logs("MainApplication"), "[EVENT] push.init.success"));

            // Registration lands between 1900 and 2000 ms of advanced time: none after 1900,
            // exactly one after another 100.
            h.advance(1900);
            assertEquals(0, count(logs("MainApplication"), "[EVENT] push.register.success"));
            h.advance(100);
            List<String> app = logs("MainApplication");
            assertEquals(app.toString(), 1, count(app, "[EVENT] push.register.success deviceId="));
            // The registration line is the last one logged and ends with a 32-character lowercase
            // hex device id.
            String line = app.get(app.size() - 1);
            assertTrue(line, line.matches(".*deviceId=[0-9a-f]{32}$"));

            // the launcher and MainActivity both asked; later asks in this process do nothing either
            ((MainApplication) h.app()).initAliyunAfterPrivacyConsent();
            ((MainApplication) h.app()).initAliyunIfPrivacyAccepted();
            // 5000 ms is longer than the 2000 ms registration delay, so any second init or
            // registration would have been logged by now.
            h.advance(5000);
            assertEquals(1, count(logs("MainApplication"), "[EVENT] push.init.success"));
            assertEquals(1, count(logs("MainApplication"), "[EVENT] push.register.success"));
        }
    }

    @Test
    public void pushBroadcastsReachEveryReceiverHandler() throws Exception {
        try (AppHarness h = AppHarness.launch()) {
            String tag = "AliyunPushMessageReceiver";
            // org.json accepts unquoted keys and single quotes; each step sends one broadcast to
            // the app's receiver.
            h.step(new JSONObject("{host:push,action:message,title:'跑步提醒',content:'今天还差 2000 步'}"));
            h.step(new JSONObject("{host:push,action:notification,title:'周报',content:'本周 5 次',extraMap:{week:'49'}}"));
            h.step(new JSONObject("{host:push,action:opened,title:'周报',content:'本周 5 次',extraMap:{week:'49'}}"));
            h.step(new JSONObject("{host:push,action:removed,messageId:'m-77'}"));
            h.step(new JSONObject("{host:push,action:inApp,title:'活动',content:'报名开始',openType:3,"
                    + "openActivity:'cc.fss.sport.MainActivity',openUrl:'https://example.invalid/a'}"));
            h.step(new JSONObject("{host:push,action:clickedNoAction,title:'公告',content:'维护',extraMap:{}}"));
            List<String> lines = logs(tag);
            String all = String.join("\n", lines);
            assertTrue(all, all.contains("收到推送消息:\n- 标题: 跑步提醒\n- 内容: 今天还差 2000 步\nApp 处于"));
            // The notification handler prints extraMap as key=value pairs, while the opened
            // handler prints the JSON text it was sent.
            assertTrue(all, all.contains("收到推送通知:\n- 标题: 周报\n- 摘要: 本周 5 次\n- 扩展字段: {week=49}"));
            assertTrue(all, all.contains("通知被打开:\n- 标题: 周报\n- 摘要: 本周 5 次\n- 扩展字段: {\"week\":\"49\"}\n"
                    + "[EVENT] push.notification.opened title=周报"));
            assertTrue(all, all.contains("通知被删除: m-77"));
            assertTrue(all, all.contains("收到应用内通知:\n- 标题: 活动\n- 摘要: 报名开始\n- 打开类型: 3\n"
                    + "- 打开 Activity: cc.fss.sport.MainActivity\n- 打开 URL: https://example.invalid/a"));
            assertTrue(all, all.contains("通知被点击但无操作:\n- 标题: 公告\n- 摘要: 维护\n- 扩展字段: {}"));
            // Only the opened broadcast emits the event; the no-action click uses the same action
            // but does not emit it.
            assertEquals(1, count(lines, "[EVENT] push.notification.opened"));
            // APM started on plugin load (consent stored): the event also reaches the remote log
            List<String> remote = new ArrayList<>();
            for (String line : Files.readAllLines(new File(h.app().getFilesDir(), "tlog/tlog.log").toPath(),
                    StandardCharsets.UTF_8)) {
                // Limit -1 keeps empty trailing fields, so f[5] exists even when the message is
                // empty; the fields are indexed 0 to 5 in the order noted.
                String[] f = line.split("\t", -1); // time, level, module, tag, user nick, message
                if (f[5].startsWith("push.notification.opened")) {
                    remote.add(f[1] + " " + f[2] + " " + f[3] + " " + f[5]);
                }
            }
            // Exactly one remote entry is expected: level I, module Native, the receiver's tag and
            // the event text.
            assertEquals("[I " + tag + " Native push.notification.opened title=周报]", remote.toString());
        }
    }

    @Test
    public void emasPushApiThroughTheBridge() throws Exception {
        try (AppHarness h = AppHarness.launch()) {
            // Before registration getDeviceId reports failure inside data rather than as an error,
            // while getPushStatus succeeds with an empty id.
            JSONObject r = h.call("Emas", "getDeviceId", "{}").getJSONObject("data");
            assertFalse(r.getBoolean("success"));
            assertEquals("无法获取设备 ID，请确保推送 SDK 已初始化", r.getString("message"));
            r = h.call("Emas", "getPushStatus", "{}").getJSONObject("data");
            assertTrue(r.getBoolean("success"));
            assertEquals("", r.getString("deviceId"));
            // the SDK answers the tag request through the plugin's callback: not registered yet
            assertTrue(h.call("Emas", "bindTag", "{tag:'early'}").getBoolean("success"));
            h.pump();
            assertEquals(1, count(logs("EmasPlugin"), "bindTag 失败: NOT_REGISTERED"));

            h.advance(2000);
            r = h.call("Emas", "getDeviceId", "{}").getJSONObject("data");
            assertTrue(r.getBoolean("success"));
            String deviceId = r.getString("deviceId");
            assertTrue(deviceId, deviceId.matches("[0-9a-f]{32}"));
            r = h.call("Emas", "getPushStatus", "{}").getJSONObject("data");
            assertEquals(deviceId, r.getString("deviceId"));
            assertEquals("3.8.4", r.getString("sdkVersion"));
            assertTrue(h.call("Emas", "setPushLogLevel", "{level:'debug'}").getJSONObject("data").getBoolean("success"));

            // Each row is method, parameter name and success message: a non-empty value succeeds
            // and logs one success, and an empty one is rejected with an error naming the
            // parameter.
            String[][] calls = {{"bindTag", "tag", "绑定标签请求已提交"}, {"unbindTag", "tag", "解绑标签请求已提交"},
                    {"bindAlias", "alias", "绑定别名请求已提交"}, {"unbindAlias", "alias", "解绑别名请求已提交"}};
            for (String[] c : calls) {
                r = h.call("Emas", c[0], "{" + c[1] + ":'runner'}");
                assertEquals(c[2], r.getJSONObject("data").getString("message"));
                h.pump();
                assertEquals(c[0], 1, count(logs("EmasPlugin"), c[0] + " 成功: "));
                r = h.call("Emas", c[0], "{" + c[1] + ":''}");
                assertFalse(r.getBoolean("success"));
                assertEquals("缺少必需参数: " + c[1], r.getJSONObject("error").getString("message"));
            }

            r = h.call("Emas", "registerDevice", "{}");
            assertFalse(r.getBoolean("success"));
            assertEquals("Android 不使用 APNs DeviceToken，推送注册由 Application 层完成",
                    r.getJSONObject("error").getString("message"));
            // registerDevice is rejected with code UNIMPLEMENTED rather than attempting any
            // registration.
            assertEquals("UNIMPLEMENTED", r.getJSONObject("error").getString("code"));
            r = h.call("Emas", "getApnsDeviceToken", "{}");
            assertEquals("Android 不支持 APNs DeviceToken", r.getJSONObject("error").getString("message"));
        }
    }

    /** capacitor.config.json with an incomplete plugins.Emas.android block (no appRsaSecret). */
    @Implements(value = CapConfig.class, isInAndroidSdk = false)
    public static class IncompleteCapConfig {
        /**
         * Replaces the config load with an Emas block holding only appKey and appSecret and a push
         * block holding only channelId p1.
         */
        @Implementation
        protected static CapConfig loadDefault(Context context) throws Exception {
            return new CapConfig(null, new JSONObject("{plugins:{Emas:{android:{appKey:'k',appSecret:'s'},"
                    + "push:{channelId:'p1'}}}}"));
        }
    }

    // instrumentedPackages lets Robolectric apply the CapConfig shadow, which lies outside the
    // Android SDK.
    @Test
    @Config(shadows = IncompleteCapConfig.class, instrumentedPackages = "com.getcapacitor")
    public void invalidConfigLogsAndStopsForThisProcess() {
        // without the harness, this test is a new process only once the per-process push flag is cleared
        ReflectionHelpers.setStaticField(MainApplication.class, "pushInitialized", false);
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        app.initAliyunAfterPrivacyConsent();
        // The second call must not log the invalid-config message again.
        app.initAliyunAfterPrivacyConsent();
        // Five seconds is longer than the 2000 ms registration delay seen above, so an absent push
        // event is not merely still pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        List<String> lines = logs("MainApplication");
        assertEquals(lines.toString(), 1, count(lines, "EMAS 推送配置无效"));
        assertEquals(lines.toString(), 0, count(lines, "[EVENT] push."));
        // the channel comes first, with defaults for what the push block leaves out
        NotificationChannel channel = ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("p1");
        assertEquals("阿里云推送", channel.getName().toString());
    }
}

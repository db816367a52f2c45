/*
 * Builds JSON reports for recorded exceptions, ANR traces and lags and passes them to the
 * Reporter. create wires the dependencies, replays cached custom keys, subscribes to new ones and
 * registers the instance as ANR and lag handler. Every report starts from basePayload, which
 * snapshots the log ring and custom keys under their own locks and adds user and rollout data.
 * Exceptions and ANRs wait on the asynchronous "crash" rule before send, while lags go straight to
 * send with their own sample rate.
 */
package com.aliyun.emas.apm.crash;

import android.text.TextUtils;

import com.aliyun.emas.apm.ApmContext;
import com.aliyun.emas.apm.ApmSession;
import com.aliyun.emas.apm.StartupTime;
import com.aliyun.emas.apm.crash.internal.CrashAnalysisAnrComponent;
import com.aliyun.emas.apm.crash.internal.CrashAnalysisAnrHandler;
import com.aliyun.emas.apm.crash.internal.Logger;
import com.aliyun.emas.apm.crash.internal.lag.CrashAnalysisLagComponent;
import com.aliyun.emas.apm.crash.internal.lag.CrashAnalysisLagHandler;
import com.aliyun.emas.apm.crash.internal.lag.GroupLagStackInfo;
import com.aliyun.emas.apm.crash.internal.lag.LagInfo;
import com.aliyun.emas.apm.events.Event;
import com.aliyun.emas.apm.events.Subscriber;
import com.aliyun.emas.apm.keyvalue.CustomKeyValue;
import com.aliyun.emas.apm.keyvalue.CustomKeyValueProvider;
import com.aliyun.emas.apm.report.ReportData;
import com.aliyun.emas.apm.report.Reporter;
import com.aliyun.emas.apm.report.Sdk;
import com.aliyun.emas.apm.settings.EventRule;
import com.aliyun.emas.apm.settings.SettingProvider;
import com.aliyun.emas.apm.user.UserProvider;
import com.aliyun.emas.apm.util.SampleUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 崩溃分析入口：会话内的日志（breadcrumb）、手动记录的错误，以及 ANR 与卡顿组件回调的上报。
 * 错误与 ANR 按 "crash" 规则（开启且命中采样）上报；卡顿已由 LagMonitor 按 "lag" 规则采样。
 */
public class ApmCrashAnalysis implements CrashAnalysisAnrHandler, CrashAnalysisLagHandler {

    /**
     * Sent with every report in the Sdk entry, together with the SDK name below.
     */
    static final String SDK_VERSION = "1.0.0";
    private static final String SDK_NAME = "ApmCrashAnalysis";
    private static final String CRASH_EVENT_CODE = "crash";
    /** 会话内最多保留的日志条数，超出时丢弃最早的 */
    static final int MAX_LOG_ENTRIES = 64;

    /**
     * Guarded by synchronizing on the deque itself, because log may run on any thread while a
     * report is being built.
     */
    private final ArrayDeque<JSONObject> logs = new ArrayDeque<>();
    /**
     * Insertion order is kept; setting an existing key again replaces its value but keeps its
     * place. Guarded by its own monitor.
     */
    private final Map<String, String> customKeys = new LinkedHashMap<>();
    /**
     * Assigned once in create; the constructor leaves them null, so working instances must come
     * from create.
     */
    private ApmSession session;
    private SettingProvider settingProvider;
    private Reporter reporter;
    private UserProvider userProvider;
    private StartupTime startupTime;
    private RolloutAssignmentStore rolloutAssignmentStore;

    ApmCrashAnalysis() {
    }

    static ApmCrashAnalysis create(ApmSession session,
                                   SettingProvider settingProvider,
                                   Reporter reporter,
                                   UserProvider userProvider,
                                   StartupTime startupTime,
                                   CustomKeyValueProvider customKeyValueProvider,
                                   Subscriber subscriber,
                                   RolloutAssignmentStore rolloutAssignmentStore,
                                   CrashAnalysisAnrComponent anrComponent,
                                   CrashAnalysisLagComponent lagComponent) {
        ApmCrashAnalysis crashAnalysis = new ApmCrashAnalysis();
        crashAnalysis.session = session;
        crashAnalysis.settingProvider = settingProvider;
        crashAnalysis.reporter = reporter;
        crashAnalysis.userProvider = userProvider;
        crashAnalysis.startupTime = startupTime;
        crashAnalysis.rolloutAssignmentStore = rolloutAssignmentStore;
        // 先回放组件创建前设置的自定义键值，之后的通过订阅到达
        for (CustomKeyValue keyValue : customKeyValueProvider.getCachedCustomKeyValues()) {
            crashAnalysis.setCustomKey(keyValue.getKey(), keyValue.getValue());
        }
        // The listener ignores events without a payload and assumes any payload is a
        // CustomKeyValue.
        subscriber.subscribe(CustomKeyValue.class, (Event event) -> {
            if (event == null || event.getPayload() == null) {
                return;
            }
            CustomKeyValue keyValue = (CustomKeyValue) event.getPayload();
            crashAnalysis.setCustomKey(keyValue.getKey(), keyValue.getValue());
        });
        // 处理器需在打开 ANR 会话之前设置，native 层初始化时带上它
        anrComponent.setAnrHandler(crashAnalysis);
        // Passes the same session id that goes into every report.
        anrComponent.prepareAnrSession(session.getSessionId());
        lagComponent.setLagHandler(crashAnalysis);
        return crashAnalysis;
    }

    /**
     * Before Apm.start this fails inside ApmContext with IllegalStateException; after it, a
     * missing component fails with NullPointerException.
     */
    public static ApmCrashAnalysis getInstance() {
        ApmCrashAnalysis instance = ApmContext.getInstance().get(ApmCrashAnalysis.class);
        if (instance == null) {
            // 选项中未列出 ApmCrashAnalysisComponent 时工厂返回 null
            throw new NullPointerException("ApmCrashAnalysis component is not present.");
        }
        return instance;
    }

    /**
     * 记录一条日志，随之后的错误、卡顿和 ANR 报告一起上报。
     */
    public void log(String message) {
        JSONObject entry = new JSONObject();
        try {
            entry.put("time", System.currentTimeMillis());
            // A null message removes the key, so that entry carries only the time.
            entry.put("message", message);
        } catch (JSONException ignored) {
        }
        synchronized (logs) {
            logs.addLast(entry);
            // Example: with 64 entries held, the 65th call appends and then drops the oldest, so
            // the ring stays at 64.
            if (logs.size() > MAX_LOG_ENTRIES) {
                logs.removeFirst();
            }
        }
    }

    /**
     * 记录一个非致命异常：当即生成报告，"crash" 规则允许时通过 Reporter 发送。
     */
    public void recordException(Throwable throwable) {
        // Taken before the rule lookup, so the report keeps the time of the call even if the rule
        // arrives later.
        final long eventTime = System.currentTimeMillis();
        final JSONObject payload;
        try {
            payload = basePayload("exception");
            JSONObject exception = new JSONObject();
            exception.put("name", throwable.getClass().getName());
            exception.put("message", throwable.getMessage());
            // Uses the printStackTrace text, so causes and suppressed exceptions are included.
            exception.put("stack", stackTraceOf(throwable));
            payload.put("exception", exception);
            // The calling thread's name, which may differ from the thread that threw.
            payload.put("thread", Thread.currentThread().getName());
        } catch (JSONException e) {
            Logger.getLogger().w("build exception report error.", e);
            // A payload that fails to build is logged and dropped, and nothing is reported.
            return;
        }
        reportByCrashRule("exception", eventTime, payload);
    }

    @Override
    public void onLagCaught(LagInfo lagInfo) {
        try {
            JSONObject payload = basePayload("lag");
            payload.put("startTime", lagInfo.getStartTime());
            payload.put("endTime", lagInfo.getEndTime());
            payload.put("cost", lagInfo.getCost());
            payload.put("threadCost", lagInfo.getThreadCost());
            payload.put("threshold", lagInfo.getThreshold());
            payload.put("interval", lagInfo.getInterval());
            payload.put("stacks", groupsToJson(lagInfo.getStacks()));
            Float sampleRate = lagInfo.getSampleRate();
            // No crash rule is consulted; a lag without a sample rate is sent with 1, and its
            // start time serves as the event time.
            send("lag", lagInfo.getStartTime(), payload, sampleRate == null ? 1f : sampleRate);
        } catch (JSONException e) {
            Logger.getLogger().w("build lag report error.", e);
        }
    }

    @Override
    public void onAnrDetected(String anrTracePath) {
        final long eventTime = System.currentTimeMillis();
        try {
            JSONObject payload = basePayload("anr");
            // Reads the whole trace as UTF-8; a missing or unreadable file ends in the catch and
            // no report is sent.
            payload.put("trace", readText(new File(anrTracePath)));
            reportByCrashRule("anr", eventTime, payload);
        } catch (JSONException | IOException e) {
            Logger.getLogger().w("build anr report error.", e);
        }
    }

    /** 规则存在、开启且命中采样时才上报 */
    static boolean shouldReport(EventRule rule) {
        // Short-circuits, so no sample is drawn when the rule is null or disabled.
        return rule != null && rule.isEnable() && SampleUtils.INSTANCE.hitSample(rule.getSampleRate());
    }

    private void reportByCrashRule(String eventId, long eventTime, JSONObject payload) {
        // 在完成规则任务的线程上直接判断并提交上报，不经过主线程
        settingProvider.getEventRuleAsync(CRASH_EVENT_CODE).addOnSuccessListener(Runnable::run, rule -> {
            if (shouldReport(rule)) {
                // The rule's rate goes into the report as a float.
                send(eventId, eventTime, payload, (float) rule.getSampleRate());
            } else {
                Logger.getLogger().d("crash rule disabled or not hit sample, give up report " + eventId);
            }
        });
    }

    private void send(String eventId, long eventTime, JSONObject payload, float sampleRate) {
        // The payload was fixed when the report was built, so logs added after that are not in it.
        // The startup time and session id are the same for every report of the process.
        ReportData data = new ReportData(eventId, eventTime, startupTime.getEpochMillis(), payload,
                new Sdk(SDK_VERSION, SDK_NAME), null, sampleRate, session.getSessionId(), null);
        // A failed upload is only logged; this code does not retry it.
        reporter.report(data).addOnSuccessListener(Runnable::run, result -> {
            if (!result.getSuccess()) {
                Logger.getLogger().w("report " + eventId + " failed. errorMsg=" + result.getErrorMsg());
            }
        });
    }

    /** 各类报告共有的部分：类型、日志、自定义键值、用户与 rollout 分配 */
    private JSONObject basePayload(String type) throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("type", type);
        JSONArray logArray = new JSONArray();
        synchronized (logs) {
            // The entries are copied into a new array under the lock, so later log calls do not
            // change a payload being built.
            for (JSONObject entry : logs) {
                logArray.put(entry);
            }
        }
        payload.put("logs", logArray);
        JSONArray keyArray = new JSONArray();
        synchronized (customKeys) {
            for (Map.Entry<String, String> e : customKeys.entrySet()) {
                keyArray.put(new JSONObject().put("key", e.getKey()).put("value", e.getValue()));
            }
        }
        payload.put("customKeys", keyArray);
        String uid = userProvider.getUserId();
        String nick = userProvider.getUserNick();
        // The user object appears only if the id or the nick is non-empty; e.g. id "u1" with a
        // null nick gives {"id":"u1","nick":""}.
        if (!TextUtils.isEmpty(uid) || !TextUtils.isEmpty(nick)) {
            payload.put("user", new JSONObject().put("id", uid == null ? "" : uid).put("nick", nick == null ? "" : nick));
        }
        payload.put("rolloutIds", new JSONArray(rolloutAssignmentStore.getAssignmentIds()));
        return payload;
    }

    private void setCustomKey(String key, String value) {
        synchronized (customKeys) {
            // A null value is kept as an empty string, so the key still shows in reports.
            customKeys.put(key, value == null ? "" : value);
        }
    }

    /**
     * Recursive: each group lists its count and shared frames, and its differing stacks become
     * children built the same way. Null groups give an empty array.
     */
    private static JSONArray groupsToJson(List<GroupLagStackInfo> groups) throws JSONException {
        JSONArray array = new JSONArray();
        if (groups == null) {
            return array;
        }
        for (GroupLagStackInfo group : groups) {
            JSONArray frames = new JSONArray();
            // Each frame is written with StackTraceElement.toString, e.g.
            // com.example.Foo.bar(Foo.java:12).
            for (StackTraceElement element : group.getSameStackTraceElements()) {
                frames.put(element.toString());
            }
            array.put(new JSONObject()
                    .put("count", group.getCount())
                    .put("frames", frames)
                    .put("children", groupsToJson(group.getDifferentStacks())));
        }
        return array;
    }

    private static String stackTraceOf(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    private static String readText(File file) throws IOException {
        // The whole file is loaded into memory in 8 KB reads before decoding, and
        // try-with-resources closes the stream even on failure.
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}

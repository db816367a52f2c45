/*
 * Writes native log lines to logcat and, once APM is initialized, mirrors them to the remote TLog
 * channel; error entries also go to the crash-analysis log. Each public entry point first builds a
 * redacted, length-capped message, then logs locally, then forwards it. info only logs locally,
 * while event forwards at info level and adds the "[EVENT]" prefix only to the logcat copy. Remote
 * and crash forwarding are skipped silently until Emas reports APM as initialized, and their
 * exceptions are caught and logged under this class's own tag.
 */
package cc.fss.capacitor.emas;

import android.util.Log;

import com.alibaba.ha.adapter.service.tlog.TLogService;
import com.aliyun.emas.apm.crash.ApmCrashAnalysis;

public final class EmasNativeLog {

    private static final String TAG = "EmasNativeLog";
    /**
     * Cap in characters, applied after redaction; a 2500-character message keeps its first 2000
     * characters plus the "...[truncated]" suffix, 2014 characters in total.
     */
    private static final int MAX_MESSAGE_LENGTH = 2000;

    private EmasNativeLog() {
    }

    public static void remote(String moduleName, String level, String message) {
        // Unlike the other entry points, the message does not pass through formatMessage, so it
        // must be non-null and an empty message is not replaced by the module name.
        String safeMessage = truncate(sanitize(message));
        switch (level.toLowerCase()) {
            case "debug":
                Log.d(moduleName, safeMessage);
                break;
            case "warn":
            case "warning":
                Log.w(moduleName, safeMessage);
                break;
            case "error":
                Log.e(moduleName, safeMessage);
                break;
            default:
                Log.i(moduleName, safeMessage);
                break;
        }
        // The raw level string is forwarded and reportRemote lower-cases it again, so "WARNING"
        // maps to warn both here and remotely, and an unknown level becomes info in both places.
        reportRemote(moduleName, level, safeMessage);
    }

    public static void error(String tag, String message) {
        error(tag, message, null);
    }

    public static void error(String tag, String message, Throwable error) {
        String safeMessage = formatMessage(tag, message, error);
        Log.e(tag, safeMessage, error);
        reportRemote(tag, "error", safeMessage);
        reportCrash(tag, safeMessage);
    }

    public static void warn(String tag, String message) {
        String safeMessage = formatMessage(tag, message, null);
        Log.w(tag, safeMessage);
        reportRemote(tag, "warn", safeMessage);
    }

    public static void info(String tag, String message) {
        Log.i(tag, formatMessage(tag, message, null));
    }

    public static void event(String tag, String message) {
        String safeMessage = formatMessage(tag, message, null);
        Log.i(tag, "[EVENT] " + safeMessage);
        reportRemote(tag, "info", safeMessage);
    }

    private static String formatMessage(String tag, String message, Throwable error) {
        StringBuilder builder = new StringBuilder();
        if (message != null && !message.isEmpty()) {
            builder.append(message);
        }
        if (error != null) {
            if (builder.length() > 0) {
                builder.append(" | ");
            }
            // toString is used only when the throwable has no message; "load failed" plus an
            // exception whose message is "disk full" gives "load failed | disk full".
            builder.append(error.getMessage() != null ? error.getMessage() : error.toString());
        }
        // 无消息且无异常时以 tag 作为消息
        return truncate(sanitize(builder.length() > 0 ? builder.toString() : tag));
    }

    private static String sanitize(String message) {
        // Matching ignores case; the whole bearer value is replaced, and for the key patterns only
        // the key survives, so "Token=abc" becomes "Token[REDACTED]" with the separator dropped.
        return message
                .replaceAll("(?i)Bearer\\s+\\S+", "Bearer [REDACTED]")
                .replaceAll("(?i)(password|token|secret|appSecret|appRsaSecret)(=|:)\\S+", "$1[REDACTED]");
    }

    private static String truncate(String message) {
        if (message.length() <= MAX_MESSAGE_LENGTH) {
            return message;
        }
        return message.substring(0, MAX_MESSAGE_LENGTH) + "...[truncated]";
    }

    private static void reportRemote(String tag, String level, String message) {
        // Checked on every call, so messages logged before APM initialization reach only logcat
        // and are not queued for later.
        if (!Emas.isApmInitialized()) {
            return;
        }
        try {
            switch (level.toLowerCase()) {
                case "debug":
                    TLogService.logd(tag, "Native", message);
                    break;
                case "warn":
                case "warning":
                    TLogService.logw(tag, "Native", message);
                    break;
                case "error":
                    TLogService.loge(tag, "Native", message);
                    break;
                default:
                    TLogService.logi(tag, "Native", message);
                    break;
            }
        } catch (Exception remoteLogError) {
            Log.w(TAG, "reportRemote 失败: " + remoteLogError.getMessage());
        }
    }

    private static void reportCrash(String tag, String message) {
        if (!Emas.isApmInitialized()) {
            return;
        }
        try {
            ApmCrashAnalysis.getInstance().log("[" + tag + "] " + message);
        } catch (Exception crashAnalysisError) {
            Log.w(TAG, "reportCrash 失败: " + crashAnalysisError.getMessage());
        }
    }
}

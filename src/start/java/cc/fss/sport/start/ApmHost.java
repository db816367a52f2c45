/*
 * Handles the single host step "apmState" by printing the monitoring library's current state
 * through the harness. It prints the lifecycle background flag and active activity count, the
 * stored user id and nick, the custom keys as JSON, the user agent, and each line of a log file
 * under the app's files directory. For any other host name it returns false, so AppHarness can try
 * its next handler. It returns true once everything is printed.
 */
package cc.fss.sport.start;

import com.aliyun.emas.apm.ApmContext;
import com.aliyun.emas.apm.UserInfo;
import com.aliyun.emas.apm.lifecycle.AppLifecycleSubject;
import com.aliyun.emas.apm.mem.monitor.CustomKeyStore;
import com.aliyun.emas.apm.platforminfo.UserAgentPublisher;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

/** Host steps of the start command's calls file for this area (see AppHarness). */
final class ApmHost {
    private ApmHost() {}

    static boolean handle(AppHarness h, JSONObject step) throws Exception {
        // AppHarness sends only steps that have a "host" key here, so getString finds one.
        if (!"apmState".equals(step.getString("host"))) {
            return false;
        }
        // {"host":"apmState"}: prints what the monitoring library holds now
        AppLifecycleSubject subject = AppLifecycleSubject.getInstance();
        h.print("APM lifecycle background=" + subject.isBackground() + " active=" + subject.getActiveActivityCount());
        h.print("APM user id=" + UserInfo.INSTANCE.getUserId() + " nick=" + UserInfo.INSTANCE.getUserNick());
        h.print("APM memory monitor custom keys " + CustomKeyStore.INSTANCE.toJson());
        // An IllegalStateException from the user-agent lookup is reported as "APM not started".
        // The lines above it are printed either way.
        try {
            h.print("APM user agent " + ApmContext.getInstance().get(UserAgentPublisher.class).getUserAgent());
        } catch (IllegalStateException notStarted) {
            h.print("APM not started");
        }
        // The path is relative to getFilesDir(). A missing file adds no TLOG lines.
        File tlog = new File(h.app().getFilesDir(), "tlog/tlog.log");
        if (tlog.exists()) {
            for (String line : Files.readAllLines(tlog.toPath(), StandardCharsets.UTF_8)) {
                h.print("TLOG " + line);
            }
        }
        return true;
    }
}

/*
 * Runs the monitor's timed work on its work thread, keyed by message code: 1 polls for memory
 * problems, 2 queues upload of stored reports, 3 prunes earlier open sessions and queues their
 * analysis. Codes 2 and 3 share monitor.analysedSessions, so 2 must run first.
 */
package com.aliyun.emas.apm.mem.monitor;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.aliyun.emas.apm.logger.Logger;
import com.aliyun.emas.apm.mem.monitor.javaleak.analysis.HeapAnalysisService;
import com.aliyun.emas.apm.mem.monitor.javaleak.send.JavaLeakService;
import com.aliyun.emas.apm.settings.EventRule;
import com.aliyun.emas.apm.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

class MonitorHandler extends Handler {

    final JavaMemMonitor monitor;
    final MemFileStore dirProvider;
    final Logger logger;

    MonitorHandler(JavaMemMonitor monitor, Looper looper, MemFileStore dirProvider, Logger logger) {
        super(looper);
        this.monitor = monitor;
        this.dirProvider = dirProvider;
        this.logger = logger;
    }
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1: {
                // After a dump nothing more is polled: the pending poll is dropped and none is
                // rescheduled.
                if (monitor.dumped) {
                    monitor.cancelTrack();
                    return;
                }
                // true means no trigger fired, so the next poll is scheduled 5 s later.
                boolean tracked = monitor.trackMemLeak();
                if (tracked) {
                    monitor.scheduleTrack();
                } else {
                    monitor.cancelTrack();
                }
                break;
            }
            case 2: {
                File[] files = dirProvider.getReportDir().listFiles();
                if (files != null && files.length > 0) {
                    // A fresh set on each pass; a name like abc.hprof contributes abc, and a name
                    // without a dot contributes itself.
                    monitor.analysedSessions = new HashSet<String>();
                    for (File file : files) {
                        String name = file.getName();
                        if (name.contains(".")) {
                            name = name.substring(0, name.indexOf('.'));
                        }
                        monitor.analysedSessions.add(name);
                    }
                    logger.i("exist " + files.length + " java memory data, start to report");
                    // One enqueue covers the whole directory, passing the current session id.
                    JavaLeakService.Launcher.enqueue(monitor.context, monitor.sessionId, true);
                }
                break;
            }
            case 3: {
                File[] openSessions = dirProvider.getOpenSessionsDir().listFiles();
                if (openSessions == null || openSessions.length <= 0) {
                    logger.d("no history open session need to analysis");
                    return;
                }

                List<File> files = new ArrayList<>(Arrays.asList(openSessions));
                // Oldest first by modification time, so the oldest unanalysed sessions are the
                // ones kept.
                Collections.sort(files, (o1, o2) -> Long.compare(o1.lastModified(), o2.lastModified()));
                int analysisCount = 0;
                for (int i = 0; i < files.size(); i++) {
                    File session = files.get(i);
                    // Sessions already in analysedSessions are deleted without counting; once six
                    // are counted every later one is deleted. E.g. with eight unanalysed sessions
                    // the six oldest stay and the two newest are deleted.
                    if (analysisCount < 6) {
                        if (monitor.analysedSessions != null && monitor.analysedSessions.contains(session.getName())) {
                            logger.d("delete session=" + session.getName() + " as has been analysis");
                            FileUtils.INSTANCE.delete(session);
                        } else {
                            analysisCount++;
                        }
                    } else {
                        logger.d("the number of open session exceeds " + 6 + ", delete session=" + session.getName());
                        FileUtils.INSTANCE.delete(session);
                    }
                }
                logger.i("exist " + analysisCount + " history open session");
                if (analysisCount > 0) {
                    EventRule eventRule = monitor.settingProvider.getEventRuleSync("mem_leak");
                    // The rule may be null when the current rule is not an AnalysisConfig; it is
                    // passed on as is.
                    AnalysisConfig rule = eventRule instanceof AnalysisConfig ? (AnalysisConfig) eventRule : null;
                    HeapAnalysisService.Companion.enqueue(monitor.context, rule, monitor.sessionId, true);
                }
                break;
            }
            default:
                break;
        }
    }
}

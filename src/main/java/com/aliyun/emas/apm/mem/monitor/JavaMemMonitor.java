/*
 * Watches the main process for memory problems and, the first time one is detected and sampled in,
 * writes a snapshot session of device, user, network, memory, SDK and app info files plus a forked
 * heap dump, then queues heap analysis. start waits for the "mem_leak" rule asynchronously, then
 * builds a background HandlerThread whose MonitorHandler polls trackMemLeak every 5 s and, once
 * each, reports earlier data and prunes old open sessions. Triggers are tried in list order, and
 * the first that fires ends monitoring whether or not the dump happens. The singleton's
 * package-private fields are shared with MonitorHandler, which runs on the work thread.
 */
package com.aliyun.emas.apm.mem.monitor;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.aliyun.emas.apm.ApmOptions;
import com.aliyun.emas.apm.StartupTime;
import com.aliyun.emas.apm.hprof.dump.ForkJvmHeapDumper;
import com.aliyun.emas.apm.lifecycle.AppLifecycleSubject;
import com.aliyun.emas.apm.lifecycle.LifecycleObserver;
import com.aliyun.emas.apm.logger.Logger;
import com.aliyun.emas.apm.mem.monitor.javaleak.analysis.HeapAnalysisService;
import com.aliyun.emas.apm.report.AppInfo;
import com.aliyun.emas.apm.report.Reporter;
import com.aliyun.emas.apm.report.Sdk;
import com.aliyun.emas.apm.settings.EventRule;
import com.aliyun.emas.apm.settings.SettingProvider;
import com.aliyun.emas.apm.user.UserProvider;
import com.aliyun.emas.apm.util.AppUtils;
import com.aliyun.emas.apm.util.FileUtils;
import com.aliyun.emas.apm.util.NetworkUtils;
import com.aliyun.emas.apm.util.ProcessUtils;
import com.aliyun.emas.apm.util.SampleUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class JavaMemMonitor {

    /**
     * Package-private because MonitorHandler reads it on the work thread, as it does sessionId and
     * settingProvider; all three are set only in start's rule callback.
     */
    Context context;
    private Logger logger;
    private String channel;
    SettingProvider settingProvider;
    private MemFileStore dirProvider;
    private UserProvider userProvider;

    String sessionId;

    private HandlerThread workThread;
    /**
     * Volatile because it is set in the rule callback, read by callers of scheduleTrack and
     * requestDump on other threads, and nulled by stopMonitor on the work thread; null means not
     * started or already stopped.
     */
    private volatile Handler workHandler;
    private Reporter reporter;
    private LifecycleObserver lifecycleObserver;
    private StartupTime startupTime;

    /**
     * Evaluated in this order on each poll; the first trigger whose shouldTrack returns true
     * decides the outcome and later ones are not asked.
     */
    private final List<LeakTrigger> triggers = Collections.unmodifiableList(Arrays.asList(
            new PeriodicDumpTrigger(),
            new RssGrowthTrigger(),
            new ThreadGrowthTrigger(),
            new GcTrigger(),
            new VmSizeTrigger()
    ));

    /**
     * Switched once by start's compareAndSet so initialisation runs at most once; the schedule and
     * cancel methods return early while it is false.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Session ids (file names up to the first dot) found in the report directory by message 2,
     * used by message 3 to delete open sessions already analysed; stays null until message 2 finds
     * files.
     */
    Set<String> analysedSessions;

    /**
     * Runs one poll on the work thread and returns true only when no trigger fired, telling
     * MonitorHandler to schedule the next poll. A missing or non-AnalysisConfig rule returns
     * false, which stops polling without tearing the monitor down. MemUsageSampler is refreshed
     * before any trigger is asked; analyseHeap later reads its latest value.
     */
    final boolean trackMemLeak() {
        EventRule rule = settingProvider.getEventRuleSync("mem_leak");
        if (!(rule instanceof AnalysisConfig)) {
            logger.d("cannot get rule, stop track mem leak");
            return false;
        }
        MemUsageSampler.getInstance().refresh();

        for (LeakTrigger trigger : triggers) {
            if (!trigger.shouldTrack((AnalysisConfig) rule)) continue;
            logger.i("track mem problem, reason=" + trigger.getReason());
            // Both branches end in stopMonitor, so a detection that misses the sample also ends
            // monitoring.
            if (SampleUtils.INSTANCE.hitSample(rule.getSampleRate())) {
                try {
                    dumpSession((AnalysisConfig) rule);
                } catch (Throwable t) {
                    logger.d("dump mem failed", t);
                } finally {
                    // In finally so monitoring stops even when dumpSession throws, e.g. when the
                    // package lookup in dumpAppInfo fails.
                    stopMonitor();
                }
            } else {
                logger.d("not hit sample, give up dump mem");
                stopMonitor();
            }
            // Returning false makes MonitorHandler call cancelTrack, which does nothing once
            // stopMonitor has nulled the handler.
            return false;
        }
        return true;
    }

    /**
     * Holder idiom: the instance is created on the first getInstance call, lazily and
     * thread-safely through class initialisation.
     */
    private static abstract class MonitorHolder {
        private static JavaMemMonitor instance = new JavaMemMonitor();
    }
    private JavaMemMonitor() {
    }

    /**
     * Writes <time>.mem with this process's Debug.MemoryInfo. If the query yields no entry or a
     * put fails, whatever was added so far is still written; an empty object serialises as {}, so
     * the file is created rather than deleted.
     */
    private void dumpMemoryInfo(long time) {
        File file = dirProvider.getSessionFile(sessionId, time + ".mem");
        JSONObject object = new JSONObject();
        ActivityManager activityManager = (ActivityManager)
                context.getSystemService(android.content.Context.ACTIVITY_SERVICE);
        Debug.MemoryInfo[] memoryInfoArray = activityManager.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
        if (memoryInfoArray != null && memoryInfoArray.length > 0) {
            Debug.MemoryInfo memoryInfo = memoryInfoArray[0];
            // memoryStat flattens getMemoryStats into one line per entry: key, tab, value,
            // newline.
            StringBuilder stringBuilder = new StringBuilder();
            for (Map.Entry<String, String> entry : memoryInfo.getMemoryStats().entrySet()) {
                stringBuilder.append(entry.getKey()).append("\t").append(entry.getValue()).append("\n");
            }
            try {
                object.put("dalvikPrivateDirty", memoryInfo.dalvikPrivateDirty);//Debug.MemoryInfo
                object.put("dalvikPss", memoryInfo.dalvikPss);//Debug.MemoryInfo
                object.put("dalvikSharedDirty", memoryInfo.dalvikSharedDirty);//Debug.MemoryInfo
                object.put("nativePrivateDirty", memoryInfo.nativePrivateDirty);//Debug.MemoryInfo
                object.put("nativePss", memoryInfo.nativePss);//Debug.MemoryInfo
                object.put("nativeSharedDirty", memoryInfo.nativeSharedDirty);//Debug.MemoryInfo
                object.put("otherPrivateDirty", memoryInfo.otherPrivateDirty);//Debug.MemoryInfo
                object.put("otherPss", memoryInfo.otherPss);//Debug.MemoryInfo
                object.put("otherSharedDirty", memoryInfo.otherSharedDirty);//Debug.MemoryInfo
                object.put("totalSwappablePss", memoryInfo.getTotalSwappablePss());//Debug.MemoryInfo
                object.put("totalSharedDirty", memoryInfo.getTotalSharedDirty());//Debug.MemoryInfo
                object.put("totalSharedClean", memoryInfo.getTotalSharedClean());//Debug.MemoryInfo
                object.put("totalPss", memoryInfo.getTotalPss());//Debug.MemoryInfo
                object.put("totalPrivateDirty", memoryInfo.getTotalPrivateDirty());//Debug.MemoryInfo
                object.put("totalPrivateClean", memoryInfo.getTotalPrivateClean());//Debug.MemoryInfo
                object.put("memoryStat", stringBuilder.toString());//Debug.MemoryInfo
            } catch (JSONException e) {
                logger.e("cache memory info to file error. errorMsg:" +e.getMessage());
            }

        }
        writeFile(object.toString(), file);
    }

    /**
     * Writes <time>.network with carrier and access type; a failed put still writes the partial
     * object.
     */
    private void dumpNetworkInfo(long time) {
        File file = dirProvider.getSessionFile(sessionId, time + ".network");
        JSONObject object = new JSONObject();
        try {
            object.put("carrier", NetworkUtils.INSTANCE.getCarrier(context));
            object.put("access", NetworkUtils.INSTANCE.getNetworkType(context));
        } catch (JSONException e) {
            logger.e("cache network info to file error. errorMsg:" +e.getMessage());
        }
        writeFile(object.toString(), file);
    }

    private void dumpSdkInfo(long time) throws JSONException {
        File file = dirProvider.getSessionFile(sessionId, time + ".sdk");
        Sdk sdk = new Sdk("1.3.0", "ApmMemMonitor");
        writeFile(sdk.toJson().toString(), file);
    }

    /**
     * Message 3 prunes history open sessions. Its 6 s delay lands after message 2's 5.5 s on the
     * same looper, so the report pass fills analysedSessions before the prune reads it.
     * removeMessages keeps at most one pending.
     */
    private void scheduleCleanup() {
        if (!running.get()) return;
        if (workHandler != null) {
            workHandler.removeMessages(3);
            workHandler.sendEmptyMessageDelayed(3, 6000);
        }
    }

    /**
     * Message 2 queues upload of stored data and must run before message 3, see scheduleCleanup.
     */
    private void scheduleHistoryReport() {
        if (!running.get()) return;
        if (workHandler != null) {
            workHandler.removeMessages(2);
            workHandler.sendEmptyMessageDelayed(2, 5500);
        }
    }

    // The handler is read once: stopMonitor may null the field from the work thread meanwhile.
    final void scheduleTrack() {
        // Remove-then-send keeps a single pending poll, so repeated calls push it back 5 s instead
        // of stacking polls.
        Handler handler = workHandler;
        if (!running.get() || handler == null) return;
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 5000);
    }

    /**
     * Clears both key stores even when not running, then drops pending messages, nulls the handler
     * so later schedule calls do nothing, removes the lifecycle observer and quits the thread. It
     * is called from handleMessage on the work thread, and quitSafely lets that message finish.
     * running is not reset here, so a later rule callback fails compareAndSet and does not
     * reinitialise.
     */
    private void stopMonitor() {
        CustomKeyStore.INSTANCE.clear();
        InternalKeys.INSTANCE.clear();
        if (!running.get()) return;
        if (workHandler != null) {
            workHandler.removeCallbacksAndMessages(null);
            workHandler =  null;
        }
        if (lifecycleObserver != null) {
            AppLifecycleSubject.getInstance().removeObserver(lifecycleObserver);
            lifecycleObserver = null;
        }
        if (workThread != null && workThread.isAlive()) {
            workThread.quitSafely();
        }
        workThread = null;
    }

    /**
     * Drops a pending poll without tearing anything down; MonitorHandler calls it when polling
     * should not repeat.
     */
    final void cancelTrack() {
        Handler handler = workHandler;
        if (!running.get()) return;
        if (handler != null) {
            handler.removeMessages(1);
        }
    }

    public static JavaMemMonitor getInstance() {
        return MonitorHolder.instance;
    }

    /**
     * Only the main process on API level 36 or lower goes on. The logger is assigned before the
     * process check, so getLogger returns it in any process. The transform is registered before
     * the rule is requested asynchronously.
     */
    public void start(Application application, final String sessionId, MemFileStore dirProvider
            , final SettingProvider settingProvider, UserProvider userProvider
            , ApmOptions apmOptions, Logger logger, StartupTime startupTime, Reporter reporter) {
        this.logger = logger;
        boolean isMainProcess = ProcessUtils.isMainProcess(application);
        if (!isMainProcess) return;

        if (Build.VERSION.SDK_INT > 36) {
            logger.i("current version is " + Build.VERSION.SDK_INT + " , above 36, give up start mem monitor");
            return;
        }
        settingProvider.setTransform("mem_leak", new MemLeakTransform());
        settingProvider.getEventRuleAsync("mem_leak").addOnSuccessListener(eventRule -> {
            if (eventRule == null || !eventRule.isEnable()) {
                logger.i("mem monitor is disabled, give up start");
                return;
            }

            // compareAndSet makes repeated start calls or callbacks initialise at most once.
            // Fields are assigned before the handler exists because MonitorHandler reads context,
            // sessionId and settingProvider, and the handler must exist before the schedule calls,
            // which return while workHandler is null.
            if (running.compareAndSet(false, true)) {
                JavaMemMonitor.this.settingProvider = settingProvider;
                JavaMemMonitor.this.dirProvider = dirProvider;
                JavaMemMonitor.this.context = application.getApplicationContext();
                JavaMemMonitor.this.sessionId = sessionId;
                JavaMemMonitor.this.reporter = reporter;
                JavaMemMonitor.this.userProvider = userProvider;
                JavaMemMonitor.this.channel = apmOptions.getChannel();
                JavaMemMonitor.this.startupTime = startupTime;

                workThread = new HandlerThread("ApmJavaMemMonitor", android.os.Process.THREAD_PRIORITY_BACKGROUND);
                workThread.start();
                workHandler = new MonitorHandler(JavaMemMonitor.this, workThread.getLooper(), dirProvider, logger);

                // Removes any earlier observer so at most one AppStateObserver stays registered.
                if (lifecycleObserver != null) {
                    AppLifecycleSubject.getInstance().removeObserver(lifecycleObserver);
                }
                lifecycleObserver = new AppStateObserver(JavaMemMonitor.this);
                AppLifecycleSubject.getInstance().addObserver(lifecycleObserver);

                // Three one-shot timers on the work looper: first poll after 5 s, history report
                // after 5.5 s, history prune after 6 s.
                scheduleTrack();
                scheduleHistoryReport();
                scheduleCleanup();
            }
        });
    }

    //内部使用，强制发起一次dump
    public void requestDump() {
        // Posted to the work thread so the force flag is set on the same thread that runs
        // trackMemLeak; does nothing before start or after stopMonitor.
        Handler handler = workHandler;
        if (!running.get() || handler == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (LeakTrigger trigger : triggers) {
                    if (trigger instanceof PeriodicDumpTrigger) {
                        ((PeriodicDumpTrigger) trigger).setForceDump(true);
                    }
                }
            }
        });
    }

    public Reporter getReporter() {
        return reporter;
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * Set before any dump work and never cleared, so there is at most one dump per process even
     * when the first attempt fails; MonitorHandler checks it to stop polling.
     */
    boolean dumped;

    /**
     * Writes sidecar files that share one millisecond timestamp as their name, e.g. time 1234
     * gives 1234.device, .custom-keys, .internal-keys, .user, .network, .mem, .sdk, .app and
     * 1234.hprof in the session directory.
     */
    private void dumpSession(AnalysisConfig rule) throws PackageManager.NameNotFoundException, JSONException {
        if (dumped) {
            logger.d("has dump in session, give up dump");
            return;
        }
        dumped = true;
        long time =  System.currentTimeMillis();

        // Put before the internal-keys file is written so they appear in it; stopMonitor clears
        // the store afterwards.
        InternalKeys.INSTANCE.put("javaMemSampleRate", Double.toString(rule.getSampleRate()));
        InternalKeys.INSTANCE.put("startedTime", Long.toString(time));
        InternalKeys.INSTANCE.put("launchTime", Long.toString(startupTime.getEpochMillis()));
        File deviceFile = dirProvider.getSessionFile(sessionId, time + ".device");
        File customFile = dirProvider.getSessionFile(sessionId, time + ".custom-keys");
        File internalFile = dirProvider.getSessionFile(sessionId, time + ".internal-keys");
        File userFile = dirProvider.getSessionFile(sessionId, time + ".user");

        writeFile(DeviceInfoCollector.INSTANCE.collect(context).toString(), deviceFile);

        writeFile(CustomKeyStore.INSTANCE.toJson().toString(), customFile);

        writeFile(InternalKeys.INSTANCE.toJson().toString(), internalFile);

        String uid = userProvider.getUserId();
        String nick = userProvider.getUserNick();
        // The user file is written only when id or nick is non-empty, and an empty value is left
        // out of the object.
        if (!(TextUtils.isEmpty(uid) && TextUtils.isEmpty(nick))) {
            JSONObject object = new JSONObject();
            try {
                if (!TextUtils.isEmpty(uid)) object.put("id", uid);
                if (!TextUtils.isEmpty(nick)) object.put("nick", nick);
                writeFile(object.toString(), userFile);
            } catch (JSONException e) {
                // ignore
            }
        }

        dumpNetworkInfo(time);
        dumpMemoryInfo(time);
        // An exception from the SDK or app info step propagates to trackMemLeak before the heap
        // dump is attempted.
        dumpSdkInfo(time);
        dumpAppInfo(time);

        File hprofFile = dirProvider.getSessionFile(this.sessionId, time + ".hprof");
        // On failure the whole session directory, sidecar files included, is deleted.
        boolean dumpSuccess = ForkJvmHeapDumper.getInstance().dump(hprofFile.getAbsolutePath());

        if (dumpSuccess) {
            try {
                // One-second pause before analyseHeap checks the file; an interrupt only shortens
                // it.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                //ignore
            }
            analyseHeap(hprofFile, rule);
        } else {
            logger.d("dump hprof failed");
            FileUtils.INSTANCE.delete(dirProvider.getSessionDir(sessionId));
        }
    }

    private void dumpAppInfo(long time) throws PackageManager.NameNotFoundException, JSONException {
        File file = dirProvider.getSessionFile(sessionId, time + ".app");
        AppInfo appInfo = new AppInfo(
                context.getPackageName(),
                AppUtils.INSTANCE.getVersionName(context),
                AppUtils.INSTANCE.getVersionCode(context),
                channel
        );
        writeFile(appInfo.toJson().toString(), file);
    }

    /**
     * A missing or empty dump discards the session. Otherwise analysis is queued only when the
     * latest sampled usage is below the rule's limit: with a limit of 0.8, usage 0.75 queues it
     * and 0.85 skips it, leaving the session files in place.
     */
    private void analyseHeap(File dumpFile, AnalysisConfig rule) {
        if (!dumpFile.exists() || dumpFile.length() == 0) {
            FileUtils.INSTANCE.delete(dirProvider.getSessionDir(sessionId));
            return;
        }

        float usage = MemUsageSampler.getInstance().getLatest().getUsage();
        if (usage < rule.getAnalysisMemUsageLimit()) {
            logger.d("start analysis heap for session=" + sessionId);
            HeapAnalysisService.Companion.enqueue(context, rule, sessionId, false);
        } else {
            logger.d("mem usage is too high(" + usage + "), give up analysis heap for session=" + sessionId);
        }
    }

    /**
     * Overwrites the file; empty or null content deletes it instead. IO errors are swallowed, so a
     * caller cannot tell whether the write happened.
     */
    private void writeFile(String content, File file) {
        if (TextUtils.isEmpty(content)) {
            file.delete();
            return;
        }

        try (BufferedWriter out = new BufferedWriter(new FileWriter(file, false))) {
            out.write(content);
            out.flush();
        } catch (IOException e) {
            //ignore
        }
    }

}

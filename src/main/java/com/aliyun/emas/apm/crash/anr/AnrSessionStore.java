/*
 * Starts native ANR detection for a session. openSession asks FileStore for the session's
 * anr.trace path, which also creates the session directory. It then builds a fresh ApmNativeAnr,
 * hands it the handler stored earlier and initializes it with that path. setAnrHandler must be
 * called before openSession for the handler to reach that session's native side; a later call
 * affects only later sessions.
 */
package com.aliyun.emas.apm.crash.anr;

import android.content.Context;

import com.aliyun.emas.apm.crash.internal.CrashAnalysisAnrHandler;
import com.aliyun.emas.apm.crash.internal.Logger;
import com.aliyun.emas.apm.crash.internal.persistence.FileStore;

import java.io.File;

/**
 * 为每个会话打开 ANR 检测：在会话目录下准备 trace 文件路径，并用它初始化 native ANR 信号处理。
 */
public class AnrSessionStore {

    private static final String ANR_TRACE_FILE = "anr.trace";

    private final Context context;
    private final FileStore fileStore;
    private CrashAnalysisAnrHandler anrHandler;

    public AnrSessionStore(Context context, FileStore fileStore) {
        // Keeps the application context, so the store does not hold on to an Activity passed in.
        this.context = context.getApplicationContext();
        this.fileStore = fileStore;
    }

    public void setAnrHandler(CrashAnalysisAnrHandler anrHandler) {
        this.anrHandler = anrHandler;
    }

    /**
     * native 库不可用时 initialize 返回 false，此时只记录日志，不做 ANR 检测。
     */
    public void openSession(String sessionId) {
        File traceFile = fileStore.getSessionFile(sessionId, ANR_TRACE_FILE);
        ApmNativeAnr nativeAnr = new ApmNativeAnr(context);
        nativeAnr.setAnrHandler(anrHandler);
        // Initialization gets the absolute path, so the native side needs no knowledge of the
        // app's files directory.
        boolean initialized = nativeAnr.initialize(traceFile.getAbsolutePath());
        if (initialized) {
            Logger.getLogger().i("anr session opened: " + sessionId);
        } else {
            Logger.getLogger().w("native anr initialize failed, give up anr detect. session=" + sessionId);
        }
    }
}

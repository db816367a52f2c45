/*
 * Resolves every Java-leak file location under one hidden directory in the app's files dir and
 * creates directories lazily when they are accessed. Session directories are addressed by session
 * id under java-leak, and reports live in the sibling java-leak-report. The getters that differ
 * only in name return the same paths.
 */
package com.aliyun.emas.apm.mem.monitor;

import android.content.Context;

import java.io.File;

/**
 * Java 内存泄漏数据的目录布局：
 * <pre>
 * files/.com.aliyun.emas.apm.mem/java-leak/&lt;sessionId&gt;/   一次 dump 的会话文件（hprof、设备、用户、自定义键等）
 * files/.com.aliyun.emas.apm.mem/java-leak-report/          分析后待发送的报告 &lt;sessionId&gt;.&lt;eventId&gt;
 * </pre>
 * 报告目录与会话目录平级，这样列出会话目录时不会把报告目录当成会话。
 */
public class MemFileStore {

    private final File rootDir;

    public MemFileStore(Context context) {
        rootDir = new File(context.getFilesDir(), ".com.aliyun.emas.apm.mem");
    }

    /**
     * Creates the directory and any missing parents when it is absent, and returns the same File
     * either way so callers can chain it.
     */
    private static File prepare(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /** 所有会话目录的上级目录（即未分析的 open session 所在目录）。 */
    public File javaLeakDir() {
        return prepare(new File(rootDir, "java-leak"));
    }

    public File getOpenSessionsDir() {
        return javaLeakDir();
    }

    /**
     * Unlike getSessionFile, this creates only the parent java-leak directory, not the session
     * directory itself.
     */
    public File getJavaLeakSessionDir(String sessionId) {
        return new File(javaLeakDir(), sessionId);
    }

    public File getSessionDir(String sessionId) {
        return getJavaLeakSessionDir(sessionId);
    }

    /** 返回会话目录中的文件，并确保会话目录存在。 */
    public File getSessionFile(String sessionId, String name) {
        return new File(prepare(getSessionDir(sessionId)), name);
    }

    /** 待发送报告目录。 */
    public File pendingDir() {
        return prepare(new File(rootDir, "java-leak-report"));
    }

    public File getJavaLeakReportDir() {
        return pendingDir();
    }

    public File getReportDir() {
        return pendingDir();
    }
}

/*
 * Maps a session ID to a directory under the app's files directory, and a file name to a path in
 * that directory. getSessionFile goes through getSessionDir, so the directory is created before
 * the path is returned.
 */
package com.aliyun.emas.apm.crash.internal.persistence;

import android.content.Context;

import java.io.File;

/**
 * 崩溃分析模块的文件目录：files/.apm-crash/sessions/&lt;sessionId&gt;/。
 */
public class FileStore {
    private final File sessionsDir;

    public FileStore(Context context) {
        sessionsDir = new File(new File(context.getFilesDir(), ".apm-crash"), "sessions");
    }

    /** 会话目录，不存在时创建 */
    public File getSessionDir(String sessionId) {
        File dir = new File(sessionsDir, sessionId);
        if (!dir.exists()) {
            // mkdirs also creates the missing .apm-crash and sessions parents on first use.
            dir.mkdirs();
        }
        return dir;
    }

    public File getSessionFile(String sessionId, String fileName) {
        return new File(getSessionDir(sessionId), fileName);
    }
}

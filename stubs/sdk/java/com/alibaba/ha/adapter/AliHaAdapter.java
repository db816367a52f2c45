/*
 * Stand-in for the Alibaba remote-log adapter's AliHaAdapter (outside SDK, served by no reachable
 * registry), written from its caller ApmRemoteLog. start() with the tlog plugin opens the remote-log
 * file <files dir>/tlog/tlog.log; from then on every TLogService call appends one line
 *     <yyyy-MM-dd HH:mm:ss.SSS> TAB <D|I|W|E> TAB <module> TAB <tag> TAB <user nick> TAB <message>
 * (tabs and line breaks inside values written as \t and \n). Before start nothing is written.
 * updateUserNick changes the nick of later lines. When the file passes tlogFileMaxSize megabytes it
 * is moved to tlog.log.1 and a new one begun. openDebug(true) also mirrors each line to Logcat.
 * There is no upload server: the file is what the remote log would upload.
 */
package com.alibaba.ha.adapter;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

public class AliHaAdapter {
    private static final String TAG = "AliHaAdapter";
    private static final AliHaAdapter INSTANCE = new AliHaAdapter();

    private final Set<Plugin> plugins = EnumSet.noneOf(Plugin.class);
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    private boolean debug;
    private File logFile;
    private long maxBytes;
    private String userNick;

    private AliHaAdapter() {
    }

    public static AliHaAdapter getInstance() {
        return INSTANCE;
    }

    public synchronized void addPlugin(Plugin plugin) {
        if (plugin != null) {
            plugins.add(plugin);
        }
    }

    public synchronized void openDebug(boolean open) {
        debug = open;
    }

    /** Starts (or, for a new application, restarts) the adapter; refused without context or app key. */
    public synchronized void start(AliHaConfig config) {
        Context context = config == null ? null
                : config.context != null ? config.context : config.application;
        if (context == null || config.appKey == null || config.appKey.isEmpty()) {
            Log.e(TAG, "start refused: config needs a context and an appKey");
            return;
        }
        userNick = config.userNick;
        maxBytes = (config.tlogFileMaxSize > 0 ? config.tlogFileMaxSize : 20L) * 1024L * 1024L;
        if (!plugins.contains(Plugin.tlog)) {
            logFile = null;
            return;
        }
        File dir = new File(context.getFilesDir(), "tlog");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.e(TAG, "cannot create " + dir);
            logFile = null;
            return;
        }
        logFile = new File(dir, "tlog.log");
    }

    public synchronized void updateUserNick(String nick) {
        userNick = nick;
    }

    /** Called by TLogService (another package, hence public); a no-op until start() with the tlog plugin. */
    public synchronized void write(char level, String module, String tag, String message) {
        if (logFile == null) {
            return;
        }
        String line = timeFormat.format(new Date()) + '\t' + level + '\t' + clean(module) + '\t'
                + clean(tag) + '\t' + clean(userNick) + '\t' + clean(message);
        if (debug) {
            Log.d(TAG, line);
        }
        if (logFile.length() > maxBytes) {
            File old = new File(logFile.getPath() + ".1");
            old.delete();
            if (!logFile.renameTo(old)) {
                Log.w(TAG, "cannot roll " + logFile);
            }
        }
        try (Writer out = new OutputStreamWriter(new FileOutputStream(logFile, true), StandardCharsets.UTF_8)) {
            out.write(line);
            out.write('\n');
        } catch (IOException e) {
            Log.w(TAG, "write failed: " + e.getMessage());
        }
    }

    private static String clean(String value) {
        return value == null ? "" : value.replace("\t", "\\t").replace("\r", "\\r").replace("\n", "\\n");
    }
}

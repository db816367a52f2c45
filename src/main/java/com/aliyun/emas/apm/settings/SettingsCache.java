/*
 * Persists the settings JSON in one fixed file under the app's files directory. write replaces the
 * file's content with the object's text, and read parses it back. Both catch and log any
 * exception, so callers see only a null from read or a silent no-op from write.
 */
package com.aliyun.emas.apm.settings;

import android.content.Context;
import android.text.TextUtils;

import com.aliyun.emas.apm.logger.Logger;
import com.aliyun.emas.apm.util.CommonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;

import org.json.JSONObject;

public class SettingsCache {
    private final File cacheFile;
    private final Logger logger;

    SettingsCache(Context context, Logger logger) {
        this.logger = logger;
        this.cacheFile = new File(context.getFilesDir(), "com.emas.apm.settings.json");
    }

    private File getCacheFile() {
        return cacheFile;
    }

    /**
     * Returns null when the file is missing, when its content is empty, or when reading or parsing
     * fails.
     */
    JSONObject read() {
        JSONObject result = null;
        FileInputStream inputStream = null;
        try {
            File file = getCacheFile();
            if (!file.exists()) {
                logger.d("Settings file does not exist.");
                return null;
            }
            inputStream = new FileInputStream(file);

            String content = CommonUtils.streamToString(inputStream);
            if (!TextUtils.isEmpty(content)) {
                result = new JSONObject(content);
            }
        } catch (Exception e) {
            logger.d("Failed to fetch cached settings", e);
        } finally {
            CommonUtils.closeSafely(inputStream);
        }
        return result;
    }

    void write(JSONObject jsonObject) {
        // A null object leaves any existing cache file untouched.
        if (jsonObject == null) {
            return;
        }
        FileWriter writer = null;
        try {
            // FileWriter truncates the file first, so a write that fails midway can leave partial
            // JSON; the next read then fails to parse it and returns null.
            writer = new FileWriter(getCacheFile());
            writer.write(jsonObject.toString());
            writer.flush();
        } catch (Exception e) {
            logger.w("Failed to cache settings", e);
        } finally {
            CommonUtils.closeSafely(writer);
        }
    }
}

/*
 * Small stream helpers: streamToString drains a stream into a UTF-8 string without closing it, and
 * closeSafely closes any Closeable while ignoring IOException.
 */
package com.aliyun.emas.apm.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class CommonUtils {
    private CommonUtils() {
    }

    /**
     * 读完整个流并按 UTF-8 解码；流为 null 时返回空串。流由调用方关闭。
     */
    public static String streamToString(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Reads in 4 KB chunks until read returns -1; the bytes are decoded only once at the end,
        // so multi-byte characters split across chunks stay intact.
        while ((n = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public static void closeSafely(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
            // 关闭失败无需处理
        }
    }
}

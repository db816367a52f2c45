/*
 * Produces lowercase hex digests: MD5 of raw bytes, and HmacSHA256 of a UTF-8 string keyed by a
 * UTF-8 key; both return an empty string when the algorithm is unavailable.
 */
package com.aliyun.emas.apm.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 签名工具：MD5 摘要与 HmacSHA256 签名，结果均为小写十六进制（可直接放入 URL 查询参数）。
 */
public final class HmacUtils {
    private HmacUtils() {
    }

    public static String getMD5String(byte[] data) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (GeneralSecurityException e) {
            return "";
        }
    }

    /**
     * 以 key 对 data（UTF-8）做 HmacSHA256；key 为空或算法不可用时返回空串。
     */
    public static String getHmac(String data, String key) {
        // Null data, or a null or empty key, returns "" before any MAC is created, since
        // SecretKeySpec rejects an empty key.
        if (data == null || key == null || key.isEmpty()) {
            return "";
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return toHex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            return "";
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Each byte gives two hex digits, high nibble first; masking with 0xf removes sign
            // extension, so the byte 0xA5 becomes "a5".
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}

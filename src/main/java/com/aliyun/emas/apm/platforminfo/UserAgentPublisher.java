/*
 * Single-method source of the user agent string for callers.
 */
package com.aliyun.emas.apm.platforminfo;

public interface UserAgentPublisher {
    String getUserAgent();
}

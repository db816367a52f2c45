package com.aliyun.emas.apm;

import com.aliyun.emas.apm.util.UUIDUtils;

/**
 * The monitoring session of this process; its id names the session files and goes with reports.
 */
public final class ApmSession {
    /**
     * Generated once per instance and never changed, so every report of the session carries the
     * same id.
     */
    private final String sessionId = UUIDUtils.getUUID();

    ApmSession() {
    }

    public String getSessionId() {
        return sessionId;
    }
}

/*
 * Immutable value holding one rollout assignment ID, stored exactly as passed, null included.
 */
package com.aliyun.emas.apm.crash;

/**
 * 一条 rollout 分配，由分配 ID 标识。
 */
public final class RolloutAssignment {
    private final String assignmentId;

    public RolloutAssignment(String assignmentId) {
        this.assignmentId = assignmentId;
    }

    public String getAssignmentId() {
        return assignmentId;
    }
}

/*
 * Keeps a bounded list of rollout assignments behind synchronized methods. A set call replaces the
 * whole list, and callers read through copies, so no caller ever holds the live list.
 */
package com.aliyun.emas.apm.crash;

import com.aliyun.emas.apm.crash.internal.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A storage class for rollout assignments.
 */
public class RolloutAssignmentStore {
    /**
     * Owned by this store and only touched inside synchronized methods; it is never handed out
     * directly.
     */
    private final List<RolloutAssignment> assignments;
    private final int maxAssignments;

    public RolloutAssignmentStore(int maxAssignments){
        assignments = new ArrayList<>();
        this.maxAssignments = maxAssignments;
    }

    /**
     * 用指定的列表替换当前存储的rollout分配，最多保留maxAssignments个条目。
     *
     * @param assignments 新的rollout分配列表
     * @return 存储的列表是否因此发生变化
     */
    public synchronized boolean setAssignments(List<RolloutAssignment> assignments){
        // Clearing happens first, so an empty input leaves the store empty and returns false,
        // because addAll of nothing reports no change.
        this.assignments.clear();
        if (assignments.size() > maxAssignments){
            Logger.getLogger().w("Ignored " + (assignments.size() - maxAssignments) + " entries when adding rollout assignments. Maximum allowable: " + maxAssignments);
            // Keeps the leading entries. With maxAssignments 3 and five inputs, the warning
            // reports 2 ignored and the first three are stored.
            List<RolloutAssignment> subAssignments = assignments.subList(0, maxAssignments);
            return this.assignments.addAll(subAssignments);
        }else {
            return this.assignments.addAll(assignments);
        }

    }

    /**
     * 返回当前存储的rollout分配的不可修改副本。
     *
     * @return rollout分配列表
     */
    public synchronized List<RolloutAssignment> getAssignments(){
        // The copy is taken under the lock, so readers get a stable snapshot that later set calls
        // cannot alter.
        return Collections.unmodifiableList(new ArrayList<>(assignments));
    }

    /**
     * 返回每个已存储rollout分配的ID。
     *
     * @return rollout分配ID列表
     */
    public List<String> getAssignmentIds(){
        // Not synchronized itself, but it reads only the snapshot, so the IDs all come from one
        // consistent state.
        final List<RolloutAssignment> assignments = getAssignments();
        final List<String> assignmentsIds = new ArrayList<>();
        for (int i=0; i < assignments.size(); i++){
            assignmentsIds.add(assignments.get(i).getAssignmentId());
        }
        return assignmentsIds;
    }
}

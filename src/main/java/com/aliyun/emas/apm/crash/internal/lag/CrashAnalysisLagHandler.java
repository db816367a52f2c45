/*
 * Single-method callback that receives one LagInfo per reported lag.
 */
package com.aliyun.emas.apm.crash.internal.lag;

/**
 * 命中采样的卡顿在后台线程回调。
 */
public interface CrashAnalysisLagHandler {

    void onLagCaught(LagInfo lagInfo);
}

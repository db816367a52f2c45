/*
 * Stand-in for the Alibaba Cloud push SDK's CommonCallback (outside SDK, served by no reachable
 * registry). Written from its callers (MainApplication, EmasPlugin): the push service answers every
 * asynchronous request through it, on the main thread.
 */
package com.alibaba.sdk.android.push;

public interface CommonCallback {
    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}

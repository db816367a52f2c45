/*
 * Stand-in for the Alibaba Cloud push SDK's CloudPushService (outside SDK, served by no reachable
 * registry). Written from its callers (MainApplication, Emas): only the members they call. The
 * working implementation is returned by PushServiceFactory.getCloudPushService().
 */
package com.alibaba.sdk.android.push;

import android.content.Context;

public interface CloudPushService {
    /** Registers this device; the callback gets the device id on success. */
    void register(Context context, CommonCallback callback);

    /** The registered device id, or "" before registration. */
    String getDeviceId();

    /** 0 = errors only, 1 = also info and warnings, 2 = also debug. */
    void setLogLevel(int level);

    /** target 1 = this device (the only target the app uses). */
    void bindTag(int target, String[] tags, String alias, CommonCallback callback);

    void unbindTag(int target, String[] tags, String alias, CommonCallback callback);

    void addAlias(String alias, CommonCallback callback);

    void removeAlias(String alias, CommonCallback callback);
}

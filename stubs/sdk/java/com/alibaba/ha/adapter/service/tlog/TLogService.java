/*
 * Stand-in for the Alibaba remote-log adapter's TLogService (outside SDK, served by no reachable
 * registry), written from its caller EmasNativeLog: each call hands one line (level, module, tag,
 * message) to the started AliHaAdapter, which writes it to the remote-log file.
 */
package com.alibaba.ha.adapter.service.tlog;

import com.alibaba.ha.adapter.AliHaAdapter;

public final class TLogService {
    private TLogService() {
    }

    public static void logd(String module, String tag, String message) {
        AliHaAdapter.getInstance().write('D', module, tag, message);
    }

    public static void logi(String module, String tag, String message) {
        AliHaAdapter.getInstance().write('I', module, tag, message);
    }

    public static void logw(String module, String tag, String message) {
        AliHaAdapter.getInstance().write('W', module, tag, message);
    }

    public static void loge(String module, String tag, String message) {
        AliHaAdapter.getInstance().write('E', module, tag, message);
    }
}

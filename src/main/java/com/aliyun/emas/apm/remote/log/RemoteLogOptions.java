package com.aliyun.emas.apm.remote.log;

import com.aliyun.emas.apm.ApmProductOptions;

/**
 * Product options of remote log: the maximum size of the remote log file handed to the adapter.
 */
public class RemoteLogOptions implements ApmProductOptions {
    /**
     * Stored as given, without any range check. Zero or negative values are passed on unchanged.
     */
    private final long remoteLogFileMaxSize;

    public RemoteLogOptions(long remoteLogFileMaxSize) {
        this.remoteLogFileMaxSize = remoteLogFileMaxSize;
    }

    public long getRemoteLogFileMaxSize() {
        return remoteLogFileMaxSize;
    }
}

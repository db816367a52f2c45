package com.aliyun.emas.apm;

/**
 * Options of one product (e.g. RemoteLogOptions) carried by ApmOptions.getProductOptions.
 */
public interface ApmProductOptions {
}

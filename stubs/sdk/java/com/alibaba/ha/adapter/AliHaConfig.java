/*
 * Stand-in for the Alibaba remote-log adapter's AliHaConfig (outside SDK, served by no reachable
 * registry): the start parameters ApmRemoteLog fills in. tlogFileMaxSize is in megabytes.
 */
package com.alibaba.ha.adapter;

import android.app.Application;
import android.content.Context;

public class AliHaConfig {
    public String appKey;
    public String appSecret;
    public String rsaPublicKey;
    public Application application;
    public Context context;
    public boolean isAliyunos;
    public String channel;
    public String userNick;
    public String appVersion;
    public int noCollectionDataType;
    public long tlogFileMaxSize;
}

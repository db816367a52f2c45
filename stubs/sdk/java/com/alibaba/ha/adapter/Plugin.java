/*
 * Stand-in for the Alibaba remote-log adapter's Plugin enum (outside SDK, served by no reachable
 * registry): the plugins ApmRemoteLog adds before starting the adapter.
 */
package com.alibaba.ha.adapter;

public enum Plugin {
    tlog,
    apm
}

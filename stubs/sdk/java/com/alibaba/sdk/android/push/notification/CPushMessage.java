/*
 * Stand-in for the Alibaba Cloud push SDK's CPushMessage (outside SDK, served by no reachable
 * registry): a pass-through message as AliyunPushMessageReceiver.onMessage reads it. Built by the
 * MessageReceiver stand-in from the push broadcast's extras.
 */
package com.alibaba.sdk.android.push.notification;

public class CPushMessage {
    private final String title;
    private final String content;

    public CPushMessage(String title, String content) {
        this.title = title;
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}

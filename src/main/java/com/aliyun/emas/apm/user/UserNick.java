package com.aliyun.emas.apm.user;

/**
 * Payload of the event published by Apm.setUserNick.
 */
public final class UserNick {
    private final String userNick;

    public UserNick(String userNick) {
        // Stored as given; null is not rejected.
        this.userNick = userNick;
    }

    public String getUserNick() {
        return userNick;
    }
}

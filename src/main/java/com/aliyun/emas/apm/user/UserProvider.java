/*
 * Source of the current user's id and nickname for callers.
 */
package com.aliyun.emas.apm.user;

public interface UserProvider {
    String getUserId();

    String getUserNick();
}

package com.aliyun.emas.apm

/**
 * The current user, set through Apm.setUserId / Apm.setUserNick and read by the reporter and the
 * UserProvider component.
 */
object UserInfo {
    /**
     * Volatile, so a value set on one thread is seen by reporting threads.
     */
    @Volatile
    var userId: String? = null

    @Volatile
    var userNick: String? = null
}

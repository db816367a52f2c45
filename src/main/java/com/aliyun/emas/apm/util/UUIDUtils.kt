package com.aliyun.emas.apm.util

import java.util.UUID

/**
 * Removing the four dashes from the 36-character UUID text leaves 32 characters.
 */
object UUIDUtils {

    /**
     * A new random id (32 hex digits), e.g. for a report or a session.
     */
    @JvmStatic
    fun getUUID(): String = UUID.randomUUID().toString().replace("-", "")
}

/*
 * hitSample returns true with probability rate: 0.25 hits about a quarter of calls, and 1 or more
 * always hits.
 */
package com.aliyun.emas.apm.util

import kotlin.random.Random

object SampleUtils {

    private val random: Random = Random(System.currentTimeMillis())

    fun hitSample(rate: Double) : Boolean {
        return random.nextDouble() < rate
    }

}

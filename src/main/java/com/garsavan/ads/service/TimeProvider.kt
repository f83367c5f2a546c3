package com.garsavan.ads.service

/**
 * Supplies wall-clock milliseconds, so the time-based rules can take their clock as a dependency.
 */
internal interface TimeProvider {
    fun currentTimeMillis(): Long
}

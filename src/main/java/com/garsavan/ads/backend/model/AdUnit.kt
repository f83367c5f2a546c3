/*
 * An ad unit id paired with its load timeout, in seconds.
 */
package com.garsavan.ads.backend.model

import kotlinx.serialization.Serializable

@Serializable
data class AdUnit(
    val adUnitId: String,
    val timeoutSecs: Long
)

/*
 * Models the capping rules in the ads configuration: per format, whether it is on, a delay before
 * the first show, and a list of rolling-window limits.
 */
package com.garsavan.ads.backend.model

import kotlinx.serialization.Serializable

/**
 * The capping rules per format; a format left out has no rules.
 */
@Serializable
internal data class AdFormats(
    val interstitial: AdFormatConfig? = null,
    val rewarded: AdFormatConfig? = null
)

/**
 * @param firstShowDelay seconds from the SDK's start before the first show.
 * @param limits each refuses a show once [AdLimit.limit] shows fall within the last
 *   [AdLimit.amount] [AdLimit.unit]s.
 */
@Serializable
internal data class AdFormatConfig(
    val enabled: Boolean,
    val firstShowDelay: Long = 0,
    val limits: List<AdLimit> = emptyList()
)

/**
 * amount and limit may be absent from the JSON, but unit is required, so a limit without it fails
 * to parse.
 */
@Serializable
internal data class AdLimit(
    val amount: Int? = null,
    val limit: Int? = null,
    val unit: TimeUnit
)

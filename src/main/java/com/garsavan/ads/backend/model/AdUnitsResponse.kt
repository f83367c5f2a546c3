package com.garsavan.ads.backend.model

import kotlinx.serialization.Serializable

/**
 * The ad units for the requested format, whether the user is in the holdout group, and the
 * AppLovin settings of the app.
 */
@Serializable
internal data class AdUnitsResponse(
    val adUnits: List<AdUnit>,
    val holdout: Boolean,
    val applovinKey: String = "",
    val testIds: List<String> = emptyList(),
    val testModeLevel: Int = 0
)

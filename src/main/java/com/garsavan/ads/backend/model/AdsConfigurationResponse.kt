/*
 * Models the ads configuration response under the key ads_configuration: feature flags and capping
 * rules. Any missing part decodes as null, and a missing flag decodes as false.
 */
package com.garsavan.ads.backend.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class AdsConfigurationResponse(
    @SerialName("ads_configuration")
    val adsConfiguration: AdsConfiguration? = null
)

@Serializable
internal data class AdsConfiguration(
    val featureFlags: FeatureFlags? = null,
    val adFormats: AdFormats? = null
)

@Serializable
internal data class FeatureFlags(
    val rewardedInterstitialFallbackEnabled: Boolean = false
)

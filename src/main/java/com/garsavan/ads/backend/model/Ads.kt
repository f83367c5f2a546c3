/*
 * Wraps the AppLovin part of a config request under the key applovin.
 */
package com.garsavan.ads.backend.model

import kotlinx.serialization.Serializable

@Serializable
internal data class Ads(
    val applovin: ApplovinAd
)

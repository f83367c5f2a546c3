/*
 * Body of a config request: user, device and the ad request.
 */
package com.garsavan.ads.backend.model

import kotlinx.serialization.Serializable

@Serializable
internal data class ConfigRequest(
    val userId: String,
    val deviceInfo: DeviceInfo,
    val ads: Ads
)

package com.garsavan.ads.backend.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A config response as the service sends it; a section it lacks is null.
 */
@Serializable
internal data class ConfigServiceResponse(
    @SerialName(applovinAdUnitsConfigKey)
    val adunitsApplovin: AdUnitsResponse? = null
)

package com.garsavan.ads.backend.model

/**
 * Config key naming the AppLovin ad units entry.
 */
internal const val applovinAdUnitsConfigKey = "adunits_applovin"

/**
 * The AppLovin ad units section of a config response, known to be present.
 */
internal data class ConfigResponse(
    val adunitsApplovin: AdUnitsResponse
)

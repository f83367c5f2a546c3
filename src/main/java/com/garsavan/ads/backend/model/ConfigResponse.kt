package com.garsavan.ads.backend.model

/**
 * Config key naming the AppLovin ad units entry.
 */
internal const val applovinAdUnitsConfigKey = "adunits_applovin"

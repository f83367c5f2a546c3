package com.garsavan.ads

import com.garsavan.ads.backend.model.AdUnit
import com.garsavan.ads.initialization.InitializationType

/**
 * What initialization takes from the back end's init response.
 */
internal data class InitConfig(
    val type: InitializationType,
    val applovinKey: String,
    val testIds: List<String>,
    val testModeLevel: Int,
    val adUnits: List<AdUnit>
)

/*
 * Declares the back-end reads the ads code needs, each returning a Result: the init call, the ad
 * unit ids for a format and request, the ads configuration, and the capping rules held in memory.
 * fetch derives InitConfig from initializeGarsavan through map, so implementers supply only the
 * raw calls, and a failed init reaches fetch's caller unchanged. The fallback flag is a mutable
 * property, so any holder of the repository can read or set it.
 */
package com.garsavan.ads.repository

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.InitConfig
import com.garsavan.ads.backend.model.AdFormats
import com.garsavan.ads.backend.model.AdUnit
import com.garsavan.ads.backend.model.AdUnitsResponse
import com.garsavan.ads.backend.model.AdsConfigurationResponse
import com.garsavan.ads.initialization.InitializationType

internal interface ConfigRepository {
    var REWARDED_INTERSTITIAL_FALLBACK_ENABLED: Boolean

    suspend fun initializeGarsavan(): Result<AdUnitsResponse>
    suspend fun fetchAdUnitIds(adFormatType: GarsavanAdFormatType, requestId: String): Result<List<AdUnit>>
    suspend fun getAdsConfiguration(): Result<AdsConfigurationResponse>
    fun getAdFormats(): AdFormats?

    /**
     * The init response as initialization uses it: a holdout user gets HOLDOUT, any other NORMAL.
     */
    suspend fun fetch(): Result<InitConfig> = initializeGarsavan().map { response ->
        InitConfig(
            type = if (response.holdout) InitializationType.HOLDOUT else InitializationType.NORMAL,
            applovinKey = response.applovinKey,
            testIds = response.testIds,
            testModeLevel = response.testModeLevel,
            adUnits = response.adUnits
        )
    }
}

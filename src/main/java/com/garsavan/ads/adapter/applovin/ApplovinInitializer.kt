package com.garsavan.ads.adapter.applovin

import com.applovin.sdk.AppLovinSdk
import com.garsavan.ads.backend.model.AdUnit
import com.garsavan.ads.util.GarsavanLogger

/**
 * Applies per-ad-unit AppLovin settings.
 *
 * Disables AppLovin's B2B for the given ad units by setting
 * `disable_b2b_ad_unit_ids` (a comma-separated list of unit IDs).
 *
 * @param applovinSdk The [AppLovinSdk] instance on which settings are applied.
 */
public class ApplovinInitializer(
    private val applovinSdk: AppLovinSdk,
) {
    /**
     * Applies Applovin-specific settings to the provided ad units.
     *
     * @param adUnits The ad units to apply the settings to.
     */
    operator fun invoke(
        adUnits: List<AdUnit>,
    ) {
        // With no ad units, the parameter is not written, so any value set earlier stays in place.
        if (adUnits.isEmpty()) {
            return
        }

        // For example, ids "a1" and "b2" give "a1,b2".
        val joinedAdUnitIds = adUnits.joinToString(",") { it.adUnitId }

        applovinSdk.settings.setExtraParameter(
            "disable_b2b_ad_unit_ids",
            joinedAdUnitIds,
        )

        // The log line shows the same joined string that was written to the setting.
        GarsavanLogger.info(TAG, "Disabled Applovin B2B for ad units $joinedAdUnitIds")
    }

    companion object {
        private const val TAG = "ApplovinInitializer"
    }
}

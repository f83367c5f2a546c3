/*
 * Caches MAX interstitials by ad unit id so repeated lookups share one object; getOrPut creates it
 * on first use and chooses the constructor by the AppLovin major version.
 */
package com.garsavan.ads.adapter.applovin

import android.content.Context
import com.applovin.mediation.ads.MaxInterstitialAd

/**
 * Keeps one MAX interstitial per ad unit id.
 */
internal class ApplovinInterstitialRepository(
    private val versionParser: ApplovinVersionParser
) {
    private val interstitials: MutableMap<String, MaxInterstitialAd> = mutableMapOf()

    fun get(adUnitId: String, context: Context): MaxInterstitialAd = interstitials.getOrPut(adUnitId) {
        // From AppLovin 13 on, MAX ads need no context.
        if (versionParser.isVersionAtLeast(13)) MaxInterstitialAd(adUnitId) else MaxInterstitialAd(adUnitId, context)
    }
}

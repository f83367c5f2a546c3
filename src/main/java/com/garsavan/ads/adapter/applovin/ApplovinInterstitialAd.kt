/*
 * Drives one MAX interstitial through the shared base, passing load, show and readiness straight
 * to the MAX object it takes from the repository and listens to.
 */
package com.garsavan.ads.adapter.applovin

import android.app.Activity
import android.content.Context
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.garsavan.ads.adapter.ShowEvent
import kotlin.time.Duration

/**
 * @param autoRetryDisabled turns off MAX's own retries of failed loads for this unit.
 * @param isRewardedInterstitialFallbackEnabled whether the ad may stand in for a rewarded one; when
 *   on, it grants the reward as a rewarded ad does: hidden after its show, it reports
 *   [ShowEvent.Rewarded] before Hidden.
 */
internal class ApplovinInterstitialAd(
    adUnitId: String,
    loadTimeout: Duration,
    interstitialAdRepository: ApplovinInterstitialRepository,
    context: Context,
    autoRetryDisabled: Boolean,
    private val isRewardedInterstitialFallbackEnabled: Boolean
) : ApplovinAd(adUnitId, loadTimeout, MaxAdFormat.INTERSTITIAL.label) {

    /**
     * The repository hands every ad with this id the same MAX object, and MAX keeps one listener,
     * so the ad built last receives all of its callbacks.
     */
    private val maxAd = interstitialAdRepository.get(adUnitId, context).apply {
        setListener(this@ApplovinInterstitialAd)
        setRevenueListener(this@ApplovinInterstitialAd)
        if (autoRetryDisabled) setExtraParameter("disable_auto_retries", "true")
    }

    override fun isReady(): Boolean = maxAd.isReady

    override fun startLoad() = maxAd.loadAd()

    override fun startShow(activity: Activity) = maxAd.showAd(activity)

    override fun onAdHidden(ad: MaxAd) {
        // Emitted before super so the reward comes ahead of Hidden and Closed, while the channel
        // is still open.
        if (isRewardedInterstitialFallbackEnabled) emit(ShowEvent.Rewarded(ad.wrap()))
        super.onAdHidden(ad)
    }
}

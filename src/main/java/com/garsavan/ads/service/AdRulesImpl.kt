/*
 * Gates rewarded and interstitial ads by remote config. Each show is logged as a timestamp, and
 * canShowAd checks the enabled flag, the delay since this object was built, and every
 * rolling-window limit against those timestamps. Other formats are never logged and never allowed
 * once config exists.
 */
package com.garsavan.ads.service

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.backend.model.TimeUnit
import com.garsavan.ads.repository.ConfigRepository

internal class AdRulesImpl(
        private val configRepository: ConfigRepository,
        private val timeProvider: TimeProvider,
) : AdRules {
    /**
     * Both logs keep the newest timestamp at index 0, which lets the window scan stop early.
     */
    private val rewardedAdsTimeLog: MutableList<Long> = mutableListOf()
    private val interstitialAdsTimeLog: MutableList<Long> = mutableListOf()
    /**
     * Captured at construction, so firstShowDelay counts from when this object was built.
     */
    private val startTime = timeProvider.currentTimeMillis()

    override fun logAdShown(adFormat: GarsavanAdFormatType) {
        val now = timeProvider.currentTimeMillis()
        when (adFormat) {
            GarsavanAdFormatType.REWARD -> rewardedAdsTimeLog.add(0, now)
            GarsavanAdFormatType.INTER -> interstitialAdsTimeLog.add(0, now)
            else -> {}
        }
    }

    override fun canShowAd(adFormat: GarsavanAdFormatType): Boolean {
        // With no config at all, every format is allowed.
        val adFormats = configRepository.getAdFormats() ?: return true

        val adFormatConfig = when (adFormat) {
            GarsavanAdFormatType.REWARD -> adFormats.rewarded
            GarsavanAdFormatType.INTER -> adFormats.interstitial
            else -> null
        } ?: return false

        if (!adFormatConfig.enabled) return false

        // Integer division truncates, so 2999 ms counts as 2 seconds.
        val elapsedSeconds = (timeProvider.currentTimeMillis() - startTime) / 1000
        if (elapsedSeconds < adFormatConfig.firstShowDelay) return false

        val timeLog: List<Long> = when (adFormat) {
            GarsavanAdFormatType.REWARD -> rewardedAdsTimeLog
            GarsavanAdFormatType.INTER -> interstitialAdsTimeLog
            else -> null
        } ?: return false

        val now = timeProvider.currentTimeMillis()
        // Each limit caps shows within a window; for example, amount 10 in MINUTE with limit 3
        // gives 600000 ms, and a third show inside it blocks the ad. A limit missing amount or
        // limit is skipped.
        return adFormatConfig.limits.all { limit ->
            var amount = limit.amount ?: return@all true
            val maxAmount = limit.limit ?: return@all true
            amount *= when (limit.unit) {
                TimeUnit.SECOND -> 1
                TimeUnit.MINUTE -> 60
                TimeUnit.HOUR -> 3600
            }
            val windowMillis = amount.toLong() * 1000
            // Log is newest first, so stop at the first entry outside the window
            var count = 0
            for (shownAt in timeLog) {
                if (now - shownAt > windowMillis) break
                if (++count >= maxAmount) return@all false
            }
            true
        }
    }

}

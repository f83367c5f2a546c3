/*
 * Drives one MAX rewarded ad through the shared base, passing load, show and readiness straight to
 * it. The MAX object comes from MaxRewardedAd.getInstance, which hands back one shared instance
 * per ad unit id, and the reward comes from MAX's own callback. The extra parameter is set at
 * construction, so it is in place before the first load.
 */
package com.garsavan.ads.adapter.applovin

import android.app.Activity
import android.content.Context
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.ads.MaxRewardedAd
import kotlin.time.Duration

internal class ApplovinRewardedAd(
    context: Context,
    adUnitId: String,
    loadTimeout: Duration,
    versionParser: ApplovinVersionParser,
    autoRetryDisabled: Boolean
) : ApplovinAd(adUnitId, loadTimeout, MaxAdFormat.REWARDED.label) {

    // From AppLovin 13 on, MAX ads need no context.
    private val maxAd = (if (versionParser.isVersionAtLeast(13)) {
        MaxRewardedAd.getInstance(adUnitId)
    } else {
        MaxRewardedAd.getInstance(adUnitId, context)
    }).apply {
        setListener(this@ApplovinRewardedAd)
        setRevenueListener(this@ApplovinRewardedAd)
        if (autoRetryDisabled) setExtraParameter("disable_auto_retries", "true")
    }

    override fun isReady(): Boolean = maxAd.isReady

    override fun startLoad() = maxAd.loadAd()

    override fun startShow(activity: Activity) = maxAd.showAd(activity)
}

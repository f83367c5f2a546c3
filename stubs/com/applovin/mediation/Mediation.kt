/*
 * Stand-in for AppLovin MAX's mediation types (an ad service SDK, not rebuilt). Every ad unit
 * fills on the main looper unless its caller told MaxStandIn otherwise; revenue defaults to 0.0.
 */
package com.applovin.mediation

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.applovin.mediation.ads.MaxRewardedAd
import java.util.concurrent.ConcurrentHashMap

interface MaxAd {
    val adUnitId: String
    val revenue: Double
    val networkName: String?
    val placement: String?
    val format: MaxAdFormat
    val creativeId: String?
    val requestLatencyMillis: Long
}

/**
 * Only three formats exist here; the SDK's MaxAdFormat also has others, such as MREC and NATIVE.
 */
class MaxAdFormat private constructor(val label: String) {
    companion object {
        @JvmField val INTERSTITIAL = MaxAdFormat("INTER")
        @JvmField val REWARDED = MaxAdFormat("REWARDED")
        @JvmField val BANNER = MaxAdFormat("BANNER")
    }
}

/**
 * A plain class here, whereas in the SDK MaxError is an interface.
 */
class MaxError(val code: Int, val message: String)

class MaxReward(val label: String, val amount: Int)

interface MaxAdListener {
    fun onAdLoaded(ad: MaxAd)
    fun onAdLoadFailed(adUnitId: String, error: MaxError)
    fun onAdDisplayed(ad: MaxAd)
    fun onAdHidden(ad: MaxAd)
    fun onAdClicked(ad: MaxAd)
    fun onAdDisplayFailed(ad: MaxAd, error: MaxError)
}

interface MaxAdViewAdListener : MaxAdListener {
    fun onAdExpanded(ad: MaxAd)
    fun onAdCollapsed(ad: MaxAd)
}

interface MaxRewardedAdListener : MaxAdListener {
    fun onUserRewarded(ad: MaxAd, reward: MaxReward)
}

fun interface MaxAdRevenueListener {
    fun onAdRevenuePaid(ad: MaxAd)
}

/**
 * The stand-in's own controls, for a test or an example: whether a unit fills, and its revenue
 * and network.
 */
object MaxStandIn {
    private class UnitSetting(val fill: Boolean, val revenue: Double, val networkName: String)

    private val units = ConcurrentHashMap<String, UnitSetting>()

    @JvmStatic
    fun setAdUnit(adUnitId: String, fill: Boolean = true, revenue: Double = 0.0, networkName: String = "StandInNetwork") {
        units[adUnitId] = UnitSetting(fill, revenue, networkName)
    }

    /**
     * Forgets every unit setting and every ad kept by the stand-in.
     */
    @JvmStatic
    fun reset() {
        units.clear()
        MaxRewardedAd.instances.clear()
    }

    /**
     * The measured latency is only the wait for the next main-looper turn, since no request goes
     * over the network as it does in the SDK.
     */
    internal fun load(adUnitId: String, format: MaxAdFormat, onLoaded: (MaxAd) -> Unit, onFailed: (MaxError) -> Unit) {
        val startedAt = SystemClock.uptimeMillis()
        Handler(Looper.getMainLooper()).post {
            val unit = units[adUnitId] ?: UnitSetting(true, 0.0, "StandInNetwork")
            if (unit.fill) {
                onLoaded(StandInAd(adUnitId, format, unit.revenue, unit.networkName, SystemClock.uptimeMillis() - startedAt))
            } else {
                onFailed(MaxError(204, "No fill"))
            }
        }
    }
}

internal data class StandInAd(
    override val adUnitId: String,
    override val format: MaxAdFormat,
    override val revenue: Double,
    override val networkName: String?,
    override val requestLatencyMillis: Long,
    override val placement: String? = null,
    override val creativeId: String? = "creative-$adUnitId"
) : MaxAd

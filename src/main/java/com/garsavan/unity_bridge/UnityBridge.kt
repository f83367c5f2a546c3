/*
 * Exposes static entry points that Unity's Java side can call, and forwards each one to
 * GarsavanSdk, GarsavanAds, the banner manager or the logger. The activity is looked up from
 * UnityPlayer on each use. The banner manager is created lazily on the first banner call.
 * Initialization, banner and load calls are synchronized on this object, so they never interleave.
 * Show, readiness, logging and ad-factory calls are not synchronized.
 */
package com.garsavan.unity_bridge

import com.garsavan.GarsavanInitCallback
import com.garsavan.GarsavanInitConfig
import com.garsavan.GarsavanSdk
import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAds
import com.garsavan.ads.GarsavanAdsBannerCallback
import com.garsavan.ads.GarsavanAdsLoadCallback
import com.garsavan.ads.GarsavanAdsShowCallback
import com.garsavan.ads.util.GarsavanLogger
import com.garsavan.unity_bridge.internal.UnityBanners
import com.unity3d.player.UnityPlayer
import kotlin.jvm.JvmStatic

internal object UnityBridge {

    /**
     * Reads UnityPlayer.currentActivity on every access, so each call gets whatever activity Unity
     * holds at that moment.
     */
    private val activity
        get() = UnityPlayer.currentActivity

    /**
     * Captures the activity current at the first banner call, and later activity changes are not
     * passed to it.
     */
    private val bannerManager: UnityBanners by lazy {
        UnityBanners(activity)
    }

    @Synchronized
    @JvmStatic
    fun initialize(
        apiKey: String,
        appId: String,
        userId: String,
        callback: GarsavanInitCallback
    ) {
        // Passes the three values positionally, in the same order as the parameters.
        val config =
            GarsavanInitConfig(apiKey, appId, userId)
        // Hands the SDK the application context rather than the activity itself.
        GarsavanSdk.initialize(
            config,
            activity.applicationContext,
            callback
        )
    }

    @Synchronized
    @JvmStatic
    fun createBanner(
        adUnitId: String,
        yPosition: Int,
        callback: GarsavanAdsBannerCallback
    ) {
        bannerManager.createBanner(adUnitId, yPosition, callback)
    }

    @Synchronized
    @JvmStatic
    fun showBanner(adUnitId: String) {
        bannerManager.show(adUnitId)
    }

    @Synchronized
    @JvmStatic
    fun hideBanner(adUnitId: String) {
        bannerManager.hide(adUnitId)
    }

    @Synchronized
    @JvmStatic
    fun destroyBanner(adUnitId: String) {
        bannerManager.destroy(adUnitId)
    }

    /**
     * This method is not synchronized, so it can run while another thread holds the object lock
     * for a load or banner call.
     */
    @JvmStatic
    fun showInterstitial(callback: GarsavanAdsShowCallback) {
        GarsavanAds.showInterstitial(activity, callback)
    }

    @JvmStatic
    fun showRewarded(callback: GarsavanAdsShowCallback) {
        GarsavanAds.showRewarded(activity, callback)
    }

    @Synchronized
    @JvmStatic
    fun loadInterstitial(callback: GarsavanAdsLoadCallback) {
        GarsavanAds.loadInterstitial(callback)
    }

    @Synchronized
    @JvmStatic
    fun loadRewarded(callback: GarsavanAdsLoadCallback) {
        GarsavanAds.loadRewarded(callback)
    }

    /**
     * Returns GarsavanAds' answer directly, with no caching here.
     */
    @JvmStatic
    fun isInterstitialReady(): Boolean {
        return GarsavanAds.isInterstitialReady()
    }

    @JvmStatic
    fun isRewardedReady(): Boolean {
        return GarsavanAds.isRewardedReady()
    }

    @JvmStatic
    fun setLogEnabled(enabled: Boolean) {
        GarsavanLogger.setEnableLogs(enabled)
    }

    /**
     * Factory method for Unity to create a GarsavanAd
     */
    @JvmStatic
    fun createGarsavanAd(
        adUnitId: String,
        revenue: Double,
        networkName: String?,
        placementTag: String?,
        adFormat: String,
        creativeId: String?,
        requestLatencyMillis: Long
    ): GarsavanAd {
        // Forwards the arguments unchanged and in the same order, including the nullable
        // networkName, placementTag and creativeId.
        return GarsavanAd.createGarsavanAd(
            adUnitId, revenue, networkName, placementTag,
            adFormat, creativeId, requestLatencyMillis
        )
    }
}

/*
 * Loads and shows AppLovin interstitial and rewarded ads, choosing among several ad units of one
 * format. loadAd creates or reuses one ApplovinAd per ad unit id and caches it in a per-format
 * map. It starts timed loads in the shared scope for the units that are not ready yet. It then
 * returns the best ready ad, or else the first load that fills. showAd later picks among the
 * cached ready instances by revenue; if any lacks revenue, it falls back to the order list stored
 * by the most recent loadAd. Instances read the auto-retry and fallback settings only when they
 * are created, so configureAdUnits and the config should be set before the first load.
 */
package com.garsavan.ads.adapter.applovin

import android.app.Activity
import android.content.Context

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.adapter.ShowEvent
import com.garsavan.ads.backend.model.AdUnit
import com.garsavan.ads.repository.ConfigRepository
import com.garsavan.ads.repository.EventsRepository
import com.garsavan.ads.service_locator.SdkServiceLocator
import com.garsavan.ads.util.GarsavanLogger

import kotlin.Result
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.merge

/**
 * Holds cached ad instances and order lists across calls; every public method reads or writes this
 * shared state.
 */
internal class FullscreenAdapter(
    private val scope: CoroutineScope,
    private val eventsRepository: EventsRepository,
    private val configRepository: ConfigRepository,
    private val initializer: ApplovinInitializer,
    private val versionParser: ApplovinVersionParser
) {

    companion object {
        private const val TAG = "ApplovinAdapter"
        /**
         * One shared failure value, returned by loadAd whenever no ready or newly loaded ad
         * exists.
         */
        private val noAdResult: Result<GarsavanAdInternal> =
            Result.failure(Exception("No ad available"))
    }

    /**
     * Keyed by ad unit id; an entry is never removed here, so later loads reuse the same instance
     * and its original timeout and flags.
     */
    private val interstitialInstances: MutableMap<String, ApplovinAd> = mutableMapOf()
    private val rewardedInstances: MutableMap<String, ApplovinAd> = mutableMapOf()
    private val interstitialAdRepository: ApplovinInterstitialRepository = ApplovinInterstitialRepository(versionParser)
    /**
     * Every unit passed to configureAdUnits is stored; a new instance gets autoRetryDisabled true
     * when its id appears in this list.
     */
    private var autoRetryDisabledAdUnits: List<AdUnit> = emptyList()

    // Ad unit ids in the order of the last load request, used when revenue info is missing
    private val interstitialAdUnitOrderList: MutableList<String> = mutableListOf()
    private val rewardedAdUnitOrderList: MutableList<String> = mutableListOf()

    /**
     * Returns true if any cached instance of the format is ready, false when none is; it throws
     * for BANNER and MREC.
     */
    fun isAdReady(adFormatType: GarsavanAdFormatType): Boolean {
        val instancesReady: Boolean? = when (adFormatType) {
            GarsavanAdFormatType.INTER -> interstitialInstances.values.firstOrNull { it.isReady() }
            GarsavanAdFormatType.REWARD -> rewardedInstances.values.firstOrNull { it.isReady() }
            GarsavanAdFormatType.BANNER,
            GarsavanAdFormatType.MREC -> throw IllegalStateException("${adFormatType.name} ads are not supported as fullscreen ads")
        }?.let { true }
        return instancesReady == true
    }

    /**
     * Stores the given ad units and passes them to the AppLovin initializer.
     */
    fun configureAdUnits(adUnits: List<AdUnit>) {
        // Replaces the earlier list rather than merging with it, and affects only instances
        // created after this call.
        autoRetryDisabledAdUnits = adUnits
        initializer.invoke(adUnits)
    }

    /**
     * @param [adFormatType] The local type used for inner logic and logs. It can be
     *    [GarsavanAdFormatType.INTER] or [GarsavanAdFormatType.REWARD], though its [GarsavanAdFormatType.BANNER] or [GarsavanAdFormatType.MREC] ads
     *    are not supported on this adapter.
     * @param [placementFormat] the format of the placement requesting the ad. It's logged and
     *    reported when tracking each load attempt.
     *    It can be either [GarsavanAdFormatType.INTER] or [GarsavanAdFormatType.REWARD].
     */
    suspend fun loadAd(
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        context: Context,
        adUnits: List<AdUnit>,
        requestId: String
    ): Result<GarsavanAdInternal> {

        // The order is stored before any loading starts, so a showAd call made while loads are
        // running already ranks by this request's order.
        val adUnitIdOrder = createAndStoreFallbackAdUnitOrderList(adFormatType, adUnits)

        GarsavanLogger.info(TAG, "Loading for $adFormatType from placement format $placementFormat with AppLovin key ${SdkServiceLocator.applovinSdk.sdkKey}, has started")
        
        // Only creates or fetches instances; no loading happens in this step.
        val adUnitsCreationNotLoading = adUnits.map { adUnitModel ->
            val adUnitId: String = adUnitModel.adUnitId
            // For example, timeoutSecs 5 becomes 5 seconds; this is used only when the instance is
            // new.
            val loadingTimeout: Duration = adUnitModel.timeoutSecs.toDuration(DurationUnit.SECONDS)

            createOrGetAdInstance(
                adFormatType = adFormatType,
                adUnitId = adUnitId,
                loadTimeout = loadingTimeout,
                context = context,
            )
        }

        val adsReady = adUnitsCreationNotLoading.filter { it.isReady() }
        val adUnitsToLoad = adUnitsCreationNotLoading.filterNot { it.isReady() }

        // Each load starts at once in the shared scope rather than in the caller's coroutine, so
        // pending loads keep running even after loadAd returns early. The requestId is set first
        // so that tracking reports it.
        val deferredLoadedAds: Map<ApplovinAd, Deferred<ApplovinAd?>> = adUnitsToLoad.associateWith { ad ->
            ad.requestId = requestId
            scope.async { startLoadingAd(adFormatType = adFormatType, placementFormat, ad) }
        }

        GarsavanLogger.info(TAG, "Ads loaded: $adsReady")
        GarsavanLogger.info(TAG, "Ads to be loaded: ${deferredLoadedAds.keys}")

        // Ready ads win over pending loads, and the method returns without waiting for them.
        if (adsReady.isNotEmpty()) {
            val adWithHighestRevenue: ApplovinAd? = findHighestCpmAd(adFormatType, adsReady, adUnitIdOrder)
            if (adWithHighestRevenue != null) {
                return Result.success(adWithHighestRevenue)
            }
        }

        // Each Deferred becomes a one-item flow and the flows are merged, so items arrive in
        // completion order. firstOrNull stops at the first non-null item. For example, if unit B
        // fills in 1 s and unit A fills in 3 s, B is returned. When every load yields null, the
        // result is noAdResult.
        val loadedAd: Flow<ApplovinAd?> = deferredLoadedAds.map { flow { emit(it.value.await()) } }.merge()
        val adToShow = loadedAd.filterNotNull().firstOrNull()

        if (adToShow != null) {
            return Result.success(adToShow)
        }
        return noAdResult
    }

    /**
     * Resets the format's order list to this request's ad unit ids, keeping their given order.
     */
    private fun createAndStoreFallbackAdUnitOrderList(
        adFormatType: GarsavanAdFormatType,
        adUnits: List<AdUnit>
    ): List<String> {
        val adUnitOrderIdsList: MutableList<String> = when (adFormatType) {
            GarsavanAdFormatType.INTER -> interstitialAdUnitOrderList
            GarsavanAdFormatType.REWARD -> rewardedAdUnitOrderList
            GarsavanAdFormatType.BANNER,
            GarsavanAdFormatType.MREC -> throw IllegalStateException("${adFormatType.name} ads are not supported as fullscreen ads")
        }

        // there could be leftovers from previous loads
        adUnitOrderIdsList.clear()

        adUnitOrderIdsList.addAll(adUnits.map { it.adUnitId })
        // A copy is returned, so a later clear by another load does not change the list this call
        // ranks with.
        return adUnitOrderIdsList.toList()
    }

    private fun createOrGetAdInstance(
        adFormatType: GarsavanAdFormatType,
        adUnitId: String,
        loadTimeout: Duration,
        context: Context,
    ): ApplovinAd {
        return when (adFormatType) {
            GarsavanAdFormatType.INTER -> interstitialInstances[adUnitId] ?: run {
                val autoRetryDisabled: Boolean = autoRetryDisabledAdUnits.any { it.adUnitId == adUnitId }
                // The rewarded-interstitial fallback flag is captured once, when the interstitial
                // instance is built.
                val isRewardedInterstitialFallbackEnabled: Boolean = configRepository.REWARDED_INTERSTITIAL_FALLBACK_ENABLED
                ApplovinInterstitialAd(adUnitId, loadTimeout, interstitialAdRepository, context, autoRetryDisabled, isRewardedInterstitialFallbackEnabled).apply {
                    interstitialInstances[adUnitId] = this
                }
            }
            GarsavanAdFormatType.REWARD -> rewardedInstances[adUnitId] ?: run {
                val autoRetryDisabled: Boolean = autoRetryDisabledAdUnits.any { it.adUnitId == adUnitId }
                ApplovinRewardedAd(context, adUnitId, loadTimeout, versionParser, autoRetryDisabled).apply {
                    rewardedInstances[adUnitId] = this
                }
            }
            GarsavanAdFormatType.BANNER,
            GarsavanAdFormatType.MREC -> throw IllegalStateException("${adFormatType.name} ads are not supported as fullscreen ads")
        }
    }

    private suspend fun startLoadingAd(
        adFormatType: GarsavanAdFormatType,
        placementFormatType: GarsavanAdFormatType,
        ad: ApplovinAd
    ): ApplovinAd? {
        // A timeout throws TimeoutCancellationException, which is caught here and tracked as an
        // unfilled load, just like a failed load. The success log prints cpm as revenue times
        // 1000; for example, revenue 0.002 is logged as cpm 2.0.
        return try {
            withTimeout(ad.loadTimeout) {
                if (ad.loadAd()) {
                    val latency: String = ad.latency.toDuration(DurationUnit.MILLISECONDS).toString()
                    GarsavanLogger.info(TAG, "Load success ($latency) $adFormatType ad from placement format $placementFormatType with adUnitId: ${ad.adUnitId}, cpm: ${ad.revenue * 1000}")
                    trackAdSequentialCall(ad, placementFormatType, isFilled = true)
                    ad
                } else {
                    val loadFailMessage = "Load failed $adFormatType ad from placement format $placementFormatType with adUnitId: ${ad.adUnitId}. Reason: ${ad.loadErrorMsg}"
                    GarsavanLogger.info(TAG, loadFailMessage)
                    trackAdSequentialCall(ad, placementFormatType, isFilled = false, loadFailMessage = loadFailMessage)
                    null
                }
            }
        } catch (e: TimeoutCancellationException) {
            val loadFailMessage = "Load timeout (${ad.loadTimeout}) $adFormatType ad with adUnitId: ${ad.adUnitId}"
            GarsavanLogger.info(TAG, loadFailMessage)
            trackAdSequentialCall(ad, placementFormatType, isFilled = false, loadFailMessage = loadFailMessage)
            null
        }
    }

    /**
     * Chooses from the cached instances that are ready now. The ranking fallback uses the order
     * lists stored by the last loadAd of each format.
     */
    fun showAd(adFormatType: GarsavanAdFormatType, activity: Activity): Flow<ShowEvent> {
        val ad: ApplovinAd? = when (adFormatType) {
            GarsavanAdFormatType.INTER -> {
                val applovinInterstitialAds = interstitialInstances.values.filter { it.isReady() }
                findHighestCpmAd(adFormatType, applovinInterstitialAds, interstitialAdUnitOrderList)
            }
            GarsavanAdFormatType.REWARD -> {
                val applovinRewardAds = rewardedInstances.values.filter { it.isReady() }
                val applovinInterstitialAds = if (configRepository.REWARDED_INTERSTITIAL_FALLBACK_ENABLED)
                    // Interstitials join only when fallback is enabled, and only with revenue info.
                    // Their ad unit ids are not in the rewarded order list, so in the no revenue
                    // path they rank after every rewarded ad.
                    interstitialInstances.values.filter { it.isReady() && it.revenue > 0.0 }
                     else emptyList()
                val allAds = applovinRewardAds + applovinInterstitialAds
                findHighestCpmAd(adFormatType, allAds, rewardedAdUnitOrderList)
            }
            GarsavanAdFormatType.BANNER,
            GarsavanAdFormatType.MREC -> throw IllegalStateException("${adFormatType.name} ads are not supported as fullscreen ads")
        }
        // When no ad is found, this returns a single Failed event carrying an empty ad instead of
        // throwing.
        return ad?.showAd(activity)
            ?: run{
                val errorMessage: String = "Show error: No loaded $adFormatType ad."
                GarsavanLogger.warn(TAG, errorMessage)
                flowOf(ShowEvent.Failed(GarsavanAdInternal.createEmptyGarsavanAd(), errorMessage))
            }
    }

    // Returns the ad with the highest revenue.
    // If any ad has no revenue info (revenue <= 0), the ad whose ad unit comes
    // first in the given order list is returned instead.
    private fun findHighestCpmAd(adFormatType: GarsavanAdFormatType, ads: List<ApplovinAd>, adUnitIdOrderIds: List<String>): ApplovinAd? {
        // For example, take order [A, B] and ready ads C with revenue 0 and B with revenue 1.5.
        // Because C has no revenue, ranking is by order: B has index 1 and C is not found, so C
        // ranks last and B is returned. The order path applies to all the ads, including those
        // that do have revenue.
        if (ads.any { it.revenue <= 0.0 }) {
            ads.filter { it.revenue <= 0.0 }.forEach { ad ->
                GarsavanLogger.info(TAG, "Network ${ad.networkName} with adUnitId ${ad.adUnitId} has no revenue info. Revenue: ${ad.revenue}")
            }
            return ads.minByOrNull {
                var index = adUnitIdOrderIds.indexOf(it.adUnitId)
                // An id missing from the order list gets the largest index, so it ranks after
                // every listed unit.
                if (index == -1) {
                    index = Integer.MAX_VALUE
                }
                index
            }
        } else {
            // All revenues are positive here, so the highest wins; for example, 1.2 beats 0.8. An
            // empty list gives null.
            return ads.maxByOrNull { it.revenue }?.apply {
                if (adFormatType == GarsavanAdFormatType.REWARD && this is ApplovinInterstitialAd) {
                    GarsavanLogger.info(TAG, "Find Highest CPM was called from $adFormatType but returning $this instead, as it has higher CPM")
                }
            }
        }
    }

    /**
     * Tracking runs as its own coroutine in the shared scope, so it does not delay the load
     * result; the returned Job is not awaited by any caller in this class.
     */
    private fun trackAdSequentialCall(
        ad: GarsavanAdInternal,
        placementFormat: GarsavanAdFormatType,
        isFilled: Boolean,
        loadFailMessage: String? = null
    ): Job = scope.launch {
        eventsRepository.trackSequentialCall(
            requestId = ad.requestId,
            similarId = ad.placementTag,
            adFormat = ad.adFormat,
            networkName = ad.networkName,
            adUnitId = ad.adUnitId,
            isSuccess = isFilled,
            errorMessage = loadFailMessage,
            revenue = ad.revenue,
            listingId = ad.creativeId,
            false,
            latency = ad.latency,
            sdkAdType = placementFormat.name
        )
    }
}

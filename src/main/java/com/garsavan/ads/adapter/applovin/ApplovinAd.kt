/*
 * Bridges AppLovin MAX listener callbacks to coroutines: loadAd suspends until a load callback
 * resumes it, and showAd is a cold flow fed by the show callbacks. Subclasses supply the MAX
 * object and how to load, show and check it. This base holds the pending load and the open show
 * channel, so one of each is tracked at a time.
 */
package com.garsavan.ads.adapter.applovin

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.adapter.ShowEvent
import kotlin.coroutines.resume
import kotlin.time.Duration
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * One AppLovin MAX fullscreen ad unit. It listens to its MAX ad and turns the callbacks into the
 * result of [loadAd] and the events of [showAd]. The format is its MAX label; revenue, network and
 * latency are those of the last loaded ad; revenue is -1.0 before any load.
 */
internal abstract class ApplovinAd(
    final override val adUnitId: String,
    val loadTimeout: Duration,
    final override val adFormat: String
) : GarsavanAdInternal, MaxRewardedAdListener, MaxAdRevenueListener {

    /**
     * wrap stamps the value current at that moment onto each ad it builds, so show events carry
     * whatever id is set when they arrive.
     */
    override var requestId: String = ""
    var loadErrorMsg: String? = null
        private set

    @Volatile private var loadedAd: MaxAd? = null
    @Volatile private var pendingLoad: CancellableContinuation<Boolean>? = null
    @Volatile private var showEvents: SendChannel<ShowEvent>? = null

    override val revenue: Double get() = loadedAd?.revenue ?: -1.0
    override val networkName: String? get() = loadedAd?.networkName
    override val placementTag: String? get() = loadedAd?.placement
    override val creativeId: String? get() = loadedAd?.creativeId
    override val latency: Long get() = loadedAd?.requestLatencyMillis ?: -1L

    abstract fun isReady(): Boolean
    protected abstract fun startLoad()
    protected abstract fun startShow(activity: Activity)

    /**
     * Suspends until the MAX ad has loaded (true) or failed (false, with [loadErrorMsg]).
     */
    suspend fun loadAd(): Boolean = suspendCancellableCoroutine { continuation ->
        pendingLoad = continuation
        // The continuation is stored before the load starts, so a load callback that arrives at
        // once still finds it.
        startLoad()
    }

    /**
     * The show starts when the flow is collected; it ends after Closed, or after Failed.
     */
    fun showAd(activity: Activity): Flow<ShowEvent> = callbackFlow {
        // Storing the channel before starting the show lets the first callbacks reach the
        // collector. awaitClose keeps the flow open until hide or display failure closes the
        // channel or the collector stops, and then clears the field so later callbacks are
        // dropped.
        showEvents = channel
        startShow(activity)
        awaitClose { showEvents = null }
    }

    protected fun emit(event: ShowEvent) {
        // trySend never suspends, which MAX's plain callbacks need; when no show is being
        // collected, the event is dropped.
        showEvents?.trySend(event)
    }

    protected fun MaxAd.wrap(): GarsavanAdInternal = toGarsavanAd(requestId)

    private fun finishLoad(loaded: Boolean) {
        // A continuation that was cancelled or already finished is not resumed; clearing the field
        // makes a late or repeated callback do nothing.
        pendingLoad?.takeIf { it.isActive }?.resume(loaded)
        pendingLoad = null
    }

    override fun onAdLoaded(ad: MaxAd) {
        loadedAd = ad
        finishLoad(true)
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        // Set before resuming with false so the caller can read it; a later successful load leaves
        // it unchanged.
        loadErrorMsg = error.message
        finishLoad(false)
    }

    override fun onAdDisplayed(ad: MaxAd) = emit(ShowEvent.Displayed(ad.wrap()))

    override fun onAdClicked(ad: MaxAd) = emit(ShowEvent.Clicked(ad.wrap()))

    override fun onAdRevenuePaid(ad: MaxAd) = emit(ShowEvent.Revenue(ad.wrap()))

    override fun onUserRewarded(ad: MaxAd, reward: MaxReward) = emit(ShowEvent.Rewarded(ad.wrap()))

    override fun onAdHidden(ad: MaxAd) {
        // A completed show yields, for example, Displayed, Revenue, Hidden, Closed in callback
        // order; closing after Closed ends the flow once the queued events are delivered.
        emit(ShowEvent.Hidden(ad.wrap()))
        emit(ShowEvent.Closed(ad.wrap()))
        showEvents?.close()
    }

    /**
     * A failed show gets Failed and no Closed, so Closed marks only shows that were displayed.
     */
    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        emit(ShowEvent.Failed(ad.wrap(), error.message))
        showEvents?.close()
    }
}

/*
 * A FrameLayout that holds at most one AppLovin MaxAdView banner and republishes the banner's
 * listener callbacks as BannerEvent values on events. load tears down any earlier banner, then
 * builds, sizes, wires and starts the new one before adding it as a child. Each callback emits
 * from a coroutine on the main-immediate scope, and destroy removes the current banner.
 */
package com.garsavan.ads.adapter.applovin.banner

import android.content.Context
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.garsavan.R
import com.garsavan.ads.adapter.applovin.toGarsavanAd
import com.garsavan.ads.util.GarsavanLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

public class GarsavanAdView(context: Context) : FrameLayout(context) {

    private var maxAdView: MaxAdView? = null

    /**
     * SupervisorJob keeps one failed emit coroutine from cancelling the others, and Main.immediate
     * runs an emit at once when the callback is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * With no replay or buffer, an event emitted while nothing collects events is dropped, and
     * emit waits for slow collectors.
     */
    private val _events = MutableSharedFlow<BannerEvent>()
    internal val events: SharedFlow<BannerEvent> = _events.asSharedFlow()

    init {
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
    }

    /**
     * The old banner is destroyed and detached first, so only one MaxAdView is ever a child.
     */
    internal fun load(adUnitId: String) {
        // 기존 배너 정리
        maxAdView?.let { oldView ->
            oldView.destroy()
            removeView(oldView)
            maxAdView = null
        }

        GarsavanLogger.tlog("load started banner")

        val banner = MaxAdView(adUnitId, context)

        // The width follows the parent, while the height comes in pixels from a dimension
        // resource.
        val bannerHeight = banner.resources.getDimensionPixelSize(
            R.dimen.banner_height
        )

        banner.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            bannerHeight
        )

        banner.setListener(object : MaxAdViewAdListener {
            override fun onAdLoaded(ad: MaxAd) {
                scope.launch { _events.emit(BannerEvent.Loaded(ad.toGarsavanAd(""))) }
            }

            override fun onAdLoadFailed(
                adUnitId: String,
                error: MaxError
            ) {
                GarsavanLogger.tlog("onAdLoadFailed")
                scope.launch { _events.emit(BannerEvent.LoadFailed(adUnitId, error)) }
            }

            override fun onAdDisplayed(
                ad: MaxAd
            ) {
                scope.launch { _events.emit(BannerEvent.Displayed(ad.toGarsavanAd(""))) }
            }

            override fun onAdHidden(
                ad: MaxAd
            ) {
                scope.launch { _events.emit(BannerEvent.Hidden(ad.toGarsavanAd(""))) }
            }

            override fun onAdClicked(
                ad: MaxAd
            ) {
                scope.launch { _events.emit(BannerEvent.Clicked(ad.toGarsavanAd(""))) }
            }

            override fun onAdDisplayFailed(
                ad: MaxAd,
                error: MaxError
            ) {
                scope.launch { _events.emit(BannerEvent.DisplayFailed(ad.toGarsavanAd(""), error)) }
            }

            // Collapse and expand produce no BannerEvent.
            override fun onAdCollapsed(
                ad: MaxAd
            ) { }

            override fun onAdExpanded(
                ad: MaxAd
            ) { }
        })

        banner.setRevenueListener { ad ->
            scope.launch { _events.emit(BannerEvent.Revenue(ad.toGarsavanAd(""))) }
        }

        // loadAd runs before the view is stored and attached, so maxAdView and the child are set
        // only after the request starts.
        banner.loadAd()

        maxAdView = banner
        addView(banner)
    }

    /**
     * When no banner is held, the call does nothing, so calling it twice has no further effect.
     */
    internal fun destroy() {
        maxAdView?.let { view ->
            view.destroy()
            removeView(view)
            maxAdView = null
        }
    }
}

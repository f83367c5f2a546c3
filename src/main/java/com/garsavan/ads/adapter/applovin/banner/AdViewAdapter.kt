package com.garsavan.ads.adapter.applovin.banner

import com.garsavan.ads.service_locator.SdkServiceLocator
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/**
 * Holds the banner view created last; loads, events and destroy act on that view.
 */
internal class AdViewAdapter {

    var currentAdView: GarsavanAdView? = null
        private set

    val events: Flow<BannerEvent>
        get() = currentAdView?.events ?: emptyFlow()

    fun createAdView(): GarsavanAdView = GarsavanAdView(SdkServiceLocator.context).also { currentAdView = it }

    fun loadAd(adUnitId: String) {
        currentAdView?.load(adUnitId)
    }

    fun destroy() {
        currentAdView?.destroy()
        currentAdView = null
    }
}

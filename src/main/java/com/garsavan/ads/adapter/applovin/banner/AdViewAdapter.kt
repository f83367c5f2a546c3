/*
 * Tracks which banner view belongs to the ad unit loaded last, so banner events and destroy reach
 * that view.
 */
package com.garsavan.ads.adapter.applovin.banner

import com.garsavan.ads.service_locator.SdkServiceLocator
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/**
 * Loads each ad unit id into its own banner view: the view created since the last load, else the
 * one the id loaded into before. Events and destroy act on the view of the last load.
 */
internal class AdViewAdapter {

    var currentAdView: GarsavanAdView? = null
        private set

    private var newAdView: GarsavanAdView? = null
    private val adViews = mutableMapOf<String, GarsavanAdView>()

    val events: Flow<BannerEvent>
        get() = currentAdView?.events ?: emptyFlow()

    fun createAdView(): GarsavanAdView = GarsavanAdView(SdkServiceLocator.context).also { currentAdView = it; newAdView = it }

    fun loadAd(adUnitId: String) {
        // Example: createAdView then loadAd("a") binds the new view to a, and a later loadAd("a")
        // with no new view reuses it. loadAd("b") with no new view and no earlier b view keeps the
        // current view and loads b into it.
        currentAdView = newAdView?.also { adViews[adUnitId] = it } ?: adViews[adUnitId] ?: currentAdView
        newAdView = null
        currentAdView?.load(adUnitId)
    }

    fun destroy() {
        currentAdView?.destroy()
        // After destroy, events is an empty flow until the next create or load.
        currentAdView = null
    }
}

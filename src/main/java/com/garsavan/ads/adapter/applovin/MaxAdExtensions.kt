/*
 * Converts an AppLovin MaxAd into the internal ad model and tags it with the caller's request id.
 */
package com.garsavan.ads.adapter.applovin

import com.applovin.mediation.MaxAd
import com.garsavan.ads.GarsavanAdInternal

/**
 * Each val is copied once when the object is built, so later changes to the MaxAd do not show
 * through.
 */
internal fun MaxAd.toGarsavanAd(requestId: String): GarsavanAdInternal =
    object : GarsavanAdInternal {
        override val adUnitId: String = this@toGarsavanAd.adUnitId
        override val revenue: Double = this@toGarsavanAd.revenue
        override val networkName: String? = this@toGarsavanAd.networkName
        override val placementTag: String? = this@toGarsavanAd.placement
        override val adFormat: String = this@toGarsavanAd.format.label
        // Unlike the copied ad fields, requestId is a var and can be reassigned after conversion.
        override var requestId: String = requestId
        override val creativeId: String? = this@toGarsavanAd.creativeId
        override val latency: Long = this@toGarsavanAd.requestLatencyMillis
    }

/*
 * Handles a revenue show event by logging the impression with the ad rules and then sending the
 * ad's revenue and identifiers to the events repository.
 */
package com.garsavan.ads

import com.garsavan.ads.adapter.ShowEvent
import com.garsavan.ads.service_locator.SdkServiceLocator

internal suspend fun handleShowEventsRevenue(
    event: ShowEvent,
    adFormatType: GarsavanAdFormatType
) {
    // Callers must pass only ShowEvent.Revenue, because any other subtype makes this cast throw.
    val garsavanAd = (event as ShowEvent.Revenue).garsavanAd

    // Record that an ad of this format was shown before tracking its revenue.
    SdkServiceLocator.adRules.logAdShown(adFormatType)

    // A null network name is sent as empty, and sdkAdType carries the format enum's constant name.
    GarsavanAds.eventsRepository.trackAdRevenue(
        requestId = garsavanAd.requestId,
        similarId = garsavanAd.placementTag,
        adUnitId = garsavanAd.adUnitId,
        adFormat = garsavanAd.adFormat,
        networkName = garsavanAd.networkName.orEmpty(),
        revenue = garsavanAd.revenue,
        listingId = garsavanAd.creativeId,
        false,
        sdkAdType = adFormatType.name
    )
}

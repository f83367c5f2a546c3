/*
 * Reports an ad click to the events repository, using identifiers taken from the ad.
 */
package com.garsavan.ads

internal suspend fun handleShowEventsClick(garsavanAd: GarsavanAdInternal) {
    // Placement tag goes in as similarId, creative id as listingId, and a null network name as
    // empty.
    GarsavanAds.eventsRepository.trackAdClicked(
        requestId = garsavanAd.requestId,
        similarId = garsavanAd.placementTag,
        adUnitId = garsavanAd.adUnitId,
        adFormat = garsavanAd.adFormat,
        networkName = garsavanAd.networkName.orEmpty(),
        listingId = garsavanAd.creativeId,
        false
    )
}
